/*
 * Input connection that passes each input-method call first to an EditDispatcher for recording,
 * then to the dispatcher's strategy, which drives a ComposingInputHandler wrapping the keyboard
 * listener. Several calls then fall through to BaseInputConnection, but composing text and
 * surrounding-text deletes stop here. Backspace key events are throttled by a static timestamp
 * shared by every instance. The clearBeforeEdit flag makes composing calls start a composing
 * session on the handler before the strategy runs.
 */
package unnamed;

import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;

import com.bririzo.core.edit.KeyboardInputListener;

public class TrackingInputConnection extends BaseInputConnection {

    /**
     * Static, so the 100 ms window spans all instances and survives reset.
     */
    private static long lastBackspaceTime = 0;

    /**
     * Allows a DEL only when more than 100 ms have passed since the last allowed one, and only
     * then moves the timestamp. For example, DELs at 1000, 1050 and 1120 ms give allowed,
     * rejected, allowed; a gap of exactly 100 ms counts as too soon.
     */
    private static boolean shouldAllowBackspace() {
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastBackspaceTime > 100) {
            lastBackspaceTime = currentTime;
            return true;
        }
        return false;
    }

    private final View view;
    private final ComposingInputHandler handler;
    private final EditDispatcher dispatcher;

    /**
     * When set, composing calls begin a composing session on the handler before the strategy sees
     * them; reset clears the flag.
     */
    private boolean clearBeforeEdit = false;

    public TrackingInputConnection(View targetView, boolean fullEditor,
            KeyboardInputListener listener) {
        super(targetView, fullEditor);
        this.view = targetView;
        this.handler = new ComposingInputHandler(listener);
        this.dispatcher = new EditDispatcher();
    }

    /**
     * Clears the handler, the dispatcher and the flag, but not the static backspace timestamp.
     */
    public void reset() {
        handler.reset();
        dispatcher.reset();
        clearBeforeEdit = false;
    }

    public void setClearBeforeEdit(boolean clear) {
        this.clearBeforeEdit = clear;
    }

    @Override
    public boolean setComposingRegion(int start, int end) {
        dispatcher.recordEdit(InputEdit.forComposingRegion(start, end));
        // Unlike setComposingText, this starts composing even when the handler is already
        // composing.
        if (clearBeforeEdit) {
            handler.startComposing();
        }
        dispatcher.getStrategy().onComposingRegion(start, end, handler);
        return super.setComposingRegion(start, end);
    }

    @Override
    public boolean setComposingText(CharSequence text, int newCursorPosition) {
        dispatcher.recordEdit(InputEdit.forComposingText(text));
        if (clearBeforeEdit && !handler.isComposing()) {
            handler.startComposing();
        }
        dispatcher.getStrategy().onComposingText(text, newCursorPosition, handler);
        // Not passed to the base class, so its editable gets no composing text. The text reaches
        // the listener only through the strategy, and false is returned.
        return false;
    }

    @Override
    public boolean commitText(CharSequence text, int newCursorPosition) {
        dispatcher.recordEdit(InputEdit.forCommitText(text));
        dispatcher.getStrategy().onCommitText(text, newCursorPosition, handler);
        return super.commitText(text, newCursorPosition);
    }

    @Override
    public boolean deleteSurroundingText(int beforeLength, int afterLength) {
        dispatcher.recordEdit(InputEdit.forDeleteSurroundingText(beforeLength, afterLength));
        dispatcher.getStrategy().onDeleteSurroundingText(beforeLength, afterLength, handler);
        // Deletion is handled only by the strategy; the editable of the base class is left
        // unchanged and true is reported.
        return true;
    }

    @Override
    public boolean finishComposingText() {
        dispatcher.recordEdit(InputEdit.forFinishComposingText());
        dispatcher.getStrategy().onFinishComposing(handler);
        return super.finishComposingText();
    }

    @Override
    public boolean sendKeyEvent(KeyEvent event) {
        // The gate applies to every DEL event regardless of action, so down and up events share
        // the window. A rejected event is neither recorded nor sent to the strategy, and true
        // reports it as handled.
        if (event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
            if (!shouldAllowBackspace()) {
                return true;
            }
        }

        dispatcher.recordEdit(InputEdit.forSendKeyEvent(event.getKeyCode()));
        // A true result from the strategy lets the base class also send the key; false consumes it
        // here.
        if (dispatcher.getStrategy().onKeyEvent(event, handler)) {
            return super.sendKeyEvent(event);
        }
        return true;
    }

    @Override
    public boolean beginBatchEdit() {
        dispatcher.recordEdit(InputEdit.forBeginBatchEdit());
        dispatcher.getStrategy().onBeginBatchEdit(handler);
        return super.beginBatchEdit();
    }

    @Override
    public boolean endBatchEdit() {
        dispatcher.recordEdit(InputEdit.forEndBatchEdit());
        dispatcher.getStrategy().onEndBatchEdit(handler);
        return super.endBatchEdit();
    }

    @Override
    public CharSequence getTextBeforeCursor(int n, int flags) {
        return super.getTextBeforeCursor(n, flags);
    }

    @Override
    public CharSequence getTextAfterCursor(int n, int flags) {
        return super.getTextAfterCursor(n, flags);
    }
}
