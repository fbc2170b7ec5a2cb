/*
 * Draws a stamp annotation on a page view and turns touch gestures into moves, corner scales and
 * handle rotations that are written back to the PDF annotation. Geometry lives in two spaces: PDF
 * page points with y pointing up (source rect, ptArr, stored vertices) and unzoomed view
 * coordinates (area, verticesArr), which onDraw multiplies by the zoom. onTouchEvent classifies
 * the hit on ACTION_DOWN, updates a preview on ACTION_MOVE, and on ACTION_UP commits through
 * background jobs (updateAnnotAttr, updateAnnotScaleUpAttr) or through applyRotateTransform.
 * Appearance bitmaps load asynchronously through Glide, and generation counters make callbacks
 * from superseded requests return early. Attribute-change listening is switched off during corner
 * scales and rotations, and switched back on when the gesture commits or is cancelled.
 */
package com.bririzo.ui.proxy;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.bririzo.core.annotation.CPDFAnnotation;
import com.bririzo.core.annotation.CPDFStampAnnotation;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.core.utils.TMathUtils;
import com.bririzo.ui.proxy.CPDFAnnotationDragHelper.DragMode;
import com.bririzo.ui.reader.PageView;
import com.bririzo.ui.reader.ReaderView;
import com.bririzo.ui.utils.CPDFWorker;
import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import java.util.Arrays;
import unnamed.AnnotationAppearanceTask;

/**
 * Stamp annotation implementation: draws the annotation with its focus frame and rotate handle,
 * and converts points from page space.
 */
/**
 * Stamp annotation proxy. This section holds the background job that writes a stamp's page
 * rectangle, source rectangle, rotation and vertices back to the annotation, the geometry
 * helpers for rotated quads, and the state fields used while a stamp is moved, scaled or rotated.
 */
public class CPDFStampAnnotImpl extends CPDFAnnotDefaultImpl {

    /**
     * Rotation angle followed during a rotate gesture. It is reset from the annotation on init, on
     * rotate-down and on each draw outside a rotation, and it is what handleRotateUp commits as
     * the current rotation.
     */
    private float totalAddAngle = 0f;
    /**
     * PDF-space quad of the stamp during a rotation. handleRotateDown rebuilds it from the source
     * rect, each accepted move replaces it with the rotated quad, and applyRotateTransform writes
     * it to the annotation.
     */
    PointF[] ptArr = new PointF[4];
    /**
     * Backup of verticesArr taken before a rotate step, so a step that would push a corner off the
     * page can be rolled back.
     */
    PointF[] oldVerticesArr = new PointF[4];
    /**
     * Backup of ptArr for the same rollback; it is filled by savePtArr and read by restorePtArr.
     */
    PointF[] oldPtArr = new PointF[4];
    /**
     * Source rect inside lastApperence that was last drawn; it is only trusted while lastApperence
     * is still alive.
     */
    Rect lastApperenceRect = null;
    /**
     * Bitmap last drawn for this stamp. It is preferred over apperence, so the old image stays on
     * screen while a new appearance is loading.
     */
    Bitmap lastApperence = null;
    /**
     * Increases with every normal appearance request and every invalidation; a callback whose
     * captured value no longer matches drops its result.
     */
    int normalAppearanceGeneration = 0;
    /**
     * Glide target of the in-flight normal appearance request. It is kept so the request can be
     * cleared, and it is set to null once a result arrives.
     */
    CustomTarget<Bitmap> normalAppearanceTarget = null;
    /**
     * True from a committed rotate-up until the committed appearance arrives or fails. While it is
     * set, onDraw only draws the rotate preview, and normal appearance results are ignored.
     */
    boolean isRotateCommitting = false;
    /**
     * True from the moment a rotate drag passes the slop until the rotation ends. It routes onDraw
     * and appearance callbacks to the preview path.
     */
    boolean isRotatePreviewing = false;
    /**
     * Degrees turned since rotate-down, folded into (-180, 180]. The preview rotates the canvas by
     * the negated value because PDF y points up.
     */
    float rotatePreviewDeltaAngle = 0;
    /**
     * Area at the start of the rotation. The preview bitmap is drawn in this rect, and cancel
     * restores it.
     */
    RectF rotatePreviewStartArea = new RectF();
    /**
     * Copy of the view-space vertices at rotation start, used to restore them on cancel or on an
     * invalid commit.
     */
    PointF[] rotatePreviewStartVertices = new PointF[4];
    /**
     * Copy of the PDF-space ptArr at rotation start, restored together with the view vertices.
     */
    PointF[] rotatePreviewStartPdfVertices = new PointF[4];
    /**
     * Bitmap shown during the rotation preview. It is a shared reference, not a copy, so it is
     * never recycled here.
     */
    Bitmap rotatePreviewBitmap = null;
    /**
     * Own copy of the source rect of rotatePreviewBitmap, taken when the preview begins.
     */
    Rect rotatePreviewBitmapRect = null;
    // 图片类型 pending 字段：up 事件暂存外观 bitmap
    Bitmap pendingScaleUpImageAppearance = null;
    /**
     * Image source path recorded on corner-down. It is handed to the scale-up job, which redraws
     * the image appearance from the file.
     */
    String pendingScaleUpImageSourcePath = null;
    private static final String STAMP_DEBUG_TAG = "CPDFStampDebug";
    private static final boolean STAMP_DEBUG_LOG = false;
    private static final float ROTATE_GESTURE_SLOP = 2f;
    private static final float TAP_MOVE_EPSILON = 0.5f;

    /**
     * Copies each value into a fresh PointF, so later writes to verticesArr do not change the
     * backup. If verticesArr is not a four-point array, the previous backup is left as it was.
     */
    private void saveVerticesArr() {
        if (verticesArr != null && verticesArr.length == 4) {
            for (int i = 0; i < 4; i++) {
                oldVerticesArr[i] = new PointF();
                oldVerticesArr[i].x = verticesArr[i].x;
                oldVerticesArr[i].y = verticesArr[i].y;
            }
        }
    }

    /**
     * Writes the backed-up values into the current vertex objects. It relies on a preceding
     * saveVerticesArr, which updateRotatePreview performs right before it mutates the vertices.
     */
    private void restoreVerticesArr() {
        if (verticesArr != null && verticesArr.length == 4) {
            for (int i = 0; i < 4; i++) {
                verticesArr[i].x = oldVerticesArr[i].x;
                verticesArr[i].y = oldVerticesArr[i].y;
            }
        }
    }

    /**
     * Every backup slot gets a new PointF; a null source point leaves that slot at (0,0) instead
     * of null, so restorePtArr can read it safely.
     */
    private void savePtArr() {
        if (ptArr != null && ptArr.length == 4) {
            for (int i = 0; i < 4; i++) {
                oldPtArr[i] = new PointF();
                if (ptArr[i] != null) {
                    oldPtArr[i].x = ptArr[i].x;
                    oldPtArr[i].y = ptArr[i].y;
                }
            }
        }
    }

    /**
     * ptArr may by now be the rotated array assigned in updateRotatePreview, so the backed-up
     * values are written into that array. Missing slots are recreated first.
     */
    private void restorePtArr() {
        if (ptArr == null || ptArr.length != 4) {
            ptArr = new PointF[4];
        }
        for (int i = 0; i < 4; i++) {
            if (ptArr[i] == null) {
                ptArr[i] = new PointF();
            }
            ptArr[i].x = oldPtArr[i].x;
            ptArr[i].y = oldPtArr[i].y;
        }
    }

    /**
     * Copies values rather than references, so later edits to the source cannot change the
     * snapshot. Null entries are copied as null, and only the shorter length of the two arrays is
     * processed.
     */
    private void copyPointArray(PointF[] source, PointF[] target) {
        if (source == null || target == null) {
            return;
        }
        int length = Math.min(source.length, target.length);
        for (int i = 0; i < length; i++) {
            if (source[i] == null) {
                target[i] = null;
                continue;
            }
            if (target[i] == null) {
                target[i] = new PointF();
            }
            target[i].set(source[i]);
        }
    }

    /**
     * Returns the last drawn bitmap first and the newest loaded one second. Returns null when
     * neither exists or both have been recycled.
     */
    @Nullable
    private Bitmap getStableAppearanceBitmap() {
        if (lastApperence != null && !lastApperence.isRecycled()) {
            return lastApperence;
        }
        if (apperence != null && !apperence.isRecycled()) {
            return apperence;
        }
        return null;
    }

    /**
     * lastApperenceRect is returned only while lastApperence is alive, and then
     * getStableAppearanceBitmap has returned that same bitmap. In any other case the full bounds
     * of the given bitmap are used, e.g. a 300x120 bitmap gives (0,0,300,120).
     */
    @Nullable
    private Rect getStableAppearanceRect(@Nullable Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) {
            return null;
        }
        if (lastApperenceRect != null && lastApperence != null && !lastApperence.isRecycled()) {
            return lastApperenceRect;
        }
        return new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
    }

    /**
     * Runs on corner-down for image stamps. It clears the previous pending payload, then stores
     * the image source path whenever one exists, even when regeneration on scale is off; the
     * scale-up job checks regeneration again before using the path.
     */
    private void captureImageScaleAppearance() {
        releasePendingScaleUpImageAppearance();
        pendingScaleUpImageSourcePath = null;
        String imageStampSourcePath = getImageStampSourcePath();
        if (imageStampSourcePath == null || imageStampSourcePath.length() == 0) {
            logDebug("captureImageScaleAppearance.skipNoSourcePath explicitImage=" + isExplicitImageStampAnnotation()
                    + " unknownImage=" + isUnknownStampWithImageAppearance());
            return;
        }
        pendingScaleUpImageSourcePath = imageStampSourcePath;
        if (!shouldRegenerateImageAppearanceOnScale()) {
            if (isUnknownStampWithImageAppearance()) {
                logDebug("captureImageScaleAppearance.skipUnknownImageAppearance");
            }
            return;
        }
        logDebug("captureImageScaleAppearance.useSourcePath path=" + imageStampSourcePath);
        logStampState("captureImageScaleAppearance.state");
    }

    /**
     * Recycles the pending appearance bitmap if it is still alive and clears both pending fields.
     * Cancel and destroy call it, and so does the next capture.
     */
    private void releasePendingScaleUpImageAppearance() {
        if (pendingScaleUpImageAppearance != null && !pendingScaleUpImageAppearance.isRecycled()) {
            pendingScaleUpImageAppearance.recycle();
        }
        pendingScaleUpImageAppearance = null;
        pendingScaleUpImageSourcePath = null;
    }

    /**
     * Sink for the diagnostic messages built by the format helpers below.
     */
    private void logDebug(String message) {
    }

    private boolean nextScaleMoveDebugEnabled() {
        return false;
    }

    /**
     * Formats a rect for diagnostic messages; prints "null" for a missing rect.
     */
    private String formatRect(RectF rect) {
        if (rect == null) {
            return "null";
        }
        return "[" + rect.left + "," + rect.top + "," + rect.right + "," + rect.bottom + " w=" + rect.width() + " h="
                + rect.height() + "]";
    }

    /**
     * Prints each point as index:x,y separated by spaces, and "null" for missing entries or a
     * missing array.
     */
    private String formatPoints(PointF[] points) {
        if (points == null) {
            return "null";
        }
        StringBuilder builder = new StringBuilder("[");
        for (int i = 0; i < points.length; i++) {
            if (i > 0) {
                builder.append(" ");
            }
            PointF point = points[i];
            if (point == null) {
                builder.append("null");
            } else {
                builder.append(i).append(":").append(point.x).append(",").append(point.y);
            }
        }
        return builder.append("]").toString();
    }

    /**
     * Prints width x height, or "null" or "recycled", so a message never touches a recycled
     * bitmap.
     */
    private String formatBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return "null";
        }
        if (bitmap.isRecycled()) {
            return "recycled";
        }
        return bitmap.getWidth() + "x" + bitmap.getHeight();
    }

    private void logStampState(String stage) {
    }

    /**
     * Only the first call of a rotation does anything. It snapshots the area, both vertex arrays
     * and the currently shown bitmap with a copy of its rect. The preview rotates this fixed
     * image, and cancel can restore this geometry.
     */
    private void beginRotatePreview() {
        if (isRotatePreviewing) {
            return;
        }
        isRotatePreviewing = true;
        rotatePreviewDeltaAngle = 0f;
        rotatePreviewStartArea.set(area);
        copyPointArray(verticesArr, rotatePreviewStartVertices);
        copyPointArray(ptArr, rotatePreviewStartPdfVertices);
        rotatePreviewBitmap = getStableAppearanceBitmap();
        Rect stableRect = getStableAppearanceRect(rotatePreviewBitmap);
        rotatePreviewBitmapRect = stableRect == null ? null : new Rect(stableRect);
    }

    /**
     * Puts back the geometry from rotation start. It clears the pending vertices and source rect
     * so that a later commit cannot write the preview, and it takes the rotation from the
     * annotation again when the annotation is valid.
     */
    private void restoreRotatePreviewSnapshot() {
        if (!isRotatePreviewing) {
            return;
        }
        area.set(rotatePreviewStartArea);
        copyPointArray(rotatePreviewStartVertices, verticesArr);
        copyPointArray(rotatePreviewStartPdfVertices, ptArr);
        currentVerticesArr = null;
        currentRotation = pdfAnnotation != null && pdfAnnotation.isValid()
                ? pdfAnnotation.getRotation()
                : currentRotation;
        totalAddAngle = currentRotation;
        setCurrentSourceRect(null);
    }

    /**
     * Drops references only; the preview bitmap is shared with lastApperence or apperence and must
     * not be recycled here.
     */
    private void clearRotatePreviewState() {
        isRotatePreviewing = false;
        rotatePreviewDeltaAngle = 0f;
        rotatePreviewBitmap = null;
        rotatePreviewBitmapRect = null;
    }

    /**
     * Glide.clear cancels the in-flight load. The context comes from pageView, or from readerView
     * as a fallback; without either, the target is only forgotten, and the generation check
     * discards its result.
     */
    private void clearNormalAppearanceTarget() {
        if (normalAppearanceTarget != null) {
            View view = pageView != null ? pageView : readerView;
            Context context = view != null ? view.getContext() : null;
            if (context != null) {
                Glide.with(context).clear(normalAppearanceTarget);
            }
        }
        normalAppearanceTarget = null;
    }

    /**
     * Bumping the generation first makes any result still in flight stale, even if clearing the
     * target fails for lack of a context.
     */
    private void invalidateNormalAppearanceRequests() {
        normalAppearanceGeneration++;
        clearNormalAppearanceTarget();
    }

    /**
     * Starts a fresh appearance render for requestRect in pixels. Memory and disk caches are
     * skipped and the task is the signature, so each call really re-renders. Non-positive rects
     * and a missing context return without a request.
     */
    private void requestNormalAppearance(@Nullable Context context, @Nullable RectF requestRect) {
        if (context == null || requestRect == null || requestRect.width() <= 0 || requestRect.height() <= 0) {
            return;
        }
        if (isImageStampAnnotation()) {
            logDebug("requestNormalAppearance requestRect=" + formatRect(requestRect));
            logStampState("requestNormalAppearance.state");
        }
        // The generation is captured in a final local, so the callbacks can tell whether a newer
        // request or an invalidation came after this one.
        final int currentGeneration = ++normalAppearanceGeneration;
        clearNormalAppearanceTarget();
        tmpGetApRect.set(requestRect);
        AnnotationAppearanceTask task = new AnnotationAppearanceTask(context, pdfAnnotation, requestRect, appearanceType);
        // Target size is at least 1x1 pixel: a 0.6-pixel-wide rect passes the guard above but
        // truncates to 0, which max(1, ...) raises to 1.
        normalAppearanceTarget = new CustomTarget<Bitmap>(
                Math.max(1, Math.abs((int) requestRect.width())),
                Math.max(1, Math.abs((int) requestRect.height()))
        ) {
            @Override
            public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                // Results of superseded requests are ignored.
                if (currentGeneration != normalAppearanceGeneration || isDetached) {
                    // A stale or detached result is ignored, so a slow render cannot replace a
                    // newer appearance.
                    return;
                }
                // The result is routed by rotate state: a preview may adopt it, the normal path
                // stores it, and while a rotation is committing it is dropped because the commit
                // uses its own target.
                normalAppearanceTarget = null;
                if (isRotatePreviewing && !isRotateCommitting) {
                    handleRotatePreviewAppearanceReady(resource);
                } else if (!isRotatePreviewing && !isRotateCommitting) {
                    handleNormalAppearanceReady(resource);
                }
            }

            @Override
            public void onLoadCleared(@Nullable Drawable placeholder) {
            }

            @Override
            public void onLoadFailed(@Nullable Drawable errorDrawable) {
                if (currentGeneration != normalAppearanceGeneration || isDetached) {
                    return;
                }
                // Failure only forgets the target reference; the current bitmap stays in use and
                // nothing is retried here.
                normalAppearanceTarget = null;
                if (!isRotatePreviewing) {
                    boolean rotateCommitting = isRotateCommitting;
                }
            }
        };
        // The task acts both as the model to load and as the cache signature, and HIGH priority
        // puts it ahead of other queued loads.
        Glide.with(context)
                .asBitmap()
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .signature(task)
                .priority(Priority.HIGH)
                .load(task)
                .into(normalAppearanceTarget);
    }

    /**
     * Stores the result as apperence and clears isDirty, so onDraw stops requesting because of a
     * pending change. The next draw on the update path copies it into lastApperence.
     */
    private void handleNormalAppearanceReady(@NonNull Bitmap resource) {
        apperence = resource;
        if (apperence != null && !apperence.isRecycled()) {
            apperence.prepareToDraw();
        }
        isDirty = false;
        if (isImageStampAnnotation()) {
            logDebug("handleNormalAppearanceReady bitmap=" + formatBitmap(resource));
            logStampState("handleNormalAppearanceReady.state");
        }

        if (pageView != null) {
            pageView.invalidate();
        }
    }

    /**
     * The new bitmap becomes the preview image only when no live preview image exists. Otherwise
     * the snapshot taken at rotation start keeps being shown while the drag goes on.
     */
    private void handleRotatePreviewAppearanceReady(@NonNull Bitmap resource) {
        apperence = resource;
        if (apperence != null && !apperence.isRecycled()) {
            apperence.prepareToDraw();
            if (rotatePreviewBitmap == null || rotatePreviewBitmap.isRecycled()) {
                rotatePreviewBitmap = apperence;
                rotatePreviewBitmapRect = new Rect(0, 0, apperence.getWidth(), apperence.getHeight());
            }
        }
        isDirty = false;

        if (pageView != null) {
            pageView.invalidate();
        }
    }

    /**
     * For a page rotated 90 or 270 degrees the canvas is rotated before drawing, so width and
     * height swap: a 200x100 destination becomes a 100x200 target.
     */
    private void configureTmpApDestRect(RectF sourceDestRect, RectF targetTmpRect) {
        if (rotation == 90 || rotation == 270) {
            targetTmpRect.set(0, 0, sourceDestRect.height(), sourceDestRect.width());
        } else {
            targetTmpRect.set(0, 0, sourceDestRect.width(), sourceDestRect.height());
        }
    }

    /**
     * Moves the canvas origin to the corner that becomes the bitmap's top-left after rotation,
     * then draws into the origin-based rect. At 90 degrees the origin is the top-right corner: the
     * bitmap's x axis runs down the right edge and its y axis runs left.
     */
    private void drawAppearanceWithPageRotation(Canvas canvas, Bitmap bitmap, Rect bitmapRect, RectF destRect, RectF tmpDestRect) {
        if (bitmap == null || bitmap.isRecycled() || bitmapRect == null) {
            return;
        }
        canvas.save();
        // Each case chooses the destination corner that Canvas.rotate(rotation) maps the bitmap
        // origin onto; for example 180 starts from the bottom-right corner and draws up and to the
        // left.
        switch (rotation) {
            case 90:
                canvas.translate(destRect.right, destRect.top);
                break;
            case 180:
                canvas.translate(destRect.right, destRect.bottom);
                break;
            case 270:
                canvas.translate(destRect.left, destRect.bottom);
                break;
            default:
                canvas.translate(destRect.left, destRect.top);
                break;
        }
        canvas.rotate(rotation);
        canvas.drawBitmap(bitmap, bitmapRect, tmpDestRect, bitmapPaint);
        canvas.restore();
    }

    /**
     * Draws while a rotation is previewing or committing. The bitmap from rotation start is drawn
     * in the start rect, turned about the start center by the preview delta, and the live frame
     * and handles are drawn on top.
     */
    private void drawRotateInteractionPreview(Context context, Canvas canvas, float scale) {
        apDestRect.set(area.left * scale, area.top * scale, area.right * scale, area.bottom * scale);
        configureTmpApDestRect(apDestRect, tmpApDestRect);

        // Called on every such draw; the one-shot pendingRotateAppearanceReload flag limits it to
        // a single committed-appearance request per rotation.
        if (isRotateCommitting) {
            requestRotateCommitAppearance(context, scale);
        }

        // Prefers the snapshot bitmap; a stable bitmap is the fallback only when the snapshot has
        // been recycled or was never set.
        Bitmap bitmap = rotatePreviewBitmap != null && !rotatePreviewBitmap.isRecycled()
                ? rotatePreviewBitmap
                : getStableAppearanceBitmap();
        Rect bitmapRect = rotatePreviewBitmapRect != null ? rotatePreviewBitmapRect : getStableAppearanceRect(bitmap);
        // With nothing to draw, or with no start rect, only the frame and handles are shown.
        if (bitmap == null || bitmapRect == null || rotatePreviewStartArea.isEmpty()) {
            drawFocusedStampControls(canvas, scale);
            return;
        }

        // The start rect is scaled by the current zoom, so the preview follows zoom changes during
        // the drag.
        RectF startDest = new RectF(
                rotatePreviewStartArea.left * scale,
                rotatePreviewStartArea.top * scale,
                rotatePreviewStartArea.right * scale,
                rotatePreviewStartArea.bottom * scale
        );
        RectF startTmpDest = new RectF();
        configureTmpApDestRect(startDest, startTmpDest);
        canvas.save();
        // A positive PDF angle is counterclockwise on screen because PDF y points up; Canvas
        // expresses counterclockwise as a negative angle, hence the minus.
        canvas.rotate(-rotatePreviewDeltaAngle, rotatePreviewStartArea.centerX() * scale, rotatePreviewStartArea.centerY() * scale);
        drawAppearanceWithPageRotation(canvas, bitmap, bitmapRect, startDest, startTmpDest);
        canvas.restore();
        drawFocusedStampControls(canvas, scale);
    }

    /**
     * Half the side of the rotate handle's box in zoomed pixels; 40 gives an 80x80 hit and draw
     * area.
     */
    private int rotateIconW = 40;

    /**
     * Gap in zoomed pixels between the anchor edge midpoint and the handle center.
     */
    int distance = 100;

    /**
     * Handle center from the last layout; together with rCentery it is the end point of the
     * connector line.
     */
    private float rCenterx = 0;
    private float rCentery = 0;
    /**
     * Handle box from the last draw; handleRotateDown hit-tests against it.
     */
    private RectF rotateBitmapRect = new RectF();
    /**
     * Set only after the handle has moved past the slop; a plain press sets isRotateHandlePressed
     * alone.
     */
    private boolean isRotating = false;
    /**
     * The handle is drawn and hit-tested only while this is true; every ACTION_UP and every rotate
     * commit turns it off.
     */
    private boolean enableRotate = false;

    /**
     * Corner hit boxes reaching TOUCHBOUNDS on each side of the zoomed vertices. They are rebuilt
     * on each focused draw and read by findTouchedCornerIndex.
     */
    RectF verticeNode0 = new RectF();
    RectF verticeNode1 = new RectF();
    RectF verticeNode2 = new RectF();
    RectF verticeNode3 = new RectF();

    /**
     * Handle icon, decoded lazily by setEnableRotate and kept afterwards.
     */
    Bitmap rotateBitmap = null;

    /** Last anchor edge used for rotate handle placement. */
    private String rotateHandleAnchorEdge = "top";
    /** Anchor edge label locked while rotating. */
    private String lockedRotateHandleAnchorEdge = null;
    /**
     * Edge index fixed on rotate-down; while rotating, computeRotateHandleLayout uses it so the
     * handle does not jump to another edge in the middle of a drag.
     */
    private int lockedRotateHandleEdgeIndex = -1;
    /** Last edge index calculated during layout/rotation. */
    private int currentRotateHandleEdgeIndex = -1;

    /**
     * Placement of the rotate handle relative to the edge it is anchored to.
     */
    private static final class RotateHandleLayout {
        /**
         * anchorCenter is the edge midpoint where the connector line starts, handleBounds is the
         * handle box, and anchorEdgeIndex i names the edge running from vertex i to vertex i+1.
         */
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

    /**
     * Mirrors the focused-frame drawing in onDraw for the rotate preview. It scales the vertices
     * by the zoom, rebuilds the hit boxes, outlines the rotated quad instead of the bounding rect,
     * and places the rotate handle.
     */
    private void drawFocusedStampControls(Canvas canvas, float scale) {
        if (isFocused() && verticesArr != null && verticesArr.length == 4) {
            for (int i = 0; i < 4; i++) {
                // A missing vertex stops the frame before any drawing; entries already scaled in
                // this pass keep their new values.
                if (verticesArr[i] == null) {
                    return;
                }
                if (focusVerticesArr[i] == null) {
                    focusVerticesArr[i] = new PointF();
                }
                focusVerticesArr[i].x =  verticesArr[i].x * scale;
                focusVerticesArr[i].y =  verticesArr[i].y * scale;
            }
            // The axis-aligned rect and corner nodes are refreshed too, so hit areas shared with
            // the base class stay in step with the rotated quad.
            TMathUtils.scaleRectF(area, focusedDrawRect,scale);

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

            // The node centers lie TOUCHBOUNDS/2 outside the scaled area, so this rect is the area
            // grown by TOUCHBOUNDS/2 on every side.
            focusedDrawRect.set(left_top_node.centerX(),
                    left_top_node.centerY(), right_bottom_node.centerX(),
                    right_bottom_node.centerY());

            // Each corner hit box is a square of 2*TOUCHBOUNDS centered on the zoomed vertex.
            verticeNode0.set(focusVerticesArr[0].x - TOUCHBOUNDS, focusVerticesArr[0].y - TOUCHBOUNDS, focusVerticesArr[0].x + TOUCHBOUNDS,
                    focusVerticesArr[0].y + TOUCHBOUNDS);

            verticeNode1.set(focusVerticesArr[1].x - TOUCHBOUNDS, focusVerticesArr[1].y - TOUCHBOUNDS, focusVerticesArr[1].x + TOUCHBOUNDS,
                    focusVerticesArr[1].y + TOUCHBOUNDS);

            verticeNode2.set(focusVerticesArr[2].x - TOUCHBOUNDS, focusVerticesArr[2].y - TOUCHBOUNDS, focusVerticesArr[2].x + TOUCHBOUNDS,
                    focusVerticesArr[2].y + TOUCHBOUNDS);

            verticeNode3.set(focusVerticesArr[3].x - TOUCHBOUNDS, focusVerticesArr[3].y - TOUCHBOUNDS, focusVerticesArr[3].x + TOUCHBOUNDS,
                    focusVerticesArr[3].y + TOUCHBOUNDS);

            // Outlines the quad edge by edge in vertex order, closing 3 back to 0, so the frame
            // follows the stamp's rotation.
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
            // The layout is computed even when rotation is disabled, so the anchor edge and handle
            // box stay current for the next rotate-down.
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

            if (enableRotate && rotateBitmap != null) {
                canvas.drawLine(focusedX, focusedY, rCenterx, rCentery, nodePaint);
                canvas.drawBitmap(rotateBitmap, null, rotateBitmapRect, null);
            }
        }
    }

    /**
     * Euclidean distance between two points in the same coordinate space.
     */
    private float getDistance(PointF pointO, PointF pointT) {
        float x = pointO.x - pointT.x;
        float y = pointO.y - pointT.y;
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Arguments to atan2 are (dx, dy) measured from the touch to the center, giving the angle from
     * straight up. Above the center gives 0, left gives 90, right gives -90 folded to 270, so the
     * angle grows as the finger moves counterclockwise on screen.
     */
    private float computeRotationTouchAngle(float touchX, float touchY, PointF rotationCenter) {
        float value = (float) Math.toDegrees(Math.atan2(rotationCenter.x - touchX, rotationCenter.y - touchY));
        if (value < 0) {
            value += 360F;
        }
        return value;
    }

    /**
     * Folds a difference into (-180, 180], so crossing the 0/360 seam stays continuous: 350 minus
     * 10 is 340, which becomes -20.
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

    /**
     * Works on the zoomed focus vertices. The default anchor is the midpoint of vertices 3 and 0,
     * the source rect's top edge; if the handle there would leave the page, the opposite edge 1-2
     * is used. During a drag a locked edge overrides both choices.
     */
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
        // Index 3 refers to edgeCenters[3], the midpoint of vertices 3 and 0, the same point as
        // topEdgeCenter, so the index and the point agree.
        int anchorEdgeIndex = 3;
        String anchorEdgeLabel = "logical-ab-edge-" + anchorEdgeIndex;
        PointF anchorEdgeCenter = topEdgeCenter;
        float pageLeft = 0f;
        float pageTop = 0f;
        // Page bounds are in zoomed pixels, starting at the page view's origin, to match the
        // zoomed vertices.
        float pageRight = Math.abs(readerView.getPageNoZoomSize(pageView.getPageNum()).width()) * scale;
        float pageBottom = Math.abs(readerView.getPageNoZoomSize(pageView.getPageNum()).height()) * scale;

        // Only the default edge is tested; the opposite edge is taken without a bounds test of its
        // own.
        PointF topHandleCenter = buildRotateHandleCenter(topEdgeCenter, rotateCenter);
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
            // The lock applies only while rotating and with an index in range, so a stale lock
            // from an earlier gesture cannot take effect after release.
            anchorEdgeIndex = lockedRotateHandleEdgeIndex;
            anchorEdgeLabel = lockedRotateHandleAnchorEdge + "-locked";
            anchorEdgeCenter = edgeCenters[anchorEdgeIndex];
        }

        PointF rotateHandleCenter = buildRotateHandleCenter(anchorEdgeCenter, rotateCenter);
        // Tags the label when the handle sits exactly distance straight above the anchor, the
        // position the zero-length fallback returns. Only the label changes.
        if (Math.abs(rotateHandleCenter.x - anchorEdgeCenter.x) < 0.001F
            && Math.abs(rotateHandleCenter.y - (anchorEdgeCenter.y - distance)) < 0.001F) {
            anchorEdgeLabel = anchorEdgeLabel + "-fallback";
        }

        // Square handle box of side 2*rotateIconW around the handle center.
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

    /**
     * True only for exactly four non-null points. Commit and sync paths check this before indexing
     * 0..3.
     */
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
        // Pushes the handle outward along the line from the center through the edge midpoint:
        // anchor (100,50) with center (100,100) gives direction (0,-1) and a handle at (100,-50)
        // when distance is 100.
        float directionX = anchorEdgeCenter.x - rotateCenter.x;
        float directionY = anchorEdgeCenter.y - rotateCenter.y;
        float directionLength = (float) Math.hypot(directionX, directionY);
        // When the stamp has collapsed so that its center meets the edge midpoint, there is no
        // direction, and the handle is placed straight up.
        if (directionLength > 0.001F) {
            return new PointF(
                anchorEdgeCenter.x + (directionX / directionLength) * distance,
                anchorEdgeCenter.y + (directionY / directionLength) * distance
            );
        }
        return new PointF(anchorEdgeCenter.x, anchorEdgeCenter.y - distance);
    }

    /**
     * The whole handle box must fit, not just its center: with pageRight 500, a center x of 470
     * fails because 470 + 40 = 510.
     */
    private boolean isRotateHandleWithinPageBounds(
        PointF rotateHandleCenter,
        float pageLeft,
        float pageTop,
        float pageRight,
        float pageBottom
    ) {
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

        // Bounds are in unzoomed view coordinates starting at 0,0; points exactly on the page edge
        // count as inside.
        float pageLeft = 0f;
        float pageTop = 0f;
        float pageRight = Math.abs(pageNoZoomRect.width());
        float pageBottom = Math.abs(pageNoZoomRect.height());
        return (vertex.x >= pageLeft)
            && (vertex.x <= pageRight)
            && (vertex.y >= pageTop)
            && (vertex.y <= pageBottom);
    }

    /** Return whether all 4 corners stay inside the page rect. */
    private boolean areScreenVerticesWithinPageBounds(PointF[] vertices, RectF pageNoZoomRect) {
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
        // Strict less-than keeps the lower index when two vertices are equally far away.
        int nearestIndex = -1;
        float nearestDistance2 = Float.MAX_VALUE;
        for (int i = 0; i < pdfVertices.length; i++) {
            PointF vertex = pdfVertices[i];
            if (vertex == null) {
                continue;
            }
            // convertPointFromPage applies the current zoom, so the target point must be in zoomed
            // touch coordinates as well.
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
        return !isTextStampAnnotation() && !isImageStampAnnotation();
    }

    /**
     * Normalizes stamp rotation for in-view vertex math.
     *
     * <p>Returns 0 when no live vertices exist yet, a source rect is set and the rotation
     * equals the base appearance rotation; otherwise the rotation in [0, 360).
     */
    private int getNormalizedStampRotationForAp() {
        // Java's % keeps the sign: -90 % 360 is -90, which the next step turns into 270.
        int normalizedRotation = pdfAnnotation.getRotation() % 360;
        if (normalizedRotation < 0) {
            normalizedRotation += 360;
        }

        // A negative base means no base appearance rotation is known, and no comparison is made.
        int baseNormalizedRotation = pdfAnnotation.getStampBaseApRotationDegrees();
        if (baseNormalizedRotation >= 0) {
            baseNormalizedRotation %= 360;
            if (baseNormalizedRotation < 0) {
                baseNormalizedRotation += 360;
            }

            // Zero is returned only when no pending vertices exist, a pending source rect exists
            // and the rotations match; for example rotation 90 with base 90 persists an unrotated
            // quad.
            if (currentVerticesArr == null && currentSourceRect != null && normalizedRotation == baseNormalizedRotation) {
                return 0;
            }
        }
        return normalizedRotation;
    }

    /** Determines which stamp corner handle contains the touch point, or -1. */
    private int findTouchedCornerIndex(float touchOriginX, float touchOriginY) {
        // Reads the hit boxes built by the last focused draw; before such a draw they are empty
        // rects and match nothing.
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
            // The touch must lie inside a hit box, and among several hits the vertex nearest to
            // the touch wins.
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
        // Mirrors updateStampScreenVerticesFromPdf: at page rotation 270, screen vertex 2 comes
        // from PDF vertex (2+3)%4 = 1.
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
        // Unlike getNormalizedStampRotationForAp, this returns 0 whenever the rotation equals a
        // known base rotation, whatever the pending state.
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
            // A stamp whose rotation is already baked into its base appearance is treated as
            // unrotated for source-rect math.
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
        // The pivot is the centroid of the four points; see StampGeometry for the inverse
        // rotation.
        return StampGeometry.buildSourceRectFromPdfVertices(
                pdfPt0, pdfPt1, pdfPt2, pdfPt3, normalizedRotation);
    }

    /** Centralized guard for operations that dereference core annotation objects. */
    private boolean hasValidAnnotationContext() {
        // Checked before background and commit work, because each of these references is
        // dereferenced right after it.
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
        // Runs at the start of every touch event, so scale and rotate baselines always have a
        // source rect; a 0.5-point-wide source rect is replaced by the annotation rect.
        RectF sourceRect = pdfAnnotation.getSourceRect();
        if (sourceRect == null
            || Math.abs(sourceRect.width()) < 1f
            || Math.abs(sourceRect.height()) < 1f) {
            pdfAnnotation.setSourceRect(pdfAnnotation.getRect());
        }
    }
    /**
     * True from a press on the rotate handle until up or cancel, including the time before the
     * slop is passed.
     */
    private boolean isRotateHandlePressed = false;

    /**
     * Rotation pivot in zoomed touch coordinates: the projected center of the resolved source
     * rect.
     */
    PointF center = new PointF();

    /**
     * Move deltas from the drag helper summed per edge in unzoomed view units. They are applied to
     * the source rect on ACTION_UP and reset by every scale step and commit.
     */
    RectF offSourceRect = new RectF(0,0,0,0);

    // 旋转按钮拖拽时的起始角度
    float downRotateTouchAngle = 0f;
    // 盖章注释的起始角度
    float downRotateAnnotationAngle = 0f;

    /**
     * When false, onDraw reuses the cached destination rect and last bitmap instead of recomputing
     * them and requesting a new render.
     */
    boolean onDrawUpdateAp = true;
    /**
     * ACTION_UP sets this so the next draw recomputes the destination and may request a render;
     * down and move clear it.
     */
    boolean isScale = true;
    /**
     * One-shot flag from rotate-up, consumed by the first committed-appearance request.
     */
    boolean pendingRotateAppearanceReload = false;
    /**
     * Increases on every commit start, abort, cancel and destroy, so commit-appearance callbacks
     * from earlier commits return without effect.
     */
    int rotateAppearanceGeneration = 0;

    /**
     * Same fallback as ensureSourceRectInitialized, without writing anything to the annotation.
     */
    private RectF getResolvedSourceRect() {
        RectF sourceRect = super.pdfAnnotation.getSourceRect();
        if (sourceRect == null || Math.abs(sourceRect.width()) < 1f || Math.abs(sourceRect.height()) < 1f) {
            sourceRect = super.pdfAnnotation.getRect();
        }
        return sourceRect;
    }

    /**
     * Releases the handle edge lock, so the next layout chooses the edge by the page-bounds rule
     * again.
     */
    private void clearRotateHandleLock() {
        lockedRotateHandleAnchorEdge = null;
        lockedRotateHandleEdgeIndex = -1;
    }

    /**
     * Clears both gesture flags and the edge lock but leaves preview and commit state alone.
     */
    private void resetRotateInteraction() {
        isRotating = false;
        isRotateHandlePressed = false;
        clearRotateHandleLock();
    }

    /**
     * Returns false unless the rotate handle is enabled and pressed. It records the baseline:
     * annotation angle, pivot, normalized start rotation, touch angle and the start quad.
     * isRotating stays false until tryActivateRotateGesture sees enough movement.
     */
    private boolean handleRotateDown(MotionEvent motionEvent) {
        if (!enableRotate || rotateBitmapRect == null || !rotateBitmapRect.contains(motionEvent.getX(), motionEvent.getY())) {
            return false;
        }

        isRotateHandlePressed = true;
        isRotating = false;
        // Locks the edge the handle was drawn on at press time, so a drag that crosses the page
        // bound keeps the handle under the finger.
        lockedRotateHandleAnchorEdge = rotateHandleAnchorEdge;
        lockedRotateHandleEdgeIndex = currentRotateHandleEdgeIndex;
        super.oldRawX = motionEvent.getRawX();
        super.oldRawY = motionEvent.getRawY();
        // Every later touch angle is compared with this down-time baseline, which avoids drift
        // from summing small steps.
        totalAddAngle = super.pdfAnnotation.getRotation();
        RectF sourceRect = getResolvedSourceRect();
        center = convertPointFromPage(sourceRect.centerX(), sourceRect.centerY());
        // Zero when the rotation equals the base appearance rotation; move steps add their deltas
        // to this value.
        downRotateAnnotationAngle = getNormalizedStampRotationForSourceRect();
        downRotateTouchAngle = computeRotationTouchAngle(motionEvent.getX(), motionEvent.getY(), center);
        // Rebuilds ptArr from the source rect at the start angle, so the quad that moves rotate
        // matches the one written on commit.
        ptArr = StampGeometry.buildRotatedVerticesFromSourceRect(sourceRect, (int) downRotateAnnotationAngle);
        logDebug("rotate.down source=" + formatRect(sourceRect)
                + " downRotation=" + downRotateAnnotationAngle
                + " annotRotation=" + super.pdfAnnotation.getRotation()
                + " touchAngle=" + downRotateTouchAngle
                + " center=" + center.x + "," + center.y
                + " vertices=" + formatPoints(ptArr));
        logStampState("rotate.down.state");
        return true;
    }

    /**
     * Starts the rotation only once the raw move reaches a 2-pixel radius: the squared distance is
     * compared with 4, so dx = 1, dy = 1 (squared sum 2) stays pending.
     */
    private boolean tryActivateRotateGesture(MotionEvent motionEvent) {
        float dx = motionEvent.getRawX() - super.oldRawX;
        float dy = motionEvent.getRawY() - super.oldRawY;
        if (dx * dx + dy * dy < 4f) {
            return false;
        }

        // The order matters: listening is switched off before the appearance is refreshed and the
        // preview snapshot is taken, so neither sees a change triggered by this gesture.
        this.isRotating = true;
        super.pdfAnnotation.disableListenAttrChanged(true);
        prepareImageAppearanceBaseForRotate();
        beginRotatePreview();
        return true;
    }

    /**
     * For image stamps, regenerates the annotation appearance before the preview snapshot is
     * taken; the result is only logged.
     */
    private void prepareImageAppearanceBaseForRotate() {
        if (!isImageStampAnnotation()) {
            return;
        }

        logStampState("rotate.prepareImageBase.beforeUpdateAp");
        // updateAp runs synchronously here, on the thread that delivers the touch event.
        boolean updated = super.pdfAnnotation.updateAp();
        logDebug("rotate.prepareImageBase.afterUpdateAp result=" + updated);
        logStampState("rotate.prepareImageBase.afterUpdateAp.state");
    }

    /**
     * Folds an angle into [0, 360): -30 becomes 330 and 370 becomes 10.
     */
    private float normalizeRotation(float angle) {
        while (angle < 0f) {
            angle += 360f;
        }
        while (angle >= 360f) {
            angle -= 360f;
        }
        return angle;
    }

    /**
     * area becomes the view-space bounding box of the quad, not the quad itself; the PDF bounds
     * are ordered y-up before conversion.
     */
    private void updateAreaFromPdfVertices(PointF[] pdfVertices, RectF pageSize) {
        RectF bounds = StampGeometry.buildBoundsFromVertices(pdfVertices);
        super.area = pdfPage.convertRectFromPage(readerView.isCropMode(), pageSize.width(), pageSize.height(), bounds);
    }

    /**
     * Applies one rotate step to ptArr and the view vertices, then rolls the step back if any
     * corner leaves the unzoomed page. On success it records the angle, pending vertices and
     * bounding area and clears the pending source rect.
     */
    private boolean updateRotatePreview(PointF[] rotatedPdfVertices, float totalRotation, RectF pageSize) {
        saveVerticesArr();
        savePtArr();
        ptArr = rotatedPdfVertices;
        updateStampScreenVerticesFromPdf(rotatedPdfVertices, pageSize);
        // Tests unzoomed view vertices against the unzoomed page size, so the limit does not
        // depend on zoom.
        if (!areScreenVerticesWithinPageBounds(verticesArr, pageSize)) {
            restoreVerticesArr();
            restorePtArr();
            if (pageView != null) {
                pageView.invalidate();
            }
            return false;
        }

        // The (int) cast truncates fractional degrees: 45.9 is stored as rotation 45.
        totalAddAngle = totalRotation;
        int rotation = (int) totalRotation;
        // The preview delta is measured from the start rotation, so the canvas turns the start
        // bitmap by exactly the amount the quad has rotated.
        rotatePreviewDeltaAngle = normalizeRotationDelta(rotation - downRotateAnnotationAngle);
        setCurrentRotation(rotation);
        // The vertices become the pending payload; clearing the source rect makes commits use
        // these vertices instead of rebuilding them from a rect.
        setCurrentVerticesArr(rotatedPdfVertices);
        updateAreaFromPdfVertices(rotatedPdfVertices, pageSize);
        setCurrentSourceRect(null);
        return true;
    }

    /**
     * 旋转模式下拖动旋转点，实时改变图章角度
     */
    private boolean handleRotateMove(MotionEvent motionEvent, RectF pageSize) {
        // Returns false when no rotate interaction is active, so the caller goes on to scale or
        // move handling.
        if (!isRotating && !isRotateHandlePressed) {
            return false;
        }

        // Below the slop the event is consumed, but nothing moves yet.
        if (!isRotating && !tryActivateRotateGesture(motionEvent)) {
            return true;
        }

        // Stops normal appearance refreshes on the next draws of this gesture.
        onDrawUpdateAp = false;

        // The total is rebuilt from the down baseline each time: a start of 30 degrees at touch
        // angle 10, with the finger now at 50, gives delta 40 and total 70.
        float deltaAngle = normalizeRotationDelta(computeRotationTouchAngle(motionEvent.getX(), motionEvent.getY(), center) - downRotateTouchAngle);
        float totalRotation = normalizeRotation(downRotateAnnotationAngle + deltaAngle);
        // Rotates the unrotated source rect by the absolute angle, rather than turning the
        // previous quad again, so rounding errors do not pile up.
        PointF[] rotatedVertices = StampGeometry.buildRotatedVerticesFromSourceRect(getResolvedSourceRect(), (int) totalRotation);
        // A rejected step keeps the last accepted quad on screen.
        if (!updateRotatePreview(rotatedVertices, totalRotation, pageSize)) {
            return true;
        }

        if (pageView != null) {
            pageView.invalidate();
        }
        return true;
    }

    /**
     * Returns false if no rotation was in progress. A tap on the handle only releases it; a drag
     * commits the rotation through applyRotateTransform and a commit-appearance request, or throws
     * the preview away when vertices or context are invalid.
     */
    private boolean handleRotateUp(RectF pageSize) {
        if (!isRotateHandlePressed && !isRotating) {
            return false;
        }

        // Pressed without moving past the slop: nothing changed, so only the press and the edge
        // lock are released.
        if (isRotateHandlePressed && !isRotating) {
            isRotateHandlePressed = false;
            clearRotateHandleLock();
            if (pageView != null) {
                pageView.invalidate();
            }
            return true;
        }

        ((CPDFStampAnnotation) super.pdfAnnotation).setShouldUpdateAp(true);

        // Without a usable quad the annotation is left unchanged and the preview geometry is
        // restored.
        if (!hasValidRotateVertices(ptArr)) {
            super.pdfAnnotation.enableListenAttrChanged();
            restoreRotatePreviewSnapshot();
            clearRotatePreviewState();
            resetRotateInteraction();
            if (pageView != null) {
                pageView.invalidate();
            }
            return true;
        }

        // Pending rotation, vertices and area are set before the context check, so the commit
        // below sees the final geometry.
        setCurrentRotation((int) totalAddAngle);
        setCurrentVerticesArr(ptArr);
        updateAreaFromPdfVertices(ptArr, pageSize);
        resetRotateInteraction();
        setCurrentSourceRect(null);
        // Hides the rotate handle once a rotation has ended.
        setEnableRotate(false);
        // Without a valid page or annotation nothing can be written, so the preview is discarded
        // and the start geometry restored.
        if (!hasValidAnnotationContext()) {
            isRotateCommitting = false;
            pendingRotateAppearanceReload = false;
            rotateAppearanceGeneration++;
            clearRotateCommitAppearanceTarget();
            restoreRotatePreviewSnapshot();
            clearRotatePreviewState();
            if (pageView != null) {
                pageView.invalidate();
            }
            showContextMenu(readerView, pageView, super.area);
            dismissMagnifierWindow();
            return true;
        }

        // Stale normal renders are invalidated first, so none of them can replace the bitmap while
        // the commit is running.
        invalidateNormalAppearanceRequests();
        isRotateCommitting = true;
        pendingRotateAppearanceReload = true;
        rotateAppearanceGeneration++;
        clearRotateCommitAppearanceTarget();
        logDebug("rotate.up.commitRequest rotation=" + currentRotation
                + " area=" + formatRect(area)
                + " vertices=" + formatPoints(ptArr)
                + " isImage=" + isImageStampAnnotation()
                + " unknownImage=" + isUnknownStampWithImageAppearance());
        logStampState("rotate.up.beforeCommit");
        // Writes rect, rotation and vertices and regenerates the appearance synchronously; the
        // draw that follows then requests the committed bitmap.
        applyRotateTransform(true);
        // The invalidate leads to onDraw, which calls requestRotateCommitAppearance; without a
        // page view no draw would come, so the commit state is reset at once.
        if (pageView != null) {
            pageView.invalidate();
        } else {
            isRotateCommitting = false;
            pendingRotateAppearanceReload = false;
            rotateAppearanceGeneration++;
            clearRotatePreviewState();
        }
        showContextMenu(readerView, pageView, super.area);
        dismissMagnifierWindow();
        return true;
    }

    /**
     * Switches listening back on only if a rotation had actually started, then aborts any commit
     * and restores the start geometry.
     */
    private void handleRotateCancel() {
        if (isRotating) {
            super.pdfAnnotation.enableListenAttrChanged();
        }
        isRotateCommitting = false;
        pendingRotateAppearanceReload = false;
        rotateAppearanceGeneration++;
        clearRotateCommitAppearanceTarget();
        restoreRotatePreviewSnapshot();
        clearRotatePreviewState();
        resetRotateInteraction();
    }

    /**
     * Converts the current view quad to PDF space, takes its y-up bounding box as the new area,
     * and derives a pending source rect from the quad.
     */
    private void updateScale(MotionEvent motionEvent) {
        RectF pageSize = readerView.getPageNoZoomSize(pageView.getPageNum());
        PointF leftTopPt = pdfPage.convertPointToPage(readerView.isCropMode(), pageSize.width(), pageSize.height(), verticesArr[0]);
        PointF rightTopPt = pdfPage.convertPointToPage(readerView.isCropMode(), pageSize.width(), pageSize.height(), verticesArr[1]);
        PointF rightBottomPt = pdfPage.convertPointToPage(readerView.isCropMode(), pageSize.width(), pageSize.height(), verticesArr[2]);
        PointF leftBottomPt = pdfPage.convertPointToPage(readerView.isCropMode(), pageSize.width(), pageSize.height(), verticesArr[3]);

        RectF rectF = new RectF();
        rectF.left = Math.min(Math.min(leftTopPt.x, rightTopPt.x), Math.min(rightBottomPt.x, leftBottomPt.x));
        rectF.right = Math.max(Math.max(leftTopPt.x, rightTopPt.x), Math.max(rightBottomPt.x, leftBottomPt.x));
        // PDF y points up, so top takes the largest y and bottom the smallest.
        rectF.top = Math.max(Math.max(leftTopPt.y, rightTopPt.y), Math.max(rightBottomPt.y, leftBottomPt.y));
        rectF.bottom = Math.min(Math.min(leftTopPt.y, rightTopPt.y), Math.min(rightBottomPt.y, leftBottomPt.y));
        super.area = new RectF(rectF.left, rectF.top, rectF.right, rectF.bottom);

        //convert 为view坐标系的area
        super.area = pdfPage.convertRectFromPage(readerView.isCropMode(), pageSize.width(), pageSize.height(), super.area);

        // The source rect comes from the quad at the normalized rotation, and pending vertices are
        // cleared so the commit rebuilds them from the rect.
        setCurrentSourceRect(buildSourceRectFromPdfVertices(leftTopPt, rightTopPt, rightBottomPt, leftBottomPt, getNormalizedStampRotationForSourceRect()));
        setCurrentVerticesArr(null);
        updateAnnotScaleMoveAttr();

        // Resets the raw baseline and the pending move, so later offsets count from this point.
        super.oldRawX = motionEvent.getRawX();
        super.oldRawY = motionEvent.getRawY();
        offSourceRect.set(0, 0, 0, 0);
    }

    /**
     * Uses the zoomed focus vertices, the same space as touch coordinates.
     */
    private boolean containsFocusedStamp(float x, float y) {
        return StampGeometry.containsPointInPolygon(focusVerticesArr, x, y);
    }

    /**
     * A drift below half a unit on every edge counts as a tap: a total offset of 0.3 commits
     * nothing.
     */
    private boolean hasPendingMoveOffset() {
        return Math.abs(offSourceRect.left) > 0.5f
                || Math.abs(offSourceRect.top) > 0.5f
                || Math.abs(offSourceRect.right) > 0.5f
                || Math.abs(offSourceRect.bottom) > 0.5f;
    }

    /**
     * Clears pending geometry so a later commit cannot write a stale preview. It also turns off
     * both refresh flags, so the next draw reuses the cached destination and bitmap instead of
     * requesting a new render.
     */
    private void finishNoOpTapSelection() {
        onDrawUpdateAp = false;
        isScale = false;
        offSourceRect.set(0, 0, 0, 0);
        setCurrentSourceRect(null);
        setCurrentVerticesArr(null);
        if (pageView != null) {
            pageView.invalidate();
        }
    }

    /**
     * The quad is tested first; the bounding rect counts only when no four-point quad exists,
     * because the corners of a rotated stamp's bounds lie outside the stamp.
     */
    private boolean containsStamp(float x, float y) {
        if (StampGeometry.containsPointInPolygon(verticesArr, x, y)) {
            return true;
        }

        // Fall back to the bounds only when there is no four-point quad;
        // with a quad, taps outside it are rejected.
        return area != null
                && area.contains(x, y)
                && (verticesArr == null || verticesArr.length != 4);
    }

    /**
     * Converts PDF vertices into unzoomed view vertices. The order is shifted by the page rotation
     * so that screen vertex i comes from PDF vertex screenIndexToPdfIndex(i); at 90 degrees,
     * screen 0 comes from PDF 1. Arrays that are not four long are ignored.
     */
    private void updateStampScreenVerticesFromPdf(PointF[] pdfVertices, RectF pageSize) {
        if (pdfVertices == null || pdfVertices.length != 4) {
            return;
        }

        if (verticesArr == null || verticesArr.length != 4) {
            verticesArr = new PointF[4];
        }

        for (int i = 0; i < 4; i++) {
            if (verticesArr[i] == null) {
                verticesArr[i] = new PointF();
            }
        }

        // Each branch assigns new point objects, so earlier references to verticesArr elements no
        // longer see these updates.
        if (pdfPage.getRotation() == 90) {
            verticesArr[0] = pdfPage.convertPointFromPage(readerView.isCropMode(), pageSize.width(), pageSize.height(), pdfVertices[1]);
            verticesArr[1] = pdfPage.convertPointFromPage(readerView.isCropMode(), pageSize.width(), pageSize.height(), pdfVertices[2]);
            verticesArr[2] = pdfPage.convertPointFromPage(readerView.isCropMode(), pageSize.width(), pageSize.height(), pdfVertices[3]);
            verticesArr[3] = pdfPage.convertPointFromPage(readerView.isCropMode(), pageSize.width(), pageSize.height(), pdfVertices[0]);
        } else if (pdfPage.getRotation() == 180) {
            verticesArr[0] = pdfPage.convertPointFromPage(readerView.isCropMode(), pageSize.width(), pageSize.height(), pdfVertices[2]);
            verticesArr[1] = pdfPage.convertPointFromPage(readerView.isCropMode(), pageSize.width(), pageSize.height(), pdfVertices[3]);
            verticesArr[2] = pdfPage.convertPointFromPage(readerView.isCropMode(), pageSize.width(), pageSize.height(), pdfVertices[0]);
            verticesArr[3] = pdfPage.convertPointFromPage(readerView.isCropMode(), pageSize.width(), pageSize.height(), pdfVertices[1]);
        } else if (pdfPage.getRotation() == 270) {
            verticesArr[0] = pdfPage.convertPointFromPage(readerView.isCropMode(), pageSize.width(), pageSize.height(), pdfVertices[3]);
            verticesArr[1] = pdfPage.convertPointFromPage(readerView.isCropMode(), pageSize.width(), pageSize.height(), pdfVertices[0]);
            verticesArr[2] = pdfPage.convertPointFromPage(readerView.isCropMode(), pageSize.width(), pageSize.height(), pdfVertices[1]);
            verticesArr[3] = pdfPage.convertPointFromPage(readerView.isCropMode(), pageSize.width(), pageSize.height(), pdfVertices[2]);
        } else {
            verticesArr[0] = pdfPage.convertPointFromPage(readerView.isCropMode(), pageSize.width(), pageSize.height(), pdfVertices[0]);
            verticesArr[1] = pdfPage.convertPointFromPage(readerView.isCropMode(), pageSize.width(), pageSize.height(), pdfVertices[1]);
            verticesArr[2] = pdfPage.convertPointFromPage(readerView.isCropMode(), pageSize.width(), pageSize.height(), pdfVertices[2]);
            verticesArr[3] = pdfPage.convertPointFromPage(readerView.isCropMode(), pageSize.width(), pageSize.height(), pdfVertices[3]);
        }
    }

    /**
     * Ends a commit without a new bitmap. Emptying lastApRect makes the next normal draw request a
     * render.
     */
    private void abortRotateCommitAppearance() {
        isRotateCommitting = false;
        pendingRotateAppearanceReload = false;
        rotateAppearanceGeneration++;
        clearRotateCommitAppearanceTarget();
        clearRotatePreviewState();
        // An empty rect never equals the current high-quality rect, so the visibility test in
        // onDraw triggers a fetch.
        lastApRect.setEmpty();
        if (pageView != null) {
            pageView.invalidate();
        }
    }
    /**
     * Glide target of the committed-appearance request; it is cleared on cancel, on abort and at
     * the start of a new request.
     */
    CustomTarget<Bitmap> rotateCommitAppearanceTarget = null;

    /**
     * Requests the bitmap for the committed rotation once per commit. On screen the size is capped
     * by the pixel budget; off screen it uses the area times the zoom, or times 3 when the zoom is
     * 10 or more. An invalid context or empty size aborts the commit.
     */
    private void requestRotateCommitAppearance(Context context, float scale) {
        // Every draw during the commit comes here, and the flag limits the request to the first of
        // them.
        if (!pendingRotateAppearanceReload) {
            return;
        }
        if (context == null ||
                pageView == null ||
                pdfAnnotation == null ||
                !pdfAnnotation.isValid()) {
            abortRotateCommitAppearance();
            return;
        }
        if (tmpApDestRect.width() <= 0 || tmpApDestRect.height() <= 0) {
            abortRotateCommitAppearance();
            return;
        }
        RectF oldRect;
        // A stamp that is visible is rendered at display size, limited by the budget below.
        if (pageView.containsInDisplay(apDestRect)) {
            // Scale the visible rect down so the bitmap stays within the pixel budget
            if (tmpApDestRect.width() * tmpApDestRect.height()* 4 > maxDrawPixel) {
                // Shrinks both sides by the same factor so that area times 4 fits maxDrawPixel:
                // for 1000x800 and a budget of 1,600,000 the factor is sqrt(2), giving about
                // 707x566.
                float factor = (float) Math.sqrt(tmpApDestRect.width() * tmpApDestRect.height() * 4 / maxDrawPixel);
                oldRect = new RectF(tmpApDestRect.left, tmpApDestRect.top, tmpApDestRect.left + tmpApDestRect.width() / factor,
                        tmpApDestRect.top + tmpApDestRect.height() / factor);
            } else {
                oldRect = new RectF(tmpApDestRect);
            }
        } else if (scale < 10f) {
            if (rotation == 90 || rotation == 270) {
                oldRect = new RectF(0, 0, area.height() * scale, area.width() * scale);
            } else {
                oldRect = new RectF(0, 0, area.width() * scale, area.height() * scale);
            }
        } else {
            // At 10x zoom or more an off-screen stamp is rendered at 3 times its unzoomed size, so
            // a 50x20 area gives 150x60 instead of 600x240 at zoom 12.
            if (rotation == 90 || rotation == 270) {
                oldRect = new RectF(0, 0, area.height() * 3f, area.width() * 3f);
            } else {
                oldRect = new RectF(0, 0, area.width() * 3f, area.height() * 3f);
            }
        }
        if (oldRect.width() <= 0 || oldRect.height() <= 0) {
            abortRotateCommitAppearance();
            return;
        }

        // An empty lastApRect keeps the normal path ready to fetch again if this commit fails.
        tmpGetApRect.set(oldRect);
        lastApRect.setEmpty();
        // Cleared before loading, so draws that happen before the result arrives do not start a
        // second request.
        pendingRotateAppearanceReload = false;

        // Captured so the callbacks can tell whether a cancel, abort or newer commit came after
        // this request.
        int requestGeneration = rotateAppearanceGeneration;
        clearRotateCommitAppearanceTarget();
        AnnotationAppearanceTask annotationAppearanceTask =
                new AnnotationAppearanceTask(context, pdfAnnotation, oldRect, appearanceType);
        // Target dimensions truncate to whole pixels; the positive-size check above rejects empty
        // rects.
        rotateCommitAppearanceTarget = new CustomTarget<Bitmap>((int) oldRect.width(), (int) oldRect.height()) {
            @Override
            public void onResourceReady(@NonNull Bitmap resource,
                    @Nullable Transition<? super Bitmap> transition) {
                // Ignore results of superseded or finished commits
                if (requestGeneration != rotateAppearanceGeneration
                        || !isRotateCommitting
                        || isDetached) {
                    return;
                }
                // The committed bitmap becomes the current appearance directly; finishing the
                // commit then returns onDraw to the normal path.
                apperence = resource;
                if (apperence != null && !apperence.isRecycled()) {
                    apperence.prepareToDraw();
                }
                isDirty = false;
                finishRotateCommitAppearance(true);
            }

            @Override
            public void onLoadFailed(@Nullable Drawable errorDrawable) {
                // A failed render also finishes the commit, with an empty lastApRect so the normal
                // path fetches again.
                if (requestGeneration != rotateAppearanceGeneration || !isRotateCommitting || isDetached) {
                    return;
                }
                finishRotateCommitAppearance(false);
            }

            @Override
            public void onLoadCleared(@Nullable Drawable placeholder) {
            }
        };
        // Uncached and keyed by its task, like the normal request, so the rotated geometry is
        // really rendered.
        Glide.with(context) 
                .asBitmap()
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .signature(annotationAppearanceTask)
                .priority(Priority.HIGH)
                .load(annotationAppearanceTask)
                .into(rotateCommitAppearanceTarget);
    }

    /**
     * Cancels the in-flight commit load when a context can be found; the reference is dropped only
     * when there was a target.
     */
    private void clearRotateCommitAppearanceTarget() {
        if (rotateCommitAppearanceTarget != null) {
            View view = pageView != null ? pageView : readerView;
            Context context = view != null ? view.getContext() : null;
            if (context != null) {
                Glide.with(context).clear(rotateCommitAppearanceTarget);
            }
            rotateCommitAppearanceTarget = null;
        }
    }

    /**
     * Ends commit and preview. On success lastApRect records the current high-quality rect, so the
     * next draw does not fetch again for the same view; on failure it is emptied to force a fetch.
     */
    private void finishRotateCommitAppearance(boolean appearanceHandled) {
        isRotateCommitting = false;
        pendingRotateAppearanceReload = false;
        rotateCommitAppearanceTarget = null;
        clearRotatePreviewState();
        if (pageView != null) {
            // The current high-quality rect is compared in onDraw with lastApRect to decide
            // whether the visible stamp needs a new render.
            if (appearanceHandled) {
                lastApRect.set(pageView.getCurrentHqRect());
            } else {
                lastApRect.setEmpty();
            }
            pageView.invalidate();
        }
    }

    /**
     * Turns the rotate handle on or off; the icon is decoded from rotateImageId the first time the
     * handle is enabled.
     */
    public void setEnableRotate(boolean enableRotate) {
        this.enableRotate = enableRotate;
        // Decodes only when a resource id is set and no live icon exists; disabling keeps the icon
        // for later.
        if (this.enableRotate && rotateImageId != 0 && (rotateBitmap == null || rotateBitmap.isRecycled())) {
            rotateBitmap = BitmapFactory.decodeResource(((View) pageView).getContext().getResources(), rotateImageId);
        }
    }

    /**
     * True from a corner-scale release until the scale-up job finishes. During that time onDraw
     * only stretches the stable bitmap into the new area.
     */
    boolean isScaleUpCommitting = false;
    /**
     * Destination rect of the last recomputed draw, reused when refreshing is off; cleared by
     * attribute changes and rotate commits.
     */
    RectF lastApDestRect = null;
    // Copy of lastApDestRect taken before the latest recompute of apDestRect.
    RectF lastlastApDestRect = null;
    /**
     * lastlastApDestRect's size, oriented for the page rotation the same way as tmpApDestRect.
     */
    RectF lastlasttmpApDestRect = new RectF();

    /**
     * Draws the stamp in one of three modes: rotate preview, a stretched stable bitmap during
     * scale-up, or the normal path. The normal path may request a new render, draws the focus
     * frame and handles, and then draws the appearance rotated for the page.
     */
    @Override
    public void onDraw(Context context, Canvas canvas, float zoom) {
        if (pdfPage == null || !pdfPage.isValid()) {
            return;
        }
        // Stores the zoom so that other members of the proxy can use the value of the last draw.
        this.scale = zoom;
        // Rotation drawing is handled entirely by the preview method, so nothing below runs until
        // the commit ends.
        if (isRotatePreviewing || isRotateCommitting) {
            drawRotateInteractionPreview(context, canvas, zoom);
            return;
        }
        //draw ap
        Bitmap stableApperence = getStableAppearanceBitmap();
        Rect stableApperenceRect = getStableAppearanceRect(stableApperence);
        boolean apperenceNeedUpdate = false;
        // While a scale-up is being committed no render is requested; the old bitmap is stretched
        // to the new zoomed area, so the image already has its new size.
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
        // The destination is recomputed when refreshing is allowed, when nothing is cached yet or
        // after ACTION_UP; otherwise the cached rect is reused unchanged.
        if (onDrawUpdateAp || lastApDestRect == null || isScale) {
            if (lastApDestRect != null) {
                recentScaledRctfNew = new RectF(lastApDestRect);
            } else {
                recentScaledRctfNew = new RectF();
            }
            // Keeps the previous destination before lastApDestRect is replaced.
            lastlastApDestRect = recentScaledRctfNew;
            apDestRect.set(area.left * zoom, area.top * zoom, area.right * zoom, area.bottom * zoom);
            lastApDestRect = new RectF(apDestRect);
        } else {
            // apDestRect is replaced with a new object here, so references to the old rect no
            // longer follow it.
            apDestRect = new RectF(lastApDestRect);
        }
        // The rect sizes are swapped for a page rotated 90 or 270 degrees, matching the canvas
        // rotation applied before the bitmap is drawn.
        if (rotation == 90 || rotation == 270) {
            tmpApDestRect.set(0, 0, apDestRect.height(), apDestRect.width());
            lastlasttmpApDestRect.set(0, 0, lastlastApDestRect.height(), lastlastApDestRect.width());
        } else {
            tmpApDestRect.set(0, 0, apDestRect.width(), apDestRect.height());
            lastlasttmpApDestRect.set(0, 0, lastlastApDestRect.width(), lastlastApDestRect.height());
        }
        // The page view's current high-quality rect; a change in it means the visible area moved,
        // and the stamp may need a sharper render.
        RectF hqRect = pageView.getCurrentHqRect();
        // A render is requested only when refreshing is allowed and either a change is pending on
        // an attached proxy, or the stamp is visible and the high-quality rect differs from the
        // one of the last fetch.
        if ((onDrawUpdateAp || lastApperenceRect == null || isScale) && ((isDirty && !isDetached) || (pageView.containsInDisplay(apDestRect) && !lastApRect.equals(hqRect)))) {
            float maxBitmapSize = maxDrawPixel;
            // Area times 4 is compared with maxDrawPixel: 2000x1000 with a budget of 4,000,000
            // gives a factor of sqrt(2) and a request of about 1414x707.
            float newScale = (float) Math.sqrt(4.0f * tmpApDestRect.width() * tmpApDestRect.height() / maxBitmapSize);
             if (4.0f * tmpApDestRect.width() * tmpApDestRect.height() > maxBitmapSize) {
                tmpGetApRect.set(tmpApDestRect.left, tmpApDestRect.top, tmpApDestRect.left + tmpApDestRect.width() / newScale, tmpApDestRect.top + tmpApDestRect.height() / newScale);
            } else {
                tmpGetApRect.set(tmpApDestRect);
            }
            // Recorded before the request, so later draws with the same high-quality rect do not
            // request again.
            lastApRect.set(hqRect);
            // A visible stamp is rendered at its capped on-screen size.
            if (this.pageView.containsInDisplay(apDestRect)) {
                requestNormalAppearance(context, tmpGetApRect);
            } else {
                // An off-screen stamp uses the zoomed area, or 3 times the area at 10x zoom or
                // more, like the rotate commit.
                RectF aRect;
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
            // Makes the draw below use the stable bitmap with its own rect while the new render is
            // loading.
            apperenceNeedUpdate = true;
            Bitmap ap = getStableAppearanceBitmap();
            // With no bitmap at all the draw ends here, so the focus frame also waits for the
            // first render.
            if (ap == null || ap.isRecycled()) {
                return;
            }
        }
        // Outside a rotation the tracked angle follows the annotation, so the next rotate-down
        // starts from the stored value.
        if (!isRotating) {
            totalAddAngle = pdfAnnotation.getRotation();
        }
        if (isFocused()) {
            // A four-point quad gives a rotated frame with a rotate handle. The else branch draws
            // the plain bounding rect and, when needDrawNode is set, its corner nodes.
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

                // The axis-aligned rect and nodes are kept up to date as well, because the base
                // class hit-tests them.
                TMathUtils.scaleRectF(area, focusedDrawRect, zoom);
                this.focusedAnnotationDrawArea.set(focusedDrawRect.left - TOUCHBOUNDS, focusedDrawRect.top - TOUCHBOUNDS,
                        focusedDrawRect.right + TOUCHBOUNDS,
                        focusedDrawRect.bottom + TOUCHBOUNDS);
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

                // Corner hit boxes of 2*TOUCHBOUNDS around each zoomed vertex, read by
                // findTouchedCornerIndex on the next touch.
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

                // The layout also refreshes the anchor edge and the handle box that
                // handleRotateDown uses.
                RotateHandleLayout rotateHandleLayout = computeRotateHandleLayout(zoom);
                float topCenterX = rotateHandleLayout.anchorCenter.x;
                float topCenterY = rotateHandleLayout.anchorCenter.y;
                rotateHandleAnchorEdge = rotateHandleLayout.anchorEdgeLabel;
                currentRotateHandleEdgeIndex = rotateHandleLayout.anchorEdgeIndex;
                if (enableRotate) {
                    canvas.drawCircle(topCenterX, topCenterY, RADIUS, nodePaint);
                }
                rCenterx = rotateHandleLayout.handleCenter.x;
                rCentery = rotateHandleLayout.handleCenter.y;
                rotateBitmapRect.set(rotateHandleLayout.handleBounds);
                if (enableRotate && rotateBitmap != null) {
                    canvas.drawLine(topCenterX, topCenterY, rCenterx, rCentery, nodePaint);
                    canvas.drawBitmap(rotateBitmap, null, rotateBitmapRect, null);
                }
            } else {
                // Without a quad the frame is the bounding rect grown by TOUCHBOUNDS/2 on every
                // side.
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
        // Fetched again because a render callback may have replaced the bitmaps during this draw.
        stableApperence = getStableAppearanceBitmap();
        if (stableApperence != null && !stableApperence.isRecycled()) {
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
            // Right after a request, the stable bitmap is drawn with its recorded rect, so the
            // frame matches the size the appearance was rendered to.
            if (apperenceNeedUpdate) {
                stableApperenceRect = getStableAppearanceRect(stableApperence);
                if (stableApperenceRect != null) {
                    // The actual drawing result must match the size the AP is rendered to.
                    canvas.drawBitmap(stableApperence, stableApperenceRect, tmpApDestRect, bitmapPaint);
                }
            } else if (onDrawUpdateAp || lastApperenceRect == null || isScale) {
                // When refreshing is allowed, the newest bitmap is drawn whole and then recorded
                // as lastApperence with its bounds, which makes it the stable bitmap from now on.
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
                // With refreshing off, the last drawn bitmap is reused with its recorded rect, and
                // the image does not change during the gesture.
                if (lastApperence != null && !lastApperence.isRecycled()) {
                    // Reuse lastApperenceRect (AP-bitmap coordinates).
                    canvas.drawBitmap(lastApperence, lastApperenceRect, tmpApDestRect, bitmapPaint);
                }

            }
            canvas.restore();
        }
    }

    /**
     * Maps a PDF page point to zoomed view coordinates: the page converts it to unzoomed view
     * space, then the page view's current scale is applied, which matches touch events and focus
     * vertices.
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
    // 缩放约束：minWH 避免缩到不可见
    //最小宽或者高；
    float minWH = 20f;

    // Scale anchors captured on touch-down (screen and PDF space).
    // 按下时刻四顶点屏幕坐标缓存
    PointF[] downScreenQuad = new PointF[4];
    // 按下时拖拽角索引与锚点索引（屏幕空间缓存）
    int downDragScreenIdx = -1;
    /**
     * Screen-space index of the fixed corner diagonally opposite the dragged one.
     */
    int downAnchorScreenIdx = -1;
    // 按下时拖拽角对应的 PDF 空间角索引
    int downDragPdfIdx = -1;
    // 按下时锚点屏幕坐标
    PointF downAnchorScreen = new PointF();
    // 按下时拖拽角屏幕坐标
    PointF downDragScreen = new PointF();
    // 按下时 sourceRect 对角线屏幕长度
    float downDiagonalLen = 0f;
    // 按下时 sourceRect
    RectF downSourceRect = new RectF();
    /**
     * Rotation captured at touch-down and normalized. It is used to rebuild vertices from the
     * source rect.
     */
    // 按下时归一化旋转角
    int downNormalizedRotation = 0;
    /**
     * 文本印章保存原始旋转角度，不做 N 圈还原。
     */
    // 按下时盖章注释自身的旋转角
    int downScaleAnnotationRotation = 0;
    // 按下时锚点顶点 PDF 坐标
    int downAnchorPdfIdx = -1;
    /**
     * Anchor corner in PDF space; every scale step rebuilds the rect so that this point stays
     * where it is.
     */
    PointF downAnchorPdf = new PointF();

    // Cached scale-up payload, committed on touch-up through updateAnnotScaleUpAttr.
    /**
     * Set before a scale-up commit. It is read and cleared together with the other pending fields
     * in updateAnnotScaleUpAttr.
     */
    // up 事件暂存
    PointF[] pendingScaleUpVertices = null;
    /**
     * Bounding area in view space captured on corner release; the scale-up job converts it to the
     * new annotation rect.
     */
    RectF pendingScaleUpArea = null;
    RectF pendingScaleUpSourceRect = null;
    /**
     * Counter shown in scale-move diagnostics; it is reset on each corner-down.
     */
    int scaleMoveDebugCounter = 0;
    boolean logCurrentScaleMove = false;

    /**
     * Handles a full gesture. ACTION_DOWN picks rotate handle, corner or body; ACTION_MOVE
     * rotates, scales around the fixed opposite corner, or sums move offsets; ACTION_UP commits;
     * ACTION_CANCEL restores the geometry from the start of the gesture. A down outside the stamp
     * returns false so that others can handle the gesture.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The scale turns raw pixel offsets into unzoomed view units.
        float scale = 1;
        if (this.pageView != null) {
            scale = this.pageView.getScaleValue();
        }

        // Unzoomed page size, used for every conversion between PDF and view space during this
        // event.
        RectF pageSize = readerView.getPageNoZoomSize(this.pageView.getPageNum());
        // Makes sure a usable source rect exists before any baseline is taken from it.
        ensureSourceRectInitialized();

        // NOTE: 逻辑顺序说明
        // 1) ACTION_DOWN：命中分类 + 记录锚点/命中边/锚点/原始矩阵
        // 2) ACTION_MOVE：缩放使用“锚点固定 + 命中边跟随手指”反解，移动走原 dragHelper
        // 3) ACTION_UP：落盘到 editor（updateAnnotAttr / updateAnnotScaleUpAttr）
        switch (event.getAction()) {
            // Turning refreshing on and scale mode off makes the first draw of the gesture
            // recompute its destination.
            case MotionEvent.ACTION_DOWN:
                onDrawUpdateAp = true;
                isScale = false;
                logCurrentScaleMove = false;
                // The rotate handle takes precedence over the corner hit boxes next to it.
                if (handleRotateDown(event)) {
                    return true;
                }
                // Corner hit boxes are in zoomed coordinates, the same as event.getX/getY.
                int touchedCornerIndex = findTouchedCornerIndex(event.getX(), event.getY());
                if (touchedCornerIndex >= 0) {
                    scaleMoveDebugCounter = 0;
                    // Record touched screen corner and its diagonal anchor.
                    downDragScreenIdx = touchedCornerIndex;
                    // The anchor is the diagonal corner: dragging corner 1 anchors corner 3.
                    downAnchorScreenIdx = (touchedCornerIndex + 2) % 4;
                    // Copies the zoomed focus vertices so the baseline cannot change while the
                    // drag goes on.
                    for (int i = 0; i < 4; i++) {
                        if (downScreenQuad[i] == null) {
                            downScreenQuad[i] = new PointF();
                        }
                        downScreenQuad[i].set(super.focusVerticesArr[i].x, super.focusVerticesArr[i].y);
                    }
                    // These screen points are provisional; the projected baseline vertices below
                    // replace them.
                    downAnchorScreen.set(downScreenQuad[downAnchorScreenIdx]);
                    downDragScreen.set(downScreenQuad[downDragScreenIdx]);
                    // Derive the scale baseline from the live source rect (falling back to rect) and its rotation.
                    RectF baselineSource = super.pdfAnnotation.getSourceRect();
                    // A source rect smaller than one unit in either direction is replaced by the
                    // annotation rect.
                    if (baselineSource == null
                            || Math.abs(baselineSource.width()) < 1f
                            || Math.abs(baselineSource.height()) < 1f) {
                        baselineSource = super.pdfAnnotation.getRect();
                    }
                    // The scale baseline is the unrotated source rect plus its normalized
                    // rotation, so each step can rebuild the rotated quad exactly.
                    downSourceRect.set(baselineSource);
                    downNormalizedRotation = getNormalizedStampRotationForSourceRect();
                    downScaleAnnotationRotation = super.pdfAnnotation.getRotation();
                    // Rebuilds the PDF quad from the baseline; its vertex order is the order the
                    // move step uses.
                    PointF[] baselinePdfVerts = StampGeometry.buildRotatedVerticesFromSourceRect(downSourceRect, downNormalizedRotation);
                    // Matches the pressed screen corner to the nearest rebuilt PDF vertex, because
                    // the stored vertex order may differ from the rebuilt one; the index mapping
                    // is used only when no match is found.
                    int dragPdfIdx = findNearestScreenVertexIndex(baselinePdfVerts, downDragScreen);
                    if (dragPdfIdx < 0) {
                        dragPdfIdx = screenIndexToPdfIndex(downDragScreenIdx, pdfPage.getRotation());
                    }
                    // The anchor is the PDF vertex diagonally opposite, so dragged vertex 0
                    // anchors vertex 2.
                    downDragPdfIdx = dragPdfIdx;
                    downAnchorPdfIdx = (dragPdfIdx + 2) % 4;
                    // Replacing the screen points with projections of the rebuilt vertices
                    // measures the diagonal on the same quad that each move rebuilds.
                    if (dragPdfIdx >= 0 && dragPdfIdx < baselinePdfVerts.length) {
                        downDragScreen.set(convertPointFromPage(baselinePdfVerts[dragPdfIdx].x, baselinePdfVerts[dragPdfIdx].y));
                    }
                    if (downAnchorPdfIdx >= 0 && downAnchorPdfIdx < baselinePdfVerts.length) {
                        downAnchorPdf.set(baselinePdfVerts[downAnchorPdfIdx]);
                        downAnchorScreen.set(convertPointFromPage(baselinePdfVerts[downAnchorPdfIdx].x, baselinePdfVerts[downAnchorPdfIdx].y));
                    } else {
                        downAnchorPdf.set(pdfPage.convertPointToPage(
                                readerView.isCropMode(), pageSize.width(), pageSize.height(), downAnchorScreen));
                    }
                    // Length of the diagonal at touch-down; every scale factor is a ratio against
                    // it, and a value near zero disables scaling.
                    downDiagonalLen = getDistance(downAnchorScreen, downDragScreen);

                    // Records the image path so the scale-up commit can redraw the image at its
                    // new size.
                    captureImageScaleAppearance();
                    logDebug("touch.down.scale.begin touchedCorner=" + touchedCornerIndex
                            + " downSource=" + formatRect(downSourceRect)
                            + " downNormalizedRotation=" + downNormalizedRotation
                            + " downAnnotRotation=" + downScaleAnnotationRotation
                            + " downAnchorPdfIdx=" + downAnchorPdfIdx
                            + " downDragPdfIdx=" + downDragPdfIdx
                            + " downAnchorScreen=" + downAnchorScreen.x + "," + downAnchorScreen.y
                            + " downDragScreen=" + downDragScreen.x + "," + downDragScreen.y
                            + " downAnchorPdf=" + downAnchorPdf.x + "," + downAnchorPdf.y
                            + " downDiagonalLen=" + downDiagonalLen);
                    logStampState("touch.down.scale.begin.state");

                    // hit corner => map to LEFT/RIGHT top/bottom for update calculation
                    switch (touchedCornerIndex) {
                        // Vertex order (left,top), (left,bottom), (right,bottom), (right,top) of
                        // the unrotated rect gives this mapping; any corner mode flags a corner
                        // scale.
                        case 0:
                            dragMode = DragMode.LEFT_TOP;
                            break;
                        case 1:
                            dragMode = DragMode.LEFT_BOTTOM;
                            break;
                        case 2:
                            dragMode = DragMode.RIGHT_BOTTOM;
                            break;
                        case 3:
                            dragMode = DragMode.RIGHT_TOP;
                            break;
                        default:
                            dragMode = DragMode.TAP_RECT;
                    }
                } else {
                    // No corner hit means the body is dragged, or the gesture is passed on below.
                    dragMode = DragMode.TAP_RECT;
                }

                //点击命中非mark内区域直接向下传递手势交互
                if (dragMode == DragMode.TAP_RECT && !containsFocusedStamp(event.getX(), event.getY())) {
                    // Taps outside the rotated stamp are not consumed, so the gesture can go to
                    // other handlers.
                    return false;
                }

                // Raw positions are the baseline for per-event move offsets.
                oldRawX = event.getRawX();
                oldRawY = event.getRawY();

                // 进入角点近似缩放：禁止从 PDF 更新，避免更新晚到覆盖预览
                if (dragMode == DragMode.LEFT_TOP
                        || dragMode == DragMode.LEFT_BOTTOM
                        || dragMode == DragMode.RIGHT_BOTTOM
                        || dragMode == DragMode.RIGHT_TOP) {
                    // Listening is off during a corner scale, so writes echoed back from the
                    // annotation cannot overwrite the preview.
                    pdfAnnotation.disableListenAttrChanged(true);
                }

                // Hides the menu and cancels a queued commit job, so an older commit cannot land
                // in the middle of the new gesture.
                dismissContextMenu(readerView);
                // readerView is tested before the job is cancelled, while the page size above
                // already used it.
                if (readerView != null) {
                    readerView.cancelJob(updateAnnotAttrTask);
                }

                // && binds tighter than ||: the magnifier shows for a corner scale when zoom
                // magnification is on, or for a body drag when drag magnification is on.
                if (this.dragMode != DragMode.TAP_RECT && enableZoomShowMagnifier 
                        || (this.dragMode == DragMode.TAP_RECT && enableDragShowMagnifier)) {
                   updateMagnifier(event.getX(), event.getY());
                   showMagnifierWindow();
                }
                break;
            // Each move is treated as a rotate step, a corner scale or a body drag, depending on
            // what ACTION_DOWN recorded.
            case MotionEvent.ACTION_MOVE:
                // Keeps the draw on the cached destination while the finger moves.
                isScale = false;
                // A rotate gesture consumes the move, even while it is still below the slop.
                if (handleRotateMove(event, pageSize)) {
                    return true;
                }
                // Raw pixels divided by the zoom give unzoomed view units; at zoom 2, a 10-pixel
                // move is 5 units.
                float mRawOffsetX = (event.getRawX() - oldRawX) / scale;
                float mRawOffsetY = (event.getRawY() - oldRawY) / scale;

                // Changes are applied only to a valid, modifiable annotation; otherwise only the
                // raw baseline moves on.
                if (pdfAnnotation != null && pdfAnnotation.isValid() && canModify) {
                    // Corner modes scale; TAP_RECT drags the body.
                    if (dragMode != DragMode.TAP_RECT) {
                        // Without a usable baseline the event is consumed and the raw baseline
                        // moves on, and nothing else changes.
                        if (downDragScreenIdx < 0 || downAnchorScreenIdx < 0 || downDiagonalLen <= 0.001f) {
                            oldRawX = event.getRawX();
                            oldRawY = event.getRawY();
                            return true;
                        }
                        // 按屏幕空间对角线长度计算缩放比例
                        PointF cur = new PointF(event.getX(), event.getY());
                        // Projects the finger onto the original diagonal: with the diagonal from
                        // (0,0) to (300,400), length 500, a finger at (330,440) gives (99000 +
                        // 176000) / 500 = 550, a factor of 1.1.
                        PointF anchorToCur = new PointF(cur.x - downAnchorScreen.x, cur.y - downAnchorScreen.y);
                        // Projection instead of plain distance, so sideways finger motion does not
                        // change the size, and the aspect ratio stays fixed.
                        float newLen = (anchorToCur.x * (downDragScreen.x - downAnchorScreen.x)
                                + anchorToCur.y * (downDragScreen.y - downAnchorScreen.y)) / downDiagonalLen;
                        // A floor of one pixel keeps the factor positive, so the quad cannot flip
                        // past the anchor.
                        if (newLen < 1f) {
                            newLen = 1f;
                        }
                        // One factor for both sides keeps the stamp's proportions.
                        float scaleFactor = newLen / downDiagonalLen;
                        // 最小尺寸限制（screen px）
                        float newWpt0 = Math.abs(downSourceRect.width()) * scaleFactor;
                        // New sides in PDF points, scaled from the baseline source rect and not
                        // from the previous step, so the steps do not compound.
                        float newHpt0 = Math.abs(downSourceRect.height()) * scaleFactor;
                        // The unzoomed page size is read again to convert between points and view
                        // units.
                        RectF currentPageSize = readerView.getPageNoZoomSize(pageView.getPageNum());
                        // The page scale converts points to unzoomed view units: a 600-unit-wide
                        // view of a 400-point page gives 1.5.
                        float pageScale = 1f;
                        // Stays 1 when either width is zero or the page size is missing, which
                        // avoids dividing by zero.
                        if (Math.abs(currentPageSize.width()) > 0 && pdfPage.getSize() != null && Math.abs(pdfPage.getSize().width()) > 0) {
                            pageScale = Math.abs(currentPageSize.width()) / Math.abs(pdfPage.getSize().width());
                        }
                        // Rejects a step that would make either side smaller than minWH view
                        // units; at a page scale of 1.5 and a minimum of 20, each side must stay
                        // at least about 13.3 points.
                        if (newWpt0 * pageScale < minWH || newHpt0 * pageScale < minWH) {
                            oldRawX = event.getRawX();
                            oldRawY = event.getRawY();
                            return true;
                        }

                        // 用锚点 PDF、新宽高、旋转角，反解 source 的 center，让拖到 mark 的角跟随手指。
                        int anchorPdfIdx = downAnchorPdfIdx >= 0
                                ? downAnchorPdfIdx
                                : screenIndexToPdfIndex(downAnchorScreenIdx, pdfPage.getRotation());
                        // Offset of the anchor corner from the rect center in the unrotated rect;
                        // y points up, so vertex 0 (left,top) lies at (-w/2, +h/2).
                        float anchorDx;
                        float anchorDy;
                        // Cases follow the vertex order (left,top), (left,bottom), (right,bottom),
                        // (right,top); the default case covers 3.
                        switch (anchorPdfIdx) {
                            case 0:
                                anchorDx = -newWpt0 / 2f;
                                anchorDy = newHpt0 / 2f;
                                break;
                            case 1:
                                anchorDx = -newWpt0 / 2f;
                                anchorDy = -newHpt0 / 2f;
                                break;
                            case 2:
                                anchorDx = newWpt0 / 2f;
                                anchorDy = -newHpt0 / 2f;
                                break;
                            default:
                                anchorDx = newWpt0 / 2f;
                                anchorDy = newHpt0 / 2f;
                                break;
                        }
                        // The offset is rotated by the baseline rotation, matching
                        // buildRotatedVerticesFromSourceRect, so the anchor lands on the actual
                        // rotated corner.
                        float angleRad = (float) (downNormalizedRotation / 180.0 * Math.PI);
                        // Standard 2D rotation of the offset vector about the origin.
                        float rotatedAnchorDx = (float) (anchorDx * Math.cos(angleRad) - anchorDy * Math.sin(angleRad));
                        float rotatedAnchorDy = (float) (anchorDx * Math.sin(angleRad) + anchorDy * Math.cos(angleRad));
                        // Subtracting the rotated offset from the fixed anchor gives the new
                        // center: at rotation 0, anchor 0 at (100,300) with w 200 and h 100 gives
                        // center (200,250).
                        float newCx = downAnchorPdf.x - rotatedAnchorDx;
                        float newCy = downAnchorPdf.y - rotatedAnchorDy;
                        // Rect with top above bottom, as in PDF; the example above gives left 100,
                        // top 300, right 300, bottom 200, so the anchor stays at (100,300).
                        RectF candidateRectPdf = new RectF(newCx - newWpt0 / 2f, newCy + newHpt0 / 2f, newCx + newWpt0 / 2f, newCy - newHpt0 / 2f);

                        // Rebuilds the rotated quad from the candidate rect; this is also the quad
                        // that updateAnnotScaleMoveAttr writes.
                        PointF[] previewPdfVerts = StampGeometry.buildRotatedVerticesFromSourceRect(candidateRectPdf, downNormalizedRotation);
                        // The candidate quad in unzoomed view coordinates, used for the bounds
                        // check and the preview.
                        PointF[] previewScreenVerts = new PointF[4];
                        for (int i = 0; i < 4; i++) {
                            // Screen slot i takes PDF vertex screenIndexToPdfIndex(i), the same
                            // order as updateStampScreenVerticesFromPdf.
                            int idx = screenIndexToPdfIndex(i, pdfPage.getRotation());
                            previewScreenVerts[i] = pdfPage.convertPointFromPage(
                                    readerView.isCropMode(), currentPageSize.width(), currentPageSize.height(), previewPdfVerts[idx]);
                        }

                        // If any corner would leave the unzoomed page, the whole step is rejected
                        // and the previous size stays.
                        for (int i = 0; i < 4; i++) {
                            if (previewScreenVerts[i].x < 0 || previewScreenVerts[i].y < 0
                                    || previewScreenVerts[i].x > Math.abs(currentPageSize.width())
                                    || previewScreenVerts[i].y > Math.abs(currentPageSize.height())) {
                                oldRawX = event.getRawX();
                                oldRawY = event.getRawY();
                                return true;
                            }
                        }

                        // 更新可视矩阵、area、source
                        for (int i = 0; i < 4; i++) {
                            // Written into the existing vertex objects, because focus drawing
                            // reads them on the next frame.
                            verticesArr[i].x = previewScreenVerts[i].x;
                            verticesArr[i].y = previewScreenVerts[i].y;
                        }
                        // Bounding box of the PDF quad; top takes the largest y because PDF y
                        // points up.
                        RectF previewArea = new RectF();
                        previewArea.left = Math.min(Math.min(previewPdfVerts[0].x, previewPdfVerts[1].x),
                                Math.min(previewPdfVerts[2].x, previewPdfVerts[3].x));
                        previewArea.right = Math.max(Math.max(previewPdfVerts[0].x, previewPdfVerts[1].x),
                                Math.max(previewPdfVerts[2].x, previewPdfVerts[3].x));
                        // Largest y becomes top, smallest y becomes bottom.
                        previewArea.top = Math.max(Math.max(previewPdfVerts[0].y, previewPdfVerts[1].y),
                                Math.max(previewPdfVerts[2].y, previewPdfVerts[3].y));
                        previewArea.bottom = Math.min(Math.min(previewPdfVerts[0].y, previewPdfVerts[1].y),
                                Math.min(previewPdfVerts[2].y, previewPdfVerts[3].y));
                        // area becomes the view-space bounds of the rotated preview quad.
                        area = pdfPage.convertRectFromPage(
                                readerView.isCropMode(), currentPageSize.width(), currentPageSize.height(), previewArea);

                        // A pending source rect with cleared pending vertices makes commits
                        // rebuild the vertices from the rect at the baseline rotation.
                        setCurrentSourceRect(candidateRectPdf);
                        // Pending rotate vertices from an earlier rotation would otherwise take
                        // priority in the commit jobs.
                        setCurrentVerticesArr(null);
                        logCurrentScaleMove = nextScaleMoveDebugEnabled();
                        if (logCurrentScaleMove) {
                            logDebug("touch.move.scale preview count=" + scaleMoveDebugCounter
                                    + " scaleFactor=" + scaleFactor
                                    + " newSource=" + formatRect(candidateRectPdf)
                                    + " newBoundsScreen=" + formatRect(area)
                                    + " newPdfVerts=" + formatPoints(previewPdfVerts)
                                    + " newScreenVerts=" + formatPoints(previewScreenVerts));
                        }

                        // Writes rect, source and vertices to the annotation at every accepted
                        // step, while listening is switched off.
                        updateAnnotScaleMoveAttr();
                        logCurrentScaleMove = false;
                        // The raw baseline moves on after a scale step as well, so a later body
                        // drag starts from here.
                        oldRawX = event.getRawX();
                        oldRawY = event.getRawY();
                        // A scale step drops any summed move offset, so move and scale never both
                        // land in one commit.
                        offSourceRect.set(0, 0, 0, 0);
                        return true;
                    } else {
                        // 平移：把偏移累加到 offSourceRect，抬起时再落盘。
                        RectF rtl = CPDFAnnotationDragHelper.translateStampsAnnotation(
                                pdfAnnotation,
                                area,
                                dragMode,
                                mRawOffsetX,
                                mRawOffsetY,
                                scale,
                                pageView.getWidth(),
                                pageView.getHeight(),
                                verticesArr
                        );
                        // A null result adds nothing; otherwise each edge delta is added to the
                        // running offset in view units.
                        if (rtl != null) {
                            offSourceRect.left += rtl.left;
                            offSourceRect.top += rtl.top;
                            offSourceRect.right += rtl.right;
                            offSourceRect.bottom += rtl.bottom;
                        }
                    }
                }

                // Raw positions move on each event, so every helper call receives only the delta
                // since the previous event.
                oldRawX = event.getRawX();
                oldRawY = event.getRawY();

                if (this.pageView != null) {
                    this.pageView.invalidate();
                }

                // Keeps the magnifier at the finger, under the same mode conditions as on
                // ACTION_DOWN.
                if (dragMode != DragMode.TAP_RECT && enableZoomShowMagnifier 
                        || (dragMode == DragMode.TAP_RECT && enableDragShowMagnifier)) {
                   updateMagnifier(event.getX(), event.getY());
                }
                break;
            // Commits according to the gesture: rotation, corner scale through the scale-up job,
            // or body move through updateAnnotAttr; a tap with no movement commits nothing.
            case MotionEvent.ACTION_UP:
                // Both flags are set so the next draw recomputes its destination and may request
                // the committed appearance.
                isScale = true;
                onDrawUpdateAp = true;
                // A rotate release is committed or discarded inside handleRotateUp.
                if (handleRotateUp(pageSize)) {
                    return true;
                }
                // Hides the rotate handle and releases the edge lock after every non-rotate
                // release.
                setEnableRotate(false);
                // The edge lock is released here as well, so the next layout uses the page-bounds
                // rule again.
                clearRotateHandleLock();
                // MOVE：把 rtl 累加到 offSourceRect，供 updateAnnotAttr 落盘。
                if (dragMode == DragMode.TAP_RECT) {
                    //移动mark未完成
                    if (!hasPendingMoveOffset()) {
                        // A tap that did not move leaves the annotation alone and just shows the
                        // menu.
                        finishNoOpTapSelection();
                        showContextMenu(readerView, pageView, area);
                        dismissMagnifierWindow();
                        return true;
                    }
                    // The stored source rect is the stamp's unrotated frame; the move is applied
                    // to it instead of the bounding area.
                    RectF sourceRect = pdfAnnotation.getSourceRect();
                    // If the annotation has no source rect, no pending rect is set, and the commit
                    // below falls back to whatever pending state exists.
                    if (sourceRect != null) {
                        // stamp：使用 source 进行承载
                        RectF stampRtl = pdfPage.convertRectFromPage(
                                readerView.isCropMode(), pageSize.width(), pageSize.height(), sourceRect);
                        // Each edge is shifted by its summed offset in view units: a +10 offset
                        // moves a 100..200 source span to 110..210.
                        stampRtl.left += offSourceRect.left;
                        stampRtl.top += offSourceRect.top;
                        stampRtl.right += offSourceRect.right;
                        stampRtl.bottom += offSourceRect.bottom;
                        // The shifted rect is converted back to PDF space to become the pending
                        // source rect.
                        RectF dstSourceRect = pdfPage.convertRectToPage(
                                readerView.isCropMode(), pageSize.width(), pageSize.height(), stampRtl);
                        // Clearing pending vertices makes updateAnnotAttr rebuild them from this
                        // rect; the commit itself follows after the branches.
                        setCurrentSourceRect(dstSourceRect);
                        setCurrentVerticesArr(null);
                    }
                } else if (dragMode == DragMode.LEFT_TOP
                    || dragMode == DragMode.LEFT_BOTTOM
                    || dragMode == DragMode.RIGHT_BOTTOM
                    || dragMode == DragMode.RIGHT_TOP) {
                    // SCALE_MOVE：
                    // 1) 先将屏幕四点转 PDF
                    // 2) 用 vertices 反推出 area/source
                    // 3) 把四点克隆后作为待提交载荷
                    PointF pdfPt0 = pdfPage.convertPointToPage(
                            readerView.isCropMode(), pageSize.width(), pageSize.height(), verticesArr[0]);
                    // The current view quad is converted back to PDF points so the final rect and
                    // source can be derived from the quad shown on screen.
                    PointF pdfPt1 = pdfPage.convertPointToPage(
                            readerView.isCropMode(), pageSize.width(), pageSize.height(), verticesArr[1]);
                    PointF pdfPt2 = pdfPage.convertPointToPage(
                            readerView.isCropMode(), pageSize.width(), pageSize.height(), verticesArr[2]);
                    PointF pdfPt3 = pdfPage.convertPointToPage(
                            readerView.isCropMode(), pageSize.width(), pageSize.height(), verticesArr[3]);
                    // Collected in one array for the bounds calculation.
                    PointF[] pdfVerts = new PointF[]{pdfPt0, pdfPt1, pdfPt2, pdfPt3};
                    // 更新 area（屏幕 bounding）+ 更新 source
                    updateAreaFromPdfVertices(pdfVerts, pageSize);
                    // 最新四点转 stamp source
                    RectF dstSourceRect = buildSourceRectFromPdfVertices(
                            pdfPt0, pdfPt1, pdfPt2, pdfPt3, getNormalizedStampRotationForSourceRect());
                    // The final source rect uses the rotation normalized at release, and pending
                    // vertices are cleared so the job rebuilds them.
                    setCurrentSourceRect(dstSourceRect);
                    setCurrentVerticesArr(null);

                    // 记录待提交载荷：复制当前四顶点
                    PointF[] current = new PointF[4];
                    // New objects are copied, so later edits to verticesArr cannot change the
                    // payload waiting to be committed.
                    current[0] = new PointF(verticesArr[0].x, verticesArr[0].y);
                    current[1] = new PointF(verticesArr[1].x, verticesArr[1].y);
                    current[2] = new PointF(verticesArr[2].x, verticesArr[2].y);
                    current[3] = new PointF(verticesArr[3].x, verticesArr[3].y);
                    // The payload goes into pending fields; updateAnnotScaleUpAttr copies them
                    // into its job and clears them right away.
                    pendingScaleUpVertices = current;
                    pendingScaleUpArea = new RectF(area);
                    pendingScaleUpSourceRect = new RectF(dstSourceRect);
                    // From here until the job finishes, onDraw stretches the old bitmap instead of
                    // requesting a render.
                    isScaleUpCommitting = true;
                    logDebug("touch.up.scale.commitRequest area=" + formatRect(pendingScaleUpArea)
                            + " source=" + formatRect(pendingScaleUpSourceRect)
                            + " screenVertices=" + formatPoints(pendingScaleUpVertices)
                            + " pdfPt0=" + pdfPt0.x + "," + pdfPt0.y
                            + " pdfPt1=" + pdfPt1.x + "," + pdfPt1.y
                            + " pdfPt2=" + pdfPt2.x + "," + pdfPt2.y
                            + " pdfPt3=" + pdfPt3.x + "," + pdfPt3.y);
                    logStampState("touch.up.scale.commitRequest.state");
                    // Drops any move offset so it cannot leak into a later commit.
                    offSourceRect.set(0, 0, 0, 0);
                    //通知属性变化，更新底层pdf
                    updateAnnotScaleUpAttr();
                    // The menu is positioned at the new bounding area.
                    showContextMenu(readerView, pageView, area);
                    dismissMagnifierWindow();
                    return true;
                }

                // The summed offset has already been folded into the pending source rect above, so
                // it is cleared before the commit.
                offSourceRect.set(0, 0, 0, 0);
                //通知属性变化，更新底层pdf
                updateAnnotAttr();
                // The menu appears at the area, and the magnifier is dismissed after the commit
                // has been queued.
                showContextMenu(readerView, pageView, area);
                //拖拽结束移除放大镜
                dismissMagnifierWindow();
                break;
            // A cancelled gesture puts the starting geometry back instead of committing the
            // preview.
            case MotionEvent.ACTION_CANCEL:
                // Ends any rotation and restores its start geometry first.
                handleRotateCancel();
                // Only a corner scale has written live geometry that needs restoring.
                if (dragMode == DragMode.LEFT_TOP
                        || dragMode == DragMode.LEFT_BOTTOM
                        || dragMode == DragMode.RIGHT_BOTTOM
                        || dragMode == DragMode.RIGHT_TOP) {
                    // A cancelled corner scale puts back the touch-down geometry and resumes
                    // attribute-change listening.
                    if (pdfAnnotation != null && pdfAnnotation.isValid() && downDiagonalLen > 0.001f) {
                        // The touch-down rect is rebuilt at the touch-down rotation and written
                        // back live, so the annotation matches the state before the drag.
                        PointF[] downPdfVerts = StampGeometry.buildRotatedVerticesFromSourceRect(downSourceRect, downNormalizedRotation);
                        updateAreaFromPdfVertices(downPdfVerts, pageSize);
                        setCurrentSourceRect(new RectF(downSourceRect));
                        setCurrentVerticesArr(null);
                        updateAnnotScaleMoveAttr();
                    }
                    // Listening is switched back on even when the annotation became invalid during
                    // the gesture.
                    if (pdfAnnotation != null) {
                        pdfAnnotation.enableListenAttrChanged();
                    }
                    // Forces a full sync and a new render from the restored annotation state.
                    onAnnotAttrChange();
                }
                // Drops the pending image payload, so it cannot reach a later scale-up commit.
                releasePendingScaleUpImageAppearance();
                dismissMagnifierWindow();
                break;
        }

        return true;
    }

    /**
     * A tap inside the stamp focuses it and shows the menu when it can take focus; a tap outside
     * removes the focus. The return value reports whether the stamp is focused afterwards.
     */
    @Override
    public boolean onSingleTapUp(float x, float y) {
        // Hit-tests the unzoomed quad, or the bounding area when no quad exists.
        if (containsStamp(x, y)) {
            // A stamp that cannot take focus lets the tap pass without changing focus.
            if (!checkFocusable()) {
                return false;
            }
            // Focusing makes onDraw draw the frame and the hit boxes that corner scales need.
            setFocused(true);
            showContextMenu(readerView, pageView, area);
        } else {
            setFocused(false);
        }
        // Also false after a tap outside the stamp.
        return isFocused();
    }

    /**
     * After base setup, it creates the focus vertex objects that onDraw writes into, loads the
     * stored vertices, repairs a missing source rect, builds a fallback quad from the rect, and
     * converts the quad to view coordinates.
     */
    @Override
    public void onInit(ReaderView readerView, PageView pageView, CPDFPage pdfPage, CPDFAnnotation pdfAnnotation) {
        // The base class sets up the references and shared state used below.
        super.onInit(readerView, pageView, pdfPage, pdfAnnotation);
        // onDraw writes into these objects without null checks, so they must exist before the
        // first focused draw.
        for (int i = 0; i < focusVerticesArr.length; i++) {
            this.focusVerticesArr[i] = new PointF();
        }

        // The tracked angle starts at the stored rotation.
        totalAddAngle = pdfAnnotation.getRotation();

        // Only stamp annotations carry vertices and a source rect to sync.
        if (pdfAnnotation instanceof CPDFStampAnnotation) {
            // Stored vertices are in PDF space at this point.
            verticesArr = pdfAnnotation.getVertices();
            RectF sourceRect = pdfAnnotation.getSourceRect();

            // Rebuild a missing or degenerate source rect from the stored vertices
            boolean isRectNull = verticesArr == null;
            // A degenerate source rect is rebuilt from four stored vertices at the normalized
            // rotation and written back.
            if (!isRectNull && verticesArr.length == 4) {
                // Same one-unit threshold as the other fallbacks.
                if (sourceRect == null || Math.abs(sourceRect.width()) < 1f || Math.abs(sourceRect.height()) < 1f) {
                    // Zero when the rotation matches the base appearance, so the stored quad is
                    // taken as unrotated.
                    int rotation = getNormalizedStampRotationForSourceRect();
                    sourceRect = buildSourceRectFromPdfVertices(verticesArr[0], verticesArr[1], verticesArr[2], verticesArr[3], rotation);
                    pdfAnnotation.setSourceRect(sourceRect);
                }
            }

            // Without four stored vertices the quad is the annotation rect in the order
            // (left,top), (left,bottom), (right,bottom), (right,top).
            if (verticesArr == null || verticesArr.length != 4) {
                // A new array is built, so nothing is written into the array the annotation
                // returned.
                verticesArr = new PointF[4];
                RectF rect = pdfAnnotation.getRect();
                verticesArr[0] = new PointF(rect.left, rect.top);
                verticesArr[1] = new PointF(rect.left, rect.bottom);
                verticesArr[2] = new PointF(rect.right, rect.bottom);
                verticesArr[3] = new PointF(rect.right, rect.top);
            }

            // The vertices above are in page space; convert them to view coordinates.
            if (readerView != null && pageView != null && pdfPage != null && pdfPage.isValid()
                    && hasValidRotateVertices(verticesArr)) {
                // A missing or empty page size skips the conversion.
                RectF pageSize = readerView.getPageNoZoomSize(pageView.getPageNum());
                if (pageSize != null && !pageSize.isEmpty()) {
                    // Copies are passed to the converter because it overwrites the elements of
                    // verticesArr, the array these points were read from.
                    PointF[] pdfVertices = new PointF[4];
                    for (int i = 0; i < 4; i++) {
                        pdfVertices[i] = new PointF(verticesArr[i].x, verticesArr[i].y);
                    }
                    updateStampScreenVerticesFromPdf(pdfVertices, pageSize);
                }
            }
        }
    }

    /**
     * Makes every pending render and commit callback stale, resets rotation and pending scale
     * state, and recycles the pending image before the base class tears down.
     */
    @Override
    public void onDestroy() {
        // Bumping the generation makes a late normal render return without touching this proxy.
        invalidateNormalAppearanceRequests();
        isRotateCommitting = false;
        pendingRotateAppearanceReload = false;
        rotateAppearanceGeneration++;
        clearRotateCommitAppearanceTarget();
        clearRotatePreviewState();
        resetRotateInteraction();
        releasePendingScaleUpImageAppearance();
        super.onDestroy();
    }

    /**
     * Re-syncs from the annotation after its attributes change. It marks a render as needed, drops
     * the cached destination and fetch rect, cancels in-flight normal renders, and rebuilds area
     * and view vertices from the stored rect and vertices.
     */
    @Override
    public void onAnnotAttrChange() {
        // A dirty state together with a null destination makes the next draw recompute and
        // request, whatever the visibility.
        isDirty = true;
        onDrawUpdateAp = true;
        lastApDestRect = null;
        lastApRect.setEmpty();
        // Any render still in flight belongs to the old geometry, so it is invalidated.
        invalidateNormalAppearanceRequests();

        // Without a usable page and annotation, only the flags above are updated.
        if (readerView == null || pageView == null ||
                pdfPage == null || !pdfPage.isValid() ||
                pdfAnnotation == null || !pdfAnnotation.isValid()) {
            return;
        }

        // Unzoomed page size, used to convert the stored PDF geometry into view space.
        RectF sizeUnMatrix = readerView.getPageNoZoomSize(pageView.getPageNum());
        if (sizeUnMatrix == null || sizeUnMatrix.isEmpty()) {
            return;
        }

        RectF rect = pdfAnnotation.getRect();
        if (rect == null) {
            return;
        }
        logStampState("onAnnotAttrChange.beforeSync");

        RectF pdfRect = pdfPage.convertRectFromPage(readerView.isCropMode(), sizeUnMatrix.width(), sizeUnMatrix.height(), rect);
        if (pdfRect == null) {
            return;
        }

        // The area is updated in place, so other holders of the same rect see the new bounds.
        area.set(pdfRect);

        if (pdfAnnotation instanceof CPDFStampAnnotation) {
            // Stored vertices replace the view vertices; invalid ones are rebuilt from the rect as
            // in onInit.
            verticesArr = pdfAnnotation.getVertices();
            // Same fallback quad order as onInit.
            if (!hasValidRotateVertices(verticesArr)) {
                verticesArr = new PointF[4];
                verticesArr[0] = new PointF(rect.left, rect.top);
                verticesArr[1] = new PointF(rect.left, rect.bottom);
                verticesArr[2] = new PointF(rect.right, rect.bottom);
                verticesArr[3] = new PointF(rect.right, rect.top);
            }

            // Copies are handed to the converter because it replaces verticesArr's elements.
            if (hasValidRotateVertices(verticesArr)) {
                PointF[] pdfVertices = new PointF[4];
                for (int i = 0; i < 4; i++) {
                    pdfVertices[i] = new PointF(verticesArr[i].x, verticesArr[i].y);
                }
                updateStampScreenVerticesFromPdf(pdfVertices, sizeUnMatrix);
            }
        }
        logStampState("onAnnotAttrChange.afterSync");

        // Page rotation drives all of onDraw's canvas rotations and width/height swaps.
        rotation = pdfPage.getRotation();
    }

    /**
     * Writes the rotation preview to the annotation: the rect from the view area, then rotation
     * and vertices from ptArr. With commitAppearance it also switches listening back on,
     * regenerates the appearance and clears the cached draw state. It returns early on any invalid
     * context.
     */
    protected void applyRotateTransform(boolean commitAppearance) {
        if (readerView == null || pageView == null ||
                pdfPage == null || !pdfPage.isValid() || area == null || area.isEmpty() ||
                pdfAnnotation == null || !pdfAnnotation.isValid()) {
            return;
        }

        // An empty page size would make the conversion meaningless, so nothing is written.
        RectF sizeUnMatrix = readerView.getPageNoZoomSize(pageView.getPageNum());
        if (sizeUnMatrix.isEmpty()) {
            return;
        }

        // Without a full quad nothing is written; a commit still redraws.
        if (!hasValidRotateVertices(ptArr)) {
            if (commitAppearance && pageView != null) {
                pageView.invalidate();
            }
            return;
        }
        // The bounding area of the rotated quad, converted to PDF space, becomes the annotation
        // rect.
        RectF pdfArea = pdfPage.convertRectToPage(readerView.isCropMode(), sizeUnMatrix.width(), sizeUnMatrix.height(), area);
        logDebug("rotate.apply.begin commit=" + commitAppearance
                + " targetRect=" + formatRect(pdfArea)
                + " area=" + formatRect(area)
                + " currentRotation=" + currentRotation
                + " vertices=" + formatPoints(ptArr)
                + " isImage=" + isImageStampAnnotation()
                + " unknownImage=" + isUnknownStampWithImageAppearance());
        logStampState("rotate.apply.beforeSetRect");
        // Flags the stamp to rebuild its appearance from the new geometry.
        if (pdfAnnotation instanceof CPDFStampAnnotation) {
            ((CPDFStampAnnotation) pdfAnnotation).setShouldUpdateAp(true);
        }

        // Listening is switched back on before the writes, so the committed change is reported.
        if (commitAppearance) {
            pdfAnnotation.enableListenAttrChanged();
        }

        // Rotation and vertices are written only after the rect has been accepted.
        if (((CPDFStampAnnotation) pdfAnnotation).setRect(pdfArea, false)) {
            logStampState("rotate.apply.afterSetRect");
            // The integer rotation truncated from the gesture, together with the quad built at the
            // same angle.
            pdfAnnotation.setRotation(currentRotation);
            pdfAnnotation.setVertices(ptArr);

            logStampState("rotate.apply.afterGeometry");

            if (commitAppearance) {
                logStampState("rotate.apply.beforeUpdateAp");
                // Regenerates the appearance synchronously, before the commit render is requested.
                boolean updated = pdfAnnotation.updateAp();
                logDebug("rotate.apply.afterUpdateAp result=" + updated);
                logStampState("rotate.apply.afterUpdateAp.state");
                onDrawUpdateAp = true;
            }

            // Marks the draw as needing a render once the commit has finished.
            isDirty = true;
            // A commit drops the cached destination and fetch rect, so normal drawing starts again
            // from the new geometry.
            if (commitAppearance) {
                lastApDestRect = null;
                lastApRect.setEmpty();
            }

            // View vertices are rebuilt from what the annotation stored, not from the preview.
            PointF[] pdfVertices = pdfAnnotation.getVertices();
            updateStampScreenVerticesFromPdf(pdfVertices, sizeUnMatrix);
            if (pdfAnnotation instanceof CPDFStampAnnotation) {
                ((CPDFStampAnnotation) pdfAnnotation).setShouldUpdateAp(true);
            }
            // Redraws with the committed geometry; while the commit is running, that draw requests
            // the committed appearance.
            pageView.invalidate();
        }
    }

    /**
     * Base-class render callback. It has no generation check; it routes results the same way as
     * requestNormalAppearance's target and ignores them while a rotation is committing.
     */
    @Override
    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
        // Nothing is applied after detaching.
        if (isDetached) {
            return;
        }

        // The preview keeps its start image and adopts the new one only when it has none.
        if (isRotatePreviewing && !isRotateCommitting) {
            handleRotatePreviewAppearanceReady(resource);
            return;
        }

        // Outside any rotation the result becomes the normal appearance.
        if (!isRotatePreviewing && !isRotateCommitting) {
            handleNormalAppearanceReady(resource);
            return;
        }

        return;
    }

    /**
     * Failures during a rotation are ignored so that the base handling cannot disturb the preview;
     * otherwise the base class deals with them.
     */
    @Override
    public void onLoadFailed(@Nullable Drawable errorDrawable) {
        if (isDetached) {
            return;
        }
        // While a rotation is committing, its own target reports failure through
        // finishRotateCommitAppearance.
        if (isRotatePreviewing || isRotateCommitting) {
            return;
        }
        super.onLoadFailed(errorDrawable);
    }

    /**
     * Writes the corner-scale preview to the annotation on every accepted step: rect from the view
     * area, source rect, and vertices rebuilt at the touch-down rotation, then view vertices from
     * those PDF vertices. An invalid context or empty page size skips the write.
     */
    protected void updateAnnotScaleMoveAttr() {
        if (!hasValidAnnotationContext()) {
            return;
        }

        // Unzoomed page size for converting the area to PDF space.
        RectF sizeUnMatrix = readerView.getPageNoZoomSize(pageView.getPageNum());
        if (sizeUnMatrix.isEmpty()) {
            return;
        }

        // The preview bounding area in PDF space becomes the annotation rect.
        RectF pdfArea = pdfPage.convertRectToPage(readerView.isCropMode(), sizeUnMatrix.width(), sizeUnMatrix.height(), area);
        boolean debug = logCurrentScaleMove;
        if (debug) {
            logDebug("scaleMove.begin count=" + scaleMoveDebugCounter
                    + " targetRect=" + formatRect(pdfArea)
                    + " area=" + formatRect(area)
                    + " currentSource=" + formatRect(currentSourceRect));
            logStampState("scaleMove.beforeSetRect");
        }
        // Asks the stamp to rebuild its appearance with the new geometry.
        if (pdfAnnotation instanceof CPDFStampAnnotation) {
            ((CPDFStampAnnotation) pdfAnnotation).setShouldUpdateAp(true);
        }

        // Source and vertices are written only after the rect has been accepted.
        if (((CPDFStampAnnotation) pdfAnnotation).setRect(pdfArea, false)) {
            if (debug) {
                logStampState("scaleMove.afterSetRect");
            }
            // Without a pending source rect only the rect changes.
            if (currentSourceRect != null) {
                pdfAnnotation.setSourceRect(currentSourceRect);
                // The rotation is fixed at touch-down, not read again, so the angle stays the same
                // throughout the scale.
                int normalizedRotation = downNormalizedRotation;

                // The same rebuild as the move step, so the stored quad and the preview agree.
                PointF[] pdfVertices = StampGeometry.buildRotatedVerticesFromSourceRect(
                        currentSourceRect,
                        normalizedRotation
                );

                pdfAnnotation.setVertices(pdfVertices);

                // Replaces the preview vertices with ones converted from the stored quad, keeping
                // screen and PDF in step.
                updateStampScreenVerticesFromPdf(pdfVertices, sizeUnMatrix);
                if (debug) {
                    logDebug("scaleMove.afterGeometry normalizedRotation=" + normalizedRotation
                            + " pdfVertices=" + formatPoints(pdfVertices));
                    logStampState("scaleMove.afterGeometry.state");
                }
            }
            if (pdfAnnotation instanceof CPDFStampAnnotation) {
                ((CPDFStampAnnotation) pdfAnnotation).setShouldUpdateAp(true);
            }
        }
        // Redraws even when the rect was refused.
        pageView.invalidate();
    }

    /**
     * Queues the corner-scale commit. The pending payload is copied into final locals and the
     * fields are cleared at once, so a new gesture cannot change what the job writes. Any queued
     * commit job is cancelled before this one is queued.
     */
    protected void updateAnnotScaleUpAttr() {
        if (readerView == null) {
            return;
        }
        // Copies the four view vertices; any pending array must have at least four entries.
        PointF[] vertexSnapshot = null;
        if (pendingScaleUpVertices != null) {
            vertexSnapshot = new PointF[]{
                    new PointF(pendingScaleUpVertices[0].x, pendingScaleUpVertices[0].y),
                    new PointF(pendingScaleUpVertices[1].x, pendingScaleUpVertices[1].y),
                    new PointF(pendingScaleUpVertices[2].x, pendingScaleUpVertices[2].y),
                    new PointF(pendingScaleUpVertices[3].x, pendingScaleUpVertices[3].y)
            };
        }
        // Copies of area and source rect, taken on the calling thread before the job runs.
        final RectF scaleUpAreaSnapshot = pendingScaleUpArea != null ? new RectF(pendingScaleUpArea) : null;
        final RectF scaleUpSourceRectSnapshot = pendingScaleUpSourceRect != null ? new RectF(pendingScaleUpSourceRect) : null;
        // The bitmap is handed over, not copied; the job's finally block recycles it.
        final Bitmap scaleUpImageAppearanceSnapshot = pendingScaleUpImageAppearance;
        final String scaleUpImageSourcePathSnapshot = pendingScaleUpImageSourcePath;
        final PointF[] scaleUpVerticesSnapshot = vertexSnapshot;
        logDebug("scaleUp.enqueue area=" + formatRect(scaleUpAreaSnapshot)
                + " source=" + formatRect(scaleUpSourceRectSnapshot)
                + " screenVertices=" + formatPoints(scaleUpVerticesSnapshot)
                + " imageSnapshot=" + formatBitmap(scaleUpImageAppearanceSnapshot)
                + " imageSourcePath=" + scaleUpImageSourcePathSnapshot);
        logStampState("scaleUp.enqueue.state");
        // Clearing the fields hands their ownership to the job.
        pendingScaleUpVertices = null;
        pendingScaleUpArea = null;
        pendingScaleUpSourceRect = null;
        pendingScaleUpImageAppearance = null;
        pendingScaleUpImageSourcePath = null;
        // Only the latest commit job stays queued, so an older one cannot write after this one.
        readerView.cancelJob(updateAnnotAttrTask);
        // In the background it writes rect, source and vertices and then refreshes the appearance
        // by stamp type: a full rebuild for non-text, non-image stamps, an image redraw from the
        // source file for explicit image stamps, and no rebuild for other image-like stamps.
        updateAnnotAttrTask = new CPDFWorker.Job<Boolean>() {
            @Override
            public Boolean doInBackground() {
                // The finally block recycles the handed-over bitmap on every return path.
                try {
                    // Context and area are checked inside the job, because they may have changed
                    // while it was queued.
                    if (!hasValidAnnotationContext() || scaleUpAreaSnapshot == null) {
                        logDebug("scaleUp.bg.abort invalidContext area=" + formatRect(scaleUpAreaSnapshot));
                        return false;
                    }
                    // Reads the page size again, because the view may have changed while the job
                    // waited.
                    RectF currentPageScreenSize = readerView.getPageNoZoomSize(pageView.getPageNum());
                    if (currentPageScreenSize.isEmpty()) {
                        logDebug("scaleUp.bg.abort emptyPageSize");
                        return false;
                    }
                    RectF areaPdf;
                    logStampState("scaleUp.bg.beforeConvert");
                    // The captured view-space area converted to PDF points is the new annotation
                    // rect.
                    areaPdf = pdfPage.convertRectToPage(readerView.isCropMode(), currentPageScreenSize.width(), currentPageScreenSize.height(), scaleUpAreaSnapshot);
                    logDebug("scaleUp.bg.converted targetRect=" + formatRect(areaPdf)
                            + " fromArea=" + formatRect(scaleUpAreaSnapshot)
                            + " sourceSnapshot=" + formatRect(scaleUpSourceRectSnapshot));
                    if (pdfAnnotation instanceof CPDFStampAnnotation) {
                        ((CPDFStampAnnotation) pdfAnnotation).setShouldUpdateAp(true);
                    }
                    // Listening is switched back on before the writes, so this commit triggers the
                    // normal change handling.
                    pdfAnnotation.enableListenAttrChanged();
                    logStampState("scaleUp.bg.beforeSetRect");
                    // A refused rect ends the commit early and lets drawing request renders again.
                    if(!((CPDFStampAnnotation)pdfAnnotation).setRect(areaPdf, false)){
                        isScaleUpCommitting = false;
                        logDebug("scaleUp.bg.setRect.failed targetRect=" + formatRect(areaPdf));
                        return false;
                    }
                    logStampState("scaleUp.bg.afterSetRect");
                    // The view area takes the captured bounds, so the next draw uses the committed
                    // size.
                    area.set(scaleUpAreaSnapshot);
                    isDirty = true;
                    // The committed source rect is the one derived from the quad at release.
                    if (scaleUpSourceRectSnapshot != null) {
                        pdfAnnotation.setSourceRect(scaleUpSourceRectSnapshot);
                        logStampState("scaleUp.bg.afterSetSourceRect");
                    }
                    // Pending rotate vertices come first and are consumed, so a rotate commit that
                    // has not been written yet still lands.
                    if (currentVerticesArr != null) {
                        pdfAnnotation.setRotation(currentRotation);
                        pdfAnnotation.setVertices(currentVerticesArr);
                        logDebug("scaleUp.bg.usedCurrentVertices currentRotation=" + currentRotation
                                + " vertices=" + formatPoints(currentVerticesArr));
                        currentVerticesArr = null;
                    } else if (scaleUpSourceRectSnapshot != null) {
                        // Otherwise the quad is rebuilt from the captured source rect at the
                        // touch-down rotation.
                        int normalizedRotation = downNormalizedRotation;
                        // Text stamps keep their raw stored rotation; others persist the
                        // normalized angle, so rotation and quad agree.
                        int rotationToPersist = isTextStampAnnotation() ? downScaleAnnotationRotation : normalizedRotation;
                        pdfAnnotation.setRotation(rotationToPersist);
                        // Same rebuild as during the drag, so the stored quad matches the last
                        // preview.
                        PointF[] rebuiltVertices = StampGeometry.buildRotatedVerticesFromSourceRect(scaleUpSourceRectSnapshot, normalizedRotation);
                        pdfAnnotation.setVertices(rebuiltVertices);
                        logDebug("scaleUp.bg.builtVertices normalizedRotation=" + normalizedRotation
                                + " rotationToPersist=" + rotationToPersist
                                + " vertices=" + formatPoints(rebuiltVertices));
                    } else if (scaleUpVerticesSnapshot != null) {
                        // Last fallback: the captured view vertices are converted to PDF points
                        // one by one.
                        PointF[] convertedPdfVertices = new PointF[4];
                        for (int i = 0; i < 4; i++) {
                            convertedPdfVertices[i] = pdfPage.convertPointToPage(readerView.isCropMode(),
                                    currentPageScreenSize.width(),
                                    currentPageScreenSize.height(),
                                    scaleUpVerticesSnapshot[i]);
                        }
                        pdfAnnotation.setVertices(convertedPdfVertices);
                        logDebug("scaleUp.bg.convertedScreenVertices vertices=" + formatPoints(convertedPdfVertices));
                    }
                    // Recompute screen vertices from the persisted PDF vertices.
                    PointF[] persistedSnapshot = pdfAnnotation.getVertices();
                    // View vertices are refreshed from what the annotation actually stored.
                    updateStampScreenVerticesFromPdf(persistedSnapshot, currentPageScreenSize);
                    logStampState("scaleUp.bg.afterGeometry");
                    // Only stamps that are neither text nor image get a full appearance rebuild.
                    boolean regenerateApOnGeometryCommit = shouldRegenerateAppearanceOnGeometryCommit();
                    if (regenerateApOnGeometryCommit) {
                        if (pdfAnnotation instanceof CPDFStampAnnotation) {
                            ((CPDFStampAnnotation) pdfAnnotation).setShouldUpdateAp(true);
                        }
                        logStampState("scaleUp.bg.beforeUpdateAp");
                        // Regenerates the appearance on the worker thread; the result is only
                        // logged.
                        boolean updateApResult = pdfAnnotation.updateAp();
                        logDebug("scaleUp.bg.afterUpdateAp result=" + updateApResult);
                        logStampState("scaleUp.bg.afterUpdateAp.state");
                    } else if (shouldRegenerateImageAppearanceOnScale() && scaleUpImageSourcePathSnapshot != null && scaleUpImageSourcePathSnapshot.length() > 0) {
                        // Explicit image stamps decode their source file again and stretch it into
                        // the new rect with updateApWithBitmapFitXY.
                        Bitmap iosStyleScaleUpBitmap = BitmapFactory.decodeFile(scaleUpImageSourcePathSnapshot);
                        logDebug("scaleUp.bg.beforeBitmapFitXY sourcePath=" + scaleUpImageSourcePathSnapshot
                                + " bitmap=" + formatBitmap(iosStyleScaleUpBitmap));
                        logStampState("scaleUp.bg.beforeBitmapFitXY.state");
                        // A failed decode skips the update and leaves the existing appearance in
                        // place.
                        boolean updateApByBitmapFitXY = iosStyleScaleUpBitmap != null
                                && !iosStyleScaleUpBitmap.isRecycled()
                                && ((CPDFStampAnnotation) pdfAnnotation).updateApWithBitmapFitXY(iosStyleScaleUpBitmap, true);
                        logDebug("scaleUp.bg.afterBitmapFitXY result=" + updateApByBitmapFitXY
                                + " bitmap=" + formatBitmap(iosStyleScaleUpBitmap));
                        logStampState("scaleUp.bg.afterBitmapFitXY.state");
                        // The decoded bitmap is used only for this update and is recycled right
                        // after.
                        if (iosStyleScaleUpBitmap != null && !iosStyleScaleUpBitmap.isRecycled()) {
                            iosStyleScaleUpBitmap.recycle();
                        }
                    } else if (isImageStampAnnotation()) {
                        // Image-like stamps without a usable path keep their current appearance.
                        logDebug("scaleUp.bg.imageWithoutSnapshot.skipApUpdate inferredUnknownImage="
                                + isUnknownStampWithImageAppearance()
                                + " sourcePath=" + scaleUpImageSourcePathSnapshot);
                        // Clearing isDirty means this branch does not trigger a render of its own.
                        isDirty = false;
                    }
                    // Ends the stretched-bitmap mode on success; onPostExecute clears it as well.
                    isScaleUpCommitting = false;
                    logStampState("scaleUp.bg.beforeReturn");
                    return true;
                } finally {
                    // The handed-over bitmap is released whatever the outcome.
                    if (scaleUpImageAppearanceSnapshot != null && !scaleUpImageAppearanceSnapshot.isRecycled()) {
                        scaleUpImageAppearanceSnapshot.recycle();
                    }
                }
            }

            // Back on the result side, it ends stretch mode and, on success, re-syncs from the
            // annotation so the next draw requests the committed appearance.
            @Override
            public void onPostExecute(Boolean aBoolean) {
                // Cleared whatever the result, so drawing returns to the normal path.
                isScaleUpCommitting = false;
                logDebug("scaleUp.post result=" + aBoolean);
                logStampState("scaleUp.post.beforeUiRefresh");
                // A failed or aborted job leaves the screen as it is.
                if(aBoolean && pageView !=null){
                    onAnnotAttrChange();
                    logStampState("scaleUp.post.afterOnAttrChange");
                    pageView.invalidate();
                }
            }
        };
        // The job replaces the one cancelled above in the shared field, so the next gesture can
        // cancel it.
        readerView.equeueJob(updateAnnotAttrTask);
    }

    /**
     * Queues the commit for a body move or other pending geometry: rect from the area, source
     * rect, then vertices from the pending rotate quad or rebuilt from the source rect. Appearance
     * rebuild is skipped for text and image stamps.
     */
    @Override
    protected void updateAnnotAttr() {
        if (readerView == null) {
            return;
        }
        logStampState("updateAttr.enqueue");
        // Keeps one commit job queued; an older one is cancelled before it runs.
        readerView.cancelJob(updateAnnotAttrTask);
        // Reads area and pending fields when it runs, not when it is queued.
        this.updateAnnotAttrTask = new CPDFWorker.Job<Boolean>() {
            @Override
            public Boolean doInBackground() {
                // Page and annotation are checked again when the job runs.
                if (!hasValidAnnotationContext()) {
                    logDebug("updateAttr.bg.abort invalidContext");
                    return false;
                }
                RectF pageNoZoomSize = readerView.getPageNoZoomSize(pageView.getPageNum());
                if (pageNoZoomSize.isEmpty()) {
                    logDebug("updateAttr.bg.abort emptyPageSize");
                    return false;
                }
                // The current view area in PDF points becomes the annotation rect.
                RectF targetRect = pdfPage.convertRectToPage(readerView.isCropMode(), pageNoZoomSize.width(), pageNoZoomSize.height(), area);
                logDebug("updateAttr.bg.converted targetRect=" + formatRect(targetRect)
                        + " area=" + formatRect(area)
                        + " currentSource=" + formatRect(currentSourceRect)
                        + " currentVertices=" + formatPoints(currentVerticesArr));
                logStampState("updateAttr.bg.beforeSetRect");
                if (pdfAnnotation instanceof CPDFStampAnnotation) {
                    ((CPDFStampAnnotation) pdfAnnotation).setShouldUpdateAp(true);
                }
                // Unlike the scale commits, this rect write passes true as the second argument.
                boolean rectResult = ((CPDFStampAnnotation) pdfAnnotation).setRect(targetRect, true);
                if (!rectResult) {
                    logDebug("updateAttr.bg.setRect.failed targetRect=" + formatRect(targetRect));
                    return false;
                }
                logStampState("updateAttr.bg.afterSetRect");
                // The moved source rect from ACTION_UP, if one was set.
                if (currentSourceRect != null) {
                    pdfAnnotation.setSourceRect(currentSourceRect);
                    logStampState("updateAttr.bg.afterSetSourceRect");
                }
                // Pending rotate vertices take priority and are consumed so that they are written
                // once.
                if (currentVerticesArr != null) {
                    pdfAnnotation.setRotation(currentRotation);
                    pdfAnnotation.setVertices(currentVerticesArr);
                    logDebug("updateAttr.bg.usedCurrentVertices currentRotation=" + currentRotation + " vertices=" + formatPoints(currentVerticesArr));
                    currentVerticesArr = null;
                } else if (currentSourceRect != null) {
                    // Zero when the rotation equals the base appearance rotation, in which case an
                    // unrotated quad is persisted together with rotation 0.
                    int normalizedRotation = getNormalizedStampRotationForAp();
                    pdfAnnotation.setRotation(normalizedRotation);
                    PointF[] vertices = StampGeometry.buildRotatedVerticesFromSourceRect(currentSourceRect, normalizedRotation);
                    pdfAnnotation.setVertices(vertices);
                    logDebug("updateAttr.bg.builtVertices normalizedRotation=" + normalizedRotation + " vertices=" + formatPoints(vertices));
                }
                // View vertices are rebuilt from the stored quad.
                PointF[] vertices = pdfAnnotation.getVertices();
                updateStampScreenVerticesFromPdf(vertices, pageNoZoomSize);
                logStampState("updateAttr.bg.afterGeometry");
                // Text and image stamps keep their appearance after a move; the job reports
                // success without rebuilding.
                if (!shouldRegenerateAppearanceOnGeometryCommit()) {
                    logDebug("updateAttr.bg.skipApUpdate stampTypeNoRegenerate");
                    return true;
                }

                if (pdfAnnotation instanceof CPDFStampAnnotation) {
                    ((CPDFStampAnnotation) pdfAnnotation).setShouldUpdateAp(true);
                }
                logStampState("updateAttr.bg.beforeUpdateAp");
                // Regenerates the appearance on the worker thread, and the job's result is its
                // return value.
                boolean ar = pdfAnnotation.updateAp();
                logDebug("updateAttr.bg.afterUpdateAp result=" + ar);
                logStampState("updateAttr.bg.afterUpdateAp.state");
                return ar;

            }

            // Applies the result: image stamps keep their cached bitmap, other stamps re-sync and
            // request a render.
            @Override
            public void onPostExecute(Boolean aBoolean) {
                logDebug("updateAttr.post result=" + aBoolean);
                logStampState("updateAttr.post.beforeUiRefresh");
                // A failed commit leaves the view as it is.
                if (!aBoolean)
                    return;
                if (pageView != null) {
                    // Setting lastApRect to the current high-quality rect stops the visibility
                    // test from asking for a new render, so image stamps keep the bitmap they
                    // have.
                    if (isImageStampAnnotation()) {
                        lastApRect.set(pageView.getCurrentHqRect());
                        logStampState("updateAttr.post.imageKeepCache");
                    } else {
                        // Other stamps re-sync and drop their cached state, so the regenerated
                        // appearance is fetched.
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
     * Geometry helpers for stamp quads: rotation of points, bounds of vertices,
     * vertex ordering and point-in-polygon hit testing.
     */
    private static final class StampGeometry {

        /**
         * Midpoint of two points, used for edge centers in the handle layout.
         */
        static PointF midpoint(PointF start, PointF end) {
            return new PointF((start.x + end.x) / 2f, (start.y + end.y) / 2f);
        }

        /**
         * Plain average of the points; it divides by the array length, so the array must contain
         * at least one non-null point.
         */
        static PointF center(PointF[] points) {
            float sumX = 0f;
            float sumY = 0f;
            for (PointF point : points) {
                sumX += point.x;
                sumY += point.y;
            }
            // For a rectangle the average of its corners is its center.
            return new PointF(sumX / points.length, sumY / points.length);
        }

        /**
         * Rotates a point about a pivot with the standard matrix; at 90 degrees, the point (1,0)
         * about the origin goes to (0,1), counterclockwise when y points up.
         */
        static PointF rotatePoint(float x, float y, PointF pivot, float angleDegrees) {
            float radians = (float) (angleDegrees / 180F * Math.PI);
            float translatedX = x - pivot.x;
            float translatedY = y - pivot.y;
            // Shifts to the pivot, rotates, then shifts back.
            return new PointF(
                    (float) (translatedX * Math.cos(radians) - translatedY * Math.sin(radians) + pivot.x),
                    (float) (translatedX * Math.sin(radians) + translatedY * Math.cos(radians) + pivot.y)
            );
        }

        /**
         * Corner order (left,top), (left,bottom), (right,bottom), (right,top), every corner
         * rotated about the rect center: rect (0,100,200,0) at 90 degrees sends (0,100) to
         * (50,-50).
         */
        static PointF[] buildRotatedVerticesFromSourceRect(RectF sourceRect, int rotation) {
            // The pivot is the rect center, so rotating never moves the stamp's center.
            PointF pivot = new PointF(sourceRect.centerX(), sourceRect.centerY());
            PointF pt0 = rotatePoint(sourceRect.left, sourceRect.top, pivot, rotation);
            PointF pt1 = rotatePoint(sourceRect.left, sourceRect.bottom, pivot, rotation);
            PointF pt2 = rotatePoint(sourceRect.right, sourceRect.bottom, pivot, rotation);
            PointF pt3 = rotatePoint(sourceRect.right, sourceRect.top, pivot, rotation);
            return new PointF[]{pt0, pt1, pt2, pt3};
        }

        /**
         * Axis-aligned bounds of the points, ordered with top as the largest y, as PDF rects
         * require.
         */
        static RectF buildBoundsFromVertices(PointF[] vertices) {
            // Starts as a zero-size rect on the first point, which union then grows.
            RectF bounds = new RectF(vertices[0].x, vertices[0].y, vertices[0].x, vertices[0].y);
            for (int index = 1; index < vertices.length; index++) {
                bounds.union(vertices[index].x, vertices[index].y);
            }
            // Keep top above bottom, as PDF rects expect.
            if (bounds.top < bounds.bottom) {
                // After union, top holds the smallest y; swapping makes top the largest y.
                float temp = bounds.top;
                bounds.top = bounds.bottom;
                bounds.bottom = temp;
            }
            return bounds;
        }

        /**
         * Undoes buildRotatedVerticesFromSourceRect: it rotates the quad back by the angle about
         * its centroid and takes the bounds, so a rect rotated and then passed through here comes
         * back unchanged apart from rounding.
         */
        static RectF buildSourceRectFromPdfVertices(PointF pt0, PointF pt1, PointF pt2, PointF pt3, int normalizedRotation) {
            // The centroid of the four points matches the pivot used when the quad was built.
            PointF pivot = new PointF(
                    (pt0.x + pt1.x + pt2.x + pt3.x) / 4f,
                    (pt0.y + pt1.y + pt2.y + pt3.y) / 4f);
            // The negative angle reverses the forward rotation.
            PointF localPt0 = rotatePoint(pt0.x, pt0.y, pivot, -normalizedRotation);
            PointF localPt1 = rotatePoint(pt1.x, pt1.y, pivot, -normalizedRotation);
            PointF localPt2 = rotatePoint(pt2.x, pt2.y, pivot, -normalizedRotation);
            PointF localPt3 = rotatePoint(pt3.x, pt3.y, pivot, -normalizedRotation);
            return buildBoundsFromVertices(new PointF[]{localPt0, localPt1, localPt2, localPt3});
        }

        /**
         * Returns sorted copies of four points, or null if any point or the array is missing; the
         * inputs are left unchanged.
         */
        static PointF[] buildClockwiseVertices(PointF[] vertices) {
            if (vertices == null || vertices.length != 4) {
                return null;
            }
            // New array and new points, so sorting cannot reorder the caller's vertices.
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
                // Copies each point before sorting.
                clockwiseVertices[i] = new PointF(vertices[i].x, vertices[i].y);
            }
            // Order the corners by their angle around the center.
            Arrays.sort(clockwiseVertices, (a, b) -> Double.compare(
                    Math.atan2(a.y - centerY, a.x - centerX),
                    Math.atan2(b.y - centerY, b.x - centerX)));
            return clockwiseVertices;
        }

        /**
         * Even-odd ray test after sorting the corners by angle, so a quad given in any order forms
         * a simple polygon; null or incomplete input counts as outside.
         */
        static boolean containsPointInPolygon(PointF[] polygon, float x, float y) {
            // Sorting turns a convex quad into a simple polygon, which the crossing count needs.
            PointF[] clockwiseVertices = buildClockwiseVertices(polygon);
            if (clockwiseVertices == null) {
                return false;
            }
            boolean inside = false;
            // j trails i by one, so each pass tests the edge from the previous vertex to the
            // current one, including the closing edge.
            for (int i = 0, j = clockwiseVertices.length - 1; i < clockwiseVertices.length; j = i++) {
                PointF current = clockwiseVertices[i];
                PointF previous = clockwiseVertices[j];
                // The small term keeps the divisor non-zero; horizontal edges fail the y test
                // anyway, so they never count as a crossing.
                boolean crosses = ((current.y > y) != (previous.y > y))
                        && (x < (previous.x - current.x) * (y - current.y) / (previous.y - current.y + 0.000001F) + current.x);
                if (crosses) {
                    inside = !inside;
                }
            }
            return inside;
        }
    }
}
