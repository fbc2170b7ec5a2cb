/*
 * Lets the user drag out a rectangle annotation, previewing it with the fill and border styling of
 * the square attributes. Pressing loads those attributes into the two paints and the borderStyle
 * field, moving past the threshold sets the end point and dragging flag, and onDraw builds
 * drawRect from the two points and paints the preview. On release a square annotation is created
 * with the same attributes and the stored borderStyle, and drawRect is scaled to unzoomed size and
 * converted into page coordinates for its rectangle. A press must precede the release, which
 * reuses the state captured then.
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
import com.bririzo.core.annotation.CPDFSquareAnnotation;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.core.utils.TMathUtils;
import com.bririzo.ui.attribute.CPDFReaderAttribute;
import com.bririzo.ui.attribute.CPDFSquareAttr;
import com.bririzo.ui.reader.CPDFPageView;
import com.bririzo.ui.reader.CPDFReaderView;
import com.bririzo.ui.reader.ReaderView;

public class CPDFSquareAnnotAttachHelper implements IAnnotAttachHelper{


    protected CPDFReaderView readerView;
    protected CPDFPageView pageView;
    protected CPDFPage tpdfPage;
    protected CPDFReaderAttribute readerAttribute;
    protected CPDFSquareAttr squareAttr;
    /**
     * Captured on press and written to the annotation on release, so the preview and the result
     * share one style.
     */
    protected CPDFBorderStyle borderStyle;

    private PointF start = new PointF();
    private PointF end = new PointF();
    private Paint linePaint = new Paint();
    private Paint fillPaint = new Paint();
    private RectF drawRect = new RectF();
    /**
     * Border width in unzoomed units; the stroke paint uses it multiplied by the current scale.
     */
    private float lineWidth;
    private boolean isDragging = false;
    private RectF displayRect = new RectF();

    @Override
    public void onInit(CPDFReaderView readerView, CPDFPageView pageView) {
        this.readerView = readerView;
        this.pageView = pageView;
        this.readerAttribute = readerView.getReaderAttribute();
        this.squareAttr = readerAttribute.getAnnotAttribute().getSquareAttr();
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setAntiAlias(true);

        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setAntiAlias(true);
    }

    @Override
    public void setPDFPage(CPDFPage tpdfPage) {
        this.tpdfPage = tpdfPage;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (readerView == null || pageView == null || tpdfPage == null){
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                start.set(event.getX(), event.getY());
                // Preview colours are reread on every press, so attribute changes between drags
                // take effect on the next one.
                linePaint.setColor(squareAttr.getBorderColor());
                linePaint.setAlpha(squareAttr.getBorderAlpha());
                lineWidth = squareAttr.getBorderWidth();
                borderStyle = squareAttr.getBorderStyle();
                if (borderStyle != null){
                    // Only SOLID and DASHED are handled; any other style leaves the paint's
                    // existing path effect in place.
                    switch (borderStyle.getStyle()){
                        case SOLID:
                            linePaint.setStyle(Paint.Style.STROKE);
                            linePaint.setPathEffect(null);
                            break;
                        case DASHED:
                            float[] dashArr = borderStyle.getDashArr();
                            // DashPathEffect takes an even, non-empty array of on/off lengths,
                            // e.g. {6, 3}; anything else falls back to a solid line.
                            if (dashArr.length > 0 && dashArr.length % 2 == 0){
                                linePaint.setStyle(Paint.Style.STROKE);
                                linePaint.setPathEffect(new DashPathEffect(dashArr, 0));
                            }else {
                                linePaint.setStyle(Paint.Style.STROKE);
                                linePaint.setPathEffect(null);
                            }
                            break;
                    }
                    // A border style's width overrides the width read from the attributes.
                    lineWidth = borderStyle.getBorderWidth();
                }

                // Scaling matches the preview stroke to the zoom, e.g. width 2 at scale 1.5
                // strokes 3 px.
                linePaint.setStrokeWidth(lineWidth * pageView.getScaleValue());
                fillPaint.setColor(squareAttr.getFillColor());
                fillPaint.setAlpha(squareAttr.getFillAlpha());
                break;
            case MotionEvent.ACTION_UP:
                // A press without a qualifying drag creates nothing and leaves the event
                // unconsumed.
                if (! isDragging){
                    return false;
                }
                isDragging = false;
                CPDFSquareAnnotation squareAnnot = (CPDFSquareAnnotation) tpdfPage.addAnnot(CPDFAnnotation.Type.SQUARE);
                if (squareAnnot == null || !squareAnnot.isValid()){
                    return false;
                }
                squareAnnot.setBorderColor(squareAttr.getBorderColor());
                squareAnnot.setBorderAlpha(squareAttr.getBorderAlpha());
                squareAnnot.setFillColor(squareAttr.getFillColor());
                squareAnnot.setFillAlpha(squareAttr.getFillAlpha());
                squareAnnot.setBorderStyle(borderStyle);
                squareAnnot.setBordEffectType(squareAttr.getEffectType());
                squareAnnot.setBordEffectIntensity(squareAttr.getEffectIntensity());
                RectF pdfRect = new RectF();
                // Dividing out the zoom turns drawRect from view pixels into unzoomed pixels,
                // matching the unzoomed page size used for the conversion.
                TMathUtils.scaleRectF(drawRect,pdfRect, 1.0f / pageView.getScaleValue());
                RectF pageDpiSize = readerView.getPageNoZoomSize(pageView.getPageNum());
                if (pageDpiSize.isEmpty()){
                    return false;
                }
                pdfRect.set(tpdfPage.convertRectToPage(((ReaderView)readerView).isCropMode(), pageDpiSize.width(), pageDpiSize.height(), pdfRect));
                squareAnnot.setRect(pdfRect);
                squareAnnot.updateAp();
                pageView.addAnnotation(squareAnnot,true);
                break;
            case MotionEvent.ACTION_MOVE:
                // Both axes must exceed 10 px, so thin horizontal or vertical drags never start a
                // preview; once dragging, smaller later moves keep the previous end point.
                if (Math.abs(event.getX() - start.x) > 10 && Math.abs(event.getY() - start.y) > 10){
                    end.set(event.getX(), event.getY());
                    isDragging = true;
                    pageView.invalidate();
                }
                break;
            // Cancel clears the flag and redraws so the preview disappears.
            case MotionEvent.ACTION_CANCEL:
                isDragging = false;
                pageView.invalidate();
                break;
        }
        return true;
    }


    @Override
    public void onDraw(Canvas canvas) {
        if (isDragging){
            // Sorting makes left and top the smaller coordinates whatever direction the drag went.
            if (start.x < end.x){
                drawRect.left = start.x;
                drawRect.right = end.x;
            }else {
                drawRect.left = end.x;
                drawRect.right = start.x;
            }
            if (start.y < end.y){
                drawRect.top = start.y;
                drawRect.bottom = end.y;
            }else {
                drawRect.top = end.y;
                drawRect.bottom = start.y;
            }
            // Clamping keeps both the preview and the rectangle saved on release inside the page
            // view.
            if (drawRect.left <= 0){
                drawRect.left = 0;
            }
            if (drawRect.top <= 0){
                drawRect.top = 0;
            }
            if (drawRect.right >= pageView.getWidth()){
                drawRect.right = pageView.getWidth();
            }
            if (drawRect.bottom >= pageView.getHeight()){
                drawRect.bottom = pageView.getHeight();
            }

            // The fill is inset by twice the stroke width and the outline centred three
            // half-widths in, e.g. stroke 4 with left 100 fills from 108 and strokes a line
            // centred at 106 that spans 104 to 108, so fill and border meet without overlap.
            float diff = linePaint.getStrokeWidth() / 2;
            displayRect.set(drawRect.left + 2 * linePaint.getStrokeWidth(), drawRect.top + 2 * linePaint.getStrokeWidth(), drawRect.right - 2 * linePaint.getStrokeWidth(),
                    drawRect.bottom - 2 * linePaint.getStrokeWidth());
            RectF inRect = new RectF(drawRect.left + diff * 3, drawRect.top + diff * 3, drawRect.right - diff * 3,
                    drawRect.bottom - diff * 3);
            // The fill is drawn first so the border is painted on top of it.
            canvas.drawRect(displayRect, fillPaint);
            canvas.drawRect(inRect, linePaint);
        }
    }
}
