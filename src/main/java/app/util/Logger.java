package app.util;

/** Logs at or above a minimum android.util.Log priority. */
public final class Logger {
    public final int minPriority;

    public Logger(int minPriority) {
        this.minPriority = minPriority;
    }
}
