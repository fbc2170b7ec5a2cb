/*
 * Creates a combo box form field on the page from the rectangle the parent helper supplies. onInit
 * runs the parent's setup and caches the combo box attributes. onCreateWidget adds and checks the
 * widget, sets its rect and a fixed free-text appearance, then applies the cached attributes or
 * built-in defaults. It rebuilds the appearance and hands the widget to the page view.
 */
package com.bririzo.ui.proxy.attach.form;

import android.graphics.Color;
import android.graphics.RectF;
import android.text.TextUtils;

import com.bririzo.core.annotation.CPDFTextAttribute;
import com.bririzo.core.annotation.form.CPDFComboboxWidget;
import com.bririzo.core.annotation.form.CPDFWidget;
import com.bririzo.ui.attribute.form.CPDFComboboxAttr;
import com.bririzo.ui.reader.CPDFPageView;
import com.bririzo.ui.reader.CPDFReaderView;

public class CPDFComboboxWidgetAttachHelper extends CPDFWidgetAttachHelper {
    /**
     * Null when onInit has not run or no attribute was returned, which sends onCreateWidget to its
     * default branch.
     */
    protected CPDFComboboxAttr comboboxAttr;

    public CPDFComboboxWidgetAttachHelper() {
    }

    @Override
    public void onInit(CPDFReaderView readerView, CPDFPageView pageView) {
        super.onInit(readerView, pageView);
        comboboxAttr = readerAttribute.getAnnotAttribute().getComboboxAttr();
    }



    @Override
    protected boolean onCreateWidget() {
        // A null or invalid widget from the page ends creation with false before any property is
        // set.
        CPDFComboboxWidget widget = (CPDFComboboxWidget) tpdfPage.addFormWidget(CPDFWidget.WidgetType.Widget_ComboBox);
        if (widget == null || !widget.isValid()) {
            return false;
        }
        RectF rectF = getRectF();
        if (rectF == null) {
            return false;
        }
        widget.setRect(rectF);

        // This default appearance is set for every widget that passes the checks, whichever branch
        // runs below: Helvetica at size 24 in black.
        widget.setFreeTextDa(new CPDFTextAttribute("Helvetica", 24, Color.BLACK));

        if(comboboxAttr != null) {
            widget.setFieldName(comboboxAttr.getFieldName());
            widget.setFontSize(comboboxAttr.getFontSize());
            widget.setFontColor(comboboxAttr.getFontColor());
            // An empty or null font name in the attributes falls back to Helvetica, so the field
            // never gets an empty font.
            if(TextUtils.isEmpty(comboboxAttr.getFontName())) {
                widget.setFontName("Helvetica");
            } else {
                widget.setFontName(comboboxAttr.getFontName());
            }
            widget.setFillColor(comboboxAttr.getFillColor());
            widget.setBorderColor(comboboxAttr.getBorderColor());
            widget.setBorderWidth(comboboxAttr.getBorderWidth());
        } else {
            // Defaults: empty field name, Helvetica 12 in black, white fill, black border of width
            // 10.
            widget.setFieldName("");
            widget.setFontSize(12);
            widget.setFontColor(Color.BLACK);
            widget.setFontName("Helvetica");
            widget.setFillColor(Color.WHITE);
            widget.setBorderColor(Color.BLACK);
            widget.setBorderWidth(10);
        }

        widget.updateAp();
        pageView.addAnnotation(widget, true);
        return true;
    }
}
