/*
 * Immutable row for the plays table, one field per column except the lease and attempts
 * bookkeeping. Scrobbler.submitPlays gets these from MigrationAuthCallback.buildRecord for each
 * session with a pending play and hands the whole list to a DatabaseTask on the executor.
 */
package app.collector;

import app.values.ValueConverters;
import java.util.List;

public final class PlayRecord {
    public final String eventId;
    public final String provider;
    public final String pkg;
    public final String title;
    public final List artists;
    public final String album;
    public final Long durationMs;
    public final String mediaId;
    public final long startedAtMs;
    /**
     * Played time in milliseconds; in submitPlays it is the accumulated playedMs plus the
     * still-running stretch up to the flush time.
     */
    public final long playedMs;
    /**
     * Compared by reference in equals; hashCode adds 0 when it is null.
     */
    public final SessionOutcome endState;

    public PlayRecord(String eventId, String provider, String pkg, String title, List artists, String album,
            Long durationMs, String mediaId, long startedAtMs, long playedMs, SessionOutcome endState) {
        this.eventId = eventId;
        this.provider = provider;
        this.pkg = pkg;
        this.title = title;
        this.artists = artists;
        this.album = album;
        this.durationMs = durationMs;
        this.mediaId = mediaId;
        this.startedAtMs = startedAtMs;
        this.playedMs = playedMs;
        this.endState = endState;
    }

    @Override
    public final boolean equals(Object o) {
        if (this != o) {
            if (o instanceof PlayRecord) {
                PlayRecord other = (PlayRecord) o;
                // Checks all eleven fields: provider with String.equals directly, the other object
                // fields through ValueConverters.equal or List.equals, and endState by reference.
                if (ValueConverters.equal(eventId, other.eventId) && provider.equals(other.provider) && ValueConverters.equal(pkg, other.pkg)
                        && ValueConverters.equal(title, other.title) && artists.equals(other.artists)
                        && ValueConverters.equal(album, other.album) && ValueConverters.equal(durationMs, other.durationMs)
                        && ValueConverters.equal(mediaId, other.mediaId) && startedAtMs == other.startedAtMs
                        && playedMs == other.playedMs && endState == other.endState) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Accumulates with multiplier 31 in field order; album, durationMs, mediaId and endState
        // add 0 when null.
        int result = eventId.hashCode() * 31;
        result = (provider.hashCode() + result) * 31;
        result = (pkg.hashCode() + result) * 31;
        result = (title.hashCode() + result) * 31;
        result = (artists.hashCode() + result) * 31;
        result = (result + (album == null ? 0 : album.hashCode())) * 31;
        result = (result + (durationMs == null ? 0 : durationMs.hashCode())) * 31;
        result = (result + (mediaId == null ? 0 : mediaId.hashCode())) * 31;
        result = (Long.hashCode(startedAtMs) + result) * 31;
        result = (Long.hashCode(playedMs) + result) * 31;
        return result + (endState != null ? endState.hashCode() : 0);
    }

    @Override
    public final String toString() {
        return "PlayRecord(eventId=" + eventId + ", provider=" + provider + ", pkg=" + pkg + ", title=" + title
                + ", artists=" + artists + ", album=" + album + ", durationMs=" + durationMs + ", mediaId=" + mediaId
                + ", startedAtMs=" + startedAtMs + ", playedMs=" + playedMs + ", endState=" + endState + ")";
    }
}
