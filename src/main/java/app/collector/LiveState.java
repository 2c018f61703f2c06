/*
 * Immutable snapshot of the session chosen as now playing: its package, track metadata, whether it
 * counts as playing, and the position, speed and elapsed time taken from its latest state event.
 * Scrobbler.onEvent builds one from the best per-package TrackState and compares it with the last
 * published one through equals, so the value equality here decides whether listeners are notified.
 */
package app.collector;

import app.values.ValueConverters;
import java.util.List;

public final class LiveState {
    public final String pkg;
    public final String title;
    /**
     * Artists list as carried by the metadata event; equals and hashCode use the list's own
     * equality, not identity.
     */
    public final List artists;
    public final String album;
    public final Long durationMs;
    public final boolean playing;
    public final long positionMs;
    public final float speed;
    public final long positionUpdatedElapsedMs;
    public final String artUri;

    public LiveState(String pkg, String title, List artists, String album, Long durationMs, boolean playing,
            long positionMs, float speed, long positionUpdatedElapsedMs, String artUri) {
        this.pkg = pkg;
        this.title = title;
        this.artists = artists;
        this.album = album;
        this.durationMs = durationMs;
        this.playing = playing;
        this.positionMs = positionMs;
        this.speed = speed;
        this.positionUpdatedElapsedMs = positionUpdatedElapsedMs;
        this.artUri = artUri;
    }

    @Override
    public final boolean equals(Object o) {
        if (this != o) {
            if (o instanceof LiveState) {
                LiveState other = (LiveState) o;
                // Compares every field; speed goes through Float.compare, so two NaN speeds count
                // as equal and 0.0 differs from -0.0.
                if (ValueConverters.equal(pkg, other.pkg) && ValueConverters.equal(title, other.title) && artists.equals(other.artists)
                        && ValueConverters.equal(album, other.album) && ValueConverters.equal(durationMs, other.durationMs)
                        && playing == other.playing && positionMs == other.positionMs
                        && Float.compare(speed, other.speed) == 0
                        && positionUpdatedElapsedMs == other.positionUpdatedElapsedMs
                        && ValueConverters.equal(artUri, other.artUri)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Folds each field into the hash with multiplier 31 in the same order as equals; a null
        // album, durationMs or artUri adds 0.
        int result = pkg.hashCode() * 31;
        result = (title.hashCode() + result) * 31;
        result = (artists.hashCode() + result) * 31;
        result = (result + (album == null ? 0 : album.hashCode())) * 31;
        result = (result + (durationMs == null ? 0 : durationMs.hashCode())) * 31;
        result = (Boolean.hashCode(playing) + result) * 31;
        result = (Long.hashCode(positionMs) + result) * 31;
        result = (Float.hashCode(speed) + result) * 31;
        result = (Long.hashCode(positionUpdatedElapsedMs) + result) * 31;
        return result + (artUri != null ? artUri.hashCode() : 0);
    }

    @Override
    public final String toString() {
        return "LiveState(pkg=" + pkg + ", title=" + title + ", artists=" + artists + ", album=" + album
                + ", durationMs=" + durationMs + ", playing=" + playing + ", positionMs=" + positionMs
                + ", speed=" + speed + ", positionUpdatedElapsedMs=" + positionUpdatedElapsedMs
                + ", artUri=" + artUri + ")";
    }
}
