package channels;

import app.calls.MethodCall;
import app.channel.MethodCodec;
import app.messaging.MessengerHandle;

import handler.CommandHandler;

/** A named method channel on the engine's messenger. */
public final class PluginChannel {
    public final MessengerHandle messenger;
    public final String name;
    public final MethodCodec codec;

    public PluginChannel(MessengerHandle messenger, String name, MethodCodec codec) {
        this.messenger = messenger;
        this.name = name;
        this.codec = codec;
    }

    /** Incoming calls are decoded and handed to the handler; null unregisters the channel. */
    public void setMethodCallHandler(CommandHandler handler) {
        messenger.setMessageHandler(name, handler == null ? null : new MethodCall(this, handler));
    }
}
