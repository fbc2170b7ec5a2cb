/*
 * Computes the window coordinates for a context-menu popup. The annotation area, in page units, is
 * multiplied by the page's PDF scale and offset by the anchor view's position in the window. The
 * default implementation centres the measured menu over the area and places it above with a touch
 * gap. It flips the menu below when there is too little room above, and clamps it to the available
 * width. It returns null when any view or the area is missing.
 */
package com.bririzo.ui.contextmenu.provider;

import android.graphics.Point;
import android.graphics.RectF;
import android.view.View;

import com.bririzo.ui.reader.CPDFPageView;
import com.bririzo.ui.reader.CPDFReaderView;

public interface CPDFContextMenuPositioner {
    Point calculate(CPDFReaderView readerView,
                    View anchorView,
                    View contentView,
                    RectF area,
                    float touchBoundsPx);

    class Default implements CPDFContextMenuPositioner {
        @Override
        public Point calculate(CPDFReaderView readerView,
                               View anchorView,
                               View contentView,
                               RectF area,
                               float touchBoundsPx) {
            if (readerView == null || anchorView == null || contentView == null || area == null) {
                return null;
            }

            // The anchor's own page number is used when the anchor is a page view; otherwise the
            // reader's current page scale applies.
            int pageNum = readerView.getPageNum();
            if (anchorView instanceof CPDFPageView) {
                pageNum = ((CPDFPageView) anchorView).getPageNum();
            }
            float scale = readerView.getPDFScale(pageNum);
            int[] location = new int[2];
            anchorView.getLocationInWindow(location);

            // Measured without constraints so the menu's natural size is known before it is shown.
            contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            int contentWidth = contentView.getMeasuredWidth();
            int contentHeight = contentView.getMeasuredHeight();

            Point location1 = new Point();
            float annotWidth = area.width() * scale;
            // Example: anchor x 100, area left 50, width 40, scale 2, content width 120 gives 100
            // + 100 - 60 + 40 = 180.
            location1.x = (int) (location[0] + area.left * scale - contentWidth / 2f + annotWidth / 2f);
            location1.y = (int) (location[1] + area.top * scale - contentHeight - touchBoundsPx);
            // If the area's top in window coordinates is smaller than the menu height plus the
            // gap, the menu goes below the area's bottom instead. Example: top 150, height 120,
            // gap 60 gives 150 < 180, so the menu goes below.
            if ((int) (location[1] + area.top * scale) < contentHeight + touchBoundsPx) {
                location1.y = (int) (location[1] + area.bottom * scale + touchBoundsPx);
            }

            int availableWidth = getAvailableWidth(anchorView);
            if (availableWidth > 0 && contentWidth > 0) {
                // Clamps x to the range 0 to availableWidth - contentWidth; a menu wider than the
                // available width is pinned at 0.
                location1.x = Math.max(0, Math.min(location1.x, availableWidth - contentWidth));
            }
            return location1;
        }

        /**
         * Prefers the laid-out root view width and falls back to the display width while the root
         * still reports width 0.
         */
        private int getAvailableWidth(View anchorView) {
            View rootView = anchorView.getRootView();
            if (rootView != null && rootView.getWidth() > 0) {
                return rootView.getWidth();
            }
            return anchorView.getResources().getDisplayMetrics().widthPixels;
        }
    }
}
