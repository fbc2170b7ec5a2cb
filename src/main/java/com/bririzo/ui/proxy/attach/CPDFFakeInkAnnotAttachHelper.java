/*
 * Captures freehand ink into an offscreen bitmap and saves it as a stamp annotation whose
 * appearance is that bitmap. The drawing itself is delegated to a HandwritingHelper set through
 * setHandwritingHelper. Touch events reach it in canvas coordinates shifted by the page view's
 * off-screen offset, and onDraw paints its bitmap and eraser path back onto the page view. Undo,
 * redo, clean, mode and effect calls pass through to it. onSave crops the bitmap to the drawn
 * area, converts that area to page coordinates, adds the stamp and then clears the drawing.
 */
package com.bririzo.ui.proxy.attach;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.bririzo.core.annotation.CPDFAnnotation;
import com.bririzo.core.annotation.CPDFStampAnnotation;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.core.utils.TMathUtils;
import com.bririzo.ui.attribute.CPDFInkAttr;
import com.bririzo.ui.reader.CPDFPageView;
import com.bririzo.ui.reader.CPDFReaderView;
import com.bririzo.ui.utils.CPDFBitmapUtils;

public abstract class CPDFFakeInkAnnotAttachHelper implements IAnnotAttachHelper, IInkDrawCallback {

    protected HandwritingHelper handwritingHelper;

    protected CPDFReaderView readerView;
    protected CPDFPageView pageView;
    protected CPDFPage tpdfPage;
    protected CPDFInkAttr inkAttr;
    protected Mode mode = Mode.DRAW;
    protected Effect effect = Effect.PENSTROKE;

    /**
     * Gray, round-capped stroke that shows the eraser's path; its width is set from the erase
     * width on each down in erase mode.
     */
    private Paint erasePathPaint;
    private int erasePathColor = Color.GRAY;

    /**
     * Screen geometry of the page view, reused across events to avoid allocating on every touch.
     */
    private Rect pageViewScreenRect = new Rect();
    private int[] pageViewScreenXY = new int[2];
    /**
     * The page view's screen position when it is negative, meaning scrolled past the top or left
     * edge, and zero otherwise; touches are shifted by it into the canvas and onDraw shifts back.
     */
    private float offsetX, offsetY;

    @Override
    public void onInit(CPDFReaderView readerView, CPDFPageView pageView) {
        this.readerView = readerView;
        this.pageView = pageView;
        // inkAttr stays null without a reader view, but onTouchEvent then returns before it would
        // be used.
        if (readerView != null) {
            this.inkAttr = readerView.getReaderAttribute().getAnnotAttribute().getInkAttr();
        }
        erasePathPaint = new Paint();
        erasePathPaint.setColor(erasePathColor);
        erasePathPaint.setStyle(Paint.Style.STROKE);
        erasePathPaint.setStrokeCap(Paint.Cap.ROUND);
        erasePathPaint.setStrokeJoin(Paint.Join.ROUND);
        erasePathPaint.setAntiAlias(true);
        erasePathPaint.setStrokeMiter(1);
    }

    public void setHandwritingHelper(HandwritingHelper handwritingHelper) {
        this.handwritingHelper = handwritingHelper;
    }

    @Override
    public void setPDFPage(CPDFPage pdfPage) {
        this.tpdfPage = pdfPage;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (readerView == null || pageView == null || tpdfPage == null || handwritingHelper == null) {
            return false;
        }
        // The helper's canvas is sized to the page view's visible screen rect, and only on a down
        // event, so a gesture that starts before initialization is refused until the next down.
        if (!handwritingHelper.isInited()) {
            pageView.getGlobalVisibleRect(pageViewScreenRect);
            if (event.getAction() != MotionEvent.ACTION_DOWN) {
                return false;
            }

            handwritingHelper.initCanvas(pageViewScreenRect.width(), pageViewScreenRect.height());

        }
        // Recomputed on every event because the page view can scroll between events; e.g. a page
        // view at screen y=-120 gives offsetY=-120, so a touch at y=150 lands at 30 on the canvas.
        pageView.getLocationOnScreen(pageViewScreenXY);
        offsetX = Math.min(pageViewScreenXY[0], 0);
        offsetY = Math.min(pageViewScreenXY[1], 0);

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Tells the reader view which page and which callback own the current ink
                // operation.
                readerView.updateInkOperation(pageView.getPageNum(), this);

                // The attributes are reread on every down, so changes to the ink settings apply
                // from the next stroke.
                handwritingHelper.setColor(inkAttr.getColor());
                handwritingHelper.setAlpha(inkAttr.getAlpha());
                handwritingHelper.setEraseWidth(inkAttr.getEraseWidth());
                handwritingHelper.setPenWidth(inkAttr.getBorderWidth());
                handwritingHelper.onDown(event.getX() + offsetX, event.getY() + offsetY, -1, -1);
                if (mode == Mode.ERASE) {
                    erasePathPaint.setStrokeWidth(inkAttr.getEraseWidth());
                }
                break;
            case MotionEvent.ACTION_MOVE:
                handwritingHelper.onMove(event.getX() + offsetX, event.getY() + offsetY, -1, -1);
                pageView.invalidate();
                break;
            case MotionEvent.ACTION_UP:
                handwritingHelper.onUp(event.getX() + offsetX, event.getY() + offsetY, -1, -1);
                pageView.invalidate();
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture is reported to the helper and then saved, so what was drawn
                // so far becomes a stamp and the canvas is cleared.
                handwritingHelper.onMisTouch();
                onSave();
                break;
        }

        return true;
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (handwritingHelper == null) {
            return;
        }

        Bitmap bitmap = handwritingHelper.getBitmap();

        Path erasePath = handwritingHelper.getErasePath();

        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }
        canvas.save();
        // Reverses the offset applied to the touches, so the bitmap lines up with what was touched
        // in the page view.
        canvas.translate(-offsetX, -offsetY);
        canvas.drawBitmap(bitmap, 0, 0, null);
        if (erasePath != null && !erasePath.isEmpty()) {
            canvas.drawPath(erasePath, erasePathPaint);
        }
        canvas.restore();
    }

    @Override
    public void onUndo() {
        if (handwritingHelper != null) {
            handwritingHelper.onUndo();
        }
        if (pageView != null) {
            pageView.invalidate();
        }
    }

    @Override
    public void onRedo() {
        if (handwritingHelper != null) {
            handwritingHelper.onRedo();
        }
        if (pageView != null) {
            pageView.invalidate();
        }
    }

    @Override
    public boolean canUndo() {
        return handwritingHelper != null && handwritingHelper.canUndo();
    }

    @Override
    public boolean canRedo() {
        return handwritingHelper != null && handwritingHelper.canRedo();
    }

    @Override
    public void onClean() {
        if (handwritingHelper != null) {
            handwritingHelper.clean();
        }
        if (pageView != null) {
            pageView.invalidate();
        }

    }

    @Override
    public void onSave() {
        // the drawing is cleared whether or not a stamp could be created
        if (handwritingHelper == null || pageView == null || readerView == null) {
            onClean();
            return;
        }

        if (tpdfPage == null || !tpdfPage.isValid()) {
            onClean();
            return;
        }

        Bitmap bitmap = handwritingHelper.getBitmap();

        if (bitmap == null || bitmap.isRecycled()) {
            onClean();
            return;
        }

        Bitmap saveBitmap = Bitmap.createBitmap(bitmap);

        if (saveBitmap == null || saveBitmap.isRecycled()) {
            onClean();
            return;
        }

        RectF rect = handwritingHelper.getArea();

        // The float area is truncated to whole pixels, e.g. (10.7, 20.2, 110.9, 60.5) becomes (10,
        // 20, 110, 60); an empty result ends the save.
        Rect saveRect = new Rect((int) rect.left, (int) rect.top, (int) rect.right, (int) rect.bottom);

        if (saveRect.isEmpty()) {
            onClean();
            return;
        }

        saveBitmap = CPDFBitmapUtils.cropBitmap(saveBitmap, saveRect);

        if (saveBitmap == null || saveBitmap.isRecycled()) {
            onClean();
            return;
        }


        CPDFStampAnnotation annot = (CPDFStampAnnotation) tpdfPage.addAnnot(CPDFAnnotation.Type.STAMP);

        if (annot == null || !annot.isValid()) {
            onClean();
            return;
        }


        float scale = pageView.getScaleValue();

        // The area is in canvas pixels. Removing the offset returns it to page view pixels, and
        // dividing by the zoom gives unzoomed size; e.g. top 30 with offsetY -120 becomes 150, and
        // at scale 2 becomes 75.
        rect.offset(-offsetX, -offsetY);

        TMathUtils.scaleRectF(rect, rect, 1 / scale);

        RectF pageNoZoomSize = readerView.getPageNoZoomSize(pageView.getPageNum());

        if (pageNoZoomSize.isEmpty()) {
            onClean();
            return;
        }

        annot.setRect(tpdfPage.convertRectToPage(
                readerView.isCropMode(),
                pageNoZoomSize.width(),
                pageNoZoomSize.height(),
                rect
        ));

        // The cropped bitmap becomes the stamp's appearance, so the stamp shows the drawn pixels
        // inside the saved area.
        annot.updateApWithBitmap(saveBitmap);

        // Marks the new stamp as not being a signature stamp.
        annot.setStampSignature(false);

        pageView.addAnnotation(annot, false);

        onClean();
    }

    @Override
    public void setMode(Mode mode) {
        // The stored mode decides on each down whether the eraser paint takes the erase width; the
        // helper receives the mode only if it is already set.
        this.mode = mode;
        if (handwritingHelper != null) {
            handwritingHelper.setMode(mode);
        }
    }

    @Override
    public void setEffect(Effect effect) {
        this.effect = effect;
        if (handwritingHelper != null) {
            handwritingHelper.setEffect(effect);
        }
    }

    /**
     * Drawing engine behind the ink helper. onDown, onMove and onUp take canvas coordinates plus
     * size and pressure; getBitmap and getErasePath feed onDraw, and getArea gives the drawn
     * bounds in canvas pixels for onSave. Until isInited reports true after initCanvas, the ink
     * helper refuses every event except a down.
     */
    public interface HandwritingHelper {
        boolean isInited();

        void initCanvas(int width, int height);

        void setPenWidth(float borderWidth);

        void setEraseWidth(float width);

        void setMode(Mode mode);

        void setEffect(Effect effect);

        void setColor(int color);

        void setAlpha(int a);

        void clean();

        boolean onDown(float x, float y, float size, float pressure);

        boolean onMove(float x, float y, float size, float pressure);

        boolean onUp(float x, float y, float size, float pressure);

        void onMisTouch();

        void onUndo();

        void onRedo();

        boolean canUndo();

        boolean canRedo();

        Path getErasePath();

        RectF getArea();

        Bitmap getBitmap();
    }
}
