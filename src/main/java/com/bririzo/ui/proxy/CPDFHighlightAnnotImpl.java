/*
 * Draws and edits a highlight annotation. It fills the exact quad outlines when view quad points
 * are available, and otherwise fills cleaned-up rectangles built from quadRects. Those rectangles
 * are copied, sorted along the text's line axis, grouped into lines by center distance, and
 * trimmed where neighboring lines overlap, so the translucent fills of adjacent lines do not
 * stack. When a text selection ends, updateAnnotAttr rebuilds the annotation's marked text, bounds
 * and quad points from the selection, refreshes the appearance and the drawing data, and shows the
 * context menu again.
 */
package com.bririzo.ui.proxy;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.text.TextUtils;

import com.bririzo.core.annotation.CPDFHighlightAnnotation;
import com.bririzo.core.annotation.CPDFMarkupAnnotation;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.core.page.CPDFTextSelection;
import com.bririzo.core.utils.TMathUtils;
import com.bririzo.ui.reader.PageView;
import com.bririzo.ui.widget.selection.TextSelectionQuadPoints;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CPDFHighlightAnnotImpl extends CPDFMarkupAnnotImpl {

    /**
     * A rect joins a line when its center is within half the smaller of its own size and the
     * line's extent. A trim is allowed only if at least 45% of the rect's size remains.
     */
    private static final float SAME_LINE_CENTER_THRESHOLD = 0.5f;
    private static final float MIN_RETAINED_RECT_RATIO = 0.45f;

    private RectF drawRect = new RectF();
    /**
     * Rebuilt in onAnnotAttrChange. When it is null, onDraw falls back to the raw quadRects.
     */
    private RectF[] drawQuadRects;
    private final Path drawQuadPath = new Path();

    /**
     * Reads quad points in groups of four, skipping groups that contain a null and ignoring a
     * trailing group of fewer than four. It returns false when nothing was added, so the caller
     * draws rectangles instead.
     */
    private boolean drawExactQuadPath(Canvas canvas, float zoom) {
        if (viewQuadPoints == null || viewQuadPoints.length < 4) {
            return false;
        }

        drawQuadPath.reset();
        boolean hasPath = false;
        for (int i = 0; i + 3 < viewQuadPoints.length; i += 4) {
            PointF p0 = viewQuadPoints[i];
            PointF p1 = viewQuadPoints[i + 1];
            PointF p2 = viewQuadPoints[i + 2];
            PointF p3 = viewQuadPoints[i + 3];
            if (p0 == null || p1 == null || p2 == null || p3 == null) {
                continue;
            }
            // The visit order 0, 1, 3, 2 walks around the quad instead of across it when points 2
            // and 3 sit opposite 0 and 1.
            drawQuadPath.moveTo(p0.x * zoom, p0.y * zoom);
            drawQuadPath.lineTo(p1.x * zoom, p1.y * zoom);
            drawQuadPath.lineTo(p3.x * zoom, p3.y * zoom);
            drawQuadPath.lineTo(p2.x * zoom, p2.y * zoom);
            drawQuadPath.close();
            hasPath = true;
        }
        if (hasPath) {
            canvas.drawPath(drawQuadPath, paint);
        }
        return hasPath;
    }

    /**
     * Works on copies of the non-empty rects, so quadRects itself is never changed. Null or empty
     * input is returned as is, and a single usable rect comes back as a one-element array.
     */
    private RectF[] buildDrawQuadRects(RectF[] source) {
        if (source == null || source.length == 0) {
            return source;
        }

        ArrayList<RectF> rects = new ArrayList<>(source.length);
        for (RectF rect : source) {
            if (rect != null && !rect.isEmpty()) {
                rects.add(new RectF(rect));
            }
        }
        if (rects.size() <= 1) {
            return rects.toArray(new RectF[0]);
        }

        // Sorting is by top then left, or by left then top when the text axis is vertical, so
        // rects on the same line sit next to each other before grouping.
        final boolean verticalLineAxis = hasVerticalTextAxis(source);
        Collections.sort(rects, new Comparator<RectF>() {
            @Override
            public int compare(RectF left, RectF right) {
                if (verticalLineAxis) {
                    int result = Float.compare(left.left, right.left);
                    if (result != 0) {
                        return result;
                    }
                    return Float.compare(left.top, right.top);
                }
                int result = Float.compare(left.top, right.top);
                if (result != 0) {
                    return result;
                }
                return Float.compare(left.left, right.left);
            }
        });

        // The line groups hold the same RectF objects as rects, so trimming the lines changes the
        // array returned here.
        ArrayList<LineGroup> lines = buildLineGroups(rects, verticalLineAxis);
        trimOverlappingLines(lines, verticalLineAxis);
        return rects.toArray(new RectF[0]);
    }

    /**
     * Compares each rect only with the last line built, which relies on the sort above to keep a
     * line's rects together.
     */
    private ArrayList<LineGroup> buildLineGroups(List<RectF> rects, boolean verticalLineAxis) {
        ArrayList<LineGroup> lines = new ArrayList<>();
        for (RectF rect : rects) {
            LineGroup line = lines.isEmpty() ? null : lines.get(lines.size() - 1);
            if (line == null || !line.isSameLine(rect, verticalLineAxis)) {
                lines.add(new LineGroup(rect, verticalLineAxis));
            } else {
                line.add(rect, verticalLineAxis);
            }
        }
        return lines;
    }

    /**
     * Compares each line only with the next one. Both are recalculated after trimming, so the
     * following pair uses updated extents.
     */
    private void trimOverlappingLines(List<LineGroup> lines, boolean verticalLineAxis) {
        for (int i = 0; i < lines.size() - 1; i++) {
            LineGroup upper = lines.get(i);
            LineGroup lower = lines.get(i + 1);
            if (!upper.overlaps(lower, verticalLineAxis)) {
                continue;
            }

            // Example: an upper rect from 100 to 124 (center 112) and a lower one from 118 to 140
            // (center 129) split at 120.5. The upper bottom becomes 120.5 because at least 10.8 of
            // its 24 remains, and the lower top becomes 120.5 because at least 9.9 of its 22
            // remains.
            float splitAxis = (upper.center + lower.center) / 2f;
            if (verticalLineAxis) {
                trimRight(upper, splitAxis);
                trimLeft(lower, splitAxis);
            } else {
                trimBottom(upper, splitAxis);
                trimTop(lower, splitAxis);
            }
            upper.recalculate(verticalLineAxis);
            lower.recalculate(verticalLineAxis);
        }
    }

    private void trimBottom(LineGroup line, float splitY) {
        for (RectF rect : line.rects) {
            // The trim is skipped when the split lies outside the rect or would leave less than
            // 45% of its height, so a small rect is not cut down to a sliver.
            if (splitY >= rect.top + rect.height() * MIN_RETAINED_RECT_RATIO && splitY < rect.bottom) {
                rect.bottom = splitY;
            }
        }
    }

    private void trimTop(LineGroup line, float splitY) {
        for (RectF rect : line.rects) {
            if (splitY <= rect.bottom - rect.height() * MIN_RETAINED_RECT_RATIO && splitY > rect.top) {
                rect.top = splitY;
            }
        }
    }

    private void trimRight(LineGroup line, float splitX) {
        for (RectF rect : line.rects) {
            if (splitX >= rect.left + rect.width() * MIN_RETAINED_RECT_RATIO && splitX < rect.right) {
                rect.right = splitX;
            }
        }
    }

    private void trimLeft(LineGroup line, float splitX) {
        for (RectF rect : line.rects) {
            if (splitX <= rect.right - rect.width() * MIN_RETAINED_RECT_RATIO && splitX > rect.left) {
                rect.left = splitX;
            }
        }
    }

    /**
     * Collects the rects of one text line and tracks their mean center and their extent along the
     * line axis.
     */
    private static class LineGroup {
        final ArrayList<RectF> rects = new ArrayList<>();
        float center;
        float minAxis;
        float maxAxis;

        LineGroup(RectF rect, boolean verticalLineAxis) {
            add(rect, verticalLineAxis);
        }

        void add(RectF rect, boolean verticalLineAxis) {
            rects.add(rect);
            float rectCenter = getCenter(rect, verticalLineAxis);
            float rectMin = getStart(rect, verticalLineAxis);
            float rectMax = getEnd(rect, verticalLineAxis);
            if (rects.size() == 1) {
                center = rectCenter;
                minAxis = rectMin;
                maxAxis = rectMax;
            } else {
                // Running mean of centers: with centers 110 and 116 the line's center becomes (110
                // × 1 + 116) / 2 = 113.
                center = (center * (rects.size() - 1) + rectCenter) / rects.size();
                minAxis = Math.min(minAxis, rectMin);
                maxAxis = Math.max(maxAxis, rectMax);
            }
        }

        boolean isSameLine(RectF rect, boolean verticalLineAxis) {
            float rectSize = getSize(rect, verticalLineAxis);
            float lineSize = maxAxis - minAxis;
            float size = Math.min(rectSize, lineSize);
            // Example: for a line spanning 100–120 (center 110), a rect 108–126 (center 117, size
            // 18) passes because 7 ≤ 9 and joins the line. A rect 115–135 (center 125) fails
            // because 15 > 9 and starts a new line.
            return Math.abs(getCenter(rect, verticalLineAxis) - center) <= size * SAME_LINE_CENTER_THRESHOLD;
        }

        boolean overlaps(LineGroup lower, boolean verticalLineAxis) {
            // Only the forward edge of this line is checked against the start of the next, since
            // sorting already puts this line first.
            return maxAxis > lower.minAxis;
        }

        /**
         * Recomputes the center as a plain average and the extent from scratch, because trimming
         * may have moved any rect's edges.
         */
        void recalculate(boolean verticalLineAxis) {
            if (rects.isEmpty()) {
                return;
            }
            float sum = 0f;
            minAxis = getStart(rects.get(0), verticalLineAxis);
            maxAxis = getEnd(rects.get(0), verticalLineAxis);
            for (RectF rect : rects) {
                sum += getCenter(rect, verticalLineAxis);
                minAxis = Math.min(minAxis, getStart(rect, verticalLineAxis));
                maxAxis = Math.max(maxAxis, getEnd(rect, verticalLineAxis));
            }
            center = sum / rects.size();
        }

        private static float getCenter(RectF rect, boolean verticalLineAxis) {
            return verticalLineAxis ? rect.centerX() : rect.centerY();
        }

        private static float getStart(RectF rect, boolean verticalLineAxis) {
            return verticalLineAxis ? rect.left : rect.top;
        }

        private static float getEnd(RectF rect, boolean verticalLineAxis) {
            return verticalLineAxis ? rect.right : rect.bottom;
        }

        private static float getSize(RectF rect, boolean verticalLineAxis) {
            return verticalLineAxis ? rect.width() : rect.height();
        }
    }

    @Override
    public void onAnnotAttrChange() {
        super.onAnnotAttrChange();
        // Derived from quadRects as the superclass leaves them, so the cleaned rects follow every
        // attribute change.
        drawQuadRects = buildDrawQuadRects(quadRects);
    }

    @Override
    public void onDraw(Context context, Canvas canvas, float zoom) {
        if (drawExactQuadPath(canvas, zoom)) {
            return;
        }

        // Falls back to the raw quadRects when no cleaned set has been built yet.
        RectF[] rects = drawQuadRects != null ? drawQuadRects : quadRects;
        if (rects == null) {
            return;
        }
        for (RectF rect : rects) {
            if (rect == null || rect.isEmpty()) {
                continue;
            }
            drawRect.set(rect);
            // Scales a copy in the reused drawRect field, so the stored rect stays unzoomed.
            TMathUtils.scaleRectF(drawRect, drawRect, zoom);
            canvas.drawRect(drawRect, paint);
        }
    }

    @Override
    public boolean startSelect(CPDFPage page, List<CPDFTextSelection> selections) {
        // The context menu is hidden while a new selection starts and shown again by
        // updateAnnotAttr when it ends.
        dismissContextMenu(readerView);
        return false;
    }

    @Override
    public boolean selecting(CPDFPage page, List<CPDFTextSelection> selections) {
        return false;
    }

    @Override
    public boolean endSelecting(CPDFPage page, List<CPDFTextSelection> selections) {
        updateAnnotAttr(selections);
        return false;
    }

    /**
     * Returns without changes if the reader, page, annotation or page view is missing or invalid,
     * or if the page has no size. After that guard it always shows the context menu, even if the
     * native updates fail.
     */
    private void updateAnnotAttr(List<CPDFTextSelection> selections){
        if(readerView == null || pdfPage == null || !pdfPage.isValid() || annotation == null || !annotation.isValid() || pageView == null){
            return;
        }
        RectF pageSize = readerView.getPageNoZoomSize(pageView.getPageNum());
        if (pageSize.isEmpty()) {
            return;
        }
        CPDFHighlightAnnotation annot = (CPDFHighlightAnnotation) annotation;

        int count = selections.size();
        RectF markRect = new RectF();
        StringBuilder markedTextBuffer = new StringBuilder();
        for (int index = 0; index < count; index++) {
            CPDFTextSelection selection = selections.get(index);
            if (selection == null) {
                continue;
            }
            // Each selection's bounds are converted to unzoomed view coordinates and joined into
            // one rectangle, then converted back to page coordinates below.
            RectF quadBounds = selection.getQuadBounds();
            RectF pageQuadBounds = pdfPage.convertRectFromPage(
                    readerView.isCropMode(),
                    pageSize.width(),
                    pageSize.height(),
                    quadBounds);
            // The first usable bounds seed markRect, and later ones extend it by union.
            if (markRect.isEmpty()) {
                markRect.set(pageQuadBounds);
            } else {
                markRect.union(pageQuadBounds);
            }

            // The selected words are joined with no separator in selection order.
            String word = textPage.getText(selection.getTextRange());
            if (!TextUtils.isEmpty(word)) {
                markedTextBuffer.append(word);
            }
        }
        annot.setMarkedText(markedTextBuffer.toString());
        // The && chain runs the steps in order and stops at the first failure: the rect, then the
        // quad points, then the appearance. Drawing data is rebuilt and the view redrawn only if
        // all three succeed, while the marked text above is already set either way.
        if (annot.setRect(pdfPage.convertRectToPage(
                readerView.isCropMode(),
                pageSize.width(),
                pageSize.height(),
                markRect))
                && annot.setQuadPoints(TextSelectionQuadPoints.collect(selections))
                && annot.updateAp()) {
            onAnnotAttrChange();
            if (pageView != null) {
                pageView.invalidate();
            }
        }
        // Context menu
        showContextMenu(readerView, pageView, area);
    }
}
