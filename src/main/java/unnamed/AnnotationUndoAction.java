/*
 * Contract for an undoable annotation edit. undo and redo each take the annotation attributes, a
 * change type and whether the annotation was created, report changes through the callback and
 * return a boolean. The remaining methods expose the type and attributes, and close ends the
 * action.
 */
package unnamed;

import com.bririzo.core.annotation.CPDFAnnotation;
import com.bririzo.core.annotation.CPDFAnnotationUndoAttr;
import com.bririzo.core.undo.CPDFAnnotationChange;

public interface AnnotationUndoAction {
    /**
     * Passed into undo and redo, which report each resulting change through it together with the
     * action.
     */
    interface AnnotationUndoCallback {
        void onAnnotationChanged(AnnotationUndoAction action, CPDFAnnotationChange annotationChange);
    }

    boolean undo(CPDFAnnotationUndoAttr annotAttr, int type, boolean isAnnotationCreated, AnnotationUndoCallback undoCallback);

    boolean redo(CPDFAnnotationUndoAttr annotAttr, int type, boolean isAnnotationCreated, AnnotationUndoCallback undoCallback);

    CPDFAnnotation.Type getAnnotType();

    CPDFAnnotationUndoAttr getAnnotAttr();

    void close();
}
