/*
 * Creates a radio button form field on the page from the rectangle the parent helper supplies.
 * onInit runs the parent's setup and caches the radio button attributes. onCreateWidget adds and
 * checks the widget, sets its rect, and copies the attributes or built-in defaults. It then
 * rebuilds the appearance and adds the widget to the page view.
 */
package com.bririzo.ui.proxy.attach.form;

import android.graphics.Color;
import android.graphics.RectF;

import com.bririzo.core.annotation.form.CPDFRadiobuttonWidget;
import com.bririzo.core.annotation.form.CPDFWidget;
import com.bririzo.ui.attribute.form.CPDFRadiobuttonAttr;
import com.bririzo.ui.reader.CPDFPageView;
import com.bririzo.ui.reader.CPDFReaderView;

public class CPDFRadiobuttonWidgetAttachHelper extends CPDFWidgetAttachHelper {
    /**
     * Null when onInit has not run or no attribute was returned, which selects the default branch
     * in onCreateWidget.
     */
    protected CPDFRadiobuttonAttr radiobuttonAttr;

    public CPDFRadiobuttonWidgetAttachHelper() {
    }

    @Override
    public void onInit(CPDFReaderView readerView, CPDFPageView pageView) {
        super.onInit(readerView, pageView);
        radiobuttonAttr = readerAttribute.getAnnotAttribute().getRadiobuttonAttr();
    }

    @Override
    protected boolean onCreateWidget() {
        // A null or invalid widget from the page ends creation with false.
        CPDFRadiobuttonWidget widget = (CPDFRadiobuttonWidget) tpdfPage.addFormWidget(CPDFWidget.WidgetType.Widget_RadioButton);
        if (widget == null || !widget.isValid()) {
            return false;
        }
        // A null rectangle from the parent also returns false.
        RectF rectF = getRectF();
        if(rectF == null){
            return false;
        }
        widget.setRect(rectF);
        if(radiobuttonAttr != null) {
            widget.setFieldName(radiobuttonAttr.getFieldName());
            widget.setChecked(radiobuttonAttr.isChecked());
            widget.setCheckStyle(radiobuttonAttr.getCheckStyle());
            widget.setBorderStyles(radiobuttonAttr.getBorderStyle());

            widget.setFillColor(radiobuttonAttr.getFillColor());
            widget.setBorderColor(radiobuttonAttr.getBorderColor());
            widget.setColor(radiobuttonAttr.getColor());
            widget.setBorderWidth(radiobuttonAttr.getBorderWidth());
        } else {
            // Defaults give a checked circle mark in red, with white fill and a solid black border
            // of width 10.
            widget.setFieldName("");
            widget.setChecked(true);
            widget.setCheckStyle(CPDFWidget.CheckStyle.CK_Circle);
            widget.setBorderStyles(CPDFWidget.BorderStyle.BS_Solid);
            widget.setFillColor(Color.WHITE);
            widget.setBorderColor(Color.BLACK);
            widget.setColor(Color.RED);
            widget.setBorderWidth(10);
        }

        // The appearance is rebuilt only after every property is set, so it reflects them when the
        // page view receives the widget.
        widget.updateAp();
        pageView.addAnnotation(widget, true);
        return true;
    }
}
