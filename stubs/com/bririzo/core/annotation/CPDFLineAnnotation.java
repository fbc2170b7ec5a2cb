// Stand-in for the absent PDF core engine: annotations are plain Java objects held by CPDFPage, not the real engine.
package com.bririzo.core.annotation;

import android.graphics.PointF;
import android.graphics.RectF;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.util.Objects;

/** A straight line between two page points, with head and tail endings. */
public class CPDFLineAnnotation extends CPDFShapeAnnotation {

    public enum LineType {
        LINETYPE_NONE(0), LINETYPE_ARROW(1), LINETYPE_CLOSEDARROW(2), LINETYPE_SQUARE(3), LINETYPE_CIRCLE(4),
        LINETYPE_DIAMOND(5), LINETYPE_BUTT(6), LINETYPE_ROPENARROW(7), LINETYPE_RCLOSEDARROW(8), LINETYPE_SLASH(9);

        public final int id;

        LineType(int id) {
            this.id = id;
        }

        public static LineType valueOf(int id) {
            for (LineType v : values()) {
                if (v.id == id) {
                    return v;
                }
            }
            return LINETYPE_NONE;
        }
    }

    private PointF start;
    private PointF end;
    private LineType headType = LineType.LINETYPE_NONE;
    private LineType tailType = LineType.LINETYPE_NONE;

    @Override
    public Type getType() {
        return Type.LINE;
    }

    /** Start and end point, or null before they are set. */
    public PointF[] getLinePoints() {
        return start == null ? null : copy(new PointF[]{start, end});
    }

    public boolean setLinePoints(PointF start, PointF end) {
        if (start == null || end == null || !willSet(!start.equals(this.start) || !end.equals(this.end))) {
            return false;
        }
        this.start = new PointF(start.x, start.y);
        this.end = new PointF(end.x, end.y);
        return true;
    }

    public LineType getLineHeadType() {
        return headType;
    }

    public LineType getLineTailType() {
        return tailType;
    }

    public boolean setLineType(LineType headType, LineType tailType) {
        if (willSet(!Objects.equals(headType, this.headType) || !Objects.equals(tailType, this.tailType))) {
            this.headType = headType;
            this.tailType = tailType;
        }
        return valid;
    }

    /** Moves and scales the line along with the rect. */
    @Override
    public boolean setRect(RectF rect) {
        RectF old = this.rect;
        if (!super.setRect(rect)) {
            return false;
        }
        if (start != null) {
            PointF[] moved = mapPoints(new PointF[]{start, end}, old, this.rect);
            start = moved[0];
            end = moved[1];
        }
        return true;
    }

    @Override
    protected void drawAppearance(Graphics2D g, AffineTransform toPixels, int w, int h, AppearanceType appearanceType) {
        if (start != null) {
            paint(g, toPixels.createTransformedShape(new Line2D.Float(start.x, start.y, end.x, end.y)), toPixels, false);
        }
    }
}
