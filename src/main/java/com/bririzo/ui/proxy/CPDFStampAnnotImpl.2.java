package com.bririzo.ui.proxy;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.RectF;
import com.bririzo.core.annotation.CPDFAnnotation;
import com.bririzo.core.annotation.CPDFStampAnnotation;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.core.utils.TMathUtils;

public class CPDFStampAnnotImpl extends CPDFAnnotDefaultImpl {

    /**
     * This is half the icon's side length. The handle bounds span ±rotateIconW, which makes the
     * icon 80 px square.
     */
    private int rotateIconW = 40;

    /**
     * This gap is added in view pixels without being multiplied by scale, so the handle keeps a
     * constant on-screen offset from the stamp at any zoom.
     */
    int distance = 100;

    /**
     * These hold the handle center in view coordinates and are refreshed on every focused draw.
     */
    private float rCenterx = 0;
    private float rCentery = 0;
    private RectF rotateBitmapRect = new RectF();
    private boolean isRotating = false;
    private boolean enableRotate = false;

    RectF verticeNode0 = new RectF();
    RectF verticeNode1 = new RectF();
    RectF verticeNode2 = new RectF();
    RectF verticeNode3 = new RectF();

    Bitmap rotateBitmap = null;

    /** Last anchor edge used for rotate handle placement. */
    private String rotateHandleAnchorEdge = "top";
    /** Anchor edge label locked while rotating. */
    private String lockedRotateHandleAnchorEdge = null;
    private int lockedRotateHandleEdgeIndex = -1;
    /** Last edge index calculated during layout/rotation. */
    private int currentRotateHandleEdgeIndex = -1;

    /**
     * This is an immutable snapshot of one rotate-handle placement computed for the current draw.
     */
    private static final class RotateHandleLayout {
        final PointF anchorCenter;
        final PointF handleCenter;
        final RectF handleBounds;
        final int anchorEdgeIndex;
        final String anchorEdgeLabel;

        RotateHandleLayout(
            PointF anchorCenter,
            PointF handleCenter,
            RectF handleBounds,
            int anchorEdgeIndex,
            String anchorEdgeLabel
        ) {
            this.anchorCenter = anchorCenter;
            this.handleCenter = handleCenter;
            this.handleBounds = handleBounds;
            this.anchorEdgeIndex = anchorEdgeIndex;
            this.anchorEdgeLabel = anchorEdgeLabel;
        }
    }

    private void drawFocusedStampControls(Canvas canvas, float scale) {
        // A null vertex aborts drawing entirely, but entries scaled before it keep their new
        // values.
        if (isFocused() && verticesArr != null && verticesArr.length == 4) {
            for (int i = 0; i < 4; i++) {
                if (verticesArr[i] == null) {
                    return;
                }
                if (focusVerticesArr[i] == null) {
                    focusVerticesArr[i] = new PointF();
                }
                focusVerticesArr[i].x =  verticesArr[i].x * scale;
                focusVerticesArr[i].y =  verticesArr[i].y * scale;
            }
            TMathUtils.scaleRectF(area, focusedDrawRect,scale);

            // The touch area extends TOUCHBOUNDS beyond the drawn rect on every side.
            focusedAnnotationDrawArea.set(focusedDrawRect.left - TOUCHBOUNDS, focusedDrawRect.top - TOUCHBOUNDS,
                    focusedDrawRect.right + TOUCHBOUNDS, focusedDrawRect.bottom + TOUCHBOUNDS);

            left_top_node.set(focusedDrawRect.left - TOUCHBOUNDS, focusedDrawRect.top - TOUCHBOUNDS,
                    focusedDrawRect.left, focusedDrawRect.top);

            right_top_node.set(focusedDrawRect.right, focusedDrawRect.top - TOUCHBOUNDS,
                    focusedDrawRect.right + TOUCHBOUNDS, focusedDrawRect.top);

            left_bottom_node.set(focusedDrawRect.left - TOUCHBOUNDS, focusedDrawRect.bottom,
                    focusedDrawRect.left, focusedDrawRect.bottom + TOUCHBOUNDS);

            right_bottom_node.set(focusedDrawRect.right, focusedDrawRect.bottom,
                    focusedDrawRect.right + TOUCHBOUNDS, focusedDrawRect.bottom + TOUCHBOUNDS);

            // This must run after the corner nodes are set. It pushes each side outward by
            // TOUCHBOUNDS / 2. For example, with TOUCHBOUNDS of 20, a left edge of 100 becomes 90.
            focusedDrawRect.set(left_top_node.centerX(),
                    left_top_node.centerY(), right_bottom_node.centerX(),
                    right_bottom_node.centerY());

            // These hit boxes are 2 * TOUCHBOUNDS squares around the rotated corners. On small
            // stamps they overlap, and findTouchedCornerIndex resolves the overlap by choosing the
            // nearest corner.
            verticeNode0.set(focusVerticesArr[0].x - TOUCHBOUNDS, focusVerticesArr[0].y - TOUCHBOUNDS, focusVerticesArr[0].x + TOUCHBOUNDS,
                    focusVerticesArr[0].y + TOUCHBOUNDS);

            verticeNode1.set(focusVerticesArr[1].x - TOUCHBOUNDS, focusVerticesArr[1].y - TOUCHBOUNDS, focusVerticesArr[1].x + TOUCHBOUNDS,
                    focusVerticesArr[1].y + TOUCHBOUNDS);

            verticeNode2.set(focusVerticesArr[2].x - TOUCHBOUNDS, focusVerticesArr[2].y - TOUCHBOUNDS, focusVerticesArr[2].x + TOUCHBOUNDS,
                    focusVerticesArr[2].y + TOUCHBOUNDS);

            verticeNode3.set(focusVerticesArr[3].x - TOUCHBOUNDS, focusVerticesArr[3].y - TOUCHBOUNDS, focusVerticesArr[3].x + TOUCHBOUNDS,
                    focusVerticesArr[3].y + TOUCHBOUNDS);

            // The frame follows the rotated quad, not the axis-aligned area.
            canvas.drawLine(focusVerticesArr[0].x, focusVerticesArr[0].y,
                    focusVerticesArr[1].x, focusVerticesArr[1].y, framePaint);
            canvas.drawLine(focusVerticesArr[1].x, focusVerticesArr[1].y,
                    focusVerticesArr[2].x, focusVerticesArr[2].y, framePaint);
            canvas.drawLine(focusVerticesArr[2].x, focusVerticesArr[2].y,
                    focusVerticesArr[3].x, focusVerticesArr[3].y, framePaint);
            canvas.drawLine(focusVerticesArr[3].x, focusVerticesArr[3].y,
                    focusVerticesArr[0].x, focusVerticesArr[0].y, framePaint);

            canvas.drawCircle(focusVerticesArr[0].x, focusVerticesArr[0].y, RADIUS, nodePaint);
            canvas.drawCircle(focusVerticesArr[1].x, focusVerticesArr[1].y, RADIUS, nodePaint);
            canvas.drawCircle(focusVerticesArr[2].x, focusVerticesArr[2].y, RADIUS, nodePaint);
            canvas.drawCircle(focusVerticesArr[3].x, focusVerticesArr[3].y, RADIUS, nodePaint);
            // This must follow the scaling loop because it reads focusVerticesArr. The handle
            // position and bounds are stored even when rotation is disabled; only the drawing is
            // gated.
            RotateHandleLayout rotateHandleLayout = computeRotateHandleLayout(scale);
            float focusedX = rotateHandleLayout.anchorCenter.x;
            float focusedY = rotateHandleLayout.anchorCenter.y;
            rotateHandleAnchorEdge = rotateHandleLayout.anchorEdgeLabel;
            currentRotateHandleEdgeIndex = rotateHandleLayout.anchorEdgeIndex;
            if (enableRotate) {
                canvas.drawCircle(focusedX, focusedY, RADIUS, nodePaint);
            }

            rCenterx = rotateHandleLayout.handleCenter.x;
            rCentery = rotateHandleLayout.handleCenter.y;
            rotateBitmapRect.set(rotateHandleLayout.handleBounds);

            // The connector and icon are drawn only when rotation is enabled and the bitmap is
            // loaded.
            if (enableRotate && rotateBitmap != null) {
                canvas.drawLine(focusedX, focusedY, rCenterx, rCentery, nodePaint);
                canvas.drawBitmap(rotateBitmap, null, rotateBitmapRect, null);
            }
        }
    }

    private float getDistance(PointF pointO, PointF pointT) {
        float x = pointO.x - pointT.x;
        float y = pointO.y - pointT.y;
        return (float) Math.sqrt(x * x + y * y);
    }

    private float computeRotationTouchAngle(float touchX, float touchY, PointF rotationCenter) {
        // The arguments are passed as (dx, dy) rather than (dy, dx), so the angle is measured from
        // the screen's up direction. A touch straight above the center gives 0, left gives 90,
        // below gives 180 and right gives -90, which is shifted to 270. The result is always in
        // [0, 360).
        float value = (float) Math.toDegrees(Math.atan2(rotationCenter.x - touchX, rotationCenter.y - touchY));
        if (value < 0) {
            value += 360F;
        }
        return value;
    }

    /**
     * This folds a raw angle difference into (-180, 180] so that a drag across the 0/360 seam
     * stays small. For example, 350 - 10 = 340 becomes -20.
     */
    private float normalizeRotationDelta(float delta) {
        while (delta <= -180F) {
            delta += 360F;
        }
        while (delta > 180F) {
            delta -= 360F;
        }
        return delta;
    }

    private RotateHandleLayout computeRotateHandleLayout(float scale) {
        PointF rotateCenter = StampGeometry.center(focusVerticesArr);
        PointF topEdgeCenter = StampGeometry.midpoint(focusVerticesArr[0], focusVerticesArr[3]);
        PointF bottomEdgeCenter = StampGeometry.midpoint(focusVerticesArr[1], focusVerticesArr[2]);
        PointF[] edgeCenters = {
            StampGeometry.midpoint(focusVerticesArr[0], focusVerticesArr[1]),
            StampGeometry.midpoint(focusVerticesArr[1], focusVerticesArr[2]),
            StampGeometry.midpoint(focusVerticesArr[2], focusVerticesArr[3]),
            StampGeometry.midpoint(focusVerticesArr[3], focusVerticesArr[0])
        };
        // Index 3 is edgeCenters[3], the midpoint of vertices 3 and 0, which is the same point as
        // topEdgeCenter. The fallback index 1 likewise equals bottomEdgeCenter, so the label and
        // index agree with edgeCenters.
        int anchorEdgeIndex = 3;
        String anchorEdgeLabel = "logical-ab-edge-" + anchorEdgeIndex;
        PointF anchorEdgeCenter = topEdgeCenter;
        float pageLeft = 0f;
        float pageTop = 0f;
        // Page bounds are in the same scaled view space as focusVerticesArr, with the origin at
        // the page's top-left corner.
        float pageRight = Math.abs(readerView.getPageNoZoomSize(pageView.getPageNum()).width()) * scale;
        float pageBottom = Math.abs(readerView.getPageNoZoomSize(pageView.getPageNum()).height()) * scale;

        PointF topHandleCenter = buildRotateHandleCenter(topEdgeCenter, rotateCenter);
        // If the top handle would leave the page, the anchor moves to the bottom edge. The bottom
        // position is not checked again, so it may still fall outside the page.
        if (!isRotateHandleWithinPageBounds(topHandleCenter, pageLeft, pageTop, pageRight, pageBottom)) {
            // Move to CD edge when top leaves visible page bounds.
            anchorEdgeIndex = 1;
            anchorEdgeLabel = "logical-cd-edge-" + anchorEdgeIndex;
            anchorEdgeCenter = bottomEdgeCenter;
        }

        // Only force-lock edge while actively rotating; otherwise the handle follows the
        // default top/bottom page-bound rule.
        if (isRotating
            && lockedRotateHandleAnchorEdge != null
            && lockedRotateHandleEdgeIndex >= 0
            && lockedRotateHandleEdgeIndex < edgeCenters.length) {
            anchorEdgeIndex = lockedRotateHandleEdgeIndex;
            anchorEdgeLabel = lockedRotateHandleAnchorEdge + "-locked";
            anchorEdgeCenter = edgeCenters[anchorEdgeIndex];
        }

        PointF rotateHandleCenter = buildRotateHandleCenter(anchorEdgeCenter, rotateCenter);
        // This matches the straight-up fallback position from buildRotateHandleCenter. It also
        // matches a real handle whose direction points exactly up, so the "-fallback" suffix can
        // be added in either case.
        if (Math.abs(rotateHandleCenter.x - anchorEdgeCenter.x) < 0.001F
            && Math.abs(rotateHandleCenter.y - (anchorEdgeCenter.y - distance)) < 0.001F) {
            anchorEdgeLabel = anchorEdgeLabel + "-fallback";
        }

        RectF rotateHandleBounds = new RectF(
            rotateHandleCenter.x - rotateIconW,
            rotateHandleCenter.y - rotateIconW,
            rotateHandleCenter.x + rotateIconW,
            rotateHandleCenter.y + rotateIconW
        );
        return new RotateHandleLayout(
            anchorEdgeCenter,
            rotateHandleCenter,
            rotateHandleBounds,
            anchorEdgeIndex,
            anchorEdgeLabel
        );
    }

    private boolean hasValidRotateVertices(PointF[] vertices) {
        if (vertices == null || vertices.length != 4) {
            return false;
        }
        for (PointF vertex : vertices) {
            if (vertex == null) {
                return false;
            }
        }
        return true;
    }

    /** Place the handle {@code distance} beyond the anchor-edge midpoint, pointing away from the stamp center. */
    private PointF buildRotateHandleCenter(PointF anchorEdgeCenter, PointF rotateCenter) {
        // Example: anchor (100, 50) and center (100, 150) give direction (0, -100) with length
        // 100, so the handle sits at (100, -50).
        float directionX = anchorEdgeCenter.x - rotateCenter.x;
        float directionY = anchorEdgeCenter.y - rotateCenter.y;
        float directionLength = (float) Math.hypot(directionX, directionY);
        // When the anchor coincides with the center (a collapsed stamp), the direction is
        // undefined, so the handle is placed straight up instead of dividing by zero.
        if (directionLength > 0.001F) {
            return new PointF(
                anchorEdgeCenter.x + (directionX / directionLength) * distance,
                anchorEdgeCenter.y + (directionY / directionLength) * distance
            );
        }
        return new PointF(anchorEdgeCenter.x, anchorEdgeCenter.y - distance);
    }

    private boolean isRotateHandleWithinPageBounds(
        PointF rotateHandleCenter,
        float pageLeft,
        float pageTop,
        float pageRight,
        float pageBottom
    ) {
        // The whole icon square must lie on the page, and touching an edge still counts as inside.
        return (rotateHandleCenter.x - rotateIconW >= pageLeft)
            && (rotateHandleCenter.x + rotateIconW <= pageRight)
            && (rotateHandleCenter.y - rotateIconW >= pageTop)
            && (rotateHandleCenter.y + rotateIconW <= pageBottom);
    }

    /** Return whether one computed stamp corner still falls within page bounds. */
    private boolean isScreenVertexWithinPageBounds(PointF vertex, RectF pageNoZoomRect) {
        if (vertex == null || pageNoZoomRect == null) {
            return false;
        }

        float pageLeft = 0f;
        float pageTop = 0f;
        // The vertex is compared with the unzoomed page size, so callers must pass coordinates in
        // that same space. The bounds are inclusive.
        float pageRight = Math.abs(pageNoZoomRect.width());
        float pageBottom = Math.abs(pageNoZoomRect.height());
        return (vertex.x >= pageLeft)
            && (vertex.x <= pageRight)
            && (vertex.y >= pageTop)
            && (vertex.y <= pageBottom);
    }

    /** Return whether all 4 corners stay inside the page rect. */
    private boolean areScreenVerticesWithinPageBounds(PointF[] vertices, RectF pageNoZoomRect) {
        // A single null or off-page corner fails the whole check.
        if (vertices == null || vertices.length != 4) {
            return false;
        }
        for (PointF vertex : vertices) {
            if (!isScreenVertexWithinPageBounds(vertex, pageNoZoomRect)) {
                return false;
            }
        }
        return true;
    }

    /** Index of the PDF vertex whose screen position is nearest to the target point, or -1. */
    private int findNearestScreenVertexIndex(PointF[] pdfVertices, PointF targetScreenPoint) {
        if (pdfVertices == null || targetScreenPoint == null) {
            return -1;
        }
        int nearestIndex = -1;
        // Squared distances preserve the ordering without needing a square root. The strict
        // comparison keeps the lower index on ties. The result is -1 for an empty array or one
        // with only null vertices.
        float nearestDistance2 = Float.MAX_VALUE;
        for (int i = 0; i < pdfVertices.length; i++) {
            PointF vertex = pdfVertices[i];
            if (vertex == null) {
                continue;
            }
            // PDF vertices are converted to view coordinates so they can be compared with the
            // screen target.
            PointF screenPoint = convertPointFromPage(vertex.x, vertex.y);
            float deltaX = screenPoint.x - targetScreenPoint.x;
            float deltaY = screenPoint.y - targetScreenPoint.y;
            float distance2 = deltaX * deltaX + deltaY * deltaY;
            if (distance2 < nearestDistance2) {
                nearestDistance2 = distance2;
                nearestIndex = i;
            }
        }
        return nearestIndex;
    }

    /** Return whether the current annotation is a text stamp. */
    private boolean isTextStampAnnotation() {
        // instanceof is false for null, so a missing annotation is never treated as a text stamp.
        return pdfAnnotation instanceof CPDFStampAnnotation
            && ((CPDFStampAnnotation) pdfAnnotation).getStampType() == CPDFStampAnnotation.StampType.TEXT_STAMP;
    }

    /**
     * Returns the stamp type, or {@link CPDFStampAnnotation.StampType#UNKNOWN_STAMP}
     * when the annotation is not a stamp annotation.
     */
    private CPDFStampAnnotation.StampType getStampType() {
        if (!(pdfAnnotation instanceof CPDFStampAnnotation)) {
            return CPDFStampAnnotation.StampType.UNKNOWN_STAMP;
        }
        return ((CPDFStampAnnotation) pdfAnnotation).getStampType();
    }

    /** True only when the stamp type is reported as an image stamp. */
    private boolean isExplicitImageStampAnnotation() {
        return getStampType() == CPDFStampAnnotation.StampType.IMAGE_STAMP;
    }

    /** Stamps reported as {@code UNKNOWN_STAMP} whose valid annotation still carries an image appearance. */
    private boolean isUnknownStampWithImageAppearance() {
        // The null check must come before isValid because getStampType also reports UNKNOWN_STAMP
        // for a null annotation.
        return getStampType() == CPDFStampAnnotation.StampType.UNKNOWN_STAMP
            && pdfAnnotation != null
            && pdfAnnotation.isValid()
            && pdfAnnotation.hasImageAppearance();
    }

    /**
     * Treat both reported image stamps and unknown stamps with an image appearance as image-like content.
     *
     * <p>Includes {@link #isExplicitImageStampAnnotation()} and
     * {@link #isUnknownStampWithImageAppearance()}.
     */
    private boolean isImageStampAnnotation() {
        return isExplicitImageStampAnnotation() || isUnknownStampWithImageAppearance();
    }

    /** Source path of the stamp image, or null when the annotation is missing or invalid. */
    private String getImageStampSourcePath() {
        if (pdfAnnotation == null || !pdfAnnotation.isValid()) {
            return null;
        }
        return pdfAnnotation.getStampImageSourcePath();
    }

    /** True for explicit image stamps that have a non-empty source path. */
    private boolean shouldRegenerateImageAppearanceOnScale() {
        String sourcePath = getImageStampSourcePath();
        return isExplicitImageStampAnnotation() && sourcePath != null && sourcePath.length() > 0;
    }

    /** Only stamps that are neither text nor image stamps rebuild their appearance after commit. */
    private boolean shouldRegenerateAppearanceOnGeometryCommit() {
        // Unknown stamps that carry an image appearance count as image stamps here, so they are
        // excluded as well.
        return !isTextStampAnnotation() && !isImageStampAnnotation();
    }

    /**
     * Normalizes stamp rotation for in-view vertex math.
     *
     * <p>Returns 0 when no live vertices exist yet, a source rect is set and the rotation
     * equals the base appearance rotation; otherwise the rotation in [0, 360).
     */
    private int getNormalizedStampRotationForAp() {
        // In Java, % keeps the sign of the dividend, so -90 % 360 = -90, which becomes 270 here.
        int normalizedRotation = pdfAnnotation.getRotation() % 360;
        if (normalizedRotation < 0) {
            normalizedRotation += 360;
        }

        // A negative base value skips the comparison with the base rotation.
        int baseNormalizedRotation = pdfAnnotation.getStampBaseApRotationDegrees();
        if (baseNormalizedRotation >= 0) {
            baseNormalizedRotation %= 360;
            if (baseNormalizedRotation < 0) {
                baseNormalizedRotation += 360;
            }

            // Once live vertices exist, the raw rotation is returned even when it equals the base
            // rotation.
            if (currentVerticesArr == null && currentSourceRect != null && normalizedRotation == baseNormalizedRotation) {
                return 0;
            }
        }
        return normalizedRotation;
    }

    /** Determines which stamp corner handle contains the touch point, or -1. */
    private int findTouchedCornerIndex(float touchOriginX, float touchOriginY) {
        RectF verticeNode0 = this.verticeNode0;
        RectF verticeNode1 = this.verticeNode1;
        RectF verticeNode2 = this.verticeNode2;
        RectF verticeNode3 = this.verticeNode3;

        RectF[] nodes = new RectF[]{verticeNode0, verticeNode1, verticeNode2, verticeNode3};
        float nearestDistance = Float.MAX_VALUE;
        int touchedCorner = -1;
        PointF touchPoint = new PointF(touchOriginX, touchOriginY);
        for (int i = 0; i < nodes.length; i++) {
            RectF node = nodes[i];
            // If no hit box contains the touch, the result stays -1.
            boolean result = node != null && node.contains(touchOriginX, touchOriginY);
            if (result && focusVerticesArr != null && focusVerticesArr[i] != null) {
                float distance = getDistance(touchPoint, focusVerticesArr[i]);
                if (distance < nearestDistance) {
                    // Prefer the nearest handle when large hit boxes overlap.
                    nearestDistance = distance;
                    touchedCorner = i;
                }
            }
        }
        return touchedCorner;
    }

    /** Map the corner pressed in current screen coordinates back onto the stored PDF vertex order. */
    private int screenIndexToPdfIndex(int screenIndex, int pageRotation) {
        // Each 90° of page rotation shifts the corner index by one. For example, at 90°, screen
        // corner 3 maps to PDF index 0. Any other value leaves the index unchanged.
        switch (pageRotation) {
            case 90:
                return (screenIndex + 1) % 4;
            case 180:
                return (screenIndex + 2) % 4;
            case 270:
                return (screenIndex + 3) % 4;
            default:
                return screenIndex;
        }
    }

    /**
     * Compute the normalized rotation for deriving the source rect from PDF vertices;
     * 0 when the rotation equals the base appearance rotation.
     */
    private int getNormalizedStampRotationForSourceRect() {
        int normalizedRotation = pdfAnnotation.getRotation() % 360;
        if (normalizedRotation < 0) {
            normalizedRotation += 360;
        }
        int baseNormalizedRotation = pdfAnnotation.getStampBaseApRotationDegrees();
        if (baseNormalizedRotation >= 0) {
            baseNormalizedRotation %= 360;
            if (baseNormalizedRotation < 0) {
                baseNormalizedRotation += 360;
            }
            // Unlike getNormalizedStampRotationForAp, this returns 0 whenever the rotation matches
            // the base, whatever the vertex state.
            if (normalizedRotation == baseNormalizedRotation) {
                return 0;
            }
        }
        return normalizedRotation;
    }

    /** Rebuild unrotated source-space bounds from four PDF-page corner points. */
    private RectF buildSourceRectFromPdfVertices(
        PointF pdfPt0,
        PointF pdfPt1,
        PointF pdfPt2,
        PointF pdfPt3,
        int normalizedRotation
    ) {
        return StampGeometry.buildSourceRectFromPdfVertices(
                pdfPt0, pdfPt1, pdfPt2, pdfPt3, normalizedRotation);
    }

    /** Centralized guard for operations that dereference core annotation objects. */
    private boolean hasValidAnnotationContext() {
        // Null checks precede the isValid calls, and short-circuiting keeps those calls from
        // running on null objects.
        return readerView != null
            && pageView != null
            && pdfPage != null
            && pdfPage.isValid()
            && area != null
            && !area.isEmpty()
            && pdfAnnotation != null
            && pdfAnnotation.isValid();
    }

    /** Fall back to the annotation rect when the source rect is missing or smaller than 1 unit. */
    private void ensureSourceRectInitialized() {
        // This requires a non-null pdfAnnotation. Sizes are compared by magnitude, so flipped
        // rects are judged by their absolute width and height.
        RectF sourceRect = pdfAnnotation.getSourceRect();
        if (sourceRect == null
            || Math.abs(sourceRect.width()) < 1f
            || Math.abs(sourceRect.height()) < 1f) {
            pdfAnnotation.setSourceRect(pdfAnnotation.getRect());
        }
    }

}
