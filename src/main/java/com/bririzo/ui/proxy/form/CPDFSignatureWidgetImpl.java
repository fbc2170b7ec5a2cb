/*
 * Draws and handles a signature form widget. onInit stores the widget and decodes a tag image from
 * resources. While the widget is unsigned, onDraw paints that tag at a corner of the widget's
 * scaled area, turned to match the view rotation, and release recycles the image. Taps in
 * form-edit mode defer to the base behaviour when editing is allowed. In form-fill mode they go to
 * onSignatureWidgetFocused, an empty public method. refresh marks the widget dirty and redraws its
 * page.
 */
package com.bririzo.ui.proxy.form;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import com.bririzo.core.annotation.CPDFAnnotation;
import com.bririzo.core.annotation.form.CPDFSignatureWidget;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.core.utils.TMathUtils;
import com.bririzo.ui.R;
import com.bririzo.ui.proxy.CPDFBaseAnnotImpl;
import com.bririzo.ui.reader.CPDFReaderView;
import com.bririzo.ui.reader.PageView;
import com.bririzo.ui.reader.ReaderView;

/**
 * Proxy class for managing signature widget.
 *
 */
public class CPDFSignatureWidgetImpl extends CPDFWidgetDefaultImpl {
    private CPDFSignatureWidget signatureWidget;

    /**
     * Tag image owned by this proxy; it is null or recycled after release, which onDraw checks
     * before drawing.
     */
    private Bitmap bitmap;

    /**
     * The tag is half the widget's width on screen, or half its height at 90 or 270 degrees, but
     * never wider than a fifth of the bitmap's own width, and its height keeps the bitmap's aspect
     * ratio. Example: a 300x200 area at 0 degrees with a 400x100 bitmap gives min(150, 80) = 80
     * wide and 100/400*80 = 20 high. The rect sits at the origin, and drawUnsignedTag positions it
     * by translating the canvas.
     */
    static RectF calculateUnsignedTagRect(Bitmap bitmap, RectF area, int viewRotation) {
        float destW;
        if (viewRotation == 90 || viewRotation == 270) {
            destW = area.height();
        } else {
            destW = area.width();
        }
        destW /= 2;
        destW = Math.min(destW, bitmap.getWidth() / 5.0F);

        float destH = (float) bitmap.getHeight() / bitmap.getWidth() * destW;
        return new RectF(
                0, 0,
                destW, destH
        );
    }

    static void drawUnsignedTag(Canvas canvas, Bitmap bitmap, RectF area, int viewRotation) {
        RectF dstRect = calculateUnsignedTagRect(bitmap, area, viewRotation);

        // Saving here and restoring at the end keeps the translate and rotate from affecting later
        // drawing on the same canvas.
        canvas.save();

        // Each rotation anchors the tag at a different corner of the area: top-left at 0,
        // top-right at 90, bottom-right at 180 and bottom-left at 270. The rotate that follows
        // turns the tag about that corner.
        switch (viewRotation) {
            case 90:
                canvas.translate(
                        area.right,
                        area.top);
                break;
            case 180:
                canvas.translate(
                        area.right,
                        area.bottom);
                break;
            case 270:
                canvas.translate(
                        area.left,
                        area.bottom);
                break;
            default:
                canvas.translate(
                        area.left,
                        area.top);
        }
        canvas.rotate(viewRotation);

        canvas.drawBitmap(
                bitmap,
                new android.graphics.Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()),
                dstRect,
                null
        );

        canvas.restore();
    }

    @Override
    public void onInit(ReaderView readerView, PageView pageView, CPDFPage tpdfPage, CPDFAnnotation pdfAnnotation) {
        super.onInit(readerView, pageView, tpdfPage, pdfAnnotation);
        this.signatureWidget = (CPDFSignatureWidget) pdfAnnotation;
        // readerView is cast to View to reach its resources; the image is decoded on every onInit
        // call.
        bitmap = BitmapFactory.decodeResource(((View) readerView).getResources(), R.drawable.formsign_tag_2x);
    }

    @Override
    public void onDraw(Context context, Canvas canvas, float scale) {
        super.onDraw(context, canvas, scale);
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }
        // Signed widgets show no tag.
        if (signatureWidget.isSigned()) {
            return;
        }
        RectF calcArea = new RectF();
        // The area is scaled by the current draw scale into a new rect, so the tag is placed in
        // the canvas's scaled coordinates.
        TMathUtils.scaleRectF(area, calcArea, scale);
        drawUnsignedTag(canvas, bitmap, calcArea, this.rotation);
    }

    @Override
    public boolean onSingleTapUp(float x, float y) {
        if (area != null && area.contains(x, y)) {
            CPDFReaderView.CheckFocusType checkFocusType = checkFocusType();
            if (checkFocusType == CPDFReaderView.CheckFocusType.FORM_EDIT) {
                if (signatureWidget != null && readerView != null && readerView instanceof CPDFReaderView) {
                    if (canEditWidget()) {
                        return super.onSingleTapUp(x, y);
                    }
                }
            } else if (checkFocusType == CPDFReaderView.CheckFocusType.FORM_FILL) {
                // Fill-mode taps inside the area are always reported as handled, whatever
                // onSignatureWidgetFocused does.
                onSignatureWidgetFocused(signatureWidget);
                return true;
            }
        }
        return false;
    }

    @Override
    public CPDFSignatureWidget onGetAnnotation() {
        return signatureWidget;
    }

    public void onSignatureWidgetFocused(CPDFSignatureWidget widget){

    }

    public void refresh() {
        // The dirty flag is set before invalidating, so the redraw that follows sees it; without a
        // page view only the flag changes.
        isDirty = true;
        if (null != pageView) {
            pageView.invalidate();
        }
    }

    @Override
    public void release(){
        // Base cleanup runs first. The bitmap is then recycled and cleared, so later onDraw calls
        // skip the tag.
        super.release();
        if (bitmap != null && !bitmap.isRecycled()){
            bitmap.recycle();
            bitmap = null;
        }
    }
}
