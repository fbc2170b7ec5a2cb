// Stand-in for the absent PDF core engine: annotations are plain Java objects held by CPDFPage, not the real engine.
package com.bririzo.core.annotation;

/** A note: its content is shown by the library; the appearance is a box in its colour. */
public class CPDFTextAnnotation extends CPDFAnnotation {

    @Override
    public Type getType() {
        return Type.TEXT;
    }
}
