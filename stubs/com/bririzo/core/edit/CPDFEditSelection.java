// Stand-in for the absent PDF core engine: content editing done on the page content with Apache PDFBox.
package com.bririzo.core.edit;

import android.graphics.PointF;
import android.graphics.RectF;

/** The selected part of one line of a text area, from begin place to end place (page space). */
public class CPDFEditSelection {

    private final RectF rect;
    private final CPDFEditCharPlace begin;
    private final CPDFEditCharPlace end;

    CPDFEditSelection(RectF rect, CPDFEditCharPlace begin, CPDFEditCharPlace end) {
        this.rect = rect;
        this.begin = begin;
        this.end = end;
    }

    /** Top greater than bottom. */
    public RectF getRectF() {
        return new RectF(rect);
    }

    /** Upper left, upper right, lower left, lower right. */
    public PointF[] getQuadPoints() {
        return new PointF[]{new PointF(rect.left, rect.top), new PointF(rect.right, rect.top),
                new PointF(rect.left, rect.bottom), new PointF(rect.right, rect.bottom)};
    }

    public CPDFEditCharPlace getBeginPlace() {
        return begin;
    }

    public CPDFEditCharPlace getEndPlace() {
        return end;
    }
}
