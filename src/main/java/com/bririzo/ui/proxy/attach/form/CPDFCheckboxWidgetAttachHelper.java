/*
 * Creates a checkbox form field on the page from the rectangle the parent helper supplies. onInit
 * runs the parent's setup and caches the checkbox attributes from the reader's annotation
 * attributes. onCreateWidget adds the widget to the page and checks it, then applies either those
 * attributes or built-in defaults. It then rebuilds the appearance and passes the widget to the
 * page view.
 */
package com.bririzo.ui.proxy.attach.form;

import android.graphics.Color;
import android.graphics.RectF;

import com.bririzo.core.annotation.form.CPDFCheckboxWidget;
import com.bririzo.core.annotation.form.CPDFWidget;
import com.bririzo.ui.attribute.form.CPDFCheckboxAttr;
import com.bririzo.ui.reader.CPDFPageView;
import com.bririzo.ui.reader.CPDFReaderView;

public class CPDFCheckboxWidgetAttachHelper extends CPDFWidgetAttachHelper {

    /**
     * Stays null if onInit has not run or the attribute lookup returned null, and onCreateWidget
     * then uses its fixed defaults.
     */
    protected CPDFCheckboxAttr checkboxAttr;

    public CPDFCheckboxWidgetAttachHelper() {
    }



    @Override
    public void onInit(CPDFReaderView readerView, CPDFPageView pageView) {
        super.onInit(readerView, pageView);
        checkboxAttr = readerAttribute.getAnnotAttribute().getCheckboxAttr();
    }

    @Override
    protected boolean onCreateWidget() {
        // The widget is added to the page first; a null or invalid widget ends creation with
        // false.
        CPDFCheckboxWidget widget = (CPDFCheckboxWidget) tpdfPage.addFormWidget(CPDFWidget.WidgetType.Widget_CheckBox);
        if (widget == null || !widget.isValid()) {
            return false;
        }
        // getRectF from the parent supplies the area; a null rectangle makes the method return
        // false.
        RectF rectF = getRectF();
        if(rectF == null){
            return false;
        }
        widget.setRect(rectF);
        if(checkboxAttr != null) {
            widget.setFieldName(checkboxAttr.getFieldName());
            widget.setChecked(checkboxAttr.isChecked());
            widget.setCheckBoxStyle(checkboxAttr.getCheckboxStyle());
            widget.setCheckStyle(checkboxAttr.getCheckStyle());
            widget.setBorderStyles(checkboxAttr.getBorderStyle());
            widget.setFillColor(checkboxAttr.getFillColor());
            widget.setBorderColor(checkboxAttr.getBorderColor());
            widget.setColor(checkboxAttr.getColor());
            widget.setBorderWidth(checkboxAttr.getBorderWidth());
        } else {
            // Defaults give a checked tick box, solid black border of width 10, white fill and
            // black mark color.
            widget.setFieldName("");
            widget.setChecked(true);
            widget.setCheckBoxStyle(CPDFCheckboxWidget.CheckboxStyle.CHECKBOX_TICK);
            widget.setCheckStyle(CPDFWidget.CheckStyle.CK_Check);
            widget.setBorderStyles(CPDFWidget.BorderStyle.BS_Solid);
            widget.setFillColor(Color.WHITE);
            widget.setBorderColor(Color.BLACK);
            widget.setColor(Color.BLACK);
            widget.setBorderWidth(10);
        }

        // Rebuilding the appearance after every property is set makes the drawn widget match them
        // before the page view receives it.
        widget.updateAp();
        pageView.addAnnotation(widget, true);
        return true;
    }
}
