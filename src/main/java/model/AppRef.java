/*
 * Holds two untyped values; ListFactory.mapOf reads them as a key and its value.
 */
package model;

/** A pair of values. */
public final class AppRef {
    public final Object first;
    public final Object second;

    public AppRef(Object first, Object second) {
        this.first = first;
        this.second = second;
    }
}
