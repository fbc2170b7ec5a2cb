/*
 * Keeps the default text settings for the editor: a text attribute with font name, size and
 * colour, plus alignment and alpha, all held under "editor_text_" keys. onload must run before
 * setTextAttribute or onstore, since both use the text attribute and alignment that onload creates
 * and would hit a null field otherwise.
 */
package com.bririzo.ui.attribute;

import com.bririzo.core.annotation.CPDFTextAttribute;
import com.bririzo.core.edit.CPDFEditTextArea;

public class CPDFEditorTextAttr extends CPDFAnnotAttrBase implements IAttributeCallback {
    private int alpha = 255;

    /**
     * Null until onload builds it from stored or default font name, size and colour.
     */
    private CPDFTextAttribute textAttribute;
    private CPDFEditTextArea.PDFEditAlignType alignment;

    CPDFEditorTextAttr(String moduleName) {
        super(moduleName);
    }

    public int getAlpha() {
        return alpha;
    }

    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    public CPDFTextAttribute getTextAttribute() {
        // Hands out a copy so callers can change it freely without altering the stored defaults
        // until they pass it back through setTextAttribute.
        return textAttribute != null ? textAttribute.clone() : null;
    }

    /**
     * Copies font size, colour and font name into the object onload created, keeping that instance
     * instead of taking the caller's.
     */
    public void setTextAttribute(CPDFTextAttribute textAttribute) {
        this.textAttribute.setFontSize( textAttribute.getFontSize() );
        this.textAttribute.setColor( textAttribute.getColor() );
        this.textAttribute.setFontName( textAttribute.getFontName() );
    }

    public CPDFEditTextArea.PDFEditAlignType getAlignment() {
        return alignment;
    }

    public void setAlignment(CPDFEditTextArea.PDFEditAlignType alignment) {
        this.alignment = alignment;
    }

    @Override
    public void onload() {
        // Default font is plain Helvetica: neither bold nor italic.
        String defFontName = CPDFTextAttribute.FontNameHelper.obtainFontName(CPDFTextAttribute.FontNameHelper.FontType.Helvetica, false, false);
        String fontName = this.attributeDataFetcher.getString(moduleName, "editor_text_font_name", defFontName);
        float fontSize = this.attributeDataFetcher.getFloatValue(moduleName, "editor_text_font_size", 20.0F);
        int color = this.attributeDataFetcher.getIntValue(moduleName, "editor_text_color", 0xFF000000);
        textAttribute = new CPDFTextAttribute(fontName, fontSize, color);
        int alignValue = this.attributeDataFetcher.getIntValue(moduleName, "editor_text_alignment", CPDFEditTextArea.PDFEditAlignType.PDFEditAlignLeft.type);
        // The stored int goes back through valueof; the default is the left-align type's own
        // value.
        alignment = CPDFEditTextArea.PDFEditAlignType.valueof(alignValue);
        alpha = this.attributeDataFetcher.getIntValue(moduleName, "editor_text_alpha", 255);
    }

    @Override
    public void onstore() {
        // Saves the font fields, the alignment's type value and alpha, which onload reads back.
        this.attributeDataFetcher.setString(moduleName, "editor_text_font_name", textAttribute.getFontName());
        this.attributeDataFetcher.setFloatValue(moduleName, "editor_text_font_size", textAttribute.getFontSize());
        this.attributeDataFetcher.setIntValue(moduleName, "editor_text_color", textAttribute.getColor());
        this.attributeDataFetcher.setIntValue(moduleName, "editor_text_alignment", alignment.type);
        this.attributeDataFetcher.setIntValue(moduleName, "editor_text_alpha", alpha);
    }
}
