/*
 * Turns the platform's active media sessions into playback events for a Scrobbler. updateSessions
 * takes the current list of controllers and registers one SessionCallback for each new session
 * token whose package is in MusicApps.APPS. It reports that session's current metadata and
 * playback state at once. It then unregisters sessions no longer listed and reports their end.
 * Every event goes through the on* methods, which stamp it with the time from clock and pass it to
 * the owner.
 */
package app.collector;

import android.content.ComponentName;
import android.content.Context;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import live.yastats.app.collector.PlaybackListenerService;

import util.Functions;

/**
 * Watches the active media sessions of known players: one SessionCallback per session token,
 * each change turned into a playback event for the owner.
 */
public final class MediaSessionTracker {
    public final Object manager;
    public final Object listener;
    public final Object component;
    public boolean registered;
    public final Object owner;
    public final Object clock;
    /**
     * Maps each followed session token to its registered callback; the containsKey check keeps a
     * token from being registered twice.
     */
    public final Object sessions;

    public MediaSessionTracker(Context context, Scrobbler owner) {
        this.manager = context.getSystemService(MediaSessionManager.class);
        this.listener = new ActiveSessionsListener(this);
        this.component = new ComponentName(context, PlaybackListenerService.class);
        this.owner = owner;
        this.clock = new Functions(4);
        this.sessions = new HashMap();
    }

    /** Follows new sessions of known players, with their current state, and drops the ones gone. */
    public void updateSessions(List controllers) {
        HashMap map = (HashMap) sessions;
        Set present = new HashSet();
        // Packages not in MusicApps.APPS are skipped before they are marked present, so their
        // sessions are never kept.
        for (MediaController controller : (List<MediaController>) controllers) {
            String pkg = controller.getPackageName();
            if (!MusicApps.APPS.containsKey(pkg)) {
                continue;
            }
            // A token is marked present even when it is already followed, so the removal pass
            // below keeps it.
            present.add(controller.getSessionToken());
            if (map.containsKey(controller.getSessionToken())) {
                continue;
            }
            SessionCallback callback = new SessionCallback(this, pkg, controller);
            map.put(controller.getSessionToken(), callback);
            controller.registerCallback(callback);
            // A new session reports its state right away, so a track that was already playing is
            // not missed until its next change.
            onMetadataChanged(pkg, controller.getMetadata());
            onPlaybackStateChanged(pkg, controller.getPlaybackState());
        }
        // Iterator.remove lets entries leave the map during the walk without a
        // ConcurrentModificationException.
        for (Iterator it = map.values().iterator(); it.hasNext(); ) {
            SessionCallback callback = (SessionCallback) it.next();
            if (!present.contains(callback.controller.getSessionToken())) {
                it.remove();
                callback.controller.unregisterCallback(callback);
                onSessionDestroyed(callback.packageName);
            }
        }
    }

    public void onMetadataChanged(String pkg, MediaMetadata metadata) {
        String title = null, album = null, artUri = null;
        Long durationMs = null;
        List<String> artists = Collections.emptyList();
        if (metadata != null) {
            title = clean(metadata.getString(MediaMetadata.METADATA_KEY_TITLE));
            String artist = clean(metadata.getString(MediaMetadata.METADATA_KEY_ARTIST));
            if (artist != null) {
                artists = new ArrayList<>(Collections.singletonList(artist));
            }
            album = clean(metadata.getString(MediaMetadata.METADATA_KEY_ALBUM));
            long duration = metadata.getLong(MediaMetadata.METADATA_KEY_DURATION);
            // A duration that is not positive becomes null; a stream that reports 0 gets no
            // duration.
            durationMs = duration > 0 ? duration : null;
            artUri = metadata.getString(MediaMetadata.METADATA_KEY_ART_URI);
            // When the track has no art URI of its own, the album art URI is used instead.
            if (artUri == null) {
                artUri = metadata.getString(MediaMetadata.METADATA_KEY_ALBUM_ART_URI);
            }
        }
        ((Scrobbler) owner).onEvent(new MetadataChanged(now(), pkg, title, artists, album, durationMs, artUri));
    }

    public void onPlaybackStateChanged(String pkg, PlaybackState state) {
        long now = now();
        // A session with no state is reported as STATE_NONE at position 0, speed 0 and last update
        // now, so the event is still complete.
        if (state == null) {
            ((Scrobbler) owner).onEvent(new StateChangedEvent(now, pkg, PlaybackState.STATE_NONE, 0L, 0F, now));
            return;
        }
        ((Scrobbler) owner).onEvent(new StateChangedEvent(now, pkg, state.getState(), state.getPosition(),
                state.getPlaybackSpeed(), state.getLastPositionUpdateTime()));
    }

    public void onSessionDestroyed(String pkg) {
        ((Scrobbler) owner).onEvent(new SessionEndedEvent(now(), pkg));
    }

    private long now() {
        return ((Number) ((Functions) clock).get()).longValue();
    }

    /** Text without control characters, trimmed; null when nothing is left. */
    private static String clean(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        text.codePoints().forEach(new ControlCharFilter(sb));
        // Trimming comes after filtering, so input of only spaces becomes "" and then null.
        String cleaned = sb.toString().trim();
        return cleaned.isEmpty() ? null : cleaned;
    }
}
