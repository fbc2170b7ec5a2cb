package com.bririzo.core.document;

/**
 * Stand-in for the absent PDF core engine: the page a go-to action leads to.
 */
public class CPDFDestination {
    private final int pageIndex;

    public CPDFDestination(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public int getPageIndex() {
        return pageIndex;
    }
}
