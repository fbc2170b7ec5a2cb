// Stand-in for the absent PDF core engine: annotations are plain Java objects held by CPDFPage, not the real engine.
package com.bririzo.core.annotation;

import com.bririzo.core.document.CPDFDestination;
import com.bririzo.core.document.CPDFDocument;
import com.bririzo.core.document.action.CPDFAction;
import com.bririzo.core.document.action.CPDFGoToAction;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;

/** A link: its own destination (/Dest) or an action (/A), read from the file. */
public class CPDFLinkAnnotation extends CPDFAnnotation {

    private CPDFGoToAction destination;
    private CPDFAction action;

    @Override
    public Type getType() {
        return Type.LINK;
    }

    public CPDFDestination getDestination(CPDFDocument document) {
        return destination == null ? null : destination.getDestination(document);
    }

    public CPDFAction getLinkAction() {
        return action;
    }

    void setTarget(CPDFGoToAction destination, CPDFAction action) {
        this.destination = destination;
        this.action = action;
    }

    @Override
    protected void drawAppearance(Graphics2D g, AffineTransform toPixels, int w, int h, AppearanceType appearanceType) {
        // A link has no visible appearance; the library draws its own highlight.
    }
}
