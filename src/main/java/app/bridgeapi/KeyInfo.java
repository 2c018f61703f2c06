package app.bridgeapi;

/** The identity of the track being played: its key and what is stored with a play. */
public final class KeyInfo {
    public final Object key;
    public final Object title;
    public final Object artists;
    public final Object album;
    public Object durationMs;
    public Object mediaId;

    public KeyInfo(Object key, Object title, Object artists, Object album, Object durationMs) {
        this.key = key;
        this.title = title;
        this.artists = artists;
        this.album = album;
        this.durationMs = durationMs;
    }
}
