/*
 * Creates a text note annotation where a finger lifts: a square itemSize wide, centred on the
 * touch point, coloured with the color and alpha of the text attribute fetched in onInit. The
 * square starts in on-screen pixels, is scaled by 1 / page scale, and is converted to page space
 * before the appearance is built. The annotation is added to the page view, and the returned
 * CPDFTextAnnotImpl is passed to onAddTextAnnot, which does nothing here and can be overridden.
 */
package com.bririzo.ui.proxy.attach;

import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.bririzo.core.annotation.CPDFAnnotation;
import com.bririzo.core.annotation.CPDFTextAnnotation;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.core.utils.TMathUtils;
import com.bririzo.ui.attribute.CPDFReaderAttribute;
import com.bririzo.ui.attribute.CPDFTextAttr;
import com.bririzo.ui.proxy.CPDFTextAnnotImpl;
import com.bririzo.ui.reader.CPDFPageView;
import com.bririzo.ui.reader.CPDFReaderView;

public class CPDFTextAnnotAttachHelper implements IAnnotAttachHelper {

    protected CPDFReaderView readerView;
    protected CPDFPageView pageView;
    protected CPDFPage tpdfPage;
    protected CPDFReaderAttribute readerAttribute;
    protected CPDFTextAttr textAttr;
    /**
     * Note side length in on-screen pixels, applied before the scale is removed; unlike the stamp
     * size, it is never recomputed.
     */
    private float itemSize = 80f;

    @Override
    public void onInit(CPDFReaderView readerView, CPDFPageView pageView) {
        this.readerView = readerView;
        this.pageView = pageView;
        readerAttribute = readerView.getReaderAttribute();
        // The attribute object is fetched once here rather than on every touch.
        textAttr = readerAttribute.getAnnotAttribute().getTextAttr();
    }

    @Override
    public void setPDFPage(CPDFPage pdfPage) {
        this.tpdfPage = pdfPage;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (null == readerView || null == pageView || null == tpdfPage) {
            return false;
        }
        // Only ACTION_UP creates a note, yet every event returns true once the guard passes, so
        // the whole gesture is consumed.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            CPDFTextAnnotation annot = (CPDFTextAnnotation) tpdfPage.addAnnot(CPDFAnnotation.Type.TEXT);
            if (null == annot || !annot.isValid()) {
                return false;
            }
            annot.setColor(textAttr.getColor());
            annot.setAlpha(textAttr.getAlpha());
            // Example: a touch at (400, 600) gives the square (360, 560, 440, 640) before scaling.
            RectF annotRect = new RectF(event.getX() - itemSize / 2, event.getY() - itemSize / 2, event.getX() + itemSize / 2, event.getY() + itemSize / 2);
            TMathUtils.scaleRectF(annotRect, annotRect, 1 / pageView.getScaleValue());

            RectF pageSize = readerView.getPageNoZoomSize(pageView.getPageNum());;
            if (pageSize.isEmpty()){
                return false;
            }
            annotRect.set(tpdfPage.convertRectToPage(readerView.isCropMode(), pageSize.width(), pageSize.height(), annotRect));
            annot.setRect(annotRect);
            annot.updateAp();
            // The result is cast to CPDFTextAnnotImpl, and the hook runs only when a handler was
            // returned.
            CPDFTextAnnotImpl eventHandler = (CPDFTextAnnotImpl) pageView.addAnnotation(annot, false);
            if (eventHandler != null){
                onAddTextAnnot(eventHandler);
            }
        }
        return true;
    }

    @Override
    public void onDraw(Canvas canvas) {
    }

    /**
     * Hook called with the handler of each new note; empty by default.
     */
    protected void onAddTextAnnot(CPDFTextAnnotImpl textAnnot) {

    }
}
