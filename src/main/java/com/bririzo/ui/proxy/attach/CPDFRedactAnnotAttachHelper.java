/*
 * Lets the user drag a rectangle on a page view and turns it into a redaction annotation.
 * onTouchEvent records the press point, tracks the drag end and sets the dragging flag, while
 * onDraw, triggered by invalidate, sorts and clamps the two points into drawRect and strokes a red
 * outline. On release the same drawRect, in view pixels from the last draw, is scaled to unzoomed
 * size, converted to page coordinates and used as both the annotation rectangle and its single
 * quad. onInit must run before any touch so the paint and redaction attributes are ready.
 */
package com.bririzo.ui.proxy.attach;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.bririzo.core.annotation.CPDFAnnotation;
import com.bririzo.core.annotation.CPDFRedactAnnotation;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.core.utils.TMathUtils;
import com.bririzo.ui.attribute.CPDFReaderAttribute;
import com.bririzo.ui.attribute.CPDFRedactionAttr;
import com.bririzo.ui.reader.CPDFPageView;
import com.bririzo.ui.reader.CPDFReaderView;
import com.bririzo.ui.reader.ReaderView;

public class CPDFRedactAnnotAttachHelper implements IAnnotAttachHelper{

    protected CPDFReaderView readerView;
    protected CPDFPageView pageView;
    protected CPDFPage tpdfPage;
    protected CPDFReaderAttribute readerAttribute;
    protected CPDFRedactionAttr redactionAttr;

    /**
     * Press point and latest drag point in page-view pixels; their order is unsorted until onDraw
     * builds drawRect from them.
     */
    private PointF start = new PointF();
    private PointF end = new PointF();
    private Paint linePaint = new Paint();
    private RectF drawRect = new RectF();
    /**
     * Set only after a move past the threshold; it gates both the preview and annotation creation
     * on release.
     */
    private  boolean isDragging = false;
    private RectF displayRect = new RectF();

    @Override
    public void onInit(CPDFReaderView readerView, CPDFPageView pageView) {
        this.readerView = readerView;
        this.pageView = pageView;
        this.readerAttribute = readerView.getReaderAttribute();
        this.redactionAttr = readerAttribute.getAnnotAttribute().getRedactionAttr();
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setAntiAlias(true);
        linePaint.setColor(Color.RED);
        linePaint.setStrokeWidth(5);
    }

    @Override
    public void setPDFPage(CPDFPage tpdfPage) {
        this.tpdfPage = tpdfPage;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without the views or a page the event is left unconsumed.
        if (readerView == null || pageView == null || tpdfPage == null){
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                start.set(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_UP:
                // A tap without a qualifying drag creates nothing and reports the event as
                // unhandled.
                if (! isDragging){
                    return false;
                }
                isDragging = false;
                CPDFRedactAnnotation redactAnnotation = (CPDFRedactAnnotation) tpdfPage.addAnnot(CPDFAnnotation.Type.REDACT);
                if (redactAnnotation == null || !redactAnnotation.isValid()){
                    return false;
                }
                // Styling is copied only when redaction attributes exist; otherwise none of these
                // setters run.
                if (redactionAttr != null){
                    redactAnnotation.setFillColor(redactionAttr.getFillColor());
                    redactAnnotation.setTextDa(redactionAttr.getTextAttribute());
                    redactAnnotation.setOutlineColor(redactionAttr.getOutlineColor());
                }
                RectF pdfRect = new RectF();
                // drawRect is in zoomed view pixels; dividing by the scale gives unzoomed pixels
                // to match the unzoomed page size passed to the conversion, e.g. at scale 2 a 200
                // px wide box becomes 100 px.
                TMathUtils.scaleRectF(drawRect,pdfRect, 1.0f / pageView.getScaleValue());
                RectF pageDpiSize = readerView.getPageNoZoomSize(pageView.getPageNum());
                // With no known page size the conversion cannot be done, so the release returns
                // false.
                if (pageDpiSize.isEmpty()){
                    return false;
                }
                pdfRect.set(tpdfPage.convertRectToPage(((ReaderView)readerView).isCropMode(), pageDpiSize.width(), pageDpiSize.height(), pdfRect));
                redactAnnotation.setRect(pdfRect);
                // The redaction area is given as one quad equal to the whole rectangle.
                RectF[] quads = new RectF[1];
                RectF quad = new RectF(pdfRect);
                quads[0] = quad;
                redactAnnotation.setQuadRects(quads);
                // The appearance is regenerated after the rectangle and quads are set so it
                // reflects them, before the page view receives the annotation.
                redactAnnotation.updateAp();
                pageView.addAnnotation(redactAnnotation,false);
                break;
            case MotionEvent.ACTION_MOVE:
                // Both axes must move more than 10 px, so a purely horizontal or vertical drag
                // never starts a rectangle; once dragging, later moves within 10 px on either axis
                // keep the previous end point.
                if (Math.abs(event.getX() - start.x) > 10 && Math.abs(event.getY() - start.y) > 10){
                    end.set(event.getX(), event.getY());
                    isDragging = true;
                    pageView.invalidate();
                }
                break;
            // Cancel clears the flag and redraws so the outline disappears.
            case MotionEvent.ACTION_CANCEL:
                isDragging = false;
                pageView.invalidate();
                break;
        }
        return true;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Sorting makes left and top the smaller coordinates whatever direction the drag went,
        // e.g. start (300,50) and end (100,200) give left 100, top 50, right 300, bottom 200.
        if (isDragging){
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
            // Clamping keeps the box inside the page view, so the rectangle saved on release never
            // extends past the page view's bounds.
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
            // Insetting by half the 5 px stroke keeps the whole stroke inside drawRect, e.g. a
            // left edge of 100 draws the line centred at 102.5.
            float diff = linePaint.getStrokeWidth() / 2;
            displayRect.set(drawRect.left + diff, drawRect.top + diff, drawRect.right - diff,
                    drawRect.bottom - diff);
            canvas.drawRect(displayRect, linePaint);
        }
    }
}
