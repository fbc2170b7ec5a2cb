package com.bririzo.ui.attribute;

/**
 * This class represents the attributes of Highlight annotation.
 */
public class CPDFHighlightAttr extends CPDFAnnotAttrBase implements IAttributeCallback {
    private int color = 0xFFFFFF00;
    private int alpha = 128;

    CPDFHighlightAttr(String moduleName) {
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
        color = attributeDataFetcher.getIntValue(moduleName, "highlight_color", 0xFFFFFF00);
        alpha = attributeDataFetcher.getIntValue(moduleName, "highlight_alpha", 128);
    }

    @Override
    public void onstore() {
        attributeDataFetcher.setIntValue(moduleName, "highlight_color", color);
        attributeDataFetcher.setIntValue(moduleName, "highlight_alpha", alpha);
    }
}
