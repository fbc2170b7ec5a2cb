/*
 * Records one input-method call: its kind, the time it was created, up to two int arguments and
 * optional text. Each kind has its own factory, which fills only the fields that kind uses.
 */
package unnamed;

public class InputEdit {

    public enum EditType {
        SET_COMPOSING_REGION,
        SET_COMPOSING_TEXT,
        COMMIT_TEXT,
        DELETE_SURROUNDING_TEXT,
        FINISH_COMPOSING_TEXT,
        SEND_KEY_EVENT,
        BEGIN_BATCH_EDIT,
        END_BATCH_EDIT
    }

    private final EditType type;
    private final long timestamp;
    /**
     * First int argument, whose meaning depends on the type: the composing region start, a text
     * length, the characters before the cursor to delete, or a key code.
     */
    private int primaryInt;
    /**
     * Second int argument: the composing region end or the characters after the cursor to delete;
     * it stays 0 for other kinds.
     */
    private int secondaryInt;
    private CharSequence text;

    public InputEdit(EditType type) {
        this.type = type;
        // Wall-clock milliseconds at construction, so each factory stamps the edit when it builds
        // it.
        this.timestamp = System.currentTimeMillis();
    }

    public static InputEdit forComposingRegion(int start, int end) {
        InputEdit edit = new InputEdit(EditType.SET_COMPOSING_REGION);
        edit.primaryInt = start;
        edit.secondaryInt = end;
        return edit;
    }

    public static InputEdit forComposingText(CharSequence text) {
        InputEdit edit = new InputEdit(EditType.SET_COMPOSING_TEXT);
        edit.text = text;
        // Stores the text length rather than the cursor position, and 0 for null text; "abc" gives
        // 3.
        edit.primaryInt = (text != null) ? text.length() : 0;
        return edit;
    }

    public static InputEdit forCommitText(CharSequence text) {
        InputEdit edit = new InputEdit(EditType.COMMIT_TEXT);
        edit.text = text;
        edit.primaryInt = (text != null) ? text.length() : 0;
        return edit;
    }

    public static InputEdit forDeleteSurroundingText(int beforeLength, int afterLength) {
        InputEdit edit = new InputEdit(EditType.DELETE_SURROUNDING_TEXT);
        edit.primaryInt = beforeLength;
        edit.secondaryInt = afterLength;
        return edit;
    }

    public static InputEdit forFinishComposingText() {
        // Finish and batch edits carry no arguments, so their ints stay 0 and their text stays
        // null.
        return new InputEdit(EditType.FINISH_COMPOSING_TEXT);
    }

    public static InputEdit forSendKeyEvent(int keyCode) {
        InputEdit edit = new InputEdit(EditType.SEND_KEY_EVENT);
        edit.primaryInt = keyCode;
        return edit;
    }

    public static InputEdit forBeginBatchEdit() {
        return new InputEdit(EditType.BEGIN_BATCH_EDIT);
    }

    public static InputEdit forEndBatchEdit() {
        return new InputEdit(EditType.END_BATCH_EDIT);
    }
}
