/*
 * Creates a form widget of unknown type on the page from the rectangle the parent helper supplies.
 * It reads no attribute object: onInit only runs the parent's setup, and onCreateWidget adds and
 * checks the widget and sets its rect. It then applies fixed defaults, rebuilds the appearance and
 * adds the widget to the page view.
 */
package com.bririzo.ui.proxy.attach.form;

import android.graphics.Color;
import android.graphics.RectF;

import com.bririzo.core.annotation.form.CPDFUnkownWidget;
import com.bririzo.core.annotation.form.CPDFWidget;
import com.bririzo.ui.reader.CPDFPageView;
import com.bririzo.ui.reader.CPDFReaderView;

public class CPDFUnkownWidgetAttachHelper extends CPDFWidgetAttachHelper {

    public CPDFUnkownWidgetAttachHelper() {

    }


    @Override
    public void onInit(CPDFReaderView readerView, CPDFPageView pageView) {
        super.onInit(readerView, pageView);
    }

    @Override
    protected boolean onCreateWidget() {
        // A null or invalid widget from the page ends creation with false.
        CPDFUnkownWidget widget = (CPDFUnkownWidget) tpdfPage.addFormWidget(CPDFWidget.WidgetType.Widget_Unknown);
        if (widget == null || !widget.isValid()) {
            return false;
        }
        // A null rectangle from the parent also returns false.
        RectF rectF = getRectF();
        if(rectF == null){
            return false;
        }
        widget.setRect(rectF);
        // Fixed values: empty field name, white fill, solid black border of width 1.
        widget.setFieldName("");
            widget.setBorderStyles(CPDFWidget.BorderStyle.BS_Solid);
            widget.setBorderColor(Color.BLACK);
            widget.setFillColor(Color.WHITE);
            widget.setBorderWidth(1);
        // The appearance is rebuilt after the properties are set, before the page view receives
        // the widget.
        widget.updateAp();
        pageView.addAnnotation(widget, true);
        return true;
    }
}
