// Stand-in for the absent PDF core engine: the undo types the library uses, not the real engine.
package com.bririzo.core.undo;

/** Annotation undo history, implemented by the library. */
public interface CPDFUndoManager {

    boolean canUndo();

    boolean canRedo();

    void undo();

    void redo();

    void clearHistory();

    void enable(boolean enabled);

    boolean isEnable();

    void addOnUndoHistoryChangeListener(OnUndoHistoryChangeListener listener);

    void removeOnUndoHistoryChangeListener(OnUndoHistoryChangeListener listener);

    void addLogListener(CPDFUndoLogListener logListener);
}
