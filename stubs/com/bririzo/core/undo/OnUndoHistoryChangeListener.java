// Stand-in for the absent PDF core engine: the undo types the library uses, not the real engine.
package com.bririzo.core.undo;

import com.bririzo.core.annotation.CPDFAnnotation;

public interface OnUndoHistoryChangeListener {

    void onUndoHistoryChanged(CPDFUndoManager undoManager, CPDFAnnotationChange.Operation operation,
                              CPDFAnnotation.Type annotationType);
}
