/*
 * Draws a link annotation as a tinted rectangle on its page, follows or focuses the link on a tap,
 * and lets a focused link be moved or resized by touch. The shared `area` rect holds the link in
 * unzoomed page-view pixels: onAnnotAttrChange fills it from the annotation's PDF rect, onDraw
 * scales it by the zoom, and onTouchEvent changes it while dragging. On release, updateAnnotAttr
 * queues a job that converts `area` back to page coordinates and stores it in the annotation.
 * onDraw must run while focused before touches can grab the link, since it builds the handle and
 * hit rects that ACTION_DOWN tests.
 */
package com.bririzo.ui.proxy;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import com.bririzo.core.annotation.CPDFAnnotation;
import com.bririzo.core.annotation.CPDFLinkAnnotation;
import com.bririzo.core.document.CPDFDestination;
import com.bririzo.core.document.CPDFDocument;
import com.bririzo.core.document.action.CPDFAction;
import com.bririzo.core.document.action.CPDFGoToAction;
import com.bririzo.core.document.action.CPDFUriAction;
import com.bririzo.core.edit.CPDFEditConfig;
import com.bririzo.core.edit.CPDFEditManager;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.core.utils.TMathUtils;
import com.bririzo.ui.reader.CPDFReaderView;
import com.bririzo.ui.reader.IPDFErrorMessageCallback;
import com.bririzo.ui.reader.PageView;
import com.bririzo.ui.reader.ReaderView;
import com.bririzo.ui.utils.CPDFCommomUtils;
import com.bririzo.ui.utils.CPDFScreenUtils;
import com.bririzo.ui.utils.CPDFWorker;

public class CPDFLinkAnnotImpl extends CPDFAnnotImpl<CPDFLinkAnnotation> {

    /**
     * Static, so shared by every link annotation: this gates the magnifier while the whole rect is
     * dragged (TAP_RECT), and the next flag gates it while a corner node is dragged.
     */
    public static boolean enableDragShowMagnifier = false;
    public static boolean enableZoomShowMagnifier = false;

    private CPDFLinkAnnotation linkAnnotation;
    private Paint paint;
    private RectF drawRect = new RectF();
    /**
     * Link bounds in page-view pixels at zoom 1, derived from the annotation rect and edited in
     * place during a drag.
     */
    private RectF area = new RectF();
    /**
     * Side length in pixels of each corner handle square and the margin added around the link for
     * hit testing, 20dp by default.
     */
    private float TOUCHBOUNDS;
    private float RADIUS;
    private Paint framePaint;
    private Paint nodePaint;
    private int frameColor = Color.parseColor("#48B7F7");
    private float frameLineWidth;
    /**
     * Dash pattern for the focus frame, 10 on and 10 off unless the edit config gives another.
     */
    protected float[] frameBorderDashArr = {10, 10};

    private int touchModeColor = Color.parseColor("#48B7F7");
    /**
     * drawRect grown by TOUCHBOUNDS on every side; it is only filled by onDraw while the link is
     * focused, and ACTION_DOWN accepts a touch only inside it.
     */
    private RectF focusedAnnotationDrawArea = new RectF();
    private RectF focusedDrawRect = new RectF();
    /**
     * Each corner node is a TOUCHBOUNDS square lying just outside the matching corner of the drawn
     * link.
     */
    private RectF left_top_node = new RectF();
    private RectF right_top_node = new RectF();
    private RectF left_bottom_node = new RectF();
    private RectF right_bottom_node = new RectF();
    /**
     * Chosen on ACTION_DOWN from which node, if any, was hit, and used by every following
     * ACTION_MOVE.
     */
    private CPDFAnnotationDragHelper.DragMode dragMode = CPDFAnnotationDragHelper.DragMode.TAP_RECT;

    /**
     * Last screen-space touch position; each move uses the difference from it, so motion of the
     * page view does not skew the delta.
     */
    private float oldRawX;
    private float oldRawY;
    /**
     * Cancels any queued write first, so only the most recent `area` is stored. The job returns
     * false and changes nothing if the page, the annotation or `area` is invalid or empty. On
     * success it calls onAnnotAttrChange, so `area` is rebuilt from the rect the annotation
     * actually kept.
     */
    private void updateAnnotAttr() {
        if (readerView != null) {
            readerView.cancelJob(updateAnnotAttrTask);
            updateAnnotAttrTask = new CPDFWorker.Job<Boolean>() {
                @Override
                public Boolean doInBackground() {
                    if (readerView != null && pageView != null && pdfPage != null && pdfPage.isValid() && area != null && !area.isEmpty()) {
                        if (linkAnnotation != null && linkAnnotation.isValid()) {
                            RectF pageNoZoomSize = readerView.getPageNoZoomSize(pageView.getPageNum());
                            // With no laid-out page size there is nothing to scale `area` against,
                            // so the write is skipped.
                            if (pageNoZoomSize.isEmpty()) {
                                return false;
                            }
                            RectF pdfRect = pdfPage.convertRectToPage(readerView.isCropMode(), pageNoZoomSize.width(), pageNoZoomSize.height(), area);
                            boolean result = linkAnnotation.setRect(pdfRect);
                            if (result) {
                                onAnnotAttrChange();
                            }
                            return result;
                        }
                    }
                    return false;
                }
            };
            readerView.equeueJob(updateAnnotAttrTask);
        }
    }
    /**
     * Kept so a later call or a new ACTION_DOWN can cancel a write that has not run yet.
     */
    private CPDFWorker.Job<Boolean> updateAnnotAttrTask;

    @Override
    public void onInit(ReaderView readerView, PageView pageView, CPDFPage tpdfPage, CPDFLinkAnnotation annotation) {
        super.onInit(readerView, pageView, tpdfPage, annotation);
        this.linkAnnotation = annotation;
        paint = new Paint();
        // ARGB colour with a low alpha byte, giving the translucent link fill.
        paint.setColor(0x1E0071EE);
        paint.setStyle(Paint.Style.FILL);
        // dp values become pixels here and serve as defaults until the edit config overrides them.
        frameLineWidth = CPDFScreenUtils.dp2px(readerView.getContext(), 1.0f);
        TOUCHBOUNDS = CPDFScreenUtils.dp2px(readerView.getContext(), 20.0f);
        RADIUS = CPDFScreenUtils.dp2px(readerView.getContext(), 4.0f);

        // The cast assumes the reader view is a CPDFReaderView.
        CPDFEditManager editManager = ((CPDFReaderView) readerView).getEditManager();
        if (editManager != null) {
            CPDFEditConfig.Builder editConfigBuilder = editManager.getEditConfigBuilder();
            if (editConfigBuilder != null) {
                // Node colour, frame colour, frame width and dash pattern all come from the built
                // config, replacing the defaults set above.
                CPDFEditConfig editConfig = editConfigBuilder.build();
                touchModeColor = editConfig.getTouchNodeColor();
                frameColor = editConfig.getFocusBorderColor();
                frameLineWidth = editConfig.getFocusBorderWidth();
                frameBorderDashArr = editConfig.getFocusBorderDashArr();
            }
        }
        // editmode use
        framePaint = new Paint();
        framePaint.setAntiAlias(true);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setColor(frameColor);
        framePaint.setStrokeWidth(frameLineWidth);
        framePaint.setPathEffect(new DashPathEffect(frameBorderDashArr, 0));

        nodePaint = new Paint();
        nodePaint.setAntiAlias(true);
        nodePaint.setColor(touchModeColor);
        nodePaint.setStyle(Paint.Style.FILL);
    }

    @Override
    public CPDFLinkAnnotation onGetAnnotation() {
        return linkAnnotation;
    }

    @Override
    public void onAnnotAttrChange() {
        // Without a page, or without a reader and page view, `area` keeps its previous value.
        if (pdfPage == null) {
            return;
        }
        if (readerView != null && pageView != null) {
            RectF pageNoZoomSize = readerView.getPageNoZoomSize(pageView.getPageNum());
            if (pageNoZoomSize.isEmpty()) {
                return;
            }
            // Maps the annotation's PDF rect to pixels at the page's unzoomed size, matching the
            // space that updateAnnotAttr converts back from.
            RectF tempRect = pdfPage.convertRectFromPage(readerView.isCropMode(), pageNoZoomSize.width(), pageNoZoomSize.height(), linkAnnotation.getRect());
            area.set(tempRect);
        }
    }

    @Override
    public void onDraw(Context context, Canvas canvas, float mScale) {
        // For a CPDFReaderView the link is drawn only while link highlighting is on; any other
        // reader view always draws it.
        if (readerView instanceof CPDFReaderView) {
            if (!((CPDFReaderView) readerView).isLinkHighlight()) {
                return;
            }
        }
        TMathUtils.scaleRectF(area, drawRect, mScale);
        if (isFocused()) {
            // draw touch mode
            focusedDrawRect.set(drawRect);
            // Example with drawRect (100,100,200,150) and TOUCHBOUNDS 20: the hit area is
            // (80,80,220,170), the top-left node is (80,80,100,100) and the bottom-right node is
            // (200,150,220,170).
            focusedAnnotationDrawArea.set(focusedDrawRect.left - TOUCHBOUNDS, focusedDrawRect.top - TOUCHBOUNDS, focusedDrawRect.right + TOUCHBOUNDS, focusedDrawRect.bottom + TOUCHBOUNDS);
            left_top_node.set(focusedDrawRect.left - TOUCHBOUNDS, focusedDrawRect.top - TOUCHBOUNDS, focusedDrawRect.left, focusedDrawRect.top);
            right_top_node.set(focusedDrawRect.right, focusedDrawRect.top - TOUCHBOUNDS, focusedDrawRect.right + TOUCHBOUNDS, focusedDrawRect.top);
            left_bottom_node.set(focusedDrawRect.left - TOUCHBOUNDS, focusedDrawRect.bottom, focusedDrawRect.left, focusedDrawRect.bottom + TOUCHBOUNDS);
            right_bottom_node.set(focusedDrawRect.right, focusedDrawRect.bottom, focusedDrawRect.right + TOUCHBOUNDS, focusedDrawRect.bottom + TOUCHBOUNDS);
            // The frame runs through the node centres, (90,90,210,160) in that example, so the
            // dashed border and circles sit half a handle outside the link.
            focusedDrawRect.set(left_top_node.centerX(),left_top_node.centerY(),right_bottom_node.centerX(),right_bottom_node.centerY());

            canvas.drawRect(focusedDrawRect, framePaint);
            canvas.drawCircle(left_top_node.centerX(), left_top_node.centerY(), RADIUS, nodePaint);
            canvas.drawCircle(right_top_node.centerX(), right_top_node.centerY(), RADIUS, nodePaint);
            canvas.drawCircle(left_bottom_node.centerX(), left_bottom_node.centerY(), RADIUS, nodePaint);
            canvas.drawCircle(right_bottom_node.centerX(), right_bottom_node.centerY(), RADIUS, nodePaint);
        }
        // The fill is drawn in both states, after the frame and nodes.
        canvas.drawRect(drawRect, paint);
    }

    @Override
    public boolean onSingleTapUp(float x, float y) {
        // Focus is cleared first, so a tap outside the link unfocuses it.
        setFocused(false);
        if (area == null || !area.contains(x, y)) {
            return false;
        }
        if (readerView != null && readerView instanceof CPDFReaderView) {
            CPDFReaderView readerView = (CPDFReaderView) this.readerView;
            // NONE leaves the tap unconsumed, ANNOTATION_EDIT focuses the link and shows its menu
            // without running it, and any other result falls through to the view mode check.
            CPDFReaderView.CheckFocusType checkFocusType = getClickBehaviorFromProvider(readerView);
            if (checkFocusType == CPDFReaderView.CheckFocusType.NONE) {
                return false;
            } else if (checkFocusType == CPDFReaderView.CheckFocusType.ANNOTATION_EDIT) {
                setFocused(true);
                showContextMenu(this.readerView, pageView, area);
                return true;
            }
            CPDFReaderView.ViewMode viewMode = readerView.getViewMode();
            // In VIEW mode the link runs; in ANNOT or ALL mode it is focused for editing only when
            // LINK is the current focused type. Other modes consume the tap and do nothing.
            if (viewMode == CPDFReaderView.ViewMode.VIEW) {
                doAction(((ReaderView) readerView).getPDFDocument(), linkAnnotation);
            } else if (viewMode == CPDFReaderView.ViewMode.ANNOT || viewMode == CPDFReaderView.ViewMode.ALL) {
                if (((CPDFReaderView) this.readerView).getCurrentFocusedType() == CPDFAnnotation.Type.LINK) {
                    setFocused(true);
                    showContextMenu(this.readerView, pageView, area);
                } else {
                    doAction(((ReaderView) readerView).getPDFDocument(), linkAnnotation);
                }
            }
        }

        return true;
    }

    public void doAction(CPDFDocument baseDoc, CPDFLinkAnnotation annotation) {
        // A direct destination takes priority; the link action is consulted only when there is
        // none.
        CPDFDestination des = annotation.getDestination(baseDoc);
        if (des != null) {
            readerView.setDisplayPageIndex(des.getPageIndex());
        } else {
            CPDFAction action = annotation.getLinkAction();
            if (action != null) {
                // Only GOTO and URI actions are handled; other types do nothing.
                switch (action.getActionType()) {
                    case GOTO:
                        CPDFDestination destination = ((CPDFGoToAction) action).getDestination(baseDoc);
                        // A GOTO action without a resolvable destination leaves the displayed page
                        // unchanged.
                        if (destination != null) {
                            readerView.setDisplayPageIndex(destination.getPageIndex());
                        }
                        break;
                    case URI:
                        CPDFUriAction uriAction = (CPDFUriAction) action;
                        CPDFCommomUtils.doUriAction(readerView.getContext(), uriAction.getUri(), new CPDFCommomUtils.OnUriActionCallback() {
                            @Override
                            public void onGotoWebsiteSucc() {

                            }

                            @Override
                            public void onGotoEmailSucc() {

                            }

                            @Override
                            public void onGotoWebsiteFailed() {
                                // Failures are reported only when the reader view has an error
                                // callback set: NO_BROWSE_APP for a website and NO_EMAIL_APP for
                                // an email address.
                                if (readerView != null && readerView instanceof CPDFReaderView) {
                                    IPDFErrorMessageCallback callback = ((CPDFReaderView) readerView).getPdfErrorMessageCallback();
                                    if (callback != null) {
                                        callback.onError(IPDFErrorMessageCallback.ErrorId.NO_BROWSE_APP);
                                    }
                                }
                            }

                            @Override
                            public void onGotoEmailFailed() {
                                if (readerView != null && readerView instanceof CPDFReaderView) {
                                    IPDFErrorMessageCallback callback = ((CPDFReaderView) readerView).getPdfErrorMessageCallback();
                                    if (callback != null) {
                                        callback.onError(IPDFErrorMessageCallback.ErrorId.NO_EMAIL_APP);
                                    }
                                }
                            }
                        });
                        break;
                }
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Falls back to zoom 1 when there is no page view.
        float scale = 1.0f;
        if (pageView != null) {
            scale = pageView.getScaleValue();
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A down outside the focus hit area returns false, so other handlers can take the
                // gesture.
                if (focusedAnnotationDrawArea != null && focusedAnnotationDrawArea.contains(event.getX(), event.getY())) {
                    dragMode = CPDFAnnotationDragHelper.touchOnNode(event.getX(), event.getY(), left_top_node, right_top_node, left_bottom_node, right_bottom_node);
                    oldRawX = event.getRawX();
                    oldRawY = event.getRawY();
                    dismissContextMenu(readerView);
                    if (readerView != null) {
                        // Stops a write queued by an earlier release from running while `area` is
                        // being changed again.
                        readerView.cancelJob(updateAnnotAttrTask);
                    }
                    // Because && binds tighter than ||, the magnifier shows when resizing with the
                    // zoom flag set or when moving with the drag flag set.
                    if (dragMode != CPDFAnnotationDragHelper.DragMode.TAP_RECT && enableZoomShowMagnifier || dragMode == CPDFAnnotationDragHelper.DragMode.TAP_RECT && enableDragShowMagnifier) {
                        updateMagnifier(event.getX(), event.getY());
                        showMagnifierWindow();
                    }
                    return true;
                }
                return false;

            case MotionEvent.ACTION_UP:
                // Release stores the new bounds, shows the menu again at them and hides the
                // magnifier.
                updateAnnotAttr();
                showContextMenu(readerView, pageView, area);
                dismissMagnifierWindow();
                break;

            case MotionEvent.ACTION_MOVE:
                // Screen deltas are divided by the zoom to get page-view units; at scale 2, a 30px
                // finger move gives dx = 15.
                float dx = (event.getRawX() - oldRawX) / scale;
                float dy = (event.getRawY() - oldRawY) / scale;
                CPDFAnnotationDragHelper.translateAnnotation(linkAnnotation, area, dragMode, dx, dy, scale, pageView.getWidth(), pageView.getHeight());
                // Resetting the reference makes each move incremental rather than measured from
                // the down point.
                oldRawX = event.getRawX();
                oldRawY = event.getRawY();
                if (pageView != null) {
                    pageView.invalidate();
                }
                if (dragMode != CPDFAnnotationDragHelper.DragMode.TAP_RECT && enableZoomShowMagnifier || dragMode == CPDFAnnotationDragHelper.DragMode.TAP_RECT && enableDragShowMagnifier) {
                    updateMagnifier(event.getX(), event.getY());
                }

                break;
            case MotionEvent.ACTION_CANCEL:
                // Cancel only hides the magnifier; `area` keeps any moved value and no write is
                // queued.
                dismissMagnifierWindow();
                break;
        }
        // Every event except a rejected ACTION_DOWN is reported as consumed.
        return true;
    }
}
