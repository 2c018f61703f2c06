package collections;

import java.util.LinkedHashMap;
import java.util.Map;

import model.AppRef;

public final class ListFactory {
    private ListFactory() {
    }

    /** A map of the pairs' first to second values, in the given order. */
    public static Map mapOf(AppRef... pairs) {
        Map map = new LinkedHashMap();
        for (AppRef pair : pairs) {
            map.put(pair.first, pair.second);
        }
        return map;
    }
}
