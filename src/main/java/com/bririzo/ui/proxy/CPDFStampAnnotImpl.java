package com.bririzo.ui.proxy;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.bririzo.core.annotation.CPDFAnnotation;
import com.bririzo.ui.reader.PageView;

import unnamed.AnnotationAppearanceTask;

public class CPDFStampAnnotImpl extends CPDFAnnotDefaultImpl {

    private float totalAddAngle = 0f;
    PointF[] ptArr = new PointF[4];
    PointF[] oldVerticesArr = new PointF[4];
    PointF[] oldPtArr = new PointF[4];
    Rect lastApperenceRect = null;
    Bitmap lastApperence = null;
    int normalAppearanceGeneration = 0;
    CustomTarget<Bitmap> normalAppearanceTarget = null;
    boolean isRotateCommitting = false;
    boolean isRotatePreviewing = false;
    float rotatePreviewDeltaAngle = 0;
    RectF rotatePreviewStartArea = new RectF();
    PointF[] rotatePreviewStartVertices = new PointF[4];
    PointF[] rotatePreviewStartPdfVertices = new PointF[4];
    Bitmap rotatePreviewBitmap = null;
    Rect rotatePreviewBitmapRect = null;
    Bitmap pendingScaleUpImageAppearance = null;
    String pendingScaleUpImageSourcePath = null;
    private static final String STAMP_DEBUG_TAG = "CPDFStampDebug";
    private static final boolean STAMP_DEBUG_LOG = false;
    private static final float ROTATE_GESTURE_SLOP = 2f;
    private static final float TAP_MOVE_EPSILON = 0.5f;

    private void saveVerticesArr() {
        if (verticesArr != null && verticesArr.length == 4) {
            for (int i = 0; i < 4; i++) {
                // Fresh PointF objects make the saved copy independent of later edits to
                // verticesArr.
                oldVerticesArr[i] = new PointF();
                oldVerticesArr[i].x = verticesArr[i].x;
                oldVerticesArr[i].y = verticesArr[i].y;
            }
        }
    }

    /**
     * Requires an earlier saveVerticesArr, since oldVerticesArr entries are read without a null
     * check.
     */
    private void restoreVerticesArr() {
        if (verticesArr != null && verticesArr.length == 4) {
            for (int i = 0; i < 4; i++) {
                verticesArr[i].x = oldVerticesArr[i].x;
                verticesArr[i].y = oldVerticesArr[i].y;
            }
        }
    }

    private void savePtArr() {
        if (ptArr != null && ptArr.length == 4) {
            for (int i = 0; i < 4; i++) {
                oldPtArr[i] = new PointF();
                // A null entry is saved as (0,0).
                if (ptArr[i] != null) {
                    oldPtArr[i].x = ptArr[i].x;
                    oldPtArr[i].y = ptArr[i].y;
                }
            }
        }
    }

    /**
     * ptArr is rebuilt if missing or of the wrong length; oldPtArr must already be filled by
     * savePtArr.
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
     * Copies up to the shorter length, reusing target PointF objects; a null source entry makes
     * the target entry null.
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
     * lastApperence is preferred over apperence; recycled bitmaps are never returned.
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

    @Nullable
    private Rect getStableAppearanceRect(@Nullable Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) {
            return null;
        }
        // lastApperenceRect is used only while lastApperence is still drawable; otherwise the
        // whole bitmap is the source.
        if (lastApperenceRect != null && lastApperence != null && !lastApperence.isRecycled()) {
            return lastApperenceRect;
        }
        return new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
    }

    private void captureImageScaleAppearance() {
        // Any pending bitmap is recycled first, so a new capture never leaks the previous one.
        releasePendingScaleUpImageAppearance();
        pendingScaleUpImageSourcePath = null;
        String imageStampSourcePath = getImageStampSourcePath();
        if (imageStampSourcePath == null || imageStampSourcePath.length() == 0) {
            logDebug("captureImageScaleAppearance.skipNoSourcePath explicitImage=" + isExplicitImageStampAnnotation()
                    + " unknownImage=" + isUnknownStampWithImageAppearance());
            return;
        }
        // The source path is kept even when regeneration on scale is not wanted.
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

    private void releasePendingScaleUpImageAppearance() {
        // This class owns the pending bitmap, so it is recycled here rather than just dropped.
        if (pendingScaleUpImageAppearance != null && !pendingScaleUpImageAppearance.isRecycled()) {
            pendingScaleUpImageAppearance.recycle();
        }
        pendingScaleUpImageAppearance = null;
        pendingScaleUpImageSourcePath = null;
    }

    private void logDebug(String message) {
    }

    private boolean nextScaleMoveDebugEnabled() {
        return false;
    }

    private String formatRect(RectF rect) {
        if (rect == null) {
            return "null";
        }
        return "[" + rect.left + "," + rect.top + "," + rect.right + "," + rect.bottom + " w=" + rect.width() + " h="
                + rect.height() + "]";
    }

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

    private void beginRotatePreview() {
        // Repeated calls during one gesture keep the first snapshot.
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
        // The rect is copied so later changes to lastApperenceRect do not move the preview source;
        // the bitmap itself is shared, not copied.
        rotatePreviewBitmapRect = stableRect == null ? null : new Rect(stableRect);
    }

    private void restoreRotatePreviewSnapshot() {
        if (!isRotatePreviewing) {
            return;
        }
        area.set(rotatePreviewStartArea);
        copyPointArray(rotatePreviewStartVertices, verticesArr);
        copyPointArray(rotatePreviewStartPdfVertices, ptArr);
        currentVerticesArr = null;
        // Rotation reverts to the annotation's stored value when it is valid, otherwise the
        // current one is kept; totalAddAngle is reset to match.
        currentRotation = pdfAnnotation != null && pdfAnnotation.isValid()
                ? pdfAnnotation.getRotation()
                : currentRotation;
        totalAddAngle = currentRotation;
        setCurrentSourceRect(null);
    }

    /**
     * References are only dropped, not recycled, because the preview bitmap may be the same object
     * as lastApperence or apperence.
     */
    private void clearRotatePreviewState() {
        isRotatePreviewing = false;
        rotatePreviewDeltaAngle = 0f;
        rotatePreviewBitmap = null;
        rotatePreviewBitmapRect = null;
    }

    private void clearNormalAppearanceTarget() {
        if (normalAppearanceTarget != null) {
            // The page view's context is preferred; with no view at all, the reference is dropped
            // without clearing the Glide request.
            View view = pageView != null ? pageView : readerView;
            Context context = view != null ? view.getContext() : null;
            if (context != null) {
                Glide.with(context).clear(normalAppearanceTarget);
            }
        }
        normalAppearanceTarget = null;
    }

    private void invalidateNormalAppearanceRequests() {
        normalAppearanceGeneration++;
        clearNormalAppearanceTarget();
    }

    private void requestNormalAppearance(@Nullable Context context, @Nullable RectF requestRect) {
        if (context == null || requestRect == null || requestRect.width() <= 0 || requestRect.height() <= 0) {
            return;
        }
        if (isImageStampAnnotation()) {
            logDebug("requestNormalAppearance requestRect=" + formatRect(requestRect));
            logStampState("requestNormalAppearance.state");
        }
        // Each request takes a new generation number, so a callback from an older request sees a
        // mismatch and drops its bitmap.
        final int currentGeneration = ++normalAppearanceGeneration;
        clearNormalAppearanceTarget();
        tmpGetApRect.set(requestRect);
        AnnotationAppearanceTask task = new AnnotationAppearanceTask(context, pdfAnnotation, requestRect, appearanceType);
        // Glide needs a positive target size; the size is truncated, made non-negative and raised
        // to at least 1, so a 0.4-wide rect still asks for 1 pixel.
        normalAppearanceTarget = new CustomTarget<Bitmap>(
                Math.max(1, Math.abs((int) requestRect.width())),
                Math.max(1, Math.abs((int) requestRect.height()))
        ) {
            @Override
            public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                // Results of superseded requests are ignored.
                if (currentGeneration != normalAppearanceGeneration || isDetached) {
                    return;
                }
                normalAppearanceTarget = null;
                // While a rotation is being committed, the result matches neither branch and is
                // dropped.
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
                normalAppearanceTarget = null;
                if (!isRotatePreviewing) {
                    boolean rotateCommitting = isRotateCommitting;
                }
            }
        };
        // Both caches are off and the task is the signature, so every request renders a fresh
        // appearance for the current annotation state and size.
        Glide.with(context)
                .asBitmap()
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .signature(task)
                .priority(Priority.HIGH)
                .load(task)
                .into(normalAppearanceTarget);
    }

    private void handleNormalAppearanceReady(@NonNull Bitmap resource) {
        apperence = resource;
        if (apperence != null && !apperence.isRecycled()) {
            // prepareToDraw lets the bitmap be readied for drawing before the next frame uses it.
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

    private void handleRotatePreviewAppearanceReady(@NonNull Bitmap resource) {
        apperence = resource;
        if (apperence != null && !apperence.isRecycled()) {
            apperence.prepareToDraw();
            // A bitmap captured at preview start takes priority; a fresh render only fills the
            // preview when none was available.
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
     * For 90 and 270 the bitmap is drawn turned a quarter, so its unrotated box swaps width and
     * height.
     */
    private void configureTmpApDestRect(RectF sourceDestRect, RectF targetTmpRect) {
        if (rotation == 90 || rotation == 270) {
            targetTmpRect.set(0, 0, sourceDestRect.height(), sourceDestRect.width());
        } else {
            targetTmpRect.set(0, 0, sourceDestRect.width(), sourceDestRect.height());
        }
    }

    private void drawAppearanceWithPageRotation(Canvas canvas, Bitmap bitmap, Rect bitmapRect, RectF destRect, RectF tmpDestRect) {
        if (bitmap == null || bitmap.isRecycled() || bitmapRect == null) {
            return;
        }
        canvas.save();
        // The origin moves to the corner of destRect where the bitmap's top-left lands after
        // rotating. For rotation 90 and a 100x50 destRect at (10,20), tmpDestRect is 50x100;
        // translating to (110,20) and rotating 90 degrees clockwise fills x 10..110, y 20..70.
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

    private void drawRotateInteractionPreview(Context context, Canvas canvas, float scale) {
        // apDestRect is set before the commit request, which may need the current on-screen area.
        apDestRect.set(area.left * scale, area.top * scale, area.right * scale, area.bottom * scale);
        configureTmpApDestRect(apDestRect, tmpApDestRect);

        if (isRotateCommitting) {
            requestRotateCommitAppearance(context, scale);
        }

        Bitmap bitmap = rotatePreviewBitmap != null && !rotatePreviewBitmap.isRecycled()
                ? rotatePreviewBitmap
                : getStableAppearanceBitmap();
        Rect bitmapRect = rotatePreviewBitmapRect != null ? rotatePreviewBitmapRect : getStableAppearanceRect(bitmap);
        // With no usable bitmap or an empty start area, only the controls are drawn for this
        // frame.
        if (bitmap == null || bitmapRect == null || rotatePreviewStartArea.isEmpty()) {
            drawFocusedStampControls(canvas, scale);
            return;
        }

        RectF startDest = new RectF(
                rotatePreviewStartArea.left * scale,
                rotatePreviewStartArea.top * scale,
                rotatePreviewStartArea.right * scale,
                rotatePreviewStartArea.bottom * scale
        );
        RectF startTmpDest = new RectF();
        configureTmpApDestRect(startDest, startTmpDest);
        canvas.save();
        // The preview does not re-render per move: the start snapshot is drawn in its start area
        // and turned by the negative delta about that area's centre.
        canvas.rotate(-rotatePreviewDeltaAngle, rotatePreviewStartArea.centerX() * scale, rotatePreviewStartArea.centerY() * scale);
        drawAppearanceWithPageRotation(canvas, bitmap, bitmapRect, startDest, startTmpDest);
        canvas.restore();
        drawFocusedStampControls(canvas, scale);
    }

}
