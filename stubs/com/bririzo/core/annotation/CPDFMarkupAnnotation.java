// Stand-in for the absent PDF core engine: annotations are plain Java objects held by CPDFPage, not the real engine.
package com.bririzo.core.annotation;

import android.graphics.PointF;
import android.graphics.RectF;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.util.Arrays;
import java.util.Objects;

/** Text markup (highlight, underline, strikeout, squiggly): quads over text plus the marked text. */
public class CPDFMarkupAnnotation extends CPDFAnnotation {

    private PointF[] quadPoints;
    private String markedText;

    public String getMarkedText() {
        return markedText;
    }

    public boolean setMarkedText(String markedText) {
        if (willSet(!Objects.equals(markedText, this.markedText))) {
            this.markedText = markedText;
        }
        return valid;
    }

    public PointF[] getQuadPoints() {
        return copy(quadPoints);
    }

    /** Four points per quad, page space. */
    public boolean setQuadPoints(PointF[] quadPoints) {
        if (quadPoints == null || quadPoints.length == 0 || quadPoints.length % 4 != 0
                || !willSet(!Arrays.equals(quadPoints, this.quadPoints))) {
            return false;
        }
        this.quadPoints = copy(quadPoints);
        return true;
    }

    /** The bounds of each quad, or null without quads. */
    public RectF[] getQuadRects() {
        return quadRects(quadPoints);
    }

    static RectF[] quadRects(PointF[] points) {
        if (points == null || points.length < 4) {
            return null;
        }
        RectF[] rects = new RectF[points.length / 4];
        for (int i = 0; i < rects.length; i++) {
            float l = Float.MAX_VALUE, r = -Float.MAX_VALUE, b = Float.MAX_VALUE, t = -Float.MAX_VALUE;
            for (int k = 4 * i; k < 4 * i + 4; k++) {
                l = Math.min(l, points[k].x);
                r = Math.max(r, points[k].x);
                b = Math.min(b, points[k].y);
                t = Math.max(t, points[k].y);
            }
            rects[i] = pageRect(l, b, r, t);
        }
        return rects;
    }

    @Override
    protected void drawAppearance(Graphics2D g, AffineTransform toPixels, int w, int h, AppearanceType appearanceType) {
        RectF[] rects = getQuadRects();
        if (rects == null) {
            rects = new RectF[]{rect};
        }
        g.setColor(awtColor(color, alpha));
        for (RectF q : rects) {
            Rectangle2D px = toPixels.createTransformedShape(new Rectangle2D.Float(Math.min(q.left, q.right),
                    Math.min(q.top, q.bottom), Math.abs(q.width()), Math.abs(q.height()))).getBounds2D();
            float lw = (float) Math.max(1, px.getHeight() / 12);
            g.setStroke(stroke(lw, null));
            double bottom = px.getMaxY() - lw;
            switch (getType()) {
                case UNDERLINE:
                    g.draw(new Line2D.Double(px.getMinX(), bottom, px.getMaxX(), bottom));
                    break;
                case STRIKEOUT:
                    g.draw(new Line2D.Double(px.getMinX(), px.getCenterY(), px.getMaxX(), px.getCenterY()));
                    break;
                case SQUIGGLY:
                    GeneralPath wave = new GeneralPath();
                    wave.moveTo(px.getMinX(), bottom);
                    for (int i = 1; px.getMinX() + i * 2 * lw <= px.getMaxX(); i++) {
                        wave.lineTo(px.getMinX() + i * 2 * lw, bottom - (i % 2) * 2 * lw);
                    }
                    g.draw(wave);
                    break;
                default:
                    g.fill(px);
                    break;
            }
        }
    }
}
