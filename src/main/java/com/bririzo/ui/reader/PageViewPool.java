/*
 * Hands out and takes back page views so scrolling reuses them instead of building one per page.
 * Returned views first fill visibleViews, which holds at most two entries keyed by page number.
 * Once it is full, the lowest-keyed entry moves to recycledViews. obtainView takes from
 * visibleViews first, then the end of recycledViews, and only then constructs a new CPDFPageView.
 */
package com.bririzo.ui.reader;

import android.util.SparseArray;
import android.view.View;

import java.util.ArrayList;

public class PageViewPool {

    public SparseArray<PageView> visibleViews;
    public ArrayList<PageView> recycledViews;
    private ReaderView readerView;

    public PageViewPool(ReaderView readerView) {
        visibleViews = new SparseArray<>(2);
        recycledViews = new ArrayList<>();
        this.readerView = readerView;
    }

    public PageView obtainView(final int pos) {
        PageView v = null;
        // valueAt(0) of a SparseArray is the entry with the lowest page number.
        if (visibleViews != null && visibleViews.size() > 0) {
            v = visibleViews.valueAt(0);
            if (v != null) {
                visibleViews.removeAt(0);
                v.setPageNum(pos);
                return v;
            }
        }

        if ((recycledViews != null) && (recycledViews.size() > 0)) {
            v = recycledViews.remove(recycledViews.size() -1);
            if (v != null) {
                v.setPageNum(pos);
                return v;
            }

        }
        CPDFPageView pageView = new CPDFPageView(((View) readerView).getContext());
        pageView.setPageNum(pos);
        return pageView;
    }

    public void recycleView(PageView view) {
        // The document is released before pooling, and obtainView only sets the page number, so
        // the caller binds it again.
        view.releaseDocument();
        if (visibleViews != null) {
            if (visibleViews.size() < 2) {
                visibleViews.put(view.getPageNum(), view);
            } else {
                recycledViews.add(visibleViews.valueAt(0));
                visibleViews.removeAt(0);
                visibleViews.put(view.getPageNum(), view);
            }
        }

    }

    public void clear() {
        recycledViews.clear();
        visibleViews.clear();
    }

}
