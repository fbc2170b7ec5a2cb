// Stand-in for the absent PDF core engine: annotations are plain Java objects held by CPDFPage, not the real engine.
package com.bririzo.core.annotation;

/** Text alignment of a text field; ALIGNMENT_LEFT and LEFT are the same alignment. */
public enum CPDFTextAlignment {
    LEFT(0), CENTER(1), RIGHT(2), ALIGNMENT_LEFT(0);

    public final int id;

    CPDFTextAlignment(int id) {
        this.id = id;
    }

    public static CPDFTextAlignment valueOf(int id) {
        for (CPDFTextAlignment v : values()) {
            if (v.id == id) {
                return v;
            }
        }
        return LEFT;
    }
}
