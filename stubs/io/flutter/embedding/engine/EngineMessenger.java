// Stand-in for the Flutter engine's binary messenger, outside code not served by Maven Central.
package io.flutter.embedding.engine;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.channel.MessageHandler;
import app.messaging.BinaryReply;
import app.messaging.MessengerHandle;

/**
 * An in-process messenger with two ends. A message sent from one end is delivered synchronously
 * to the handler the other end registered under the same channel name, and the handler's reply
 * goes back to the sender's callback. With no handler registered the callback gets null.
 * The app uses {@link #platform}; a test or example plays the Dart side on {@link #dart}.
 */
public final class EngineMessenger {
    /** The end the Android code holds. */
    public final MessengerHandle platform;
    /** The end that plays the Dart side. */
    public final MessengerHandle dart;

    public EngineMessenger() {
        End p = new End();
        End d = new End();
        p.peer = d;
        d.peer = p;
        platform = p;
        dart = d;
    }

    /**
     * Returns a read-ready view of {@code buffer} without touching the caller's position: a buffer
     * at position 0 is read from there; one that is fully consumed is rewound; otherwise, as with
     * the engine, the position marks the end of the written data.
     */
    static ByteBuffer readReady(ByteBuffer buffer) {
        if (buffer == null) {
            return null;
        }
        ByteBuffer view = buffer.duplicate().order(buffer.order());
        if (view.position() != 0) {
            if (view.position() == view.limit()) {
                view.rewind();
            } else {
                view.flip();
            }
        }
        return view;
    }

    private static final class End implements MessengerHandle {
        private final Map<String, MessageHandler> handlers = new ConcurrentHashMap<>();
        private End peer;

        @Override
        public void send(String channel, ByteBuffer message, BinaryReply callback) {
            MessageHandler handler = peer.handlers.get(channel);
            if (handler == null) {
                if (callback != null) {
                    callback.reply(null);
                }
                return;
            }
            handler.onMessage(readReady(message), new Reply(callback));
        }

        @Override
        public void setMessageHandler(String channel, MessageHandler handler) {
            if (handler == null) {
                handlers.remove(channel);
            } else {
                handlers.put(channel, handler);
            }
        }
    }

    /** Hands one reply back to the sender; later replies to the same message are ignored. */
    private static final class Reply implements BinaryReply {
        private final BinaryReply callback;
        private boolean done;

        Reply(BinaryReply callback) {
            this.callback = callback;
        }

        @Override
        public void reply(ByteBuffer reply) {
            synchronized (this) {
                if (done) {
                    return;
                }
                done = true;
            }
            if (callback != null) {
                callback.reply(readReady(reply));
            }
        }
    }
}
