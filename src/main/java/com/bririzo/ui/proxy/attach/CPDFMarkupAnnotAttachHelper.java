/*
 * Routes touch input on a page to the page view's selection helper and receives its selection
 * callbacks, serving as the base for text-markup annotation tools. onInit must run first so the
 * reader view, page view, reader attribute and selection helper are captured, and setPDFPage
 * supplies the page that subclasses write into. The base callbacks create nothing: startSelect
 * only reports a page without text, and endSelecting returns true until a subclass overrides it to
 * build an annotation from the finished selection.
 */
package com.bririzo.ui.proxy.attach;

import android.graphics.Canvas;
import android.view.MotionEvent;

import com.bririzo.core.page.CPDFPage;
import com.bririzo.core.page.CPDFTextPage;
import com.bririzo.core.page.CPDFTextSelection;
import com.bririzo.ui.attribute.CPDFReaderAttribute;
import com.bririzo.ui.reader.CPDFPageView;
import com.bririzo.ui.reader.CPDFReaderView;
import com.bririzo.ui.reader.IPDFErrorMessageCallback;
import com.bririzo.ui.widget.selection.ISelectionHelper;

import java.util.List;

public class CPDFMarkupAnnotAttachHelper implements IAnnotAttachHelper, ISelectionHelper.ISelectCallback {

    protected CPDFReaderView readerView;
    protected CPDFPageView pageView;
    protected CPDFPage tpdfPage;
    protected CPDFReaderAttribute readerAttribute;
    protected ISelectionHelper selectionHelper;

    @Override
    public void onInit(CPDFReaderView readerView, CPDFPageView pageView) {
        this.readerView = readerView;
        this.pageView = pageView;
        this.readerAttribute = readerView.getReaderAttribute();
        this.selectionHelper = pageView.getSelectionHelper();
    }

    @Override
    public void setPDFPage(CPDFPage tpdfPage) {
        this.tpdfPage = tpdfPage;
    }

    /**
     * Without a selection helper, for example before onInit or when the page view supplied none,
     * the event is left unconsumed; otherwise the helper's result decides, with this object passed
     * as its callback.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean retVal = false;
        if (selectionHelper != null) {
            retVal = selectionHelper.onSelectTouchEvent(event, this);
        }
        return retVal;
    }

    @Override
    public void onDraw(Canvas canvas) {

    }

    /**
     * Fires NO_TEXT_ON_PAGE only when a valid page has a valid text page with no characters and an
     * error callback is set; it returns false whether or not the error fires.
     */
    @Override
    public boolean startSelect(CPDFPage page, List<CPDFTextSelection> selections) {
        if (page != null && page.isValid()) {
            CPDFTextPage textPage = page.getTextPage();
            if (textPage != null && textPage.isValid() && textPage.getCountChars() <= 0
                    && readerView != null) {
                IPDFErrorMessageCallback pdfErrorMessageCallback = readerView.getPdfErrorMessageCallback();
                if (pdfErrorMessageCallback != null) {
                    pdfErrorMessageCallback.onError(IPDFErrorMessageCallback.ErrorId.NO_TEXT_ON_PAGE);
                }
            }
        }
        return false;
    }

    @Override
    public boolean selecting(CPDFPage page, List<CPDFTextSelection> selections) {
        return false;
    }

    /**
     * Base result that subclasses fall back to through super when they cannot build an annotation
     * from the selection.
     */
    @Override
    public boolean endSelecting(CPDFPage page, List<CPDFTextSelection> selections) {
        return true;
    }
}
