/*
 * Keeps the default look for new circle annotations: border and fill colour, their separate
 * alphas, border width, border effect and a border style with dash pattern. The width lives both
 * in a plain field and in the border style, and the getter and setter keep the two in step. onload
 * rebuilds every value from the shared fetcher under "circle_" keys, falling back to built-in
 * defaults, and onstore writes them back in forms that onload can parse again.
 */
package com.bririzo.ui.attribute;

import android.text.TextUtils;

import com.bririzo.core.annotation.CPDFAnnotation;
import com.bririzo.core.annotation.CPDFBorderStyle;

public class CPDFCircleAttr extends CPDFAnnotAttrBase implements IAttributeCallback {
    /**
     * ARGB colour; its alpha byte is full, but the separate borderAlpha field carries the opacity
     * that is stored.
     */
    private int borderColor = 0xFFDD2C00;
    private int borderAlpha = 255;

    private int bgColor = 0xFFDD2C00;
    /**
     * Starts at 0 although bgColor is an opaque colour, so this separate value decides how visible
     * the default fill is.
     */
    private int bgAlpha = 0;

    private float borderWidth = 2;

    private CPDFBorderStyle borderStyle;

    private CPDFAnnotation.CPDFBorderEffectType effectType = CPDFAnnotation.CPDFBorderEffectType.CPDFBorderEffectTypeSolid;
    private CPDFAnnotation.BorderEffectIntensity effectIntensity = CPDFAnnotation.BorderEffectIntensity.INTENSITY_ZERO;

    CPDFCircleAttr(String moduleName) {
        super(moduleName);
    }

    public void setEffectType(CPDFAnnotation.CPDFBorderEffectType type){
        effectType = type;
    }

    public CPDFAnnotation.CPDFBorderEffectType getEffectType() {
        return effectType;
    }

    public CPDFAnnotation.BorderEffectIntensity getEffectIntensity() {
        return effectIntensity;
    }

    public void setEffectIntensity(CPDFAnnotation.BorderEffectIntensity effectIntensity) {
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
     * Once a border style exists its width wins over the plain field; after onload a style always
     * exists.
     */
    public float getBorderWidth() {
        if( borderStyle != null ){
            return  borderStyle.getBorderWidth();
        }
        return borderWidth;
    }

    /**
     * Updates both copies so the field and the style never disagree after a call.
     */
    public void setBorderWidth(float borderWidth) {
        if( borderStyle != null ){
            borderStyle.setBorderWidth(borderWidth);
        }
        this.borderWidth = borderWidth;
    }

    public CPDFBorderStyle getBorderStyle() {
        return borderStyle;
    }

    /**
     * Adopts the style's width; passing null keeps the previous plain width.
     */
    public void setBorderStyle(CPDFBorderStyle borderStyle) {
        this.borderStyle = borderStyle;
        if( borderStyle != null ){
            this.borderWidth = borderStyle.getBorderWidth();
        }
    }

    @Override
    public void onload() {
        borderColor = attributeDataFetcher.getIntValue(moduleName, "circle_linecolor", 0xFFDD2C00);
        borderAlpha = attributeDataFetcher.getIntValue(moduleName, "circle_linealpha", 255);
        bgColor = attributeDataFetcher.getIntValue(moduleName, "circle_bgcolor", 0xFFDD2C00);
        bgAlpha = attributeDataFetcher.getIntValue(moduleName, "circle_bgalpha", 0);
        // Loaded, but after onload getBorderWidth reports the style's width instead: with
        // circle_borderWidth 3 and circle_bs_borderWidth 2 stored, the getter returns 2.
        borderWidth = attributeDataFetcher.getFloatValue(moduleName, "circle_borderWidth", 2.0F);

        // effect type is stored as a single char: 'C' for cloudy, 'S' for solid
        String str = attributeDataFetcher.getString(moduleName, "circle_effect_type", "S");
        // Only the exact single character 'C' gives cloudy; "S", "X", "CC" or an empty string all
        // fall back to solid.
        if( !TextUtils.isEmpty( str) && str.length() == 1){
            char id = str.charAt(0);
            if( id == 'C' ){
                effectType = CPDFAnnotation.CPDFBorderEffectType.CPDFBorderEffectTypeCloudy;
            }else {
                effectType = CPDFAnnotation.CPDFBorderEffectType.CPDFBorderEffectTypeSolid;
            }
        }else {
            effectType = CPDFAnnotation.CPDFBorderEffectType.CPDFBorderEffectTypeSolid;
        }
        int intensityValue = attributeDataFetcher.getIntValue(moduleName, "circle_borderEffect_intensity", 0);
        effectIntensity = CPDFAnnotation.BorderEffectIntensity.toEnum(intensityValue);

        int bs_id = attributeDataFetcher.getIntValue(moduleName, "circle_bs_id", 0);
        float bs_borderWidth = attributeDataFetcher.getFloatValue(moduleName, "circle_bs_borderWidth", 2.0F);
        // A fresh style replaces any earlier one on every load; style id 0 is used when nothing is
        // stored.
        borderStyle = new CPDFBorderStyle();
        borderStyle.setStyle(CPDFBorderStyle.Style.valueOf(bs_id));
        borderStyle.setBorderWidth(bs_borderWidth);

        // dash pattern is stored as comma separated floats
        String dash_str = attributeDataFetcher.getString(moduleName, "circle_bs_dash", "8,8");
        // "8,8" becomes {8f, 8f}; any token that is not a number, as in "8,x", aborts parsing and
        // setDashArr is skipped, while an empty string skips it too.
        try {
            if( !TextUtils.isEmpty(dash_str) ){
                String[] str_arr = dash_str.split(",");
                float[] arr = new float[str_arr.length];
                for(int i = 0 ; i< arr.length; i++ ){
                    arr[i] = Float.valueOf(str_arr[i]);
                }
                borderStyle.setDashArr( arr );
            }
        }catch (NumberFormatException ignore){}
    }

    @Override
    public void onstore() {
        attributeDataFetcher.setIntValue(moduleName, "circle_linecolor", borderColor);
        attributeDataFetcher.setIntValue(moduleName, "circle_linealpha", borderAlpha);
        attributeDataFetcher.setIntValue(moduleName, "circle_bgcolor", bgColor);
        attributeDataFetcher.setIntValue(moduleName, "circle_bgalpha", bgAlpha);
        attributeDataFetcher.setFloatValue(moduleName, "circle_borderWidth", borderWidth);

        // The intensity is stored by its id and turned back into the enum by toEnum in onload.
        attributeDataFetcher.setIntValue(moduleName, "circle_borderEffect_intensity", effectIntensity.id);

        // Every effect other than cloudy is stored as "S", matching the two-way test in onload.
        String type = effectType == CPDFAnnotation.CPDFBorderEffectType.CPDFBorderEffectTypeCloudy ? "C" : "S";
        attributeDataFetcher.setString(moduleName, "circle_effect_type", type);

        // With no border style, the "circle_bs_" keys keep whatever was stored before.
        if( borderStyle != null ){
            attributeDataFetcher.setIntValue(moduleName, "circle_bs_id", borderStyle.getStyle().id);
            attributeDataFetcher.setFloatValue(moduleName, "circle_bs_borderWidth", borderStyle.getBorderWidth());
            float[] dash_arr = borderStyle.getDashArr();
            if( dash_arr != null ){
                // Joins values with commas; a float prints as "8.0", which Float.valueOf in onload
                // reads back, so {8f, 8f} is stored as "8.0,8.0".
                StringBuilder sb = new StringBuilder();
                int size = dash_arr.length;
                for( int i = 0 ; i< size; i++){
                    if( i != 0 ){
                        sb.append(",");
                    }
                    sb.append(dash_arr[i]);
                }
                attributeDataFetcher.setString(moduleName, "circle_bs_dash", sb.toString());
            }
        }
    }
}
