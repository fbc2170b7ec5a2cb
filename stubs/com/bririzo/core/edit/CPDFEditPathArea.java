// Stand-in for the absent PDF core engine: content editing done on the page content with Apache PDFBox.
package com.bririzo.core.edit;

import android.graphics.RectF;

import org.apache.pdfbox.util.Matrix;

/**
 * A painted path of the page: the content operators first to last that build and paint it. Moving
 * or resizing it transforms those operators in place.
 */
public class CPDFEditPathArea extends CPDFEditArea {

    final int first;
    final int last;
    /** The transform in force at the painting operator. */
    final Matrix ctm;
    /** The frame as read from the page. */
    final RectF frame0;
    private RectF frame;

    CPDFEditPathArea(CPDFEditPage page, RectF frame, Matrix ctm, int first, int last) {
        super(page);
        this.frame0 = frame;
        this.frame = new RectF(frame);
        this.ctm = ctm;
        this.first = first;
        this.last = last;
    }

    @Override
    public RectF getFrame(boolean refresh) {
        return new RectF(frame);
    }

    @Override
    void moveTo(RectF r) {
        frame = new RectF(r);
    }

    /** Page space transform from the frame read to the current one. */
    Matrix moved() {
        float sx = frame0.width() == 0 ? 1 : frame.width() / frame0.width();
        float sy = frame0.top == frame0.bottom ? 1 : (frame.top - frame.bottom) / (frame0.top - frame0.bottom);
        return new Matrix(sx, 0, 0, sy, frame.left - frame0.left * sx, frame.bottom - frame0.bottom * sy);
    }

    @Override
    Object save() {
        return new RectF(frame);
    }

    @Override
    void restore(Object state) {
        frame = new RectF((RectF) state);
    }
}
