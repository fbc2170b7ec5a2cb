/*
 * Scans the page size list once, keeping the largest width and largest height seen, which may come
 * from different pages.
 */
package com.bririzo.ui.reader;

import android.graphics.RectF;

import java.util.List;

final class PageSizeStats {
    final float maxWidth;
    final float maxHeight;

    private PageSizeStats(float maxWidth, float maxHeight) {
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
    }

    static PageSizeStats fromSizes(List pageSizes) {
        float maxWidth = 0;
        float maxHeight = 0;
        // A null list or null entries are skipped, so an empty input yields 0 for both maxima.
        if (pageSizes != null) {
            for (Object pageSize : pageSizes) {
                RectF size = (RectF) pageSize;
                if (size == null) {
                    continue;
                }
                maxWidth = Math.max(maxWidth, size.width());
                maxHeight = Math.max(maxHeight, size.height());
            }
        }
        return new PageSizeStats(maxWidth, maxHeight);
    }
}
