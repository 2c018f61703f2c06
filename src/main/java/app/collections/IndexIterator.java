/*
 * Iterates a list through get(index) from a start position given by the caller; the public index
 * moves past each element returned.
 */
package app.collections;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/** Walks a list by index from a start position. */
public final class IndexIterator implements Iterator {
    public int index;
    public final List list;

    public IndexIterator(int index, List list) {
        this.index = index;
        this.list = list;
    }

    @Override
    public boolean hasNext() {
        // The size is read again on each call, so elements appended during the walk are still
        // reached.
        return index < list.size();
    }

    @Override
    public Object next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return list.get(index++);
    }
}
