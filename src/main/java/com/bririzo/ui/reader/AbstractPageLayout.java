/*
 * Holds the shared layout state (spacing, zoom and minimum reader size) that concrete layouts read
 * when they place pages. setLayoutConfig copies these values from a LayoutOptions. Subclasses
 * implement layoutPages and the page and content queries, and store their output through
 * setPageLocations. The helpers scale page rectangles and work out a page's left offset inside the
 * reader width.
 */
package com.bririzo.ui.reader;

import android.graphics.RectF;

import java.util.List;

/**
 * Calculates the location of PDF pages in the viewer from the layout parameters,
 * and the total content scroll area.
 */

public abstract class AbstractPageLayout {

    protected int spacing = 10;
    protected float zoom = 1.0f;

    protected float minWidth;
    protected float minHeight;

    protected LayoutResult pageLocations;

    protected LayoutOptions layoutConfig;

    abstract RectF getPageBounds(int pageIndex);

    abstract RectF getPageRect(int pageIndex);

    abstract float getContentWidth();

    abstract float getContentHeight();

    abstract float getPageHeight(int pageIndex);

    abstract void layoutPages();

    /**
     * A null config is stored as null, but the earlier zoom, minimum size and spacing are kept. A
     * negative page spacing is clamped to 0 by setSpacing. Returns this so calls can be chained.
     */
    AbstractPageLayout setLayoutConfig(LayoutOptions layoutConfig) {
        this.layoutConfig = layoutConfig;
        if (this.layoutConfig != null) {
            this.zoom = this.layoutConfig.scale;
            this.minWidth = layoutConfig.readerWidth;
            this.minHeight = layoutConfig.readerHeight;
            setSpacing(layoutConfig.pageSpacing);
        }
        return this;
    }

    protected void setPageLocations(List<RectF> pageLocations, float contentMaxWidth, float contentHeight) {
        this.pageLocations = new LayoutResult(pageLocations, contentMaxWidth, contentHeight);
    }

    /**
     * Returns a new rectangle and leaves the input unchanged; e.g. (10,20,30,40) at scale 2 gives
     * (20,40,60,80).
     */
    protected RectF scaleRect(RectF originalRect , float scale) {
        return new RectF(
                originalRect.left * scale,
                originalRect.top * scale,
                originalRect.right * scale,
                originalRect.bottom * scale
        );
    }

    /**
     * Example with readerWidth 1000 and pageWidth 600 (remain 400): equal margins give 200, left
     * 50 alone gives 50, right 50 alone gives 350, no margins give 200. With unequal margins the
     * left one wins, capped at remain. Only the right-only case clamps at 0 when the page is wider
     * than the reader.
     */
    protected float computeHorizontalMargin(float pageWidth, int marginLeft, int marginRight, boolean forceFixWidth, float readerWidth) {

        // Unless fixed width is forced, the reader is never narrower than minWidth.
        if (!forceFixWidth) {
            readerWidth = Math.max(minWidth, readerWidth);
        }

        float remainWidth = readerWidth - pageWidth;

        if (marginLeft > 0 && marginRight > 0) {
            if(marginLeft == marginRight) {
                return remainWidth / 2;
            } else {
                return Math.min(marginLeft, remainWidth);
            }
        } else if(marginLeft > 0) {
            return Math.min(marginLeft, remainWidth);
        }  else if(marginRight > 0) {
            return Math.max(0, readerWidth - marginRight - pageWidth);
        } else {
            return remainWidth / 2;
        }

    }

    public void setSpacing(int spacing) {
        this.spacing = Math.max(0, spacing);
    }

    public int getSpacing() {
        return spacing;
    }

    public float getMinWidth() {
        return minWidth;
    }

    public float getMinHeight() {
        return minHeight;
    }

}
