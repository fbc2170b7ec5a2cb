/*
 * Gives annotation helpers access to the reader view's magnifier. baseInit stores the reader and
 * page views, and each magnifier method forwards to the reader view. When no reader view was
 * given, a method takes the page view's parent instead and caches it in the field. Until baseInit
 * has supplied at least one view, every call returns without effect.
 */
package com.bririzo.ui.proxy.attach;

import com.bririzo.ui.reader.CPDFPageView;
import com.bririzo.ui.reader.CPDFReaderView;

public class CPDFBaseAnnotAttachHelper {

    private CPDFPageView pageView;
    private CPDFReaderView readerView;

    public void baseInit(CPDFReaderView readerView, CPDFPageView pageView) {
        this.readerView = readerView;
        this.pageView = pageView;
    }


    protected void showMagnifierWindow() {
        if (readerView == null) {
            if (pageView == null) {
                return;
            }
            readerView = (CPDFReaderView) pageView.getParentView();
            if (readerView == null) {
                return;
            }
        }

        if (!(readerView instanceof CPDFReaderView)) {
            return;
        }

        readerView.showMagnifierWindow();

    }


    protected void dismissMagnifierWindow() {
        if (readerView == null) {
            if (pageView == null) {
                return;
            }
            readerView = (CPDFReaderView) pageView.getParentView();
            if (readerView == null) {
                return;
            }
        }

        if (!(readerView instanceof CPDFReaderView)) {
            return;
        }

        readerView.dismissMagnifierWindow();

    }

    /**
     * Unlike the show and dismiss methods, this one needs pageView even when readerView is set,
     * because the page view's position is added to the point.
     */
    protected void updateMagnifier(float x, float y) {
        if (pageView == null) {
            return;
        }

        if (readerView == null) {
            readerView = (CPDFReaderView) pageView.getParentView();
            if (readerView == null) {
                return;
            }
        }

        if (!(readerView instanceof CPDFReaderView)) {
            return;
        }

        // Touch coordinates are relative to the page view, so its left and top offsets within the
        // parent are added; e.g. x=20 on a page view at left 100 becomes 120.
        readerView.updateMagnifier(x + pageView.getLeft(), y + pageView.getTop());
    }


}
