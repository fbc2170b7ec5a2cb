/*
 * Sizes a page spread as one box: widths add side by side and the taller page sets the height.
 */
package com.bririzo.ui.reader;

import android.graphics.RectF;

import java.util.List;

final class PagePairSize {
    final float width;
    final float height;

    private PagePairSize(float width, float height) {
        this.width = width;
        this.height = height;
    }

    static PagePairSize measure(List<RectF> pageSizes, PageSpread pageRange) {
        RectF leftSize = pageSizes.get(pageRange.leftIndex);
        float rightWidth = 0;
        float rightHeight = 0;

        if (pageRange.hasRightPage()) {
            RectF rightSize = pageSizes.get(pageRange.rightIndex);
            rightWidth = rightSize.width();
            rightHeight = rightSize.height();
        }

        // Without a right page its terms stay zero, so the left size passes through; 600x800
        // beside 500x900 gives 1100x900.
        return new PagePairSize(
            leftSize.width() + rightWidth,
            Math.max(leftSize.height(), rightHeight)
        );
    }
}
