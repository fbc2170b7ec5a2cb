package com.bririzo.ui.proxy;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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

import unnamed.AnnotationAppearanceTask;

public class CPDFStampAnnotImpl extends CPDFAnnotDefaultImpl {


    private boolean enableRotate = false;
    Bitmap rotateBitmap = null;
    boolean isRotateCommitting = false;
    boolean pendingRotateAppearanceReload = false;
    int rotateAppearanceGeneration = 0;
    CustomTarget<Bitmap> rotateCommitAppearanceTarget = null;

    /**
     * Loads the appearance once after a rotate commit, only when a reload is pending. Invalid
     * state or an empty rect ends the commit instead.
     */
    private void requestRotateCommitAppearance(Context context, float scale) {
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
        if (pageView.containsInDisplay(apDestRect)) {
            // Scale the visible rect down so the bitmap stays within the pixel budget
            if (tmpApDestRect.width() * tmpApDestRect.height()* 4 > maxDrawPixel) {
                // Dividing both sides by sqrt(area*4/maxDrawPixel) brings the area within budget
                // while keeping the aspect ratio. For example, 1000x800 with a budget of 1,600,000
                // gives a factor of about 1.414 and a rect of about 707x566.
                float factor = (float) Math.sqrt(tmpApDestRect.width() * tmpApDestRect.height() * 4 / maxDrawPixel);
                oldRect = new RectF(tmpApDestRect.left, tmpApDestRect.top, tmpApDestRect.left + tmpApDestRect.width() / factor,
                        tmpApDestRect.top + tmpApDestRect.height() / factor);
            } else {
                oldRect = new RectF(tmpApDestRect);
            }
        } else if (scale < 10f) {
            // At 90 or 270 degrees the width and height of the area are swapped.
            if (rotation == 90 || rotation == 270) {
                oldRect = new RectF(0, 0, area.height() * scale, area.width() * scale);
            } else {
                oldRect = new RectF(0, 0, area.width() * scale, area.height() * scale);
            }
        } else {
            // At a scale of 10 or more, the offscreen render is fixed at 3x.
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

        tmpGetApRect.set(oldRect);
        lastApRect.setEmpty();
        // The flag is cleared before the load starts, so a second call that comes in meanwhile
        // returns early instead of starting another request.
        pendingRotateAppearanceReload = false;

        // The callbacks compare this captured generation with the field, so a result that arrives
        // after the generation has moved on is dropped and cannot overwrite a newer appearance.
        int requestGeneration = rotateAppearanceGeneration;
        // Cancels any earlier rotate-commit load so that only one target is ever pending.
        clearRotateCommitAppearanceTarget();
        AnnotationAppearanceTask annotationAppearanceTask =
                new AnnotationAppearanceTask(context, pdfAnnotation, oldRect, appearanceType);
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
                apperence = resource;
                if (apperence != null && !apperence.isRecycled()) {
                    apperence.prepareToDraw();
                }
                isDirty = false;
                finishRotateCommitAppearance(true);
            }

            @Override
            public void onLoadFailed(@Nullable Drawable errorDrawable) {
                if (requestGeneration != rotateAppearanceGeneration || !isRotateCommitting || isDetached) {
                    return;
                }
                finishRotateCommitAppearance(false);
            }

            @Override
            public void onLoadCleared(@Nullable Drawable placeholder) {
            }
        };
        // Both caches are skipped so each commit renders the rotated appearance fresh.
        Glide.with(context) 
                .asBitmap()
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .signature(annotationAppearanceTask)
                .priority(Priority.HIGH)
                .load(annotationAppearanceTask)
                .into(rotateCommitAppearanceTarget);
    }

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

    private void finishRotateCommitAppearance(boolean appearanceHandled) {
        isRotateCommitting = false;
        pendingRotateAppearanceReload = false;
        // The request has already completed, so the target is only dropped here and not cleared.
        rotateCommitAppearanceTarget = null;
        clearRotatePreviewState();
        if (pageView != null) {
            if (appearanceHandled) {
                lastApRect.set(pageView.getCurrentHqRect());
            } else {
                lastApRect.setEmpty();
            }
            pageView.invalidate();
        }
    }

    public void setEnableRotate(boolean enableRotate) {
        this.enableRotate = enableRotate;
        // The icon is decoded only when it is enabled and no usable bitmap is held.
        if (this.enableRotate && rotateImageId != 0 && (rotateBitmap == null || rotateBitmap.isRecycled())) {
            rotateBitmap = BitmapFactory.decodeResource(((View) pageView).getContext().getResources(), rotateImageId);
        }
    }

}
