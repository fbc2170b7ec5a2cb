/*
 * Shows a sound annotation as an icon bitmap stretched over its rectangle, and lets the user drag
 * it once it is focused. onInit picks the icon by whether the annotation is recorded and builds
 * the dashed focus-frame paint, using edit-config values when an edit manager provides them.
 * onAnnotAttrChange reloads the icon and maps the annotation's page rectangle into `area`, which
 * is kept at unzoomed view size; onDraw scales it by the current zoom. A drag moves `area`
 * directly, and ACTION_UP queues a background job that writes `area` back to the page and then
 * re-runs onAnnotAttrChange on success.
 */
package com.bririzo.ui.proxy;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import com.bririzo.core.annotation.CPDFSoundAnnotation;
import com.bririzo.core.edit.CPDFEditConfig;
import com.bririzo.core.edit.CPDFEditManager;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.core.utils.TMathUtils;
import com.bririzo.ui.R;
import com.bririzo.ui.reader.CPDFReaderView;
import com.bririzo.ui.reader.PageView;
import com.bririzo.ui.reader.ReaderView;
import com.bririzo.ui.utils.CPDFBitmapUtils;
import com.bririzo.ui.utils.CPDFScreenUtils;
import com.bririzo.ui.utils.CPDFWorker;

public class CPDFSoundAnnotImpl extends CPDFAnnotImpl<CPDFSoundAnnotation> {

    protected Context context;
    /**
     * Annotation bounds in unzoomed page-view units; set by onAnnotAttrChange and shifted in place
     * while dragging.
     */
    private final RectF area = new RectF();
    private final RectF drawRect = new RectF();
    private final Rect bitmapRect = new Rect();
    private Bitmap soundBitmap;
    private Paint bitmapPaint;
    /**
     * Pixel size of the margin added around the icon; onDraw spends half of it on each side of the
     * focus frame.
     */
    private float TOUCHBOUNDS;
    private float RADIUS;

    protected CPDFSoundAnnotation soundAnnotation;

    private Paint framePaint;
    private int frameColor = Color.parseColor("#48B7F7");
    private float frameLineWidth;
    protected float[] frameBorderDashArr = new float[]{10, 10};

    /**
     * Frame rectangle from the last focused draw; ACTION_DOWN hit-tests against it, so a drag can
     * only start where the frame was last painted.
     */
    private final RectF focusedDrawRect = new RectF();
    /**
     * Static, so these switches apply to every instance at once.
     */
    public static boolean enableZoomShowMagnifier = false;
    public static boolean enableDragShowMagnifier = false;

    private CPDFAnnotationDragHelper.DragMode dragMode = CPDFAnnotationDragHelper.DragMode.TAP_RECT;
    private float oldRawX;
    private float oldRawY;

    /**
     * Latest queued write-back job, kept so a new touch-down or a later release can cancel it
     * before it lands.
     */
    private CPDFWorker.Job<Boolean> updateAnnotAttrTask;

    @Override
    public void onInit(ReaderView readerView, PageView pageView, CPDFPage tpdfPage, CPDFSoundAnnotation annotation) {
        super.onInit(readerView, pageView, tpdfPage, annotation);
        this.soundAnnotation = annotation;
        context = ((View)readerView).getContext();
        bitmapPaint = new Paint();
        bitmapPaint.setAntiAlias(true);
        // Recorded annotations get sound_2 and all others sound_3; onAnnotAttrChange and
        // onUpdateSoundIcon repeat the same choice.
        if (annotation != null && annotation.isRecorded()) {
            soundBitmap = CPDFBitmapUtils.getBitmapFromVectorDrawable(context, R.drawable.sound_2);
        } else {
            soundBitmap = CPDFBitmapUtils.getBitmapFromVectorDrawable(context, R.drawable.sound_3);
        }

        // The 1dp width and the default colour and dash pattern are replaced below when the edit
        // manager supplies a config builder.
        frameLineWidth = CPDFScreenUtils.dp2px(((View)readerView).getContext(), 1);
        TOUCHBOUNDS = CPDFScreenUtils.dp2px(((View)readerView).getContext(), 20);
        RADIUS = CPDFScreenUtils.dp2px(((View)readerView).getContext(), 4);

        // The cast requires the reader view to be a CPDFReaderView.
        CPDFEditManager editManager = ((CPDFReaderView)readerView).getEditManager();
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
        framePaint.setPathEffect(new DashPathEffect(frameBorderDashArr, 0));
    }

    @Override
    public CPDFSoundAnnotation onGetAnnotation() {
        return soundAnnotation;
    }

    @Override
    public void onAnnotAttrChange() {
        // Without both views there is no page size to map against, so both the icon and `area` are
        // left untouched.
        if (readerView == null || pageView == null) {
            return;
        }
        // The old icon is recycled before its replacement is loaded, which keeps only one bitmap
        // alive per annotation.
        if (soundBitmap != null && !soundBitmap.isRecycled()) {
            soundBitmap.recycle();
            soundBitmap = null;
        }
        if (soundAnnotation != null && soundAnnotation.isRecorded()) {
            soundBitmap = CPDFBitmapUtils.getBitmapFromVectorDrawable(context, R.drawable.sound_2);
        } else {
            soundBitmap = CPDFBitmapUtils.getBitmapFromVectorDrawable(context, R.drawable.sound_3);
        }
        RectF pageSize = readerView.getPageNoZoomSize(pageView.getPageNum());
        // An empty page size leaves `area` at its previous value, even though the icon has already
        // been swapped.
        if (pageSize.isEmpty()) {
            return;
        }
        // Maps the stored page-space rectangle into view units at no-zoom size, with crop mode
        // taken into account.
        area.set(pdfPage.convertRectFromPage(readerView.isCropMode(), pageSize.width(), pageSize.height(), soundAnnotation.getRect()));
    }

    /**
     * Reloads the icon as onAnnotAttrChange does, then writes it into the annotation's appearance;
     * unlike the branch above, the last step expects soundAnnotation to be set.
     */
    public void onUpdateSoundIcon() {
        if (soundBitmap != null && !soundBitmap.isRecycled()) {
            soundBitmap.recycle();
            soundBitmap = null;
        }
        if (soundAnnotation != null && soundAnnotation.isRecorded()) {
            soundBitmap = CPDFBitmapUtils.getBitmapFromVectorDrawable(context, R.drawable.sound_2);
        } else {
            soundBitmap = CPDFBitmapUtils.getBitmapFromVectorDrawable(context, R.drawable.sound_3);
        }
        soundAnnotation.updateApWithBitmap(soundBitmap);
    }

    @Override
    public void onDraw(Context context, Canvas canvas, float scale) {
        // drawRect holds `area` at the current zoom, so the icon follows page scaling.
        TMathUtils.scaleRectF(area, drawRect, scale);
        if (soundBitmap != null && !soundBitmap.isRecycled()) {
            // The whole bitmap is stretched into drawRect, so the icon fills the annotation
            // rectangle whatever its aspect ratio.
            bitmapRect.set(0, 0, soundBitmap.getWidth(), soundBitmap.getHeight());
            canvas.drawBitmap(soundBitmap, bitmapRect, drawRect, bitmapPaint);
        }
        if (isFocused()) {
            focusedDrawRect.set(drawRect);
            // A negative inset grows the rectangle: with a 40 px wide drawRect and TOUCHBOUNDS of
            // 20 px, the frame is 60 px wide and sits 10 px outside each edge.
            focusedDrawRect.inset(-TOUCHBOUNDS / 2, -TOUCHBOUNDS / 2);
            canvas.drawRect(focusedDrawRect, framePaint);
        }
    }

    @Override
    public boolean onSingleTapUp(float x, float y) {
        // A tap inside that the annotation cannot take as focus returns false and leaves focus as
        // it was; a tap outside clears focus.
        if (area != null && area.contains(x, y)) {
            if (checkFocusable()) {
                setFocused(true);
                showContextMenu(readerView, pageView, area);
            } else {
                return false;
            }
        } else {
            setFocused(false);
        }
        return isFocused();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Falls back to a scale of 1 when there is no page view, so the deltas below stay usable.
        float scale = 1.0f;
        if (pageView != null) {
            scale = pageView.getScaleValue();
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A touch-down outside the frame returns false, which leaves the gesture for other
                // handlers.
                if (focusedDrawRect.contains(event.getX(), event.getY())) {
                    dragMode = CPDFAnnotationDragHelper.DragMode.TAP_RECT;
                } else {
                    return false;
                }

                dragMode = CPDFAnnotationDragHelper.DragMode.TAP_RECT;
                oldRawX = event.getRawX();
                oldRawY = event.getRawY();

                // The menu is hidden during the drag and shown again at the new position on
                // release.
                dismissContextMenu(readerView);

                if (readerView != null) {
                    // Cancels any pending write-back, so its onPostExecute cannot reset `area`
                    // while the new drag runs.
                    readerView.cancelJob(updateAnnotAttrTask);
                }

                // dragMode is always TAP_RECT at this point, so only enableDragShowMagnifier
                // decides whether the magnifier appears.
                if (dragMode != CPDFAnnotationDragHelper.DragMode.TAP_RECT && enableZoomShowMagnifier || dragMode == CPDFAnnotationDragHelper.DragMode.TAP_RECT && enableDragShowMagnifier) {
                    updateMagnifier(event.getX(), event.getY());
                    showMagnifierWindow();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Raw screen deltas are divided by the zoom to get `area` units: a 30 px finger
                // move at scale 1.5 moves the annotation by 20.
                float dx = (event.getRawX() - oldRawX) / scale;
                float dy = (event.getRawY() - oldRawY) / scale;

                CPDFAnnotationDragHelper.translateAnnotation(soundAnnotation, area, dragMode, dx, dy, scale, ((View)pageView).getWidth(), ((View)pageView).getHeight());

                // Storing the latest position makes each move incremental rather than measured
                // from the touch-down.
                oldRawX = event.getRawX();
                oldRawY = event.getRawY();

                if (pageView != null) {
                    pageView.invalidate();
                }

                if (dragMode != CPDFAnnotationDragHelper.DragMode.TAP_RECT && enableZoomShowMagnifier || dragMode == CPDFAnnotationDragHelper.DragMode.TAP_RECT && enableDragShowMagnifier) {
                    updateMagnifier(event.getX(), event.getY());
                }
                break;
            case MotionEvent.ACTION_UP:
                // Release commits the new rectangle in the background; the menu is reopened at the
                // dragged `area` straight away.
                updateAnnotAttr();
                showContextMenu(readerView, pageView, area);
                dismissMagnifierWindow();
                break;
            case MotionEvent.ACTION_CANCEL:
                dismissMagnifierWindow();
                break;
        }
        // Every event after an accepted touch-down is consumed, including moves and release.
        return true;
    }

    private void updateAnnotAttr() {
        if (readerView != null) {
            // Only the newest position is written, because any earlier job is cancelled first.
            readerView.cancelJob(updateAnnotAttrTask);
            updateAnnotAttrTask = new CPDFWorker.Job<Boolean>() {
                @Override
                public Boolean doInBackground() {
                    // Any missing view, page or annotation, or an empty `area`, makes the job
                    // report failure, so onPostExecute does nothing.
                    if (readerView == null || pageView == null || pdfPage == null || !pdfPage.isValid() || area == null || area.isEmpty() || soundAnnotation == null || !soundAnnotation.isValid()) {
                        return false;
                    }
                    RectF pageSize = readerView.getPageNoZoomSize(pageView.getPageNum());
                    if (pageSize.isEmpty()) {
                        return false;
                    }

                    // Reverses the mapping in onAnnotAttrChange, turning view units at no-zoom
                    // size back into page space.
                    RectF rectF = pdfPage.convertRectToPage(readerView.isCropMode(), pageSize.width(), pageSize.height(), area);
                    return soundAnnotation.setRect(rectF);
                }

                @Override
                public void onPostExecute(Boolean result) {
                    // The icon is swapped on the UI thread, so onDraw never draws a recycled one.
                    if (result && !isCancelled()) {
                        // Re-reading the stored rectangle makes `area` match what the page
                        // actually saved.
                        onAnnotAttrChange();
                    }
                }
            };
            readerView.equeueJob(updateAnnotAttrTask);
        }
    }

    @Override
    public void release() {
        super.release();

        // Recycling after super.release is harmless for later draws, since onDraw skips a recycled
        // bitmap.
        if (soundBitmap != null && !soundBitmap.isRecycled()) {
            soundBitmap.recycle();
            soundBitmap = null;
        }
    }
}
