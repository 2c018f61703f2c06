package app.callbacks;

import android.util.Base64;

import java.nio.ByteBuffer;

import app.bridgeapi.AuthCallback;
import app.bridgeapi.BiometricStorage;
import app.bridgeapi.ChannelResultCallback;
import app.channel.MessageCodecs;
import app.crypto.StorageCipher;
import app.channel.MessageHandler;
import app.handlers.ArgList;
import app.keywrap.KeyWrapper;
import app.messaging.BinaryReply;
import app.messaging.MessengerHandle;
import app.plugin.MultiPlugin;
import app.bridgeapi.StorageOptions;

/**
 * Callback and message-channel holder chosen by kind: 0 is a message channel (messenger in
 * plugin, name in storage, codec in keyInfo) whose handler answers each decoded message, 3 writes
 * one value of the secure storage (callback in plugin, key and value in keyInfo), 10 holds what
 * relocating the biometric app key needs (the MultiPlugin to continue in plugin, the storage,
 * its options in keyInfo and, while a relocation runs, the previous storage in handler); kind 10
 * without a previous storage passes a migration's outcome on to plugin, after dropping the app key
 * of the options in keyInfo, which the data has left.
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
        // Kind 3.
        this.kind = kind;
        this.plugin = callback;
        this.storage = storage;
        this.keyInfo = new String[]{key, value};
    }

    public ResultCallback(MultiPlugin plugin, BiometricStorage storage, StorageOptions keyInfo) {
        // Kind 10.
        this.kind = 10;
        this.plugin = plugin;
        this.storage = storage;
        this.keyInfo = keyInfo;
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
        if (kind == 10) {
            if (handler == null) {
                if (keyInfo != null) {
                    ((BiometricStorage) storage).context.getSharedPreferences(((StorageOptions) keyInfo).aliasName(), 0)
                            .edit().remove(KeyWrapper.APP_KEY_FIELD).apply();
                }
                ((MultiPlugin) plugin).onSuccess(null);
            } else {
                ((BiometricStorage) storage).relocate(this);
            }
            return;
        }
        // Kind 3: result is the StorageCipher to write with. A failure is thrown, so the storage's
        // own failure handling (reset included) takes it.
        String[] keyAndValue = (String[]) keyInfo;
        byte[] encrypted;
        try {
            encrypted = ((StorageCipher) result).encrypt(keyAndValue[1].getBytes(BiometricStorage.UTF8));
        } catch (Exception e) {
            throw new IllegalStateException("Encryption failed: " + e, e);
        }
        ((BiometricStorage) storage).prefs.edit().putString(keyAndValue[0], Base64.encodeToString(encrypted, 0)).apply();
        ((AuthCallback) plugin).onSuccess(null);
    }

    @Override
    public void onFailure(Exception exception) {
        // Kinds 3 and 10.
        ((AuthCallback) plugin).onFailure(exception);
    }
}
