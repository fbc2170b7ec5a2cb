package com.bririzo.core.page;

import java.util.List;

/**
 * Stand-in for the absent PDF core engine: finds a keyword in a {@link CPDFTextPage}. Flags: bit
 * 0 matches case, bit 1 matches whole words only.
 */
public class CPDFTextSearcher {
    private List<CPDFTextRange> matches;
    private int next;

    /** Finds the matches from char startIndex on; false when there is none. */
    public boolean findStart(CPDFTextPage textPage, String keyword, int startIndex, int flags) {
        matches = textPage.find(keyword, startIndex, (flags & 1) != 0, (flags & 2) != 0);
        next = 0;
        return !matches.isEmpty();
    }

    /** The next match, or null past the last. */
    public CPDFTextRange findNext() {
        return matches == null || next >= matches.size() ? null : matches.get(next++);
    }

    public void findClose() {
        matches = null;
    }
}
