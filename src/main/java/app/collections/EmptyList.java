/*
 * Holds one shared, immutable empty list for callers to reuse.
 */
package app.collections;

import java.util.Collections;
import java.util.List;

public final class EmptyList {
    public static final List instance = Collections.emptyList();

    private EmptyList() {
    }
}
