package app.view;

import android.view.KeyEvent;

/** A key responder: answers each event through its callback, handled or not. */
public interface PendingSession {
    void handleEvent(KeyEvent event, SessionCallback callback);
}
