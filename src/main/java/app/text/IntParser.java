package app.text;

public final class IntParser {
    private IntParser() {
    }

    /** The decimal int the text holds, null when it holds none. */
    public static Integer parseOrNull(String text) {
        try {
            return Integer.valueOf(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
