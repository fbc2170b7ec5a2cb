package com.bririzo.ui.proxy;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import com.bumptech.glide.request.target.CustomTarget;
import com.bririzo.core.annotation.CPDFStampAnnotation;
import com.bririzo.ui.utils.CPDFWorker;

import java.util.Arrays;

/**
 * Stamp annotation proxy. This section holds the background job that writes a stamp's page
 * rectangle, source rectangle, rotation and vertices back to the annotation, the geometry
 * helpers for rotated quads, and the state fields used while a stamp is moved, scaled or rotated.
 */
public class CPDFStampAnnotImpl extends CPDFAnnotDefaultImpl {

    @Override
    protected void updateAnnotAttr() {
        if (readerView == null) {
            return;
        }
        logStampState("updateAttr.enqueue");
        // Drop any queued commit first so an older geometry snapshot cannot finish after this one
        // and overwrite it.
        readerView.cancelJob(updateAnnotAttrTask);
        this.updateAnnotAttrTask = new CPDFWorker.Job<Boolean>() {
            @Override
            public Boolean doInBackground() {
                if (!hasValidAnnotationContext()) {
                    logDebug("updateAttr.bg.abort invalidContext");
                    return false;
                }
                RectF pageNoZoomSize = readerView.getPageNoZoomSize(pageView.getPageNum());
                // Converting to page space needs a non-zero page width and height, so an empty
                // size aborts before anything is written.
                if (pageNoZoomSize.isEmpty()) {
                    logDebug("updateAttr.bg.abort emptyPageSize");
                    return false;
                }
                RectF targetRect = pdfPage.convertRectToPage(readerView.isCropMode(), pageNoZoomSize.width(), pageNoZoomSize.height(), area);
                logDebug("updateAttr.bg.converted targetRect=" + formatRect(targetRect)
                        + " area=" + formatRect(area)
                        + " currentSource=" + formatRect(currentSourceRect)
                        + " currentVertices=" + formatPoints(currentVerticesArr));
                logStampState("updateAttr.bg.beforeSetRect");
                if (pdfAnnotation instanceof CPDFStampAnnotation) {
                    ((CPDFStampAnnotation) pdfAnnotation).setShouldUpdateAp(true);
                }
                // The page rect is written first. If it fails, the source rect, rotation and
                // vertices are left untouched, and the false result skips the UI refresh.
                boolean rectResult = ((CPDFStampAnnotation) pdfAnnotation).setRect(targetRect, true);
                if (!rectResult) {
                    logDebug("updateAttr.bg.setRect.failed targetRect=" + formatRect(targetRect));
                    return false;
                }
                logStampState("updateAttr.bg.afterSetRect");
                if (currentSourceRect != null) {
                    pdfAnnotation.setSourceRect(currentSourceRect);
                    logStampState("updateAttr.bg.afterSetSourceRect");
                }
                // Explicit vertices take priority over rebuilding from the source rect. They are
                // cleared once written, so the next commit falls back to the source rect unless
                // new vertices are set.
                if (currentVerticesArr != null) {
                    pdfAnnotation.setRotation(currentRotation);
                    pdfAnnotation.setVertices(currentVerticesArr);
                    logDebug("updateAttr.bg.usedCurrentVertices currentRotation=" + currentRotation + " vertices=" + formatPoints(currentVerticesArr));
                    currentVerticesArr = null;
                } else if (currentSourceRect != null) {
                    // With no explicit vertices, the quad is rebuilt from the source rect turned
                    // by the normalized rotation, so vertices and rotation stay consistent.
                    int normalizedRotation = getNormalizedStampRotationForAp();
                    pdfAnnotation.setRotation(normalizedRotation);
                    PointF[] vertices = StampGeometry.buildRotatedVerticesFromSourceRect(currentSourceRect, normalizedRotation);
                    pdfAnnotation.setVertices(vertices);
                    logDebug("updateAttr.bg.builtVertices normalizedRotation=" + normalizedRotation + " vertices=" + formatPoints(vertices));
                }
                // Read the vertices back from the annotation so the on-screen quad matches what
                // was actually stored, whichever branch ran.
                PointF[] vertices = pdfAnnotation.getVertices();
                updateStampScreenVerticesFromPdf(vertices, pageNoZoomSize);
                logStampState("updateAttr.bg.afterGeometry");
                // Returning true here still lets the post step refresh the page, even though no
                // appearance is regenerated.
                if (!shouldRegenerateAppearanceOnGeometryCommit()) {
                    logDebug("updateAttr.bg.skipApUpdate stampTypeNoRegenerate");
                    return true;
                }

                if (pdfAnnotation instanceof CPDFStampAnnotation) {
                    ((CPDFStampAnnotation) pdfAnnotation).setShouldUpdateAp(true);
                }
                logStampState("updateAttr.bg.beforeUpdateAp");
                boolean ar = pdfAnnotation.updateAp();
                logDebug("updateAttr.bg.afterUpdateAp result=" + ar);
                logStampState("updateAttr.bg.afterUpdateAp.state");
                return ar;

            }

            @Override
            public void onPostExecute(Boolean aBoolean) {
                logDebug("updateAttr.post result=" + aBoolean);
                logStampState("updateAttr.post.beforeUiRefresh");
                // A failed or aborted commit leaves the current on-screen state as it is.
                if (!aBoolean)
                    return;
                if (pageView != null) {
                    // Image stamps keep their cached appearance and only record the current
                    // high-quality rect; other stamps go through the attribute-change path.
                    if (isImageStampAnnotation()) {
                        lastApRect.set(pageView.getCurrentHqRect());
                        logStampState("updateAttr.post.imageKeepCache");
                    } else {
                        onAnnotAttrChange();
                        logStampState("updateAttr.post.afterOnAttrChange");
                    }
                    pageView.invalidate();
                }
            }
        };
        readerView.equeueJob(this.updateAnnotAttrTask);
    }

    /**
     * Placement of the rotate handle relative to the edge it is anchored to.
     */
    private static final class RotateHandleLayout {
        final PointF anchorCenter;
        final PointF handleCenter;
        final RectF handleBounds;
        final int anchorEdgeIndex;
        final String anchorEdgeLabel;

        RotateHandleLayout(PointF anchorCenter, PointF handleCenter, RectF handleBounds, int anchorEdgeIndex,
                String anchorEdgeLabel) {
            this.anchorCenter = anchorCenter;
            this.handleCenter = handleCenter;
            this.handleBounds = handleBounds;
            this.anchorEdgeIndex = anchorEdgeIndex;
            this.anchorEdgeLabel = anchorEdgeLabel;
        }
    }

    /**
     * Geometry helpers for stamp quads: rotation of points, bounds of vertices,
     * vertex ordering and point-in-polygon hit testing.
     */
    private static final class StampGeometry {

        static PointF midpoint(PointF start, PointF end) {
            return new PointF((start.x + end.x) / 2f, (start.y + end.y) / 2f);
        }

        static PointF center(PointF[] points) {
            float sumX = 0f;
            float sumY = 0f;
            for (PointF point : points) {
                sumX += point.x;
                sumY += point.y;
            }
            // An empty array divides by zero and yields NaN coordinates.
            return new PointF(sumX / points.length, sumY / points.length);
        }

        static PointF rotatePoint(float x, float y, PointF pivot, float angleDegrees) {
            // This is the standard 2D rotation about the pivot. Rotating (1,0) about (0,0) by 90
            // gives about (0,1). With y pointing down this turns clockwise on screen.
            float radians = (float) (angleDegrees / 180F * Math.PI);
            float translatedX = x - pivot.x;
            float translatedY = y - pivot.y;
            return new PointF(
                    (float) (translatedX * Math.cos(radians) - translatedY * Math.sin(radians) + pivot.x),
                    (float) (translatedX * Math.sin(radians) + translatedY * Math.cos(radians) + pivot.y)
            );
        }

        /**
         * Corners are returned in the order left-top, left-bottom, right-bottom, right-top. With
         * rotation 0 the rect corners come back unchanged.
         */
        static PointF[] buildRotatedVerticesFromSourceRect(RectF sourceRect, int rotation) {
            PointF pivot = new PointF(sourceRect.centerX(), sourceRect.centerY());
            PointF pt0 = rotatePoint(sourceRect.left, sourceRect.top, pivot, rotation);
            PointF pt1 = rotatePoint(sourceRect.left, sourceRect.bottom, pivot, rotation);
            PointF pt2 = rotatePoint(sourceRect.right, sourceRect.bottom, pivot, rotation);
            PointF pt3 = rotatePoint(sourceRect.right, sourceRect.top, pivot, rotation);
            return new PointF[]{pt0, pt1, pt2, pt3};
        }

        static RectF buildBoundsFromVertices(PointF[] vertices) {
            // The bounds are seeded from the first vertex so that the origin is never pulled in.
            // The array must hold at least one point.
            RectF bounds = new RectF(vertices[0].x, vertices[0].y, vertices[0].x, vertices[0].y);
            for (int index = 1; index < vertices.length; index++) {
                bounds.union(vertices[index].x, vertices[index].y);
            }
            // Keep top above bottom, as PDF rects expect.
            if (bounds.top < bounds.bottom) {
                float temp = bounds.top;
                bounds.top = bounds.bottom;
                bounds.bottom = temp;
            }
            return bounds;
        }

        /**
         * This inverts buildRotatedVerticesFromSourceRect by turning the quad back by
         * -normalizedRotation about its centroid. For example, a rect rotated by 90 and passed
         * back with 90 gives its original extent, up to float error, with top above bottom.
         */
        static RectF buildSourceRectFromPdfVertices(PointF pt0, PointF pt1, PointF pt2, PointF pt3, int normalizedRotation) {
            PointF pivot = new PointF(
                    (pt0.x + pt1.x + pt2.x + pt3.x) / 4f,
                    (pt0.y + pt1.y + pt2.y + pt3.y) / 4f);
            PointF localPt0 = rotatePoint(pt0.x, pt0.y, pivot, -normalizedRotation);
            PointF localPt1 = rotatePoint(pt1.x, pt1.y, pivot, -normalizedRotation);
            PointF localPt2 = rotatePoint(pt2.x, pt2.y, pivot, -normalizedRotation);
            PointF localPt3 = rotatePoint(pt3.x, pt3.y, pivot, -normalizedRotation);
            return buildBoundsFromVertices(new PointF[]{localPt0, localPt1, localPt2, localPt3});
        }

        /**
         * The result is a new array of copies, so the caller's points are not reordered. It
         * returns null unless there are exactly four non-null points.
         */
        static PointF[] buildClockwiseVertices(PointF[] vertices) {
            if (vertices == null || vertices.length != 4) {
                return null;
            }
            PointF[] clockwiseVertices = new PointF[4];
            float sumX = 0f;
            float sumY = 0f;
            for (PointF point : vertices) {
                if (point == null) {
                    return null;
                }
                sumX += point.x;
                sumY += point.y;
            }
            float centerX = sumX / 4f;
            float centerY = sumY / 4f;
            for (int i = 0; i < 4; i++) {
                clockwiseVertices[i] = new PointF(vertices[i].x, vertices[i].y);
            }
            // Order the corners by their angle around the center.
            Arrays.sort(clockwiseVertices, (a, b) -> Double.compare(
                    Math.atan2(a.y - centerY, a.x - centerX),
                    Math.atan2(b.y - centerY, b.x - centerX)));
            return clockwiseVertices;
        }

        /**
         * Even-odd ray casting toward +x: each edge crossed toggles inside. The corners are sorted
         * first so the edges follow the outline even when the input order would make the quad
         * self-cross.
         */
        static boolean containsPointInPolygon(PointF[] polygon, float x, float y) {
            PointF[] clockwiseVertices = buildClockwiseVertices(polygon);
            if (clockwiseVertices == null) {
                return false;
            }
            // Fewer or more than four points, or a null point, always report outside.
            boolean inside = false;
            for (int i = 0, j = clockwiseVertices.length - 1; i < clockwiseVertices.length; j = i++) {
                PointF current = clockwiseVertices[i];
                PointF previous = clockwiseVertices[j];
                boolean crosses = ((current.y > y) != (previous.y > y))
                        && (x < (previous.x - current.x) * (y - current.y) / (previous.y - current.y + 0.000001F) + current.x);
                if (crosses) {
                    inside = !inside;
                }
            }
            return inside;
        }
    }

    private int rotateIconW = 40;
    int distance = 100;
    private float rCenterx = 0.f;
    private float rCentery = 0.f;
    private RectF rotateBitmapRect = new RectF();
    private boolean isRotating = false;
    private boolean isRotateHandlePressed = false;
    private boolean enableRotate = false;

    private float totalAddAngle = 0f;
    PointF[] ptArr = new PointF[4];

    RectF verticeNode0 = new RectF(),
            verticeNode1 = new RectF(),
            verticeNode2 = new RectF(),
            verticeNode3 = new RectF();

    PointF center = new PointF();
    RectF offSourceRect = new RectF(0, 0, 0, 0);

    float minWH = 20; //最小宽或者高；

    PointF[] oldVerticesArr = new PointF[4];
    PointF[] oldPtArr = new PointF[4];

    // 旋转按钮拖拽时的起始角度
    float downRotateTouchAngle = 0;
    // 盖章注释的起始角度
    float downRotateAnnotationAngle = 0;

    // 按下时刻四顶点屏幕坐标缓存
    PointF[] downScreenQuad = new PointF[4];
    // 按下时拖拽角索引与锚点索引（屏幕空间缓存）
    int downDragScreenIdx = -1;
    int downAnchorScreenIdx = -1;
    // 按下时拖拽角对应的 PDF 空间角索引
    int downDragPdfIdx = -1;
    // 按下时锚点屏幕坐标
    PointF downAnchorScreen = new PointF();
    // 按下时拖拽角屏幕坐标
    PointF downDragScreen = new PointF();
    // 按下时 sourceRect 对角线屏幕长度
    float downDiagonalLen = 0;
    // 按下时 sourceRect
    RectF downSourceRect = new RectF();
    // 按下时归一化旋转角
    int downNormalizedRotation = 0;
    // 按下时盖章注释自身的旋转角
    int downScaleAnnotationRotation = 0;
    // 按下时锚点顶点 PDF 坐标
    int downAnchorPdfIdx = -1;
    PointF downAnchorPdf = new PointF();

    // up 事件暂存
    PointF[] pendingScaleUpVertices = null;
    RectF pendingScaleUpArea = null;
    RectF pendingScaleUpSourceRect = null;
    boolean isScaleUpCommitting = false;

    boolean onDrawUpdateAp = true;
    boolean isScale = true;

    RectF lastApDestRect = null;

    Rect lastApperenceRect = null;

    Bitmap lastApperence = null;
    int normalAppearanceGeneration = 0;
    CustomTarget<Bitmap> normalAppearanceTarget = null;

    boolean isRotateCommitting = false;

    boolean pendingRotateAppearanceReload = false;
    int rotateAppearanceGeneration = 0;
    CustomTarget<Bitmap> rotateCommitAppearanceTarget = null;

    boolean isRotatePreviewing = false;
    float rotatePreviewDeltaAngle = 0;
    RectF rotatePreviewStartArea = new RectF();
    PointF[] rotatePreviewStartVertices = new PointF[4];
    PointF[] rotatePreviewStartPdfVertices = new PointF[4];
    Bitmap rotatePreviewBitmap = null;
    Rect rotatePreviewBitmapRect = null;
    RectF lastlastApDestRect = null;

    RectF lastlasttmpApDestRect = new RectF();


    // 图片类型 pending 字段：up 事件暂存外观 bitmap
    Bitmap pendingScaleUpImageAppearance = null;
    String pendingScaleUpImageSourcePath = null;
    int scaleMoveDebugCounter = 0;
    boolean logCurrentScaleMove = false;

    Bitmap rotateBitmap = null;

    private String rotateHandleAnchorEdge = "top";
    private String lockedRotateHandleAnchorEdge = null;
    private int lockedRotateHandleEdgeIndex = -1;
    private int currentRotateHandleEdgeIndex = -1;
}
