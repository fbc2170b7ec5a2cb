/*
 * Finds keyword matches page by page, caches them, and moves a current-match cursor through the
 * document for a reader view. searchKeyword runs the core searcher over one page and caches the
 * ranges by page index; getSelections turns those ranges into view rectangles and caches them too,
 * while getSelectedSelections builds the box of the single current match. searchBegin places the
 * cursor, then searchForward and searchBackward step it across matches and pages, showing and
 * redrawing the affected pages. setSearchConfig sets the keyword and mode the searches use, and it
 * and cancelSearch empty both caches.
 */
package com.bririzo.ui.textsearch;

import android.content.Context;
import android.graphics.RectF;
import android.util.SparseArray;
import android.view.View;

import com.bririzo.core.document.CPDFDocument;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.core.page.CPDFTextPage;
import com.bririzo.core.page.CPDFTextRange;
import com.bririzo.core.page.CPDFTextSelection;
import com.bririzo.ui.reader.CPDFReaderView;
import com.bririzo.ui.reader.ReaderView;

import java.util.ArrayList;

public class CPDFTextSearcher implements ITextSearcher {
    protected Context context;
    protected CPDFReaderView readerView;
    protected String keyword;
    /**
     * Bit 0x01 set means case-sensitive and bit 0x02 means whole word; the value is handed to the
     * core searcher as it stands.
     */
    protected int searchMode = 0;
    protected CPDFDocument document;
    /**
     * currentPageIndex, currentTextRangeIndex and currentTextRange form the cursor on the selected
     * match; the stepping methods update the index and range together.
     */
    private int currentPageIndex;
    private int currentTextRangeIndex;
    private CPDFTextRange currentTextRange;
    private boolean ignoreCase = true;
    private boolean matchWhole = false;
    /**
     * Match ranges cached by page index, so a page is searched only once until the cache is
     * cleared.
     */
    private SparseArray<ArrayList<CPDFTextRange>> docTextRanges = new SparseArray<ArrayList<CPDFTextRange>>();
    /**
     * View-space rectangles for every match on a page, cached by page index alongside
     * docTextRanges.
     */
    private SparseArray<ArrayList<RectF>> docTextRangeRects = new SparseArray<ArrayList<RectF>>();
    /**
     * The core searcher of the latest searchKeyword run, kept so cancelSearch can close it.
     */
    private com.bririzo.core.page.CPDFTextSearcher textSearcher;

    /**
     * With a reader view the document starts null and is fetched from the view on first use.
     */
    public CPDFTextSearcher(Context context, CPDFReaderView readerView) {
        this.context = context;
        this.readerView = readerView;
    }

    /**
     * With no reader view, the rectangle methods yield empty lists and nothing is scrolled or
     * redrawn.
     */
    public CPDFTextSearcher(Context context,CPDFDocument document) {
        this.context = context;
        this.readerView = null;
        this.document = document;
    }

    @Override
    public ArrayList<RectF> getSelections(int docIndex) {
        // A cached list is returned itself, so callers share it.
        ArrayList<RectF> rects = docTextRangeRects.get(docIndex);
        if (rects != null) {
            return rects;
        }
        rects = new ArrayList<RectF>();
        ArrayList<CPDFTextRange> textRanges = docTextRanges.get(docIndex);
        // Searches the page now if its ranges are not cached yet.
        if (textRanges == null) {
            textRanges = this.searchKeyword(docIndex);
            docTextRanges.put(docIndex, textRanges);
        }
        if (readerView != null && document == null) {
            document = readerView.getPDFDocument();
        }
        if (document == null) {
            // These early returns do not cache, so a later call tries again.
            return rects;
        }
        CPDFPage page = document.pageAtIndex(docIndex);
        if (page == null || !page.isValid()) {
            return rects;
        }
        // The text page is requested with the reader's edit-mode state, which is false without a
        // view.
        CPDFTextPage textPage = page.getTextPage(readerView != null && readerView.getEditManager().isEditMode());
        if (textPage == null || !textPage.isValid()) {
            return rects;
        }
        if (readerView != null) {
            // Rectangles are mapped with the unzoomed page size and crop mode, so they are in
            // page-view space before any zoom.
            RectF pageSize = readerView.getPageNoZoomSize(docIndex);
            // An empty page size skips mapping, yet the empty list is still cached below.
            if (!pageSize.isEmpty()) {
                float width = pageSize.width();
                float height = pageSize.height();
                for (CPDFTextRange textRange : textRanges) {
                    CPDFTextSelection[] textSelection = textPage.getSelectionsByTextForRange(textRange);
                    if (textSelection == null) {
                        continue;
                    }
                    for (CPDFTextSelection selection : textSelection) {
                        RectF rectF = page.convertRectFromPage(((ReaderView) readerView).isCropMode(), width, height, selection.getRectF());
                        rects.add(rectF);
                    }
                }
            }
        }
        // The result is cached even when empty, as it is with no view attached.
        docTextRangeRects.put(docIndex, rects);
        return rects;
    }

    @Override
    public ArrayList<RectF> getSelectedSelections() {
        // Builds one rectangle, the union of every selection of the current match, so a match
        // split across lines gives a single box; the result is not cached.
        ArrayList<RectF> rects = new ArrayList<RectF>();
        if (readerView != null && document == null) {
            document = readerView.getPDFDocument();
        }
        if (document == null) {
            return rects;
        }
        CPDFPage page = document.pageAtIndex(currentPageIndex);
        if (page == null || !page.isValid()) {
            return rects;
        }
        CPDFTextPage textPage = page.getTextPage(readerView != null && readerView.getEditManager().isEditMode());
        if (textPage == null || !textPage.isValid()) {
            return rects;
        }
        if (readerView != null) {
            RectF pageSize = readerView.getPageNoZoomSize(currentPageIndex);
            if (pageSize.isEmpty()) {
                return rects;
            }
            float width = pageSize.width();
            float height = pageSize.height();
            CPDFTextSelection[] textSelection = textPage.getSelectionsByTextForRange(currentTextRange);
            if (textSelection == null) {
                return rects;
            }
            RectF rect = null;
            for (CPDFTextSelection selection : textSelection) {
                RectF rectF = page.convertRectFromPage(((ReaderView) readerView).isCropMode(), width, height, selection.getRectF());
                if (rect == null) {
                    rect = rectF;
                } else {
                    rect.union(rectF);
                }
            }
            rects.add(rect);
        }
        return rects;
    }

    @Override
    public int getCurrentPageIndex() {
        return currentPageIndex;
    }

    @Override
    public void setSearchConfig(String keyword, int flags) {
        // Clearing both caches makes each page be searched again with the new keyword and mode.
        docTextRanges.clear();
        docTextRangeRects.clear();
        this.keyword = keyword;
        searchMode = flags;
        // Flags 3 give ignoreCase false and matchWhole true; flags 0 give ignoreCase true and
        // matchWhole false.
        boolean isIgnoreCase = (searchMode & 0x01) == 0;
        boolean isWholeWord = (searchMode & 0x02) == 2;
        this.ignoreCase = isIgnoreCase;
        this.matchWhole = isWholeWord;
    }
    
    @Override
    public void setIgnoreCase(boolean ignoreCase) {
        this.ignoreCase = ignoreCase;
        // searchMode is rebuilt from both settings, so case-sensitive plus whole word gives 1 | 2
        // = 3. These setters keep cached results; only setSearchConfig and cancelSearch clear
        // them.
        searchMode = (ignoreCase ? 0 : 1) | (matchWhole ? 2 : 0);
    }

    @Override
    public void setMatchWholeWord(boolean matchWholeWord) {
        this.matchWhole = matchWholeWord;
        searchMode = (ignoreCase ? 0 : 1) | (matchWholeWord ? 2 : 0);
    }

    @Override
    public boolean isIgnoreCase() {
        return ignoreCase;
    }

    @Override
    public boolean isMatchWholeWord() {
        return matchWhole;
    }

    @Override
    public void searchBegin(int docIndex, int textRangeIndex) {
        // The page is set and shown before the index is checked, so an invalid index still moves
        // the view.
        currentPageIndex = docIndex;
        if (readerView != null) {
            readerView.setDisplayPageIndex(currentPageIndex);
        }
        ArrayList<CPDFTextRange> textRanges = searchKeyword(docIndex);
        // An index outside the page's matches clears the view's searching flag and leaves the
        // previous cursor in place.
        if (textRanges.size() == 0 || textRangeIndex < 0 || textRanges.size() <= textRangeIndex) {
            if (readerView != null) {
                readerView.setSearchingKeyword(false);
            }
            return;
        }
        currentTextRangeIndex = textRangeIndex;
        currentTextRange = textRanges.get(textRangeIndex);
        if (readerView != null) {
            readerView.setSearchingKeyword(true);
        }
    }

    @Override
    public ArrayList<CPDFTextRange> searchKeyword(int docIndex) {
        ArrayList<CPDFTextRange> matchTextRanges = docTextRanges.get(docIndex);
        if (matchTextRanges != null) {
            return matchTextRanges;
        }
        if (readerView != null && document == null) {
            document = readerView.getPDFDocument();
        }
        if (document == null) {
            return matchTextRanges;
        }
        matchTextRanges = new ArrayList<CPDFTextRange>();
        CPDFPage page = document.pageAtIndex(docIndex);
        if (page == null || !page.isValid()) {
            return matchTextRanges;
        }
        CPDFTextPage textPage = page.getTextPage();
        if ( textPage == null || !textPage.isValid()) {
            return matchTextRanges;
        }
        // A new core searcher is started on the page with the keyword and searchMode; findNext is
        // drained until null, and the searcher is closed on both the failure and success paths.
        textSearcher = new com.bririzo.core.page.CPDFTextSearcher();
        if (!textSearcher.findStart(textPage, keyword, 0, searchMode)) {
            textSearcher.findClose();
            return matchTextRanges;
        }
        CPDFTextRange textRange;
        while ((textRange = textSearcher.findNext()) != null) {
            matchTextRanges.add(textRange);
        }
        textSearcher.findClose();
        // Only a completed search is cached, empty or not; the early returns above leave the page
        // uncached.
        docTextRanges.put(docIndex, matchTextRanges);
        return matchTextRanges;
    }

    @Override
    public void searchForward() {
        int forwardTextRangeIndex = currentTextRangeIndex + 1;
        ArrayList<CPDFTextRange> forwardDocTextRanges = docTextRanges.get(currentPageIndex);
        // Stepping needs the current page's ranges in the cache, which searchBegin or
        // searchKeyword fills.
        if (forwardDocTextRanges == null) {
            return;
        }
        if (readerView != null && document == null) {
            document = readerView.getPDFDocument();
        }
        if (document == null) {
            return;
        }
        // Past the last match on this page the cursor moves to another page; otherwise it moves
        // one match along on the same page.
        if (forwardTextRangeIndex >= forwardDocTextRanges.size()) {
            // From the last page the search wraps to the first page with matches, which may be the
            // current page again.
            if (currentPageIndex + 1 >= document.getPageCount()) {
                for (int i = 0; i < document.getPageCount(); i++) {
                    ArrayList<CPDFTextRange> textRanges = searchKeyword(i);
                    if (textRanges != null && textRanges.size() != 0) {
                        currentPageIndex = i;
                        currentTextRangeIndex = 0;
                        currentTextRange = textRanges.get(0);
                        // Shows the new page and redraws it and the page before it.
                        if (readerView != null) {
                            ((ReaderView) readerView).setDisplayPageIndex(currentPageIndex);
                            ((ReaderView) readerView).invalidateChild(currentPageIndex - 1);
                            ((ReaderView) readerView).invalidateChild(currentPageIndex);
                        }
                        return;
                    }
                }
            }
            else {
                int pageIndex = currentPageIndex + 1;
                ArrayList<CPDFTextRange> textRanges = searchKeyword(pageIndex);
                // Example with 5 pages and matches on pages 1 and 3, cursor on the last match of
                // page 3: page 4 has none, index 5 wraps to 0, page 0 has none, so page 1 becomes
                // current at match 0. If no page has matches, the method returns with the cursor
                // unchanged.
                while (textRanges == null || textRanges.size() == 0) {
                    pageIndex = pageIndex + 1;
                    if (pageIndex >= document.getPageCount()) {
                        pageIndex = 0;
                        while (true) {
                            if (pageIndex >= document.getPageCount()) {
                                return;
                            }
                            textRanges = searchKeyword(pageIndex);
                            if (textRanges == null || textRanges.size() == 0) {
                                pageIndex = pageIndex + 1;
                                continue;
                            }
                            break;
                        }
                    }
                    else {
                        textRanges = searchKeyword(pageIndex);
                    }
                }
                currentPageIndex = pageIndex;
                currentTextRangeIndex = 0;
                if (textRanges.size() <= currentTextRangeIndex) {
                    return;
                }
                currentTextRange = textRanges.get(currentTextRangeIndex);
                if (readerView != null) {
                    ((ReaderView) readerView).setDisplayPageIndex(currentPageIndex);
                    ((ReaderView) readerView).invalidateChild(currentPageIndex - 1);
                    ((ReaderView) readerView).invalidateChild(currentPageIndex);
                }
            }
            return;
        }
        currentTextRangeIndex = forwardTextRangeIndex;
        if (forwardDocTextRanges.size() <= currentTextRangeIndex) {
            return;
        }
        currentTextRange = forwardDocTextRanges.get(currentTextRangeIndex);
        if (readerView != null) {
            // Within a page the view scrolls only if the page is off screen; the page is redrawn
            // either way.
            if (!((ReaderView) readerView).isPageInScreen(currentPageIndex)) {
                ((ReaderView) readerView).setDisplayPageIndex(currentPageIndex);
            }
            ((ReaderView) readerView).invalidateChild(currentPageIndex);
        }
    }

    @Override
    public void searchBackward() {
        int backwardTextRangeIndex = currentTextRangeIndex - 1;
        ArrayList<CPDFTextRange> backwardDocTextRanges = docTextRanges.get(currentPageIndex);
        // Before the first match on this page the cursor moves to the last match of an earlier
        // page.
        if (backwardTextRangeIndex < 0) {
            // From the first page it wraps to the last match of the last page that has any,
            // scanning from the end.
            if (currentPageIndex - 1 < 0) {
                if (readerView != null && document == null) {
                    document = readerView.getPDFDocument();
                }
                if (document == null) {
                    return;
                }
                for (int i = document.getPageCount() - 1; i >= 0; --i) {
                    ArrayList<CPDFTextRange> textRanges = searchKeyword(i);
                    if (textRanges != null && textRanges.size() != 0) {
                        currentPageIndex = i;
                        currentTextRangeIndex = textRanges.size() - 1;
                        if (textRanges.size() <= currentTextRangeIndex) {
                            return;
                        }
                        currentTextRange = textRanges.get(currentTextRangeIndex);
                        if (readerView != null) {
                            // The view is moved only when the target differs from its page number;
                            // the page after and the new page are redrawn.
                            if (currentPageIndex != readerView.getPageNum()) {
                                ((ReaderView) readerView).setDisplayPageIndex(currentPageIndex);
                            }
                            ((ReaderView) readerView).invalidateChild(currentPageIndex + 1);
                            ((ReaderView) readerView).invalidateChild(currentPageIndex);
                        }
                        return;
                    }
                }
            }
            else {
                int pageIndex = currentPageIndex - 1;
                ArrayList<CPDFTextRange> textRanges = searchKeyword(pageIndex);
                // Unlike searchForward, this scan does not wrap: if no earlier page has matches
                // the method returns and the cursor stays put.
                while (textRanges == null || textRanges.size() == 0) {
                    pageIndex = pageIndex - 1;
                    if (pageIndex < 0) {
                        return;
                    }
                    textRanges = searchKeyword(pageIndex);
                }
                currentPageIndex = pageIndex;
                currentTextRangeIndex = textRanges.size() - 1;
                if (textRanges.size() <= currentTextRangeIndex) {
                    return;
                }
                currentTextRange = textRanges.get(currentTextRangeIndex);
                if (readerView != null) {
                    ((ReaderView) readerView).setDisplayPageIndex(currentPageIndex);
                    ((ReaderView) readerView).invalidateChild(currentPageIndex + 1);
                    ((ReaderView) readerView).invalidateChild(currentPageIndex);
                }
            }
            return;
        }
        // The same-page step needs this page's cached ranges; the page-change branches above do
        // not.
        if (backwardDocTextRanges == null) {
            return;
        }
        currentTextRangeIndex = backwardTextRangeIndex;
        if (backwardDocTextRanges.size() <= currentTextRangeIndex) {
            return;
        }
        currentTextRange = backwardDocTextRanges.get(currentTextRangeIndex);
        if (readerView != null) {
            if (!((ReaderView) readerView).isPageInScreen(currentPageIndex)) {
                ((ReaderView) readerView).setDisplayPageIndex(currentPageIndex);
            }
            ((ReaderView) readerView).invalidateChild(currentPageIndex);
        }
    }

    @Override
    public void cancelSearch() {
        // Closes the last core searcher and empties both caches; the cursor fields keep their
        // values.
        if (textSearcher != null){
            textSearcher.findClose();
        }
        docTextRanges.clear();
        docTextRangeRects.clear();
        if (readerView != null) {
            // Clears the view's searching flag and redraws the whole view.
            readerView.setSearchingKeyword(false);
            ((View) readerView).invalidate();
        }
    }
}
