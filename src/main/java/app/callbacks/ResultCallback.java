package app.callbacks;

import java.nio.ByteBuffer;

import app.bridgeapi.AuthCallback;
import app.bridgeapi.BiometricStorage;
import app.bridgeapi.ChannelResultCallback;
import app.channel.MessageCodecs;
import app.channel.MessageHandler;
import app.handlers.ArgList;
import app.messaging.BinaryReply;
import app.messaging.MessengerHandle;

/**
 * Callback and message-channel holder chosen by kind: 0 is a message channel (messenger in
 * plugin, name in storage, codec in keyInfo) whose handler answers each decoded message, 3 writes
 * one value of the secure storage, 10 holds what relocating the biometric app key needs.
 */
public final class ResultCallback implements MessageHandler, AuthCallback {
    public final int kind;
    public final Object plugin;
    public final Object storage;
    public final Object keyInfo;
    public Object handler;

    public ResultCallback(MessengerHandle messenger, String name, MessageCodecs codec, Object unused) {
        this.kind = 0;
        this.plugin = messenger;
        this.storage = name;
        this.keyInfo = codec;
    }

    public ResultCallback(BiometricStorage storage, String key, String value, ChannelResultCallback callback, int kind) {
        // STORAGE: kind 3.
        this.kind = kind;
        this.plugin = callback;
        this.storage = storage;
        this.keyInfo = new String[]{key, value};
    }

    public void setHandler(ArgList messageHandler) {
        this.handler = messageHandler;
        ((MessengerHandle) plugin).setMessageHandler((String) storage, messageHandler == null ? null : this);
    }

    @Override
    public void onMessage(ByteBuffer message, BinaryReply callback) {
        MessageCodecs codec = (MessageCodecs) keyInfo;
        Object answer = ((ArgList) handler).onMessage(codec.decodeMessage(message));
        callback.reply(codec.encodeMessage(answer));
    }

    @Override
    public void onSuccess(Object result) {
        // STORAGE
        throw new UnsupportedOperationException();
    }

    @Override
    public void onFailure(Exception exception) {
        // STORAGE
        throw new UnsupportedOperationException();
    }
}
