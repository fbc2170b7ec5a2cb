package com.bririzo.ui.attribute;

/**
 * This class represents the attributes of Strikeout annotation.
 */
public class CPDFStrikeoutAttr extends CPDFAnnotAttrBase implements IAttributeCallback {
    private int color = 0xFFDD2C00;
    private int alpha = 255;

    CPDFStrikeoutAttr(String moduleName) {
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
        color = attributeDataFetcher.getIntValue(moduleName, "strikeout_color", 0xFFDD2C00);
        alpha = attributeDataFetcher.getIntValue(moduleName, "strikeout_alpha", 255);
    }

    @Override
    public void onstore() {
        attributeDataFetcher.setIntValue(moduleName, "strikeout_color", color);
        attributeDataFetcher.setIntValue(moduleName, "strikeout_alpha", alpha);
    }
}
