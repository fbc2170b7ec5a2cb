package com.bririzo.ui.attribute;

import android.text.TextUtils;

import com.bririzo.core.annotation.CPDFBorderStyle;
import com.bririzo.core.annotation.CPDFLineAnnotation;

/**
 * This class represents the attributes of line annotation.
 *
 */
public class CPDFLineAttr extends CPDFAnnotAttrBase implements IAttributeCallback{

    private int borderColor = 0xffdd2c00;
    private int borderAlpha = 255;
    private int fillColor = 0xffffffff;
    private int fillAlpha = 0;
    /**
     * Kept in step with borderStyle by setBorderWidth and setBorderStyle. getBorderWidth returns
     * this value only while no border style is set.
     */
    private float borderWidth = 2;
    private CPDFLineAnnotation.LineType headType;
    private CPDFLineAnnotation.LineType tailType;
    private CPDFBorderStyle borderStyle;

    CPDFLineAttr(String moduleName) {
        super(moduleName);
    }

    /**
     * Get border color attribute value of annotation.
     *
     * @return Eight bits each for alpha, red, green, and blue arranged as AARRGGBB.
     */
    public int getBorderColor() {
        return borderColor;
    }

    /**
     * Set border color for annotation.
     *
     * @param borderColor Eight bits each for alpha, red, green, and blue arranged as AARRGGBB.
     */
    public void setBorderColor(int borderColor) {
        this.borderColor = borderColor;
    }

    /**
     * Get pacity shade attribute value of annotation.
     *
     * @return Alpha value (range from 0 to 255, where 0 represents completely transparent and 255
     * represents completely opaque).
     */
    public int getBorderAlpha() {
        return borderAlpha;
    }

    /**
     * Set opacity for annotation.
     *
     * @param borderAlpha Alpha value (range from 0 to 255, where 0 represents completely transparent
     *                    and 255represents completely opaque).
     */
    public void setBorderAlpha(int borderAlpha) {
        this.borderAlpha = borderAlpha;
    }

    /**
     * Get fill color attribute of annotation.
     *
     * @return Eight bits each for alpha, red, green, and blue arranged as AARRGGBB.
     */
    public int getFillColor() {
        return fillColor;
    }

    /**
     * Set fill color for annotation.
     *
     * @param fillColor Eight bits each for alpha, red, green, and blue arranged as AARRGGBB.
     */
    public void setFillColor(int fillColor) {
        this.fillColor = fillColor;
    }

    /**
     * Get fill alpha value attribute of annotation.
     *
     * @return Alpha value (range from 0 to 255, where 0 represents completely transparent and 255
     * represents completely opaque).
     */
    public int getFillAlpha() {
        return fillAlpha;
    }

    /**
     * Sets fill alpha value. Alpha value(range from 0 to 255, where 0 represents completely
     * transparent and 255 represents completely opaque).
     *
     * @param fillAlpha Alpha value (range from 0 to 255, where 0 represents completely transparent
     *                  and 255 represents completely opaque)
     */
    public void setFillAlpha(int fillAlpha) {
        this.fillAlpha = fillAlpha;
    }

    /**
     * Get border stroke with attribute value of annotation.
     *
     * @return Border stroke width.
     */
    public float getBorderWidth() {
        // The border style's width takes precedence over the plain field whenever a style exists,
        // which is always the case after onload.
        if (borderStyle != null) {
            return borderStyle.getBorderWidth();
        }
        return borderWidth;
    }

    /**
     * Sets border stroke width.
     *
     * @param borderWidth Border width.
     */
    public void setBorderWidth(float borderWidth) {
        // Writes to both places, so getBorderWidth and onstore agree whichever value they read.
        if (borderStyle != null) {
            borderStyle.setBorderWidth(borderWidth);
        }
        this.borderWidth = borderWidth;
    }

    /**
     * Gets the start point line cap shape attribute value.
     *
     * @return Start point line cap shape.
     */
    public CPDFLineAnnotation.LineType getHeadType() {
        return headType;
    }

    /**
     * Gets the end point line cap shape attribute value.
     *
     * @return End point line cap shape.
     */
    public CPDFLineAnnotation.LineType getTailType() {
        return tailType;
    }

    /**
     * Sets the start point line cap shape attribute value and end point line cap shape attribute
     * value.
     *
     * @param headType Start point line cap shape.
     * @param tailType End point line cap shape.
     */
    public void setLineType(CPDFLineAnnotation.LineType headType, CPDFLineAnnotation.LineType tailType) {
        this.headType = headType;
        this.tailType = tailType;
    }

    /**
     * Get the line border style attribute value of annotation.
     *
     * @return The value of the border style.
     */
    public CPDFBorderStyle getBorderStyle() {
        return borderStyle;
    }

    /**
     * Sets border style for annotation.
     *
     * @param borderStyle The border style for annotations.
     */
    public void setBorderStyle(CPDFBorderStyle borderStyle) {
        // Taking a style also adopts its width, keeping borderWidth equal to the style's. Passing
        // null keeps the last width.
        this.borderStyle = borderStyle;
        if(borderStyle != null){
            borderWidth = borderStyle.getBorderWidth();
        }
    }

    @Override
    public void onload() {

        borderColor = attributeDataFetcher.getIntValue(this.moduleName, "line_linecolor", 0xffdd2c00);
        borderAlpha = attributeDataFetcher.getIntValue(this.moduleName, "line_linealpha", 255);
        fillColor = attributeDataFetcher.getIntValue(this.moduleName, "line_fillcolor", 0xffffffff);
        fillAlpha = attributeDataFetcher.getIntValue(this.moduleName, "line_fillalpha", 0);
        // line_borderWidth and line_bs_borderWidth are separate keys, and both are read. Because
        // onload always creates a border style, getBorderWidth afterwards reports the
        // line_bs_borderWidth value.
        borderWidth = attributeDataFetcher.getFloatValue(this.moduleName, "line_borderWidth", 2f);

        // Head and tail caps are stored by id and default to LINETYPE_NONE when absent.
        headType = CPDFLineAnnotation.LineType.valueOf(attributeDataFetcher.getIntValue(this.moduleName, "line_headlinetype", CPDFLineAnnotation.LineType.LINETYPE_NONE.id));
        tailType = CPDFLineAnnotation.LineType.valueOf(attributeDataFetcher.getIntValue(this.moduleName, "line_taillinetype", CPDFLineAnnotation.LineType.LINETYPE_NONE.id));

        int style = attributeDataFetcher.getIntValue(this.moduleName, "line_bs_id", 0);
        // This local shadows the field. It sets only the border style's width and leaves the field
        // at the line_borderWidth value.
        float borderWidth = attributeDataFetcher.getFloatValue(this.moduleName, "line_bs_borderWidth", 2f);
        borderStyle = new CPDFBorderStyle();
        borderStyle.setStyle(CPDFBorderStyle.Style.valueOf(style));
        borderStyle.setBorderWidth(borderWidth);
        // "12,12" parses to {12f, 12f}. setDashArr runs only after every entry parses, so
        // malformed text leaves the new style's dash untouched.
        String dashText = attributeDataFetcher.getString(this.moduleName, "line_bs_dash", "12,12");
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
     * Keys mirror those in onload. The border-style keys are written only when a style exists, and
     * the dash only when its array is non-null. Otherwise the previously stored values remain.
     */
    @Override
    public void onstore() {
        attributeDataFetcher.setIntValue(this.moduleName, "line_linecolor", borderColor);
        attributeDataFetcher.setIntValue(this.moduleName, "line_linealpha", borderAlpha);
        attributeDataFetcher.setIntValue(this.moduleName, "line_fillcolor", fillColor);
        attributeDataFetcher.setIntValue(this.moduleName, "line_fillalpha", fillAlpha);
        attributeDataFetcher.setFloatValue(this.moduleName, "line_borderWidth", borderWidth);
        attributeDataFetcher.setIntValue(this.moduleName, "line_headlinetype", headType.id);
        attributeDataFetcher.setIntValue(this.moduleName, "line_taillinetype", tailType.id);
        if (borderStyle != null) {
            attributeDataFetcher.setIntValue(this.moduleName, "line_bs_id", borderStyle.getStyle().id);
            attributeDataFetcher.setFloatValue(this.moduleName, "line_bs_borderWidth", borderStyle.getBorderWidth());
            float[] dash = borderStyle.getDashArr();
            if (dash != null) {
                // Comma-joined with no trailing separator, in the format onload splits back apart.
                StringBuilder dashBuilder = new StringBuilder();
                for (int i = 0, length = dash.length; i < length; i++) {
                    if (i != 0) {
                        dashBuilder.append(",");
                    }
                    dashBuilder.append(dash[i]);
                }
                attributeDataFetcher.setString(this.moduleName, "line_bs_dash", dashBuilder.toString());
            }
        }
    }
}
