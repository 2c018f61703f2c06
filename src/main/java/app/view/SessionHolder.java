package app.view;

import android.view.KeyEvent;

import app.plugin.MultiPlugin;

/** One key event on its way through the responders: how many have yet to answer, and whether one took it. */
public final class SessionHolder {
    public final MultiPlugin plugin;
    public final KeyEvent event;
    public int unanswered;
    public boolean handled;

    public SessionHolder(MultiPlugin plugin, KeyEvent event) {
        this.plugin = plugin;
        this.event = event;
        this.unanswered = ((PendingSession[]) plugin.first).length;
    }
}
