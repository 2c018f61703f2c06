package app.bridgeapi;

import app.plugin.MultiPlugin;

import java.util.Map;

/**
 * Which payload is sent back depends on channelKind; target.third must be a PluginRequest.
 */
public final class ChannelResultCallback implements AuthCallback {

    public final int channelKind;

    public final MultiPlugin target;

    public ChannelResultCallback(MultiPlugin multiPlugin, int channelKind) {
        this.channelKind = channelKind;
        this.target = multiPlugin;
    }

    @Override
    public final void onSuccess(Object obj) {
        switch (channelKind) {
            case 0:
                PluginRequest request = (PluginRequest) target.third;
                // Kind 0 ignores obj and always replies with null.
                request.result.sendValue(null);
                return;
            case 1:
                String str = (String) obj;
                PluginRequest request2 = (PluginRequest) target.third;
                request2.result.sendValue(str);
                return;
            default:
                // Any kind other than 0 or 1 expects a Map; a different type throws
                // ClassCastException here.
                Map map = (Map) obj;
                PluginRequest request3 = (PluginRequest) target.third;
                request3.result.sendValue(map);
                return;
        }
    }

    @Override
    public final void onFailure(Exception exception) {
        // All kinds fail the request the same way; only onSuccess differs.
        switch (channelKind) {
            case 0:
                ((PluginRequest) target.third).fail(exception);
                return;
            case 1:
                ((PluginRequest) target.third).fail(exception);
                return;
            default:
                ((PluginRequest) target.third).fail(exception);
                return;
        }
    }
}
