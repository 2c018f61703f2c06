package app.channel;

import app.messaging.MessengerHandle;

/** Where an event channel sends its events: the messenger, the channel name and its codec. */
public final class ChannelInfo {
    public final MessengerHandle messenger;
    public final String name;
    public final MethodCodec codec;

    public ChannelInfo(MessengerHandle messenger, String name, MethodCodec codec) {
        this.messenger = messenger;
        this.name = name;
        this.codec = codec;
    }
}
