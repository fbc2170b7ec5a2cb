/*
 * Draws one PDF annotation on a page view and lets the user move or resize it. onAnnotAttrChange
 * maps the annotation's page rectangle into area. onDraw scales area by the zoom, asks Glide for
 * an appearance bitmap built by an AnnotationAppearanceTask with this object as the target, and
 * draws that bitmap rotated to the page once onResourceReady has stored it. While the annotation
 * is focused, onDraw also lays out a dashed frame and four corner handles, which onTouchEvent
 * hit-tests to drag or resize area. On release, updateAnnotAttr writes area back on a worker job
 * and marks the appearance dirty for redrawing; onInit must run first because it creates the
 * paints and sizes.
 */
package com.bririzo.ui.proxy;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.Request;
import com.bumptech.glide.request.target.SizeReadyCallback;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.bririzo.core.annotation.CPDFAnnotation;
import com.bririzo.core.edit.CPDFEditConfig;
import com.bririzo.core.edit.CPDFEditManager;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.core.utils.TMathUtils;
import com.bririzo.ui.R;
import com.bririzo.ui.reader.CPDFReaderView;
import com.bririzo.ui.reader.PageView;
import com.bririzo.ui.reader.ReaderView;
import com.bririzo.ui.utils.CPDFScreenUtils;
import com.bririzo.ui.utils.CPDFWorker;

import unnamed.AnnotationAppearanceTask;

/**
 * Serves as its own Glide target: Glide asks it for a bitmap size through getSize, stores the
 * running request through setRequest, and delivers the rendered appearance to onResourceReady.
 */
public class CPDFAnnotDefaultImpl extends CPDFAnnotImpl<CPDFAnnotation> implements Target<Bitmap> {

    protected CPDFAnnotation pdfAnnotation;

    /**
     * Annotation bounds at zoom 1 in page-view coordinates; onDraw multiplies them by the current
     * scale, and drags edit them in place before they are written back.
     */
    protected RectF area = new RectF();

    /**
     * apperenceRect is the whole bitmap used as the draw source; apDestRect is area at the current
     * scale, i.e. where the annotation sits on screen.
     */
    protected Rect apperenceRect = new Rect();
    protected RectF apDestRect = new RectF();

    protected Paint bitmapPaint = new Paint();
    /**
     * Set only from onResourceReady and cleared by onLoadFailed, so it can be null until the first
     * render finishes.
     */
    protected Bitmap apperence;

    protected volatile Request request;
    /**
     * Set by onDestroy and cleared by onStart; while true, a dirty flag alone no longer triggers a
     * render and onResourceReady discards arriving bitmaps.
     */
    protected boolean isDetached = false;


    /**
     * Side length in pixels of each square corner handle (20dp), and the margin added around the
     * focused frame for touch hits; both values here are set in onInit.
     */
    protected float TOUCHBOUNDS;
    protected float RADIUS;

    protected int frameColor = Color.parseColor("#48B7F7");
    protected int touchModeColor = Color.parseColor("#48B7F7");
    protected float[] frameBorderDashArr = new float[]{10, 10};
    protected float frameLineWidth;


    protected Paint framePaint;
    protected Paint nodePaint;

    protected RectF focusedAnnotationDrawArea = new RectF();
    protected RectF focusedDrawRect = new RectF();

    protected RectF left_top_node = new RectF();
    protected RectF right_top_node = new RectF();

    protected RectF left_bottom_node = new RectF();
    protected RectF right_bottom_node = new RectF();

    protected CPDFAnnotationDragHelper.DragMode dragMode;
    protected float oldRawX;
    protected float oldRawY;

    protected CPDFWorker.Job<Boolean> updateAnnotAttrTask;

    public static boolean enableDragShowMagnifier = false;
    public static boolean enableZoomShowMagnifier = false;

    /**
     * Limit on width times height times four for a render request, 3072 * 2700 = 8,294,400; onDraw
     * shrinks any larger request to fit it.
     */
    protected float maxDrawPixel = 3072 * 2700 * 1f;

    /**
     * Page rotation in degrees, refreshed by onAnnotAttrChange; onDraw treats 90, 180 and 270
     * specially and any other value as 0.
     */
    protected int rotation;

    protected RectF tmpApDestRect = new RectF();

    protected RectF tmpGetApRect = new RectF();

    /**
     * Page-view high-quality rect seen at the last render request, so a visible annotation is only
     * re-rendered when that rect changes.
     */
    protected final RectF lastApRect = new RectF();

    /**
     * When false the frame is still drawn but the four handle circles are not.
     */
    protected boolean needDrawNode = true;

    /**
     * When false, ACTION_MOVE still tracks the finger but does not move or resize area.
     */
    protected boolean canModify = true;

    protected CPDFAnnotation.AppearanceType appearanceType = CPDFAnnotation.AppearanceType.Normal;

    protected PointF[] verticesArr = new PointF[4];

    protected float scale = 1.0f;

    protected PointF[] focusVerticesArr = new PointF[4];

    protected int rotateImageId = 0;

    protected RectF currentSourceRect = null;
    protected PointF[] currentVerticesArr = null;
    protected int currentRotation = 0;

    @Override
    public void onInit(ReaderView readerView, PageView pageView, CPDFPage pdfPage, CPDFAnnotation annotation) {
        super.onInit(readerView, pageView, pdfPage, annotation);
        pdfAnnotation = annotation;
        // Default border width of 1dp, used only when no edit config builder is available to
        // supply one.
        frameLineWidth = CPDFScreenUtils.dp2px(readerView.getContext(), 1);
        CPDFEditManager editManager = ((CPDFReaderView)readerView).getEditManager();
        if (editManager != null){
            CPDFEditConfig.Builder builder = editManager.getEditConfigBuilder();
            if (builder != null){
                CPDFEditConfig config = builder.build();
                touchModeColor = config.getTouchNodeColor();
                frameColor = config.getFocusBorderColor();
                frameLineWidth = config.getFocusBorderWidth();
                frameBorderDashArr = config.getFocusBorderDashArr();
                rotateImageId = config.getRotateAnnotationDrawableRes();

                // A config value of 0 means no rotate drawable was configured, so the bundled one
                // is used.
                if (rotateImageId == 0){
                    rotateImageId = R.drawable.annot_rotate;
                }
            }
        }
        bitmapPaint.setAntiAlias(true);
        TOUCHBOUNDS = CPDFScreenUtils.dp2px(readerView.getContext(), 20f);
        RADIUS = CPDFScreenUtils.dp2px(readerView.getContext(), 4f);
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
    public CPDFAnnotation onGetAnnotation() {
        return pdfAnnotation;
    }

    @Override
    public void onAnnotAttrChange() {
        // Marked dirty before the null check so the next onDraw re-renders even if the bounds
        // could not be refreshed here.
        isDirty = true;
        if (readerView == null){
            return;
        }
        // The annotation rect is in page space; converting it against the unzoomed page size (with
        // crop mode taken into account) gives area at zoom 1.
        RectF pageRealSize = readerView.getPageNoZoomSize(pageView.getPageNum());
        area.set(pdfPage.convertRectFromPage(
                readerView.isCropMode(),
                pageRealSize.width(), pageRealSize.height(), pdfAnnotation.getRect()));
        rotation = pdfPage.getRotation();

    }

    @Override
    public void onDraw(Context context, Canvas canvas, float scale) {
        if (pdfPage == null || !pdfPage.isValid()){
            return;
        }

        // Example: area 100x50 at scale 2 gives a 200x100 on-screen rect.
        apDestRect.set(area.left * scale, area.top * scale, area.right * scale, area.bottom * scale);

        // The bitmap is rendered in the page's unrotated frame, so a 90 or 270 turn swaps width
        // and height: a 200x100 on-screen rect needs a 100x200 bitmap.
        if (rotation==90 || rotation==270){
            tmpApDestRect.set(0,0,
                    apDestRect.height(),apDestRect.width());
        }else {
            tmpApDestRect.set(0,0,
                    apDestRect.width(),apDestRect.height());
        }

        RectF currentRect = pageView.getCurrentHqRect();

        // Re-render when the appearance is dirty and still attached, or when it is on screen and
        // the page's high-quality rect has changed since the last request.
        if ((isDirty &&!isDetached) || (pageView.containsInDisplay(apDestRect)
                && !lastApRect.equals(currentRect))) {
            if(tmpApDestRect.width() * tmpApDestRect.height() * 4f > maxDrawPixel){

                //大于像素限制，则按比例缩小tmpGetApRect，获取一个分辨率较小的AP
                float scaleRatio = (float) Math.sqrt((tmpApDestRect.width() * tmpApDestRect.height() * 4f) / maxDrawPixel);

                tmpGetApRect.set(
                        tmpApDestRect.left,
                        tmpApDestRect.top,
                        tmpApDestRect.left + tmpApDestRect.width() / scaleRatio,
                        tmpApDestRect.top + tmpApDestRect.height()/ scaleRatio);

            }else {
                tmpGetApRect.set(tmpApDestRect);
            }

            // Recorded before loading so later frames with the same rect skip the request.
            lastApRect.set(currentRect);
            AnnotationAppearanceTask task;
            if ( pageView.containsInDisplay(apDestRect)) {
                task = new AnnotationAppearanceTask(context, pdfAnnotation, tmpGetApRect,appearanceType);
                // Memory and disk caches are skipped so each load renders anew, and the task is
                // used as the signature that identifies the request.
                Glide.with(context).asBitmap()
                        .skipMemoryCache(true)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .signature(task)
                        .priority(Priority.HIGH)
                        .load(task)
                        .into(this);

            }else {
                //如果不在可视区则需要限制下长宽
                RectF preRect;
                // Up to 10x the off-screen bitmap follows the zoom; beyond it a fixed 3x is used,
                // e.g. a 50x40 area at scale 12 renders 150x120 instead of 600x480.
                if (scale < 10){
                    if (rotation==90 || rotation==270){
                        preRect = new RectF(0,0, area.height() * scale, area.width() * scale);
                    }else {
                        preRect = new RectF(0, 0, area.width() * scale,area.height() * scale);
                    }
                }else {
                    float predScale = 3f;
                    if (rotation==90 || rotation==270){
                        preRect = new RectF(0,0, area.height() * predScale, area.width() * predScale);
                    }else {
                        preRect = new RectF(0, 0, area.width() * predScale,area.height() * predScale);
                    }
                }
                task = new AnnotationAppearanceTask(context, pdfAnnotation, preRect, appearanceType);
                Glide.with(context).asBitmap()
                        .skipMemoryCache(true)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .signature(task)
                        .priority(Priority.HIGH)
                        .load(task)
                        .into(this);
            }
            // Loading is asynchronous; with no bitmap yet, nothing is drawn this frame, including
            // the focus frame, and onResourceReady will invalidate later.
            if (apperence == null || apperence.isRecycled()){
                return;
            }

        }
        if (isFocused()) {
            // focusedDrawRect becomes area at the current scale and is the base for the handle
            // squares laid out below.
            TMathUtils.scaleRectF(area, focusedDrawRect, scale);

            float touchBounds = TOUCHBOUNDS;


            focusedAnnotationDrawArea.set(
                    focusedDrawRect.left - touchBounds, focusedDrawRect.top - touchBounds,
                    focusedDrawRect.right + touchBounds, focusedDrawRect.bottom + touchBounds);
            // Each handle is a TOUCHBOUNDS square sitting just outside its corner, e.g. with 40px
            // bounds and a corner at (100,100) the top-left handle spans (60,60)-(100,100).
            left_top_node.set(focusedDrawRect.left - touchBounds, focusedDrawRect.top - touchBounds,
                    focusedDrawRect.left, focusedDrawRect.top);
            right_top_node.set(focusedDrawRect.right, focusedDrawRect.top - touchBounds,
                    focusedDrawRect.right + touchBounds, focusedDrawRect.top);
            left_bottom_node.set(focusedDrawRect.left - touchBounds, focusedDrawRect.bottom,
                    focusedDrawRect.left, focusedDrawRect.bottom + touchBounds);
            right_bottom_node.set(focusedDrawRect.right, focusedDrawRect.bottom,
                    focusedDrawRect.right + touchBounds, focusedDrawRect.bottom + touchBounds);

            // The frame is redrawn through the handle centres, so it lies half a handle outside
            // the annotation; in the example above it starts at (80,80).
            focusedDrawRect.set(left_top_node.centerX(), left_top_node.centerY(),
                    right_bottom_node.centerX(), right_bottom_node.centerY());

            canvas.drawRect(focusedDrawRect, framePaint);


            if (needDrawNode){
                canvas.drawCircle(left_top_node.centerX(), left_top_node.centerY(), RADIUS, nodePaint);
                canvas.drawCircle(right_top_node.centerX(), right_top_node.centerY(), RADIUS, nodePaint);
                canvas.drawCircle(left_bottom_node.centerX(), left_bottom_node.centerY(), RADIUS, nodePaint);
                canvas.drawCircle(right_bottom_node.centerX(), right_bottom_node.centerY(), RADIUS, nodePaint);
            }

        }

        if (apperence != null && !apperence.isRecycled()) {
            canvas.save();
            // Move the origin to the corner where the unrotated bitmap's top-left lands after
            // rotating, e.g. at 90 degrees the top-right of apDestRect, so the bitmap, turned
            // clockwise, fills the rect leftward and downward.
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
            apperenceRect.set(0, 0, apperence.getWidth(), apperence.getHeight());
            // tmpApDestRect holds the unrotated size, which the rotation maps back onto
            // apDestRect.
            drawBitmap(canvas, apperenceRect, tmpApDestRect, bitmapPaint);
            canvas.restore();
        }

    }


    protected void setCurrentSourceRect(RectF currentSourceRect) {
        this.currentSourceRect = currentSourceRect;
    }

    protected void setCurrentVerticesArr(PointF[] currentVerticesArr) {
        this.currentVerticesArr = currentVerticesArr;
    }

    protected void setCurrentRotation(int currentRotation) {
        this.currentRotation = currentRotation;
    }

    /**
     * Subclasses can override this to change how the appearance bitmap is painted into the rotated
     * destination.
     */
    protected void drawBitmap(Canvas canvas, Rect apperenceRect, RectF apDestRect, Paint bitmapPaint){
        canvas.drawBitmap(apperence, apperenceRect, apDestRect, bitmapPaint);
    }

    @Override
    public boolean onSingleTapUp(float x, float y) {
        // A tap inside area focuses the annotation and opens its menu, unless checkFocusable
        // refuses; a tap outside drops focus.
        if (area != null && area.contains(x, y)) {
            if (!checkFocusable()){
                return false;
            }
            setFocused(true);
            showContextMenu(readerView,pageView,area);
        } else {
            setFocused(false);
        }
        return isFocused();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // The zoom is read here so finger movement in screen pixels can be turned into zoom-1
        // units for area.
        float scale = 1;
        if (pageView != null) {
            scale = pageView.getScaleValue();
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A press claims the gesture only inside the frame plus its touch margin;
                // touchOnNode decides whether a corner handle or the body was hit, and a pending
                // write-back is cancelled so it cannot overwrite the new drag.
                if (focusedAnnotationDrawArea != null && focusedAnnotationDrawArea.contains(event.getX(), event.getY())) {
                    dragMode = CPDFAnnotationDragHelper.touchOnNode(event.getX(), event.getY(), left_top_node, right_top_node, left_bottom_node, right_bottom_node);
                    oldRawX = event.getRawX();
                    oldRawY = event.getRawY();
                    dismissContextMenu(readerView);
                    if (readerView != null) {
                        readerView.cancelJob(updateAnnotAttrTask);
                    }
                    // && binds tighter than ||: the magnifier appears for handle resizes when
                    // enableZoomShowMagnifier is set, and for body drags when
                    // enableDragShowMagnifier is set.
                    if (dragMode != CPDFAnnotationDragHelper.DragMode.TAP_RECT && enableZoomShowMagnifier || dragMode == CPDFAnnotationDragHelper.DragMode.TAP_RECT && enableDragShowMagnifier) {
                        updateMagnifier(event.getX(), event.getY());
                        showMagnifierWindow();
                    }
                    return true;
                }
                return false;
            case MotionEvent.ACTION_MOVE:
                // Example: a 30px finger move at scale 1.5 changes area by 20 units.
                float x = (event.getRawX() - oldRawX) / scale;
                float y = (event.getRawY() - oldRawY) / scale;

                if (pdfAnnotation != null && pdfAnnotation.isValid() && canModify){
                    CPDFAnnotationDragHelper.translateAnnotation(pdfAnnotation,area, dragMode, x, y, scale, pageView.getWidth(), pageView.getHeight());
                }

                // The reference point moves with each event so every move applies only the
                // increment since the previous one.
                oldRawX= event.getRawX();
                oldRawY= event.getRawY();
                if (pageView != null){
                    pageView.invalidate();
                }
                if (dragMode != CPDFAnnotationDragHelper.DragMode.TAP_RECT && enableZoomShowMagnifier || dragMode == CPDFAnnotationDragHelper.DragMode.TAP_RECT && enableDragShowMagnifier) {
                    updateMagnifier(event.getX(), event.getY());
                }
                break;
            // Release commits the new bounds and reopens the menu, then falls through so the
            // magnifier is dismissed as for ACTION_CANCEL.
            case MotionEvent.ACTION_UP:
                updateAnnotAttr();
                showContextMenu(readerView,pageView,area);
            case MotionEvent.ACTION_CANCEL:
                dismissMagnifierWindow();
            default:
        }
        // Returns true for every event except an ACTION_DOWN outside the frame.
        return true;
    }

    protected void updateAnnotAttr(){
        if (readerView != null) {
            // Only the newest write-back survives; an earlier queued job for this annotation is
            // cancelled first.
            readerView.cancelJob(updateAnnotAttrTask);
            updateAnnotAttrTask = new CPDFWorker.Job<Boolean>() {
                @Override
                public Boolean doInBackground() {
                    // State is checked again on the worker thread because the view, page or
                    // annotation may have gone away since the job was queued.
                    if (readerView == null
                            || pageView == null
                            || pdfPage == null
                            || !pdfPage.isValid()
                            || area == null
                            || area.isEmpty()
                            || pdfAnnotation == null
                            || !pdfAnnotation.isValid()) {
                        return false;
                    }
                    RectF typeSize = readerView.getPageNoZoomSize(pageView.getPageNum());
                    if (typeSize.isEmpty()){
                        return false;
                    }

                    // The reverse of the mapping in onAnnotAttrChange, turning the zoom-1 view
                    // rect back into page space.
                    RectF pageRectF = pdfPage.convertRectToPage(
                            readerView.isCropMode(),
                            typeSize.width(), typeSize.height(), area);

                    // The appearance is regenerated only if the rect was accepted;
                    // onAnnotAttrChange then re-derives area from the stored rect and marks it
                    // dirty so the next draw loads a fresh bitmap.
                    if (pdfAnnotation.setRect(pageRectF) && pdfAnnotation.updateAp()) {
                        onAnnotAttrChange();
                        return true;
                    }
                    return false;
                }

                @Override
                public void onPostExecute(Boolean result) {
                    // Redrawing only on success lets that draw start the new appearance load.
                    if (result && pageView != null) {
                        pageView.invalidate();
                    }
                }
            };
            readerView.equeueJob(updateAnnotAttrTask);
        }
    }

    @Override
    public void onStart() {
        isDetached = false;
    }

    @Override
    public void onStop() {

    }

    @Override
    public void onDestroy() {
        // Later loads that finish after this are ignored in onResourceReady.
        isDetached = true;
    }

    @Override
    public void onLoadStarted(@Nullable Drawable placeholder) {

    }

    @Override
    public void onLoadFailed(@Nullable Drawable errorDrawable) {
        // With no bitmap, onDraw skips drawing the appearance until a later load succeeds.
        apperence = null;
    }

    @Override
    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
        // A bitmap arriving after onDestroy is not kept; otherwise storing it clears the dirty
        // flag and redraws the page with it.
        if (!isDetached) {
            apperence = resource;
            if (resource != null && !resource.isRecycled()){
                apperence.prepareToDraw();
            }
            isDirty = false;
            if (pageView != null) {
                pageView.invalidate();
            }
        }
    }

    @Override
    public void onLoadCleared(@Nullable Drawable placeholder) {

    }

    @Override
    public void getSize(@NonNull SizeReadyCallback cb) {
        // the requested bitmap size follows tmpGetApRect
        cb.onSizeReady((int) tmpGetApRect.width(),(int) tmpGetApRect.height());
    }

    @Override
    public void removeCallback(@NonNull SizeReadyCallback cb) {

    }

    @Override
    public void setRequest(@Nullable Request request) {
        // Glide stores the active request on the target through this method and reads it back
        // through getRequest.
        this.request = request;
    }

    @Nullable
    @Override
    public Request getRequest() {
        return request;
    }
}
