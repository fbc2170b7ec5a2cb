/*
 * Handles taps on a radio-button form widget. In form-edit mode, when editing is allowed, a tap
 * inside the area focuses the widget and shows its context menu. In form-fill mode a tap flips the
 * button's checked state, updates the rest of its radio group, reports the attribute change and
 * redraws the page. onInit must store the typed widget before the tap handlers use it.
 */
package com.bririzo.ui.proxy.form;

import android.graphics.RectF;

import com.bririzo.core.annotation.CPDFAnnotation;
import com.bririzo.core.annotation.form.CPDFRadiobuttonWidget;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.ui.proxy.CPDFAnnotDefaultImpl;
import com.bririzo.ui.proxy.CPDFBaseAnnotImpl;
import com.bririzo.ui.reader.CPDFReaderView;
import com.bririzo.ui.reader.PageView;
import com.bririzo.ui.reader.ReaderView;

/**
 * Proxy class for managing radio button widget.
 *
 */
public class CPDFRadiobuttonWidgetImpl extends CPDFWidgetDefaultImpl {

    private CPDFRadiobuttonWidget radiobuttonWidget;


    /**
     * Returns whether the widget ends up focused. A tap in the area on a widget that cannot take
     * focus returns false and leaves the focus state as it was.
     */
    private boolean onSingleTapUpForEditMode(float x, float y) {
        if (area != null && area.contains(x, y)) {
            if (!checkFocusable()) {
                return false;
            }
            setFocused(true);
            // The context menu is placed using the widget's area on this page view.
            showContextMenu(readerView, pageView, area);
        } else {
            setFocused(false);
        }
        return isFocused();
    }

    @Override
    public void onInit(ReaderView readerView, PageView pageView, CPDFPage tpdfPage, CPDFAnnotation pdfAnnotation) {
        super.onInit(readerView, pageView, tpdfPage, pdfAnnotation);
        this.radiobuttonWidget = (CPDFRadiobuttonWidget) pdfAnnotation;
    }

    @Override
    public boolean onSingleTapUp(float x, float y) {
        if (area != null && area.contains(x, y)) {
            CPDFReaderView.CheckFocusType checkFocusType = checkFocusType();
            if (checkFocusType == CPDFReaderView.CheckFocusType.FORM_EDIT) {
                if (radiobuttonWidget != null && readerView != null && readerView instanceof CPDFReaderView) {
                    if (canEditWidget()) {
                        return onSingleTapUpForEditMode(x, y);
                    }
                }
            } else if (checkFocusType == CPDFReaderView.CheckFocusType.FORM_FILL) {
                // Fill mode consumes the tap even when the widget is null or invalid and nothing
                // changes.
                onRadioButtonFocused(radiobuttonWidget);
                return true;
            }
        }
        return false;
    }

    @Override
    public CPDFRadiobuttonWidget onGetAnnotation() {
        return radiobuttonWidget;
    }

    public void onRadioButtonFocused(CPDFRadiobuttonWidget widget) {
        if (widget != null && widget.isValid() && pageView != null) {
            // A checked button is unchecked by a second tap. The group refresh then brings the
            // sibling buttons in line with this one before the change is reported and the page
            // redrawn.
            widget.setChecked(!widget.isChecked());
            refreshRadioGroupWidgets(widget);
            onAnnotAttrChange();
            pageView.invalidate();
        }
    }

}
