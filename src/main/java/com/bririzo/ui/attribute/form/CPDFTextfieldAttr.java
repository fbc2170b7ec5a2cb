/*
 * Holds the style settings for text-field form widgets and saves them to and loads them from
 * attributeDataFetcher, keyed by moduleName plus one fixed key per setting. onload reads every
 * setting and falls back to a built-in default when nothing is stored. onstore writes the same set
 * under the same keys, so the two methods must change together. Between those calls the setters
 * change only this object's fields. Font name, size and color live in inherited fields, which
 * setTextAttribute and the font overrides also reach.
 */
package com.bririzo.ui.attribute.form;

import com.bririzo.core.annotation.CPDFTextAlignment;
import com.bririzo.core.annotation.CPDFTextAttribute;
import com.bririzo.core.annotation.form.CPDFTextWidget;
import com.bririzo.core.annotation.form.CPDFWidget;
import com.bririzo.ui.attribute.IAttributeCallback;

public class CPDFTextfieldAttr extends CPDFWidgetAttr implements IAttributeCallback {
    /**
     * Storage keys: each one is paired with one read in onload and one write in onstore. Renaming
     * a key makes values stored under the old name unreachable, so onload falls back to the
     * default.
     */
    private final String KEY_FILLCOLOR = "textfield_bgcolor";
    private final String KEY_BORDERCOLOR = "textfield_bordercolor";
    private final String KEY_BORDERWIDTH = "textfield_borderwidth";
    private final String KEY_BORDERSTYLE = "textfield_borderstyle";
    private final String KEY_FONTSIZE = "textfield_fontsize";
    private final String KEY_FONTCOLOR = "textfield_fontcolor";
    private final String KEY_FONTNAME = "textfield_fontname";
    private final String KEY_SPECIAL = "textfiled_special_";
    private final String KEY_ALIGNMENT = "textfield_alignment_";
    private final String KEY_PASSWORD = "textfield_ispassword_";
    private final String KEY_MULTILINE = "textfield_ismultiline_";

    private boolean isMultiline;
    private boolean isPassword;
    /**
     * Null until onload or the setter runs, and the same holds for textFiledSpecial; onstore reads
     * its id, so calling onstore before either throws NullPointerException.
     */
    private CPDFTextAlignment textAlignment;
    private CPDFTextWidget.TextFiledSpecial textFiledSpecial;

    /**
     * Starts as BS_Beveled, but onload replaces it with the stored style, or with BS_Solid when
     * none is stored.
     */
    private CPDFWidget.BorderStyle borderStyle = CPDFWidget.BorderStyle.BS_Beveled;

    public CPDFTextfieldAttr(String moduleName) {
        super(moduleName, "Text Field");
    }

    public boolean isMultiline() {
        return isMultiline;
    }

    public void setMultiline(boolean multiline) {
        isMultiline = multiline;
    }

    public boolean isPassword() {
        return isPassword;
    }

    public void setPassword(boolean password) {
        isPassword = password;
    }

    public CPDFTextAlignment getTextAlignment() {
        return textAlignment;
    }

    public void setTextAlignment(CPDFTextAlignment textAlignment) {
        this.textAlignment = textAlignment;
    }

    public CPDFTextWidget.TextFiledSpecial getTextFiledSpecial() {
        return textFiledSpecial;
    }

    public void setTextFiledSpecial(CPDFTextWidget.TextFiledSpecial textFiledSpecial) {
        this.textFiledSpecial = textFiledSpecial;
    }

    public CPDFWidget.BorderStyle getBorderStyle() {
        return borderStyle;
    }

    public void setBorderStyle(CPDFWidget.BorderStyle borderStyle) {
        this.borderStyle = borderStyle;
    }

    /**
     * The font overrides add no behavior; each passes straight through to the inherited accessor.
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
    public void setFontColor(int color) {
        super.setFontColor(color);
    }

    /**
     * Copies font size, name and color from a text attribute into the inherited fields in one step
     * and leaves fill, border and text-field options untouched; a null argument throws
     * NullPointerException.
     */
    public void setTextAttribute(CPDFTextAttribute textAttribute) {
        fontSize = textAttribute.getFontSize();
        fontName = textAttribute.getFontName();
        fontColor = textAttribute.getColor();
    }

    @Override
    public void onload() {
        isMultiline = attributeDataFetcher.getBooleanValue(moduleName, KEY_MULTILINE,false);
        isPassword = attributeDataFetcher.getBooleanValue(moduleName, KEY_PASSWORD,false);
        fontName = attributeDataFetcher.getString(moduleName, KEY_FONTNAME,"Helvetica");
        fontSize = attributeDataFetcher.getFloatValue(moduleName, KEY_FONTSIZE, 12);
        fillColor = attributeDataFetcher.getIntValue(moduleName, KEY_FILLCOLOR, 0xFFFFFFFF);
        borderColor = attributeDataFetcher.getIntValue(moduleName, KEY_BORDERCOLOR, 0xff000000);
        fontColor = attributeDataFetcher.getIntValue(moduleName, KEY_FONTCOLOR, 0xff000000);
        // Enum settings are stored as their int id and turned back with valueOf; the defaults are
        // left alignment, a normal field and a solid border.
        textAlignment = CPDFTextAlignment.valueOf(attributeDataFetcher.getIntValue(moduleName, KEY_ALIGNMENT, CPDFTextAlignment.ALIGNMENT_LEFT.id));
        textFiledSpecial = CPDFTextWidget.TextFiledSpecial.valueOf(attributeDataFetcher.getIntValue(moduleName, KEY_SPECIAL, CPDFTextWidget.TextFiledSpecial.TextField_Normal.id));
        borderStyle = CPDFWidget.BorderStyle.valueOf(attributeDataFetcher.getIntValue(moduleName, KEY_BORDERSTYLE, CPDFWidget.BorderStyle.BS_Solid.id));
        // Border width defaults to 0 when no width has been stored.
        borderWidth = attributeDataFetcher.getFloatValue(moduleName, KEY_BORDERWIDTH,0);
    }

    @Override
    public void onstore() {
        attributeDataFetcher.setBooleanValue(moduleName, KEY_MULTILINE,isMultiline);
        attributeDataFetcher.setBooleanValue(moduleName, KEY_PASSWORD,isPassword);
        attributeDataFetcher.setString(moduleName, KEY_FONTNAME, fontName);
        attributeDataFetcher.setFloatValue(moduleName, KEY_FONTSIZE, fontSize);
        attributeDataFetcher.setIntValue(moduleName, KEY_FILLCOLOR, fillColor);
        attributeDataFetcher.setIntValue(moduleName, KEY_BORDERCOLOR, borderColor);
        attributeDataFetcher.setIntValue(moduleName, KEY_FONTCOLOR, fontColor);
        // Enum fields are written as their id, the form that onload reads back with valueOf, so
        // each must be non-null here.
        attributeDataFetcher.setIntValue(moduleName, KEY_ALIGNMENT, textAlignment.id);
        attributeDataFetcher.setIntValue(moduleName, KEY_SPECIAL, textFiledSpecial.id);
        attributeDataFetcher.setIntValue(moduleName, KEY_BORDERSTYLE, borderStyle.id);
        attributeDataFetcher.setFloatValue(moduleName, KEY_BORDERWIDTH,borderWidth);
    }

}
