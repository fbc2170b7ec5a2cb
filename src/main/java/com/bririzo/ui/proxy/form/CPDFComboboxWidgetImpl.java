/*
 * Handles taps on a combo box form field. In form-edit mode an editable widget defers to the base
 * class's tap handling, while in form-fill mode a tap opens a dialog listing the field's options.
 * Choosing an entry stores that single index as the selection, regenerates the widget's
 * appearance, and marks this proxy dirty so the page view redraws it.
 */
package com.bririzo.ui.proxy.form;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;

import com.bririzo.core.annotation.CPDFAnnotation;
import com.bririzo.core.annotation.form.CPDFComboboxWidget;
import com.bririzo.core.annotation.form.CPDFWidgetItem;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.ui.reader.CPDFReaderView;
import com.bririzo.ui.reader.PageView;
import com.bririzo.ui.reader.ReaderView;

public class CPDFComboboxWidgetImpl extends CPDFWidgetDefaultImpl {

    private CPDFComboboxWidget comboboxWidget;

    @Override
    public void onInit(ReaderView readerView, PageView pageView, CPDFPage pdfPage, CPDFAnnotation pdfAnnotation) {
        super.onInit(readerView, pageView, pdfPage, pdfAnnotation);
        this.comboboxWidget = (CPDFComboboxWidget) pdfAnnotation;
    }

    /**
     * Only taps inside the area count. A FORM_EDIT tap returns false when the reader is not a
     * CPDFReaderView or when canEditWidget refuses, and any focus type other than edit or fill
     * also returns false.
     */
    @Override
    public boolean onSingleTapUp(float x, float y) {
        if (area != null && area.contains(x, y)) {
            CPDFReaderView.CheckFocusType checkFocus = checkFocusType();
            if (checkFocus == CPDFReaderView.CheckFocusType.FORM_EDIT) {
                if (comboboxWidget == null || readerView == null || !(readerView instanceof CPDFReaderView)) {
                    return false;
                }
                if (canEditWidget()) {
                    return super.onSingleTapUp(x, y);
                }
            } else if (checkFocus == CPDFReaderView.CheckFocusType.FORM_FILL) {
                onComboboxFocused(comboboxWidget);
                return true;
            }
        }
        return false;
    }

    /**
     * Option labels map one to one onto dialog rows, so the row index passed to the listener
     * equals the option index; choosing the third row selects index 2. A field with no option
     * array gets a single blank row whose selection changes nothing. readerView must be a View,
     * since its context builds the dialog.
     */
    public void onComboboxFocused(CPDFComboboxWidget comboboxWidget) {
        CPDFWidgetItem[] options = comboboxWidget.getOptions();
        String[] items = null;
        if (options == null) {
            items = new String[]{""};
        } else {
            items = new String[options.length];
            for (int i = 0; i < options.length ; i++) {
                CPDFWidgetItem option = options[i];
                items[i] = option.text;
            }
        }
        Context context = ((View) readerView).getContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        String[] finalItems = items;
        builder.setItems(finalItems, (dialog, which) -> {
            // Guards the blank placeholder row shown when the field has no options.
            if (options == null) return;
            comboboxWidget.setSelectedIndexes(new int[]{which});
            comboboxWidget.updateAp();
            refresh();
        });
        builder.create().show();
    }

    @Override
    public CPDFComboboxWidget onGetAnnotation() {
        return comboboxWidget;
    }

    /**
     * Marks the proxy dirty and invalidates the bound page view so the new appearance is drawn.
     */
    public void refresh() {
        isDirty = true;
        if (pageView != null) {
            pageView.invalidate();
        }
    }
}
