// Stand-in for the absent PDF core engine: annotations are plain Java objects held by CPDFPage, not the real engine.
package com.bririzo.core.annotation;

import android.graphics.RectF;

import com.bririzo.core.annotation.form.CPDFWidget;

/**
 * A snapshot of an annotation's attributes: a detached copy taken by getAnnotationAttr and copied
 * back by applyAnnotationAttr.
 */
public class CPDFAnnotationUndoAttr {

    final CPDFAnnotation state;

    CPDFAnnotationUndoAttr(CPDFAnnotation state) {
        this.state = state;
    }

    public CPDFAnnotation.Type getType() {
        return state.getType();
    }

    public CPDFWidget.WidgetType getWidgetType() {
        return state instanceof CPDFWidget ? ((CPDFWidget) state).getWidgetType() : null;
    }

    public RectF getRect() {
        return state.getRect();
    }

    /** A snapshot can only be applied in place to an annotation of its own class. */
    public boolean shouldRecreateAnnotationOnApply(CPDFAnnotation annotation) {
        return annotation == null || annotation.getClass() != state.getClass();
    }

    public boolean shouldUpdateApAfterApply(CPDFAnnotation annotation) {
        return annotation != null && annotation.isValid();
    }
}
