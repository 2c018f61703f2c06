/*
 * Exposes the outcome constants as a read-only list backed by one array.
 */
package app.enums;

import java.util.AbstractList;

import app.collector.SessionOutcome;

/** The outcomes in declaration order. */
public final class OutcomeEntries extends AbstractList<SessionOutcome> {
    /**
     * values() returns a new array, taken once per instance here.
     */
    private final SessionOutcome[] values = SessionOutcome.values();

    @Override
    public SessionOutcome get(int index) {
        return values[index];
    }

    @Override
    public int size() {
        return values.length;
    }
}
