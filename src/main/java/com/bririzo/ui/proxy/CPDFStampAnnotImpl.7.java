package com.bririzo.ui.proxy;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.bumptech.glide.request.transition.Transition;
import com.bririzo.core.annotation.CPDFAnnotation;
import com.bririzo.core.annotation.CPDFStampAnnotation;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.ui.reader.PageView;
import com.bririzo.ui.reader.ReaderView;

public class CPDFStampAnnotImpl extends CPDFAnnotDefaultImpl {
    private float totalAddAngle = 0.0F;
    PointF[] ptArr = new PointF[4];
    int downNormalizedRotation = 0;
    boolean onDrawUpdateAp = true;
    RectF lastApDestRect = null;
    boolean isRotateCommitting = false;
    boolean pendingRotateAppearanceReload = false;
    int rotateAppearanceGeneration = 0;
    boolean isRotatePreviewing = false;

    int scaleMoveDebugCounter = 0;
    boolean logCurrentScaleMove = false;

    @Override
    public boolean onSingleTapUp(float x, float y) {
        if (containsStamp(x, y)) {
            // A stamp that cannot take focus consumes nothing and keeps its current focus state.
            if (!checkFocusable()) {
                return false;
            }
            setFocused(true);
            showContextMenu(readerView, pageView, area);
        } else {
            setFocused(false);
        }
        return isFocused();
    }

    @Override
    public void onInit(ReaderView readerView, PageView pageView, CPDFPage pdfPage, CPDFAnnotation pdfAnnotation) {
        super.onInit(readerView, pageView, pdfPage, pdfAnnotation);
        for (int i = 0; i < focusVerticesArr.length; i++) {
            this.focusVerticesArr[i] = new PointF();
        }

        // Seeds the accumulated angle from the stored rotation, so later rotation continues from
        // the saved value instead of zero.
        totalAddAngle = pdfAnnotation.getRotation();

        if (pdfAnnotation instanceof CPDFStampAnnotation) {
            verticesArr = pdfAnnotation.getVertices();
            RectF sourceRect = pdfAnnotation.getSourceRect();

            // Rebuild a missing or degenerate source rect from the stored vertices
            boolean isRectNull = verticesArr == null;
            if (!isRectNull && verticesArr.length == 4) {
                // A source rect narrower or shorter than 1 unit counts as degenerate and is
                // rebuilt from the four vertices, using the stamp's normalized rotation.
                if (sourceRect == null || Math.abs(sourceRect.width()) < 1f || Math.abs(sourceRect.height()) < 1f) {
                    int rotation = getNormalizedStampRotationForSourceRect();
                    sourceRect = buildSourceRectFromPdfVertices(verticesArr[0], verticesArr[1], verticesArr[2], verticesArr[3], rotation);
                    pdfAnnotation.setSourceRect(sourceRect);
                }
            }

            // Fallback corners are ordered left-top, left-bottom, right-bottom, right-top of the
            // annotation rect.
            if (verticesArr == null || verticesArr.length != 4) {
                verticesArr = new PointF[4];
                RectF rect = pdfAnnotation.getRect();
                verticesArr[0] = new PointF(rect.left, rect.top);
                verticesArr[1] = new PointF(rect.left, rect.bottom);
                verticesArr[2] = new PointF(rect.right, rect.bottom);
                verticesArr[3] = new PointF(rect.right, rect.top);
            }
        }
    }

    @Override
    public void onDestroy() {
        invalidateNormalAppearanceRequests();
        isRotateCommitting = false;
        pendingRotateAppearanceReload = false;
        // Bumping the generation makes any value captured before destroy differ from the current
        // one.
        rotateAppearanceGeneration++;
        clearRotateCommitAppearanceTarget();
        clearRotatePreviewState();
        resetRotateInteraction();
        releasePendingScaleUpImageAppearance();
        super.onDestroy();
    }

    @Override
    public void onAnnotAttrChange() {
        // Clearing the cached appearance rects forces the next draw to rebuild the appearance from
        // the changed attributes.
        isDirty = true;
        onDrawUpdateAp = true;
        lastApDestRect = null;
        lastApRect.setEmpty();
        invalidateNormalAppearanceRequests();

        if (readerView == null || pageView == null ||
                pdfPage == null || !pdfPage.isValid() ||
                pdfAnnotation == null || !pdfAnnotation.isValid()) {
            return;
        }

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

        // area holds the rect in view coordinates, converted against the unzoomed page size.
        area.set(pdfRect);

        if (pdfAnnotation instanceof CPDFStampAnnotation) {
            verticesArr = pdfAnnotation.getVertices();
            if (!hasValidRotateVertices(verticesArr)) {
                verticesArr = new PointF[4];
                verticesArr[0] = new PointF(rect.left, rect.top);
                verticesArr[1] = new PointF(rect.left, rect.bottom);
                verticesArr[2] = new PointF(rect.right, rect.bottom);
                verticesArr[3] = new PointF(rect.right, rect.top);
            }

            if (hasValidRotateVertices(verticesArr)) {
                // Copies the vertices into new points so the screen update works on its own array
                // rather than on verticesArr.
                PointF[] pdfVertices = new PointF[4];
                for (int i = 0; i < 4; i++) {
                    pdfVertices[i] = new PointF(verticesArr[i].x, verticesArr[i].y);
                }
                updateStampScreenVerticesFromPdf(pdfVertices, sizeUnMatrix);
            }
        }
        logStampState("onAnnotAttrChange.afterSync");

        // The page rotation is stored only once all the validity checks above have passed.
        rotation = pdfPage.getRotation();
    }

    protected void applyRotateTransform(boolean commitAppearance) {
        if (readerView == null || pageView == null ||
                pdfPage == null || !pdfPage.isValid() || area == null || area.isEmpty() ||
                pdfAnnotation == null || !pdfAnnotation.isValid()) {
            return;
        }

        RectF sizeUnMatrix = readerView.getPageNoZoomSize(pageView.getPageNum());
        if (sizeUnMatrix.isEmpty()) {
            return;
        }

        // Without four valid rotate vertices nothing is written. A commit still triggers a redraw
        // so the view does not stay on a stale preview.
        if (!hasValidRotateVertices(ptArr)) {
            if (commitAppearance && pageView != null) {
                pageView.invalidate();
            }
            return;
        }
        RectF pdfArea = pdfPage.convertRectToPage(readerView.isCropMode(), sizeUnMatrix.width(), sizeUnMatrix.height(), area);
        logDebug("rotate.apply.begin commit=" + commitAppearance
                + " targetRect=" + formatRect(pdfArea)
                + " area=" + formatRect(area)
                + " currentRotation=" + currentRotation
                + " vertices=" + formatPoints(ptArr)
                + " isImage=" + isImageStampAnnotation()
                + " unknownImage=" + isUnknownStampWithImageAppearance());
        logStampState("rotate.apply.beforeSetRect");
        // The appearance-update flag is set before setRect and again after the geometry is
        // applied, so it is set whichever of these calls runs last.
        if (pdfAnnotation instanceof CPDFStampAnnotation) {
            ((CPDFStampAnnotation) pdfAnnotation).setShouldUpdateAp(true);
        }

        if (commitAppearance) {
            // Attribute-change listening is enabled only for a commit, so preview steps do not
            // trigger attribute-change handling.
            pdfAnnotation.enableListenAttrChanged();
        }

        // The rect is written with false and everything below runs only if setRect reports
        // success, so a rejected rect leaves rotation, vertices and the view untouched, with no
        // invalidate.
        if (((CPDFStampAnnotation) pdfAnnotation).setRect(pdfArea, false)) {
            logStampState("rotate.apply.afterSetRect");
            // Rotation is applied before the vertices so both describe the same state once
            // setVertices returns.
            pdfAnnotation.setRotation(currentRotation);
            pdfAnnotation.setVertices(ptArr);

            logStampState("rotate.apply.afterGeometry");

            if (commitAppearance) {
                logStampState("rotate.apply.beforeUpdateAp");
                boolean updated = pdfAnnotation.updateAp();
                logDebug("rotate.apply.afterUpdateAp result=" + updated);
                logStampState("rotate.apply.afterUpdateAp.state");
                onDrawUpdateAp = true;
            }

            isDirty = true;
            if (commitAppearance) {
                lastApDestRect = null;
                lastApRect.setEmpty();
            }

            PointF[] pdfVertices = pdfAnnotation.getVertices();
            updateStampScreenVerticesFromPdf(pdfVertices, sizeUnMatrix);
            if (pdfAnnotation instanceof CPDFStampAnnotation) {
                ((CPDFStampAnnotation) pdfAnnotation).setShouldUpdateAp(true);
            }
            pageView.invalidate();
        }
    }

    @Override
    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
        if (isDetached) {
            return;
        }

        // A bitmap is used as a preview only while previewing and not yet committing, and as the
        // normal appearance only when neither flag is set. A result arriving during a commit falls
        // through and is dropped.
        if (isRotatePreviewing && !isRotateCommitting) {
            handleRotatePreviewAppearanceReady(resource);
            return;
        }

        if (!isRotatePreviewing && !isRotateCommitting) {
            handleNormalAppearanceReady(resource);
            return;
        }

        return;
    }

    @Override
    public void onLoadFailed(@Nullable Drawable errorDrawable) {
        if (isDetached) {
            return;
        }
        // Load failures during a rotate preview or commit are swallowed so the default failure
        // handling does not interfere with the rotate flow.
        if (isRotatePreviewing || isRotateCommitting) {
            return;
        }
        super.onLoadFailed(errorDrawable);
    }

    protected void updateAnnotScaleMoveAttr() {
        if (!hasValidAnnotationContext()) {
            return;
        }

        RectF sizeUnMatrix = readerView.getPageNoZoomSize(pageView.getPageNum());
        if (sizeUnMatrix.isEmpty()) {
            return;
        }

        RectF pdfArea = pdfPage.convertRectToPage(readerView.isCropMode(), sizeUnMatrix.width(), sizeUnMatrix.height(), area);
        boolean debug = logCurrentScaleMove;
        if (debug) {
            logDebug("scaleMove.begin count=" + scaleMoveDebugCounter
                    + " targetRect=" + formatRect(pdfArea)
                    + " area=" + formatRect(area)
                    + " currentSource=" + formatRect(currentSourceRect));
            logStampState("scaleMove.beforeSetRect");
        }
        if (pdfAnnotation instanceof CPDFStampAnnotation) {
            ((CPDFStampAnnotation) pdfAnnotation).setShouldUpdateAp(true);
        }

        if (((CPDFStampAnnotation) pdfAnnotation).setRect(pdfArea, false)) {
            if (debug) {
                logStampState("scaleMove.afterSetRect");
            }
            if (currentSourceRect != null) {
                pdfAnnotation.setSourceRect(currentSourceRect);
                // The rotation captured at gesture start is used rather than the live one, so
                // vertices rebuilt from the resized source rect keep the orientation the stamp had
                // when the drag began.
                int normalizedRotation = downNormalizedRotation;

                PointF[] pdfVertices = StampGeometry.buildRotatedVerticesFromSourceRect(
                        currentSourceRect,
                        normalizedRotation
                );

                pdfAnnotation.setVertices(pdfVertices);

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
        // Redraws even when setRect was rejected, so the view repaints after every scale or move
        // step.
        pageView.invalidate();
    }


}
