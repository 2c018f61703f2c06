package app.bridge;

/** A URL was to be opened while no activity is attached. */
public final class NoActivityException extends RuntimeException {
    public NoActivityException() {
        super("Launching a URL requires a foreground activity.");
    }
}
