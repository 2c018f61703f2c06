package app.collector;

import android.media.session.MediaSessionManager;

import java.util.List;

import app.collections.EmptyList;

// Passes active media session changes on to the tracker; a null list is passed on as an empty one.
public final class ActiveSessionsListener implements MediaSessionManager.OnActiveSessionsChangedListener {

    public final MediaSessionTracker tracker;

    public ActiveSessionsListener(MediaSessionTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public final void onActiveSessionsChanged(List l) {
        // The tracker never receives null from here; the empty list takes the place of a missing one.
        tracker.updateSessions(l == null ? EmptyList.instance : l);
    }
}
