package com.bririzo.ui.attribute;

/**
 * This class represents the attributes of Underline annotation.
 */
public class CPDFUnderlineAttr extends CPDFAnnotAttrBase implements IAttributeCallback {
    private int color = 0xFF00B0FF;
    private int alpha = 255;

    CPDFUnderlineAttr(String moduleName) {
        super(moduleName);
    }

    /**
     * @return Eight bits each for alpha, red, green, and blue arranged as AARRGGBB.
     */
    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    /**
     * @return Alpha value, from 0 (transparent) to 255 (opaque).
     */
    public int getAlpha() {
        return alpha;
    }

    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    @Override
    public void onload() {
        color = attributeDataFetcher.getIntValue(moduleName, "underline_color", 0xFF00B0FF);
        alpha = attributeDataFetcher.getIntValue(moduleName, "underline_alpha", 255);
    }

    @Override
    public void onstore() {
        attributeDataFetcher.setIntValue(moduleName, "underline_color", color);
        attributeDataFetcher.setIntValue(moduleName, "underline_alpha", alpha);
    }
}
