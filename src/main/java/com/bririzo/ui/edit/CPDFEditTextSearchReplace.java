package com.bririzo.ui.edit;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseArray;

import com.bririzo.core.document.CPDFDocument;
import com.bririzo.core.edit.CPDFEditFindSelection;
import com.bririzo.core.edit.CPDFEditPage;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.ui.reader.CPDFPageView;
import com.bririzo.ui.reader.CPDFReaderView;

import java.util.ArrayList;
import java.util.List;

/**
 * Find and replace over the text areas of content-edit mode. Hits are kept per page index, with
 * one current hit; replaced text is kept per page too, so the pages can mark it.
 */
public class CPDFEditTextSearchReplace {
    private Context context;
    private CPDFReaderView readerView;
    private String keyword;
    private int flags;
    private int currentPageIndex;
    private int currentSelectionIndex;
    private boolean selectCurrent;
    /**
     * Only pages with at least one hit have an entry.
     */
    private SparseArray<ArrayList<CPDFEditFindSelection>> currentSearchResult = new SparseArray<>();
    private SparseArray<ArrayList<CPDFEditFindSelection>> allReplaceSelections = new SparseArray<>();

    public CPDFEditTextSearchReplace(Context context, CPDFReaderView readerView) {
        this.context = context;
        this.readerView = readerView;
    }

    public int getCurrentPageIndex() {
        return currentPageIndex;
    }

    /**
     * @return Index of the current hit in the current page's list.
     */
    public int getCurrentSelectionIndex() {
        return currentSelectionIndex;
    }

    /**
     * @return true while there is a current hit.
     */
    public boolean isSelectCurrent() {
        return selectCurrent;
    }

    public SparseArray<ArrayList<CPDFEditFindSelection>> getCurrentSearchResult() {
        return currentSearchResult;
    }

    /**
     * @return The text put in by replace and replaceAll, per page index.
     */
    public SparseArray<ArrayList<CPDFEditFindSelection>> getAllReplaceSelections() {
        return allReplaceSelections;
    }

    /**
     * Finds keyword in every page and makes the first hit on or after the displayed page the
     * current one.
     *
     * @param flags Bit 0 set means case-sensitive, bit 1 set means whole word.
     * @return The number of hits.
     */
    public int search(String keyword, int flags) {
        clear();
        this.keyword = keyword;
        this.flags = flags;
        CPDFDocument document = readerView.getPDFDocument();
        if (document == null || TextUtils.isEmpty(keyword)) {
            return 0;
        }
        int count = 0;
        for (int i = 0; i < document.getPageCount(); i++) {
            count += findOnPage(i);
        }
        if (count > 0) {
            int pageNum = readerView.getPageNum();
            moveTo(currentSearchResult.get(pageNum) != null ? pageNum : pageWithHits(pageNum, true), 0);
        }
        return count;
    }

    /**
     * Moves to the next hit, going on to the next page with hits and from the last back to the
     * first.
     */
    public boolean next() {
        if (currentSearchResult.size() == 0) {
            return false;
        }
        ArrayList<CPDFEditFindSelection> hits = currentSearchResult.get(currentPageIndex);
        if (hits != null && currentSelectionIndex + 1 < hits.size()) {
            moveTo(currentPageIndex, currentSelectionIndex + 1);
        } else {
            moveTo(pageWithHits(currentPageIndex, true), 0);
        }
        return true;
    }

    /**
     * Moves to the previous hit, going back to the previous page with hits and from the first to
     * the last.
     */
    public boolean previous() {
        if (currentSearchResult.size() == 0) {
            return false;
        }
        if (currentSearchResult.get(currentPageIndex) != null && currentSelectionIndex > 0) {
            moveTo(currentPageIndex, currentSelectionIndex - 1);
        } else {
            int page = pageWithHits(currentPageIndex, false);
            moveTo(page, currentSearchResult.get(page).size() - 1);
        }
        return true;
    }

    /**
     * Replaces the current hit with text, then searches its page again and makes the hit that
     * followed it the current one.
     */
    public boolean replace(String text) {
        if (!selectCurrent) {
            return false;
        }
        int page = currentPageIndex;
        int index = currentSelectionIndex;
        ArrayList<CPDFEditFindSelection> hits = currentSearchResult.get(page);
        CPDFEditPage editPage = getEditPage(page);
        if (hits == null || index >= hits.size() || editPage == null || !replaceHit(page, editPage, hits.get(index), text)) {
            return false;
        }
        findOnPage(page);
        hits = currentSearchResult.get(page);
        if (hits != null && index < hits.size()) {
            moveTo(page, index);
        } else if (currentSearchResult.size() > 0) {
            moveTo(pageWithHits(page, true), 0);
        } else {
            selectCurrent = false;
            readerView.invalidateChild(page);
        }
        return true;
    }

    /**
     * Replaces every hit with text.
     *
     * @return The number of hits replaced.
     */
    public int replaceAll(String text) {
        int count = 0;
        for (int i = 0; i < currentSearchResult.size(); i++) {
            int page = currentSearchResult.keyAt(i);
            CPDFEditPage editPage = getEditPage(page);
            if (editPage == null) {
                continue;
            }
            ArrayList<CPDFEditFindSelection> hits = currentSearchResult.valueAt(i);
            // From the last hit back, so the places of the hits before it stay valid.
            for (int j = hits.size() - 1; j >= 0; j--) {
                if (replaceHit(page, editPage, hits.get(j), text)) {
                    count++;
                }
            }
            readerView.invalidateChild(page);
        }
        currentSearchResult.clear();
        selectCurrent = false;
        return count;
    }

    /**
     * Drops the hits and the replaced-text marks.
     */
    public void clear() {
        currentSearchResult.clear();
        allReplaceSelections.clear();
        currentPageIndex = 0;
        currentSelectionIndex = 0;
        selectCurrent = false;
        readerView.invalidateAllChildren();
    }

    private boolean replaceHit(int page, CPDFEditPage editPage, CPDFEditFindSelection hit, String text) {
        CPDFEditFindSelection replaced = editPage.replaceText(hit, text);
        if (replaced == null) {
            return false;
        }
        ArrayList<CPDFEditFindSelection> list = allReplaceSelections.get(page);
        if (list == null) {
            list = new ArrayList<>();
            allReplaceSelections.put(page, list);
        }
        list.add(replaced);
        CPDFPageView pageView = (CPDFPageView) readerView.getChild(page);
        if (pageView != null) {
            pageView.updateEditFrame(hit.getTextArea());
        }
        return true;
    }

    /**
     * @return The number of hits on the page, whose entry is replaced.
     */
    private int findOnPage(int page) {
        currentSearchResult.remove(page);
        CPDFEditPage editPage = getEditPage(page);
        if (editPage == null) {
            return 0;
        }
        List<CPDFEditFindSelection> hits = editPage.findText(keyword, flags);
        if (hits == null || hits.isEmpty()) {
            return 0;
        }
        currentSearchResult.put(page, new ArrayList<>(hits));
        return hits.size();
    }

    private CPDFEditPage getEditPage(int page) {
        CPDFDocument document = readerView.getPDFDocument();
        CPDFPage pdfPage = document == null ? null : document.pageAtIndex(page);
        if (pdfPage == null || !pdfPage.isValid()) {
            return null;
        }
        CPDFEditPage editPage = pdfPage.getEditPage(false);
        return editPage != null && editPage.isValid() ? editPage : null;
    }

    /**
     * The nearest page after (or before) page that has hits, wrapping around; needs at least one.
     */
    private int pageWithHits(int page, boolean forward) {
        int size = currentSearchResult.size();
        for (int i = 0; i < size; i++) {
            int key = currentSearchResult.keyAt(forward ? i : size - 1 - i);
            if (forward ? key > page : key < page) {
                return key;
            }
        }
        return currentSearchResult.keyAt(forward ? 0 : size - 1);
    }

    private void moveTo(int page, int index) {
        int oldPage = currentPageIndex;
        currentPageIndex = page;
        currentSelectionIndex = index;
        selectCurrent = true;
        if (!readerView.isPageInScreen(page)) {
            readerView.setDisplayPageIndex(page);
        }
        readerView.invalidateChild(oldPage);
        readerView.invalidateChild(page);
    }
}
