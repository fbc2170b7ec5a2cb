/*
 * Shows a sticky-note annotation as a tinted icon, lets a long press focus it, and lets the user
 * drag it. area holds the note's rect in unzoomed view coordinates. onAnnotAttrChange fills area
 * from the annotation, onDraw scales it to draw the icon and, when focused, a dashed frame, and
 * each drag move passes it to the drag helper. A gesture starts only inside the frame from the
 * last focused draw; lifting the finger queues a job that writes area back to the annotation as a
 * page rect. onInit must run first, since it sets the context, paints and icon that the other
 * methods use.
 */
package com.bririzo.ui.proxy;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import com.bririzo.core.annotation.CPDFTextAnnotation;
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

public class CPDFTextAnnotImpl extends CPDFAnnotImpl<CPDFTextAnnotation> {

    /**
     * Static switches, off by default and shared by every instance, for showing a magnifier during
     * drags: the first applies when the drag mode is not TAP_RECT, the second when it is.
     */
    public static boolean enableZoomShowMagnifier = false;
    public static boolean enableDragShowMagnifier = false;

    protected CPDFTextAnnotation textAnnotation;
    protected Context context;
    private Paint bitmapPaint;
    /**
     * Note rect in unzoomed view coordinates; hit tests, drawing and the write-back all start from
     * it.
     */
    private RectF area = new RectF();
    private RectF drawRect = new RectF();
    /**
     * Tinted icon from getNoteBitmap, rebuilt whenever the colour or alpha may have changed.
     */
    private Bitmap noteBitmap;
    private Rect bitmapRect = new Rect();

    private Paint framePaint;
    /**
     * Set to 20 dp in onInit; half of it is the margin the focus frame adds on each side of the
     * icon.
     */
    private float TOUCHBOUNDS;
    private float RADIUS;

    /**
     * the color of annotation frame
     */
    private int frameColor = Color.parseColor("#48B7F7");

    /**
     * the width of annotation frame
     */
    private float frameLineWidth;

    /**
     * annotation frame border dash
     */
    protected float[] frameBorderDashArr = new float[]{10, 10};

    /**
     * Frame rect from the last focused draw. ACTION_DOWN tests touches against it, so it is
     * current only once the note has been drawn while focused.
     */
    private RectF focusedDrawRect = new RectF();

    /**
     * the annotation drag mode by the touch point.
     */
    private CPDFAnnotationDragHelper.DragMode dragMode = CPDFAnnotationDragHelper.DragMode.TAP_RECT;

    /**
     * Raw screen position of the previous touch event; each move measures its delta from here and
     * then overwrites it.
     */
    private float oldRawX;
    private float oldRawY;

    /**
     * Pending write-back job, kept so that a later call or a new gesture can cancel it.
     */
    private CPDFWorker.Job<Boolean> updateAnnotAttrTask;

    /**
     * Replaces any pending write-back with a new job. The job rechecks every dependency because
     * state may change before it runs. It then converts area to a page rect, and on success
     * rebuilds the icon and calls onAnnotAttrChange, which reloads area from the stored rect.
     */
    private void updateAnnotAttr() {
        if (readerView == null) {
            return;
        }
        // The previous job is cancelled before the new one is queued, so a finished drag
        // supersedes an unfinished write-back.
        readerView.cancelJob(updateAnnotAttrTask);
        updateAnnotAttrTask = new CPDFWorker.Job<Boolean>() {
            @Override
            public Boolean doInBackground() {
                if (readerView == null || pageView == null || pdfPage == null || !pdfPage.isValid() ||
                        area == null || area.isEmpty() ||
                        textAnnotation == null || !textAnnotation.isValid()) {
                    return false;
                }
                RectF pageSize = readerView.getPageNoZoomSize(pageView.getPageNum());
                if (pageSize.isEmpty()) {
                    return false;
                }
                RectF bbox = pdfPage.convertRectToPage(
                        readerView.isCropMode(),
                        pageSize.width(),
                        pageSize.height(),
                        area);
                if (textAnnotation.setRect(bbox)) {
                    noteBitmap = getNoteBitmap(context, textAnnotation.getColor(), textAnnotation.getAlpha());
                    onAnnotAttrChange();
                    return true;
                }
                return false;
            }
        };
        readerView.equeueJob(updateAnnotAttrTask);
    }

    /**
     * Builds a tinted copy of the note drawable. SRC_ATOP paints the colour only where the icon is
     * opaque, and alpha sets its opacity. Three white strokes of decreasing length are then drawn
     * at pixel rows 16, 26 and 36 from x 14, ending 12, 20 and 28 pixels before the right edge;
     * for a 64-pixel-wide icon they end at 52, 44 and 36. The decoded source is recycled because
     * only the copy is returned.
     */
    private static Bitmap getNoteBitmap(Context context, int color, int alpha) {
        Bitmap hSrc = BitmapFactory.decodeResource(context.getResources(), R.drawable.view_pic_note);
        Bitmap b = Bitmap.createBitmap(hSrc.getWidth(), hSrc.getHeight(), hSrc.getConfig());
        Canvas canvas = new Canvas(b);
        Paint bitmapPaint = new Paint();
        int normalHColor = color;
        bitmapPaint.setColorFilter(new PorterDuffColorFilter(normalHColor, PorterDuff.Mode.SRC_ATOP));
        bitmapPaint.setAlpha(alpha);
        canvas.drawBitmap(hSrc, 0f, 0f, bitmapPaint);

        //draw more items of the icon
        bitmapPaint.setColorFilter(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.LIGHTEN));
        bitmapPaint.setStrokeWidth(4);

        canvas.drawLine(14, 16, hSrc.getWidth() - 12, 16, bitmapPaint);
        canvas.drawLine(14, 26, hSrc.getWidth() - 20, 26, bitmapPaint);
        canvas.drawLine(14, 36, hSrc.getWidth() - 28, 36, bitmapPaint);

        hSrc.recycle();
        return b;
    }

    @Override
    public void onInit(ReaderView readerView, PageView pageView, CPDFPage pdfPage, CPDFTextAnnotation annotation) {
        super.onInit(readerView, pageView, pdfPage, annotation);
        this.textAnnotation = annotation;
        // The reader view must also be a View, and below a CPDFReaderView, or these casts throw.
        this.context = ((View) readerView).getContext();
        bitmapPaint = new Paint();
        bitmapPaint.setAntiAlias(true);
        noteBitmap = getNoteBitmap(context, textAnnotation.getColor(), textAnnotation.getAlpha());

        // Defaults in dp. When an edit manager and its config builder exist, the built config
        // replaces the frame colour, width and dash pattern.
        frameLineWidth = CPDFScreenUtils.dp2px(((View) readerView).getContext(), 1);
        TOUCHBOUNDS = CPDFScreenUtils.dp2px(((View) readerView).getContext(), 20);
        RADIUS = CPDFScreenUtils.dp2px(((View) readerView).getContext(), 4);
        CPDFEditManager editManager = ((CPDFReaderView) readerView).getEditManager();
        if (editManager != null) {
            CPDFEditConfig.Builder builder = editManager.getEditConfigBuilder();
            if (builder != null) {
                CPDFEditConfig config = builder.build();
                frameColor = config.getFocusBorderColor();
                frameLineWidth = config.getFocusBorderWidth();
                frameBorderDashArr = config.getFocusBorderDashArr();
            }
        }

        framePaint = new Paint();
        framePaint.setAntiAlias(true);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setColor(frameColor);
        framePaint.setStrokeWidth(frameLineWidth);
        // The dash array alternates on and off lengths, so the default {10, 10} draws 10-unit
        // dashes separated by 10-unit gaps.
        framePaint.setPathEffect(new DashPathEffect(frameBorderDashArr, 0f));

    }

    @Override
    public CPDFTextAnnotation onGetAnnotation() {
        return textAnnotation;
    }

    /**
     * Recomputes area from the annotation's page rect using the unzoomed page size and crop mode,
     * then rebuilds the icon. Without a view, or with an empty page size, it returns early and
     * area keeps its old value.
     */
    @Override
    public void onAnnotAttrChange() {
        if (readerView == null || pageView == null) {
            return;
        }
        RectF pageSize = readerView.getPageNoZoomSize(pageView.getPageNum());
        if (pageSize.isEmpty()) {
            return;
        }
        area.set(pdfPage.convertRectFromPage(readerView.isCropMode(), pageSize.width(), pageSize.height(),
                textAnnotation.getRect()));
        noteBitmap = getNoteBitmap(context, textAnnotation.getColor(), textAnnotation.getAlpha());
    }

    @Override
    public void onDraw(Context context, Canvas canvas, float scaleValue) {
        // The icon is stretched to fill area scaled by the current zoom.
        TMathUtils.scaleRectF(area, drawRect, scaleValue);
        canvas.save();
        if (noteBitmap != null && !noteBitmap.isRecycled()) {
            bitmapRect.set(0, 0, noteBitmap.getWidth(), noteBitmap.getHeight());
            canvas.drawBitmap(noteBitmap, bitmapRect, drawRect, bitmapPaint);
        }

        if (isFocused()) {
            focusedDrawRect.set(drawRect);
            // A negative inset grows the frame by TOUCHBOUNDS/2 on each side, so with TOUCHBOUNDS
            // at 40 px a 100 by 100 icon gets a 140 by 140 frame. That frame is also the rect
            // ACTION_DOWN tests.
            focusedDrawRect.inset(-TOUCHBOUNDS / 2, -TOUCHBOUNDS / 2);
            canvas.drawRect(focusedDrawRect, framePaint);
        }

        canvas.restore();
    }

    @Override
    public boolean onSingleTapUp(float x, float y) {
        // Taps outside area, or on a note that checkFocusable rejects, are not consumed; otherwise
        // onTouchTextAnnot, a protected hook that does nothing in this class, receives the note.
        if (area == null || !area.contains(x,y)) {
            return false;
        }
        if(!checkFocusable()){
            return false;
        }
        onTouchTextAnnot(textAnnotation);
        return true;
    }

    @Override
    public boolean onLongPress(float x, float y) {
        // A long press inside area focuses the note and redraws it to show the frame; one outside
        // only clears focus, without a redraw. The returned value is the new focus state.
        if (area != null && area.contains(x, y)) {
            this.setFocused(true);
            if (this.pageView != null) {
                this.pageView.invalidate();
            }
        } else {
            this.setFocused(false);
        }
        return isFocused();
    }

    protected void onTouchTextAnnot(CPDFTextAnnotation annotation) {

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Falls back to 1 when there is no page view, so moves are then taken unscaled.
        float scaleValue = 1.0f;
        if (pageView != null) {
            scaleValue = pageView.getScaleValue();
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A touch outside the frame returns false and leaves the gesture unhandled.
                // Inside, the drag starts from this raw position, and any pending write-back is
                // cancelled so its onAnnotAttrChange cannot reset area during the drag.
                if (focusedDrawRect.contains(event.getX(), event.getY())) {
                    this.dragMode = CPDFAnnotationDragHelper.DragMode.TAP_RECT;
                    oldRawX = event.getRawX();
                    oldRawY = event.getRawY();
                    if (readerView != null) {
                        readerView.cancelJob(updateAnnotAttrTask);
                    }
                    // dragMode was just set to TAP_RECT, so at this point only
                    // enableDragShowMagnifier decides.
                    if ((this.dragMode != CPDFAnnotationDragHelper.DragMode.TAP_RECT && enableZoomShowMagnifier)
                            || (this.dragMode == CPDFAnnotationDragHelper.DragMode.TAP_RECT && enableDragShowMagnifier)) {
                        updateMagnifier(event.getX(), event.getY());
                        showMagnifierWindow();
                    }
                } else {
                    return false;
                }
                break;
            case MotionEvent.ACTION_UP:
                // Lifting the finger commits the new position through the queued job and hides the
                // magnifier; ACTION_CANCEL below only hides the magnifier.
                updateAnnotAttr();
                dismissMagnifierWindow();
                break;
            case MotionEvent.ACTION_MOVE:
                // Raw deltas are divided by the zoom to get unzoomed units, so a 30 px move at
                // scale 1.5 becomes 20. Storing the new raw position afterwards makes each move
                // incremental.
                float tranX = (event.getRawX() - oldRawX) / scaleValue;
                float tranY = (event.getRawY() - oldRawY) / scaleValue;

                CPDFAnnotationDragHelper.translateAnnotation(this.textAnnotation,
                        this.area,
                        dragMode,
                        tranX,
                        tranY,
                        scaleValue,
                        ((View) this.pageView).getWidth(),
                        ((View) this.pageView).getHeight());
                oldRawX = event.getRawX();
                oldRawY = event.getRawY();
                if (pageView != null) {
                    pageView.invalidate();
                }
                if ((this.dragMode != CPDFAnnotationDragHelper.DragMode.TAP_RECT && enableZoomShowMagnifier) ||
                        (this.dragMode == CPDFAnnotationDragHelper.DragMode.TAP_RECT && enableDragShowMagnifier)) {
                    updateMagnifier(event.getX(), event.getY());
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                dismissMagnifierWindow();
                break;
        }
        // Apart from an ACTION_DOWN outside the frame, every event is reported as consumed.
        return true;
    }

}
