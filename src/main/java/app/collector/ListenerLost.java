/*
 * Playback event that records only the elapsed-time instant at which the listener was lost.
 */
package app.collector;

// Event: the listener was lost at the given elapsed time.
public final class ListenerLost implements PlaybackEvent {
    public final long atElapsedMs;

    public ListenerLost(long atElapsedMs) {
        this.atElapsedMs = atElapsedMs;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ListenerLost)) return false;
        ListenerLost b = (ListenerLost) o;
        // Equality rests on the timestamp alone, so two losses recorded in the same millisecond
        // compare equal and hash alike.
        return atElapsedMs == b.atElapsedMs;
    }

    @Override
    public final int hashCode() {
        return Long.hashCode(atElapsedMs);
    }

    @Override
    public final String toString() {
        return "ListenerLost(atElapsedMs=" + atElapsedMs + ")";
    }
}
