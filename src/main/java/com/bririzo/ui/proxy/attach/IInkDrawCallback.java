package com.bririzo.ui.proxy.attach;

/**
 * Ink drawing operations, with their own undo history until saved.
 */
public interface IInkDrawCallback {
    enum Mode {
        DRAW,
        ERASE,
        VIEW
    }

    enum Effect {
        /**
         * Pen stroke: round ends and round joins.
         */
        PENSTROKE
    }

    void onUndo();

    void onRedo();

    boolean canUndo();

    boolean canRedo();

    /**
     * Drops the unsaved strokes and the history.
     */
    void onClean();

    /**
     * Writes the strokes to the annotation.
     */
    void onSave();

    void setMode(Mode mode);

    void setEffect(Effect effect);
}
