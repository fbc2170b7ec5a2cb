// Stand-in for the absent PDF core engine: annotations are plain Java objects held by CPDFPage, not the real engine.
package com.bririzo.core.annotation;

/** A 3D model: the stand-in shows nothing of it. */
public class CPDF3DAnnotation extends CPDFAnnotation {

    @Override
    public Type getType() {
        return Type.THREED;
    }
}
