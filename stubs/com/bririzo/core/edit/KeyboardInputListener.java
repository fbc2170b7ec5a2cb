// Stand-in for the absent PDF core engine: content editing done on the page content with Apache PDFBox.
package com.bririzo.core.edit;

/** Keyboard input for a content-edit text area. */
public interface KeyboardInputListener {

    void onKeyboardComposingText(CharSequence text);

    void onKeyboardTextInput(CharSequence text, CharSequence composing);

    void onKeyboardDelete();

    void onKeyboardSection();

    void onKeyboardUp();

    void onKeyboardDown();

    void onKeyboardLeft();

    void onKeyboardRight();
}
