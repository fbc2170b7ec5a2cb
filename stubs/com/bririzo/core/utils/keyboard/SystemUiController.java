package com.bririzo.core.utils.keyboard;

import com.bririzo.core.utils.keyboard.listener.KeyboardListener;

/**
 * Stand-in for the absent PDF core engine: holds the listener for soft keyboard height changes.
 */
public class SystemUiController {
    private static final SystemUiController INSTANCE = new SystemUiController();

    private KeyboardListener keyboardListener;

    public static SystemUiController getInstance() {
        return INSTANCE;
    }

    public void setKeyBoardListener(KeyboardListener listener) {
        keyboardListener = listener;
    }
}
