// Stand-in for the absent PDF core engine: the undo types the library uses, not the real engine.
package com.bririzo.core.undo;

public interface CPDFUndoLogListener {

    void onLog(String log);
}
