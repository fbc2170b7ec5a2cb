package com.bririzo.ui.edit;

import android.content.Context;
import android.util.SparseArray;

import com.bririzo.core.edit.CPDFEditFindSelection;
import com.bririzo.ui.reader.CPDFReaderView;

import java.util.ArrayList;

/**
 * The state of find and replace over the text areas of content-edit mode, which the pages draw:
 * hits per page index, with one current hit, and replaced text per page. Nothing in the library
 * starts a find or a replace.
 */
public class CPDFEditTextSearchReplace {
    private Context context;
    private CPDFReaderView readerView;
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
     * @return The replaced text, per page index.
     */
    public SparseArray<ArrayList<CPDFEditFindSelection>> getAllReplaceSelections() {
        return allReplaceSelections;
    }
}
