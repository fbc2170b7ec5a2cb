package com.bririzo.ui.proxy;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.core.utils.TMathUtils;

/**
 * Stamp annotation implementation: draws the annotation with its focus frame and rotate handle,
 * and converts points from page space.
 */
public class CPDFStampAnnotImpl extends CPDFAnnotDefaultImpl {
    /**
     * Rotate handle center in zoomed view coordinates, refreshed on each focused draw that has
     * four vertices.
     */
    private float rCenterx = 0, rCentery = 0;
    private RectF rotateBitmapRect = new RectF();
    private boolean isRotating = false;
    private boolean enableRotate = false;
    private float totalAddAngle = 0;

    /**
     * Hit boxes around the four zoomed vertices, valid only after a focused draw with four
     * vertices.
     */
    RectF verticeNode0 = new RectF();
    RectF verticeNode1 = new RectF();
    RectF verticeNode2 = new RectF();
    RectF verticeNode3 = new RectF();

    boolean isScaleUpCommitting = false;
    boolean onDrawUpdateAp = true;
    boolean isScale = true;
    RectF lastApDestRect = null;
    Rect lastApperenceRect = null;
    Bitmap lastApperence = null;


    boolean isRotateCommitting = false;
    boolean isRotatePreviewing = false;
    // Copy of lastApDestRect taken before the latest recompute of apDestRect.
    RectF lastlastApDestRect = null;
    RectF lastlasttmpApDestRect = new RectF();
    Bitmap rotateBitmap = null;
    private String rotateHandleAnchorEdge = "top";
    private int currentRotateHandleEdgeIndex = -1;

    @Override
    public void onDraw(Context context, Canvas canvas, float zoom) {
        // An invalid page draws nothing and leaves every cached rect unchanged.
        if (pdfPage == null || !pdfPage.isValid()) {
            return;
        }
        this.scale = zoom;
        // Rotate preview and commit replace the whole normal draw path.
        if (isRotatePreviewing || isRotateCommitting) {
            drawRotateInteractionPreview(context, canvas, zoom);
            return;
        }
        //draw ap
        Bitmap stableApperence = getStableAppearanceBitmap();
        Rect stableApperenceRect = getStableAppearanceRect(stableApperence);
        boolean apperenceNeedUpdate = false;
        // While a scale-up is being committed, only the existing stable bitmap is stretched to the
        // new zoom. No new appearance is requested and no focus frame is drawn.
        if (isScaleUpCommitting && stableApperence != null && !stableApperence.isRecycled() && stableApperenceRect != null) {
            //only render zoomed typical ap
            apDestRect.set(area.left * zoom, area.top * zoom, area.right * zoom, area.bottom * zoom);
            if (rotation == 90 || rotation == 270) {
                tmpApDestRect.set(0, 0, apDestRect.height(), apDestRect.width());
            } else {
                tmpApDestRect.set(0, 0, apDestRect.width(), apDestRect.height());
            }
            canvas.save();
            switch (rotation) {
                case 90:
                    canvas.translate(apDestRect.right, apDestRect.top);
                    break;
                case 180:
                    canvas.translate(apDestRect.right, apDestRect.bottom);
                    break;
                case 270:
                    canvas.translate(apDestRect.left, apDestRect.bottom);
                    break;
                default:
                    canvas.translate(apDestRect.left, apDestRect.top);
                    break;
            }
            canvas.rotate(rotation);
            // Draw the stable AP bitmap into tmpApDestRect ("apDestRect" in the current magnified canvas space),
            // so the rectangle drawn by the border is consistent with the rectangle drawn by ap
            canvas.drawBitmap(stableApperence, stableApperenceRect, tmpApDestRect, bitmapPaint);
            canvas.restore();
            return;
        }
        RectF recentScaledRctfNew;
        // On the first draw lastApDestRect is null, so this branch always runs first and
        // lastlastApDestRect is non-null before it is read below.
        if (onDrawUpdateAp || lastApDestRect == null || isScale) {
            if (lastApDestRect != null) {
                recentScaledRctfNew = new RectF(lastApDestRect);
            } else {
                recentScaledRctfNew = new RectF();
            }
            lastlastApDestRect = recentScaledRctfNew;
            apDestRect.set(area.left * zoom, area.top * zoom, area.right * zoom, area.bottom * zoom);
            lastApDestRect = new RectF(apDestRect);
        } else {
            // A new object is used rather than set() so that apDestRect never aliases
            // lastApDestRect. Otherwise the set() calls above would silently move the frozen rect.
            apDestRect = new RectF(lastApDestRect);
        }
        // Under 90/270 the bitmap is drawn in the unrotated frame, so width and height are
        // swapped. For example, a 200x100 apDestRect is drawn into a 100x200 local rect.
        if (rotation == 90 || rotation == 270) {
            tmpApDestRect.set(0, 0, apDestRect.height(), apDestRect.width());
            lastlasttmpApDestRect.set(0, 0, lastlastApDestRect.height(), lastlastApDestRect.width());
        } else {
            tmpApDestRect.set(0, 0, apDestRect.width(), apDestRect.height());
            lastlasttmpApDestRect.set(0, 0, lastlastApDestRect.width(), lastlastApDestRect.height());
        }
        RectF hqRect = pageView.getCurrentHqRect();
        // Re-request when the annotation is dirty and attached, or when it is visible and the
        // high-quality rect has changed since the last request. lastApRect records that rect
        // below.
        if ((onDrawUpdateAp || lastApperenceRect == null || isScale) && ((isDirty && !isDetached) || (pageView.containsInDisplay(apDestRect) && !lastApRect.equals(hqRect)))) {
            float maxBitmapSize = maxDrawPixel;
            // The bitmap budget counts 4 units per pixel of tmpApDestRect. Past maxDrawPixel, both
            // sides shrink by the same factor so that 4 * w * h lands exactly on the budget.
            // Example: 1000x500 gives 2,000,000; with a budget of 500,000, newScale = sqrt(4) = 2
            // and the request becomes 500x250. Below the budget newScale is not used.
            float newScale = (float) Math.sqrt(4.0f * tmpApDestRect.width() * tmpApDestRect.height() / maxBitmapSize);
             if (4.0f * tmpApDestRect.width() * tmpApDestRect.height() > maxBitmapSize) {
                tmpGetApRect.set(tmpApDestRect.left, tmpApDestRect.top, tmpApDestRect.left + tmpApDestRect.width() / newScale, tmpApDestRect.top + tmpApDestRect.height() / newScale);
            } else {
                tmpGetApRect.set(tmpApDestRect);
            }
            lastApRect.set(hqRect);
            if (this.pageView.containsInDisplay(apDestRect)) {
                requestNormalAppearance(context, tmpGetApRect);
            } else {
                RectF aRect;
                // An off-screen annotation is rendered at most at 3x its area size. Example: a
                // 100x50 area at zoom 12 is requested as 300x150 instead of 1200x600.
                if (zoom < 10) {
                    if (rotation == 90 || rotation == 270) {
                        aRect = new RectF(0, 0, area.height() * zoom, area.width() * zoom);
                    } else {
                        aRect = new RectF(0, 0, area.width() * zoom, area.height() * zoom);
                    }
                } else {
                    if (rotation == 90 || rotation == 270) {
                        aRect = new RectF(0, 0, area.height() * 3, area.width() * 3);
                    } else {
                        aRect = new RectF(0, 0, area.width() * 3, area.height() * 3);
                    }
                }
                requestNormalAppearance(context, aRect);
            }
            apperenceNeedUpdate = true;
            Bitmap ap = getStableAppearanceBitmap();
            // With no usable bitmap after the request, the frame is skipped for this draw,
            // including the focus frame and handles.
            if (ap == null || ap.isRecycled()) {
                return;
            }
        }
        // Outside a rotate drag, totalAddAngle tracks the annotation's stored rotation.
        if (!isRotating) {
            totalAddAngle = pdfAnnotation.getRotation();
        }
        if (isFocused()) {
            // Four vertices draw a rotated quad with a rotate handle. Otherwise the frame is the
            // axis-aligned area.
            if (verticesArr != null && verticesArr.length == 4) {
                //scale setting
                focusVerticesArr[0].x = verticesArr[0].x * zoom;
                focusVerticesArr[0].y = verticesArr[0].y * zoom;
                focusVerticesArr[1].x = verticesArr[1].x * zoom;
                focusVerticesArr[1].y = verticesArr[1].y * zoom;
                focusVerticesArr[2].x = verticesArr[2].x * zoom;
                focusVerticesArr[2].y = verticesArr[2].y * zoom;
                focusVerticesArr[3].x= verticesArr[3].x * zoom;
                focusVerticesArr[3].y = verticesArr[3].y * zoom;

                TMathUtils.scaleRectF(area, focusedDrawRect, zoom);
                this.focusedAnnotationDrawArea.set(focusedDrawRect.left - TOUCHBOUNDS, focusedDrawRect.top - TOUCHBOUNDS,
                        focusedDrawRect.right + TOUCHBOUNDS,
                        focusedDrawRect.bottom + TOUCHBOUNDS);
                // Each corner node is a TOUCHBOUNDS square just outside the scaled area. The frame
                // is then reset to the node centers, so it sits TOUCHBOUNDS / 2 outside the
                // content. Example: left 100 with TOUCHBOUNDS 20 gives a node of 80..100 and a
                // frame left edge of 90.
                left_top_node.set(focusedDrawRect.left - TOUCHBOUNDS, focusedDrawRect.top - TOUCHBOUNDS,
                        focusedDrawRect.left,
                        focusedDrawRect.top);
                right_top_node.set(focusedDrawRect.right, focusedDrawRect.top - TOUCHBOUNDS,
                        focusedDrawRect.right + TOUCHBOUNDS,
                        focusedDrawRect.top);
                left_bottom_node.set(focusedDrawRect.left - TOUCHBOUNDS, focusedDrawRect.bottom,
                        focusedDrawRect.left,
                        focusedDrawRect.bottom + TOUCHBOUNDS);
                right_bottom_node.set(focusedDrawRect.right, focusedDrawRect.bottom,
                        focusedDrawRect.right + TOUCHBOUNDS,
                        focusedDrawRect.bottom + TOUCHBOUNDS);
                //reset focus draw rect
                focusedDrawRect.set(left_top_node.centerX(), left_top_node.centerY(), right_bottom_node.centerX(), right_bottom_node.centerY());

                // Vertex hit boxes are 2 * TOUCHBOUNDS squares centered on each zoomed vertex.
                verticeNode0.set(focusVerticesArr[0].x - TOUCHBOUNDS, focusVerticesArr[0].y - TOUCHBOUNDS, focusVerticesArr[0].x + TOUCHBOUNDS, focusVerticesArr[0].y + TOUCHBOUNDS);
                verticeNode1.set(focusVerticesArr[1].x - TOUCHBOUNDS, focusVerticesArr[1].y - TOUCHBOUNDS, focusVerticesArr[1].x + TOUCHBOUNDS, focusVerticesArr[1].y + TOUCHBOUNDS);
                verticeNode2.set(focusVerticesArr[2].x - TOUCHBOUNDS, focusVerticesArr[2].y - TOUCHBOUNDS, focusVerticesArr[2].x + TOUCHBOUNDS, focusVerticesArr[2].y + TOUCHBOUNDS);
                verticeNode3.set(focusVerticesArr[3].x - TOUCHBOUNDS, focusVerticesArr[3].y - TOUCHBOUNDS, focusVerticesArr[3].x + TOUCHBOUNDS, focusVerticesArr[3].y + TOUCHBOUNDS);

                canvas.drawLine(focusVerticesArr[0].x, focusVerticesArr[0].y, focusVerticesArr[1].x, focusVerticesArr[1].y, framePaint);
                canvas.drawLine(focusVerticesArr[1].x, focusVerticesArr[1].y, focusVerticesArr[2].x, focusVerticesArr[2].y, framePaint);
                canvas.drawLine(focusVerticesArr[2].x, focusVerticesArr[2].y, focusVerticesArr[3].x, focusVerticesArr[3].y, framePaint);
                canvas.drawLine(focusVerticesArr[3].x, focusVerticesArr[3].y, focusVerticesArr[0].x, focusVerticesArr[0].y, framePaint);

                canvas.drawCircle(focusVerticesArr[0].x, focusVerticesArr[0].y, RADIUS, nodePaint);
                canvas.drawCircle(focusVerticesArr[1].x,focusVerticesArr[1].y, RADIUS, nodePaint);
                canvas.drawCircle(focusVerticesArr[2].x, focusVerticesArr[2].y, RADIUS, nodePaint);
                canvas.drawCircle(focusVerticesArr[3].x, focusVerticesArr[3].y, RADIUS, nodePaint);

                RotateHandleLayout rotateHandleLayout = computeRotateHandleLayout(zoom);
                float topCenterX = rotateHandleLayout.anchorCenter.x;
                float topCenterY = rotateHandleLayout.anchorCenter.y;
                rotateHandleAnchorEdge = rotateHandleLayout.anchorEdgeLabel;
                currentRotateHandleEdgeIndex = rotateHandleLayout.anchorEdgeIndex;
                if (enableRotate) {
                    canvas.drawCircle(topCenterX, topCenterY, RADIUS, nodePaint);
                }
                // The handle position is stored even when rotation is disabled. It is drawn only
                // when enableRotate is set and rotateBitmap exists.
                rCenterx = rotateHandleLayout.handleCenter.x;
                rCentery = rotateHandleLayout.handleCenter.y;
                rotateBitmapRect.set(rotateHandleLayout.handleBounds);
                if (enableRotate && rotateBitmap != null) {
                    canvas.drawLine(topCenterX, topCenterY, rCenterx, rCentery, nodePaint);
                    canvas.drawBitmap(rotateBitmap, null, rotateBitmapRect, null);
                }
            } else {
                TMathUtils.scaleRectF(area, focusedDrawRect, zoom);
                focusedAnnotationDrawArea.set(focusedDrawRect.left - TOUCHBOUNDS, focusedDrawRect.top - TOUCHBOUNDS, focusedDrawRect.right + TOUCHBOUNDS,
                        focusedDrawRect.bottom + TOUCHBOUNDS);
                left_top_node.set(focusedDrawRect.left - TOUCHBOUNDS, focusedDrawRect.top - TOUCHBOUNDS, focusedDrawRect.left,
                        focusedDrawRect.top);
                right_top_node.set(focusedDrawRect.right, focusedDrawRect.top - TOUCHBOUNDS, focusedDrawRect.right + TOUCHBOUNDS,
                        focusedDrawRect.top);
                left_bottom_node.set(focusedDrawRect.left - TOUCHBOUNDS, focusedDrawRect.bottom, focusedDrawRect.left,
                        focusedDrawRect.bottom + TOUCHBOUNDS);
                right_bottom_node.set(focusedDrawRect.right, focusedDrawRect.bottom, focusedDrawRect.right + TOUCHBOUNDS,
                        focusedDrawRect.bottom + TOUCHBOUNDS);

                //reset focus draw rect
                focusedDrawRect.set(left_top_node.centerX(), left_top_node.centerY(), right_bottom_node.centerX(), right_bottom_node.centerY());

                canvas.drawRect(focusedDrawRect, framePaint);
                if (needDrawNode) {
                    canvas.drawCircle(left_top_node.centerX(), left_top_node.centerY(), RADIUS, nodePaint);
                    canvas.drawCircle(right_top_node.centerX(), right_top_node.centerY(), RADIUS, nodePaint);
                    canvas.drawCircle(left_bottom_node.centerX(), left_bottom_node.centerY(), RADIUS, nodePaint);
                    canvas.drawCircle(right_bottom_node.centerX(), right_bottom_node.centerY(), RADIUS, nodePaint);
                }
            }

        }
        // Fetched again because requestNormalAppearance above may have replaced the stable bitmap.
        stableApperence = getStableAppearanceBitmap();
        if (stableApperence != null && !stableApperence.isRecycled()) {
            canvas.save();
            // Translate to the corner that becomes the origin after rotating. For 90, the local
            // (height x width) rect rotated clockwise spans [-width, 0] x [0, height], so shifting
            // by (right, top) lays it exactly over apDestRect.
            switch (rotation) {
                case 90:
                    canvas.translate(apDestRect.right, apDestRect.top);
                    break;
                case 180:
                    canvas.translate(apDestRect.right, apDestRect.bottom);
                    break;
                case 270:
                    canvas.translate(apDestRect.left, apDestRect.bottom);
                    break;
                default:
                    canvas.translate(apDestRect.left, apDestRect.top);
                    break;
            }
            canvas.rotate(rotation);
            if (apperenceNeedUpdate) {
                stableApperenceRect = getStableAppearanceRect(stableApperence);
                if (stableApperenceRect != null) {
                    // The actual drawing result must match the size the AP is rendered to.
                    canvas.drawBitmap(stableApperence, stableApperenceRect, tmpApDestRect, bitmapPaint);
                }
            } else if (onDrawUpdateAp || lastApperenceRect == null || isScale) {
                Bitmap currentAppearanceBitmap = apperence == null || apperence.isRecycled()
                        ? stableApperence
                        : apperence;
                if (currentAppearanceBitmap != null && !currentAppearanceBitmap.isRecycled()) {
                    stableApperence = currentAppearanceBitmap;
                    apperenceRect.set(0, 0, stableApperence.getWidth(), stableApperence.getHeight());
                    canvas.drawBitmap(stableApperence, apperenceRect, tmpApDestRect, bitmapPaint);
                    lastApperenceRect = new Rect(apperenceRect);
                    lastApperence = stableApperence;
                }
            } else {
                // In the frozen path, the cached bitmap and rect are reused so that the picture
                // stays unchanged while apDestRect is held fixed.
                if (lastApperence != null && !lastApperence.isRecycled()) {
                    // Reuse lastApperenceRect (AP-bitmap coordinates).
                    canvas.drawBitmap(lastApperence, lastApperenceRect, tmpApDestRect, bitmapPaint);
                }

            }
            canvas.restore();
        }
    }

    /**
     * Maps a page point to view pixels. The point is converted using the unzoomed page size and
     * crop mode, then multiplied by the current zoom. Example: a converted point (50, 80) at zoom
     * 2 returns (100, 160).
     */
    public PointF convertPointFromPage(float x, float y) {
        PointF screenPointF = new PointF();
        RectF pdfSize = readerView.getPageNoZoomSize(pageView.getPageNum());
        screenPointF.set(pdfPage.convertPointFromPage(readerView.isCropMode(), pdfSize.width(), pdfSize.height(), new PointF(x, y)));
        float mCurrentZoom = pageView.getScaleValue();
        float mx = screenPointF.x * mCurrentZoom;
        float my = screenPointF.y * mCurrentZoom;
        return new PointF(mx, my);
    }

    /**
     * Immutable result of computeRotateHandleLayout. anchorCenter is where the line to the handle
     * starts, and handleCenter/handleBounds place the handle bitmap.
     */
    private static final class RotateHandleLayout {
        final PointF anchorCenter;
        final PointF handleCenter;
        final RectF handleBounds;
        final int anchorEdgeIndex;
        final String anchorEdgeLabel;

        RotateHandleLayout(PointF anchorCenter, PointF handleCenter, RectF handleBounds,
                           int anchorEdgeIndex, String anchorEdgeLabel) {
            this.anchorCenter = anchorCenter;
            this.handleCenter = handleCenter;
            this.handleBounds = handleBounds;
            this.anchorEdgeIndex = anchorEdgeIndex;
            this.anchorEdgeLabel = anchorEdgeLabel;
        }
    }
}
