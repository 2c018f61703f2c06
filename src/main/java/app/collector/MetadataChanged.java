/*
 * Event carrying one metadata snapshot for a package's media session, stamped with elapsed time.
 * No field holds a media id; toString prints a fixed mediaId=null, and hashCode folds in a zero
 * term in its place.
 */
package app.collector;

import java.util.List;
import java.util.Objects;

import app.values.ValueConverters;

// Event: the metadata of a package's session changed at the given elapsed time.
public final class MetadataChanged implements PlaybackEvent {
    public final long atElapsedMs;
    public final String packageName;
    public final String title;
    public final List<String> artists;
    public final String album;
    public final Long durationMs;
    public final String artUri;

    public MetadataChanged(
            long atElapsedMs,
            String packageName,
            String title,
            List<String> artists,
            String album,
            Long durationMs,
            String artUri) {
        // Only packageName is checked, and a null here throws NullPointerException with the
        // message packageName. artists must also be non-null because equals and hashCode call it
        // directly. title, album, durationMs and artUri may be null.
        Objects.requireNonNull(packageName, "packageName");
        this.atElapsedMs = atElapsedMs;
        this.packageName = packageName;
        this.title = title;
        this.artists = artists;
        this.album = album;
        this.durationMs = durationMs;
        this.artUri = artUri;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof MetadataChanged)) return false;
        MetadataChanged b = (MetadataChanged) o;
        return atElapsedMs == b.atElapsedMs
                && ValueConverters.equal(packageName, b.packageName)
                && ValueConverters.equal(title, b.title)
                && artists.equals(b.artists)
                && ValueConverters.equal(album, b.album)
                && ValueConverters.equal(durationMs, b.durationMs)
                && ValueConverters.equal(artUri, b.artUri);
    }

    @Override
    public final int hashCode() {
        int hash = Long.hashCode(atElapsedMs);
        hash = hash * 31 + packageName.hashCode();
        hash = hash * 31 + (title == null ? 0 : title.hashCode());
        hash = hash * 31 + artists.hashCode();
        hash = hash * 31 + (album == null ? 0 : album.hashCode());
        hash = hash * 31 + (durationMs == null ? 0 : durationMs.hashCode());
        // the always-null media id contributes 0 between durationMs and artUri
        hash = hash * 961 + (artUri == null ? 0 : artUri.hashCode());
        return hash;
    }

    @Override
    public final String toString() {
        return "MetadataChanged("
                + "atElapsedMs=" + atElapsedMs
                + ", pkg=" + packageName
                + ", title=" + title
                + ", artists=" + artists
                + ", album=" + album
                + ", durationMs=" + durationMs
                + ", mediaId=null"
                + ", artUri=" + artUri
                + ")";
    }
}
