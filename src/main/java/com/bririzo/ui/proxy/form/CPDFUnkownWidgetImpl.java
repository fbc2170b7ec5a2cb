/*
 * Wraps a form widget of the CPDFUnkownWidget type on a page view. onInit keeps the cast
 * annotation for onGetAnnotation, taps are never consumed, and drawing is left to the base class.
 */
package com.bririzo.ui.proxy.form;

import com.bririzo.core.annotation.CPDFAnnotation;
import com.bririzo.core.annotation.form.CPDFUnkownWidget;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.ui.reader.PageView;
import com.bririzo.ui.reader.ReaderView;

public class CPDFUnkownWidgetImpl extends CPDFWidgetDefaultImpl {

    private CPDFUnkownWidget unkownWidget;

    @Override
    public void onInit(ReaderView readerView, PageView pageView, CPDFPage tpdfPage, CPDFAnnotation pdfAnnotation) {
        super.onInit(readerView, pageView, tpdfPage, pdfAnnotation);
        unkownWidget = (CPDFUnkownWidget) pdfAnnotation;
    }

    @Override
    public boolean onSingleTapUp(float x, float y) {
        return false;
    }

    /**
     * Marks the widget dirty and asks its page view to redraw, if one is attached.
     */
    public void refresh() {
        isDirty = true;
        if (pageView != null) {
            pageView.invalidate();
        }
    }

    @Override
    public CPDFUnkownWidget onGetAnnotation() {
        return unkownWidget;
    }
}
