/*
 * Serves as an IntConsumer over a code-point stream, such as String.codePoints().forEach,
 * appending a sanitized form of each code point to a shared StringBuilder so the text stays on one
 * line.
 */
package app.collector;

import java.util.function.IntConsumer;

/** Appends code points, turning line breaks and tabs into spaces and dropping control, bidi and format characters. */
public final class ControlCharFilter implements IntConsumer {
    public final StringBuilder builder;

    public ControlCharFilter(StringBuilder sb) {
        this.builder = sb;
    }

    @Override
    public final void accept(int intValue) {
        StringBuilder sb = this.builder;
        // Line feed, carriage return and tab skip all filtering and reach the single space
        // appended at the end; "a\tb" becomes "a b".
        if (intValue != 10 && intValue != 13 && intValue != 9) {
            if (Character.isISOControl(intValue)
                    || (8234 <= intValue && intValue < 8239)
                    || (8294 <= intValue && intValue < 8298)) {
                return;
            }
            switch (intValue) {
                case 8206:
                case 8207:
                case 8203:
                case 65279:
                    return;
                default:
                    // Type 19 is Character.FORMAT, so any remaining format character is dropped;
                    // others are appended by code point, keeping supplementary characters whole.
                    if (Character.getType(intValue) != 19) {
                        sb.appendCodePoint(intValue);
                        return;
                    }
                    return;
            }
        }
        sb.append(' ');
    }
}
