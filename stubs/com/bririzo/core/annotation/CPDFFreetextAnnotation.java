// Stand-in for the absent PDF core engine: annotations are plain Java objects held by CPDFPage, not the real engine.
package com.bririzo.core.annotation;

import android.graphics.RectF;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.util.Objects;

/** Text typed on the page, drawn with its default appearance (font, size, colour). */
public class CPDFFreetextAnnotation extends CPDFAnnotation {

    public enum Alignment {
        LEFT(0), CENTER(1), RIGHT(2);

        public final int id;

        Alignment(int id) {
            this.id = id;
        }

        public static Alignment valueOf(int id) {
            for (Alignment v : values()) {
                if (v.id == id) {
                    return v;
                }
            }
            return LEFT;
        }
    }

    private Alignment alignment = Alignment.LEFT;
    private CPDFTextAttribute textDa = new CPDFTextAttribute("Helvetica", 12, 0xFF000000);
    float borderWidth;

    @Override
    public Type getType() {
        return Type.FREETEXT;
    }

    public Alignment getFreetextAlignment() {
        return alignment;
    }

    public boolean setFreetextAlignment(Alignment alignment) {
        if (willSet(alignment != this.alignment)) {
            this.alignment = alignment;
        }
        return valid;
    }

    public CPDFTextAttribute getFreetextDa() {
        return textDa.clone();
    }

    public boolean setFreetextDa(CPDFTextAttribute textDa) {
        if (textDa == null || !willSet(!textDa.equals(this.textDa))) {
            return false;
        }
        this.textDa = textDa.clone();
        return true;
    }

    public boolean setBorderWidth(float borderWidth) {
        if (willSet(borderWidth != this.borderWidth)) {
            this.borderWidth = borderWidth;
        }
        return valid;
    }

    public boolean setContentAndRect(String content, RectF rect) {
        if (rect == null || !willSet(!Objects.equals(content, this.content) || !rect.equals(this.rect))) {
            return false;
        }
        this.content = content;
        this.rect = new RectF(rect);
        return true;
    }

    @Override
    protected void drawAppearance(Graphics2D g, AffineTransform toPixels, int w, int h, AppearanceType appearanceType) {
        float scale = (float) Math.abs(toPixels.getScaleY());
        if (borderWidth > 0) {
            g.setColor(awtColor(textDa.getColor(), alpha));
            g.setStroke(stroke(borderWidth * scale, null));
            float in = borderWidth * scale / 2;
            g.draw(new java.awt.geom.Rectangle2D.Float(in, in, w - 2 * in, h - 2 * in));
        }
        float pad = (borderWidth + 1) * scale;
        drawText(g, content, textDa.getFontName(), textDa.getFontSize() * scale, awtColor(textDa.getColor(), alpha),
                alignment.id, pad, pad, w - 2 * pad, h - 2 * pad, false);
    }
}
