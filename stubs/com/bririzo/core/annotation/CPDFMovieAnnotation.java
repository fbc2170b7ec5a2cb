// Stand-in for the absent PDF core engine: annotations are plain Java objects held by CPDFPage, not the real engine.
package com.bririzo.core.annotation;

/** A movie: the stand-in plays nothing. */
public class CPDFMovieAnnotation extends CPDFAnnotation {

    @Override
    public Type getType() {
        return Type.MOVIE;
    }
}
