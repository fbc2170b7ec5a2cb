package com.bririzo.ui.reader;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Region;

import androidx.annotation.IntRange;

import com.bumptech.glide.Glide;
import com.bririzo.core.annotation.CPDFAnnotation;
import com.bririzo.core.edit.CPDFEditPage;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.core.utils.TMathUtils;
import com.bririzo.ui.proxy.CPDFBaseAnnotImpl;
import com.bririzo.ui.utils.CPDFScreenUtils;

public class CPDFPageView extends PageView implements
        CPDFEditPage.EditUndoRedoCallback {

    private RectF scratchRect = new RectF();
    private RectF tempRect2 = new RectF();

    private CPDFBaseAnnotImpl focusedAnnot;

    protected RectF screenShotRect;

    protected RectF dragCurrentRect;

    protected RectF clipDrawRect;

    protected PointF dragStartPoint;

    protected PointF dragCurrentPoint;

    protected Paint borderPaint;
    protected Paint fillPaint;
    protected Paint handlePaint;
    protected Paint highlightPaint;


    /**
     * Holds a value from getHandleAt: 0 none, 1 move, 2 to 5 corner resize.
     */
    int dragMode;

    float handleRadius;


    boolean fingerInkMode;

    boolean fingerUp;


    /**
     * Scrolls the reader so the focused annotation is not hidden below the screen height minus
     * offsetY. It does nothing without a reader view, page, focused annotation or annotation rect.
     */
    public void setReadViewOffsetY(int offsetY) {
        CPDFReaderView cpdfReaderView = getReaderView();
        if (cpdfReaderView == null || super.pdfPage == null) {
            return;
        }
        if (focusedAnnot != null) {
            RectF pageNoZoomSize = cpdfReaderView.getPageNoZoomSize(getPageNum());
            RectF annotationRect = focusedAnnot.getAnnotationRect();
            if (annotationRect == null || pageNoZoomSize == null) {
                return;
            }
            RectF rectF = new RectF();
            rectF.set(annotationRect.left, annotationRect.top, annotationRect.right, annotationRect.bottom);
            rectF.set(super.pdfPage.convertRectFromPage(cpdfReaderView.isCropMode(), pageNoZoomSize.width(), pageNoZoomSize.height(),
                    rectF));
            rectF.set(rectF.left * getScaleValue(), rectF.top * getScaleValue(), rectF.right * getScaleValue(),
                    rectF.bottom * getScaleValue());
            TMathUtils.scaleRectF(rectF, rectF, 1 / getScaleValue());
            float scale = cpdfReaderView.getPDFScale(0);

            int[] location = new int[2];
            getLocationInWindow(location);

            // Annotation bottom in window pixels, e.g. bottom 400 at PDF scale 2 with the view at
            // window y 100 gives 900.
            int y = (int) (rectF.bottom * scale + location[1]);
            // offsetY is space reserved at the bottom of the screen. With a 2000 px screen,
            // offsetY 800 and y 1500, the reader scrolls up by 300 so the annotation's bottom edge
            // sits just above that space.
            int viewHeight = CPDFScreenUtils.getScreenHeight(cpdfReaderView.getContext()) - offsetY;
            if (y > viewHeight) {
                cpdfReaderView.scrollByOffset(0, y-viewHeight);
            }
        }
    }

    public void setFocusAnnot(CPDFBaseAnnotImpl annot) {
        setFocusAnnot(annot, true);
    }

    public void setFocusAnnot(CPDFBaseAnnotImpl<CPDFAnnotation> annot, boolean isFocus) {
        // Returns only when the same annotation is passed and its focus state already matches, so
        // callbacks are not fired twice for one selection; a null annotation twice in a row is
        // also a no-op.
        if (this.focusedAnnot == annot && (annot == null || annot.isFocused() == isFocus)) {
            return;
        }
        CPDFBaseAnnotImpl oldAnnot = this.focusedAnnot;
        // The field changes before any callback runs, so listeners that query this view already
        // see the new focus.
        this.focusedAnnot = annot;
        if (annot != null) {
            annot.setFocused(isFocus);
        }
        CPDFReaderView readerView = getReaderView();
        if (readerView == null) {
            return;
        }
        CPDFSelectAnnotCallback selectAnnotCallback = readerView.getSelectAnnotCallback();
        if (selectAnnotCallback == null) {
            return;
        }
        // The new annotation is reported as selected before the old one is deselected, and the old
        // one is only deselected when it is a different object.
        if (isFocus && annot != null) {
            selectAnnotCallback.onAnnotationSelected(this, annot);
            if (oldAnnot != null && oldAnnot != annot) {
                oldAnnot.setFocused(false);
                selectAnnotCallback.onAnnotationDeselected(this, oldAnnot);
            }
        } else {
            if (oldAnnot != null) {
                oldAnnot.setFocused(false);
                selectAnnotCallback.onAnnotationDeselected(this, oldAnnot);
            } else {
                // When nothing was focused, a deselection with null is still reported, so
                // listeners get a callback on every unfocus request.
                selectAnnotCallback.onAnnotationDeselected(this, null);
            }
        }
    }


    /**
     * The drag can go in any direction. Start (300,50) with current (100,200) gives the rect
     * 100,50,300,200.
     */
    protected void drawScreenShot(Canvas canvas) {
        //initialize rectangle points
        if (dragStartPoint.x < dragCurrentPoint.x){
            screenShotRect.left = dragStartPoint.x;
            screenShotRect.right = dragCurrentPoint.x;
        } else {
            screenShotRect.left = dragCurrentPoint.x;
            screenShotRect.right = dragStartPoint.x;
        }
        if (dragStartPoint.y < dragCurrentPoint.y){
            screenShotRect.top = dragStartPoint.y;
            screenShotRect.bottom = dragCurrentPoint.y;
        } else {
            screenShotRect.top = dragCurrentPoint.y;
            screenShotRect.bottom = dragStartPoint.y;
        }

        // Keeps the selection inside the view bounds.
        if (screenShotRect.left <= 0){
            screenShotRect.left = 0;
        }
        if (screenShotRect.top <= 0){
            screenShotRect.top = 0;
        }
        if (screenShotRect.right >= getWidth()){
            screenShotRect.right = getWidth();
        }
        if (screenShotRect.bottom >= getHeight()){
            screenShotRect.bottom = getHeight();
        }

        // A stroke is centred on its path. Insetting the border by half its width keeps it inside
        // the selection, and widening the dim clip by the same amount keeps the dimming off the
        // border.
        float offset = borderPaint.getStrokeWidth() / 2f;
        int save = -1;

        // Dims everything outside the selection. The clip is restored before the border is drawn,
        // otherwise the border and handles would also be clipped.
        if (highlightPaint.getColor() != Color.TRANSPARENT){
            save = canvas.save();

            clipDrawRect.set(screenShotRect.left - offset, screenShotRect.top - offset,screenShotRect.right + offset,screenShotRect.bottom + offset);
            canvas.clipRect(clipDrawRect, Region.Op.DIFFERENCE);
            canvas.drawRect(0,0,canvas.getWidth(),canvas.getHeight(),highlightPaint);

            canvas.restoreToCount(save);
        }

        // A cleared selection (both points at 0,0) has width 0, so only the dimming is drawn.
        if (screenShotRect.width() > 1)
        {
            dragCurrentRect.set(screenShotRect.left + offset, screenShotRect.top + offset, screenShotRect.right - offset, screenShotRect.bottom - offset);
            canvas.drawRect(dragCurrentRect, borderPaint);

            canvas.drawLine(screenShotRect.left, screenShotRect.top, screenShotRect.right, screenShotRect.top, handlePaint);
            canvas.drawLine(screenShotRect.left, screenShotRect.top, screenShotRect.left, screenShotRect.bottom, handlePaint);
            canvas.drawLine(screenShotRect.right, screenShotRect.top, screenShotRect.right, screenShotRect.bottom, handlePaint);
            canvas.drawLine(screenShotRect.left, screenShotRect.bottom, screenShotRect.right, screenShotRect.bottom, handlePaint);

            // The handle circles use a fixed 15 px radius; touch hit areas use handleRadius
            // instead.
            canvas.drawCircle(screenShotRect.left, screenShotRect.top, 15, fillPaint);
            canvas.drawCircle(screenShotRect.left, screenShotRect.bottom, 15, fillPaint);
            canvas.drawCircle(screenShotRect.right, screenShotRect.top, 15, fillPaint);
            canvas.drawCircle(screenShotRect.right, screenShotRect.bottom, 15, fillPaint);
        }
    }

    /**
     * screenShotRect is rebuilt from the points only in drawScreenShot, so it keeps its old bounds
     * until the next draw.
     */
    public void clearScreenShotRect(){
        if (screenShotRect.width() > 1)
        {
            dragStartPoint.set(0,0);
            dragCurrentPoint.set(0,0);
            invalidate();
        }
    }

    /**
     * Moves both drag points by the same amount, so the selection keeps its size and stops at the
     * view edge instead of shrinking. The left and top checks use dragStartPoint and the right and
     * bottom checks use dragCurrentPoint, so start is assumed to be the top-left corner. Example:
     * start.x 20 and dx -50 shifts by -20, landing at 0.
     */
    void moveSelection(float taps_dx, float taps_dy) {
        if (taps_dx < 0) {
            if (dragStartPoint.x < -taps_dx) {
                float shiftX = -dragStartPoint.x;
                dragStartPoint.offset(shiftX, 0);
                dragCurrentPoint.offset(shiftX, 0);
            } else {
                dragStartPoint.offset(taps_dx, 0);
                dragCurrentPoint.offset(taps_dx, 0);
            }
        } else {
            if (dragCurrentPoint.x + taps_dx > getWidth()) {
                dragStartPoint.offset(getWidth() - dragCurrentPoint.x, 0);
                dragCurrentPoint.offset(getWidth() - dragCurrentPoint.x, 0);
            } else {
                dragStartPoint.offset(taps_dx, 0);
                dragCurrentPoint.offset(taps_dx, 0);
            }
        }

        if (taps_dy < 0) {
            if (dragStartPoint.y < -taps_dy) {
                float shiftY = -dragStartPoint.y;
                dragStartPoint.offset(0, shiftY);
                dragCurrentPoint.offset(0, shiftY);
            } else {
                dragStartPoint.offset(0, taps_dy);
                dragCurrentPoint.offset(0, taps_dy);
            }
        } else {
            if (dragCurrentPoint.y + taps_dy > getHeight()) {
                dragStartPoint.offset(0, getHeight() - dragCurrentPoint.y);
                dragCurrentPoint.offset(0, getHeight() - dragCurrentPoint.y);
            } else {
                dragStartPoint.offset(0, taps_dy);
                dragCurrentPoint.offset(0, taps_dy);
            }
        }
    }

    // dragMode: 2 top-left, 3 bottom-left, 4 top-right, 5 bottom-right handle
    void resizeSelection(float taps_dx, float taps_dy) {
        // Shrinking on an axis stops when start and current are 100 px apart on that axis.
        int minResolution = 100;

        // Each mode moves only the coordinates of its own corner, and that again assumes start is
        // top-left and current is bottom-right.
        if (dragMode == 2) {
            if (taps_dx < 0) {
                if (dragStartPoint.x < -taps_dx) {
                    dragStartPoint.offset(-dragStartPoint.x, 0);

                } else {
                    dragStartPoint.offset(taps_dx, 0);

                }
            } else {
                // Example: current.x 500, start.x 380 and dx 50 give 430, which is past 400, so
                // start.x is pinned at 400.
                if ((dragStartPoint.x + taps_dx) >= (dragCurrentPoint.x - minResolution)) {
                    dragStartPoint.x = dragCurrentPoint.x - minResolution;
                } else {
                    dragStartPoint.offset(taps_dx, 0);
                }
            }
            if (taps_dy < 0) {
                if (dragStartPoint.y < -taps_dy) {
                    dragStartPoint.offset(0, -dragStartPoint.y);

                } else {
                    dragStartPoint.offset(0, taps_dy);

                }
            } else {
                if ((dragStartPoint.y + taps_dy) > (dragCurrentPoint.y - minResolution)) {
                    dragStartPoint.y = dragCurrentPoint.y - minResolution;
                } else {
                    dragStartPoint.offset(0, taps_dy);
                }
            }
        } else if (dragMode == 3) {

            if (taps_dx < 0) {
                if (dragStartPoint.x < -taps_dx) {
                    dragStartPoint.offset(-dragStartPoint.x, 0);

                } else {
                    dragStartPoint.offset(taps_dx, 0);

                }
            } else {
                if ((dragStartPoint.x + taps_dx) >= (dragCurrentPoint.x - minResolution)) {
                    dragStartPoint.x = dragCurrentPoint.x - minResolution;
                } else {
                    dragStartPoint.offset(taps_dx, 0);
                }
            }

            if (taps_dy < 0) {
                if (dragCurrentPoint.y < (dragStartPoint.y + minResolution)) {
                    dragCurrentPoint.y = dragStartPoint.y + minResolution;
                } else {
                    dragCurrentPoint.offset(0, taps_dy);
                }
            } else {
                if (dragCurrentPoint.y + taps_dy > getHeight()) {
                    dragCurrentPoint.offset(0, getHeight() - dragCurrentPoint.y);

                } else {
                    dragCurrentPoint.offset(0, taps_dy);

                }
            }

        } else if (dragMode == 4) {

            if (taps_dx < 0) {
                if (dragCurrentPoint.x < (dragStartPoint.x + minResolution)) {
                    dragCurrentPoint.x = dragStartPoint.x + minResolution;
                } else {
                    dragCurrentPoint.offset(taps_dx, 0);
                }
            } else {
                if ((dragCurrentPoint.x + taps_dx) >= getWidth()) {
                    dragCurrentPoint.offset(getWidth() - dragCurrentPoint.x, 0);
                } else {
                    dragCurrentPoint.offset(taps_dx, 0);
                }
            }

            if (taps_dy < 0) {
                if (dragStartPoint.y < -taps_dy) {
                    dragStartPoint.offset(0, -dragStartPoint.y);

                } else {
                    dragStartPoint.offset(0, taps_dy);

                }
            } else {
                if ((dragStartPoint.y + taps_dy) > (dragCurrentPoint.y - minResolution)) {
                    dragStartPoint.y = dragCurrentPoint.y - minResolution;
                } else {
                    dragStartPoint.offset(0, taps_dy);
                }
            }
        } else if (dragMode == 5) {
            if (taps_dx < 0) {
                if (dragCurrentPoint.x < (dragStartPoint.x + minResolution)) {
                    dragCurrentPoint.x = dragStartPoint.x + minResolution;
                } else {
                    dragCurrentPoint.offset(taps_dx, 0);
                }
            } else {
                if ((dragCurrentPoint.x + taps_dx) >= getWidth()) {
                    dragCurrentPoint.offset(getWidth() - dragCurrentPoint.x, 0);
                } else {
                    dragCurrentPoint.offset(taps_dx, 0);
                }
            }

            if (taps_dy < 0) {
                if (dragCurrentPoint.y < (dragStartPoint.y + minResolution)) {
                    dragCurrentPoint.y = dragStartPoint.y + minResolution;
                } else {
                    dragCurrentPoint.offset(0, taps_dy);
                }
            } else {
                if (dragCurrentPoint.y + taps_dy > getHeight()) {
                    dragCurrentPoint.offset(0, getHeight() - dragCurrentPoint.y);

                } else {
                    dragCurrentPoint.offset(0, taps_dy);
                }
            }
        }
    }

    // returns 2..5 for a corner handle, 1 inside the selection, 0 elsewhere
    int getHandleAt(float px, float py) {
        RectF startrect = new RectF(dragStartPoint.x - handleRadius, dragStartPoint.y - handleRadius, dragStartPoint.x + handleRadius, dragStartPoint.y + handleRadius);
        RectF startTorect = new RectF(dragStartPoint.x - handleRadius, dragCurrentPoint.y - handleRadius, dragStartPoint.x + handleRadius, dragCurrentPoint.y + handleRadius);
        RectF currectTorect = new RectF(dragCurrentPoint.x - handleRadius, dragStartPoint.y - handleRadius, dragCurrentPoint.x + handleRadius, dragStartPoint.y + handleRadius);
        RectF currectrect = new RectF(dragCurrentPoint.x - handleRadius, dragCurrentPoint.y - handleRadius, dragCurrentPoint.x + handleRadius, dragCurrentPoint.y + handleRadius);
        if (startrect.contains(px, py)) {
            return 2;
        } else if (startTorect.contains(px, py)) {
            return 3;
        } else if (currectTorect.contains(px, py)) {
            return 4;
        } else if (currectrect.contains(px, py)) {
            return 5;
        } else if (screenShotRect.contains(px, py)) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Converts the selection from view pixels to the unzoomed page size, then to page coordinates.
     * Returns null when the view is not attached or the page size is empty.
     */
    protected RectF getScreenShotRectF() {

        if (super.parentView == null) {
            return null;
        }

        CPDFReaderView reaederView = (CPDFReaderView) super.parentView;
        RectF rectF = new RectF();
        TMathUtils.scaleRectF(screenShotRect, rectF, 1 / this.getScaleValue());
        // page size without zoom
        RectF sizeF = reaederView.getPageNoZoomSize(this.getPageNum());
        if (sizeF.isEmpty()){
            return null;
        }

        rectF.set(pdfPage.convertRectToPage(reaederView.isCropMode(), sizeF.width(), sizeF.height(), rectF));
        return rectF;
    }

    public Bitmap getScreenshotBitmap(){
        return getScreenshotBitmap(3);
    }

    /**
     * zoomFactor multiplies the unzoomed page size. A 600x800 page at zoom 3 renders as 1800x2400,
     * and a 100x50 selection at view scale 1 becomes a 300x150 bitmap. Returns null with no parent
     * or an empty selection.
     */
    public Bitmap getScreenshotBitmap(@IntRange(from = 1, to = 6) int zoomFactor){
        if (super.parentView == null) {
            return null;
        }
        if (screenShotRect.width() == 0 || screenShotRect.height() == 0){
            return null;
        }
        float scale = 1 / this.getScaleValue();
        CPDFReaderView readerView = (CPDFReaderView)super.parentView;
        RectF sizeF = readerView.getPageNoZoomSize(this.getPageNum());
        RectF rectFShot = new RectF();
        TMathUtils.scaleRectF(screenShotRect, rectFShot, scale);

        float width = sizeF.width() * zoomFactor;
        float height = sizeF.height() * zoomFactor;

        RectF rectF = new RectF();
        TMathUtils.scaleRectF(rectFShot, rectF, (float) zoomFactor);

        CPDFPage page = readerView.getPDFDocument().pageAtIndex(this.getPageNum());
            // The bitmap comes from Glide's bitmap pool and is sized to the zoomed selection.
            Bitmap pdfBitmap = Glide.get(getContext()).getBitmapPool().get(Math.abs((int)rectF.width()), Math.abs((int)rectF.height()), Bitmap.Config.ARGB_8888);
            RectF cropRect = new RectF();
            // In crop mode the selection is relative to the crop box, so the crop origin, scaled
            // by the same zoomFactor, is added to the render offset.
            TMathUtils.scaleRectF(page.getCropBounds(), cropRect, zoomFactor);
            if (readerView.isCropMode()){
                readerView.getPDFDocument().renderPageScreenShotAtIndex(pdfBitmap, zoomFactor, this.getPageNum(), (int)width, (int)height,
                        (int)(rectF.left + cropRect.left), (int) (rectF.top + cropRect.top), Math.abs((int)rectF.width()), Math.abs((int)rectF.height()),
                        readerView.getReadBackgroundColor(),255,0,true,true);
            } else {
                readerView.getPDFDocument().renderPageAtIndex(pdfBitmap, this.getPageNum(), (int) width, (int) height,
                        (int) (rectF.left), (int) (rectF.top), Math.abs((int)rectF.width()), Math.abs((int)rectF.height()),
                        readerView.getReadBackgroundColor(),255,0,true,true);
            }

            return pdfBitmap;
    }


    public boolean getIsFinglesInk() {
        return fingerInkMode;
    }

    public void setIsFingesInk(boolean fingesmode) {
        this.fingerInkMode = fingesmode;
    }

    public void setFingerUp(boolean up) {
        fingerUp = up;
    }

    public boolean getFingerUp() {
        return fingerUp;
    }

    /**
     * Euclidean distance between the two points.
     */
    float distance(PointF p1, PointF p2) {
        return (float) Math.sqrt((p1.x - p2.x) * (p1.x - p2.x) + (p1.y - p2.y) * (p1.y - p2.y));
    }

    boolean isOppositeDirection(PointF d1, PointF c1, PointF d2, PointF c2) {

        PointF v1 = new PointF(c1.x - d1.x, c1.y - d1.y);
        PointF v2 = new PointF(c2.x - d2.x, c2.y - d2.y);

        // Cosine of the angle between the two moves; below 0 means more than 90 degrees apart. If
        // either move has zero length this is 0/0, which is NaN, so the result is false.
        float deot = (v1.x * v2.x + v1.y * v2.y) / ((float) Math.sqrt(v1.x * v1.x + v1.y * v1.y) * (float) Math.sqrt(v2.x * v2.x + v2.y * v2.y));

        // opposite direction
        if (deot < 0) {
            return true;
        } else {
            return false;
        }
    }
}
