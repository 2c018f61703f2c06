/*
 * Turns media-session events into a live now-playing snapshot and into plays written to SQLite.
 * onEvent is the single entry point: it stamps activity, rebuilds the LiveState from per-package
 * TrackState in stateStore, then advances each SessionEntry and its PendingPlay through the play
 * tracker, and flushes pending plays when pendingFlush is set. startMonitoring registers the
 * session listener and a 60 s sweeper on the main looper, and stopMonitoring tears both down,
 * finishing open plays through a ListenerLost event. All process-wide state lives in static
 * fields; buildSnapshot reads it together with row counts for the UI.
 */
package app.collector;

import app.collections.CollectionSizes;
import app.collections.CollectionUtils;
import app.collections.EmptyList;
import app.functions.ValueProvider;
import app.io.Closeables;
import app.plugin.MultiPlugin;
import app.text.IntParser;
import app.values.ValueConverters;
import java.util.Arrays;
import kotlin.NoWhenBranchMatchedException;
import kotlin.text.StringsKt;
import android.content.ComponentName;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import app.bridgeapi.KeyInfo;
import util.Functions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Plays pipeline and monitoring lifecycle. Playback events feed two components:
 *
 *  - [stateStore] builds the merged "what's playing now" snapshot (a playing
 *    session beats a paused one, otherwise the newest update wins).
 *  - [playTracker] derives plays from state transitions.
 *
 * Database work runs on [executor] via [runOnExecutor].
 */
public final class Scrobbler {
    /**
     * Read by startMonitoring to decide between starting and stopping, and reported in
     * buildSnapshot.
     */
    public static volatile boolean enabled;
    // Elapsed-realtime of the last metadata or state event.
    public static volatile long lastPlayTime = Long.MIN_VALUE;
    public static MultiPlugin database;
    /**
     * Created once by startMonitoring; while null, onEvent skips play tracking and submitPlays
     * writes nothing.
     */
    public static MigrationAuthCallback playTracker;
    /**
     * Set by startMonitoring and cleared by stopMonitoring; while null, buildSnapshot reports no
     * music apps.
     */
    public static MediaSessionTracker sessionMonitor;
    /**
     * When set, the next onEvent clears it and calls submitPlays after handling that event, so the
     * written snapshot includes the event's changes.
     */
    public static boolean pendingFlush;
    /**
     * Whether the last submitted snapshot was empty; lets submitPlays skip repeated empty writes.
     */
    public static boolean lastEmpty;
    public static final Scrobbler INSTANCE = new Scrobbler();
    /**
     * Counts metadata and playback-state events only; buildSnapshot reports it.
     */
    public static final AtomicInteger eventCount = new AtomicInteger(0);
    public static final ExecutorService executor;
    public static final Handler mainHandler;
    public static final StaleSessionSweeper tickTask;
    public static final SessionListener dispatcher;
    public static final MultiPlugin stateStore;

    static {
        // One worker thread, so database tasks run one at a time in submission order.
        executor = Executors.newSingleThreadExecutor(new DbThreadFactory());
        mainHandler = new Handler(Looper.getMainLooper());
        tickTask = new StaleSessionSweeper();
        dispatcher = new SessionListener();
        // stateStore keeps the dispatcher in first, the package-to-TrackState map in second and
        // the last published LiveState in third, as onEvent uses them.
        stateStore = new MultiPlugin(new SnapshotDispatcher(0));
    }

    /**
     * Creates the database wrapper on first use from the application context and caches it in
     * database; later calls ignore context.
     */
    public static MultiPlugin getDatabase(Context context) {
        MultiPlugin db = database;
        if (db == null) {
            db = new MultiPlugin(Objects.requireNonNull(context.getApplicationContext()), 5);
            database = db;
        }
        return db;
    }

    /**
     * Wraps the block in a DeferredAction and queues it on the single database thread; returns
     * without waiting.
     */
    public static void runOnExecutor(ValueProvider block) {
        DeferredAction task = new DeferredAction(3, block, null);
        executor.execute(task);
    }

    // Writes the full snapshot of pending plays; an empty snapshot is written only once in a row.
    public static void submitPlays() {
        MigrationAuthCallback tracker = playTracker;
        if (tracker != null) {
            MultiPlugin db = database;
            if (db != null) {
                // Time base for the stretch still running in each play, so the snapshot counts
                // playback up to now.
                long now = SystemClock.elapsedRealtime();
                Iterable entries = tracker.pendingSessions.values();
                ArrayList pending = new ArrayList<>();
                for (SessionEntry entry : (Iterable<SessionEntry>) entries) {
                    PendingPlay play = entry.pending;
                    PlayRecord record = null;
                    if (play != null) {
                        long played = play.playedMs;
                        // Record time is accumulated playedMs plus computeElapsed up to now with
                        // no new position; entries without a pending play contribute nothing.
                        record = MigrationAuthCallback.buildRecord(entry, play, MigrationAuthCallback.computeElapsed(play, now, null) + played, true);
                    }
                    if (record != null) {
                        pending.add(record);
                    }
                }
                // Example: two flushes with plays, then three empty ones: the first empty list is
                // still submitted, the next two are skipped until a play appears again.
                if (!pending.isEmpty() || !lastEmpty) {
                    lastEmpty = pending.isEmpty();
                    runOnExecutor(new DatabaseTask(db, pending, 2));
                    return;
                }
            }
        }
    }

    // UI-facing snapshot: collector status, queue stats and the active music apps.
    public static Snapshot buildSnapshot(Context context, long nowElapsed) {
        long last = lastPlayTime;
        MultiPlugin db = getDatabase(context);
        int pending;
        int dropped;
        // Both queries run while holding db.second's monitor.
        synchronized (db.second) {
            SQLiteDatabase readableDatabase = ((PlaysDbHelper) db.third).getReadableDatabase();
            Cursor cursor = readableDatabase.rawQuery("SELECT COUNT(*) FROM plays", null);
            try {
                boolean moveToFirst = cursor.moveToFirst();
                dropped = 0;
                // Pending is the total row count in plays; an empty result gives 0.
                pending = moveToFirst ? cursor.getInt(0) : 0;
            } catch (Throwable e) {
                // On failure the cursor is closed via closeFinally with the thrown exception and
                // that exception propagates; on success it is closed just below.
                try {
                    throw e;
                } finally {
                    Closeables.closeFinally(cursor, e);
                }
            }
            cursor.close();
            // A missing or non-integer dropped entry leaves dropped at 0.
            String droppedValue = MultiPlugin.readMeta(readableDatabase, "dropped");
            if (droppedValue != null) {
                Integer parsed = IntParser.parseOrNull(droppedValue);
                if (parsed != null) {
                    dropped = parsed;
                }
            }
        }
        Long lastPlayAgo = null;
        boolean isEnabled = enabled;
        MediaSessionTracker tracker = sessionMonitor;
        List activePackages;
        if (tracker != null) {
            Iterable callbacks = ((HashMap) tracker.sessions).values();
            int capacity = CollectionSizes.sizeOrDefault(callbacks);
            ArrayList packageNames = new ArrayList<>(capacity);
            for (SessionCallback callback : (Iterable<SessionCallback>) callbacks) {
                packageNames.add(callback.packageName);
            }
            // Dedupes packages with several sessions, keeping first-seen order.
            activePackages = new ArrayList<>(new LinkedHashSet<>(packageNames));
        } else {
            activePackages = null;
        }
        List musicApps = activePackages == null ? EmptyList.instance : activePackages;
        // Long.MIN_VALUE means no event yet, so lastPlayAgo stays null.
        if (last != Long.MIN_VALUE) {
            long ago = nowElapsed - last;
            // A negative gap is clamped: last 1000, now 900 gives 0.
            lastPlayAgo = ago < 0L ? 0L : ago;
        }
        int events = eventCount.get();
        return new Snapshot(isEnabled, musicApps, lastPlayAgo, events, pending, dropped);
    }

    public static void stopMonitoring() {
        // The sweeper is cancelled even when no tracker exists.
        mainHandler.removeCallbacks(tickTask);
        MediaSessionTracker tracker = sessionMonitor;
        if (tracker != null) {
            HashMap sessions = (HashMap) tracker.sessions;
            // Only a registered tracker is torn down, so a second stop skips unregistering and
            // emits no extra ListenerLost.
            if (tracker.registered) {
                tracker.registered = false;
                ((MediaSessionManager) tracker.manager).removeOnActiveSessionsChangedListener((ActiveSessionsListener) tracker.listener);
                Iterable callbacks = sessions.values();
                for (SessionCallback callback : (Iterable<SessionCallback>) callbacks) {
                    callback.controller.unregisterCallback(callback);
                }
                // Sessions are cleared, then a ListenerLost stamped by the tracker's clock
                // finishes every pending play with the session-end flag and empties the live
                // snapshot.
                sessions.clear();
                ((Scrobbler) tracker.owner).onEvent(new ListenerLost(((Number) ((ValueProvider) tracker.clock).get()).longValue()));
            }
        }
        // Dropped unconditionally, so the next start builds a fresh tracker.
        sessionMonitor = null;
    }

    public final void onEvent(PlaybackEvent event) {
        // Only metadata and state events count as activity; session end and listener loss leave
        // lastPlayTime and eventCount alone.
        if (event instanceof MetadataChanged || event instanceof StateChangedEvent) {
            lastPlayTime = SystemClock.elapsedRealtime();
            eventCount.incrementAndGet();
        }
        MultiPlugin store = stateStore;
        HashMap tracks = (HashMap) store.second;
        // Breaking out of this block skips only the snapshot update; play tracking below still
        // sees the event.
        updateLiveState: {
            if (event instanceof MetadataChanged) {
                MetadataChanged metadata = (MetadataChanged) event;
                String pkg = metadata.packageName;
                // This filter applies only to the live snapshot. Play tracking below does not
                // check MusicApps.APPS.
                if (pkg == null || !MusicApps.APPS.containsKey(pkg)) {
                    break updateLiveState;
                }
                Object existing = tracks.get(pkg);
                if (existing == null) {
                    existing = new TrackState();
                    tracks.put(pkg, existing);
                }
                TrackState track = (TrackState) existing;
                // Untitled metadata drops playEvent, which removes the package from the candidates
                // below while keeping its state event.
                track.playEvent = metadata.title == null ? null : metadata;
                // updatedAt takes the event's own elapsed time, not the arrival time.
                track.updatedAt = metadata.atElapsedMs;
            } else if (event instanceof StateChangedEvent) {
                StateChangedEvent state = (StateChangedEvent) event;
                String pkg = state.pkg;
                if (pkg == null || !MusicApps.APPS.containsKey(pkg)) {
                    break updateLiveState;
                }
                Object existing = tracks.get(pkg);
                if (existing == null) {
                    existing = new TrackState();
                    tracks.put(pkg, existing);
                }
                TrackState track = (TrackState) existing;
                track.stateEvent = state;
                track.updatedAt = state.elapsedMs;
            } else if (event instanceof SessionEndedEvent) {
                // Session end forgets that package; listener loss forgets all, and any other event
                // type throws.
                tracks.remove(((SessionEndedEvent) event).pkg);
            } else {
                if (!(event instanceof ListenerLost)) {
                    throw new NoWhenBranchMatchedException();
                }
                tracks.clear();
            }
            // A playing session beats a non-playing one; otherwise the most recently updated wins.
            long bestUpdatedAt = Long.MIN_VALUE;
            LiveState best = null;
            boolean bestPlaying = false;
            // A package competes only with both events, a state other than none or stopped, and a
            // title.
            for (Map.Entry entry : (Set<Map.Entry>) tracks.entrySet()) {
                String key = (String) entry.getKey();
                TrackState value = (TrackState) entry.getValue();
                MetadataChanged playEvent = value.playEvent;
                if (playEvent != null) {
                    StateChangedEvent stateEvent = value.stateEvent;
                    if (stateEvent != null) {
                        int state = stateEvent.state;
                        // Sessions with no state or stopped are skipped.
                        if (state != PlaybackState.STATE_NONE && state != PlaybackState.STATE_STOPPED) {
                            String title = playEvent.title;
                            if (title != null) {
                                boolean playing;
                                // Playing means the playing state at positive speed. Other states,
                                // and playing at zero speed, compete as not playing.
                                if (state == PlaybackState.STATE_PLAYING && stateEvent.speed > 0.0F) {
                                    playing = true;
                                } else {
                                    playing = false;
                                }
                                boolean better;
                                if (best != null) {
                                    // Example: best is paused with updatedAt 200 and this one
                                    // plays with updatedAt 100, so this one wins; on equal flags
                                    // the strictly newer wins and a tie keeps the earlier map
                                    // entry.
                                    if (playing != bestPlaying) {
                                        better = playing;
                                    } else if (value.updatedAt <= bestUpdatedAt) {
                                        better = false;
                                    } else {
                                        better = true;
                                    }
                                } else {
                                    better = true;
                                }
                                if (better) {
                                    best = new LiveState(key, title, playEvent.artists, playEvent.album, playEvent.durationMs,
                                            playing, stateEvent.positionMs, stateEvent.speed,
                                            stateEvent.positionUpdatedElapsedMs, playEvent.artUri);
                                    // bestUpdatedAt and bestPlaying remember the winner for the
                                    // next comparison.
                                    bestUpdatedAt = value.updatedAt;
                                    bestPlaying = playing;
                                }
                            }
                        }
                    }
                }
            }
            // Publishes through the dispatcher only when LiveState.equals sees a change; null is
            // published when no package qualifies any more after one did.
            if (!ValueConverters.equal(best, (LiveState) store.third)) {
                store.third = best;
                ((SnapshotDispatcher) store.first).apply(best);
            }
        }
        MigrationAuthCallback tracker = playTracker;
        trackPlays: {
            if (tracker != null) {
                HashMap sessions = tracker.pendingSessions;
                if (event instanceof MetadataChanged) {
                    MetadataChanged metadata = (MetadataChanged) event;
                    List artists = metadata.artists;
                    String pkg = metadata.packageName;
                    long at = metadata.atElapsedMs;
                    SessionEntry entry = tracker.getSession(pkg);
                    // Without an entry for the package the event changes no play.
                    if (entry != null) {
                        String title = metadata.title;
                        // Untitled metadata ends the pending play without the session-end flag
                        // and forgets the track identity.
                        if (title == null) {
                            tracker.finishSession(entry, at, false);
                            entry.info = null;
                        } else {
                            // Track identity: package, title, artists and album, trimmed and lower-cased.
                            Locale locale = Locale.ROOT;
                            String normalizedTitle = StringsKt.trim((CharSequence) title).toString().toLowerCase(locale);
                            // Artists are joined with a bar before trimming and lower-casing.
                            String normalizedArtists = StringsKt.trim(CollectionUtils.joinToString(artists, "|", null, null, null, 62)).toString()
                                    .toLowerCase(locale);
                            String album = metadata.album;
                            String albumText = album == null ? "" : album;
                            String[] parts = new String[4];
                            parts[0] = pkg;
                            parts[1] = normalizedTitle;
                            parts[2] = normalizedArtists;
                            parts[3] = StringsKt.trim(albumText).toString().toLowerCase(locale);
                            // Example: package p, title " Song ", artists A and B, no album gives
                            // p, song, a|b and an empty album joined with NUL characters.
                            String key = CollectionUtils.joinToString(Arrays.asList(parts), "\0", null, null, null, 62);
                            KeyInfo info = entry.info;
                            // Same track: only refresh the duration, keeping the old one when the
                            // event has none; the pending play goes on.
                            if (info != null && ((String) info.key).equals(key)) {
                                Long durationMs = metadata.durationMs;
                                info.durationMs = durationMs == null ? (Long) info.durationMs : durationMs;
                            } else {
                                // New track: close the current play, store the new identity, and
                                // open a play at once only when the last state is interpolating.
                                tracker.finishSession(entry, at, false);
                                // The info stores the raw title and album, not the normalized
                                // forms.
                                entry.info = new KeyInfo(key, title, artists, metadata.album, metadata.durationMs);
                                if (MigrationAuthCallback.isInterpolating(entry.lastState)) {
                                    tracker.startSession(entry, at);
                                }
                            }
                        }
                    }
                } else if (event instanceof StateChangedEvent) {
                    StateChangedEvent state = (StateChangedEvent) event;
                    String pkg = state.pkg;
                    long position = state.positionMs;
                    long at = state.elapsedMs;
                    SessionEntry entry = tracker.getSession(pkg);
                    if (entry != null) {
                        StateChangedEvent previous = entry.lastState;
                        PendingPlay play = entry.pending;
                        // The previous state is used for interpolation only once the pending play
                        // has a reported position.
                        if (play == null || !play.hasPosition) {
                            previous = null;
                        }
                        if (play != null && MigrationAuthCallback.isInterpolating(state)) {
                            Long duration = (Long) play.info.durationMs;
                            if (duration != null) {
                                long durationMs = duration;
                                // Playback restarted from the start after reaching the last 5 s: a new play.
                                if (Math.max(play.maxPosition, previous != null ? MigrationAuthCallback.interpolatedValue(previous, at) : 0L) >= durationMs - 5000L && position < 5000L) {
                                    if (previous != null) {
                                        // The furthest position is recorded before the old play is
                                        // finished.
                                        play.maxPosition = Math.max(play.maxPosition, MigrationAuthCallback.interpolatedValue(previous, at));
                                    }
                                    tracker.finishSession(entry, at, false);
                                    // lastState is set before startSession so the new play starts
                                    // from this state.
                                    entry.lastState = state;
                                    tracker.startSession(entry, at);
                                    break trackPlays;
                                }
                            }
                        }
                        if (play != null) {
                            if (previous != null) {
                                // Where playback would have reached by now from the previous state
                                // also counts toward the furthest position.
                                play.maxPosition = Math.max(play.maxPosition, MigrationAuthCallback.interpolatedValue(previous, at));
                            }
                            play.hasPosition = true;
                            play.maxPosition = Math.max(play.maxPosition, position);
                            // An open playing stretch is closed: computeElapsed from resumeAt to
                            // this event is added to playedMs.
                            if (play.resumeAt != null) {
                                long played = play.playedMs;
                                play.playedMs = MigrationAuthCallback.computeElapsed(play, at, position) + played;
                                play.resumeAt = null;
                            }
                            // An advancing state opens a new stretch at this position; otherwise
                            // only the first non-advancing time is kept in pausedAt.
                            if (MigrationAuthCallback.isInterpolating(state)) {
                                play.resumeAt = at;
                                play.resumePlayed = position;
                                play.pausedAt = null;
                            } else if (play.pausedAt == null) {
                                play.pausedAt = at;
                            }
                            // lastState is updated even when this state then ends the play.
                            entry.lastState = state;
                            int playbackState = state.state;
                            // No state or stopped ends the play, without the session-end flag.
                            if (playbackState == PlaybackState.STATE_NONE || playbackState == PlaybackState.STATE_STOPPED) {
                                tracker.finishSession(entry, at, false);
                            }
                        } else {
                            // No pending play: remember the state and start one if it advances and
                            // the track is known.
                            entry.lastState = state;
                            if (MigrationAuthCallback.isInterpolating(state) && entry.info != null) {
                                tracker.startSession(entry, at);
                            }
                        }
                    }
                } else if (event instanceof SessionEndedEvent) {
                    SessionEndedEvent ended = (SessionEndedEvent) event;
                    // Session end removes the entry and finishes its play with the session-end
                    // flag set.
                    SessionEntry entry = (SessionEntry) sessions.remove(ended.pkg);
                    if (entry != null) {
                        tracker.finishSession(entry, ended.elapsedMs, true);
                    }
                } else {
                    if (!(event instanceof ListenerLost)) {
                        throw new NoWhenBranchMatchedException();
                    }
                    // Listener loss finishes every entry with the session-end flag, then forgets
                    // all sessions.
                    Iterable entries = sessions.values();
                    for (SessionEntry entry : (Iterable<SessionEntry>) entries) {
                        tracker.finishSession(entry, ((ListenerLost) event).atElapsedMs, true);
                    }
                    sessions.clear();
                }
            }
        }
        if (pendingFlush) {
            pendingFlush = false;
            submitPlays();
        }
    }

    // Starts monitoring when enabled and signed in, otherwise stops it.
    public final void startMonitoring(Context context) {
        if (enabled && context.getSharedPreferences("collector", 0).getBoolean("signed_in", false)) {
            // Tracker and its startup StoreTask are created only once; stopMonitoring never resets
            // playTracker.
            if (playTracker == null) {
                MultiPlugin db = getDatabase(context);
                // StoreTask is queued before the tracker exists, and the single executor runs it
                // ahead of any later database task.
                runOnExecutor(new StoreTask(0, db));
                playTracker = new MigrationAuthCallback(new Functions(2), new Functions(3), new ChangeHandler(1, db), new Functions(4));
            }
            MediaSessionTracker tracker = sessionMonitor;
            if (tracker == null) {
                tracker = new MediaSessionTracker(Objects.requireNonNull(context.getApplicationContext()), this);
                sessionMonitor = tracker;
            }
            ComponentName component = (ComponentName) tracker.component;
            ActiveSessionsListener listener = (ActiveSessionsListener) tracker.listener;
            MediaSessionManager manager = (MediaSessionManager) tracker.manager;
            // Registers the listener once, then seeds the tracker with the sessions already
            // active.
            if (!tracker.registered) {
                try {
                    manager.addOnActiveSessionsChangedListener(listener, component);
                    // registered flips only after the add succeeds, so the catch removes the
                    // listener only when getActiveSessions threw.
                    tracker.registered = true;
                    List<MediaController> activeSessions = manager.getActiveSessions(component);
                    tracker.updateSessions(activeSessions);
                } catch (SecurityException e) {
                    // No notification access: undo the registration and stay idle.
                    if (tracker.registered) {
                        manager.removeOnActiveSessionsChangedListener(listener);
                        tracker.registered = false;
                    }
                    return;
                }
            }
            // Removing before posting keeps at most one sweep queued, first run 60 s later.
            mainHandler.removeCallbacks(tickTask);
            mainHandler.postDelayed(tickTask, 60000L);
            return;
        }
        // Disabled or signed out: monitoring is stopped.
        stopMonitoring();
    }
}
