// Stand-in for the absent PDF core engine: annotations are plain Java objects held by CPDFPage, not the real engine.
package com.bririzo.core.annotation;

import android.graphics.PointF;
import android.graphics.RectF;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.util.Arrays;

/** Freehand strokes: one point array per stroke, page space. */
public class CPDFInkAnnotation extends CPDFAnnotation {

    private PointF[][] inkPath;
    private float borderWidth = 1f;

    @Override
    public Type getType() {
        return Type.INK;
    }

    public float getBorderWidth() {
        return borderWidth;
    }

    public boolean setBorderWidth(float borderWidth) {
        if (willSet(borderWidth != this.borderWidth)) {
            this.borderWidth = borderWidth;
        }
        return valid;
    }

    public PointF[][] getInkPath() {
        if (inkPath == null) {
            return null;
        }
        PointF[][] out = new PointF[inkPath.length][];
        for (int i = 0; i < inkPath.length; i++) {
            out[i] = copy(inkPath[i]);
        }
        return out;
    }

    public boolean setInkPath(PointF[][] inkPath) {
        if (inkPath == null || !willSet(!Arrays.deepEquals(inkPath, this.inkPath))) {
            return false;
        }
        this.inkPath = new PointF[inkPath.length][];
        for (int i = 0; i < inkPath.length; i++) {
            this.inkPath[i] = copy(inkPath[i]);
        }
        return true;
    }

    /** Moves and scales the strokes along with the rect. */
    @Override
    public boolean setRect(RectF rect) {
        RectF old = this.rect;
        if (!super.setRect(rect)) {
            return false;
        }
        if (inkPath != null) {
            PointF[][] moved = new PointF[inkPath.length][];
            for (int i = 0; i < inkPath.length; i++) {
                moved[i] = mapPoints(inkPath[i], old, this.rect);
            }
            inkPath = moved;
        }
        return true;
    }

    /** Sets the rect and leaves the strokes where they are. */
    public boolean setRect2(RectF rect) {
        return super.setRect(rect);
    }

    @Override
    protected void drawAppearance(Graphics2D g, AffineTransform toPixels, int w, int h, AppearanceType appearanceType) {
        if (inkPath == null) {
            return;
        }
        g.setColor(awtColor(color, alpha));
        g.setStroke(stroke((float) (borderWidth * Math.abs(toPixels.getScaleX())), null));
        for (PointF[] stroke : inkPath) {
            if (stroke == null || stroke.length == 0) {
                continue;
            }
            GeneralPath path = new GeneralPath();
            path.moveTo(stroke[0].x, stroke[0].y);
            for (int i = 1; i < stroke.length; i++) {
                path.lineTo(stroke[i].x, stroke[i].y);
            }
            if (stroke.length == 1) {
                path.lineTo(stroke[0].x, stroke[0].y);
            }
            g.draw(toPixels.createTransformedShape(path));
        }
    }
}
