package app.messaging;

import java.nio.ByteBuffer;

import app.channel.MessageHandler;

/** The engine's messenger: sends binary messages to the other side and routes incoming ones by channel name. */
public interface MessengerHandle {
    void send(String channel, ByteBuffer message, BinaryReply callback);

    void setMessageHandler(String channel, MessageHandler handler);
}
