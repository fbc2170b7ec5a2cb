/*
 * Lets the user drag out a rectangle and turns it into a LINK annotation. ACTION_DOWN stores the
 * first point, and ACTION_MOVE stores the last point once the pointer is more than 10 px away on
 * both axes. onDraw derives drawRect from the two points, clamped to the view, and fills it as a
 * preview. ACTION_UP reads drawRect, so it uses the rectangle from the most recent onDraw, then
 * scales and converts it to page space.
 */
package com.bririzo.ui.proxy.attach;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.bririzo.core.annotation.CPDFAnnotation;
import com.bririzo.core.annotation.CPDFLinkAnnotation;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.core.utils.TMathUtils;
import com.bririzo.ui.reader.CPDFPageView;
import com.bririzo.ui.reader.CPDFReaderView;
import com.bririzo.ui.reader.PageView;
import com.bririzo.ui.reader.ReaderView;

public class CPDFLinkAnnotAttachHelper implements IAnnotAttachHelper{
    protected CPDFReaderView readerView;
    protected CPDFPageView pageView;
    protected CPDFPage tpdfPage;

    private Paint paint = new Paint();
    private PointF firstPoint = new PointF();
    private PointF lastPoint = new PointF();
    private boolean isDragging = false;
    /**
     * Written only by onDraw and read by ACTION_UP.
     */
    private RectF drawRect = new RectF();

    @Override
    public void onInit(CPDFReaderView readerView, CPDFPageView pageView) {
        this.readerView = readerView;
        this.pageView = pageView;
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        paint.setColor(Color.parseColor("#1E0071EE"));
    }

    @Override
    public void setPDFPage(CPDFPage tpdfPage) {
        this.tpdfPage = tpdfPage;
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        if(readerView == null || pageView == null || tpdfPage == null)
            return false;
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                firstPoint.set(motionEvent.getX(), motionEvent.getY());
                break;

            case MotionEvent.ACTION_MOVE:
                // Both axes must pass 10 px, so a purely horizontal or vertical drag never starts
                // a rectangle.
                if (Math.abs(motionEvent.getX() - firstPoint.x) > 10
                        && Math.abs(motionEvent.getY() - firstPoint.y) > 10) {
                    lastPoint.set(motionEvent.getX(), motionEvent.getY());
                    isDragging = true;
                    pageView.invalidate();
                }
                break;

            case MotionEvent.ACTION_CANCEL:
                isDragging = false;
                pageView.invalidate();
                break;

            case MotionEvent.ACTION_UP:
                // A tap with no drag creates nothing and returns false.
                if(!isDragging) return false;

                isDragging = false;
                CPDFLinkAnnotation annot = (CPDFLinkAnnotation) tpdfPage.addAnnot(CPDFAnnotation.Type.LINK);
                if (annot != null && annot.isValid()) {
                    RectF rectF = new RectF();
                    // Dividing by the scale gives unzoomed view coordinates before page
                    // conversion; e.g. at scale 2, a rect 100 px wide becomes 50 wide.
                    TMathUtils.scaleRectF(drawRect, rectF, 1/((pageView).getScaleValue()));
                    RectF pageSizeNoZoom = ((ReaderView)readerView).getPageNoZoomSize(pageView.getPageNum());
                    if(pageSizeNoZoom.isEmpty()){
                        return false;
                    }
                    rectF.set(tpdfPage.convertRectToPage(((ReaderView)readerView).isCropMode(), pageSizeNoZoom.width(), pageSizeNoZoom.height(), rectF));
                    annot.setRect(rectF);
                    setLinkAction(annot);
                    pageView.addAnnotation(annot, true);
                }else {
                    return false;
                }
                break;
        }
        return true;
    }

    /**
     * Called after the rect is set and before the annotation is added to the page view. It does
     * nothing here, so a subclass can override it to change the annotation at that point.
     */
    public void setLinkAction(CPDFLinkAnnotation linkAnnotation){

    }

    @Override
    public void onDraw(Canvas canvas) {
        if(!isDragging) return;
        // Orders the corners so left and top hold the smaller coordinates whichever way the drag
        // went, then clamps them to the view so the stored rect never leaves the page view.
        drawRect.set(Math.min(firstPoint.x, lastPoint.x), Math.min(firstPoint.y, lastPoint.y), Math.max(firstPoint.x, lastPoint.x), Math.max(firstPoint.y, lastPoint.y));
        drawRect.left = drawRect.left > 0 ? drawRect.left : 0;
        drawRect.top = drawRect.top > 0 ? drawRect.top : 0;
        drawRect.right = drawRect.right < pageView.getWidth() ? drawRect.right : pageView.getWidth();
        drawRect.bottom = drawRect.bottom < pageView.getHeight() ? drawRect.bottom : pageView.getHeight();

        drawRect.left = drawRect.left > 0 ? drawRect.left : 0;
        drawRect.top = drawRect.top > 0 ? drawRect.top : 0;
        drawRect.right = drawRect.right < pageView.getWidth() ? drawRect.right : pageView.getWidth();
        drawRect.bottom = drawRect.bottom < pageView.getHeight() ? drawRect.bottom : pageView.getHeight();

        canvas.drawRect(drawRect, paint);
    }
}
