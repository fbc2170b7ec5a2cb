// Stand-in for the absent PDF core engine: annotations are plain Java objects held by CPDFPage, not the real engine.
package com.bririzo.core.annotation;

public class CPDFUnderlineAnnotation extends CPDFMarkupAnnotation {

    @Override
    public Type getType() {
        return Type.UNDERLINE;
    }
}
