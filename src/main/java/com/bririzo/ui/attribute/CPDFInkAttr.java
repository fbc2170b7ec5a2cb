package com.bririzo.ui.attribute;

/**
 * This class represents the attributes of Ink annotation.
 *
 */
public class CPDFInkAttr extends CPDFAnnotAttrBase implements IAttributeCallback {
    /**
     * The field defaults equal the fallbacks in onload, so an instance looks the same before and
     * after loading from an empty store.
     */
    private int color = 0xffdd2c00;
    private int alpha = 255;
    private float borderWidth = 10;
    private float eraseWidth = 20;

    CPDFInkAttr(String moduleName) {
        super(moduleName);
    }

    /**
     * Get border color attribute value of annotation.
     *
     * @return Eight bits each for alpha, red, green, and blue arranged as AARRGGBB.
     */
    public int getColor() {
        return color;
    }

    /**
     * Set border color for annotation.
     *
     * @param color Eight bits each for alpha, red, green, and blue arranged as AARRGGBB.
     */
    public void setColor(int color) {
        this.color = color;
    }

    /**
     * Get pacity shade attribute value of annotation.
     *
     * @return Alpha value (range from 0 to 255, where 0 represents completely transparent and 255
     * represents completely opaque).
     */
    public int getAlpha() {
        return alpha;
    }

    /**
     * Set pacity shade for annotation.
     *
     * @param alpha Alpha value (range from 0 to 255, where 0 represents completely transparent and
     *              255 represents completely opaque).
     */
    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    /**
     * Get border stroke width attribute value of annotation.
     *
     * @return Border width.
     */
    public float getBorderWidth() {
        return borderWidth;
    }

    /**
     * Set border stroke width for annotation.
     *
     * @param borderWidth Border width.
     */
    public void setBorderWidth(float borderWidth) {
        this.borderWidth = borderWidth;
    }

    /**
     * Get erase width attribute of ink annotation .
     *
     * @return Erase width.
     */
    public float getEraseWidth() {
        return eraseWidth;
    }

    /**
     * Set drawing erase width for ink annotation.
     *
     * @param eraseWidth Erase a point region.
     */
    public void setEraseWidth(float eraseWidth) {
        this.eraseWidth = eraseWidth;
    }

    /**
     * Each value falls back to its field default when its ink_ key is absent. The keys must match
     * the ones onstore writes, or stored values are never read back.
     */
    @Override
    public void onload() {
        color = attributeDataFetcher.getIntValue(this.moduleName, "ink_color", 0xffdd2c00);
        alpha = attributeDataFetcher.getIntValue(this.moduleName, "ink_alpha", 255);
        borderWidth = attributeDataFetcher.getFloatValue(this.moduleName, "ink_borderwidth", 10f);
        eraseWidth = attributeDataFetcher.getFloatValue(this.moduleName, "ink_erasewidth", 20f);
    }

    @Override
    public void onstore() {
        attributeDataFetcher.setIntValue(this.moduleName, "ink_color", color);
        attributeDataFetcher.setIntValue(this.moduleName, "ink_alpha", alpha);
        attributeDataFetcher.setFloatValue(this.moduleName, "ink_borderwidth", borderWidth);
        attributeDataFetcher.setFloatValue(this.moduleName, "ink_erasewidth", eraseWidth);
    }

}
