/*
 * Forwards each key event to the engine over the messenger and tells the session callback whether
 * the other side took it. A key-up is sent as "keyup", and every other action is sent as
 * "keydown", including ACTION_MULTIPLE.
 */
package app.view;

import android.view.KeyEvent;

import java.util.HashMap;
import java.util.Map;

import app.channel.MessageCodecs;
import app.messaging.MessengerHandle;

/** Sends each key event as a map on "flutter/keyevent"; the answer's "handled" says whether it was taken. */
public final class KeyChannelResponder implements PendingSession {
    public final MessengerHandle messenger;

    public KeyChannelResponder(MessengerHandle messenger) {
        this.messenger = messenger;
    }

    @Override
    public void handleEvent(KeyEvent event, SessionCallback callback) {
        Map<String, Object> message = new HashMap<>();
        message.put("type", event.getAction() == KeyEvent.ACTION_UP ? "keyup" : "keydown");
        message.put("keymap", "android");
        message.put("keyCode", event.getKeyCode());
        message.put("scanCode", event.getScanCode());
        message.put("metaState", event.getMetaState());
        message.put("codePoint", event.getUnicodeChar());
        // The callback fires once per event, when the answer arrives. A decoded answer that is not
        // a map, or whose "handled" is not true, counts as not taken.
        messenger.send("flutter/keyevent", MessageCodecs.STANDARD.encodeMessage(message), reply -> {
            Object answer = MessageCodecs.STANDARD.decodeMessage(reply);
            callback.onKeyEventHandled(answer instanceof Map && Boolean.TRUE.equals(((Map) answer).get("handled")));
        });
    }
}
