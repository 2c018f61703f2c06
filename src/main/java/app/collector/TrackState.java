package app.collector;

/**
 * Per-package merged playback state: the latest metadata and playback-state events.
 */
public final class TrackState {
    /**
     * Null until the matching event arrives. playEvent is also reset to null by metadata without a
     * title.
     */
    public MetadataChanged playEvent;
    public StateChangedEvent stateEvent;

    /** Elapsed time of the newest event for this package. */
    public long updatedAt;
}
