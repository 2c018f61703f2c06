package widgets;

/** The values the home-screen widget shows; plays and minutes may be missing. */
public final class WidgetData {
    public final String title;
    public final String artist;
    public final Integer plays;
    public final Integer minutes;
    public final long updatedAtMs;
    public final boolean isPlaying;

    public WidgetData(String title, String artist, Integer plays, Integer minutes, long updatedAtMs, boolean isPlaying) {
        this.title = title;
        this.artist = artist;
        this.plays = plays;
        this.minutes = minutes;
        this.updatedAtMs = updatedAtMs;
        this.isPlaying = isPlaying;
    }
}
