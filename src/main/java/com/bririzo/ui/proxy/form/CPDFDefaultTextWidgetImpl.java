/*
 * Draws a translucent fill over a text form field's area. On a tap inside it, it opens an input
 * box on the page view for typing, unless the reader is adding an annotation of this same type and
 * widget type, when the base class's tap handling runs instead.
 */
package com.bririzo.ui.proxy.form;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.bririzo.core.annotation.CPDFAnnotation;
import com.bririzo.core.annotation.form.CPDFTextWidget;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.core.utils.TMathUtils;
import com.bririzo.ui.reader.CPDFPageView;
import com.bririzo.ui.reader.CPDFReaderView;
import com.bririzo.ui.reader.PageView;
import com.bririzo.ui.reader.ReaderView;

public class CPDFDefaultTextWidgetImpl extends CPDFWidgetDefaultImpl {

    private CPDFTextWidget textWidget;
    /**
     * Holds a fixed ARGB fill colour set in onInit, so onDraw needs onInit to have run first.
     */
    private Paint paint;
    /**
     * Reused buffer for the area scaled to the current zoom.
     */
    private RectF drawRect = new RectF();

    @Override
    public void onInit(ReaderView readerView, PageView pageView, CPDFPage pdfPage, CPDFAnnotation pdfAnnotation) {
        super.onInit(readerView, pageView,pdfPage,pdfAnnotation);

        this.textWidget = (CPDFTextWidget) pdfAnnotation;

        paint = new Paint();
        paint.setColor(0x1E0071EE);
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * Runs the base drawing, then scales the area by the zoom factor into drawRect so the
     * highlight covers the field at any zoom; an area 100 wide at scale 1.5 becomes 150.
     */
    @Override
    public void onDraw(Context context, Canvas canvas, float scale) {
        super.onDraw(context, canvas, scale);
        TMathUtils.scaleRectF(area, drawRect, scale);
        canvas.drawRect(drawRect, paint);
    }

    @Override
    public boolean onSingleTapUp(float x, float y) {
        if (area != null && area.contains(x, y)) {
            if (!checkFocusable()) {
                return false;
            }
            if (textWidget != null && readerView != null && readerView instanceof CPDFReaderView) {
                CPDFReaderView view = (CPDFReaderView) readerView;
                if (view.getTouchMode() == CPDFReaderView.TouchMode.ADD_ANNOT
                        && view.getCurrentFocusedType() == textWidget.getType()
                        && view.getCurrentFocusedFormType() == textWidget.getWidgetType()) {
                    return super.onSingleTapUp(x, y);
                }
            }
            onTextWidgetFocused();
            return true;
        }
        return false;
    }

    /**
     * Only a CPDFPageView can host the input box; with any other page view the call does nothing.
     */
    public void onTextWidgetFocused() {
        if (pageView != null && pageView instanceof CPDFPageView) {
            ((CPDFPageView) pageView).createInputBox(this);
        }
    }

    @Override
    public CPDFTextWidget onGetAnnotation() {
        return textWidget;
    }

}
