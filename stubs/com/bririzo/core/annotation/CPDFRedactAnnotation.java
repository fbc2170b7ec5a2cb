// Stand-in for the absent PDF core engine: annotations are plain Java objects held by CPDFPage, not the real engine.
package com.bririzo.core.annotation;

import android.graphics.PointF;
import android.graphics.RectF;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.Arrays;

/**
 * An area or text marked for redaction. Drawn outlined (Normal) or filled as it will look once
 * applied (Rollover).
 */
public class CPDFRedactAnnotation extends CPDFAnnotation {

    int fillColor = 0xFF000000;
    int outlineColor = 0xFFFF0000;
    private CPDFTextAttribute textDa;
    private RectF[] quadRects;

    @Override
    public Type getType() {
        return Type.REDACT;
    }

    public boolean setFillColor(int fillColor) {
        if (willSet(fillColor != this.fillColor)) {
            this.fillColor = fillColor;
        }
        return valid;
    }

    public boolean setOutlineColor(int outlineColor) {
        if (willSet(outlineColor != this.outlineColor)) {
            this.outlineColor = outlineColor;
        }
        return valid;
    }

    public boolean setTextDa(CPDFTextAttribute textDa) {
        if (textDa == null || !willSet(!textDa.equals(this.textDa))) {
            return false;
        }
        this.textDa = textDa.clone();
        return true;
    }

    /** Text shown over the area once applied: nothing sets one in the stand-in. */
    public String getOverLayText() {
        return null;
    }

    /** One rect per text line, or null for an area redaction. */
    public RectF[] getQuadRects() {
        if (quadRects == null) {
            return null;
        }
        RectF[] out = new RectF[quadRects.length];
        for (int i = 0; i < out.length; i++) {
            out[i] = new RectF(quadRects[i]);
        }
        return out;
    }

    public boolean setQuadRects(RectF[] quadRects) {
        if (quadRects == null || quadRects.length == 0 || !willSet(!Arrays.equals(quadRects, this.quadRects))) {
            return false;
        }
        this.quadRects = new RectF[quadRects.length];
        for (int i = 0; i < quadRects.length; i++) {
            this.quadRects[i] = new RectF(quadRects[i]);
        }
        return true;
    }

    public boolean setQuadPoints(PointF[] quadPoints) {
        RectF[] rects = CPDFMarkupAnnotation.quadRects(quadPoints);
        return rects != null && quadPoints.length % 4 == 0 && setQuadRects(rects);
    }

    @Override
    protected void drawAppearance(Graphics2D g, AffineTransform toPixels, int w, int h, AppearanceType appearanceType) {
        RectF[] rects = quadRects == null ? new RectF[]{rect} : quadRects;
        float scale = (float) Math.abs(toPixels.getScaleX());
        for (RectF q : rects) {
            Shape px = toPixels.createTransformedShape(new Rectangle2D.Float(Math.min(q.left, q.right),
                    Math.min(q.top, q.bottom), Math.abs(q.width()), Math.abs(q.height())));
            if (appearanceType == AppearanceType.Rollover) {
                g.setColor(awtColor(fillColor, 255));
                g.fill(px);
            } else {
                g.setColor(awtColor(outlineColor, 255));
                g.setStroke(stroke(Math.max(1, scale), null));
                g.draw(px);
            }
        }
    }
}
