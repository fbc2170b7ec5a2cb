package com.bririzo.ui.reader;

import java.util.ArrayList;
import java.util.List;

/**
 * Two-page spread model.
 *
 * A spread pairs two consecutive pages side by side.
 *
 * <ul>
 *   <li><b>Normal (book):</b> spread {@code i} = pages {@code [2i, 2i+1]}</li>
 *   <li><b>Cover:</b> spread 0 = page 0 alone; spread {@code i≥1} = pages {@code [2i-1, 2i]}</li>
 * </ul>
 */
final class PageSpread {

    /** Left page index (always present). */
    final int leftIndex;

    /** Right page index, or {@code -1} when this is a single-page spread (odd pageCount, last). */
    final int rightIndex;

    private PageSpread(int leftIndex, int rightIndex) {
        this.leftIndex = leftIndex;
        this.rightIndex = rightIndex;
    }

    boolean hasRightPage() {
        return rightIndex != -1;
    }

    /**
     * True when no page follows this spread. For pageCount 5, left 4 gives 6 >= 5, while left 2
     * gives 4 < 5.
     */
    boolean isLastSpread(int pageCount) {
        return leftIndex + 2 >= pageCount;
    }

    // ---- factories / mapping ----

    /**
     * Build all spreads for the given document.
     */
    static List buildSpreads(int pageCount, boolean isCover) {
        // In cover mode the list starts at [1, 2] and page 0 has no entry. An odd tail gets
        // rightIndex -1, e.g. 5 pages in normal mode give [0,1], [2,3], [4,-1].
        ArrayList out = new ArrayList<>();
        int i = isCover ? 1 : 0;
        while (i < pageCount) {
            int right = i + 1;
            out.add(new PageSpread(i, right >= pageCount ? -1 : right));
            i += 2;
        }
        return out;
    }

    /**
     * Map a 0-based page index to the leftmost page index of the spread containing it.
     * Non-positive indices are returned unchanged.
     */
    static int pageToSpread(int pageIndex, boolean isCover) {
        if (pageIndex <= 0) {
            return pageIndex;
        }
        // This returns a page index, not a spread index. Example: in cover mode, page 4 gives
        // spread (4+1)/2 = 2, which starts at page 3.
        return spreadToPage(isCover ? (pageIndex + 1) / 2 : pageIndex / 2, isCover);
    }

    /**
     * Map a 0-based spread index to the leftmost page index of that spread.
     */
    static int spreadToPage(int spreadIndex, boolean isCover) {
        if (isCover) {
            return spreadIndex == 0 ? 0 : 2 * spreadIndex - 1;
        }
        return 2 * spreadIndex;
    }

    /**
     * Number of spreads for the given page count.
     */
    static int spreadCount(int pageCount, boolean isCover) {
        if (pageCount <= 0) {
            return 0;
        }
        if (isCover) {
            // The cover page is its own spread. 5 pages give 0 | 1,2 | 3,4 = 5/2+1 = 3, and 4
            // pages give 0 | 1,2 | 3 = 3.
            return pageCount / 2 + 1;
        }
        return (pageCount + 1) / 2;
    }
}
