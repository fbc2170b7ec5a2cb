package com.bririzo.ui.attribute;

/**
 * The colour and alpha of an annotation type whose attributes are only these two, stored under
 * keyPrefix + "_color" and keyPrefix + "_alpha".
 */
public abstract class CPDFColorAttr extends CPDFAnnotAttrBase implements IAttributeCallback {
    private final String keyPrefix;
    private final int defaultColor;
    private final int defaultAlpha;
    private int color;
    private int alpha;

    CPDFColorAttr(String moduleName, String keyPrefix, int defaultColor, int defaultAlpha) {
        super(moduleName);
        this.keyPrefix = keyPrefix;
        this.defaultColor = color = defaultColor;
        this.defaultAlpha = alpha = defaultAlpha;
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
        color = attributeDataFetcher.getIntValue(moduleName, keyPrefix + "_color", defaultColor);
        alpha = attributeDataFetcher.getIntValue(moduleName, keyPrefix + "_alpha", defaultAlpha);
    }

    @Override
    public void onstore() {
        attributeDataFetcher.setIntValue(moduleName, keyPrefix + "_color", color);
        attributeDataFetcher.setIntValue(moduleName, keyPrefix + "_alpha", alpha);
    }
}
