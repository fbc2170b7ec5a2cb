package com.bririzo.ui.proxy;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;
import com.bririzo.core.annotation.CPDFStampAnnotation;
import com.bririzo.ui.reader.PageView;

/**
 * Touch handling for a stamp annotation: rotating it by dragging a handle, and resizing it.
 * Rotation is shown as a live preview and written to the annotation only when the finger lifts.
 */
public class CPDFStampAnnotImpl extends CPDFAnnotDefaultImpl {
    private RectF rotateBitmapRect = new RectF();
    private boolean isRotating = false;
    private boolean isRotateHandlePressed = false;
    private boolean enableRotate = false;
    private float totalAddAngle = 0f;

    PointF[] ptArr = new PointF[4];

    PointF center = new PointF();

    RectF offSourceRect = new RectF(0,0,0,0);

    float downRotateTouchAngle = 0f;
    float downRotateAnnotationAngle = 0f;

    boolean onDrawUpdateAp = true;
    boolean isScale = true;
    boolean isRotateCommitting = false;
    boolean pendingRotateAppearanceReload = false;
    int rotateAppearanceGeneration = 0;
    float rotatePreviewDeltaAngle = 0f;

    private String rotateHandleAnchorEdge = "top";
    private String lockedRotateHandleAnchorEdge = null;
    private int lockedRotateHandleEdgeIndex = -1;
    private int currentRotateHandleEdgeIndex = -1;

    /**
     * The stored source rect is used only when it is at least 1 unit in both width and height.
     * Otherwise the annotation rect is used, so the rotation centre and vertices still have a
     * usable box.
     */
    private RectF getResolvedSourceRect() {
        RectF sourceRect = super.pdfAnnotation.getSourceRect();
        if (sourceRect == null || Math.abs(sourceRect.width()) < 1f || Math.abs(sourceRect.height()) < 1f) {
            sourceRect = super.pdfAnnotation.getRect();
        }
        return sourceRect;
    }

    private void clearRotateHandleLock() {
        lockedRotateHandleAnchorEdge = null;
        lockedRotateHandleEdgeIndex = -1;
    }

    private void resetRotateInteraction() {
        isRotating = false;
        isRotateHandlePressed = false;
        clearRotateHandleLock();
    }

    private boolean handleRotateDown(MotionEvent motionEvent) {
        if (!enableRotate || rotateBitmapRect == null || !rotateBitmapRect.contains(motionEvent.getX(), motionEvent.getY())) {
            return false;
        }

        isRotateHandlePressed = true;
        isRotating = false;
        // The handle edge is locked at press time so the handle does not jump to another edge
        // while the stamp turns under the finger.
        lockedRotateHandleAnchorEdge = rotateHandleAnchorEdge;
        lockedRotateHandleEdgeIndex = currentRotateHandleEdgeIndex;
        super.oldRawX = motionEvent.getRawX();
        super.oldRawY = motionEvent.getRawY();
        // The centre, the start touch angle and the start annotation angle are all taken here.
        // Each move then turns the stamp by how far the finger has swept since the press, not to
        // the finger's absolute angle.
        totalAddAngle = super.pdfAnnotation.getRotation();
        RectF sourceRect = getResolvedSourceRect();
        center = convertPointFromPage(sourceRect.centerX(), sourceRect.centerY());
        downRotateAnnotationAngle = getNormalizedStampRotationForSourceRect();
        downRotateTouchAngle = computeRotationTouchAngle(motionEvent.getX(), motionEvent.getY(), center);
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

    private boolean tryActivateRotateGesture(MotionEvent motionEvent) {
        float dx = motionEvent.getRawX() - super.oldRawX;
        float dy = motionEvent.getRawY() - super.oldRawY;
        // A squared distance of 4 is 2 raw pixels. A smaller jitter keeps the press as a plain tap
        // on the handle.
        if (dx * dx + dy * dy < 4f) {
            return false;
        }

        this.isRotating = true;
        // Attribute-change listening is switched off before the preview starts changing rotation
        // and vertices. Each exit path from a started rotation turns it back on.
        super.pdfAnnotation.disableListenAttrChanged(true);
        prepareImageAppearanceBaseForRotate();
        beginRotatePreview();
        return true;
    }

    private void prepareImageAppearanceBaseForRotate() {
        if (!isImageStampAnnotation()) {
            return;
        }

        logStampState("rotate.prepareImageBase.beforeUpdateAp");
        // Image stamps refresh their appearance once before rotating, so the preview starts from a
        // current image.
        boolean updated = super.pdfAnnotation.updateAp();
        logDebug("rotate.prepareImageBase.afterUpdateAp result=" + updated);
        logStampState("rotate.prepareImageBase.afterUpdateAp.state");
    }

    /**
     * Maps any angle into [0, 360). For example, -30 becomes 330 and 725 becomes 5.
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

    private void updateAreaFromPdfVertices(PointF[] pdfVertices, RectF pageSize) {
        RectF bounds = StampGeometry.buildBoundsFromVertices(pdfVertices);
        super.area = pdfPage.convertRectFromPage(readerView.isCropMode(), pageSize.width(), pageSize.height(), bounds);
    }

    private boolean updateRotatePreview(PointF[] rotatedPdfVertices, float totalRotation, RectF pageSize) {
        // The old screen and PDF vertices are saved first, so an angle that pushes a corner off
        // the page can be undone. The stamp then stays at the last accepted angle.
        saveVerticesArr();
        savePtArr();
        ptArr = rotatedPdfVertices;
        updateStampScreenVerticesFromPdf(rotatedPdfVertices, pageSize);
        if (!areScreenVerticesWithinPageBounds(verticesArr, pageSize)) {
            restoreVerticesArr();
            restorePtArr();
            if (pageView != null) {
                pageView.invalidate();
            }
            return false;
        }

        // totalAddAngle changes only for an accepted angle. It is truncated to whole degrees for
        // the annotation, so 45.9 becomes 45.
        totalAddAngle = totalRotation;
        int rotation = (int) totalRotation;
        rotatePreviewDeltaAngle = normalizeRotationDelta(rotation - downRotateAnnotationAngle);
        setCurrentRotation(rotation);
        setCurrentVerticesArr(rotatedPdfVertices);
        updateAreaFromPdfVertices(rotatedPdfVertices, pageSize);
        setCurrentSourceRect(null);
        return true;
    }

    /**
     * 旋转模式下拖动旋转点，实时改变图章角度
     */
    private boolean handleRotateMove(MotionEvent motionEvent, RectF pageSize) {
        if (!isRotating && !isRotateHandlePressed) {
            return false;
        }

        // While the handle is pressed but the 2-pixel threshold is not yet reached, the event is
        // still consumed so it does not start a move.
        if (!isRotating && !tryActivateRotateGesture(motionEvent)) {
            return true;
        }

        onDrawUpdateAp = false;

        float deltaAngle = normalizeRotationDelta(computeRotationTouchAngle(motionEvent.getX(), motionEvent.getY(), center) - downRotateTouchAngle);
        float totalRotation = normalizeRotation(downRotateAnnotationAngle + deltaAngle);
        PointF[] rotatedVertices = StampGeometry.buildRotatedVerticesFromSourceRect(getResolvedSourceRect(), (int) totalRotation);
        if (!updateRotatePreview(rotatedVertices, totalRotation, pageSize)) {
            return true;
        }

        if (pageView != null) {
            pageView.invalidate();
        }
        return true;
    }

    private boolean handleRotateUp(RectF pageSize) {
        if (!isRotateHandlePressed && !isRotating) {
            return false;
        }

        // A press and release on the handle with no drag only drops the press state. Nothing is
        // committed.
        if (isRotateHandlePressed && !isRotating) {
            isRotateHandlePressed = false;
            clearRotateHandleLock();
            if (pageView != null) {
                pageView.invalidate();
            }
            return true;
        }

        ((CPDFStampAnnotation) super.pdfAnnotation).setShouldUpdateAp(true);

        // If the final vertices are not valid, listening is restored and the pre-rotate snapshot
        // is put back instead of committing.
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

        setCurrentRotation((int) totalAddAngle);
        setCurrentVerticesArr(ptArr);
        updateAreaFromPdfVertices(ptArr, pageSize);
        // The interaction is cleared and rotate mode is turned off before the commit. Later
        // touches then go to normal handling.
        resetRotateInteraction();
        setCurrentSourceRect(null);
        setEnableRotate(false);
        // Without a valid annotation context there is nothing to commit. The preview is rolled
        // back and the menu is still shown for the current area.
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

        invalidateNormalAppearanceRequests();
        isRotateCommitting = true;
        pendingRotateAppearanceReload = true;
        // Bumping the generation sets this commit apart from any earlier rotate appearance work.
        rotateAppearanceGeneration++;
        clearRotateCommitAppearanceTarget();
        logDebug("rotate.up.commitRequest rotation=" + currentRotation
                + " area=" + formatRect(area)
                + " vertices=" + formatPoints(ptArr)
                + " isImage=" + isImageStampAnnotation()
                + " unknownImage=" + isUnknownStampWithImageAppearance());
        logStampState("rotate.up.beforeCommit");
        applyRotateTransform(true);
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

    private void updateScale(MotionEvent motionEvent) {
        RectF pageSize = readerView.getPageNoZoomSize(pageView.getPageNum());
        PointF leftTopPt = pdfPage.convertPointToPage(readerView.isCropMode(), pageSize.width(), pageSize.height(), verticesArr[0]);
        PointF rightTopPt = pdfPage.convertPointToPage(readerView.isCropMode(), pageSize.width(), pageSize.height(), verticesArr[1]);
        PointF rightBottomPt = pdfPage.convertPointToPage(readerView.isCropMode(), pageSize.width(), pageSize.height(), verticesArr[2]);
        PointF leftBottomPt = pdfPage.convertPointToPage(readerView.isCropMode(), pageSize.width(), pageSize.height(), verticesArr[3]);

        RectF rectF = new RectF();
        // In PDF page space y grows upward, so top is the largest y and bottom is the smallest.
        rectF.left = Math.min(Math.min(leftTopPt.x, rightTopPt.x), Math.min(rightBottomPt.x, leftBottomPt.x));
        rectF.right = Math.max(Math.max(leftTopPt.x, rightTopPt.x), Math.max(rightBottomPt.x, leftBottomPt.x));
        rectF.top = Math.max(Math.max(leftTopPt.y, rightTopPt.y), Math.max(rightBottomPt.y, leftBottomPt.y));
        rectF.bottom = Math.min(Math.min(leftTopPt.y, rightTopPt.y), Math.min(rightBottomPt.y, leftBottomPt.y));
        super.area = new RectF(rectF.left, rectF.top, rectF.right, rectF.bottom);

        //convert 为view坐标系的area
        super.area = pdfPage.convertRectFromPage(readerView.isCropMode(), pageSize.width(), pageSize.height(), super.area);

        setCurrentSourceRect(buildSourceRectFromPdfVertices(leftTopPt, rightTopPt, rightBottomPt, leftBottomPt, getNormalizedStampRotationForSourceRect()));
        setCurrentVerticesArr(null);
        updateAnnotScaleMoveAttr();

        // The raw touch point and the move offset are reset, so the next scale step is measured
        // from this state.
        super.oldRawX = motionEvent.getRawX();
        super.oldRawY = motionEvent.getRawY();
        offSourceRect.set(0, 0, 0, 0);
    }

    private boolean containsFocusedStamp(float x, float y) {
        return StampGeometry.containsPointInPolygon(focusVerticesArr, x, y);
    }

    /**
     * Offsets of 0.5 units or less count as no movement.
     */
    private boolean hasPendingMoveOffset() {
        return Math.abs(offSourceRect.left) > 0.5f
                || Math.abs(offSourceRect.top) > 0.5f
                || Math.abs(offSourceRect.right) > 0.5f
                || Math.abs(offSourceRect.bottom) > 0.5f;
    }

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

    private void updateStampScreenVerticesFromPdf(PointF[] pdfVertices, RectF pageSize) {
        // Input that is not exactly four points leaves the current screen vertices as they are.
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

        // The PDF vertex order is shifted by one place per 90 degrees of page rotation. For
        // example, at 90 degrees screen vertex 0 takes PDF vertex 1, and at 270 degrees it takes
        // PDF vertex 3.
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

    private void abortRotateCommitAppearance() {
        isRotateCommitting = false;
        pendingRotateAppearanceReload = false;
        rotateAppearanceGeneration++;
        clearRotateCommitAppearanceTarget();
        clearRotatePreviewState();
        // The last appearance rect is emptied along with the commit state, so nothing from the
        // aborted commit is reused.
        lastApRect.setEmpty();
        if (pageView != null) {
            pageView.invalidate();
        }
    }

}
