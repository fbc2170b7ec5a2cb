/*
 * Keeps the default settings for checkbox form fields (checked state, checkbox and check-mark
 * styles, border style, fill, border and mark colors, and border width) and saves or loads them
 * through attributeDataFetcher under moduleName with the checkbox_ keys below. fillColor,
 * borderColor and borderWidth are not declared here and come from the CPDFWidgetAttr base, while
 * the remaining fields are local. onload and onstore touch the same eight keys, one per setting.
 */
package com.bririzo.ui.attribute.form;

import android.graphics.Color;

import com.bririzo.core.annotation.form.CPDFCheckboxWidget.CheckboxStyle;
import com.bririzo.core.annotation.form.CPDFWidget;
import com.bririzo.core.annotation.form.CPDFWidget.BorderStyle;
import com.bririzo.core.annotation.form.CPDFWidget.CheckStyle;
import com.bririzo.ui.attribute.IAttributeCallback;

public class CPDFCheckboxAttr extends CPDFWidgetAttr implements IAttributeCallback{
    /**
     * Each key is read in onload and written in onstore; renaming one leaves values already saved
     * under the old name unread.
     */
    private final String KEY_ISCHECK = "checkbox_ischecked";
    private final String KEY_STYLE = "checkbox_style";
    private final String KEY_CHECKSTYLE = "checkbox_checkstyle";
    private final String KEY_BORDERSTYLE = "checkbox_borderstyle";
    private final String KEY_FILLCOLOR = "checkbox_bgcolor";
    private final String KEY_BORDERCOLOR = "checkbox_bordercolor";
    private final String KEY_CHECKCOLOR = "checkbox_checkcolor";
    private final String KEY_BORDERWIDTH = "checkbox_borderwidth";

    /**
     * Starts false as a field, but onload sets it to true when nothing has been stored yet.
     */
    private boolean isChecked;
    private CheckboxStyle checkboxStyle = CheckboxStyle.CHECKBOX_TICK;
    private CheckStyle checkStyle = CPDFWidget.CheckStyle.CK_Check;
    private BorderStyle borderStyle = CPDFWidget.BorderStyle.BS_Solid;
    /**
     * Color of the check mark, saved under KEY_CHECKCOLOR and separate from the inherited fill and
     * border colors.
     */
    private int color = Color.BLACK;

    public CPDFCheckboxAttr(String moduleName) {
        super(moduleName, "Check Button");
    }

    public boolean isChecked() {
        return isChecked;
    }

    public void setChecked(boolean checked) {
        isChecked = checked;
    }

    public CheckboxStyle getCheckboxStyle() {
        return checkboxStyle;
    }

    public void setCheckboxStyle(CheckboxStyle checkboxStyle) {
        this.checkboxStyle = checkboxStyle;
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
        // These fallbacks define a first-time load: checked, tick style, check mark, solid border,
        // white fill, black border and mark, and border width 0.
        isChecked = attributeDataFetcher.getBooleanValue(moduleName, KEY_ISCHECK,
                true);
        // Styles are stored as their id ints and turned back into enum values with each type's
        // valueOf, so saved settings depend on those ids staying fixed.
        checkboxStyle =
                CheckboxStyle.valueOf(attributeDataFetcher.getIntValue(moduleName, KEY_STYLE,
                        CheckboxStyle.CHECKBOX_TICK.id));
        checkStyle =
                CheckStyle.valueOf(attributeDataFetcher.getIntValue(moduleName, KEY_CHECKSTYLE,
                        CPDFWidget.CheckStyle.CK_Check.id));
        borderStyle =
                BorderStyle.valueOf(attributeDataFetcher.getIntValue(moduleName, KEY_BORDERSTYLE,
                        CPDFWidget.BorderStyle.BS_Solid.id));
        fillColor =
                attributeDataFetcher.getIntValue(moduleName, KEY_FILLCOLOR, Color.WHITE);
        borderColor =
                attributeDataFetcher.getIntValue(moduleName, KEY_BORDERCOLOR, Color.BLACK);
        color = attributeDataFetcher.getIntValue(moduleName, KEY_CHECKCOLOR, Color.BLACK);
        borderWidth = attributeDataFetcher.getFloatValue(moduleName, KEY_BORDERWIDTH, 0f);
    }

    @Override
    public void onstore() {
        attributeDataFetcher.setBooleanValue(moduleName, KEY_ISCHECK, isChecked);
        attributeDataFetcher.setIntValue(moduleName, KEY_STYLE, checkboxStyle.id);
        attributeDataFetcher.setIntValue(moduleName, KEY_CHECKSTYLE, checkStyle.id);
        attributeDataFetcher.setIntValue(moduleName, KEY_BORDERSTYLE, borderStyle.id);
        attributeDataFetcher.setIntValue(moduleName, KEY_FILLCOLOR, fillColor);
        attributeDataFetcher.setIntValue(moduleName, KEY_BORDERCOLOR, borderColor);
        attributeDataFetcher.setIntValue(moduleName, KEY_CHECKCOLOR, color);
        attributeDataFetcher.setFloatValue(moduleName, KEY_BORDERWIDTH, borderWidth);
    }
}
