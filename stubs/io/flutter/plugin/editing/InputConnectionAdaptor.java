// Stand-in for the Flutter engine's text-input connection, outside code not served by Maven Central.
package io.flutter.plugin.editing;

import android.text.Editable;
import android.text.Selection;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;

/**
 * The input connection of the focused text field: edits {@link #editable} in place, the selection
 * being stored on it with {@link Selection} (start = anchor, end = moving focus).
 */
public class InputConnectionAdaptor extends BaseInputConnection {
    /** The text being edited. */
    public final SpannableStringBuilder editable;
    /** How the field was configured: input type and IME options. */
    public final EditorInfo editorInfo;
    /** The last action passed to {@link #performEditorAction}, or -1 when none was. */
    public volatile int lastEditorAction = -1;

    private int batchDepth;

    /** A connection editing {@code text} (null = empty) with the cursor at its end. */
    public InputConnectionAdaptor(View view, EditorInfo editorInfo, CharSequence text) {
        super(view, true);
        this.editable = new SpannableStringBuilder(text == null ? "" : text);
        this.editorInfo = editorInfo != null ? editorInfo : new EditorInfo();
        Selection.setSelection(editable, editable.length());
    }

    @Override
    public Editable getEditable() {
        return editable;
    }

    /**
     * Moves the cursor one character left or right; with {@code shift} the selection's focus moves
     * and its anchor stays. Without shift a non-empty selection collapses to its edge on that side.
     * Returns false only when there is no selection to move.
     */
    public boolean handleHorizontalMovement(boolean left, boolean shift) {
        int anchor = Selection.getSelectionStart(editable);
        int focus = Selection.getSelectionEnd(editable);
        if (anchor < 0 || focus < 0) {
            return false;
        }
        if (!shift && anchor != focus) {
            Selection.setSelection(editable, left ? Math.min(anchor, focus) : Math.max(anchor, focus));
            return true;
        }
        int target = left ? previousCharacter(focus) : nextCharacter(focus);
        if (shift) {
            Selection.setSelection(editable, anchor, target);
        } else {
            Selection.setSelection(editable, target);
        }
        return true;
    }

    /**
     * Moves the cursor to the same column of the line above or below, or to the start or end of
     * the text when there is no such line; with {@code shift} only the focus moves. Without shift
     * the move starts from the selection's edge on that side.
     */
    public boolean handleVerticalMovement(boolean up, boolean shift) {
        int anchor = Selection.getSelectionStart(editable);
        int focus = Selection.getSelectionEnd(editable);
        if (anchor < 0 || focus < 0) {
            return false;
        }
        int from = shift ? focus : (up ? Math.min(anchor, focus) : Math.max(anchor, focus));
        String text = editable.toString();
        int lineStart = text.lastIndexOf('\n', from - 1) + 1;
        int column = from - lineStart;
        int target;
        if (up) {
            if (lineStart == 0) {
                target = 0;
            } else {
                int previousEnd = lineStart - 1;
                int previousStart = text.lastIndexOf('\n', previousEnd - 1) + 1;
                target = Math.min(previousStart + column, previousEnd);
            }
        } else {
            int lineEnd = text.indexOf('\n', from);
            if (lineEnd < 0) {
                target = text.length();
            } else {
                int nextStart = lineEnd + 1;
                int nextEnd = text.indexOf('\n', nextStart);
                if (nextEnd < 0) {
                    nextEnd = text.length();
                }
                target = Math.min(nextStart + column, nextEnd);
            }
        }
        target = notInsidePair(text, target);
        if (shift) {
            Selection.setSelection(editable, anchor, target);
        } else {
            Selection.setSelection(editable, target);
        }
        return true;
    }

    /** Records the action; always handled. */
    @Override
    public boolean performEditorAction(int editorAction) {
        lastEditorAction = editorAction;
        return true;
    }

    @Override
    public synchronized boolean beginBatchEdit() {
        batchDepth++;
        return true;
    }

    /** Returns true while an outer batch edit is still open. */
    @Override
    public synchronized boolean endBatchEdit() {
        if (batchDepth > 0) {
            batchDepth--;
        }
        return batchDepth > 0;
    }

    /** Sets the selection; out-of-range offsets are ignored, as with any input connection. */
    @Override
    public boolean setSelection(int start, int end) {
        int length = editable.length();
        if (start < 0 || end < 0 || start > length || end > length) {
            return true;
        }
        Selection.setSelection(editable, start, end);
        return true;
    }

    private int previousCharacter(int offset) {
        if (offset <= 0) {
            return 0;
        }
        int target = offset - 1;
        if (target > 0 && Character.isLowSurrogate(editable.charAt(target))
                && Character.isHighSurrogate(editable.charAt(target - 1))) {
            target--;
        }
        return target;
    }

    private int nextCharacter(int offset) {
        int length = editable.length();
        if (offset >= length) {
            return length;
        }
        int target = offset + 1;
        if (target < length && Character.isHighSurrogate(editable.charAt(offset))
                && Character.isLowSurrogate(editable.charAt(target))) {
            target++;
        }
        return target;
    }

    private static int notInsidePair(String text, int offset) {
        if (offset > 0 && offset < text.length() && Character.isLowSurrogate(text.charAt(offset))
                && Character.isHighSurrogate(text.charAt(offset - 1))) {
            return offset - 1;
        }
        return offset;
    }
}
