/*
 * Draws a strikeout line across each text quad of the annotation, and rebuilds the strikeout
 * annotation when a text selection ends. onDraw uses the inherited quadRects, paint and
 * copyViewQuadEdges. When copyViewQuadEdges supplies a quad's four corners in view coordinates,
 * the line follows the quad's tilt; otherwise it is drawn on the scaled axis-aligned rect, placed
 * by a text direction in degrees. The selection callbacks hide the context menu when a selection
 * starts. When it ends, they rewrite the annotation's marked text, rect and quad points, then show
 * the menu again.
 */
package com.bririzo.ui.proxy;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.RectF;
import android.text.TextUtils;

import com.bririzo.core.annotation.CPDFStrikeoutAnnotation;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.core.page.CPDFTextSelection;
import com.bririzo.core.utils.TMathUtils;
import com.bririzo.ui.widget.selection.TextSelectionQuadPoints;

import java.util.List;

public class CPDFStrikeoutAnnotImpl extends CPDFMarkupAnnotImpl {

    /**
     * Scratch rect for the fallback drawing path, overwritten for each quad so the loop allocates
     * no rects.
     */
    private RectF drawRect = new RectF();

    /**
     * Corner buffers that copyViewQuadEdges fills for one quad at a time; they are reused across
     * quads and across draws.
     */
    private final PointF topStart = new PointF();
    private final PointF topEnd = new PointF();
    private final PointF bottomStart = new PointF();
    private final PointF bottomEnd = new PointF();

    /**
     * Returns the quad's line height as the distance between the midpoint of its top edge and the
     * midpoint of its bottom edge, so a tilted quad still gives its true height. Example: top
     * corners (0,10),(50,10) and bottom corners (0,30),(50,30) give dx 0 and dy 20, so 20.
     */
    private static float edgeDistance(PointF topStart, PointF topEnd, PointF bottomStart, PointF bottomEnd) {
        float dx = ((bottomStart.x + bottomEnd.x) - (topStart.x + topEnd.x)) / 2f;
        float dy = ((bottomStart.y + bottomEnd.y) - (topStart.y + topEnd.y)) / 2f;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Linear interpolation: progress 0 returns from, 1 returns to, and 0.625 returns the point
     * five eighths of the way from one to the other.
     */
    private static float lerp(float from, float to, float progress) {
        return from + (to - from) * progress;
    }

    @Override
    public void onDraw(Context context, Canvas canvas, float scaleValue) {
        if (quadRects == null) {
            return;
        }
        final int count = quadRects.length;
        for (int i = 0; i < count; i++) {
            // Corner path: for the 20-unit-high quad above, the stroke is 2.8 wide. The line's
            // ends sit 62.5% of the way from the top corners to the bottom corners, at y 22.5 for
            // top 10 and bottom 30, so the line follows any tilt.
            if (copyViewQuadEdges(i, scaleValue, topStart, topEnd, bottomStart, bottomEnd)) {
                float edgeDistance = edgeDistance(topStart, topEnd, bottomStart, bottomEnd);
                paint.setStrokeWidth(edgeDistance * 0.14f);
                float strikeoutProgress = 0.625f;
                float su = lerp(topStart.x, bottomStart.x, strikeoutProgress);
                float sv = lerp(topStart.y, bottomStart.y, strikeoutProgress);
                float eu = lerp(topEnd.x, bottomEnd.x, strikeoutProgress);
                float ev = lerp(topEnd.y, bottomEnd.y, strikeoutProgress);
                canvas.drawLine(su, sv, eu, ev, paint);
                continue;
            }

            // Fallback path: the stored rect is scaled into view units, and its direction in
            // degrees picks the side the line is measured from.
            TMathUtils.scaleRectF(quadRects[i], drawRect, scaleValue);
            int direction = resolveTextDirection(i, quadRects[i]);

            float strikeoutWidth;
            // Stroke thickness comes from the rect's extent across the text: height for directions
            // 0 and 180, width for every other value.
            if(direction == 0 || direction == 180) {
                strikeoutWidth = Math.abs(drawRect.height());
            }else {
                strikeoutWidth = Math.abs(drawRect.width());
            }
            paint.setStrokeWidth(strikeoutWidth * 0.14f);
            // Measuring 0.375 of the extent in from the bottom matches the 0.625 from the top used
            // on the corner path. A rect spanning y 10 to 30 gets offset 7.5 and a line at y 22.5.
            float offset = strikeoutWidth * 0.375f;
            switch (direction) {
                // Any direction other than 90, 180 or 270, including 0, draws a horizontal line
                // measured up from the bottom edge.
                default:
                    canvas.drawLine(drawRect.left, drawRect.bottom - offset, drawRect.right, drawRect.bottom - offset, paint);
                    break;
                case 90:
                    canvas.drawLine(drawRect.left + offset, drawRect.top, drawRect.left + offset, drawRect.bottom, paint);
                    break;
                case 180:
                    canvas.drawLine(drawRect.left, drawRect.top + offset, drawRect.right, drawRect.top + offset, paint);
                    break;
                case 270:
                    canvas.drawLine(drawRect.right - offset, drawRect.top, drawRect.right - offset, drawRect.bottom, paint);
                    break;
            }
        }
    }

    @Override
    public boolean startSelect(CPDFPage page, List<CPDFTextSelection> selections) {
        // A new selection hides the menu left from the previous one; all three selection callbacks
        // return false.
        this.dismissContextMenu(readerView);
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
     * Runs once per finished selection. A missing view, page, annotation or page view, or an empty
     * page size, returns before the annotation or the menu is touched.
     */
    private void updateAnnotAttr(List<CPDFTextSelection> selections) {
        if (readerView == null) {
            return;
        }
        if (pdfPage == null || !pdfPage.isValid()) {
            return;
        }
        if (annotation == null || !annotation.isValid()) {
            return;
        }
        if (pageView == null) {
            return;
        }
        RectF pageSize = readerView.getPageNoZoomSize(pageView.getPageNum());
        if (pageSize.isEmpty()) {
            return;
        }
        CPDFStrikeoutAnnotation strikeoutAnnotation = (CPDFStrikeoutAnnotation) annotation;
        int totalCount = selections.size();
        // total starts empty, so the first converted bound is copied in and later ones are unioned
        // into it; the rect then covers every non-null selection. The texts are joined with no
        // separator.
        RectF total = new RectF();
        StringBuilder markedText = new StringBuilder();
        for (int i = 0; i < totalCount; i++) {
            CPDFTextSelection selection = selections.get(i);
            if (selection != null) {
                RectF quadBound = selection.getQuadBounds();
                // Bounds are converted with convertRectFromPage using the unzoomed page size, and
                // the union is converted back with convertRectToPage below.
                RectF docQuadBound = pdfPage.convertRectFromPage(
                        readerView.isCropMode(),
                        pageSize.width(),
                        pageSize.height(),
                        quadBound);
                if (total.isEmpty()) {
                    total.set(docQuadBound);
                } else {
                    total.union(docQuadBound);
                }
                String text = textPage.getText(selection.getTextRange());
                if (!TextUtils.isEmpty(text)) {
                    markedText.append(text);
                }
            }
        }
        strikeoutAnnotation.setMarkedText(markedText.toString());
        // Each step runs only if the previous one returned true: rect, then quad points, then
        // appearance. Only full success calls onAnnotAttrChange and redraws, while the menu is
        // shown either way.
        boolean setRect = strikeoutAnnotation.setRect(
                pdfPage.convertRectToPage(
                        readerView.isCropMode(),
                        pageSize.width(),
                        pageSize.height(),
                        total));
        if (setRect) {
            setRect = strikeoutAnnotation.setQuadPoints(TextSelectionQuadPoints.collect(selections));
        }
        if (setRect) {
            setRect = strikeoutAnnotation.updateAp();
        }
        if (setRect) {
            onAnnotAttrChange();
            if (pageView != null) {
                pageView.invalidate();
            }
        }
        showContextMenu(readerView, pageView, area);
    }
}
