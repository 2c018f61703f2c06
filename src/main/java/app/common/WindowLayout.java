/*
 * Holds a window's display features and compares and hashes by that list alone, so equal layouts
 * can be recognised.
 */
package app.common;

import java.util.List;
import java.util.Objects;

/** The layout of an activity's window: its display features (folds, hinges). */
public final class WindowLayout {
    public final List displayFeatures;

    public WindowLayout(List displayFeatures) {
        this.displayFeatures = displayFeatures;
    }

    @Override
    public boolean equals(Object o) {
        // Two layouts whose lists are both null are equal.
        return this == o || o instanceof WindowLayout && Objects.equals(displayFeatures, ((WindowLayout) o).displayFeatures);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(displayFeatures);
    }
}
