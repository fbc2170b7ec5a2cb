// Stand-in for the absent PDF core engine: content editing done on the page content with Apache PDFBox.
package com.bririzo.core.edit;

import android.graphics.Paint;

/** Colours (ARGB), widths, dash arrays and drawables of the edit and selection overlays. */
public class CPDFEditConfig implements Cloneable {

    private int cropImageBorderColor = 0xFF1460F3;
    private float cropImageBorderWidth = 2;
    private float[] imageCropBorderDashArr;
    private int cursorColor = 0xFF1460F3;
    private float cursorWidth = 4;
    private int defaultBoardColor = 0xFF999999;
    private float defaultBoardWidth = 2;
    private float[] defaultBorderDashArr = {10, 5};
    private int focusBorderColor = 0xFF1460F3;
    private float focusBorderWidth = 2;
    private float[] focusBorderDashArr = {10, 10};
    private int displayPageRectBorderColor = 0xFFFF0000;
    private int displayPageRectBorderAlpha = 255;
    private float displayPageRectBorderWidth = 2;
    private float[] displayPageRectDashArr;
    private int displayPageRectFillColor = 0xFFFF0000;
    private int displayPageRectFillAlpha = 50;
    private Paint formPreviewPaint;
    private int replaceColor = 0x661460F3;
    private int rotateAnnotationDrawableRes;
    private int screenshotBorderColor = 0xFF1460F3;
    private float screenshotBorderWidth = 2;
    private float[] screenshotBorderDashArr = {10, 5};
    private int screenshotOutsideColor = 0x66000000;
    private int screenshotRectColor = 0x00000000;
    private int selectDrawableRes;
    private int selectLeftDrawableRes;
    private int selectRightDrawableRes;
    private int selectTextColor = 0x661460F3;
    private int touchNodeColor = 0xFF1460F3;
    private float touchNodeRadius = 10;
    private int whenKeyboardShownMarginBottom = 100;
    private boolean visibleEditTextAreaLeftNodes = true;
    private boolean visibleEditTextAreaRightNodes = true;
    private boolean visibleEditTextAreaTopNodes;
    private boolean visibleEditTextAreaBottomNodes;

    private CPDFEditConfig copy() {
        try {
            return (CPDFEditConfig) clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    public int getCropImageBorderColor() {
        return cropImageBorderColor;
    }

    public float getCropImageBorderWidth() {
        return cropImageBorderWidth;
    }

    public float[] getImageCropBorderDashArr() {
        return imageCropBorderDashArr;
    }

    public int getCursorColor() {
        return cursorColor;
    }

    public float getCursorWidth() {
        return cursorWidth;
    }

    public int getDefaultBoardColor() {
        return defaultBoardColor;
    }

    public float getDefaultBoardWidth() {
        return defaultBoardWidth;
    }

    public float[] getDefaultBorderDashArr() {
        return defaultBorderDashArr;
    }

    public int getFocusBorderColor() {
        return focusBorderColor;
    }

    public float getFocusBorderWidth() {
        return focusBorderWidth;
    }

    public float[] getFocusBorderDashArr() {
        return focusBorderDashArr;
    }

    public int getDisplayPageRectBorderColor() {
        return displayPageRectBorderColor;
    }

    public int getDisplayPageRectBorderAlpha() {
        return displayPageRectBorderAlpha;
    }

    public float getDisplayPageRectBorderWidth() {
        return displayPageRectBorderWidth;
    }

    public float[] getDisplayPageRectDashArr() {
        return displayPageRectDashArr;
    }

    public int getDisplayPageRectFillColor() {
        return displayPageRectFillColor;
    }

    public int getDisplayPageRectFillAlpha() {
        return displayPageRectFillAlpha;
    }

    /** Null: the form attach helpers use their own paint. */
    public Paint getFormPreviewPaint() {
        return formPreviewPaint;
    }

    public int getReplaceColor() {
        return replaceColor;
    }

    /** 0: the built-in rotate handle. */
    public int getRotateAnnotationDrawableRes() {
        return rotateAnnotationDrawableRes;
    }

    public int getScreenshotBorderColor() {
        return screenshotBorderColor;
    }

    public float getScreenshotBorderWidth() {
        return screenshotBorderWidth;
    }

    public float[] getScreenshotBorderDashArr() {
        return screenshotBorderDashArr;
    }

    public int getScreenshotOutsideColor() {
        return screenshotOutsideColor;
    }

    public int getScreenshotRectColor() {
        return screenshotRectColor;
    }

    public int getSelectDrawableRes() {
        return selectDrawableRes;
    }

    public int getSelectLeftDrawableRes() {
        return selectLeftDrawableRes;
    }

    public int getSelectRightDrawableRes() {
        return selectRightDrawableRes;
    }

    public int getSelectTextColor() {
        return selectTextColor;
    }

    public int getTouchNodeColor() {
        return touchNodeColor;
    }

    public float getTouchNodeRadius() {
        return touchNodeRadius;
    }

    public int getWhenKeyboardShownMarginBottom() {
        return whenKeyboardShownMarginBottom;
    }

    public boolean isVisibleEditTextAreaLeftNodes() {
        return visibleEditTextAreaLeftNodes;
    }

    public boolean isVisibleEditTextAreaRightNodes() {
        return visibleEditTextAreaRightNodes;
    }

    public boolean isVisibleEditTextAreaTopNodes() {
        return visibleEditTextAreaTopNodes;
    }

    public boolean isVisibleEditTextAreaBottomNodes() {
        return visibleEditTextAreaBottomNodes;
    }

    public static class Builder {

        private final CPDFEditConfig config;

        public Builder() {
            config = new CPDFEditConfig();
        }

        public Builder(CPDFEditConfig config) {
            this.config = config.copy();
        }

        public Builder setSelectDrawableRes(int resId) {
            config.selectDrawableRes = resId;
            return this;
        }

        public Builder setSelectLeftDrawableRes(int resId) {
            config.selectLeftDrawableRes = resId;
            return this;
        }

        public Builder setSelectRightDrawableRes(int resId) {
            config.selectRightDrawableRes = resId;
            return this;
        }

        public Builder setTouchNodeRadius(float radius) {
            config.touchNodeRadius = radius;
            return this;
        }

        public CPDFEditConfig build() {
            return config.copy();
        }
    }
}
