/*
 * Adjusts the default annotation handling for redaction marks. The frame is red, TOUCHBOUNDS is 10
 * dp, and on each draw editing and nodes are switched by whether the annotation has line rects. A
 * focus change switches the appearance between Normal and Rollover, rebuilds the attributes and
 * redraws before the superclass records the focus.
 */
package com.bririzo.ui.proxy;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import com.bririzo.core.annotation.CPDFAnnotation;
import com.bririzo.core.annotation.CPDFRedactAnnotation;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.ui.reader.PageView;
import com.bririzo.ui.reader.ReaderView;
import com.bririzo.ui.utils.CPDFScreenUtils;

public class CPDFRedactAnnotImpl extends CPDFAnnotDefaultImpl {

    private CPDFRedactAnnotation redactAnnotation;

    @Override
    public void onInit(ReaderView readerView, PageView pageView, CPDFPage pdfPage, CPDFAnnotation pdfAnnotation) {
        super.onInit(readerView, pageView, pdfPage, pdfAnnotation);
        redactAnnotation = (CPDFRedactAnnotation) pdfAnnotation;
        needDrawNode = false;
        framePaint.setColor(Color.RED);
        // The cast requires the ReaderView to be an Android View.
        TOUCHBOUNDS = CPDFScreenUtils.dp2px(((View) readerView).getContext(), 10);
    }

    @Override
    public void onDraw(Context context, Canvas canvas, float scaleFixAll) {
        // Redactions with line rects have nodes hidden and cannot be modified, while those without
        // line rects get nodes and can be edited. Both flags are set again on every draw, before
        // the superclass draws.
        if (redactAnnotation != null) {
            if (redactAnnotation.getQuadRects() != null) {
                needDrawNode = false;
                canModify = false;
            } else {
                needDrawNode = true;
                canModify = true;
            }
        }
        super.onDraw(context, canvas, scaleFixAll);
    }

    @Override
    public void setFocused(boolean focused) {
        // Only Normal and Rollover are swapped; any other appearance type is left as is.
        // onAnnotAttrChange runs before invalidate so the redraw uses the new appearance.
        if (focused && appearanceType == CPDFAnnotation.AppearanceType.Normal) {
            appearanceType = CPDFAnnotation.AppearanceType.Rollover;
            onAnnotAttrChange();
            pageView.invalidate();
        } else if (!focused && appearanceType == CPDFAnnotation.AppearanceType.Rollover) {
            appearanceType = CPDFAnnotation.AppearanceType.Normal;
            onAnnotAttrChange();
            pageView.invalidate();
        }
        super.setFocused(focused);
    }

    @Override
    public CPDFAnnotation onGetAnnotation() {
        return redactAnnotation;
    }
}
