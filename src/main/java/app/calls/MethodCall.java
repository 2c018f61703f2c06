package app.calls;

import android.content.Context;
import android.view.KeyEvent;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import app.bridgeapi.AuthCallback;
import app.bridgeapi.BiometricStorage;
import app.bridgeapi.ChannelResultCallback;
import app.bridgeapi.KeyNames;
import app.bridgeapi.ResultDispatcher;
import app.channel.MessageCodecs;
import app.channel.MessageHandler;
import app.crypto.StorageCipher;
import app.keyboard.MessengerWrapper;
import app.messaging.BinaryReply;
import app.view.PendingSession;
import app.view.SessionCallback;

import channels.PluginChannel;

import handler.CommandHandler;

/**
 * A method call and the roles built around one, chosen by kind: 0 is a decoded call (method,
 * arguments), 1 the incoming-call handler of a channel (channel, handler in arguments), 2 the
 * key-data responder (the messenger wrapper in arguments), 3 the readAll step of the secure
 * storage (storage in method, callback in arguments), 4 a storage call for a namespace (namespace
 * in method, context in arguments).
 */
public final class MethodCall implements MessageHandler, PendingSession, AuthCallback {
    public final int kind;
    public final Object method;
    public final Object arguments;
    public final Object channel;

    public MethodCall(String method, Object arguments) {
        this(0, method, arguments, null);
    }

    public MethodCall(PluginChannel channel, CommandHandler handler) {
        this(1, null, handler, channel);
    }

    public MethodCall(MessengerWrapper messenger) {
        this(2, null, messenger, null);
    }

    public MethodCall(int kind, BiometricStorage storage, ChannelResultCallback callback) {
        this(kind, storage, callback, null);
    }

    public MethodCall(Context context, String namespace) {
        this(4, namespace, context, null);
    }

    private MethodCall(int kind, Object method, Object arguments, Object channel) {
        this.kind = kind;
        this.method = method;
        this.arguments = arguments;
        this.channel = channel;
    }

    /** The named argument of a call whose arguments are a map; null otherwise. */
    public Object argument(String key) {
        return arguments instanceof Map ? ((Map) arguments).get(key) : null;
    }

    @Override
    public void onMessage(ByteBuffer message, BinaryReply callback) {
        PluginChannel pluginChannel = (PluginChannel) channel;
        ResultDispatcher result = new ResultDispatcher(2, this, callback);
        try {
            MethodCall call = pluginChannel.codec.decodeMethodCall(message);
            ((CommandHandler) arguments).handle(call, result);
        } catch (Exception e) {
            android.util.Log.e("MethodChannel#" + pluginChannel.name, "Failed to handle method call", e);
            result.sendError("error", e.getMessage(), null);
        }
    }

    /** Sends the key as [action, keyCode, scanCode, metaState, character] on "flutter/keydata". */
    @Override
    public void handleEvent(KeyEvent event, SessionCallback callback) {
        MessengerWrapper wrapper = (MessengerWrapper) arguments;
        ByteBuffer data = MessageCodecs.STANDARD.encodeMessage(Arrays.asList(event.getAction(), event.getKeyCode(),
                event.getScanCode(), event.getMetaState(), event.getUnicodeChar()));
        wrapper.messenger.send("flutter/keydata", data,
                reply -> callback.onKeyEventHandled(Boolean.TRUE.equals(MessageCodecs.STANDARD.decodeMessage(reply))));
    }

    @Override
    public void onSuccess(Object result) {
        // Kind 3 reads every stored value with the cipher it is given and answers them
        // by their keys. A failure is thrown, so the storage's own failure handling takes it.
        BiometricStorage storage = (BiometricStorage) method;
        String prefix = KeyNames.prefix(storage.options.alias);
        Map values = new HashMap();
        try {
            Map stored = BiometricStorage.decryptAll(storage.prefs, storage.options.alias, (StorageCipher) result);
            for (Object name : stored.keySet()) {
                values.put(((String) name).substring(prefix.length()), stored.get(name));
            }
        } catch (Exception e) {
            throw new IllegalStateException("Decryption failed: " + e, e);
        }
        ((AuthCallback) arguments).onSuccess(values);
    }

    @Override
    public void onFailure(Exception exception) {
        ((AuthCallback) arguments).onFailure(exception);
    }
}
