/*
 * Places a sound annotation centred on the point where a touch is released. The release point
 * becomes an 80 px square in view pixels, which is scaled to unzoomed size, converted into page
 * coordinates and given a bitmap appearance from a vector drawable before the page view receives
 * it. onInit and setPDFPage must both run first, or touches are ignored.
 */
package com.bririzo.ui.proxy.attach;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import com.bririzo.core.annotation.CPDFAnnotation;
import com.bririzo.core.annotation.CPDFSoundAnnotation;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.core.utils.TMathUtils;
import com.bririzo.ui.R;
import com.bririzo.ui.reader.CPDFPageView;
import com.bririzo.ui.reader.CPDFReaderView;
import com.bririzo.ui.reader.ReaderView;
import com.bririzo.ui.utils.CPDFBitmapUtils;

public class CPDFSoundAnnotAttachHelper implements IAnnotAttachHelper{

    protected CPDFReaderView readerView;
    protected CPDFPageView pageView;
    protected CPDFPage tpdfPage;

    private float defaultWidth = 80;

    @Override
    public void onInit(CPDFReaderView readerView, CPDFPageView pageView) {
        this.readerView = readerView;
        this.pageView = pageView;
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
        // Down and move are consumed without action, so any press that ends in a release, even
        // after a drag, creates an annotation.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                break;
            case MotionEvent.ACTION_UP:
                CPDFSoundAnnotation soundAnnot = (CPDFSoundAnnotation) tpdfPage.addAnnot(CPDFAnnotation.Type.SOUND);
                if (soundAnnot == null || !soundAnnot.isValid()){
                    return false;
                }
                // Half of defaultWidth on each side centres the square, e.g. a release at
                // (200,300) gives 160,260 to 240,340.
                RectF rect = new RectF(event.getX() - defaultWidth / 2, event.getY() - defaultWidth / 2,
                        event.getX() + defaultWidth / 2, event.getY() + defaultWidth / 2);
                // pdfRect is the same object as rect, so the in-place scaling and the later set
                // both update one rectangle.
                RectF pdfRect = rect;
                TMathUtils.scaleRectF(rect,rect, 1.0f / pageView.getScaleValue());
                RectF pageDpiSize = readerView.getPageNoZoomSize(pageView.getPageNum());
                if (pageDpiSize.isEmpty()){
                    return false;
                }
                pdfRect.set(tpdfPage.convertRectToPage(((ReaderView)readerView).isCropMode(), pageDpiSize.width(), pageDpiSize.height(), pdfRect));
                soundAnnot.setRect(pdfRect);
                Bitmap apBitmap = CPDFBitmapUtils.getBitmapFromVectorDrawable(((View) readerView).getContext(), R.drawable.sound_3);
                soundAnnot.updateApWithBitmap(apBitmap);
                // The bitmap is recycled right after updateApWithBitmap, so nothing later in this
                // method uses it.
                apBitmap.recycle();
                pageView.addAnnotation(soundAnnot,true);
                break;
            case MotionEvent.ACTION_MOVE:
                break;
        }
        return true;
    }

    @Override
    public void onDraw(Canvas canvas) {

    }
}
