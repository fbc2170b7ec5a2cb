/*
 * Computes where pages sit in a reader's content area. layoutPages copies viewport size, zoom,
 * spacing and raw page sizes from layoutConfig, then picks one of six routines from the
 * double-page, vertical and cover flags. Each routine scales raw sizes to the viewport, offsets
 * the rects along a running contentWidth or contentHeight, and inserts them into layoutRects by
 * page index. The totals and rects go to setPageLocations, and the getters read layoutRects and
 * pageRects with bounds checks, returning placeholders until a layout with pages has run.
 */
package com.bririzo.ui.reader;

import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

public class PagedLayout extends AbstractPageLayout {
    // 封面页单独显示
    private boolean coverSeparate = false;
    // 用于存储所有页面的布局矩形
    private ArrayList layoutRects;
    // 存储页面的真实大小
    private List pageRects;
    private float marginLeft = 0;
    private float marginTop = 0;
    // 首页或当前页对的宽度和高度
    private float firstPageWidth = 0;
    private float firstPageHeight = 0;
    // 页面的宽度和高度（最大值或当前页）
    private float pageWidth = 0;
    private float pageHeight = 0;
    // 内容的宽度与高度
    private float contentWidth;
    private float contentHeight;

    /**
     * Returns the raw page size scaled by zoom through scaleRect, or a new empty RectF when the
     * list is null or empty or index is at or past its size.
     */
    private RectF getScaledPageRect(int index) {
        if (pageRects == null || pageRects.size() == 0 || pageRects.size() <= index) {
            return new RectF();
        }
        return scaleRect((RectF) pageRects.get(index), zoom);
    }

    /**
     * Lays out one page per row down a vertical strip. Both branches share one placement rule:
     * pages that nearly fill the viewport height stack with spacing between them, while shorter
     * pages each get a full minHeight slot and are centered in it.
     */
    private void layoutSingleColumn(PageSizeStats stats, int pageCount, boolean pageSameWidth,
                                    boolean fixHorizontalMargin, int topMargin, int bottomMargin,
                                    int horizontalMarginLeft, int horizontalMarginRight) {
        pageWidth = stats.maxWidth;
        pageHeight = stats.maxHeight;
        // Zoomed viewport width minus both horizontal margins; the fixHorizontalMargin paths scale
        // pages to this width while contentWidth is at least the full zoomed viewport.
        float widthWithoutMargin = minWidth * zoom - (horizontalMarginLeft + horizontalMarginRight);
        if (pageSameWidth) {
            if (fixHorizontalMargin) {
                contentWidth = minWidth * zoom;
            } else {
                contentWidth = (minWidth - (horizontalMarginLeft + horizontalMarginRight)) * zoom;
            }
            for (int i = 0; i < pageCount; i++) {
                RectF scaledRect = getScaledPageRect(i);
                // Fit each page to the target width, then cap its height at the zoomed viewport
                // height less both vertical margins and, after the first page, spacing. With zoom
                // 1, no margins, spacing 20 and a 1000x1200 viewport, a 500x800 second page scales
                // by 2 to 1000x1600, exceeds 1180, and is rescaled by 1180/800 to 737.5x1180.
                float scaleValue = (fixHorizontalMargin ? widthWithoutMargin : contentWidth) / scaledRect.width();
                if (scaledRect.height() * scaleValue > (minHeight - (i == 0 ? 0 : spacing) - topMargin - bottomMargin) * zoom) {
                    scaleValue = (minHeight - (i == 0 ? 0 : spacing) - topMargin - bottomMargin) * zoom / scaledRect.height();
                }
                scaledRect = scaleRect(scaledRect, scaleValue);
                float marginLeftValue = computeHorizontalMargin(scaledRect.width(), horizontalMarginLeft, horizontalMarginRight, fixHorizontalMargin, contentWidth);
                // Half the vertical room left in one viewport; below half the spacing the page
                // counts as filling it. In the example, (1200-1180)/2 = 10 is not below 10, so
                // that page gets a centered 1200-high slot.
                float heightOffset = (minHeight - scaledRect.height()) / 2.0f;
                if (heightOffset < spacing / 2) {
                    if (i == 0) {
                        scaledRect.offset(marginLeftValue, contentHeight);
                    } else {
                        scaledRect.offset(marginLeftValue, contentHeight + spacing);
                    }
                    contentHeight += scaledRect.height() + spacing;
                    // Drops the trailing spacing added after the last page so content ends at that
                    // page's bottom edge.
                    if (i == pageCount - 1) {
                        contentHeight = contentHeight - spacing;
                    }
                } else {
                    // Centered slot: the page sits heightOffset below the slot top and the total
                    // grows by a full minHeight whatever the page height.
                    scaledRect.offset(marginLeftValue, contentHeight + heightOffset);
                    contentHeight += minHeight;
                }
                layoutRects.add(i, scaledRect);
            }
        } else {
            // Pages of differing widths share one scale from the box of maximum width and maximum
            // height: fit width when that box is wider in aspect than the viewport, else fit
            // height. Viewport 1000x2000 and maxima 800x1000 give 0.8 > 0.5, so scale 1000/800 =
            // 1.25 with fixed margins.
            float scaleValue;
            if (pageWidth / pageHeight > minWidth / minHeight) {
                scaleValue = fixHorizontalMargin ? minWidth / pageWidth : (minWidth - (horizontalMarginLeft + horizontalMarginRight)) / pageWidth;
            } else {
                float heightRatioH = minHeight;
                // Without fixed margins the fit-height target is capped at the viewport width less
                // margins, so the cap applies whenever minHeight exceeds that width.
                if (!fixHorizontalMargin && heightRatioH > minWidth - (horizontalMarginLeft + horizontalMarginRight)) {
                    heightRatioH = minWidth - (horizontalMarginLeft + horizontalMarginRight);
                }
                scaleValue = heightRatioH / pageHeight;
            }
            // With fixed margins the content is never narrower than the zoomed viewport; otherwise
            // it is exactly the widest page's scaled width.
            if (fixHorizontalMargin) {
                contentWidth = Math.max(pageWidth * scaleValue * zoom, minWidth * zoom);
            } else {
                contentWidth = pageWidth * scaleValue * zoom;
            }
            for (int i = 0; i < pageCount; i++) {
                RectF scaledRect = getScaledPageRect(i);
                // Under fixed margins the shared scale is replaced per page so every page becomes
                // widthWithoutMargin wide; unlike the same-width branch, no height cap follows.
                if (fixHorizontalMargin) {
                    scaleValue = widthWithoutMargin / scaledRect.width();
                }
                scaledRect = scaleRect(scaledRect, scaleValue);
                float marginLeftValue = computeHorizontalMargin(scaledRect.width(), horizontalMarginLeft, horizontalMarginRight, fixHorizontalMargin, contentWidth);
                float heightOffset = (minHeight - scaledRect.height()) / 2.0f;

                if (heightOffset < spacing / 2) {
                    if (i == 0) {
                        scaledRect.offset(marginLeftValue, contentHeight);
                    } else {
                        scaledRect.offset(marginLeftValue, contentHeight + spacing);
                    }

                    contentHeight += scaledRect.height() + spacing;
                    if (i == pageCount - 1) {
                        contentHeight = contentHeight - spacing;
                    }
                } else {
                    scaledRect.offset(marginLeftValue, contentHeight + heightOffset);
                    contentHeight += minHeight;
                }
                layoutRects.add(i, scaledRect);
            }
        }
    }

    /**
     * Lays out one page per column along a horizontal strip, the column routine with axes swapped:
     * pages are centered vertically in contentHeight and horizontally either abut with spacing or
     * get a full minWidth slot.
     */
    private void layoutSingleRow(PageSizeStats stats, int pageCount, boolean pageSameWidth,
                                 int topMargin, int bottomMargin) {
        if (pageSameWidth) {
            for (int i = 0; i < pageCount; i++) {
                RectF currentRect = (RectF) pageRects.get(i);
                // Same-width mode fits each page to the viewport on its own, so pageWidth and
                // pageHeight are reassigned from each page's raw size.
                pageWidth = currentRect.width();
                pageHeight = currentRect.height();
                float scaleValue;
                if (pageWidth / pageHeight > minWidth / minHeight) {
                    scaleValue = minWidth / pageWidth;
                } else {
                    scaleValue = minHeight / pageHeight;
                }
                // Reassigned per page, so each page is centered against its own height and the
                // stored total ends as the last page's, never below minHeight.
                contentHeight = Math.max(pageHeight * zoom * scaleValue, minHeight);

                RectF originalRect = getScaledPageRect(i);
                // Converts the fit scale into a factor for the zoomed rect: page 600x800, viewport
                // 1080x1920 and zoom 2 give fit scale 1.8, target width 2160, and 2160/1200 = 1.8,
                // so the result is raw size times zoom times fit scale.
                scaleValue = (pageWidth * zoom * scaleValue) / originalRect.width();
                RectF scaledRect = scaleRect(originalRect, scaleValue);
                // heightOffset here is horizontal slack, half of minWidth left beside the page; it
                // picks stacking versus a centered minWidth slot like the column routine's
                // vertical test.
                float heightOffset = (minWidth - scaledRect.width()) / 2.0f;
                float heightOffsetV = (contentHeight - scaledRect.height()) / 2.0f;
                if (heightOffsetV < topMargin) {
                    heightOffsetV = topMargin;
                }

                if (heightOffset < spacing / 2) {
                    if (i == 0) {
                        scaledRect.offset(contentWidth, heightOffsetV);
                    } else {
                        scaledRect.offset(contentWidth + spacing, heightOffsetV);
                    }
                    contentWidth += scaledRect.width() + spacing;
                    if (i == pageCount - 1) {
                        contentWidth = contentWidth - spacing;
                    }
                } else {
                    scaledRect.offset(contentWidth + heightOffset, heightOffsetV);
                    contentWidth += minWidth;
                }
                layoutRects.add(i, scaledRect);
            }
        } else {
            float scaleValue;
            // Differing widths share one scale from the maximum page size and a single
            // contentHeight computed before the loop.
            pageWidth = stats.maxWidth;
            pageHeight = stats.maxHeight;
            if (pageWidth / pageHeight > minWidth / minHeight) {
                scaleValue = minWidth / pageWidth;
            } else {
                scaleValue = minHeight / pageHeight;
            }
            contentHeight = Math.max(pageHeight * zoom * scaleValue, minHeight);

            for (int i = 0; i < pageCount; i++) {
                RectF originalRect = getScaledPageRect(i);
                RectF scaledRect = scaleRect(originalRect, scaleValue);
                float heightOffset = (minWidth - scaledRect.width()) / 2.0f;
                float heightOffsetV = (contentHeight - scaledRect.height()) / 2.0f;
                if (heightOffsetV < topMargin) {
                    heightOffsetV = topMargin;
                }

                if (heightOffset < spacing / 2) {
                    if (i == 0) {
                        scaledRect.offset(contentWidth, heightOffsetV);
                    } else {
                        scaledRect.offset(contentWidth + spacing, heightOffsetV);
                    }

                    contentWidth += scaledRect.width() + spacing;
                    if (i == pageCount - 1) {
                        contentWidth = contentWidth - spacing;
                    }
                } else {
                    scaledRect.offset(contentWidth + heightOffset, heightOffsetV);
                    contentWidth += minWidth;
                }
                layoutRects.add(i, scaledRect);
            }
        }
        // Grows the strip height by both vertical margins when it is at least minHeight, which the
        // max(…, minHeight) assignments above normally ensure.
        if (contentHeight >= minHeight || pageHeight >= contentHeight) {
            contentHeight = contentHeight + (topMargin + bottomMargin);
        }
    }

    /**
     * Horizontal double-page layout with the first page shown alone as a cover, followed by the
     * spreads in coverPairs. The cover and each spread get their own scale; the strip grows left
     * to right through contentWidth, and contentHeight ends as the last spread's height plus
     * margins.
     */
    private void layoutCoverPairsRow(List coverPairs, int pageCount, int topMargin, int bottomMargin) {
        float scaleValue;
        RectF scaledRect;
        firstPageWidth = ((RectF) pageRects.get(0)).width();
        firstPageHeight = ((RectF) pageRects.get(0)).height();
        // When the cover plus spacing is wider in aspect than the viewport it fits the viewport
        // width, halved if more pages follow; otherwise it fits the height. Viewport 1000x800,
        // cover 480x600, spacing 20: 500/600 is below 1.25, so scale is 800/600.
        if ((firstPageWidth + spacing) / firstPageHeight > minWidth / minHeight) {
            scaleValue = minWidth / (firstPageWidth + spacing);
            if (pageCount > 1) {
                scaleValue /= 2.0f;
            }
        } else {
            scaleValue = minHeight / firstPageHeight;
        }
        contentHeight = Math.max(firstPageHeight * zoom * scaleValue, minHeight);
        scaledRect = scaleRect(getScaledPageRect(0), scaleValue);
        float heightOffsetV = (contentHeight - scaledRect.height()) / 2.0f;
        if (heightOffsetV < topMargin) {
            heightOffsetV = topMargin;
        }
        float widthOffset = 0;
        // A cover narrower than minWidth less spacing is centered in a first minWidth-wide slot; a
        // wider one starts at 0 and the strip continues half a spacing after it.
        if (scaledRect.width() + spacing < minWidth) {
            widthOffset = (minWidth - scaledRect.width()) / 2.0f;
            contentWidth = minWidth;
        } else {
            contentWidth = scaledRect.width() + spacing / 2;
        }
        scaledRect.offset(widthOffset, heightOffsetV);
        layoutRects.add(0, scaledRect);
        for (Object otherPagePair : coverPairs) {
            PageSpread pair = (PageSpread) otherPagePair;
            int leftIndex = pair.leftIndex;
            PagePairSize pairSize = PagePairSize.measure(pageRects, pair);
            firstPageWidth = pairSize.width;
            firstPageHeight = pairSize.height;
            // Same aspect test as the cover, but the half-width scale applies only to a spread
            // without a right page.
            if ((firstPageWidth + spacing) / firstPageHeight > minWidth / minHeight) {
                scaleValue = minWidth / (pairSize.width + spacing);
                if (!pair.hasRightPage()) {
                    scaleValue /= 2.0f;
                }
            } else {
                scaleValue = minHeight / firstPageHeight;
            }
            contentHeight = Math.max(firstPageHeight * zoom * scaleValue, minHeight);
            RectF leftRect = scaleRect(getScaledPageRect(leftIndex), scaleValue);
            RectF rightRect = new RectF();
            if (pair.hasRightPage()) {
                rightRect.set(scaleRect(getScaledPageRect(pair.rightIndex), scaleValue));
            }

            heightOffsetV = (contentHeight - leftRect.height()) / 2.0f;
            if (heightOffsetV < topMargin) {
                heightOffsetV = topMargin;
            }

            // widthOffset first holds the pair's combined width; if that plus spacing fits
            // minWidth it becomes the left margin centering both pages and the gap in a minWidth
            // slot, e.g. slot 1000, pages 400 and 400, spacing 20 give 90.
            widthOffset = leftRect.width() + rightRect.width();
            if (widthOffset + spacing < minWidth) {
                widthOffset = (minWidth - leftRect.width() - spacing - rightRect.width()) / 2.0f;
                leftRect.offset(contentWidth + widthOffset, heightOffsetV);
                contentWidth += minWidth;
            } else {
                // Wider pairs start half a spacing after the previous content and advance the
                // strip by both widths plus two spacings, less half a spacing on the last spread.
                leftRect.offset(contentWidth + spacing / 2, heightOffsetV);
                contentWidth += widthOffset + spacing * 2;
                if (pair.isLastSpread(pageCount)) {
                    contentWidth -= spacing / 2;
                }
            }
            if (pair.hasRightPage()) {
                heightOffsetV = (contentHeight - rightRect.height()) / 2.0f;
                if (heightOffsetV < topMargin) {
                    heightOffsetV = topMargin;
                }
                // The right page follows the left page's right edge by one spacing and is centered
                // vertically on its own height.
                rightRect.offset(leftRect.right + spacing, heightOffsetV);
            }

            layoutRects.add(leftIndex, leftRect);
            if (!rightRect.isEmpty()) {
                layoutRects.add(pair.rightIndex, rightRect);
            }
        }

        if (contentHeight >= minHeight || firstPageHeight >= contentHeight) {
            contentHeight = contentHeight + (topMargin + bottomMargin);
        }
    }

    /**
     * Horizontal spreads with no separate cover; follows layoutCoverPairsRow except that the
     * spread at page 0 gets no leading half spacing and halving the scale also requires more than
     * one page.
     */
    private void layoutDoublePairsRow(List doublePairs, int pageCount, int topMargin, int bottomMargin) {
        for (Object otherPagePair : doublePairs) {
            PageSpread pair = (PageSpread) otherPagePair;
            int leftIndex = pair.leftIndex;
            PagePairSize pairSize = PagePairSize.measure(pageRects, pair);
            float firstPageWidth = pairSize.width;
            float pairHeight = pairSize.height;
            // The locals shadow the fields; the copies keep firstPageHeight current for the
            // else-branch scale and the closing margin test.
            this.firstPageWidth = firstPageWidth;
            this.firstPageHeight = pairHeight;

            float scaleValue;
            if ((firstPageWidth + spacing) / pairHeight > minWidth / minHeight) {
                scaleValue = minWidth / (pairSize.width + spacing);
                if (pageCount > 1 && !pair.hasRightPage()) {
                    scaleValue /= 2.0f;
                }
            } else {
                scaleValue = minHeight / firstPageHeight;
            }
            contentHeight = Math.max(firstPageHeight * zoom * scaleValue, minHeight);
            RectF leftRect = scaleRect(getScaledPageRect(leftIndex), scaleValue);
            RectF rightRect = new RectF();
            if (pair.hasRightPage()) {
                rightRect.set(scaleRect(getScaledPageRect(pair.rightIndex), scaleValue));
            }

            float heightOffsetV = (contentHeight - leftRect.height()) / 2.0f;
            if (heightOffsetV < topMargin) {
                heightOffsetV = topMargin;
            }

            float widthOffset = leftRect.width() + rightRect.width();
            if (widthOffset + spacing < minWidth) {
                widthOffset = (minWidth - leftRect.width() - spacing - rightRect.width()) / 2.0f;
                leftRect.offset(contentWidth + widthOffset, heightOffsetV);
                contentWidth += minWidth;
            } else {
                if (leftIndex == 0) {
                    leftRect.offset(contentWidth, heightOffsetV);
                } else {
                    leftRect.offset(contentWidth + spacing / 2, heightOffsetV);
                }
                contentWidth += widthOffset + spacing * 2;
                if (pair.isLastSpread(pageCount)) {
                    contentWidth -= spacing / 2;
                }
            }
            if (pair.hasRightPage()) {
                heightOffsetV = (contentHeight - rightRect.height()) / 2.0f;
                if (heightOffsetV < topMargin) {
                    heightOffsetV = topMargin;
                }
                rightRect.offset(leftRect.right + spacing, heightOffsetV);
            }

            layoutRects.add(leftIndex, leftRect);
            if (!rightRect.isEmpty()) {
                layoutRects.add(pair.rightIndex, rightRect);
            }
        }
        if (contentHeight >= minHeight || firstPageHeight >= contentHeight) {
            contentHeight = contentHeight + (topMargin + bottomMargin);
        }
    }

    /**
     * Vertical double-page layout with a cover: the cover sits alone in the first row, then each
     * spread takes one row. Rows are centered horizontally in contentWidth and either stacked with
     * half-spacing gaps or given full minHeight slots.
     */
    private void layoutCoverPairsColumn(List coverPairs, int pageCount) {
        float scaleValue;
        RectF scaledRect;
        firstPageWidth = ((RectF) pageRects.get(0)).width();
        firstPageHeight = ((RectF) pageRects.get(0)).height();
        if ((firstPageWidth + spacing) / firstPageHeight > minWidth / minHeight) {
            scaleValue = minWidth / (firstPageWidth + spacing);
            if (pageCount > 1) {
                scaleValue /= 2.0f;
            }
        } else {
            scaleValue = minHeight / firstPageHeight;
        }
        // At least the viewport width; recomputed per spread below, so the final value belongs to
        // the last spread.
        contentWidth = Math.max(firstPageWidth * zoom * scaleValue, minWidth);
        scaledRect = scaleRect(getScaledPageRect(0), scaleValue);

        float widthOffsetV = (contentWidth - scaledRect.width()) / 2.0f;
        float heightOffset = 0;
        // A cover that fits within minHeight with half a spacing to spare is centered in a
        // minHeight slot; otherwise the next row begins half a spacing below it.
        if (scaledRect.height() + spacing / 2 < minHeight) {
            heightOffset = (minHeight - scaledRect.height()) / 2.0f;
            contentHeight = minHeight;
        } else {
            contentHeight = scaledRect.height() + spacing / 2;
        }
        scaledRect.offset(widthOffsetV, heightOffset);
        layoutRects.add(0, scaledRect);
        for (Object otherPage : coverPairs) {
            PageSpread pair = (PageSpread) otherPage;
            int leftIndex = pair.leftIndex;
            PagePairSize pairSize = PagePairSize.measure(pageRects, pair);
            firstPageWidth = pairSize.width;
            firstPageHeight = pairSize.height;
            if ((firstPageWidth + spacing) / firstPageHeight > minWidth / minHeight) {
                scaleValue = minWidth / (pairSize.width + spacing);
                if (!pair.hasRightPage()) {
                    scaleValue /= 2.0f;
                }
            } else {
                scaleValue = minHeight / firstPageHeight;
            }
            contentWidth = Math.max(firstPageWidth * zoom * scaleValue, minWidth);
            RectF leftRect = scaleRect(getScaledPageRect(leftIndex), scaleValue);
            RectF rightRect = new RectF();
            if (pair.hasRightPage()) {
                rightRect.set(scaleRect(getScaledPageRect(pair.rightIndex), scaleValue));
            }

            // Centers the pair and the gap between its pages; spacing is subtracted even without a
            // right page, so a lone left page sits half a spacing left of center.
            widthOffsetV = (contentWidth - leftRect.width() - spacing - rightRect.width()) / 2.0f;
            float pairMaxHeight = Math.max(leftRect.height(), rightRect.height());
            // Rows whose taller page plus spacing fits minHeight get a minHeight slot with each
            // page centered in it; taller rows stack, each page centered within the row's tallest
            // height.
            if (pairMaxHeight + spacing < minHeight) {
                heightOffset = (minHeight - leftRect.height()) / 2.0f;
                leftRect.offset(widthOffsetV, contentHeight + heightOffset);
                if (pair.hasRightPage()) {
                    heightOffset = (minHeight - rightRect.height()) / 2.0f;
                    rightRect.offset(leftRect.right + spacing, contentHeight + heightOffset);
                }
                contentHeight += minHeight;
            } else {
                heightOffset = (pairMaxHeight - leftRect.height()) / 2.0f;
                leftRect.offset(widthOffsetV, contentHeight + spacing / 2 + heightOffset);
                if (pair.hasRightPage()) {
                    heightOffset = (pairMaxHeight - rightRect.height()) / 2.0f;
                    rightRect.offset(leftRect.right + spacing, contentHeight + spacing / 2 + heightOffset);
                }
                contentHeight += pairMaxHeight + spacing / 2;
                if (pair.isLastSpread(pageCount)) {
                    contentHeight -= spacing / 2;
                }
            }
            layoutRects.add(leftIndex, leftRect);
            if (!rightRect.isEmpty()) {
                layoutRects.add(pair.rightIndex, rightRect);
            }
        }
    }

    /**
     * Vertical spreads with no separate cover; as layoutCoverPairsColumn, except the row starting
     * at page 0 has no leading half spacing and halving the scale also requires more than one
     * page.
     */
    private void layoutDoublePairsColumn(List doublePairs, int pageCount) {
        for (Object otherPagePair : doublePairs) {
            PageSpread pair = (PageSpread) otherPagePair;
            int leftIndex = pair.leftIndex;
            PagePairSize pairSize = PagePairSize.measure(pageRects, pair);
            float firstPageWidth = pairSize.width;
            float pairHeight = pairSize.height;
            this.firstPageWidth = firstPageWidth;
            this.firstPageHeight = pairHeight;

            float scaleValue;
            if ((firstPageWidth + spacing) / pairHeight > minWidth / minHeight) {
                scaleValue = minWidth / (pairSize.width + spacing);
                if (pageCount > 1 && !pair.hasRightPage()) {
                    scaleValue /= 2.0f;
                }
            } else {
                scaleValue = minHeight / firstPageHeight;
            }
            contentWidth = Math.max(firstPageWidth * zoom * scaleValue, minWidth);
            RectF leftRect = scaleRect(getScaledPageRect(leftIndex), scaleValue);
            RectF rightRect = new RectF();
            if (pair.hasRightPage()) {
                rightRect.set(scaleRect(getScaledPageRect(pair.rightIndex), scaleValue));
            }

            float widthOffsetV = (contentWidth - leftRect.width() - spacing - rightRect.width()) / 2.0f;
            float pairMaxHeight = Math.max(leftRect.height(), rightRect.height());
            float heightOffset;

            if (pairMaxHeight + spacing < minHeight) {
                heightOffset = (minHeight - leftRect.height()) / 2.0f;
                leftRect.offset(widthOffsetV, contentHeight + heightOffset);
                if (pair.hasRightPage()) {
                    heightOffset = (minHeight - rightRect.height()) / 2.0f;
                    rightRect.offset(leftRect.right + spacing, contentHeight + heightOffset);
                }
                contentHeight += minHeight;
            } else {
                heightOffset = (pairMaxHeight - leftRect.height()) / 2.0f;
                if (leftIndex == 0) {
                    leftRect.offset(widthOffsetV, contentHeight + heightOffset);
                } else {
                    leftRect.offset(widthOffsetV, contentHeight + spacing / 2 + heightOffset);
                }

                if (pair.hasRightPage()) {
                    heightOffset = (pairMaxHeight - rightRect.height()) / 2.0f;
                    if (leftIndex == 0) {
                        rightRect.offset(leftRect.right + spacing, contentHeight + heightOffset);
                    } else {
                        rightRect.offset(leftRect.right + spacing, contentHeight + spacing / 2 + heightOffset);
                    }
                }

                contentHeight += pairMaxHeight + spacing / 2;
                if (pair.isLastSpread(pageCount)) {
                    contentHeight -= spacing / 2;
                }
            }
            layoutRects.add(leftIndex, leftRect);
            if (!rightRect.isEmpty()) {
                layoutRects.add(pair.rightIndex, rightRect);
            }
        }
    }

    /**
     * Returns a page's layout scale, laid-out width over raw width, not a height: a 600-wide page
     * placed 1080 wide gives 1.8. Missing lists, an index past either list, or an empty rect give
     * 1.0f.
     */
    @Override
    float getPageHeight(int index) {
        if (pageRects == null || layoutRects == null || pageRects.size() == 0
                || layoutRects.size() == 0 || pageRects.size() <= index
                || layoutRects.size() <= index) {
            return 1.0f;
        }

        var originalRect = (RectF) pageRects.get(index);
        var scaledRect = (RectF) layoutRects.get(index);
        if (originalRect == null || originalRect.isEmpty() || scaledRect == null || scaledRect.isEmpty()) {
            return 1.0f;
        }

        return scaledRect.width() / originalRect.width();
    }

    /**
     * Returns the RectF held in layoutRects itself, so changing it alters that stored rect until
     * the next layoutPages call.
     */
    @Override
    public RectF getPageBounds(int index) {
        if (layoutRects == null || layoutRects.size() == 0 || layoutRects.size() <= index) {
            return new RectF();// 超出边界，返回空矩形
        }
        return (RectF) layoutRects.get(index);
    }

    /**
     * Returns the raw, unzoomed page size from pageRects, or a new empty RectF when index is out
     * of range.
     */
    @Override
    RectF getPageRect(int index) {
        if (pageRects == null || pageRects.size() == 0 || pageRects.size() <= index) {
            return new RectF();// 超出边界，返回空矩形
        }
        return (RectF) pageRects.get(index);
    }

    @Override
    public float getContentWidth() {
        return contentWidth;
    }

    @Override
    public float getContentHeight() {
        return contentHeight;
    }

    @Override
    public void layoutPages() {
        // Without a config the previous viewport, zoom, spacing and page list stay in effect, and
        // every mode flag and margin below defaults to false or 0.
        if (layoutConfig != null) {
            LayoutOptions options = layoutConfig;
            pageRects = options.pageSizes;
            coverSeparate = options.screenVertical;
            zoom = options.scale;
            minWidth = options.readerWidth;
            minHeight = options.readerHeight;
            setSpacing(options.pageSpacing);
        }
        // With no pages the method returns before clearing anything, so the previous layoutRects
        // and content size remain.
        if (pageRects == null || pageRects.size() == 0) { // 检查 pageRects 是否为空
            return;
        }
        this.marginLeft = 0;
        this.marginTop = 0;
        this.firstPageWidth = 0;
        this.firstPageHeight = 0;
        this.pageWidth = 0;
        this.pageHeight = 0;

        boolean vertical = layoutConfig != null && layoutConfig.verticalMode; // 判断是否为垂直模式
        boolean coverPage = layoutConfig != null && layoutConfig.coverPageMode; // 判断是否为封面页模式
        boolean doublePage = layoutConfig != null && layoutConfig.doublePageMode; // 判断是否为双页模式
        boolean pageSameWidth = layoutConfig != null && layoutConfig.pageSameWidth; // 判断页面是否等宽
        boolean fixHorizontalMargin = layoutConfig != null && layoutConfig.fixHorizontalMargin; // 固定水平边距

        int topMargin = layoutConfig == null ? 0 : layoutConfig.topMargin;
        int bottomMargin = layoutConfig == null ? 0 : layoutConfig.bottomMargin;
        int bottomAppending = layoutConfig == null ? 0 : layoutConfig.bottomAppending;
        int horizontalMarginLeft = layoutConfig == null ? 0 : layoutConfig.horizontalMarginLeft;
        int horizontalMarginRight = layoutConfig == null ? 0 : layoutConfig.horizontalMarginRight;
        int pageCount = pageRects.size(); // 总页数
        PageSizeStats stats = PageSizeStats.fromSizes(pageRects);
        // Both spread lists are built up front: the cover variant for the cover routines, the
        // other for plain double-page modes.
        List pagePairsWithoutCover = PageSpread.buildSpreads(pageCount, false);
        List pagePairsWithCover = PageSpread.buildSpreads(pageCount, true);

        layoutRects = new ArrayList(pageCount);
        contentWidth = 0;
        contentHeight = 0;
        // Margins that together use the whole viewport width are dropped to 0 rather than leaving
        // no positive room for pages.
        if (horizontalMarginLeft + horizontalMarginRight >= minWidth) {
            horizontalMarginLeft = 0;
            horizontalMarginRight = 0;
        }

        // Single-page modes ignore coverPage; double-page modes choose column or row by vertical
        // and the cover variant by coverPage.
        if (!doublePage && vertical) {
            layoutSingleColumn(stats, pageCount, pageSameWidth, fixHorizontalMargin, topMargin, bottomMargin,
                    horizontalMarginLeft, horizontalMarginRight);
        } else if (!doublePage) {
            layoutSingleRow(stats, pageCount, pageSameWidth, topMargin, bottomMargin);
        } else if (vertical && !coverPage) {
            layoutDoublePairsColumn(pagePairsWithoutCover, pageCount);
        } else if (vertical) {
            layoutCoverPairsColumn(pagePairsWithCover, pageCount);
        } else if (!coverPage) {
            layoutDoublePairsRow(pagePairsWithoutCover, pageCount, topMargin, bottomMargin);
        } else {
            layoutCoverPairsRow(pagePairsWithCover, pageCount, topMargin, bottomMargin);
        }
        // Extra space added after layout in every mode, on top of any margins the routine already
        // added.
        contentHeight += bottomAppending;
        setPageLocations(layoutRects, contentWidth, contentHeight);
    }
}
