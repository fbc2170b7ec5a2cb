package com.bririzo.core.page;

/**
 * Stand-in for the absent PDF core engine: a run of characters of a {@link CPDFTextPage}.
 */
public class CPDFTextRange {
    public int location;
    public int length;

    public CPDFTextRange(int location, int length) {
        this.location = location;
        this.length = length;
    }
}
