package app.collector;

import app.enums.OutcomeEntries;

/** How a play ended; code is what is stored and sent. */
public enum SessionOutcome {
    Completed("completed"),
    Skipped("skipped"),
    Interrupted("interrupted");

    public static final OutcomeEntries entries = new OutcomeEntries();
    public final String code;

    SessionOutcome(String code) {
        this.code = code;
    }
}
