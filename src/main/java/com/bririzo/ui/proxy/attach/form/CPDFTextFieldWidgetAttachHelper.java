/*
 * Creates a text field form widget on the page from the rectangle the parent helper supplies.
 * onInit runs the parent's setup and caches the text field attributes. onCreateWidget adds and
 * checks the widget, sets its rect, then copies font, layout, color and border values from those
 * attributes or from defaults. It then rebuilds the appearance and adds the widget to the page
 * view.
 */
package com.bririzo.ui.proxy.attach.form;

import android.graphics.Color;
import android.graphics.RectF;

import com.bririzo.core.annotation.CPDFTextAlignment;
import com.bririzo.core.annotation.form.CPDFTextWidget;
import com.bririzo.core.annotation.form.CPDFWidget;
import com.bririzo.ui.attribute.form.CPDFTextfieldAttr;
import com.bririzo.ui.reader.CPDFPageView;
import com.bririzo.ui.reader.CPDFReaderView;

public class CPDFTextFieldWidgetAttachHelper extends CPDFWidgetAttachHelper {

    /**
     * Null when onInit has not run or no attribute was returned, which selects the default branch
     * below.
     */
    protected CPDFTextfieldAttr textfieldAttr;

    public CPDFTextFieldWidgetAttachHelper() {
    }

    @Override
    public void onInit(CPDFReaderView readerView, CPDFPageView pageView) {
        super.onInit(readerView, pageView);
        textfieldAttr = readerAttribute.getAnnotAttribute().getTextfieldAttr();
    }

    @Override
    protected boolean onCreateWidget() {
        // A null or invalid widget from the page ends creation with false.
        CPDFTextWidget widget = (CPDFTextWidget) tpdfPage.addFormWidget(CPDFWidget.WidgetType.Widget_TextField);
        if (widget == null || !widget.isValid()) {
            return false;
        }
        // A null rectangle from the parent also returns false.
        RectF rectF = getRectF();
        if(rectF == null){
            return false;
        }
        widget.setRect(rectF);

        if(textfieldAttr != null) {
            widget.setFieldName(textfieldAttr.getFieldName());
            // The font name is copied as given, with no fallback for an empty value.
            widget.setFontName(textfieldAttr.getFontName());
            widget.setFontSize(textfieldAttr.getFontSize());
            widget.setMultiLine(textfieldAttr.isMultiline());
            widget.setFontColor(textfieldAttr.getFontColor());
            widget.setFillColor(textfieldAttr.getFillColor());
            widget.setBorderColor(textfieldAttr.getBorderColor());
            widget.setTextAlignment(textfieldAttr.getTextAlignment());
            // The special setting is a boolean here: it is true only when the attribute is
            // TextField_Date, and any other special value turns it off.
            widget.setTextFieldSpecial(textfieldAttr.getTextFiledSpecial() == CPDFTextWidget.TextFiledSpecial.TextField_Date);
            widget.setBorderWidth(textfieldAttr.getBorderWidth());
            widget.setBorderStyles(textfieldAttr.getBorderStyle());
        } else {
            // Defaults: single-line, left-aligned Helvetica 12 in black, white fill, solid black
            // border of width 0, no special format.
            widget.setFieldName("");
            widget.setFontName("Helvetica");
            widget.setFontSize(12);
            widget.setMultiLine(false);
            widget.setFontColor(Color.BLACK);
            widget.setFillColor(Color.WHITE);
            widget.setBorderColor(Color.BLACK);
            widget.setTextAlignment(CPDFTextAlignment.ALIGNMENT_LEFT);
            widget.setTextFieldSpecial(false);
            widget.setBorderWidth(0);
            widget.setBorderStyles(CPDFWidget.BorderStyle.BS_Solid);
        }
        // The appearance is rebuilt after all properties so the drawn field matches them.
        widget.updateAp();
        pageView.addAnnotation(widget, true);
        return true;
    }
}
