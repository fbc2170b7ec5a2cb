package com.bririzo.ui.textsearch;

import android.graphics.RectF;

import com.bririzo.core.page.CPDFTextRange;

import java.util.ArrayList;

/**
 * Keyword search over a document's pages, with a current match that can be moved forward and
 * backward. Rectangles are in the unzoomed page view's coordinates.
 */
public interface ITextSearcher {
    /**
     * @return The rectangles of every match on the page.
     */
    ArrayList<RectF> getSelections(int page);

    /**
     * @return The bounds of the current match.
     */
    ArrayList<RectF> getSelectedSelections();

    int getCurrentPageIndex();

    /**
     * @param flags Bit 0 set means case-sensitive, bit 1 set means whole word.
     */
    void setSearchConfig(String keyword, int flags);

    void setIgnoreCase(boolean ignoreCase);

    void setMatchWholeWord(boolean matchWholeWord);

    boolean isIgnoreCase();

    boolean isMatchWholeWord();

    /**
     * Makes match rangeIndex on the page the current match.
     */
    void searchBegin(int page, int rangeIndex);

    ArrayList<CPDFTextRange> searchKeyword(int page);

    void searchForward();

    void searchBackward();

    void cancelSearch();
}
