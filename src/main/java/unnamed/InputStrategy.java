/*
 * Callbacks through which a strategy turns each InputConnection call into actions on a
 * ComposingInputHandler; TrackingInputConnection calls exactly one of them per overridden method.
 */
package unnamed;

import android.view.KeyEvent;

public interface InputStrategy {

    void onComposingRegion(int start, int end, ComposingInputHandler handler);

    void onComposingText(CharSequence text, int newCursorPosition, ComposingInputHandler handler);

    void onCommitText(CharSequence text, int newCursorPosition, ComposingInputHandler handler);

    void onDeleteSurroundingText(int beforeLength, int afterLength, ComposingInputHandler handler);

    void onFinishComposing(ComposingInputHandler handler);

    /**
     * Returning true lets the base connection also process the key, while false means the strategy
     * consumed it.
     */
    boolean onKeyEvent(KeyEvent event, ComposingInputHandler handler);

    /**
     * Batch boundaries are optional for a strategy, so the defaults do nothing.
     */
    default void onBeginBatchEdit(ComposingInputHandler handler) {
    }

    default void onEndBatchEdit(ComposingInputHandler handler) {
    }
}
