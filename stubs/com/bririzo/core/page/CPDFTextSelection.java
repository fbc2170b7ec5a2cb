package com.bririzo.core.page;

import android.graphics.PointF;
import android.graphics.RectF;

/**
 * Stand-in for the absent PDF core engine: the characters of one text line in a range, with their
 * box and quad points in page space (top greater than bottom). Each quad is upper-left,
 * upper-right, lower-left, lower-right.
 */
public class CPDFTextSelection {
    private final RectF rect;
    private final CPDFTextRange textRange;
    private PointF[] quadPoints;

    public CPDFTextSelection(RectF rect, CPDFTextRange textRange) {
        this.rect = rect;
        this.textRange = textRange;
        this.quadPoints = new PointF[]{new PointF(rect.left, rect.top), new PointF(rect.right, rect.top),
                new PointF(rect.left, rect.bottom), new PointF(rect.right, rect.bottom)};
    }

    public boolean isValid() {
        return textRange != null && textRange.length > 0;
    }

    public RectF getRectF() {
        return new RectF(rect);
    }

    public CPDFTextRange getTextRange() {
        return textRange;
    }

    public PointF[] getQuadPoints() {
        return quadPoints;
    }

    public void setQuadPoints(PointF[] quadPoints) {
        this.quadPoints = quadPoints;
    }

    /** Bounds of the quad points, top greater than bottom. */
    public RectF getQuadBounds() {
        float left = Float.MAX_VALUE, bottom = Float.MAX_VALUE, right = -Float.MAX_VALUE, top = -Float.MAX_VALUE;
        for (PointF p : quadPoints) {
            left = Math.min(left, p.x);
            right = Math.max(right, p.x);
            bottom = Math.min(bottom, p.y);
            top = Math.max(top, p.y);
        }
        return new RectF(left, top, right, bottom);
    }
}
