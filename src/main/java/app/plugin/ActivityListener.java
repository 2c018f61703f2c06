package app.plugin;

import android.app.Activity;

import java.util.function.Consumer;

import app.common.WindowLayout;

/** One listener of one activity's window layout, with the last layout it was given. */
public final class ActivityListener {
    public final Activity activity;
    public final Consumer<WindowLayout> consumer;
    public WindowLayout lastValue;

    public ActivityListener(Activity activity, Consumer<WindowLayout> consumer) {
        this.activity = activity;
        this.consumer = consumer;
    }
}
