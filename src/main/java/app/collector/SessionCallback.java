package app.collector;

import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.PlaybackState;

import java.util.HashMap;

// Callback for one media session; forwards each change to the tracker together with the session's package.
public final class SessionCallback extends MediaController.Callback {

    public final MediaSessionTracker tracker;
    public final String packageName;
    public final MediaController controller;

    /**
     * One callback per controller; packageName goes with every forwarded change so the tracker can
     * tell sessions apart.
     */
    public SessionCallback(MediaSessionTracker tracker, String packageName, MediaController controller) {
        this.tracker = tracker;
        this.packageName = packageName;
        this.controller = controller;
    }

    @Override
    public final void onMetadataChanged(MediaMetadata metadata) {
        tracker.onMetadataChanged(packageName, metadata);
    }

    @Override
    public final void onPlaybackStateChanged(PlaybackState state) {
        tracker.onPlaybackStateChanged(packageName, state);
    }

    @Override
    public final void onSessionDestroyed() {
        // stop tracking this controller before telling the tracker the session is gone
        ((HashMap) tracker.sessions).remove(controller.getSessionToken());
        // Detached here so no further changes from a destroyed session reach the tracker.
        controller.unregisterCallback(this);
        // Last, so the tracker is told only once the controller is out of its map and detached.
        tracker.onSessionDestroyed(packageName);
    }
}
