/*
 * Receives a binary message together with the callback that answers it.
 */
package app.channel;

import java.nio.ByteBuffer;

import app.messaging.BinaryReply;

public interface MessageHandler {
    void onMessage(ByteBuffer message, BinaryReply callback);
}
