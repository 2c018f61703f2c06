package app.common;

public final class Preconditions {
    private Preconditions() {
    }

    /** Throws NullPointerException for a null value and returns it otherwise. */
    public static <T> T checkNotNull(T value) {
        if (value == null) {
            throw new NullPointerException();
        }
        return value;
    }
}
