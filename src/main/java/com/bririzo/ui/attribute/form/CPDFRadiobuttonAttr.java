/*
 * Keeps the default settings for radio-button form fields (checked state, check style, border
 * style, mark color, and the inherited fill color, border color and width) and persists them
 * through attributeDataFetcher under moduleName with radiobutton_ keys. onload and onstore use the
 * same seven keys, one per setting.
 */
package com.bririzo.ui.attribute.form;

import android.graphics.Color;

import com.bririzo.core.annotation.form.CPDFWidget.BorderStyle;
import com.bririzo.core.annotation.form.CPDFWidget.CheckStyle;
import com.bririzo.ui.attribute.IAttributeCallback;

public class CPDFRadiobuttonAttr extends CPDFWidgetAttr implements IAttributeCallback {
    private final String KEY_FILLCOLOR = "radiobutton_bgcolor";
    private final String KEY_BORDERCOLOR = "radiobutton_bordercolor";
    private final String KEY_BORDERWIDTH = "radiobutton_borderwidth";
    private final String KEY_BORDERSTYLE = "radiobutton_borderstyle";
    private final String KEY_ISCHECK = "radiobutton_ischecked";
    private final String KEY_CHECKSTYLE = "radiobutton_checkstyle";
    private final String KEY_CHECKCOLOR = "radiobutton_checkcolor";


    /**
     * False as a field; onload turns it true when no value has been saved.
     */
    private boolean isChecked;
    /**
     * Defaults to a circular mark, where the checkbox attribute defaults to a check mark.
     */
    private CheckStyle checkStyle = CheckStyle.CK_Circle;
    private BorderStyle borderStyle = BorderStyle.BS_Solid;

    private int color = Color.BLACK;

    public CPDFRadiobuttonAttr(String moduleName) {
        super(moduleName, "Radio Button");
    }

    public boolean isChecked() {
        return isChecked;
    }

    public void setChecked(boolean checked) {
        isChecked = checked;
    }

    public CheckStyle getCheckStyle() {
        return checkStyle;
    }

    public void setCheckStyle(CheckStyle checkStyle) {
        this.checkStyle = checkStyle;
    }

    public BorderStyle getBorderStyle() {
        return borderStyle;
    }

    public void setBorderStyle(BorderStyle borderStyle) {
        this.borderStyle = borderStyle;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    @Override
    public void onload() {
        isChecked = attributeDataFetcher.getBooleanValue(moduleName, KEY_ISCHECK,
                true);
        checkStyle =
                CheckStyle.valueOf(attributeDataFetcher.getIntValue(moduleName, KEY_CHECKSTYLE,
                        CheckStyle.CK_Circle.id));
        // Styles are saved as their ids and decoded with each enum's valueOf.
        borderStyle =
                BorderStyle.valueOf(attributeDataFetcher.getIntValue(moduleName, KEY_BORDERSTYLE,
                        BorderStyle.BS_Solid.id));
        fillColor =
                attributeDataFetcher.getIntValue(moduleName, KEY_FILLCOLOR, Color.WHITE);
        borderColor =
                attributeDataFetcher.getIntValue(moduleName, KEY_BORDERCOLOR, Color.BLACK);
        // The fallback is the current color field rather than a constant, so a color set before
        // the first onload survives when nothing is stored; otherwise it stays black.
        color =
                attributeDataFetcher.getIntValue(moduleName, KEY_CHECKCOLOR, color);
        // Radio buttons fall back to a border width of 2, whereas the checkbox, push-button and
        // signature attributes fall back to 0.
        borderWidth = attributeDataFetcher.getFloatValue(moduleName, KEY_BORDERWIDTH, 2f);
    }

    @Override
    public void onstore() {
        attributeDataFetcher.setBooleanValue(moduleName, KEY_ISCHECK, isChecked);
        attributeDataFetcher.setIntValue(moduleName, KEY_CHECKSTYLE, checkStyle.id);
        attributeDataFetcher.setIntValue(moduleName, KEY_BORDERSTYLE, borderStyle.id);
        attributeDataFetcher.setIntValue(moduleName, KEY_FILLCOLOR, fillColor);
        attributeDataFetcher.setIntValue(moduleName, KEY_BORDERCOLOR, borderColor);
        attributeDataFetcher.setIntValue(moduleName, KEY_CHECKCOLOR, color);
        attributeDataFetcher.setFloatValue(moduleName, KEY_BORDERWIDTH, borderWidth);
    }

}
