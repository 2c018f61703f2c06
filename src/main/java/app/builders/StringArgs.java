/*
 * A string list whose add and addAll refuse changes once sealed is set, counting added elements in
 * length.
 */
package app.builders;

import java.util.ArrayList;
import java.util.Collection;

/** Collects query arguments; once sealed it takes no more. */
public final class StringArgs extends ArrayList<String> {
    /**
     * Sealed in the static block, so any add on it throws.
     */
    public static final StringArgs empty = new StringArgs(0);

    public boolean sealed;
    /**
     * Grows only through the two overrides below.
     */
    public int length;

    static {
        empty.sealed = true;
    }

    public StringArgs(int capacity) {
        super(capacity);
    }

    public void checkMutable() {
        if (sealed) {
            throw new UnsupportedOperationException("sealed");
        }
    }

    @Override
    public boolean add(String value) {
        checkMutable();
        length++;
        return super.add(value);
    }

    @Override
    public boolean addAll(Collection<? extends String> values) {
        checkMutable();
        length += values.size();
        return super.addAll(values);
    }
}
