/*
 * Creates a push button form field on the page from the rectangle the parent helper supplies.
 * onInit runs the parent's setup and caches the push button attributes. onCreateWidget adds and
 * checks the widget, sets its rect, then copies the attributes or falls back to built-in defaults.
 * It then rebuilds the appearance and passes the widget to the page view.
 */
package com.bririzo.ui.proxy.attach.form;

import android.graphics.Color;
import android.graphics.RectF;

import com.bririzo.core.annotation.form.CPDFPushbuttonWidget;
import com.bririzo.core.annotation.form.CPDFWidget;
import com.bririzo.ui.attribute.form.CPDFPushButtonAttr;
import com.bririzo.ui.reader.CPDFPageView;
import com.bririzo.ui.reader.CPDFReaderView;

public class CPDFPushButtonWidgetAttachHelper extends CPDFWidgetAttachHelper {
    /**
     * Null when onInit has not run or the lookup returned null; onCreateWidget then takes its
     * default branch.
     */
    protected CPDFPushButtonAttr pushButtonAttr;
    public CPDFPushButtonWidgetAttachHelper() {
    }

    @Override
    public void onInit(CPDFReaderView readerView, CPDFPageView pageView) {
        super.onInit(readerView, pageView);
        pushButtonAttr = readerAttribute.getAnnotAttribute().getPushButtonAttr();
    }

    @Override
    protected boolean onCreateWidget() {
        // A null or invalid widget from the page ends creation with false.
        CPDFPushbuttonWidget widget = (CPDFPushbuttonWidget) tpdfPage.addFormWidget(CPDFWidget.WidgetType.Widget_PushButton);
        if (widget == null || !widget.isValid()) {
            return false;
        }
        // A null rectangle from the parent also returns false.
        RectF rectF = getRectF();
        if(rectF == null){
            return false;
        }
        widget.setRect(rectF);
        if(pushButtonAttr != null) {
            widget.setFieldName(pushButtonAttr.getFieldName());
            // Unlike the combo and list box helpers, the font name is copied as given, with no
            // Helvetica fallback for an empty value.
            widget.setFontName(pushButtonAttr.getFontName());
            widget.setButtonTitle(pushButtonAttr.getButtonTitle());
            widget.setFontSize(pushButtonAttr.getFontSize());
            widget.setFontColor(pushButtonAttr.getFontColor());
            widget.setFillColor(pushButtonAttr.getFillColor());
            widget.setBorderColor(pushButtonAttr.getBorderColor());
            widget.setBorderWidth(pushButtonAttr.getBorderWidth());
            widget.setBorderStyles(pushButtonAttr.getBorderStyle());
        } else {
            // Defaults: empty field name, title "Button", Helvetica 12 in black, white fill, solid
            // black border of width 0.
            widget.setFieldName("");
            widget.setFontName("Helvetica");
            widget.setButtonTitle("Button");
            widget.setFontSize(12);
            widget.setFontColor(Color.BLACK);
            widget.setFillColor(Color.WHITE);
            widget.setBorderColor(Color.BLACK);
            widget.setBorderWidth(0);
            widget.setBorderStyles(CPDFWidget.BorderStyle.BS_Solid);
        }

        // The appearance is rebuilt after all properties so the drawn button shows them.
        widget.updateAp();
        pageView.addAnnotation(widget, true);
        return true;
    }
}
