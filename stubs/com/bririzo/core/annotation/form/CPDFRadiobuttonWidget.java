// Stand-in for the absent PDF core engine: annotations are plain Java objects held by CPDFPage, not the real engine.
package com.bririzo.core.annotation.form;

import com.bririzo.core.annotation.CPDFAnnotation;

import java.awt.Graphics2D;

/** A radio button; checking it unchecks the buttons of the same field on its page. */
public class CPDFRadiobuttonWidget extends CPDFWidget {

    boolean checked;
    private CheckStyle checkStyle = CheckStyle.CK_Circle;

    @Override
    public WidgetType getWidgetType() {
        return WidgetType.Widget_RadioButton;
    }

    public boolean isChecked() {
        return checked;
    }

    public boolean setChecked(boolean checked) {
        if (!willSet(checked != this.checked)) {
            return false;
        }
        this.checked = checked;
        if (checked && getFieldName() != null) {
            for (CPDFAnnotation other : pageAnnotations()) {
                if (other != this && other instanceof CPDFRadiobuttonWidget
                        && getFieldName().equals(((CPDFRadiobuttonWidget) other).getFieldName())) {
                    ((CPDFRadiobuttonWidget) other).checked = false;
                }
            }
        }
        return true;
    }

    public boolean setCheckStyle(CheckStyle checkStyle) {
        if (willSet(checkStyle != this.checkStyle)) {
            this.checkStyle = checkStyle;
        }
        return isValid();
    }

    @Override
    protected void drawValue(Graphics2D g, float scale, float x, float y, float w, float h) {
        if (checked) {
            CPDFCheckboxWidget.drawMark(g, checkStyle, awtColor(getColor(), getAlpha()), x, y, w, h);
        }
    }
}
