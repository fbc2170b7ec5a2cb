/*
 * Opens a free-text draft box where the user lifts a finger on a page. onInit fetches the
 * free-text attributes and setPDFPage supplies the page. onTouchEvent consumes the whole gesture
 * but acts only on ACTION_UP, asking the page view to open a draft input box at that point with
 * the current text attribute, alignment and alpha. onDraw draws nothing.
 */
package com.bririzo.ui.proxy.attach;

import android.graphics.Canvas;
import android.view.MotionEvent;

import com.bririzo.core.page.CPDFPage;
import com.bririzo.ui.attribute.CPDFFreetextAttr;
import com.bririzo.ui.attribute.CPDFReaderAttribute;
import com.bririzo.ui.reader.CPDFPageView;
import com.bririzo.ui.reader.CPDFReaderView;

public class CPDFFreetextAnnotAttachHelper implements IAnnotAttachHelper {

    protected CPDFReaderView readerView;
    protected CPDFPageView pageView;
    protected CPDFPage tpdfPage;
    protected CPDFReaderAttribute readerAttribute;
    protected CPDFFreetextAttr freetextAttr;


    @Override
    public void onInit(CPDFReaderView readerView, CPDFPageView pageView) {
        this.readerView = readerView;
        this.pageView = pageView;
        this.readerAttribute = readerView.getReaderAttribute();
        freetextAttr = readerAttribute.getAnnotAttribute().getFreetextAttr();
    }

    @Override
    public void setPDFPage(CPDFPage pdfPage) {
        this.tpdfPage = pdfPage;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Without the page or views the event is declined and no draft box opens.
        if (readerView == null || pageView == null || tpdfPage == null) {
            return false;
        }

        switch (event.getAction()) {
            // Down, move and cancel are consumed with no effect, so a drag that ends anywhere
            // still places the box at the lift point.
            case MotionEvent.ACTION_DOWN:
                break;
            case MotionEvent.ACTION_MOVE:
                break;
            case MotionEvent.ACTION_UP:

                pageView.createFreetextDraftInputBox(event.getX(), event.getY(), freetextAttr.getTextAttribute(), freetextAttr.getAlignment(), freetextAttr.getAlpha());

                break;
            case MotionEvent.ACTION_CANCEL:
                break;
        }

        return true;
    }

    @Override
    public void onDraw(Canvas canvas) {
    }


}
