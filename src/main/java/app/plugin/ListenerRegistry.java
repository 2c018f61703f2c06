package app.plugin;

import java.util.concurrent.CopyOnWriteArrayList;

/** The window-layout listeners of all activities. */
public final class ListenerRegistry {
    public final CopyOnWriteArrayList<ActivityListener> listeners = new CopyOnWriteArrayList<>();
}
