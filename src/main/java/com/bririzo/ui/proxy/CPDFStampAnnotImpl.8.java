package com.bririzo.ui.proxy;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.RectF;
import com.bririzo.core.annotation.CPDFStampAnnotation;
import com.bririzo.ui.utils.CPDFWorker;

public class CPDFStampAnnotImpl extends CPDFAnnotDefaultImpl {

    /**
     * Rotation captured at touch-down and normalized. It is used to rebuild vertices from the
     * source rect.
     */
    int downNormalizedRotation = 0;
    /**
     * 文本印章保存原始旋转角度，不做 N 圈还原。
     */
    int downScaleAnnotationRotation = 0;
    /**
     * Set before a scale-up commit. It is read and cleared together with the other pending fields
     * in updateAnnotScaleUpAttr.
     */
    PointF[] pendingScaleUpVertices = null;
    RectF pendingScaleUpArea = null;
    RectF pendingScaleUpSourceRect = null;
    boolean isScaleUpCommitting = false;
    Bitmap pendingScaleUpImageAppearance = null;
    String pendingScaleUpImageSourcePath = null;

    protected void updateAnnotScaleUpAttr() {
        if (readerView == null) {
            return;
        }
        PointF[] vertexSnapshot = null;
        if (pendingScaleUpVertices != null) {
            // Copies are taken on the calling thread so the background job works on fixed values
            // even if new pending values are set meanwhile. Assumes at least four pending
            // vertices.
            vertexSnapshot = new PointF[]{
                    new PointF(pendingScaleUpVertices[0].x, pendingScaleUpVertices[0].y),
                    new PointF(pendingScaleUpVertices[1].x, pendingScaleUpVertices[1].y),
                    new PointF(pendingScaleUpVertices[2].x, pendingScaleUpVertices[2].y),
                    new PointF(pendingScaleUpVertices[3].x, pendingScaleUpVertices[3].y)
            };
        }
        final RectF scaleUpAreaSnapshot = pendingScaleUpArea != null ? new RectF(pendingScaleUpArea) : null;
        final RectF scaleUpSourceRectSnapshot = pendingScaleUpSourceRect != null ? new RectF(pendingScaleUpSourceRect) : null;
        final Bitmap scaleUpImageAppearanceSnapshot = pendingScaleUpImageAppearance;
        final String scaleUpImageSourcePathSnapshot = pendingScaleUpImageSourcePath;
        final PointF[] scaleUpVerticesSnapshot = vertexSnapshot;
        logDebug("scaleUp.enqueue area=" + formatRect(scaleUpAreaSnapshot)
                + " source=" + formatRect(scaleUpSourceRectSnapshot)
                + " screenVertices=" + formatPoints(scaleUpVerticesSnapshot)
                + " imageSnapshot=" + formatBitmap(scaleUpImageAppearanceSnapshot)
                + " imageSourcePath=" + scaleUpImageSourcePathSnapshot);
        logStampState("scaleUp.enqueue.state");
        // Pending values are cleared once copied, so each set is committed at most once. The
        // bitmap is not copied: this job takes it over and recycles it in the finally block.
        pendingScaleUpVertices = null;
        pendingScaleUpArea = null;
        pendingScaleUpSourceRect = null;
        pendingScaleUpImageAppearance = null;
        pendingScaleUpImageSourcePath = null;
        // Only the newest scale-up commit may run, so any queued or running attribute job is
        // cancelled first.
        readerView.cancelJob(updateAnnotAttrTask);
        updateAnnotAttrTask = new CPDFWorker.Job<Boolean>() {
            @Override
            public Boolean doInBackground() {
                try {
                    if (!hasValidAnnotationContext() || scaleUpAreaSnapshot == null) {
                        logDebug("scaleUp.bg.abort invalidContext area=" + formatRect(scaleUpAreaSnapshot));
                        return false;
                    }
                    RectF currentPageScreenSize = readerView.getPageNoZoomSize(pageView.getPageNum());
                    if (currentPageScreenSize.isEmpty()) {
                        logDebug("scaleUp.bg.abort emptyPageSize");
                        return false;
                    }
                    RectF areaPdf;
                    logStampState("scaleUp.bg.beforeConvert");
                    areaPdf = pdfPage.convertRectToPage(readerView.isCropMode(), currentPageScreenSize.width(), currentPageScreenSize.height(), scaleUpAreaSnapshot);
                    logDebug("scaleUp.bg.converted targetRect=" + formatRect(areaPdf)
                            + " fromArea=" + formatRect(scaleUpAreaSnapshot)
                            + " sourceSnapshot=" + formatRect(scaleUpSourceRectSnapshot));
                    if (pdfAnnotation instanceof CPDFStampAnnotation) {
                        ((CPDFStampAnnotation) pdfAnnotation).setShouldUpdateAp(true);
                    }
                    pdfAnnotation.enableListenAttrChanged();
                    logStampState("scaleUp.bg.beforeSetRect");
                    // On failure nothing else is written: area, isDirty and the vertices keep
                    // their old values.
                    if(!((CPDFStampAnnotation)pdfAnnotation).setRect(areaPdf, false)){
                        isScaleUpCommitting = false;
                        logDebug("scaleUp.bg.setRect.failed targetRect=" + formatRect(areaPdf));
                        return false;
                    }
                    logStampState("scaleUp.bg.afterSetRect");
                    // The screen area is only updated after the PDF rect has been accepted.
                    area.set(scaleUpAreaSnapshot);
                    isDirty = true;
                    if (scaleUpSourceRectSnapshot != null) {
                        pdfAnnotation.setSourceRect(scaleUpSourceRectSnapshot);
                        logStampState("scaleUp.bg.afterSetSourceRect");
                    }
                    // Vertex sources in order of priority: vertices already computed, then a
                    // rebuild from the source rect and the touch-down rotation, then the raw
                    // screen vertices converted to page space.
                    if (currentVerticesArr != null) {
                        pdfAnnotation.setRotation(currentRotation);
                        pdfAnnotation.setVertices(currentVerticesArr);
                        logDebug("scaleUp.bg.usedCurrentVertices currentRotation=" + currentRotation
                                + " vertices=" + formatPoints(currentVerticesArr));
                        // Consumed so a later commit does not reuse stale vertices.
                        currentVerticesArr = null;
                    } else if (scaleUpSourceRectSnapshot != null) {
                        int normalizedRotation = downNormalizedRotation;
                        // Vertices are always built from the normalized rotation, but text stamps
                        // store their original rotation.
                        int rotationToPersist = isTextStampAnnotation() ? downScaleAnnotationRotation : normalizedRotation;
                        pdfAnnotation.setRotation(rotationToPersist);
                        PointF[] rebuiltVertices = StampGeometry.buildRotatedVerticesFromSourceRect(scaleUpSourceRectSnapshot, normalizedRotation);
                        pdfAnnotation.setVertices(rebuiltVertices);
                        logDebug("scaleUp.bg.builtVertices normalizedRotation=" + normalizedRotation
                                + " rotationToPersist=" + rotationToPersist
                                + " vertices=" + formatPoints(rebuiltVertices));
                    } else if (scaleUpVerticesSnapshot != null) {
                        // Uses the same page size and crop mode as the rect conversion, so rect
                        // and vertices stay in one coordinate space.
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
                    // Screen vertices come from what the annotation actually stored, not from the
                    // values that were passed in.
                    updateStampScreenVerticesFromPdf(persistedSnapshot, currentPageScreenSize);
                    logStampState("scaleUp.bg.afterGeometry");
                    boolean regenerateApOnGeometryCommit = shouldRegenerateAppearanceOnGeometryCommit();
                    if (regenerateApOnGeometryCommit) {
                        if (pdfAnnotation instanceof CPDFStampAnnotation) {
                            ((CPDFStampAnnotation) pdfAnnotation).setShouldUpdateAp(true);
                        }
                        logStampState("scaleUp.bg.beforeUpdateAp");
                        boolean updateApResult = pdfAnnotation.updateAp();
                        logDebug("scaleUp.bg.afterUpdateAp result=" + updateApResult);
                        logStampState("scaleUp.bg.afterUpdateAp.state");
                    } else if (shouldRegenerateImageAppearanceOnScale() && scaleUpImageSourcePathSnapshot != null && scaleUpImageSourcePathSnapshot.length() > 0) {
                        Bitmap iosStyleScaleUpBitmap = BitmapFactory.decodeFile(scaleUpImageSourcePathSnapshot);
                        logDebug("scaleUp.bg.beforeBitmapFitXY sourcePath=" + scaleUpImageSourcePathSnapshot
                                + " bitmap=" + formatBitmap(iosStyleScaleUpBitmap));
                        logStampState("scaleUp.bg.beforeBitmapFitXY.state");
                        boolean updateApByBitmapFitXY = iosStyleScaleUpBitmap != null
                                && !iosStyleScaleUpBitmap.isRecycled()
                                && ((CPDFStampAnnotation) pdfAnnotation).updateApWithBitmapFitXY(iosStyleScaleUpBitmap, true);
                        logDebug("scaleUp.bg.afterBitmapFitXY result=" + updateApByBitmapFitXY
                                + " bitmap=" + formatBitmap(iosStyleScaleUpBitmap));
                        logStampState("scaleUp.bg.afterBitmapFitXY.state");
                        // The decoded bitmap is local to this job and is freed once the appearance
                        // is written.
                        if (iosStyleScaleUpBitmap != null && !iosStyleScaleUpBitmap.isRecycled()) {
                            iosStyleScaleUpBitmap.recycle();
                        }
                    } else if (isImageStampAnnotation()) {
                        logDebug("scaleUp.bg.imageWithoutSnapshot.skipApUpdate inferredUnknownImage="
                                + isUnknownStampWithImageAppearance()
                                + " sourcePath=" + scaleUpImageSourcePathSnapshot);
                        // There is no image source to redraw from, so the appearance is left as is
                        // and the commit is not marked dirty.
                        isDirty = false;
                    }
                    isScaleUpCommitting = false;
                    logStampState("scaleUp.bg.beforeReturn");
                    return true;
                } finally {
                    // Runs on every path, including the early returns, so the image snapshot is
                    // always freed.
                    if (scaleUpImageAppearanceSnapshot != null && !scaleUpImageAppearanceSnapshot.isRecycled()) {
                        scaleUpImageAppearanceSnapshot.recycle();
                    }
                }
            }

            @Override
            public void onPostExecute(Boolean aBoolean) {
                // Some early aborts in doInBackground return without clearing this flag, so it is
                // cleared here for every result.
                isScaleUpCommitting = false;
                logDebug("scaleUp.post result=" + aBoolean);
                logStampState("scaleUp.post.beforeUiRefresh");
                // The UI is only refreshed when the commit succeeded and the page view still
                // exists.
                if(aBoolean && pageView !=null){
                    onAnnotAttrChange();
                    logStampState("scaleUp.post.afterOnAttrChange");
                    pageView.invalidate();
                }
            }
        };
        readerView.equeueJob(updateAnnotAttrTask);
    }

}
