/*
 * Holds the appearance values given to new form widgets and the field name they get. The values
 * stay at Java defaults, 0 and null, until a subclass loads them. Subclasses read and write the
 * protected fields directly, while other code goes through the getters and setters.
 */
package com.bririzo.ui.attribute.form;

import com.bririzo.ui.attribute.CPDFAnnotAttrBase;

/**
 * Values shared by the form field attributes. Subclasses persist the ones they use.
 */
public abstract class CPDFWidgetAttr extends CPDFAnnotAttrBase {
    /**
     * Set once by the constructor; no setter changes it.
     */
    private String fieldName;
    /**
     * Colour fields hold ints such as the android.graphics.Color values the subclasses load by
     * default.
     */
    protected int fillColor;
    protected int borderColor;
    protected float borderWidth;
    protected String fontName;
    /**
     * Nothing here checks that fontName is a known font or that fontSize is positive.
     */
    protected float fontSize;
    protected int fontColor;

    /**
     * @param fieldName Field name given to new widgets of this kind.
     */
    protected CPDFWidgetAttr(String moduleName, String fieldName) {
        super(moduleName);
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public int getFillColor() {
        return fillColor;
    }

    public void setFillColor(int fillColor) {
        this.fillColor = fillColor;
    }

    public int getBorderColor() {
        return borderColor;
    }

    public void setBorderColor(int borderColor) {
        this.borderColor = borderColor;
    }

    public float getBorderWidth() {
        return borderWidth;
    }

    public void setBorderWidth(float borderWidth) {
        this.borderWidth = borderWidth;
    }

    public String getFontName() {
        return fontName;
    }

    public void setFontName(String fontName) {
        this.fontName = fontName;
    }

    public float getFontSize() {
        return fontSize;
    }

    public void setFontSize(float fontSize) {
        this.fontSize = fontSize;
    }

    public int getFontColor() {
        return fontColor;
    }

    public void setFontColor(int fontColor) {
        this.fontColor = fontColor;
    }
}
