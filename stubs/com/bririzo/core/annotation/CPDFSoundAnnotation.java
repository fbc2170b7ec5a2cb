// Stand-in for the absent PDF core engine: annotations are plain Java objects held by CPDFPage, not the real engine.
package com.bririzo.core.annotation;

import android.graphics.Bitmap;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;

/** A sound annotation: an icon; the stand-in records and holds no sound. */
public class CPDFSoundAnnotation extends CPDFAnnotation {

    private Bitmap apBitmap;

    @Override
    public Type getType() {
        return Type.SOUND;
    }

    /** No sound data is ever held by the stand-in. */
    public boolean isRecorded() {
        return false;
    }

    /** Keeps a copy, as the engine draws the appearance at once: the caller may recycle its bitmap. */
    public boolean updateApWithBitmap(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled() || !willSet(bitmap != apBitmap)) {
            return false;
        }
        apBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, false);
        return true;
    }

    @Override
    protected void drawAppearance(Graphics2D g, AffineTransform toPixels, int w, int h, AppearanceType appearanceType) {
        if (apBitmap != null && !apBitmap.isRecycled()) {
            drawBitmap(g, apBitmap, w, h);
        } else {
            super.drawAppearance(g, toPixels, w, h, appearanceType);
        }
    }
}
