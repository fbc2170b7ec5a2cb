/*
 * Creates a list box form field on the page from the rectangle the parent helper supplies. onInit
 * runs the parent's setup and caches the list box attributes. onCreateWidget adds and checks the
 * widget, sets its rect and a fixed free-text appearance, then applies the cached attributes or
 * built-in defaults. It rebuilds the appearance and hands the widget to the page view.
 */
package com.bririzo.ui.proxy.attach.form;

import android.graphics.Color;
import android.graphics.RectF;
import android.text.TextUtils;

import com.bririzo.core.annotation.CPDFTextAttribute;
import com.bririzo.core.annotation.form.CPDFListboxWidget;
import com.bririzo.core.annotation.form.CPDFWidget;
import com.bririzo.ui.attribute.form.CPDFListboxAttr;
import com.bririzo.ui.reader.CPDFPageView;
import com.bririzo.ui.reader.CPDFReaderView;

public class CPDFListboxWidgetAttachHelper extends CPDFWidgetAttachHelper {
    /**
     * Null when onInit has not run or no attribute was returned, which sends onCreateWidget to its
     * default branch.
     */
    protected CPDFListboxAttr listboxAttr;

    public CPDFListboxWidgetAttachHelper() {
    }

    @Override
    public void onInit(CPDFReaderView readerView, CPDFPageView pageView) {
        super.onInit(readerView, pageView);
        listboxAttr = readerAttribute.getAnnotAttribute().getListboxAttr();
    }

    @Override
    protected boolean onCreateWidget() {
        // A null or invalid widget from the page ends creation with false before any property is
        // set.
        CPDFListboxWidget widget = (CPDFListboxWidget) tpdfPage.addFormWidget(CPDFWidget.WidgetType.Widget_ListBox);
        if (widget == null || !widget.isValid()) {
            return false;
        }
        RectF rectF = getRectF();
        if(rectF == null){
            return false;
        }
        widget.setRect(rectF);
        // Set for every widget that passes the checks, whichever branch runs below: Helvetica at
        // size 24 in black.
        widget.setFreeTextDa(new CPDFTextAttribute("Helvetica", 24, Color.BLACK));

        if(listboxAttr != null) {
            widget.setFieldName(listboxAttr.getFieldName());
            widget.setFontSize(listboxAttr.getFontSize());
            widget.setFontColor(listboxAttr.getFontColor());
            // An empty or null font name in the attributes falls back to Helvetica.
            if(TextUtils.isEmpty(listboxAttr.getFontName())) {
                widget.setFontName("Helvetica");
            } else {
                widget.setFontName(listboxAttr.getFontName());
            }
            widget.setFillColor(listboxAttr.getFillColor());
            widget.setBorderColor(listboxAttr.getBorderColor());
            widget.setBorderWidth(listboxAttr.getBorderWidth());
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
        // Rebuilds the appearance from the properties above before the page view receives the
        // widget.
        widget.updateAp();
        pageView.addAnnotation(widget, true);
        return true;
    }
}
