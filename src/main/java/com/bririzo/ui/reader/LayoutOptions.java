/*
 * Immutable bundle of every input a continuous page layout needs: page sizes, mode flags, zoom
 * scale, viewport size, spacing and margins. Its field names match the ones layoutPages reads from
 * layoutConfig. The constructor only stores its arguments and checks nothing, so callers must
 * supply sensible values. pageSizes is stored by reference, so later changes to that list show
 * through.
 */
package com.bririzo.ui.reader;

import java.util.List;

final class LayoutOptions {
    final List pageSizes;
    final boolean screenVertical;
    final boolean verticalMode;
    final boolean coverPageMode;
    final boolean doublePageMode;
    final boolean pageSameWidth;
    final boolean fixHorizontalMargin;
    final float scale;
    final float readerWidth;
    final float readerHeight;
    final int pageSpacing;
    final int topMargin;
    final int bottomMargin;
    final int horizontalMarginLeft;
    final int horizontalMarginRight;
    final int bottomAppending;

    LayoutOptions(
            List pageSizes,
            boolean screenVertical,
            boolean verticalMode,
            boolean coverPageMode,
            boolean doublePageMode,
            boolean pageSameWidth,
            boolean fixHorizontalMargin,
            float scale,
            float readerWidth,
            float readerHeight,
            int pageSpacing,
            int topMargin,
            int bottomMargin,
            int horizontalMarginLeft,
            int horizontalMarginRight,
            int bottomAppending) {
        this.pageSizes = pageSizes;
        this.screenVertical = screenVertical;
        this.verticalMode = verticalMode;
        this.coverPageMode = coverPageMode;
        this.doublePageMode = doublePageMode;
        this.pageSameWidth = pageSameWidth;
        this.fixHorizontalMargin = fixHorizontalMargin;
        this.scale = scale;
        this.readerWidth = readerWidth;
        this.readerHeight = readerHeight;
        this.pageSpacing = pageSpacing;
        this.topMargin = topMargin;
        this.bottomMargin = bottomMargin;
        this.horizontalMarginLeft = horizontalMarginLeft;
        this.horizontalMarginRight = horizontalMarginRight;
        this.bottomAppending = bottomAppending;
    }
}
