package com.bririzo.ui.attribute;

import com.bririzo.core.annotation.CPDFFreetextAnnotation;
import com.bririzo.core.annotation.CPDFTextAttribute;

/**
  This class represents the attributes properties of mark for redaction annotation.
 */
public class CPDFRedactionAttr extends CPDFAnnotAttrBase implements IAttributeCallback {
    private CPDFTextAttribute textAttribute;
    private CPDFFreetextAnnotation.Alignment alignment;
    /**
     * Both colors stay 0 until onload assigns them.
     */
    private int fillColor;
    private int outlineColor;

    CPDFRedactionAttr(String moduleName) {
        super(moduleName);
    }

    /**
     * Get the instance object of this annotation text attribute value. Please note that this method
     * returns a copy of the internal attribute, and any modifications to its contents will not affect
     * the attribute inside the object.
     *
     * @return The value of the text attribute.
     */
    public CPDFTextAttribute getTextAttribute() {
        // Returns a clone, so edits by the caller do not reach the stored attribute. onload must
        // have run first.
        return textAttribute.clone();
    }

    /**
     * Set the text attribute object for the redaction annotation.
     *
     * @param textAttribute The text attributes for annotation.
     */
    public void setTextAttribute(CPDFTextAttribute textAttribute) {
        // Copies the three fields into the object built by onload instead of keeping the caller's
        // instance. onload must have run first.
        this.textAttribute.setFontSize(textAttribute.getFontSize());
        this.textAttribute.setColor(textAttribute.getColor());
        this.textAttribute.setFontName(textAttribute.getFontName());
    }

    /**
     * Get the alignment type of the overlay text for redaction annotation.
     *
     * @return Text aligment type.
     */
    public CPDFFreetextAnnotation.Alignment getAlignment() {
        return alignment;
    }

    /**
     * Set the alignment type of the overlay text for the redaction annotation.
     *
     * @param alignment Text alignment.
     */
    public void setAlignment(CPDFFreetextAnnotation.Alignment alignment) {
        this.alignment = alignment;
    }

    /**
     * Get the color attribute of the annotation interior.
     *
     * @return Eight bits each for alpha, red, green, and blue arranged as AARRGGBB.
     */
    public int getFillColor() {
        return fillColor;
    }

    /**
     * Set the color attribute of the annotation interior.
     *
     * @param fillColor Eight bits each for alpha, red, green, and blue arranged as AARRGGBB.
     */
    public void setFillColor(int fillColor) {
        this.fillColor = fillColor;
    }

    /**
     * Get border stroke color.
     *
     * @return Eight bits each for alpha, red, green, and blue arranged as AARRGGBB.
     */
    public int getOutlineColor() {
        return outlineColor;
    }

    /**
     * Set border stroke color.
     *
     * @param outlineColor Eight bits each for alpha, red, green, and blue arranged as AARRGGBB.
     */
    public void setOutlineColor(int outlineColor) {
        this.outlineColor = outlineColor;
    }

    /**
     * Reads from this module's redact_ keys. Absent keys fall back to Helvetica plain, size 12,
     * opaque black text, alignment id 0, an opaque black fill and an opaque red outline.
     */
    @Override
    public void onload() {
        String textAttributeFontName = attributeDataFetcher.getString(this.moduleName, "redact_fontname",
                CPDFTextAttribute.FontNameHelper.obtainFontName(CPDFTextAttribute.FontNameHelper.FontType.Helvetica, false, false));
        float textAttributeFontSize = attributeDataFetcher.getFloatValue(this.moduleName, "redact_fontsize", 12f);
        int textAttributeColor = attributeDataFetcher.getIntValue(this.moduleName, "redact_color", 0xff000000);
        textAttribute = new CPDFTextAttribute(textAttributeFontName, textAttributeFontSize, textAttributeColor);

        alignment = CPDFFreetextAnnotation.Alignment.valueOf(attributeDataFetcher.getIntValue(this.moduleName, "redact_alignment", 0));

        fillColor = attributeDataFetcher.getIntValue(this.moduleName, "redact_fill_color", 0xff000000);
        outlineColor = attributeDataFetcher.getIntValue(this.moduleName, "redact_outline_color", 0xffff0000);
    }

    /**
     * Keys mirror those in onload and must change with them. Alignment is stored by id, which
     * valueOf maps back to the enum on load.
     */
    @Override
    public void onstore() {
        attributeDataFetcher.setString(this.moduleName, "redact_fontname", textAttribute.getFontName());
        attributeDataFetcher.setFloatValue(this.moduleName, "redact_fontsize", textAttribute.getFontSize());
        attributeDataFetcher.setIntValue(this.moduleName, "redact_color", textAttribute.getColor());

        attributeDataFetcher.setIntValue(this.moduleName, "redact_alignment", alignment.id);
        attributeDataFetcher.setIntValue(this.moduleName, "redact_fill_color", fillColor);
        attributeDataFetcher.setIntValue(this.moduleName, "redact_outline_color", outlineColor);
    }
}
