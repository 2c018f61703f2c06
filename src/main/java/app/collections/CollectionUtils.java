package app.collections;

import functions.Transform;

public final class CollectionUtils {
    private CollectionUtils() {
    }

    /**
     * Joins the items with the separator between prefix and postfix (empty when null), each item
     * through transform when one is given; defaults is the caller's mask of omitted arguments.
     */
    public static String joinToString(Iterable items, CharSequence separator, CharSequence prefix, CharSequence postfix,
            Transform transform, int defaults) {
        StringBuilder sb = new StringBuilder(prefix != null ? prefix : "");
        int count = 0;
        for (Object item : items) {
            if (count++ > 0) {
                sb.append(separator);
            }
            sb.append(transform != null ? transform.apply(item) : String.valueOf(item));
        }
        return sb.append(postfix != null ? postfix : "").toString();
    }
}
