/*
 * Holds the default look of square annotations (border and fill colors with separate alpha values,
 * border width, border effect and dash style) and moves it to and from attributeDataFetcher under
 * moduleName with "square_" keys. onload replaces every field from storage, falling back to
 * built-in defaults where nothing is saved, and onstore writes the fields back under the same
 * keys. The border width lives both in borderWidth and in the optional borderStyle; the width
 * accessors keep the two in step and prefer the style's value once a style is set.
 */
package com.bririzo.ui.attribute;

import android.text.TextUtils;

import com.bririzo.core.annotation.CPDFAnnotation.BorderEffectIntensity;
import com.bririzo.core.annotation.CPDFAnnotation.CPDFBorderEffectType;
import com.bririzo.core.annotation.CPDFBorderStyle;

public class CPDFSquareAttr extends CPDFAnnotAttrBase implements IAttributeCallback{
    /**
     * Opacity is kept apart from the color ints in borderAlpha and bgAlpha; the fill defaults to
     * alpha 0 while the border defaults to 255.
     */
    private int borderColor = 0xFFDD2C00;
    private int borderAlpha = 255;
    private int bgColor = 0xFFDD2C00;
    private int bgAlpha = 0;
    private float borderWidth = 2f;
    /**
     * Null until onload or setBorderStyle runs; while null, borderWidth alone supplies the width
     * and onstore skips the square_bs_ keys.
     */
    private CPDFBorderStyle borderStyle;
    private CPDFBorderEffectType effectType = CPDFBorderEffectType.CPDFBorderEffectTypeSolid;
    private BorderEffectIntensity effectIntensity = BorderEffectIntensity.INTENSITY_ZERO;

    CPDFSquareAttr(String moduleName) {
        super(moduleName);
    }

    public void setEffectType (CPDFBorderEffectType effectType) {
        this.effectType = effectType;
    }

    public CPDFBorderEffectType getEffectType() {
        return effectType;
    }

    public BorderEffectIntensity getEffectIntensity() {
        return effectIntensity;
    }

    public void setEffectIntensity(BorderEffectIntensity effectIntensity) {
        this.effectIntensity = effectIntensity;
    }

    public int getBorderColor() {
        return borderColor;
    }

    public void setBorderColor(int borderColor) {
        this.borderColor = borderColor;
    }

    public int getBorderAlpha() {
        return borderAlpha;
    }

    public void setBorderAlpha(int borderAlpha) {
        this.borderAlpha = borderAlpha;
    }

    public int getFillColor() {
        return bgColor;
    }

    public void setFillColor(int bgColor) {
        this.bgColor = bgColor;
    }

    public int getFillAlpha() {
        return bgAlpha;
    }

    public void setFillAlpha(int bgAlpha) {
        this.bgAlpha = bgAlpha;
    }

    /**
     * Prefers the style's width, so after onload this returns the square_bs_borderWidth value
     * rather than the square_borderWidth value read into the field.
     */
    public float getBorderWidth() {
        if (borderStyle != null) {
            return borderStyle.getBorderWidth();
        }
        return borderWidth;
    }

    /**
     * Writes both copies so that clearing the style later with setBorderStyle(null) still leaves
     * the latest width in the field.
     */
    public void setBorderWidth(float borderWidth) {
        if (borderStyle != null) {
            borderStyle.setBorderWidth(borderWidth);
        }
        this.borderWidth = borderWidth;
    }

    public CPDFBorderStyle getBorderStyle() {
        return borderStyle;
    }

    /**
     * Copies the style's width into the field so the width stays the same if the style is cleared
     * afterwards; passing null keeps the last width.
     */
    public void setBorderStyle(CPDFBorderStyle borderStyle) {
        this.borderStyle = borderStyle;
        if (borderStyle != null) {
            this.borderWidth = borderStyle.getBorderWidth();
        }
    }

    @Override
    public void onload() {
        borderColor =
                attributeDataFetcher.getIntValue(moduleName, "square_linecolor", 0xFFDD2C00);
        borderAlpha =
                attributeDataFetcher.getIntValue(moduleName, "square_linealpha", 255);
        bgColor =
                attributeDataFetcher.getIntValue(moduleName, "square_bgcolor", 0xFFDD2C00);
        bgAlpha =
                attributeDataFetcher.getIntValue(moduleName, "square_bgalpha", 0);
        borderWidth =
                attributeDataFetcher.getFloatValue(moduleName, "square_borderWidth", 2f);

        // Only a one-character value equal to C selects the cloudy effect; anything else, e.g.
        // "S", "CC" or an empty string, falls back to solid, matching the C/S pair onstore writes.
        String effect = attributeDataFetcher.getString(moduleName, "square_effect_type", "S");
        if (!TextUtils.isEmpty(effect) && effect.length() == 1) {
            if (effect.charAt(0) == 'C') {
                this.effectType = CPDFBorderEffectType.CPDFBorderEffectTypeCloudy;
            }else {
                this.effectType = CPDFBorderEffectType.CPDFBorderEffectTypeSolid;
            }
        }else {
            this.effectType = CPDFBorderEffectType.CPDFBorderEffectTypeSolid;
        }
       effectIntensity= BorderEffectIntensity.toEnum(attributeDataFetcher.getIntValue(moduleName, "square_borderEffect_intensity", 0));
        // A new border style object is built on every load and replaces any style set earlier, so
        // an object obtained from getBorderStyle before onload no longer belongs to this
        // attribute.
        int bsId = attributeDataFetcher.getIntValue(moduleName, "square_bs_id", 0);
        float bsBorderWidth = attributeDataFetcher.getFloatValue(moduleName, "square_bs_borderWidth",2f);
        CPDFBorderStyle borderStyle = new CPDFBorderStyle();
        this.borderStyle = borderStyle;
        borderStyle.setStyle(CPDFBorderStyle.Style.valueOf(bsId));
        borderStyle.setBorderWidth(bsBorderWidth);
        // The dash pattern is a comma-separated list, e.g. "8,8" parses to {8.0, 8.0}; if any
        // entry is not a number the exception skips setDashArr, leaving the new style's own dash
        // array in place.
        String strDash = attributeDataFetcher.getString(moduleName, "square_bs_dash", "8,8");
        try {
            if (!TextUtils.isEmpty(strDash)) {
                String[] dashes = strDash.split(",");
                float[] floats = new float[dashes.length];
                for (int i = 0; i < floats.length; i++) {
                    floats[i] = Float.valueOf(dashes[i]);
                }
                borderStyle.setDashArr(floats);
            }
        }catch (NumberFormatException e) {
        }

    }

    @Override
    public void onstore() {
        attributeDataFetcher.setIntValue(moduleName, "square_linecolor", borderColor);
        attributeDataFetcher.setIntValue(moduleName, "square_linealpha", borderAlpha);
        attributeDataFetcher.setIntValue(moduleName, "square_bgcolor", bgColor);
        attributeDataFetcher.setIntValue(moduleName, "square_bgalpha", bgAlpha);
        attributeDataFetcher.setFloatValue(moduleName, "square_borderWidth", borderWidth);
        // Writes C for cloudy and S for every other effect type, the form onload's one-character
        // check reads back.
        attributeDataFetcher.setIntValue(moduleName, "square_borderEffect_intensity", effectIntensity.id);
        attributeDataFetcher.setString(moduleName, "square_effect_type", effectType == CPDFBorderEffectType.CPDFBorderEffectTypeCloudy ? "C" : "S");
        // With no border style, the square_bs_ keys and the dash string keep whatever was stored
        // before.
        if (borderStyle != null) {
            attributeDataFetcher.setIntValue(moduleName, "square_bs_id", borderStyle.getStyle().id);
            attributeDataFetcher.setFloatValue(moduleName, "square_bs_borderWidth", borderStyle.getBorderWidth());
            float[] dashArr = borderStyle.getDashArr();
            if (dashArr != null) {
                // Joins the dashes with commas; floats print with a decimal point, so {8, 8} is
                // saved as "8.0,8.0", which Float.valueOf parses again on load.
                StringBuilder sb = new StringBuilder();
                for (int i = 0, size = dashArr.length; i < size; i++) {
                    if (i != 0) {
                        sb.append(",");
                    }
                    sb.append(dashArr[i]);
                }
                attributeDataFetcher.setString(moduleName, "square_bs_dash", sb.toString());
            }
        }
    }
}
