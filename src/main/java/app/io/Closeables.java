package app.io;

import java.io.Closeable;

public final class Closeables {
    private Closeables() {
    }

    /** Closes after a failure; a failure of close is added to the first one as suppressed. */
    public static void closeFinally(Closeable closeable, Throwable cause) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Throwable closeFailure) {
            if (cause != null) {
                cause.addSuppressed(closeFailure);
            }
        }
    }
}
