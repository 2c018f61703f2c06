package app.collector;

/** A change seen on the media sessions: metadata, playback state, a session's end or the listener's loss. */
public interface PlaybackEvent {
}
