package com.bririzo.ui.edit;

/**
 * Receives the keyboard input that the reader view forwards in content-edit mode.
 */
public interface CPDFEditPageRenderKeyboardInputListener {
    void onComposingText(CharSequence text);

    /**
     * @param text      Committed text.
     * @param composing Text still being composed.
     */
    void onTextInput(CharSequence text, CharSequence composing);

    void onDelete();

    /**
     * New paragraph (Enter).
     */
    void onSection();

    void onUp();

    void onDown();

    void onLeft();

    void onRight();
}
