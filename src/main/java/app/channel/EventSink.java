package app.channel;

import java.util.concurrent.atomic.AtomicReference;

import app.plugin.MultiPlugin;

/** Sends events on a kind 18 plugin's channel while it is the plugin's active sink. */
public final class EventSink {
    public final MultiPlugin plugin;

    public EventSink(MultiPlugin plugin) {
        this.plugin = plugin;
    }

    public void success(Object event) {
        // A sink replaced by a later listen, or cancelled, sends nothing.
        if (((AtomicReference) plugin.second).get() != this) {
            return;
        }
        ChannelInfo info = (ChannelInfo) plugin.third;
        info.messenger.send(info.name, info.codec.encodeSuccess(event), null);
    }
}
