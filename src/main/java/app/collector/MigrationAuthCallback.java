/*
 * Serves two roles on shared fields. In playback mode, getSession caches one SessionEntry per
 * known music package, startSession opens a PendingPlay from the entry's last state and three
 * ValueProviders, and finishSession closes it, adding open play time and the interpolated position
 * before handing an accepted PlayRecord to the PlayListener. In migration mode, onSuccess turns
 * the given Cipher into a StorageCipher, re-encrypts the pending entries into SharedPreferences,
 * installs the new cipher on BiometricStorage and reports success, while any exception or failed
 * authentication reaches the ResultCallback's onFailure. Each mode casts the fields to its own
 * types, so only the methods matching the constructor used work.
 */
package app.collector;

import android.content.SharedPreferences;
import android.media.session.PlaybackState;
import android.util.Log;

import app.bridgeapi.AuthCallback;
import app.bridgeapi.BiometricStorage;
import app.bridgeapi.KeyInfo;
import app.callbacks.ResultCallback;
import app.common.Preconditions;
import app.crypto.StorageCipher;
import app.functions.ValueProvider;

import java.util.HashMap;
import java.util.List;

import javax.crypto.Cipher;

/**
 * Shared by two uses: tracking playback sessions and turning them into play records,
 * and finishing a non-biometric to biometric storage migration once authentication succeeded.
 */
public final class MigrationAuthCallback implements AuthCallback {
    /**
     * Migration: the Cipher to wrap. Playback: a ValueProvider of the number from which startedAt
     * is derived.
     */
    public final Object cipherSource;
    /**
     * Migration: the SharedPreferences rewritten with the new cipher. Playback: a ValueProvider of
     * the event id.
     */
    public final Object prefsSource;
    public final Object resultCallback;
    /**
     * Migration: the BiometricStorage. Playback: a ValueProvider whose number, compared with
     * nowMs, gives the lag subtracted from startedAt.
     */
    public final Object storageKeys;
    /**
     * Playback: SessionEntry by package name. Migration: the entries to re-encrypt, supplied by
     * the caller.
     */
    public final HashMap pendingSessions;

    public MigrationAuthCallback(ValueProvider cipherSource, ValueProvider prefsSource, PlayListener resultCallback, ValueProvider storageKeys) {
        this.cipherSource = cipherSource;
        this.prefsSource = prefsSource;
        this.resultCallback = resultCallback;
        this.storageKeys = storageKeys;
        this.pendingSessions = new HashMap();
    }

    /**
     * Play time since the last resume, zero while paused (resumeAt null) and never negative, then
     * capped by how far the position could move: to positionOverride minus seek when given and not
     * behind, else to duration minus seek. Example: resumeAt 1_000, now 61_000, seek 170_000,
     * duration 180_000 gives min(60_000, 10_000) = 10_000.
     */
    public static long computeElapsed(PendingPlay pendingPlay, long elapsedMs, Long positionOverride) {
        if (pendingPlay.resumeAt == null) return 0;
        long resumeElapsed = Math.max(0, elapsedMs - pendingPlay.resumeAt);
        Long seekTarget = pendingPlay.resumePlayed;
        if (seekTarget == null) return resumeElapsed;
        long seek = seekTarget;

        if (positionOverride != null && positionOverride >= seek) {
            return Math.min(resumeElapsed, positionOverride - seek);
        }
        Long duration = (Long) pendingPlay.info.durationMs;
        if (duration == null) return resumeElapsed;
        long remaining = duration - seek;
        if (remaining < 0) remaining = 0;
        return Math.min(resumeElapsed, remaining);
    }

    public static long interpolatedValue(StateChangedEvent state, long nowMs) {
        // Unless playing at a positive speed, the last reported position is returned unchanged.
        if (!MigrationAuthCallback.isInterpolating(state)) {
            return state.positionMs;
        }
        // An update stamped after nowMs is clamped to zero, so the position never moves backwards;
        // position 10_000 plus 2_000 ms at speed 1.5 gives 13_000.
        long sinceUpdate = nowMs - state.positionUpdatedElapsedMs;
        if (sinceUpdate < 0) {
            sinceUpdate = 0;
        }
        return state.positionMs + (long) (((float) sinceUpdate) * state.speed);
    }

    public static boolean isInterpolating(StateChangedEvent state) {
        if (state == null) return false;
        if (state.state != PlaybackState.STATE_PLAYING) return false;
        // The negated comparison also rejects a NaN speed.
        if (!(state.speed > 0.0f)) return false;
        return true;
    }

    public static PlayRecord buildRecord(SessionEntry entry, PendingPlay pendingPlay, long playedMs, boolean sessionEnded) {
        KeyInfo keyInfo = pendingPlay.info;
        Long durationMs = (Long) keyInfo.durationMs;
        long effectivePlayed = playedMs;
        if (durationMs != null) {
            effectivePlayed = Math.min(effectivePlayed, durationMs);
        }
        // Played time is capped at the duration first; under 5_000 ms counts as no play and yields
        // null. For the example below, 150_000 < 195_000 and 100_000 < 180_000, so the outcome is
        // Skipped.
        if (effectivePlayed < 5_000) return null;
        // Skipped means the furthest position stayed over 5 s before the end and under 90% was
        // played. Example: duration 200_000, maxPosition 150_000, played 100_000. With no duration
        // and no sessionEnded flag, the outcome is null.
        SessionOutcome sessionOutcome = sessionEnded
            ? SessionOutcome.Interrupted
            : (durationMs == null
            ? null
            : (pendingPlay.maxPosition < (durationMs - 5_000) && !(effectivePlayed >= durationMs * 0.9)
            ? SessionOutcome.Skipped
            : SessionOutcome.Completed));
        return new PlayRecord(
                pendingPlay.key,
                entry.packageName,
                entry.sessionKey,
            (String) keyInfo.title,
            (List) keyInfo.artists,
            (String) keyInfo.album,
                durationMs,
            (String) keyInfo.mediaId,
                pendingPlay.startedAt,
                effectivePlayed,
                sessionOutcome
        );
    }

    @Override
    public void onFailure(final Exception e) {
        // The original exception stays the cause of the cancellation exception passed to the
        // callback.
        Log.e("FlutterSecureStorage", "Biometric authentication failed for migration", e);
        ResultCallback callback = (ResultCallback) resultCallback;
        callback.onFailure(new Exception("Migration cancelled: Biometric authentication failed", e));
    }

    @Override
    public void onSuccess(final Object obj) {
        // The authentication result is only null-checked; the cipher used is the one given at
        // construction.
        Preconditions.checkNotNull(obj);
        ResultCallback callback = (ResultCallback) this.resultCallback;
        BiometricStorage biometricStorage = (BiometricStorage) this.storageKeys;
        try {
            Log.d("FlutterSecureStorage", "Step 5/6: Initializing current biometric cipher...");

            Cipher cipher = (Cipher) this.cipherSource;
            StorageCipher biometricResult = biometricStorage.cipherFactory.createCipher(biometricStorage.context, cipher);
            Log.d("FlutterSecureStorage", "Step 6/6: Encrypting all data with current biometric cipher...");

            HashMap entries = this.pendingSessions;
            SharedPreferences prefs = (SharedPreferences) this.prefsSource;
            // Every entry is rewritten before the new cipher is installed, so if re-encryption
            // throws, storage keeps its old cipher and the callback gets onFailure.
            BiometricStorage.reencryptAll(entries, prefs, biometricResult);

            biometricStorage.cipher = biometricResult;

            Log.i("FlutterSecureStorage", "Non-biometric→Biometric migration completed! Data now requires biometric authentication.");
            callback.onSuccess(null);
        } catch (Exception e) {
            Log.e("FlutterSecureStorage", "Failed to complete migration after authentication", e);
            callback.onFailure(e);
        }
    }

    /**
     * sessionEnded is set when the session itself went away (ended, listener lost, stale pause),
     * which makes the play Interrupted. The record goes out only if buildRecord accepts the play.
     */
    public void finishSession(SessionEntry sessionEntry, long nowMs, boolean sessionEnded) {
        PendingPlay pendingPlay = sessionEntry.pending;
        if (pendingPlay == null) return;
        // pending is cleared before any other work, so a second finish for the same play returns
        // early and cannot record it twice.
        sessionEntry.pending = null;
        if (pendingPlay.resumeAt != null) {
            // A play still running has its open stretch added, capped as computeElapsed does, and
            // resumeAt is cleared to mark it paused.
            pendingPlay.playedMs += MigrationAuthCallback.computeElapsed(pendingPlay, nowMs, null);
            pendingPlay.resumeAt = null;
        }
        // The furthest position only grows, here by the position interpolated to nowMs;
        // buildRecord uses it for the Skipped test.
        if (pendingPlay.hasPosition) {
            StateChangedEvent state = sessionEntry.lastState;
            if (state != null) {
                pendingPlay.maxPosition = Math.max(pendingPlay.maxPosition, MigrationAuthCallback.interpolatedValue(state, nowMs));
            }
        }
        PlayRecord record = MigrationAuthCallback.buildRecord(sessionEntry, pendingPlay, pendingPlay.playedMs, sessionEnded);
        if (record == null) return;
        ((PlayListener) resultCallback).onPlayRecorded(record);
    }

    public void startSession(SessionEntry sessionEntry, long nowMs) {
        KeyInfo keyInfo = sessionEntry.info;
        if (keyInfo == null) return;
        StateChangedEvent state = sessionEntry.lastState;
        // The reported position is used only when the last state was stamped exactly at nowMs;
        // otherwise the play has no resume position and maxPosition starts at 0.
        boolean positionKnown = state != null && state.elapsedMs == nowMs;
        // lag is how far the storageKeys value is ahead of nowMs, never negative; provider 10_500
        // and nowMs 10_000 give lag 500, so a cipherSource value of 1_000_000 yields startedAt
        // 999_500.
        long lag = Math.max(0, ((Number) ((ValueProvider) this.storageKeys).get()).longValue() - nowMs);
        String eventId = (String) ((ValueProvider) this.prefsSource).get();
        long startedAt = ((Number) ((ValueProvider) this.cipherSource).get()).longValue() - lag;
        // Any unfinished pending play is replaced here without being recorded.
        sessionEntry.pending = new PendingPlay(
                eventId,
                keyInfo,
                startedAt,
                nowMs,
                positionKnown ? state.positionMs : null,
                positionKnown ? state.positionMs : 0,
                positionKnown
        );
    }

    /**
     * Returns null for a null package or one missing from MusicApps.APPS. Otherwise it returns one
     * cached entry per package.
     */
    public SessionEntry getSession(String packageName) {
        String appName;
        if (packageName == null) {
            appName = null;
        } else {
            appName = (String) MusicApps.APPS.get(packageName);
        }
        if (appName == null) return null;
        // Entries are created lazily and reused, so pending and lastState persist across calls for
        // the same package.
        SessionEntry cacheEntry = (SessionEntry) this.pendingSessions.get(packageName);
        if (cacheEntry != null) return cacheEntry;
        SessionEntry created = new SessionEntry(packageName, appName);
        this.pendingSessions.put(packageName, created);
        return created;
    }

    /**
     * Migration mode: pendingSessions here is the map of entries to re-encrypt, not a session
     * cache.
     */
    public MigrationAuthCallback(BiometricStorage storageKeys, Cipher cipherSource, HashMap pendingSessions, SharedPreferences prefsSource, ResultCallback resultCallback) {
        this.storageKeys = storageKeys;
        this.cipherSource = cipherSource;
        this.pendingSessions = pendingSessions;
        this.prefsSource = prefsSource;
        this.resultCallback = resultCallback;
    }
}
