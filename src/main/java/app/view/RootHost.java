/*
 * Routes key events first through the keyboard manager and falls back to ordinary view dispatch.
 * It keeps the messenger and the text input plugin so the keyboard manager can reach them.
 */
package app.view;

import android.content.Context;
import android.view.KeyEvent;
import android.widget.FrameLayout;

import app.messaging.MessengerHandle;
import app.plugin.MultiPlugin;

import io.flutter.plugin.editing.TextInputPlugin;

/** The activity's root view: it hands its key events to the keyboard manager. */
public final class RootHost extends FrameLayout implements Registrar {
    public final MessengerHandle messenger;
    public final TextInputPlugin inputHost;
    public MultiPlugin keyboard;

    public RootHost(Context context, MessengerHandle messenger, TextInputPlugin inputHost) {
        super(context);
        this.messenger = messenger;
        this.inputHost = inputHost;
        setFocusable(true);
    }

    public MessengerHandle getBinaryMessenger() {
        return messenger;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Until keyboard is set, and whenever it declines an event, FrameLayout's usual dispatch
        // handles the event.
        return keyboard != null && keyboard.handleKeyEvent(event) || super.dispatchKeyEvent(event);
    }
}
