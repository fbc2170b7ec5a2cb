/*
 * Connects one PDF annotation to the reader and page views, for focus checks, error reporting,
 * magnifier control and an optional highlight overlay, while the abstract onGetAnnotation hook
 * supplies the annotation. Undo and redo both go through updateAnnot. It looks up the current page
 * view for the annotation, applies a CPDFAnnotationUndoAttr snapshot to either this wrapper's
 * annotation or a newer dirty copy, or rebuilds the annotation when the attributes require it, and
 * then reports the change through AnnotationUndoCallback. The reader, page view and page come from
 * onInit, and most methods return early when they are null.
 */
package com.bririzo.ui.proxy;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import com.bririzo.core.annotation.CPDFAnnotation;
import com.bririzo.core.annotation.CPDFAnnotationUndoAttr;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.core.undo.CPDFAnnotationChange;
import com.bririzo.core.utils.TMathUtils;
import com.bririzo.ui.reader.CPDFPageView;
import com.bririzo.ui.reader.CPDFReaderView;
import com.bririzo.ui.reader.IPDFErrorMessageCallback;
import com.bririzo.ui.reader.PageView;
import com.bririzo.ui.reader.ReaderView;

import unnamed.AnnotationUndoAction;

public abstract class CPDFBaseAnnotImpl<Annotation extends CPDFAnnotation> implements IAnnotationImpl<Annotation>, AnnotationUndoAction {

    /**
     * Set in onInit. The magnifier methods may also fill this from pageView.getParentView() when
     * it is null, and later calls reuse that value.
     */
    protected ReaderView readerView;
    protected PageView pageView;
    protected CPDFPage pdfPage;
    public boolean isDirty = true;
    private boolean isVisible = true;
    private boolean isFocused;
    /**
     * Native index captured once in onInit. It stays 0 when onInit gets a null annotation.
     * updateAnnot reads the index from the annotation again and does not update this field.
     */
    public int annotIndex = 0;
    /**
     * Set from drawHighlight on every undo or redo that reaches the apply step. onDraw paints
     * nothing while this is false.
     */
    private boolean drawWithHighlight = false;
    /**
     * Highlight bounds in unzoomed page-view coordinates, converted with getPageNoZoomSize. onDraw
     * scales them by the current zoom.
     */
    private final RectF highlightDrawRect = new RectF();
    /**
     * Only configured in onInit, so any highlight drawn before onInit uses a default Paint.
     */
    private final Paint drawPaint = new Paint();

    public boolean isFocused() {
        return isFocused;
    }

    public void setFocused(boolean focused) {
        isFocused = focused;
    }

    /**
     * Stores the three views for later calls and takes the annotation's native index when one is
     * given.
     */
    @Override
    public void onInit(ReaderView readerView, PageView pageView, CPDFPage pdfPage, Annotation annotation) {
        this.readerView = readerView;
        this.pageView = pageView;
        this.pdfPage = pdfPage;
        if (annotation != null) {
            annotIndex = annotation.getAnnotIndexFromNative();
        }
        drawPaint.setStyle(Paint.Style.FILL);
        drawPaint.setColor(Color.BLUE);
        // 51 out of 255 gives roughly 20% opacity, so the blue fill tints the annotation without
        // hiding it.
        drawPaint.setAlpha(51);
    }


    public void setVisible(boolean isVisible) {
        this.isVisible = isVisible;
    }

    public boolean isVisible() {
        return isVisible;
    }

    public void release() {

    }

    @Override
    public boolean onLongPress(float pageX, float pageY) {

        return false;
    }

    /**
     * With no reader this returns false. A behavior from the provider hook decides on its own.
     * Otherwise only ANNOT and ALL modes allow focus, and any other mode reports
     * CANNOT_EDIT_ANNOTATION.
     */
    public boolean checkFocusable() {
        if (readerView == null) {
            return false;
        }

        // The cast assumes every ReaderView passed to onInit is a CPDFReaderView. Any other type
        // throws ClassCastException here.
        CPDFReaderView r = (CPDFReaderView) readerView;
        // The base getClickBehaviorFromProvider always returns null, so the view-mode switch
        // decides unless a subclass overrides that hook.
        CPDFReaderView.CheckFocusType clickBehavior = getClickBehaviorFromProvider(r);
        if (clickBehavior != null) {
            return clickBehavior == CPDFReaderView.CheckFocusType.ANNOTATION_EDIT;
        }

        CPDFReaderView.ViewMode viewMode = r.getViewMode();
        switch (viewMode) {
            case ANNOT:
            case ALL:
                return true;
            default:
                this.onErrorWarn(IPDFErrorMessageCallback.ErrorId.CANNOT_EDIT_ANNOTATION);
                return false;
        }
    }

    /**
     * Default focus type for annotations with no special behavior. Subclasses can override it.
     */
    public CPDFReaderView.CheckFocusType checkFocusType() {
        return CPDFReaderView.CheckFocusType.NONE;
    }

    /**
     * Queries the reader's provider but always returns null in this base class. Overriding this
     * method is the only way to make the provider branch in checkFocusable take effect.
     */
    protected CPDFReaderView.CheckFocusType getClickBehaviorFromProvider(CPDFReaderView readerView) {
        if (readerView != null) {
            readerView.getAnnotationClickBehaviorProvider();
        }
        return null;
    }

    /**
     * Drops the error silently when there is no reader or no registered error callback.
     */
    protected void onErrorWarn(IPDFErrorMessageCallback.ErrorId errorId) {
        if (readerView == null) {
            return;
        }
        IPDFErrorMessageCallback pdfErrorMessageCallback = ((CPDFReaderView) readerView).getPdfErrorMessageCallback();
        if (pdfErrorMessageCallback == null) {
            return;
        }
        pdfErrorMessageCallback.onError(errorId);
    }


    /**
     * If readerView is null, this resolves it from the page view's parent and caches it in the
     * field. Nothing happens for a reader that is not a CPDFReaderView.
     */
    protected void showMagnifierWindow() {
        if (readerView == null) {
            if (pageView == null) {
                return;
            }
            readerView = pageView.getParentView();
            if (readerView == null) {
                return;
            }
        }
        if (!(readerView instanceof CPDFReaderView)) {
            return;
        }

        ((CPDFReaderView) readerView).showMagnifierWindow();
    }

    protected void dismissMagnifierWindow() {
        if (readerView == null) {
            if (pageView == null) {
                return;
            }
            readerView = pageView.getParentView();
            if (readerView == null) {
                return;
            }
        }
        if (!(readerView instanceof CPDFReaderView)) {
            return;
        }

        ((CPDFReaderView) readerView).dismissMagnifierWindow();
    }

    /**
     * Unlike show and dismiss, this returns when pageView is null even if a reader is known,
     * because it needs the page's position. It turns page-local coordinates into reader
     * coordinates: x 10 on a page whose left edge is 100 becomes 110.
     */
    protected void updateMagnifier(float x, float y) {
        if (pageView == null) {
            return;
        }
        if (readerView == null) {
            readerView = pageView.getParentView();
            if (readerView == null) {
                return;
            }
        }
        if (!(readerView instanceof CPDFReaderView)) {
            return;
        }
        ((CPDFReaderView) readerView).updateMagnifier(x + ((View) pageView).getLeft(), y + ((View) pageView).getTop());
    }

    /**
     * Draws only the undo/redo highlight. The rectangle is stored without zoom and scaled into a
     * fresh RectF each frame, e.g. 10,10,50,30 at zoom 2 becomes 20,20,100,60.
     */
    protected void onDraw(Canvas canvas, float zoom) {
        if (!drawWithHighlight) {
            return;
        }
        RectF rect = new RectF();
        TMathUtils.scaleRectF(highlightDrawRect, rect, zoom);
        canvas.drawRect(rect, drawPaint);
    }

    @Override
    public CPDFAnnotation.Type getAnnotType() {
        if (onGetAnnotation() == null) {
            return null;
        }
        return onGetAnnotation().getType();
    }

    /**
     * Redo and undo are the same call. The direction depends only on which attribute snapshot the
     * caller passes.
     */
    @Override
    public boolean redo(CPDFAnnotationUndoAttr annotationAttr, int annotPageIndex, boolean drawHighlight, AnnotationUndoCallback annotationUndoCallback) {
        return updateAnnot(annotationAttr, annotPageIndex, drawHighlight, annotationUndoCallback);
    }

    @Override
    public boolean undo(CPDFAnnotationUndoAttr annotationAttr, int annotPageIndex, boolean drawHighlight, AnnotationUndoCallback annotationUndoCallback) {
        return updateAnnot(annotationAttr, annotPageIndex, drawHighlight, annotationUndoCallback);
    }


    /**
     * Returns false only when there is no annotation. Otherwise it returns true as soon as the
     * work is run or posted, even if the runnable later finds no page view and stops.
     */
    private boolean updateAnnot(CPDFAnnotationUndoAttr annotationAttr, int annotPageIndex, boolean drawHighlight, AnnotationUndoCallback annotationUndoCallback) {
        Annotation annotation = onGetAnnotation();
        if (annotation == null) {
            return false;
        }
        long delay = 0;

        // If the annotation is on another page, the reader first jumps there, and the page-view
        // lookup below runs 300 ms later instead of at once.
        if (((CPDFReaderView) readerView).getPageNum() != annotPageIndex) {
            readerView.setDisplayPageIndex(annotPageIndex,false);
            delay = 300;
        }
        
        Runnable runnable = () -> {
            CPDFPageView cpdfPageView = (CPDFPageView) readerView.getChild(annotPageIndex);
            if (cpdfPageView == null) {
                return;
            }

            // Get the latest dirty data.
            CPDFBaseAnnotImpl dirty = cpdfPageView.judgeDirtyAnnotation(this);

            // Create changed data.
            CPDFAnnotationChange annotationChange = new CPDFAnnotationChange(CPDFAnnotationChange.Operation.ATTRIBUTE, annotPageIndex);

            // Assembly annotation.
            Annotation target = null;
            // A dirty annotation returned by the page view takes precedence, so the attributes go
            // onto the newest copy instead of the one this wrapper captured.
            if (dirty == null) {
                target = annotation;
            } else {
                target = (Annotation) dirty.onGetAnnotation();
            }
            if (target == null) {
                return;
            }
            // The change records the target's index and its attributes before the new ones are
            // applied, so the callback gets the prior state for the opposite operation.
            int targetIndex = target.getAnnotIndexFromNative();
            annotationChange.setAnnotIndex(targetIndex);
            annotationChange.setAnnotationAttr(target.getAnnotationAttr());

            drawWithHighlight = drawHighlight;
            // When the new attributes need a fresh annotation, the target is replaced. If the
            // rebuild fails, control falls through to the normal in-place update below.
            if (annotationAttr.shouldRecreateAnnotationOnApply((CPDFAnnotation) target)) {
                CPDFBaseAnnotImpl recreatedAnnot = recreateAnnotationForAttr(
                        cpdfPageView,
                        target,
                        annotationAttr,
                        targetIndex
                );
                if (recreatedAnnot != null) {
                    // Focus moves to the rebuilt wrapper if either this wrapper or the rebuilt one
                    // was focused, so selection is not lost by the replacement.
                    if (isFocused() || recreatedAnnot.isFocused()) {
                        cpdfPageView.setFocusAnnot(recreatedAnnot, true);
                    }
                    if (annotationUndoCallback != null) {
                        annotationUndoCallback.onAnnotationChanged(recreatedAnnot, annotationChange);
                    }
                    return;
                }
            }

            // Neither branch below runs when the recreate path above succeeded, because that path
            // returned early.
            if (dirty == null) {

                if (drawHighlight) {
                    // The highlight bounds come from the annotation's rectangle before the new
                    // attributes are applied.
                    RectF pageSize = readerView.getPageNoZoomSize(annotPageIndex);
                    RectF sumRect = pdfPage.convertRectFromPage(readerView.isCropMode(), pageSize.width(), pageSize.height(), annotation.getRect());
                    highlightDrawRect.set(sumRect);
                }

                annotation.applyAnnotationAttr(annotationAttr);
                if (annotationAttr.shouldUpdateApAfterApply((CPDFAnnotation) annotation)) {
                    annotation.updateAp();
                }
                // onAnnotAttrChange refreshes this wrapper's derived drawing data. postInvalidate
                // then schedules a redraw, including when the runnable was posted.
                onAnnotAttrChange();
                ((PageView)cpdfPageView).postInvalidate();
            } else {
                // Here the attributes go onto the dirty copy, and the dirty wrapper, not this one,
                // gets the refresh and, if either is focused, the focus.
                Annotation cachedAnnotation = (Annotation) dirty.onGetAnnotation();
                if (cachedAnnotation != null) {
                    if (drawHighlight) {
                        RectF pageSize = readerView.getPageNoZoomSize(annotPageIndex);
                        RectF sumRect = pdfPage.convertRectFromPage(readerView.isCropMode(), pageSize.width(), pageSize.height(), cachedAnnotation.getRect());
                        highlightDrawRect.set(sumRect);
                    }
                    target.applyAnnotationAttr(annotationAttr);
                    if (annotationAttr.shouldUpdateApAfterApply((CPDFAnnotation) target)) {
                        target.updateAp();
                    }
                    dirty.onAnnotAttrChange();
                    if (isFocused() || dirty.isFocused()) {
                        cpdfPageView.setFocusAnnot(dirty, true);
                    }
                    ((PageView)cpdfPageView).postInvalidate();
                }
            }

            // Only the dirty path reports a wrapper and change record. The plain in-place path
            // reports null for both.
            if (dirty != null) {
                if (annotationUndoCallback != null) {
                    annotationUndoCallback.onAnnotationChanged(dirty, annotationChange);
                }
            } else {
                if (annotationUndoCallback != null) {
                    annotationUndoCallback.onAnnotationChanged(null, null);
                }
            }
        };


        if (delay > 0) {
            ((View) readerView).postDelayed(runnable, delay);
        } else {
            runnable.run();
        }

        return true;
    }

    /**
     * Returns null, before anything changes, when an argument is missing, the page is invalid, or
     * the snapshot's type is null or UNKNOWN.
     */
    private CPDFBaseAnnotImpl recreateAnnotationForAttr(CPDFPageView pageView,
                                                        CPDFAnnotation oldAnnotation,
                                                        CPDFAnnotationUndoAttr annotationAttr,
                                                        int insertIndex) {
        if (pageView == null || oldAnnotation == null || annotationAttr == null
                || pdfPage == null || !pdfPage.isValid()) {
            return null;
        }

        CPDFAnnotation.Type recreateType = annotationAttr.getType();
        if (recreateType == null || recreateType == CPDFAnnotation.Type.UNKNOWN) {
            return null;
        }

        // The old annotation is deleted before the replacement is created. If addAnnot then fails,
        // null is returned after that deletion.
        pageView.deleteAnnotation(oldAnnotation);
        CPDFAnnotation newAnnotation = pdfPage.addAnnot(recreateType);
        if (newAnnotation == null || !newAnnotation.isValid()) {
            return null;
        }

        newAnnotation.applyAnnotationAttr(annotationAttr);
        if (annotationAttr.shouldUpdateApAfterApply(newAnnotation)) {
            newAnnotation.updateAp();
        }

        boolean moved = false;
        int createdIndex = newAnnotation.getAnnotIndexFromNative();
        // This keeps the stacking position. For example, with insertIndex 2 and a new annotation
        // reporting index 5, it is moved to 2 and moved becomes true. An insertIndex of -1 skips
        // the move.
        if (insertIndex >= 0 && createdIndex != insertIndex) {
            moved = true;
            newAnnotation.moveAnnotIndex(insertIndex);
        }

        // The moved flag is passed to the page view so it can account for the changed index when
        // it registers the wrapper.
        CPDFBaseAnnotImpl recreatedAnnot = pageView.addAnnotation(newAnnotation, false, false, moved);
        if (recreatedAnnot != null) {
            recreatedAnnot.onAnnotAttrChange();
            ((PageView) pageView).postInvalidate();
        }
        return recreatedAnnot;
    }

    public RectF getAnnotationRect() {
        CPDFAnnotation annotation = onGetAnnotation();
        if (annotation == null) {
            return null;
        }
        return annotation.getRect();
    }

    /**
     * Assumes action is a CPDFBaseAnnotImpl (otherwise the cast throws). It is true only when both
     * annotations exist, are valid and are equal by the annotation's own equal method.
     */
    public boolean compare(AnnotationUndoAction action) {
        if (action == null) {
            return false;
        }
        CPDFAnnotation nowAnnot = ((CPDFBaseAnnotImpl) action).onGetAnnotation();
        CPDFAnnotation annotation = onGetAnnotation();
        if (nowAnnot == null || annotation == null || !nowAnnot.isValid() || !annotation.isValid()) {
            return false;
        }
        return nowAnnot.equal(annotation);
    }

    @Override
    public CPDFAnnotationUndoAttr getAnnotAttr() {
        CPDFAnnotation annotation = onGetAnnotation();
        if (annotation == null) {
            return null;
        }
        return annotation.getAnnotationAttr();
    }

    @Override
    public void close() {
        CPDFAnnotation annotation = onGetAnnotation();
        if (annotation != null) {
            annotation.close();
        }
    }

    /**
     * Uses the annotation's native pointer as an identifier, with -1 when there is no annotation.
     */
    public long getId() {
        CPDFAnnotation annotation = onGetAnnotation();
        if (annotation == null) {
            return -1;
        }
        return annotation.getAnnotPtr();
    }
}
