/*
 * Handles taps on a checkbox form field, branching on the reader's focus mode. In form-edit mode
 * an editable widget is focused and gets a context menu. In form-fill mode a tap flips its checked
 * state and reports the attribute change.
 */
package com.bririzo.ui.proxy.form;

import com.bririzo.core.annotation.CPDFAnnotation;
import com.bririzo.core.annotation.form.CPDFCheckboxWidget;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.ui.reader.CPDFReaderView;
import com.bririzo.ui.reader.PageView;
import com.bririzo.ui.reader.ReaderView;

public class CPDFCheckboxWidgetImpl extends CPDFWidgetDefaultImpl {

    private CPDFCheckboxWidget checkboxWidget;

    @Override
    public void onInit(ReaderView readerView, PageView pageView, CPDFPage pdfPage, CPDFAnnotation pdfAnnotation) {
        super.onInit(readerView, pageView, pdfPage, pdfAnnotation);
        this.checkboxWidget = (CPDFCheckboxWidget) pdfAnnotation;
    }

    /**
     * Only taps inside the widget's area count. In FORM_EDIT mode the tap returns false when the
     * reader is not a CPDFReaderView or when canEditWidget refuses, and any other focus type also
     * ends in false.
     */
    @Override
    public boolean onSingleTapUp(float x, float y) {
        if (area != null && area.contains(x, y)) {
            CPDFReaderView.CheckFocusType checkFocus = checkFocusType();
            if (checkFocus == CPDFReaderView.CheckFocusType.FORM_EDIT) {
                if (checkboxWidget == null || readerView == null || !(readerView instanceof CPDFReaderView)) {
                    return false;
                }
                if (canEditWidget()) {
                    return onSingleTapUpForEditMode(x, y);
                }
            } else if (checkFocus == CPDFReaderView.CheckFocusType.FORM_FILL) {
                onCheckBoxFocused(checkboxWidget);
                return true;
            }
        }
        return false;
    }

    /**
     * Focuses the widget and opens the context menu over its area. It returns false without
     * focusing when checkFocusable refuses; otherwise it returns the focus state after setFocused.
     */
    private boolean onSingleTapUpForEditMode(float x, float y) {
        if (area == null || !area.contains(x, y)) {
            setFocused(false);
        } else {
            if (!checkFocusable()) {
                return false;
            }
            setFocused(true);
            showContextMenu(readerView, pageView, area);
        }

        return isFocused();
    }

    /**
     * Flips the checked state, notifies through onAnnotAttrChange and invalidates the page view so
     * it redraws. Does nothing for a null or invalid widget or when no page view is bound.
     */
    public void onCheckBoxFocused(CPDFCheckboxWidget checkboxWidget) {
        if (checkboxWidget == null || !checkboxWidget.isValid() || pageView == null) {
            return;
        }
        checkboxWidget.setChecked(!checkboxWidget.isChecked());
        onAnnotAttrChange();
        pageView.invalidate();
    }

    @Override
    public CPDFCheckboxWidget onGetAnnotation() {
        return checkboxWidget;
    }
}
