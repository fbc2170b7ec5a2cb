/*
 * Draws an underline under each text quad of the annotation, and updates the underline annotation
 * when a text selection ends. Quads whose corners copyViewQuadEdges supplies are underlined along
 * their bottom edge, whatever their tilt. Other quads are drawn on the scaled rect, placed by a
 * text direction in degrees. When a selection ends, the marked text, bounding rect, quad points
 * and appearance are rewritten in that order, and then the context menu is shown.
 */
package com.bririzo.ui.proxy;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.RectF;
import android.text.TextUtils;

import com.bririzo.core.annotation.CPDFUnderlineAnnotation;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.core.page.CPDFTextSelection;
import com.bririzo.core.utils.TMathUtils;
import com.bririzo.ui.widget.selection.TextSelectionQuadPoints;

import java.util.List;

public class CPDFUnderlineAnnotImpl extends CPDFMarkupAnnotImpl {

    /**
     * Scratch rect for the fallback path, reused across quads and draws.
     */
    private RectF drawRect = new RectF();

    /**
     * Corner buffers that copyViewQuadEdges refills for each quad.
     */
    private final PointF topStart = new PointF();
    private final PointF topEnd = new PointF();
    private final PointF bottomStart = new PointF();
    private final PointF bottomEnd = new PointF();

    /**
     * Returns the height of a possibly tilted quad as the distance between the midpoints of its
     * top and bottom edges. A quad 16 units tall gives 16, and therefore a stroke of 2.24.
     */
    private static float edgeDistance(PointF topStart, PointF topEnd, PointF bottomStart, PointF bottomEnd) {
        float dx = ((bottomStart.x + bottomEnd.x) - (topStart.x + topEnd.x)) / 2f;
        float dy = ((bottomStart.y + bottomEnd.y) - (topStart.y + topEnd.y)) / 2f;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    @Override
    public void onDraw(Context context, Canvas canvas, float scaleValue) {
        if (quadRects == null) {
            return;
        }
        final int count = quadRects.length;
        for (int i = 0; i < count; i++) {
            if (copyViewQuadEdges(i, scaleValue, topStart, topEnd, bottomStart, bottomEnd)) {
                float edgeDistance = edgeDistance(topStart, topEnd, bottomStart, bottomEnd);
                paint.setStrokeWidth(edgeDistance * 0.14f);
                // The line runs exactly along the bottom edge, from its start corner to its end
                // corner.
                canvas.drawLine(bottomStart.x, bottomStart.y, bottomEnd.x, bottomEnd.y, paint);
                continue;
            }

            TMathUtils.scaleRectF(quadRects[i], drawRect, scaleValue);
            int direction = resolveTextDirection(i, quadRects[i]);

            // Stroke thickness is 14% of the rect's extent across the text: its height for
            // directions 0 and 180, its width for every other value.
            float strikeoutWidth;
            if(direction == 0 || direction == 180) {
                strikeoutWidth = Math.abs(drawRect.height());
            }else {
                strikeoutWidth = Math.abs(drawRect.width());
            }
            paint.setStrokeWidth(strikeoutWidth * 0.14f);
            // With offset 0 the line lies on the rect's edge: the bottom for 0 and any unlisted
            // direction, the left for 90, the top for 180 and the right for 270.
            float offset = 0f;
            switch (direction) {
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
        // Starting a new selection hides the menu; all three selection callbacks return false.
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
     * Returns before touching the annotation or the menu when the view, page, annotation or page
     * view is unavailable, or the page size is empty.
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
        CPDFUnderlineAnnotation underlineMarkup = (CPDFUnderlineAnnotation) annotation;
        int totalCount = selections.size();
        // Bounds of the non-null selections are converted to unzoomed view space and unioned, the
        // first copied in because total starts empty. Their texts are concatenated with no
        // separator.
        RectF total = new RectF();
        StringBuilder markedText = new StringBuilder();
        for (int i = 0; i < totalCount; i++) {
            CPDFTextSelection selection = selections.get(i);
            if (selection != null) {
                RectF quadBound = selection.getQuadBounds();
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
        underlineMarkup.setMarkedText(markedText.toString());
        // Rect, quad points and appearance are applied in order, each only if the previous
        // returned true. Only then do onAnnotAttrChange and the redraw run, while the menu is
        // shown regardless.
        boolean setRect = underlineMarkup.setRect(
                pdfPage.convertRectToPage(
                        readerView.isCropMode(),
                        pageSize.width(),
                        pageSize.height(),
                        total));
        if (setRect) {
            setRect = underlineMarkup.setQuadPoints(TextSelectionQuadPoints.collect(selections));
        }
        if (setRect) {
            setRect = underlineMarkup.updateAp();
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
