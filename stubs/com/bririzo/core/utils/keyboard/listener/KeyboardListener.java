package com.bririzo.core.utils.keyboard.listener;

/**
 * Stand-in for the absent PDF core engine: told of soft keyboard height changes.
 */
public interface KeyboardListener {

    void onKeyBoardHeightChange(int height, int duration);
}
