/*
 * Lets the user drag out an ellipse on a page and turns it into a circle annotation. onInit reads
 * the circle attributes and prepares the paints, and setPDFPage supplies the page that receives
 * the annotation. A down event loads colors, alpha and stroke width into the paints, and move
 * events record the end corner and repaint. onDraw clamps the drag to the view into drawRect and
 * previews the oval, then the up event converts drawRect to page space and adds the annotation.
 * drawRect is only written by onDraw, so creation uses the rect from the last draw after the final
 * move.
 */
package com.bririzo.ui.proxy.attach;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.bririzo.core.annotation.CPDFAnnotation;
import com.bririzo.core.annotation.CPDFBorderStyle;
import com.bririzo.core.annotation.CPDFCircleAnnotation;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.core.utils.TMathUtils;
import com.bririzo.ui.attribute.CPDFCircleAttr;
import com.bririzo.ui.attribute.CPDFReaderAttribute;
import com.bririzo.ui.reader.CPDFPageView;
import com.bririzo.ui.reader.CPDFReaderView;

public class CPDFCircleAnnotAttachHelper implements IAnnotAttachHelper {


    protected CPDFReaderView readerView;
    protected CPDFPageView pageView;
    protected CPDFPage tpdfPage;
    protected CPDFReaderAttribute readerAttribute;

    protected CPDFCircleAttr circleAttr;
    /**
     * Becomes true only after a move far enough from the start; it gates both the preview in
     * onDraw and creation on up.
     */
    private boolean isDragging = false;
    private PointF start = new PointF();
    private PointF end = new PointF();
    private Paint linePaint = new Paint();
    private Paint fillPaint = new Paint();
    /**
     * Preview bounds in zoomed view pixels, written by onDraw and read again on ACTION_UP.
     */
    private RectF drawRect = new RectF();
    /**
     * Captured on down so the created annotation gets the same border style as the preview.
     */
    protected CPDFBorderStyle borderStyle;
    /**
     * Border width in page units, before it is multiplied by the page view's zoom.
     */
    private float lineWidth;
    private RectF displayRect = new RectF();


    @Override
    public void onInit(CPDFReaderView readerView, CPDFPageView pageView) {
        this.readerView = readerView;
        this.pageView = pageView;
        this.readerAttribute = readerView.getReaderAttribute();
        circleAttr = readerAttribute.getAnnotAttribute().getCircleAttr();

        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setAntiAlias(true);

    }

    @Override
    public void setPDFPage(CPDFPage pdfPage) {
        this.tpdfPage = pdfPage;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // onInit and setPDFPage must both have run before touches are handled; otherwise the event
        // is declined.
        if (readerView == null || pageView == null || tpdfPage == null) {
            return false;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                start.set(event.getX(), event.getY());
                linePaint.setColor(circleAttr.getBorderColor());
                linePaint.setAlpha(circleAttr.getBorderAlpha());
                lineWidth = circleAttr.getBorderWidth();

                borderStyle = circleAttr.getBorderStyle();

                // A border style, when present, overrides the attribute's border width and chooses
                // solid or dashed stroking; other style values keep the current path effect.
                if (borderStyle != null) {
                    switch (borderStyle.getStyle()) {
                        case SOLID:
                            linePaint.setStyle(Paint.Style.STROKE);
                            linePaint.setPathEffect(null);
                            break;
                        case DASHED:
                            float[] dash_array = borderStyle.getDashArr();
                            // DashPathEffect expects an even count of on/off lengths, at least
                            // two, so an empty or odd array falls back to a solid line.
                            if (dash_array.length > 0 && dash_array.length % 2 == 0) {
                                linePaint.setStyle(Paint.Style.STROKE);
                                linePaint.setPathEffect(new DashPathEffect(dash_array, 0));
                            } else {
                                linePaint.setStyle(Paint.Style.STROKE);
                                linePaint.setPathEffect(null);
                            }
                            break;
                        default:
                            break;
                    }
                    lineWidth = borderStyle.getBorderWidth();
                }

                // The width is in page units and is scaled by the zoom; e.g. width 2 at scale 1.5
                // draws a 3-pixel stroke.
                linePaint.setStrokeWidth(lineWidth * pageView.getScaleValue());


                fillPaint.setColor(circleAttr.getFillColor());
                fillPaint.setAlpha(circleAttr.getFillAlpha());
                return true;
            case MotionEvent.ACTION_MOVE:
                float dx = Math.abs(event.getX() - start.x);
                float dy = Math.abs(event.getY() - start.y);
                // The end corner moves only while the pointer is more than 10 pixels from the
                // start on both axes, so a tap, or a drag that stays within 10 pixels on either
                // axis, never starts a preview.
                if (dx > 10 && dy > 10) {
                    end.set(event.getX(), event.getY());
                    isDragging = true;
                    pageView.invalidate();
                }

                return true;
            case MotionEvent.ACTION_UP:
                // A tap without a qualifying drag creates nothing and returns false.
                if (!isDragging) {
                    return false;
                }
                // Cleared before any early return below, so a failed creation does not keep the
                // preview on screen.
                isDragging = false;

                CPDFCircleAnnotation annot = (CPDFCircleAnnotation) tpdfPage.addAnnot(CPDFAnnotation.Type.CIRCLE);

                if (annot == null || !annot.isValid()) {
                    return false;
                }

                annot.setBorderColor(circleAttr.getBorderColor());
                annot.setBorderAlpha(circleAttr.getBorderAlpha());
                annot.setFillColor(circleAttr.getFillColor());
                annot.setFillAlpha(circleAttr.getFillAlpha());
                annot.setBorderStyle(borderStyle);
                annot.setBordEffectType(circleAttr.getEffectType());
                annot.setBordEffectIntensity(circleAttr.getEffectIntensity());

                RectF scaleRect = new RectF();

                // drawRect is in zoomed view pixels, and dividing by the scale gives unzoomed
                // size; e.g. a 300-pixel-wide rect at scale 2 becomes 150 wide.
                TMathUtils.scaleRectF(drawRect, scaleRect, 1 / pageView.getScaleValue());

                RectF pageNoZoomSize = readerView.getPageNoZoomSize(pageView.getPageNum());

                // Without an unzoomed page size the conversion to page coordinates has nothing to
                // map against, so creation stops here.
                if (pageNoZoomSize.isEmpty()) {
                    return false;
                }

                // Maps the unzoomed view rect into PDF page coordinates, taking crop mode into
                // account.
                scaleRect.set(tpdfPage.convertRectToPage(
                        readerView.isCropMode(),
                        pageNoZoomSize.width(),
                        pageNoZoomSize.height(),
                        scaleRect
                ));

                annot.setRect(scaleRect);

                // The appearance is regenerated only after colors, style and rect are set, so it
                // reflects all of them.
                annot.updateAp();

                pageView.addAnnotation(annot, true);

                return true;
            case MotionEvent.ACTION_CANCEL:
                isDragging = false;
                // With isDragging false, the repaint draws no preview, which removes the oval from
                // the screen.
                pageView.invalidate();
                return true;
        }


        return true;
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (!isDragging) {
            return;
        }

        // Orders the corners so a drag in any direction gives a positive rect, then clamps it to
        // the view; e.g. start (200,50) and end (80,300) in a 250x250 view give (80,50,200,250).
        drawRect.set(
                Math.max(0, Math.min(start.x, end.x)),
                Math.max(0, Math.min(start.y, end.y)),
                Math.min(pageView.getWidth(), Math.max(start.x, end.x)),
                Math.min(pageView.getHeight(), Math.max(start.y, end.y)));

        float borderLineWidth = linePaint.getStrokeWidth();
        // The fill oval sits 1.5 stroke widths inside the drag bounds and the outline one width
        // inside; e.g. a 4-pixel stroke insets the outline by 4 and the fill by 6.
        float inset = borderLineWidth + borderLineWidth / 2;

        displayRect.set(drawRect.left + borderLineWidth, drawRect.top + borderLineWidth,
                drawRect.right - borderLineWidth, drawRect.bottom - borderLineWidth);

        canvas.drawOval(new RectF(drawRect.left + inset, drawRect.top + inset,
                drawRect.right - inset, drawRect.bottom - inset), fillPaint);
        // Android draws a zero stroke width as a one-pixel hairline, so the outline is skipped
        // entirely at zero width.
        if (borderLineWidth != 0) {
            canvas.drawOval(displayRect, linePaint);
        }

    }
}
