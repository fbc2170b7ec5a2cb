package com.bririzo.ui.attribute;

import android.text.TextUtils;

import com.bririzo.core.annotation.CPDFBorderStyle;
import com.bririzo.core.annotation.CPDFFreetextAnnotation;
import com.bririzo.core.annotation.CPDFTextAttribute;

/**
 * This class represents the attributes of Freetext annotation.
 *
 */
public class CPDFFreetextAttr extends CPDFAnnotAttrBase implements IAttributeCallback {
    private CPDFTextAttribute textAttribute;
    private CPDFFreetextAnnotation.Alignment alignment;
    private int alpha = 255;
    private CPDFBorderStyle borderStyle;

    CPDFFreetextAttr(String moduleName) {
        super(moduleName);
    }

    /**
     * Get alpha attribute value of annotation.
     *
     * @return Alpha value (range from 0 to 255, where 0 represents completely transparent and 255
     * represents completely opaque).
     */
    public int getAlpha() {
        return alpha;
    }

    /**
     * Set alpha value for annotation.
     *
     * @param alpha Alpha value (range from 0 to 255, where 0 represents completely transparent and
     *              255 represents completely opaque).
     */
    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    /**
     * Get the instance object of this annotation text attribute value. Please note that this method
     * returns a copy of the internal attribute, and any modifications to its contents will not affect
     * the attribute inside the object.
     *
     * @return The value of the text attribute.
     */
    public CPDFTextAttribute getTextAttribute() {
        // Returns a clone, so callers cannot change the stored attribute through it. It is null
        // until onload has created one.
        if (textAttribute != null) {
            return textAttribute.clone();
        }
        return null;
    }

    /**
     * Set the text attribute object for the freetext annotation.
     *
     * @param textAttribute The text attributes for annotation.
     */
    public void setTextAttribute(CPDFTextAttribute textAttribute) {
        // Copies font size, color and font name into the object built by onload rather than
        // keeping the caller's instance, so later edits to the argument have no effect. onload
        // must have run first.
        this.textAttribute.setFontSize(textAttribute.getFontSize());
        this.textAttribute.setColor(textAttribute.getColor());
        this.textAttribute.setFontName(textAttribute.getFontName());
    }

    /**
     * Get the alignment type of freetext annotation.
     *
     * @return Text aligment type.
     */
    public CPDFFreetextAnnotation.Alignment getAlignment() {
        return alignment;
    }

    /**
     * Set the alignment type of the freetext annotation.
     *
     * @param alignment Text alignment.
     */
    public void setAlignment(CPDFFreetextAnnotation.Alignment alignment) {
        this.alignment = alignment;
    }

    /**
     * Get this freetext annotation border style attribute.
     *
     * @return The value of the border style.
     */
    public CPDFBorderStyle getBorderStyle() {
        return borderStyle;
    }

    /**
     * Set the border style object for the freetext annotation.
     *
     * @param borderStyle The border style for annotations.
     */
    public void setBorderStyle(CPDFBorderStyle borderStyle) {
        this.borderStyle = borderStyle;
    }

    @Override
    public void onload() {
        // Every field is read under this module's freetext_ keys. Absent keys fall back to
        // Helvetica plain, size 40, color 0xffdd2c00, alignment id 0, alpha 255, border style id
        // 0, width 10 and dash "8,8".
        String textAttributeFontName = attributeDataFetcher.getString(this.moduleName, "freetext_fontname",
                CPDFTextAttribute.FontNameHelper.obtainFontName(CPDFTextAttribute.FontNameHelper.FontType.Helvetica, false, false));
        float textAttributeFontSize = attributeDataFetcher.getFloatValue(this.moduleName, "freetext_fontsize", 40);
        int textAttributeColor = attributeDataFetcher.getIntValue(this.moduleName, "freetext_color", 0xffdd2c00);
        textAttribute = new CPDFTextAttribute(textAttributeFontName, textAttributeFontSize, textAttributeColor);

        alignment = CPDFFreetextAnnotation.Alignment.valueOf(attributeDataFetcher.getIntValue(this.moduleName, "freetext_alignment", 0));
        alpha = attributeDataFetcher.getIntValue(this.moduleName, "freetext_alpha", 255);

        int style = attributeDataFetcher.getIntValue(this.moduleName, "freetext_bs_id", 0);
        float borderWidth = attributeDataFetcher.getFloatValue(this.moduleName, "freetext_bs_borderWidth", 10);
        borderStyle = new CPDFBorderStyle();
        borderStyle.setStyle(CPDFBorderStyle.Style.valueOf(style));
        borderStyle.setBorderWidth(borderWidth);
        // The dash is stored as comma-separated floats, so "8,8" becomes {8f, 8f}. setDashArr runs
        // only after every entry parses, so a malformed string leaves the new border style's dash
        // untouched rather than partly filled.
        String dashText = attributeDataFetcher.getString(this.moduleName, "freetext_bs_dash", "8,8");
        try {
            if (!TextUtils.isEmpty(dashText)) {
                String[] dashsText = dashText.split(",");
                float[] dash = new float[dashsText.length];
                for (int i = 0; i < dash.length; i++) {
                    dash[i] = Float.valueOf(dashsText[i]);
                }
                borderStyle.setDashArr(dash);
            }

        } catch (NumberFormatException e) {
            // Malformed dash values are ignored.
        }
    }

    /**
     * Writes under the same keys onload reads, so the two lists must change together. Alignment
     * and border style are stored by id, which valueOf maps back to the enum on load. Border keys
     * are written only when a border style exists; otherwise the previously stored values stay.
     */
    @Override
    public void onstore() {
        attributeDataFetcher.setString(this.moduleName, "freetext_fontname", textAttribute.getFontName());
        attributeDataFetcher.setFloatValue(this.moduleName, "freetext_fontsize", textAttribute.getFontSize());
        attributeDataFetcher.setIntValue(this.moduleName, "freetext_color", textAttribute.getColor());

        attributeDataFetcher.setIntValue(this.moduleName, "freetext_alignment", alignment.id);
        attributeDataFetcher.setIntValue(this.moduleName, "freetext_alpha", alpha);
        if (borderStyle != null) {
            attributeDataFetcher.setIntValue(this.moduleName, "freetext_bs_id", borderStyle.getStyle().id);
            attributeDataFetcher.setFloatValue(this.moduleName, "freetext_bs_borderWidth", borderStyle.getBorderWidth());
            float[] dash = borderStyle.getDashArr();
            // Comma-joined with no trailing separator. Float formatting gives "8.0,8.0", which
            // Float.valueOf reads back as the same values.
            StringBuilder dashBuilder = new StringBuilder();
            for (int i = 0, length = dash.length; i < length; i++) {
                if (i != 0) {
                    dashBuilder.append(",");
                }
                dashBuilder.append(dash[i]);
            }
            attributeDataFetcher.setString(this.moduleName, "freetext_bs_dash", dashBuilder.toString());
        }
    }
}
