/*
 * Mutable accumulator for a play in progress: playedMs starts at 0 and grows when a playing
 * stretch begun at resumeAt closes, pausedAt keeps the first non-advancing time, and maxPosition
 * tracks the furthest position seen.
 */
package app.collector;

import app.bridgeapi.KeyInfo;

public final class PendingPlay {
    public final String key;
    public final KeyInfo info;
    public final long startedAt;
    public long playedMs;
    public Long resumeAt;
    public Long resumePlayed;
    public Long pausedAt;
    public long maxPosition;
    public boolean hasPosition;

    public PendingPlay(String key, KeyInfo info, long startedAt, Long resumeAt, Long resumePlayed, long maxPosition,
            boolean hasPosition) {
        this.key = key;
        this.info = info;
        this.startedAt = startedAt;
        playedMs = 0L;
        this.resumeAt = resumeAt;
        this.resumePlayed = resumePlayed;
        pausedAt = null;
        this.maxPosition = maxPosition;
        this.hasPosition = hasPosition;
    }
}
