// Stand-in for the absent PDF core engine: annotations are plain Java objects held by CPDFPage, not the real engine.
package com.bririzo.core.annotation;

/**
 * Hears of an attribute change before it is applied, so the annotation still holds the old state.
 * The long form carries the old state itself (a change made while listening was suspended).
 */
public interface OnAnnotationChangedListener {

    void onAnnotationChanged(CPDFAnnotation annotation, int pageIndex);

    void onAnnotationChanged(long annotPtr, CPDFAnnotationUndoAttr before, int pageIndex);
}
