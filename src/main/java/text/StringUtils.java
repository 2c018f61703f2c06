/*
 * String helpers. split matches the delimiter as literal text and keeps every empty part, trailing
 * ones included.
 */
package text;

import java.util.ArrayList;
import java.util.List;

public final class StringUtils {
    private StringUtils() {
    }

    public static boolean isBlank(String text) {
        return text.isBlank();
    }

    /** The parts between the delimiters, empty ones included. */
    public static List<String> split(String text, String delimiter) {
        List<String> parts = new ArrayList<>();
        int start = 0;
        int at;
        // For example, "a,,b," split on "," gives "a", "", "b", and then, from the final add, "".
        while ((at = text.indexOf(delimiter, start)) >= 0) {
            parts.add(text.substring(start, at));
            start = at + delimiter.length();
        }
        parts.add(text.substring(start));
        return parts;
    }
}
