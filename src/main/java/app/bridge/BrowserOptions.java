/*
 * Immutable value holder for one flag, showTitle. Equality demands the exact BrowserOptions class,
 * not a subclass. The hash mixes the class's own hash with the flag's hash, so equal instances
 * hash alike.
 */
package app.bridge;

import app.values.ValueConverters;

public final class BrowserOptions {
    public final boolean showTitle;

    public BrowserOptions(boolean showTitle) {
        this.showTitle = showTitle;
    }

    @Override
    public final boolean equals(Object other) {
        // The getClass check rejects subclasses and null before the cast, so the cast on the next
        // lines cannot fail.
        if (other != null && other.getClass().equals(BrowserOptions.class)) {
            if (this == other) return true;
            BrowserOptions that = (BrowserOptions) other;
            return ValueConverters.equal(this.showTitle, that.showTitle);
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return (BrowserOptions.class.hashCode() * 31) + ValueConverters.hash(this.showTitle);
    }

    @Override
    public final String toString() {
        return "BrowserOptions(showTitle=" + this.showTitle + ")";
    }
}
