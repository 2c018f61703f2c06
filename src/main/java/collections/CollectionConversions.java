/*
 * Collects any iterable into a LinkedHashSet, which drops duplicates and keeps first-seen order.
 */
package collections;

import java.util.LinkedHashSet;
import java.util.Set;

public final class CollectionConversions {
    private CollectionConversions() {
    }

    public static Set toSet(Iterable items) {
        Set set = new LinkedHashSet();
        for (Object item : items) {
            set.add(item);
        }
        return set;
    }
}
