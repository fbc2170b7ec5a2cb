/*
 * Holds the default look of push-button form fields (fill and border colors, border width and
 * style, caption text, and font name, size and color) and persists it through attributeDataFetcher
 * under moduleName with pushbutton_ keys. The colors, border width and font fields belong to the
 * CPDFWidgetAttr base; this class adds the border style and caption and loads or stores all eight
 * values together in onload and onstore.
 */
package com.bririzo.ui.attribute.form;

import android.graphics.Color;

import com.bririzo.core.annotation.form.CPDFWidget;
import com.bririzo.core.annotation.form.CPDFWidget.BorderStyle;
import com.bririzo.ui.attribute.IAttributeCallback;

public class CPDFPushButtonAttr extends CPDFWidgetAttr implements IAttributeCallback {
    private final String KEY_FILLCOLOR = "pushbutton_bgcolor";
    private final String KEY_BORDERCOLOR = "pushbutton_bordercolor";
    private final String KEY_BORDERWIDTH = "pushbutton_borderwidth";
    private final String KEY_BORDERSTYLE = "pushbutton_borderstyle";
    private final String KEY_FONTSIZE = "pushbutton_fontsize";
    private final String KEY_FONTCOLOR = "pushbutton_fontcolor";
    private final String KEY_FONTNAME = "pushbutton_fontname";
    private final String KEY_BUTTONTITLE = "pushbutton_buttontitle";

    /**
     * The field starts as beveled, but onload falls back to solid when no style is stored, so a
     * first load changes the border style to BS_Solid.
     */
    private BorderStyle borderStyle = BorderStyle.BS_Beveled;
    /**
     * Caption value saved under KEY_BUTTONTITLE; both this initializer and onload's fallback use
     * "Push Button".
     */
    private String buttonTitle = "Push Button";


    public CPDFPushButtonAttr(String moduleName) {
        super(moduleName, "Push Button");
    }

    public BorderStyle getBorderStyle() {
        return borderStyle;
    }

    public void setBorderStyle(BorderStyle borderStyle) {
        this.borderStyle = borderStyle;
    }

    public String getButtonTitle() {
        return buttonTitle;
    }

    public void setButtonTitle(String buttonTitle) {
        this.buttonTitle = buttonTitle;
    }

    /**
     * The font accessors delegate to the base class unchanged; the values they reach are the ones
     * onload and onstore persist under the font keys.
     */
    @Override
    public String getFontName() {
        return super.getFontName();
    }

    @Override
    public void setFontName(String fontName) {
        super.setFontName(fontName);
    }

    @Override
    public float getFontSize() {
        return super.getFontSize();
    }

    @Override
    public void setFontSize(float fontSize) {
        super.setFontSize(fontSize);
    }

    @Override
    public int getFontColor() {
        return super.getFontColor();
    }

    @Override
    public void setFontColor(int fontColor) {
        super.setFontColor(fontColor);
    }

    @Override
    public void onload() {
        fillColor =
                attributeDataFetcher.getIntValue(moduleName, KEY_FILLCOLOR, Color.WHITE);
        borderColor =
                attributeDataFetcher.getIntValue(moduleName, KEY_BORDERCOLOR, Color.BLACK);
        borderWidth = attributeDataFetcher.getFloatValue(moduleName, KEY_BORDERWIDTH, 0f);
        // Stored as the enum id and decoded with BorderStyle.valueOf.
        borderStyle =
                BorderStyle.valueOf(attributeDataFetcher.getIntValue(moduleName, KEY_BORDERSTYLE,
                        CPDFWidget.BorderStyle.BS_Solid.id));
        buttonTitle =
                attributeDataFetcher.getString(moduleName, KEY_BUTTONTITLE, "Push Button");
        // Font fallbacks for a first load are Helvetica at size 12 with black text.
        fontName =
                attributeDataFetcher.getString(moduleName, KEY_FONTNAME, "Helvetica");
        fontSize = attributeDataFetcher.getFloatValue(moduleName, KEY_FONTSIZE, 12f);
        fontColor =
                attributeDataFetcher.getIntValue(moduleName, KEY_FONTCOLOR, Color.BLACK);
    }

    @Override
    public void onstore() {
        attributeDataFetcher.setIntValue(moduleName, KEY_FILLCOLOR, fillColor);
        attributeDataFetcher.setIntValue(moduleName, KEY_BORDERCOLOR, borderColor);
        attributeDataFetcher.setFloatValue(moduleName, KEY_BORDERWIDTH, borderWidth);
        // borderStyle must be non-null here because its id is read directly.
        attributeDataFetcher.setIntValue(moduleName, KEY_BORDERSTYLE, borderStyle.id);
        attributeDataFetcher.setString(moduleName, KEY_FONTNAME, fontName);
        attributeDataFetcher.setString(moduleName, KEY_BUTTONTITLE, buttonTitle);
        attributeDataFetcher.setFloatValue(moduleName, KEY_FONTSIZE, fontSize);
        attributeDataFetcher.setIntValue(moduleName, KEY_FONTCOLOR, fontColor);
    }

}
