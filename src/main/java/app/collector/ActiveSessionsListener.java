package app.collector;

import android.media.session.MediaSessionManager;

import java.util.List;

import i1.p_2;

// Passes active media session changes on to the tracker; a null list is passed on as an empty one.
public final class ActiveSessionsListener implements MediaSessionManager.OnActiveSessionsChangedListener {

    public final MediaSessionTracker tracker;

    public ActiveSessionsListener(MediaSessionTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public final void onActiveSessionsChanged(List l) {
        // The tracker never receives null from here; p_2.b takes the place of a missing list.
        tracker.updateSessions(l == null ? p_2.b : l);
    }
}
