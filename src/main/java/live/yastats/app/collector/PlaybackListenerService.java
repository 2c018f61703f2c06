package live.yastats.app.collector;

import android.service.notification.NotificationListenerService;

import app.collector.Scrobbler;

/** The notification listener whose access lets the collector watch media sessions. */
public final class PlaybackListenerService extends NotificationListenerService {
    @Override
    public void onListenerConnected() {
        Scrobbler.enabled = true;
        Scrobbler.INSTANCE.startMonitoring(this);
    }

    @Override
    public void onListenerDisconnected() {
        Scrobbler.enabled = false;
        Scrobbler.stopMonitoring();
    }
}
