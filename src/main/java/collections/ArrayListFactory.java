/*
 * Copies an array into a new resizable list that is detached from the array.
 */
package collections;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class ArrayListFactory {
    private ArrayListFactory() {
    }

    public static <T> List<T> of(T[] items) {
        return new ArrayList<>(Arrays.asList(items));
    }
}
