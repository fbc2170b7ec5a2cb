// Stand-in for the absent PDF core engine: annotations are plain Java objects held by CPDFPage, not the real engine.
package com.bririzo.core.annotation;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

public class CPDFSquareAnnotation extends CPDFShapeAnnotation {

    @Override
    public Type getType() {
        return Type.SQUARE;
    }

    @Override
    protected void drawAppearance(Graphics2D g, AffineTransform toPixels, int w, int h, AppearanceType appearanceType) {
        float in = inset(toPixels);
        paint(g, new Rectangle2D.Float(in, in, w - 2 * in, h - 2 * in), toPixels, true);
    }
}
