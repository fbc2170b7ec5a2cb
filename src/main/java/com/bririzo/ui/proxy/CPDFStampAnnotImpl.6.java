package com.bririzo.ui.proxy;

import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;
import com.bririzo.core.annotation.CPDFAnnotation;
import com.bririzo.ui.proxy.CPDFAnnotationDragHelper.DragMode;
import com.bririzo.ui.reader.PageView;
import com.bririzo.ui.reader.ReaderView;

/**
 * Stamp annotation touch handling: moving by accumulated offsets, corner scaling with the opposite
 * corner fixed, and delegated rotation.
 */
public class CPDFStampAnnotImpl extends CPDFAnnotDefaultImpl {

    /**
     * Holds summed per-edge translation deltas, not a real rectangle; zero on every edge means no
     * pending move.
     */
    RectF offSourceRect = new RectF(0, 0, 0, 0);
    // 缩放约束：minWH 避免缩到不可见
    float minWH = 20f;

    // Scale anchors captured on touch-down (screen and PDF space).
    PointF[] downScreenQuad = new PointF[4];
    int downDragScreenIdx = -1;
    int downAnchorScreenIdx = -1;
    int downDragPdfIdx = -1;
    PointF downAnchorScreen = new PointF();
    PointF downDragScreen = new PointF();
    float downDiagonalLen = 0f;
    RectF downSourceRect = new RectF();
    int downNormalizedRotation = 0;
    int downScaleAnnotationRotation = 0;
    int downAnchorPdfIdx = -1;
    PointF downAnchorPdf = new PointF();

    // Cached scale-up payload, committed on touch-up through updateAnnotScaleUpAttr.
    PointF[] pendingScaleUpVertices = null;
    RectF pendingScaleUpArea = null;
    RectF pendingScaleUpSourceRect = null;
    boolean isScaleUpCommitting = false;

    boolean onDrawUpdateAp = true;
    boolean isScale = true;
    int scaleMoveDebugCounter = 0;
    boolean logCurrentScaleMove = false;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Zoom defaults to 1 when there is no page view.
        float scale = 1;
        if (this.pageView != null) {
            scale = this.pageView.getScaleValue();
        }

        RectF pageSize = readerView.getPageNoZoomSize(this.pageView.getPageNum());
        ensureSourceRectInitialized();

        // NOTE: 逻辑顺序说明
        // 1) ACTION_DOWN：命中分类 + 记录锚点/命中边/锚点/原始矩阵
        // 2) ACTION_MOVE：缩放使用“锚点固定 + 命中边跟随手指”反解，移动走原 dragHelper
        // 3) ACTION_UP：落盘到 editor（updateAnnotAttr / updateAnnotScaleUpAttr）
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                onDrawUpdateAp = true;
                isScale = false;
                logCurrentScaleMove = false;
                // Rotation handling runs first at each stage. When it consumes the event, scaling
                // and moving are skipped.
                if (handleRotateDown(event)) {
                    return true;
                }
                int touchedCornerIndex = findTouchedCornerIndex(event.getX(), event.getY());
                if (touchedCornerIndex >= 0) {
                    scaleMoveDebugCounter = 0;
                    // Record touched screen corner and its diagonal anchor.
                    downDragScreenIdx = touchedCornerIndex;
                    // In the four-corner quad the diagonally opposite corner is two indices away,
                    // e.g. corner 3 anchors on corner 1.
                    downAnchorScreenIdx = (touchedCornerIndex + 2) % 4;
                    for (int i = 0; i < 4; i++) {
                        if (downScreenQuad[i] == null) {
                            downScreenQuad[i] = new PointF();
                        }
                        downScreenQuad[i].set(super.focusVerticesArr[i].x, super.focusVerticesArr[i].y);
                    }
                    downAnchorScreen.set(downScreenQuad[downAnchorScreenIdx]);
                    downDragScreen.set(downScreenQuad[downDragScreenIdx]);
                    // Derive the scale baseline from the live source rect (falling back to rect) and its rotation.
                    RectF baselineSource = super.pdfAnnotation.getSourceRect();
                    // A missing source rect, or one narrower or shorter than 1 in either
                    // direction, would give a degenerate scale baseline, so the annotation rect is
                    // used instead.
                    if (baselineSource == null
                            || Math.abs(baselineSource.width()) < 1f
                            || Math.abs(baselineSource.height()) < 1f) {
                        baselineSource = super.pdfAnnotation.getRect();
                    }
                    downSourceRect.set(baselineSource);
                    downNormalizedRotation = getNormalizedStampRotationForSourceRect();
                    downScaleAnnotationRotation = super.pdfAnnotation.getRotation();
                    PointF[] baselinePdfVerts = StampGeometry.buildRotatedVerticesFromSourceRect(downSourceRect, downNormalizedRotation);
                    // Pick the PDF vertex that lands closest to the touched screen corner. Page
                    // rotation alone is the fallback when no vertex matches.
                    int dragPdfIdx = findNearestScreenVertexIndex(baselinePdfVerts, downDragScreen);
                    if (dragPdfIdx < 0) {
                        dragPdfIdx = screenIndexToPdfIndex(downDragScreenIdx, pdfPage.getRotation());
                    }
                    downDragPdfIdx = dragPdfIdx;
                    downAnchorPdfIdx = (dragPdfIdx + 2) % 4;
                    if (dragPdfIdx >= 0 && dragPdfIdx < baselinePdfVerts.length) {
                        // Re-derive the drag and anchor screen points from the baseline PDF
                        // geometry. This makes downDiagonalLen and the projection use the same
                        // geometry that the move preview rebuilds.
                        downDragScreen.set(convertPointFromPage(baselinePdfVerts[dragPdfIdx].x, baselinePdfVerts[dragPdfIdx].y));
                    }
                    if (downAnchorPdfIdx >= 0 && downAnchorPdfIdx < baselinePdfVerts.length) {
                        downAnchorPdf.set(baselinePdfVerts[downAnchorPdfIdx]);
                        downAnchorScreen.set(convertPointFromPage(baselinePdfVerts[downAnchorPdfIdx].x, baselinePdfVerts[downAnchorPdfIdx].y));
                    } else {
                        downAnchorPdf.set(pdfPage.convertPointToPage(
                                readerView.isCropMode(), pageSize.width(), pageSize.height(), downAnchorScreen));
                    }
                    downDiagonalLen = getDistance(downAnchorScreen, downDragScreen);

                    // Captured on down and released on ACTION_CANCEL when no commit happens.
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
                    dragMode = DragMode.TAP_RECT;
                }

                //点击命中非mark内区域直接向下传递手势交互
                if (dragMode == DragMode.TAP_RECT && !containsFocusedStamp(event.getX(), event.getY())) {
                    return false;
                }

                oldRawX = event.getRawX();
                oldRawY = event.getRawY();

                // 进入角点近似缩放：禁止从 PDF 更新，避免更新晚到覆盖预览
                if (dragMode == DragMode.LEFT_TOP
                        || dragMode == DragMode.LEFT_BOTTOM
                        || dragMode == DragMode.RIGHT_BOTTOM
                        || dragMode == DragMode.RIGHT_TOP) {
                    // Only corner scaling suspends attribute listening; a plain move keeps it.
                    pdfAnnotation.disableListenAttrChanged(true);
                }

                dismissContextMenu(readerView);
                if (readerView != null) {
                    // A queued attribute update from an earlier gesture is cancelled so it cannot
                    // land during this one.
                    readerView.cancelJob(updateAnnotAttrTask);
                }

                // && binds tighter than ||. The magnifier shows for corner scaling when
                // enableZoomShowMagnifier is set, and for moves when enableDragShowMagnifier is
                // set.
                if (this.dragMode != DragMode.TAP_RECT && enableZoomShowMagnifier 
                        || (this.dragMode == DragMode.TAP_RECT && enableDragShowMagnifier)) {
                   updateMagnifier(event.getX(), event.getY());
                   showMagnifierWindow();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                isScale = false;
                if (handleRotateMove(event, pageSize)) {
                    return true;
                }
                // Raw screen deltas are divided by the zoom so the translation is in unzoomed page
                // units.
                float mRawOffsetX = (event.getRawX() - oldRawX) / scale;
                float mRawOffsetY = (event.getRawY() - oldRawY) / scale;

                if (pdfAnnotation != null && pdfAnnotation.isValid() && canModify) {
                    if (dragMode != DragMode.TAP_RECT) {
                        // Without a valid scale baseline from ACTION_DOWN, the event is consumed
                        // without changing geometry.
                        if (downDragScreenIdx < 0 || downAnchorScreenIdx < 0 || downDiagonalLen <= 0.001f) {
                            oldRawX = event.getRawX();
                            oldRawY = event.getRawY();
                            return true;
                        }
                        // 按屏幕空间对角线长度计算缩放比例
                        PointF cur = new PointF(event.getX(), event.getY());
                        PointF anchorToCur = new PointF(cur.x - downAnchorScreen.x, cur.y - downAnchorScreen.y);
                        // Signed length of the finger's projection onto the down-time
                        // anchor-to-drag diagonal. For example, with the anchor at (0,0), the drag
                        // corner at (30,40) and a diagonal of 50, a finger at (60,80) gives
                        // (1800+3200)/50 = 100, so the scale factor is 2. Sideways finger motion
                        // is ignored.
                        float newLen = (anchorToCur.x * (downDragScreen.x - downAnchorScreen.x)
                                + anchorToCur.y * (downDragScreen.y - downAnchorScreen.y)) / downDiagonalLen;
                        // A finger dragged back past the anchor gives a zero or negative
                        // projection. Clamping to 1 keeps the scale factor positive, so the stamp
                        // never flips through its fixed corner.
                        if (newLen < 1f) {
                            newLen = 1f;
                        }
                        float scaleFactor = newLen / downDiagonalLen;
                        // 最小尺寸限制（screen px）
                        float newWpt0 = Math.abs(downSourceRect.width()) * scaleFactor;
                        float newHpt0 = Math.abs(downSourceRect.height()) * scaleFactor;
                        RectF currentPageSize = readerView.getPageNoZoomSize(pageView.getPageNum());
                        float pageScale = 1f;
                        if (Math.abs(currentPageSize.width()) > 0 && pdfPage.getSize() != null && Math.abs(pdfPage.getSize().width()) > 0) {
                            pageScale = Math.abs(currentPageSize.width()) / Math.abs(pdfPage.getSize().width());
                        }
                        // Both sides are checked in no-zoom page pixels. pageScale converts PDF
                        // points to that width; for example, 50 pt on a 600 pt page shown 1200 px
                        // wide is 100 px. A step below minWH is dropped and the last preview
                        // stays.
                        if (newWpt0 * pageScale < minWH || newHpt0 * pageScale < minWH) {
                            oldRawX = event.getRawX();
                            oldRawY = event.getRawY();
                            return true;
                        }

                        // 用锚点 PDF、新宽高、旋转角，反解 source 的 center，让拖到 mark 的角跟随手指。
                        int anchorPdfIdx = downAnchorPdfIdx >= 0
                                ? downAnchorPdfIdx
                                : screenIndexToPdfIndex(downAnchorScreenIdx, pdfPage.getRotation());
                        float anchorDx;
                        float anchorDy;
                        // Offset of the fixed anchor corner from the new centre, by PDF vertex
                        // index, before rotation. PDF y grows upward, so index 0 sits at (-w/2,
                        // +h/2) and index 2 at (+w/2, -h/2).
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
                        // Degrees to radians.
                        float angleRad = (float) (downNormalizedRotation / 180.0 * Math.PI);
                        float rotatedAnchorDx = (float) (anchorDx * Math.cos(angleRad) - anchorDy * Math.sin(angleRad));
                        // Rotate the anchor offset by the down-time rotation and subtract it from
                        // the anchor, which yields the centre that keeps the anchor fixed. For
                        // example, with w=100, h=50, index 0 and 90 degrees, (-50,25) rotates to
                        // (-25,-50), so the centre is anchor + (25,50).
                        float rotatedAnchorDy = (float) (anchorDx * Math.sin(angleRad) + anchorDy * Math.cos(angleRad));
                        float newCx = downAnchorPdf.x - rotatedAnchorDx;
                        float newCy = downAnchorPdf.y - rotatedAnchorDy;
                        // Built in PDF orientation, with top = cy + h/2 above bottom. The preview
                        // vertices are later rotated from this unrotated source rect.
                        RectF candidateRectPdf = new RectF(newCx - newWpt0 / 2f, newCy + newHpt0 / 2f, newCx + newWpt0 / 2f, newCy - newHpt0 / 2f);

                        PointF[] previewPdfVerts = StampGeometry.buildRotatedVerticesFromSourceRect(candidateRectPdf, downNormalizedRotation);
                        PointF[] previewScreenVerts = new PointF[4];
                        for (int i = 0; i < 4; i++) {
                            // Reorder PDF vertices into screen corner order for the page rotation,
                            // so verticesArr keeps the same index meaning as the touched corner.
                            int idx = screenIndexToPdfIndex(i, pdfPage.getRotation());
                            previewScreenVerts[i] = pdfPage.convertPointFromPage(
                                    readerView.isCropMode(), currentPageSize.width(), currentPageSize.height(), previewPdfVerts[idx]);
                        }

                        // If any previewed corner leaves the page, the step is rejected whole. The
                        // raw position still advances, so the next move starts from here.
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
                            verticesArr[i].x = previewScreenVerts[i].x;
                            verticesArr[i].y = previewScreenVerts[i].y;
                        }
                        RectF previewArea = new RectF();
                        // Axis-aligned PDF bounds of the rotated preview, with top as the largest
                        // y since PDF y grows upward.
                        previewArea.left = Math.min(Math.min(previewPdfVerts[0].x, previewPdfVerts[1].x),
                                Math.min(previewPdfVerts[2].x, previewPdfVerts[3].x));
                        previewArea.right = Math.max(Math.max(previewPdfVerts[0].x, previewPdfVerts[1].x),
                                Math.max(previewPdfVerts[2].x, previewPdfVerts[3].x));
                        previewArea.top = Math.max(Math.max(previewPdfVerts[0].y, previewPdfVerts[1].y),
                                Math.max(previewPdfVerts[2].y, previewPdfVerts[3].y));
                        previewArea.bottom = Math.min(Math.min(previewPdfVerts[0].y, previewPdfVerts[1].y),
                                Math.min(previewPdfVerts[2].y, previewPdfVerts[3].y));
                        area = pdfPage.convertRectFromPage(
                                readerView.isCropMode(), currentPageSize.width(), currentPageSize.height(), previewArea);

                        setCurrentSourceRect(candidateRectPdf);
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

                        updateAnnotScaleMoveAttr();
                        logCurrentScaleMove = false;
                        oldRawX = event.getRawX();
                        oldRawY = event.getRawY();
                        // Scaling writes the source rect directly, so any accumulated move offset
                        // is discarded.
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
                        if (rtl != null) {
                            // Each move step's edge offsets accumulate here. The source rect
                            // itself changes only on ACTION_UP.
                            offSourceRect.left += rtl.left;
                            offSourceRect.top += rtl.top;
                            offSourceRect.right += rtl.right;
                            offSourceRect.bottom += rtl.bottom;
                        }
                    }
                }

                oldRawX = event.getRawX();
                oldRawY = event.getRawY();

                if (this.pageView != null) {
                    this.pageView.invalidate();
                }

                if (dragMode != DragMode.TAP_RECT && enableZoomShowMagnifier 
                        || (dragMode == DragMode.TAP_RECT && enableDragShowMagnifier)) {
                   updateMagnifier(event.getX(), event.getY());
                }
                break;
            case MotionEvent.ACTION_UP:
                isScale = true;
                onDrawUpdateAp = true;
                if (handleRotateUp(pageSize)) {
                    return true;
                }
                // Reached only when rotation did not consume ACTION_UP; the rotate state is reset
                // for the next gesture.
                setEnableRotate(false);
                clearRotateHandleLock();
                // MOVE：把 rtl 累加到 offSourceRect，供 updateAnnotAttr 落盘。
                if (dragMode == DragMode.TAP_RECT) {
                    //移动mark未完成
                    if (!hasPendingMoveOffset()) {
                        // A tap with no movement commits nothing and only reopens the context
                        // menu.
                        finishNoOpTapSelection();
                        showContextMenu(readerView, pageView, area);
                        dismissMagnifierWindow();
                        return true;
                    }
                    RectF sourceRect = pdfAnnotation.getSourceRect();
                    if (sourceRect != null) {
                        // stamp：使用 source 进行承载
                        RectF stampRtl = pdfPage.convertRectFromPage(
                                readerView.isCropMode(), pageSize.width(), pageSize.height(), sourceRect);
                        // The offset is applied in no-zoom page pixels and then converted back to
                        // PDF space as the new source rect.
                        stampRtl.left += offSourceRect.left;
                        stampRtl.top += offSourceRect.top;
                        stampRtl.right += offSourceRect.right;
                        stampRtl.bottom += offSourceRect.bottom;
                        RectF dstSourceRect = pdfPage.convertRectToPage(
                                readerView.isCropMode(), pageSize.width(), pageSize.height(), stampRtl);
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
                    PointF pdfPt1 = pdfPage.convertPointToPage(
                            readerView.isCropMode(), pageSize.width(), pageSize.height(), verticesArr[1]);
                    PointF pdfPt2 = pdfPage.convertPointToPage(
                            readerView.isCropMode(), pageSize.width(), pageSize.height(), verticesArr[2]);
                    PointF pdfPt3 = pdfPage.convertPointToPage(
                            readerView.isCropMode(), pageSize.width(), pageSize.height(), verticesArr[3]);
                    // Screen vertices go back to PDF space, so the committed source comes from the
                    // final previewed corners rather than from the down-time baseline.
                    PointF[] pdfVerts = new PointF[]{pdfPt0, pdfPt1, pdfPt2, pdfPt3};
                    // 更新 area（屏幕 bounding）+ 更新 source
                    updateAreaFromPdfVertices(pdfVerts, pageSize);
                    // 最新四点转 stamp source
                    RectF dstSourceRect = buildSourceRectFromPdfVertices(
                            pdfPt0, pdfPt1, pdfPt2, pdfPt3, getNormalizedStampRotationForSourceRect());
                    setCurrentSourceRect(dstSourceRect);
                    setCurrentVerticesArr(null);

                    // 记录待提交载荷：复制当前四顶点
                    PointF[] current = new PointF[4];
                    current[0] = new PointF(verticesArr[0].x, verticesArr[0].y);
                    current[1] = new PointF(verticesArr[1].x, verticesArr[1].y);
                    current[2] = new PointF(verticesArr[2].x, verticesArr[2].y);
                    current[3] = new PointF(verticesArr[3].x, verticesArr[3].y);
                    pendingScaleUpVertices = current;
                    pendingScaleUpArea = new RectF(area);
                    pendingScaleUpSourceRect = new RectF(dstSourceRect);
                    isScaleUpCommitting = true;
                    logDebug("touch.up.scale.commitRequest area=" + formatRect(pendingScaleUpArea)
                            + " source=" + formatRect(pendingScaleUpSourceRect)
                            + " screenVertices=" + formatPoints(pendingScaleUpVertices)
                            + " pdfPt0=" + pdfPt0.x + "," + pdfPt0.y
                            + " pdfPt1=" + pdfPt1.x + "," + pdfPt1.y
                            + " pdfPt2=" + pdfPt2.x + "," + pdfPt2.y
                            + " pdfPt3=" + pdfPt3.x + "," + pdfPt3.y);
                    logStampState("touch.up.scale.commitRequest.state");
                    // Cleared before committing so a scale commit never carries a stale move
                    // offset.
                    offSourceRect.set(0, 0, 0, 0);
                    //通知属性变化，更新底层pdf
                    updateAnnotScaleUpAttr();
                    showContextMenu(readerView, pageView, area);
                    dismissMagnifierWindow();
                    return true;
                }

                offSourceRect.set(0, 0, 0, 0);
                //通知属性变化，更新底层pdf
                updateAnnotAttr();
                showContextMenu(readerView, pageView, area);
                //拖拽结束移除放大镜
                dismissMagnifierWindow();
                break;
            case MotionEvent.ACTION_CANCEL:
                handleRotateCancel();
                // A cancelled gesture releases the image appearance captured for scaling.
                releasePendingScaleUpImageAppearance();
                dismissMagnifierWindow();
                break;
        }

        return true;
    }

}
