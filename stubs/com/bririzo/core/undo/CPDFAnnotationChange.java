// Stand-in for the absent PDF core engine: the undo types the library uses, not the real engine.
package com.bririzo.core.undo;

import com.bririzo.core.annotation.CPDFAnnotationUndoAttr;

/** One step of annotation history: what was done, on which page, to which annotation state. */
public class CPDFAnnotationChange {

    public enum Operation {
        INSERT, REMOVE, ATTRIBUTE, REMOVE_ALL
    }

    private final Operation operation;
    private final int affectPageIndex;
    private CPDFAnnotationUndoAttr annotationAttr;
    private int annotIndex = -1;

    public CPDFAnnotationChange(Operation operation, int affectPageIndex) {
        this(operation, affectPageIndex, null);
    }

    public CPDFAnnotationChange(Operation operation, int affectPageIndex, CPDFAnnotationUndoAttr annotationAttr) {
        this.operation = operation;
        this.affectPageIndex = affectPageIndex;
        this.annotationAttr = annotationAttr;
    }

    public Operation getOperation() {
        return operation;
    }

    public int getAffectPageIndex() {
        return affectPageIndex;
    }

    public CPDFAnnotationUndoAttr getAnnotationAttr() {
        return annotationAttr;
    }

    public void setAnnotationAttr(CPDFAnnotationUndoAttr annotationAttr) {
        this.annotationAttr = annotationAttr;
    }

    /** Index of the annotation in its page's list; -1 when unknown. */
    public int getAnnotIndex() {
        return annotIndex;
    }

    public void setAnnotIndex(int annotIndex) {
        this.annotIndex = annotIndex;
    }
}
