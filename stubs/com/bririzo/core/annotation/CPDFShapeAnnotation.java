// Stand-in for the absent PDF core engine: annotations are plain Java objects held by CPDFPage, not the real engine.
package com.bririzo.core.annotation;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;

/** What lines, squares and circles share: border and fill colours, border style and effect. */
abstract class CPDFShapeAnnotation extends CPDFAnnotation {

    private int borderColor = 0xFF000000;
    private int borderAlpha = 255;
    private int fillColor = 0;
    private int fillAlpha = 0;
    private CPDFBorderStyle borderStyle = new CPDFBorderStyle();
    private CPDFBorderEffectType effectType = CPDFBorderEffectType.CPDFBorderEffectTypeSolid;
    private BorderEffectIntensity effectIntensity = BorderEffectIntensity.INTENSITY_ZERO;

    public int getBorderColor() {
        return borderColor;
    }

    public boolean setBorderColor(int borderColor) {
        if (willSet(borderColor != this.borderColor)) {
            this.borderColor = borderColor;
        }
        return valid;
    }

    public int getBorderAlpha() {
        return borderAlpha;
    }

    public boolean setBorderAlpha(int borderAlpha) {
        if (willSet(borderAlpha != this.borderAlpha)) {
            this.borderAlpha = borderAlpha;
        }
        return valid;
    }

    public int getFillColor() {
        return fillColor;
    }

    public boolean setFillColor(int fillColor) {
        if (willSet(fillColor != this.fillColor)) {
            this.fillColor = fillColor;
        }
        return valid;
    }

    public int getFillAlpha() {
        return fillAlpha;
    }

    public boolean setFillAlpha(int fillAlpha) {
        if (willSet(fillAlpha != this.fillAlpha)) {
            this.fillAlpha = fillAlpha;
        }
        return valid;
    }

    public CPDFBorderStyle getBorderStyle() {
        return borderStyle.copy();
    }

    public boolean setBorderStyle(CPDFBorderStyle borderStyle) {
        if (borderStyle == null || !willSet(!borderStyle.equals(this.borderStyle))) {
            return false;
        }
        this.borderStyle = borderStyle.copy();
        return true;
    }

    public boolean setBordEffectType(CPDFBorderEffectType effectType) {
        if (willSet(effectType != this.effectType)) {
            this.effectType = effectType;
        }
        return valid;
    }

    public boolean setBordEffectIntensity(BorderEffectIntensity effectIntensity) {
        if (willSet(effectIntensity != this.effectIntensity)) {
            this.effectIntensity = effectIntensity;
        }
        return valid;
    }

    /** Fills then strokes the shape (given in pixels) with the border style. */
    protected void paint(Graphics2D g, Shape shape, AffineTransform toPixels, boolean fill) {
        float scale = (float) Math.abs(toPixels.getScaleX());
        if (fill) {
            g.setColor(awtColor(fillColor, fillAlpha));
            g.fill(shape);
        }
        g.setColor(awtColor(borderColor, borderAlpha));
        float[] dash = borderStyle.isDashed() ? borderStyle.getDashArr() : null;
        if (dash != null) {
            for (int i = 0; i < dash.length; i++) {
                dash[i] = Math.max(dash[i] * scale, 0.5f);
            }
        }
        g.setStroke(stroke(borderStyle.getBorderWidth() * scale, dash));
        g.draw(shape);
    }

    /** Border width in pixels, to inset the shape so the stroke stays inside the bitmap. */
    protected float inset(AffineTransform toPixels) {
        return (float) (borderStyle.getBorderWidth() * Math.abs(toPixels.getScaleX()) / 2);
    }
}
