/*
 * Creates a signature form field on the page from the rectangle the parent helper supplies. onInit
 * runs the parent's setup and caches the signature widget attributes. onCreateWidget adds and
 * checks the widget, sets its rect, and applies only name, border and fill values from those
 * attributes or from defaults. It then rebuilds the appearance and hands the widget to the page
 * view.
 */
package com.bririzo.ui.proxy.attach.form;

import android.graphics.Color;
import android.graphics.RectF;

import com.bririzo.core.annotation.form.CPDFSignatureWidget;
import com.bririzo.core.annotation.form.CPDFWidget;
import com.bririzo.ui.attribute.form.CPDFSignatureWidgetAttr;
import com.bririzo.ui.reader.CPDFPageView;
import com.bririzo.ui.reader.CPDFReaderView;

public class CPDFSignatureWidgetAttachHelper extends CPDFWidgetAttachHelper {
    /**
     * Null when onInit has not run or no attribute was returned; onCreateWidget then uses
     * defaults.
     */
    protected CPDFSignatureWidgetAttr signatureWidgetAttr;

    public CPDFSignatureWidgetAttachHelper() {
    }

    @Override
    public void onInit(CPDFReaderView readerView, CPDFPageView pageView) {
        super.onInit(readerView, pageView);
        signatureWidgetAttr = readerAttribute.getAnnotAttribute().getSignatureWidgetAttr();
    }

    @Override
    protected boolean onCreateWidget() {
        // A null or invalid widget from the page ends creation with false.
        CPDFSignatureWidget widget = (CPDFSignatureWidget) tpdfPage.addFormWidget(CPDFWidget.WidgetType.Widget_SignatureFields);
        if (widget == null || !widget.isValid()) {
            return false;
        }
        // A null rectangle from the parent also returns false.
        RectF rectF = getRectF();
        if(rectF == null){
            return false;
        }
        widget.setRect(rectF);
        if(signatureWidgetAttr != null) {
            widget.setFieldName(signatureWidgetAttr.getFieldName());
            widget.setBorderStyles(signatureWidgetAttr.getBorderStyle());
            widget.setBorderColor(signatureWidgetAttr.getBorderColor());
            widget.setBorderWidth(signatureWidgetAttr.getBorderWidth());
            widget.setFillColor(signatureWidgetAttr.getFillColor());
         } else {
            // Defaults: empty field name, white fill, solid black border of width 1.
            widget.setFieldName("");
            widget.setBorderStyles(CPDFWidget.BorderStyle.BS_Solid);
            widget.setBorderColor(Color.BLACK);
            widget.setFillColor(Color.WHITE);
            widget.setBorderWidth(1);
        }
        // Rebuilds the appearance from the values set above before the page view gets the widget.
        widget.updateAp();
        pageView.addAnnotation(widget, true);
        return true;
    }
}
