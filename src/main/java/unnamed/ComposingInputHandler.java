/*
 * Holds input-method composing state, which is a composing flag, the in-progress composing text
 * and a separate composing string, and forwards keyboard events to one KeyboardInputListener. Null
 * text is always stored as an empty string, so getters never return null. endComposing clears the
 * flag and the text but keeps the composing string; reset clears all three. Each notify method is
 * a no-op when the handler was built without a listener.
 */
package unnamed;

import com.bririzo.core.edit.KeyboardInputListener;

public class ComposingInputHandler {
    private final KeyboardInputListener listener;
    /**
     * Replaced by setComposingText and cleared by endComposing; startComposing does not touch it.
     */
    private CharSequence composingText = "";
    private boolean composing = false;
    /**
     * Kept apart from composingText; only setComposingString, clearComposingString and reset
     * change it.
     */
    private String composingString = "";
    public ComposingInputHandler(KeyboardInputListener listener) {
        this.listener = listener;
    }

    public void startComposing() {
        this.composing = true;
    }

    public void setComposingText(CharSequence text) {
        this.composingText = text != null ? text : "";
    }

    public void endComposing() {
        this.composing = false;
        this.composingText = "";
    }

    public void reset() {
        this.composing = false;
        this.composingText = "";
        this.composingString = "";
    }

    public CharSequence getComposingText() {
        return this.composingText;
    }

    public boolean isComposing() {
        return this.composing;
    }

    public String getComposingString() {
        return this.composingString;
    }

    public void setComposingString(String composingString) {
        this.composingString = composingString != null ? composingString : "";
    }

    public void clearComposingString() {
        this.composingString = "";
    }

    public void notifyComposing(CharSequence text) {
        if (this.listener != null) {
            this.listener.onKeyboardComposingText(text);
        }
    }

    /**
     * Passes through the text to insert before and after the cursor, as the caller split it.
     */
    public void notifyTextInput(CharSequence addBefore, CharSequence addAfter) {
        if (this.listener != null) {
            this.listener.onKeyboardTextInput(addBefore, addAfter);
        }
    }

    public void notifyDelete() {
        if (this.listener != null) {
            this.listener.onKeyboardDelete();
        }
    }

    public void notifySection() {
        if (this.listener != null) {
            this.listener.onKeyboardSection();
        }
    }

    public void notifyUp() {
        if (this.listener != null) {
            this.listener.onKeyboardUp();
        }
    }

    public void notifyDown() {
        if (this.listener != null) {
            this.listener.onKeyboardDown();
        }
    }

    public void notifyLeft() {
        if (this.listener != null) {
            this.listener.onKeyboardLeft();
        }
    }

    public void notifyRight() {
        if (this.listener != null) {
            this.listener.onKeyboardRight();
        }
    }
}
