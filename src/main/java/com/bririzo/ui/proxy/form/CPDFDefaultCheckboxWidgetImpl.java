/*
 * Handles taps on a checkbox form field without a focus-mode split. A tap inside the area toggles
 * the box, unless the reader is in annotation-adding mode focused on this same annotation type and
 * widget type. In that case the base class's tap handling takes over.
 */
package com.bririzo.ui.proxy.form;

import com.bririzo.core.annotation.CPDFAnnotation;
import com.bririzo.core.annotation.form.CPDFCheckboxWidget;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.ui.reader.CPDFReaderView;
import com.bririzo.ui.reader.PageView;
import com.bririzo.ui.reader.ReaderView;

public class CPDFDefaultCheckboxWidgetImpl extends CPDFWidgetDefaultImpl{
    private CPDFCheckboxWidget checkboxWidget;



    @Override
    public void onInit(ReaderView readerView, PageView pageView, CPDFPage pdfPage, CPDFAnnotation pdfAnnotation) {
        super.onInit(readerView, pageView, pdfPage, pdfAnnotation);
        this.checkboxWidget = (CPDFCheckboxWidget) pdfAnnotation;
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
            if (checkboxWidget != null && readerView != null && readerView instanceof CPDFReaderView) {
                CPDFReaderView view = (CPDFReaderView) readerView;
                if (view.getTouchMode() == CPDFReaderView.TouchMode.ADD_ANNOT
                        && view.getCurrentFocusedType() == checkboxWidget.getType()
                        && view.getCurrentFocusedFormType() == checkboxWidget.getWidgetType()) {
                    return super.onSingleTapUp(x, y);
                }
            }

            CPDFCheckboxWidget checkboxWidget = this.checkboxWidget;
            if (checkboxWidget == null || !checkboxWidget.isValid() || pageView == null) {
                return true;
            }

            // Toggling, regenerating the appearance and setting isDirty together make the next
            // draw show the new state.
            checkboxWidget.setChecked(!checkboxWidget.isChecked());
            this.checkboxWidget.updateAp();
            isDirty = true;
            pageView.invalidate();
            return true;
        }
        return false;
    }

    @Override
    public CPDFCheckboxWidget onGetAnnotation() {
        return checkboxWidget;
    }

}
