/*
 * Delivers an authentication outcome to the PendingCall held in the plugin's third slot. On
 * success, channelKind 0 replies with null, 1 with the result as a String, and any other kind with
 * the result as a Map; a result of another type fails the cast with ClassCastException. On
 * failure, every kind passes the exception to PendingCall.failure.
 */
package app.bridgeapi;

import app.plugin.MultiPlugin;

import java.util.Map;

/**
 * Which payload is sent back depends on channelKind; target.third must be a PendingCall.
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
                // target.third is read when the result arrives, not at construction, so it must
                // hold the call's PendingCall by then.
                PendingCall request = (PendingCall) target.third;
                request.result.sendValue(null);
                return;
            case 1:
                String str = (String) obj;
                PendingCall request2 = (PendingCall) target.third;
                request2.result.sendValue(str);
                return;
            default:
                Map map = (Map) obj;
                PendingCall request3 = (PendingCall) target.third;
                request3.result.sendValue(map);
                return;
        }
    }

    @Override
    public final void onFailure(Exception exception) {
        switch (channelKind) {
            case 0:
                ((PendingCall) target.third).failure(exception);
                return;
            case 1:
                ((PendingCall) target.third).failure(exception);
                return;
            default:
                ((PendingCall) target.third).failure(exception);
                return;
        }
    }
}
