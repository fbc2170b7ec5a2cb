/*
 * Computes where each page of a document sits on a scrollable canvas and how large that canvas is.
 * layoutPages reads the page sizes, zoom, viewport size and mode flags from layoutConfig and
 * resets the cached widths. It then hands off to one of six private layout routines, chosen by
 * screenVertical, verticalMode, doublePageMode and coverPageMode. Each routine fills layoutRects
 * in page order while growing contentWidth and contentHeight as cursors, and centres the result
 * when it is smaller than the viewport. The finished rects and totals go to setPageLocations and
 * are read back through getPageBounds, getContentWidth and getContentHeight.
 */
package com.bririzo.ui.reader;

import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

public class ContinuousLayout extends AbstractPageLayout {
    /**
     * Unscaled page rectangles in page order, taken from layoutConfig.pageSizes; every layout
     * routine reads page sizes from here.
     */
    private List pages;
    /**
     * Laid-out page rectangles indexed by page number, filled by the layout routines and handed to
     * setPageLocations.
     */
    private ArrayList layoutRects;
    /**
     * When true the fixed-margin routines are used, otherwise the centred ones; layoutPages copies
     * it from layoutConfig.
     */
    private boolean screenVertical;
    /**
     * Total canvas size, which the layout routines also use as running cursors while placing
     * pages, so both must be zeroed before a routine starts.
     */
    private float contentHeight;
    private float contentWidth;

    /**
     * Widths of the widest left and right page of a spread, summed to compute the fit ratio in the
     * two-page layouts.
     */
    private float maxPageWidth;
    private float maxSecondPageWidth;
    private float spareWidth;
    private float spareHeight;

    /**
     * Size a routine measures against: the widest or tallest page, or the tallest page after
     * scaling in same-width mode; referenceHeight also decides whether the horizontal layouts add
     * their vertical margins.
     */
    private float referenceWidth;
    private float referenceHeight;

    /**
     * Returns the page's rect passed through scaleRect with the current zoom, or a new empty RectF
     * when pages is null, empty or too short.
     */
    private RectF getScaledPageRect(int page) {
        if (pages != null && pages.size() != 0 && pages.size() > page) {
            return scaleRect((RectF) pages.get(page), zoom);
        } else {
            return new RectF();
        }
    }

    public ContinuousLayout() {
        screenVertical = false;
        maxPageWidth = 0.0F;
        maxSecondPageWidth = 0.0F;
        spareWidth = 0.0F;
        spareHeight = 0.0F;
        referenceWidth = 0.0F;
        referenceHeight = 0.0F;
    }

    /**
     * Stacks pages top to bottom between left and right margins. With fixHorizontalMargin the
     * content spans the full zoomed viewport and pages are fitted between the margins; without it
     * the margins come off the content width itself.
     */
    private void layoutVerticalFixedMargins(PageSizeStats pageSizeStats,
                                            int size,
                                            boolean pageSameWidth,
                                            boolean fixHorizontalMargin,
                                            int topMargin,
                                            int bottomMargin,
                                            int bottomAppending,
                                            int horizontalMarginLeft,
                                            int horizontalMarginRight) {
        // contentHeight is the y cursor, so starting it at topMargin places the first page below
        // the margin.
        contentHeight += topMargin;

        // 垂直布局，固定左右边距，控制缩放
        for (int i = 0;
             i < size;
             i++) {
            RectF pageRectF = getScaledPageRect(i);
            // Example: minWidth 1000, zoom 2 and margins of 50 and 50 give 1900.
            float widthAvailable = minWidth * this.zoom - (float) (horizontalMarginLeft + horizontalMarginRight);
            if (pageSameWidth) {
                // For the example above, fixHorizontalMargin makes contentWidth 2000 and fits each
                // page to 1900; without it both are (1000 - 100) * 2 = 1800.
                contentWidth = fixHorizontalMargin ? minWidth * this.zoom
                        : (minWidth - (float) (horizontalMarginLeft + horizontalMarginRight)) * this.zoom;
                float targetWidth = fixHorizontalMargin ? widthAvailable : contentWidth;
                // The factor is the target width over the page's current width, so pages of any
                // original width come out equally wide.
                RectF scaleRect = scaleRect(pageRectF, targetWidth / pageRectF.width());

                // x comes from computeHorizontalMargin and y from the cursor; the cursor then
                // moves down by the page height plus spacing.
                scaleRect.offset(computeHorizontalMargin(scaleRect.width(), horizontalMarginLeft, horizontalMarginRight, fixHorizontalMargin, contentWidth), contentHeight);

                contentHeight += scaleRect.height() + spacing;
                // ArrayList.add(index, ...) requires index <= size, so pages must be added in
                // index order from 0.
                layoutRects.add(i, scaleRect);
            } else {
                referenceWidth = pageSizeStats.maxWidth;
                // With fixed horizontal margins the margins are not taken off the width used for the ratio
                int ratioMargins = fixHorizontalMargin ? 0 : horizontalMarginLeft + horizontalMarginRight;
                // Ratio that maps the widest page to the viewport width, less the margins unless
                // they are fixed; e.g. minWidth 1000, margins totalling 100 and a widest page of
                // 500 give 1.8.
                float ratio = (minWidth - (float) ratioMargins) / pageSizeStats.maxWidth;
                // Since referenceWidth equals maxWidth, this reduces to (minWidth - ratioMargins)
                // * zoom, raised to at least minWidth in the fixed-margin case.
                contentWidth = fixHorizontalMargin ? Math.max(referenceWidth * ratio * zoom, minWidth) :
                        referenceWidth * ratio * zoom;
                // Fixed margins fit every page to widthAvailable; otherwise all pages share one
                // ratio and keep their relative widths.
                RectF scaleRect = scaleRect(pageRectF, fixHorizontalMargin ? (widthAvailable / pageRectF.width()) : ratio);
                scaleRect.offset(computeHorizontalMargin(scaleRect.width(), horizontalMarginLeft, horizontalMarginRight, fixHorizontalMargin, contentWidth), contentHeight);
                contentHeight += scaleRect.height() + spacing;
                layoutRects.add(i, scaleRect);
            }
        }

        // Removes the spacing added after the last page and adds bottomAppending.
        contentHeight = contentHeight - spacing + bottomAppending;
        // Short content is shifted down to centre it, and bottomMargin is added only when the
        // content fills the viewport. Example: minHeight 1000, topMargin 20 and contentHeight 600
        // move every page down by (1000 - 20 - 600) / 2 = 190.
        if (contentHeight < minHeight) {
            float offset = (minHeight - topMargin - contentHeight) / 2.0F;

            for (Object rect : layoutRects) {
                ((RectF) rect).offset(0.0F, offset);
            }
        } else {
            contentHeight += bottomMargin;
        }
    }

    /**
     * Stacks pages top to bottom, each centred horizontally across the wider of the viewport and
     * the content.
     */
    private void layoutVerticalCentered(PageSizeStats pageSizeStats,
                                        int size,
                                        boolean pageSameWidth,
                                        int topMargin,
                                        int bottomMargin,
                                        int bottomAppending) {
        contentHeight += topMargin;

        for (int i = 0;
             i < size;
             i++) {
            RectF pageRectF = getScaledPageRect(i);
            if (pageSameWidth) {
                // In same-width mode every page is made minWidth * zoom wide.
                contentWidth = minWidth * this.zoom;
                RectF scaleRect = scaleRect(pageRectF, contentWidth / pageRectF.width());
                // Centres the page: a 600-wide page in a 1000 viewport gets x = 200, while a page
                // as wide as contentWidth gets 0.
                scaleRect.offset((Math.max(this.minWidth, contentWidth) - scaleRect.width()) / 2.0F, contentHeight);
                contentHeight += scaleRect.height() + spacing;
                layoutRects.add(i, scaleRect);
            } else {
                referenceWidth = pageSizeStats.maxWidth;
                referenceHeight = pageSizeStats.maxHeight;
                // Shared ratio that maps the widest page to minWidth while keeping relative page
                // widths.
                float ratio = this.minWidth / pageSizeStats.maxWidth;
                contentWidth = referenceWidth * ratio * this.zoom;
                RectF scaleRect = scaleRect(pageRectF, ratio);
                scaleRect.offset((Math.max(this.minWidth, contentWidth) - scaleRect.width()) / 2.0F, contentHeight);
                layoutRects.add(i, scaleRect);
                contentHeight += scaleRect.height() + spacing;
            }
        }

        contentHeight = contentHeight - spacing + bottomAppending;
        // Unlike the fixed-margin variant, topMargin is not subtracted from the offset, and
        // bottomMargin is added in both cases.
        if (contentHeight < minHeight) {
            float offset = (minHeight - contentHeight) / 2.0F;

            for (Object rect : layoutRects) {
                ((RectF) rect).offset(0.0F, offset);
            }
        }

        contentHeight += bottomMargin;
    }

    /**
     * Places pages left to right, using contentWidth as the x cursor. Each page is vertically
     * centred in the taller of the viewport and the content, but never placed above topMargin.
     */
    private void layoutHorizontalCentered(PageSizeStats pageSizeStats,
                                          int size,
                                          boolean pageSameWidth,
                                          int topMargin,
                                          int bottomMargin,
                                          int bottomAppending) {
        float ratio = 0.0F;
        // Target width for every page in same-width mode.
        float maxHeightWidth = minWidth * this.zoom;
        if (pageSameWidth) {
            referenceWidth = maxHeightWidth;
            // The tallest page once scaled to that width sets the content height.
            referenceHeight = getMaxScaledPageHeight(size, referenceWidth);
            contentHeight = Math.max(minHeight, referenceHeight);
        } else {
            referenceHeight = pageSizeStats.maxHeight;
            // Otherwise all pages share the ratio that makes the tallest page minHeight high.
            ratio = minHeight / referenceHeight;
            contentHeight = minHeight * this.zoom;
        }
        // 水平布局，居中显示，平铺缩放
        for (int i = 0;
             i < size;
             i++) {
            RectF pageRectF = getScaledPageRect(i);
            RectF scaleRect =
                    scaleRect(pageRectF, pageSameWidth ?
                            maxHeightWidth / pageRectF.width() : ratio);
            // Example: minHeight 1000 and a 980-high page give offsetY 10, which is not above a
            // topMargin of 30, so the page goes at y = 30.
            float offsetY = (Math.max(this.minHeight, contentHeight) - scaleRect.height()) / 2.0F;
            if (offsetY > topMargin) {
                scaleRect.offset(contentWidth, offsetY);
            } else {
                scaleRect.offset(contentWidth, topMargin);
            }
            layoutRects.add(i, scaleRect);
            contentWidth += scaleRect.width() + spacing;
        }

        contentWidth = contentWidth - spacing;
        contentHeight += bottomAppending;
        // A row narrower than the viewport is shifted right by half the gap to centre it.
        if (contentWidth < minWidth) {
            float offset = (minWidth - contentWidth) / 2.0F;

            for (Object rect : layoutRects) {
                ((RectF) rect).offset(offset, 0.0F);
            }
        }

        // Vertical margins are added only when the content reaches the viewport height or is no
        // taller than referenceHeight.
        if (contentHeight >= minHeight || referenceHeight >= contentHeight) {
            contentHeight += topMargin + bottomMargin;
        }
    }

    /**
     * Works like layoutHorizontalCentered, but the row starts after horizontalMarginLeft and ends
     * with horizontalMarginRight. In mixed-width mode the pages are fitted to whichever viewport
     * side is tighter.
     */
    private void layoutHorizontalFixedMargins(PageSizeStats pageSizeStats,
                                              int size,
                                              boolean pageSameWidth,
                                              int topMargin,
                                              int bottomMargin,
                                              int bottomAppending,
                                              int horizontalMarginLeft,
                                              int horizontalMarginRight) {
        float ratio = 0.0F;
        float maxHeightWidth = minWidth * this.zoom;
        if (pageSameWidth) {
            referenceWidth = maxHeightWidth;
            referenceHeight = getMaxScaledPageHeight(size, referenceWidth);
            contentHeight = Math.max(referenceHeight, minHeight);
        } else {
            referenceWidth = pageSizeStats.maxWidth;
            referenceHeight = pageSizeStats.maxHeight;
            // Compares aspect ratios: a reference page relatively wider than the viewport is
            // fitted by width, otherwise by height. Example: a 600x800 page (0.75) in a 1000x1500
            // viewport (about 0.67) fits by width with ratio 1000 / 600 ≈ 1.67, giving a height
            // near 1333.
            ratio = referenceWidth / referenceHeight > minWidth / minHeight ? minWidth / referenceWidth : minHeight / referenceHeight;
            contentHeight = referenceHeight * this.zoom * ratio;
            contentHeight = Math.max(contentHeight, minHeight);
        }

        // contentWidth was zeroed by layoutPages, so the first page starts at the left margin.
        contentWidth += horizontalMarginLeft;

        for (int i = 0;
             i < size;
             i++) {
            RectF pageRectF = getScaledPageRect(i);
            RectF scaleRect =
                    scaleRect(pageRectF, pageSameWidth ?
                            maxHeightWidth / pageRectF.width() : ratio);
            float offsetY = (Math.max(minHeight, contentHeight) - scaleRect.height()) / 2.0F;
            if (offsetY > topMargin) {
                scaleRect.offset(contentWidth, offsetY);
            } else {
                scaleRect.offset(contentWidth, topMargin);
            }
            contentWidth += scaleRect.width() + spacing;
            layoutRects.add(i, scaleRect);
        }

        // Removes the trailing spacing and adds the right margin.
        contentWidth = contentWidth - spacing + horizontalMarginRight;
        contentHeight += bottomAppending;
        if (contentWidth < minWidth) {
            float offset = (minWidth - contentWidth) / 2.0F;

            for (Object rect : layoutRects) {
                ((RectF) rect).offset(offset, 0.0F);
            }
        }

        if (contentHeight >= minHeight || referenceHeight >= contentHeight) {
            contentHeight += topMargin + bottomMargin;
        }
    }

    /**
     * Returns the largest height any of the first size pages reaches when its height is scaled by
     * targetWidth over its width; e.g. a 500x800 page at target 1000 gives 1600. Returns 0 when
     * size is 0.
     */
    private float getMaxScaledPageHeight(int size, float targetWidth) {
        float maxHeight = 0.0F;

        for (int i = 0;
             i < size;
             i++) {
            RectF pageRectF = getScaledPageRect(i);
            float ratio = targetWidth / pageRectF.width();
            maxHeight = Math.max(maxHeight, pageRectF.height() * ratio);
        }

        return maxHeight;
    }

    /**
     * Vertical two-page layout with a cover: page 0 sits alone at the top and each spread follows
     * in its own row. One fit ratio, taken from the widest left and widest right pages, applies to
     * every row, so the spine stays at one x.
     */
    private void layoutCoverPairs(List coverPairs,
                                  int topMargin,
                                  int bottomMargin) {
        // pages is non-empty here because layoutPages only dispatches when it has pages.
        this.maxPageWidth = ((RectF) this.pages.get(0)).width();

        for (Object item : coverPairs) {
            PageSpread coverPair = (PageSpread) item;
            this.maxPageWidth = Math.max(this.maxPageWidth, ((RectF) this.pages.get(coverPair.leftIndex)).width());
            if (coverPair.hasRightPage()) {
                // maxSecondPageWidth keeps the 0 set by layoutPages when no spread has a right
                // page.
                this.maxSecondPageWidth = Math.max(this.maxSecondPageWidth, ((RectF) this.pages.get(coverPair.rightIndex)).width());
            }
        }

        // Example: minWidth 1010, spacing 10 and widest left and right pages of 500 each give
        // fitRatio 1.0, so a full spread plus the gap fills the width.
        float fitRatio = (this.minWidth - (float) this.spacing) / (this.maxPageWidth + this.maxSecondPageWidth);
        contentWidth = (this.maxPageWidth + this.maxSecondPageWidth) * fitRatio * this.zoom + (float) this.spacing;
        // x of the spine: left pages end here and right pages start spacing past it.
        float leftPageWidth = this.maxPageWidth * fitRatio * zoom;
        // Half the leftover width when the zoomed spread is narrower than the viewport, used to
        // centre every row.
        float horizontalOffset = (Math.max(this.minWidth, contentWidth) - contentWidth) / 2.0F;
        RectF firstRect = this.scaleRect(this.getScaledPageRect(0), fitRatio);
        // Centres the cover within the spread width.
        float firstLeft = (contentWidth - firstRect.width()) / 2.0F;
        firstRect.offset(firstLeft + horizontalOffset, (float) topMargin);
        this.layoutRects.add(0, firstRect);
        // Assigned rather than added, so the y cursor starts below the cover and topMargin.
        contentHeight = firstRect.height() + (float) spacing + (float) topMargin;

        for (Object item : coverPairs) {
            PageSpread coverPair = (PageSpread) item;
            int leftIndex = coverPair.leftIndex;
            RectF left = this.scaleRect(this.getScaledPageRect(leftIndex), fitRatio);
            // Right-aligns the left page against the spine.
            left.offset(leftPageWidth - left.width() + horizontalOffset, contentHeight);
            this.layoutRects.add(leftIndex, left);
            // Stays empty when there is no right page, so its height of 0 leaves the row height to
            // the left page.
            RectF right = new RectF();
            if (coverPair.hasRightPage()) {
                int spreadIndex = coverPair.rightIndex;
                right.set(this.scaleRect(this.getScaledPageRect(spreadIndex), fitRatio));
                right.offset(leftPageWidth + (float) this.spacing + horizontalOffset, contentHeight);
                this.layoutRects.add(spreadIndex, right);
            }
            contentHeight += Math.max(left.height(), right.height()) + (float) this.spacing;
        }

        // This layout does not add bottomAppending.
        contentHeight = contentHeight - (float) spacing;
        if (contentHeight < minHeight) {
            float offset = (minHeight - contentHeight) / 2.0F;

            for (Object rect : layoutRects) {
                ((RectF) rect).offset(0.0F, offset);
            }
        }

        contentHeight += bottomMargin;
    }

    /**
     * Vertical two-page layout without a cover: each spread gets its own fit ratio, so every row
     * fills the viewport width on its own.
     */
    private void layoutDoublePagePairs(List doublePagePairs,
                                       int topMargin,
                                       int bottomAppending,
                                       int bottomMargin) {
        contentHeight += topMargin;

        for (Object item : doublePagePairs) {
            PageSpread doublePagePair = (PageSpread) item;
            int pageLeft = doublePagePair.leftIndex;
            this.maxPageWidth = ((RectF) pages.get(pageLeft)).width();
            // A lone last page is fitted as if paired with a page of its own width, so it keeps
            // half a spread instead of the previous spread's right-page width.
            this.maxSecondPageWidth = this.maxPageWidth;
            if (doublePagePair.hasRightPage()) {
                int pageRight = doublePagePair.rightIndex;
                this.maxSecondPageWidth = ((RectF) this.pages.get(pageRight)).width();
            }

            // Same formula as the cover layout, but using only this row's two widths.
            float fitRatio = (this.minWidth - (float) this.spacing) / (this.maxPageWidth + this.maxSecondPageWidth);
            contentWidth = (this.maxPageWidth + this.maxSecondPageWidth) * fitRatio * this.zoom + (float) this.spacing;
            float leftPageWidth = this.maxPageWidth * fitRatio * this.zoom;
            float horizontalOffset = (Math.max(this.minWidth, contentWidth) - contentWidth) / 2.0F;
            RectF pageRectF = this.scaleRect(this.getScaledPageRect(pageLeft), fitRatio);
            pageRectF.offset(leftPageWidth - pageRectF.width() + horizontalOffset, contentHeight);
            this.layoutRects.add(pageLeft, pageRectF);
            RectF rightRectF = new RectF();
            if (doublePagePair.hasRightPage()) {
                rightRectF.set(this.scaleRect(this.getScaledPageRect(doublePagePair.rightIndex), fitRatio));
                rightRectF.offset(leftPageWidth + (float) this.spacing + horizontalOffset, contentHeight);
                this.layoutRects.add(doublePagePair.rightIndex, rightRectF);
            }
            // The row is as tall as its taller page; rightRectF is empty when there is no right
            // page.
            contentHeight += Math.max(pageRectF.height(), rightRectF.height()) + (float) spacing;
        }

        contentHeight = contentHeight - (float) spacing + (float) bottomAppending;
        // Short content is centred vertically, and bottomMargin is added either way.
        if (contentHeight < minHeight) {
            float offset = (minHeight - contentHeight) / 2.0F;

            for (Object rect : layoutRects) {
                ((RectF) rect).offset(0.0F, offset);
            }
        }

        contentHeight += bottomMargin;
    }

    /**
     * Returns the laid-out page width over its unscaled width, e.g. 600 over 300 gives 2.0. Falls
     * back to 1.0 when either list is missing or too short or either rect is empty.
     */
    @Override
    float getPageHeight(int page) {
        if (pages != null && layoutRects != null && pages.size() != 0 && layoutRects.size() != 0 && pages.size() > page && layoutRects.size() > page) {
            RectF pdfSize = (RectF) pages.get(page);
            RectF viewSize = (RectF) layoutRects.get(page);
            return pdfSize != null && !pdfSize.isEmpty() && viewSize != null && !viewSize.isEmpty()
                    ? viewSize.width() / pdfSize.width()
                    : 1.0F;
        }
        return 1.0F;
    }

    /**
     * Returns the stored rect itself, so changing it moves the page; negative or out-of-range
     * pages get a new empty RectF.
     */
    @Override
    public RectF getPageBounds(int page) {
        if (layoutRects != null && layoutRects.size() != 0 && layoutRects.size() > page && page >= 0) {
            return (RectF) layoutRects.get(page);
        } else {
            return new RectF();
        }
    }

    /**
     * Returns the unscaled page size, or a new empty RectF when pages is null, empty or too short.
     */
    @Override
    RectF getPageRect(int page) {
        if (pages != null && pages.size() != 0 && pages.size() > page) {
            return (RectF) pages.get(page);
        } else {
            return new RectF();
        }
    }

    @Override
    public float getContentWidth() {
        return this.contentWidth;
    }

    @Override
    public float getContentHeight() {
        return this.contentHeight;
    }

    /**
     * Recomputes the whole layout. Without layoutConfig the previous pages, zoom and sizes are
     * reused and every mode flag and margin counts as false or 0; with no pages nothing is laid
     * out.
     */
    @Override
    public void layoutPages() {
        if (layoutConfig != null) {
            pages = layoutConfig.pageSizes;
            screenVertical = layoutConfig.screenVertical;
            zoom = layoutConfig.scale;
            minWidth = layoutConfig.readerWidth;
            minHeight = layoutConfig.readerHeight;
            setSpacing(layoutConfig.pageSpacing);
        }
        if (pages != null && pages.size() != 0) {
            // Resets the cached widths so values from a previous layout cannot leak into the fit
            // ratios.
            maxPageWidth = 0.0F;
            maxSecondPageWidth = 0.0F;
            spareWidth = 0.0F;
            spareHeight = 0.0F;
            referenceWidth = 0.0F;
            referenceHeight = 0.0F;

            boolean verticalMode = layoutConfig != null && layoutConfig.verticalMode;
            boolean coverPageMode = layoutConfig != null && layoutConfig.coverPageMode;
            boolean doublePageMode = layoutConfig != null && layoutConfig.doublePageMode;
            boolean pageSameWidth = layoutConfig != null && layoutConfig.pageSameWidth;
            // The horizontal layouts honour same-width mode only outside double-page mode.
            boolean singlePageSameWidth = pageSameWidth && !doublePageMode;
            boolean fixHorizontalMargin = layoutConfig != null && layoutConfig.fixHorizontalMargin;
            int topMargin = layoutConfig == null ? 0 : layoutConfig.topMargin;
            int bottomMargin = layoutConfig == null ? 0 : layoutConfig.bottomMargin;
            int bottomAppending = layoutConfig == null ? 0 : layoutConfig.bottomAppending;
            int horizontalMarginLeft = layoutConfig == null ? 0 : layoutConfig.horizontalMarginLeft;
            int horizontalMarginRight = layoutConfig == null ? 0 : layoutConfig.horizontalMarginRight;

            int size = pages.size();
            PageSizeStats pageSizeStats = PageSizeStats.fromSizes(pages);

            // pagePairs feeds layoutDoublePagePairs and coverPairs feeds layoutCoverPairs.
            List pagePairs = PageSpread.buildSpreads(size, false);
            List coverPairs = PageSpread.buildSpreads(size, true);

            layoutRects = new ArrayList(size);
            // Zeroed because every layout routine grows these as cursors from their current value.
            contentWidth = 0.0F;
            contentHeight = 0.0F;
            // Margins that together reach the viewport width are both dropped; e.g. 60 + 50 in a
            // 100-wide viewport become 0 and 0.
            if (horizontalMarginLeft + horizontalMarginRight >= minWidth) {
                horizontalMarginLeft = 0;
                horizontalMarginRight = 0;
            }

            // The second branch's three clauses together mean any non-vertical mode, so horizontal
            // reading ignores cover mode. The four branches cover every flag combination.
            if (screenVertical) {
                if (!doublePageMode && verticalMode) {
                    layoutVerticalFixedMargins(pageSizeStats, size, pageSameWidth, fixHorizontalMargin, topMargin, bottomMargin, bottomAppending, horizontalMarginLeft, horizontalMarginRight);
                } else if ((!doublePageMode && !verticalMode) || (doublePageMode && !verticalMode && !coverPageMode) || (doublePageMode && !verticalMode && coverPageMode)) {
                    layoutHorizontalFixedMargins(pageSizeStats, size, singlePageSameWidth, topMargin, bottomMargin, bottomAppending, horizontalMarginLeft, horizontalMarginRight);
                } else if (doublePageMode && verticalMode && !coverPageMode) {
                    layoutDoublePagePairs(pagePairs, topMargin, bottomAppending, bottomMargin);
                } else if (doublePageMode && verticalMode && coverPageMode) {
                    layoutCoverPairs(coverPairs, topMargin, bottomMargin);
                }
            } else {
                if (!doublePageMode && verticalMode) {
                    layoutVerticalCentered(pageSizeStats, size, pageSameWidth, topMargin, bottomMargin, bottomAppending);
                } else if ((!doublePageMode && !verticalMode) || (doublePageMode && !verticalMode && !coverPageMode) || (doublePageMode && !verticalMode && coverPageMode)) {
                    layoutHorizontalCentered(pageSizeStats, size, singlePageSameWidth, topMargin, bottomMargin, bottomAppending);
                } else if (doublePageMode && verticalMode && !coverPageMode) {
                    layoutDoublePagePairs(pagePairs, topMargin, bottomAppending, bottomMargin);
                } else if (doublePageMode && verticalMode && coverPageMode) {
                    layoutCoverPairs(coverPairs, topMargin, bottomMargin);
                }
            }

            // Publishes the finished rects and content size.
            setPageLocations(layoutRects, contentWidth, contentHeight);
        }
    }

}
