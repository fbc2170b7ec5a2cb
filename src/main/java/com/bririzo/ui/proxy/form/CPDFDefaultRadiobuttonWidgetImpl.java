/*
 * Handles taps on a radio button form field. A tap inside the area flips its state and refreshes
 * the other widgets of its group, unless the reader is in annotation-adding mode focused on this
 * same annotation type and widget type. In that case the base class's tap handling runs instead.
 */
package com.bririzo.ui.proxy.form;

import com.bririzo.core.annotation.CPDFAnnotation;
import com.bririzo.core.annotation.form.CPDFRadiobuttonWidget;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.ui.reader.CPDFReaderView;
import com.bririzo.ui.reader.PageView;
import com.bririzo.ui.reader.ReaderView;

public class CPDFDefaultRadiobuttonWidgetImpl extends CPDFWidgetDefaultImpl {

    private CPDFRadiobuttonWidget radiobuttonWidget;

    @Override
    public void onInit(ReaderView readerView, PageView pageView, CPDFPage pdfPage, CPDFAnnotation pdfAnnotation) {
        super.onInit(readerView, pageView, pdfPage, pdfAnnotation);
        this.radiobuttonWidget = (CPDFRadiobuttonWidget) pdfAnnotation;
    }

    /**
     * Returns false only for taps outside the area or when checkFocusable refuses. Inside the area
     * the tap is consumed even when the widget is null or invalid.
     */
    @Override
    public boolean onSingleTapUp(float x, float y) {
        if (area != null && area.contains(x, y)) {
            if (!checkFocusable()) {
                return false;
            }
            if (radiobuttonWidget != null && readerView != null && readerView instanceof CPDFReaderView) {
                CPDFReaderView view = (CPDFReaderView) readerView;
                if (view.getTouchMode() == CPDFReaderView.TouchMode.ADD_ANNOT
                        && view.getCurrentFocusedType() == radiobuttonWidget.getType()
                        && view.getCurrentFocusedFormType() == radiobuttonWidget.getWidgetType()) {
                    return super.onSingleTapUp(x, y);
                }
            }

            CPDFRadiobuttonWidget radiobuttonWidget = this.radiobuttonWidget;
            if (radiobuttonWidget == null || !radiobuttonWidget.isValid() || pageView == null) {
                return true;
            }

            // Flips this button, then passes it to refreshRadioGroupWidgets before marking dirty
            // and invalidating; no updateAp call is made here, unlike the default checkbox proxy.
            radiobuttonWidget.setChecked(!radiobuttonWidget.isChecked());
            refreshRadioGroupWidgets(this.radiobuttonWidget);
            isDirty = true;
            pageView.invalidate();
            return true;
        }
        return false;
    }

    @Override
    public CPDFRadiobuttonWidget onGetAnnotation() {
        return radiobuttonWidget;
    }

}
