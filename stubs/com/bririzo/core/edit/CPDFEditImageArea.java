// Stand-in for the absent PDF core engine: content editing done on the page content with Apache PDFBox.
package com.bririzo.core.edit;

import android.graphics.Bitmap;
import android.graphics.RectF;

import org.apache.pdfbox.pdmodel.graphics.image.PDImage;
import org.apache.pdfbox.util.Matrix;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * An image on the page: the image, the matrix that places its unit square in page space, the
 * visible (clip) rect and the opacity.
 */
public class CPDFEditImageArea extends CPDFEditArea {

    /** Index of the page content operator that drew the image, -1 for a new area. */
    final int op;
    /** The transform in force at that operator. */
    final Matrix ctm;
    PDImage image;
    /** The image is not the one the operator draws. */
    boolean replaced;
    Matrix matrix;
    RectF clip;
    float alpha = 1;
    private RectF displayFrame;
    private RectF displayClipFrame;

    CPDFEditImageArea(CPDFEditPage page, PDImage image, Matrix matrix, int op) {
        super(page);
        this.image = image;
        this.matrix = matrix;
        this.op = op;
        this.ctm = matrix.clone();
        this.clip = getFrame(false);
    }

    /** Matrix placing the unit square on rect. */
    static Matrix place(RectF rect) {
        RectF r = sorted(rect);
        return new Matrix(r.width(), 0, 0, r.top - r.bottom, r.left, r.bottom);
    }

    private static RectF map(Matrix m, RectF r) {
        RectF out = null;
        for (float[] p : new float[][]{{r.left, r.top}, {r.right, r.top}, {r.left, r.bottom}, {r.right, r.bottom}}) {
            java.awt.geom.Point2D.Float q = m.transformPoint(p[0], p[1]);
            if (out == null) {
                out = new RectF(q.x, q.y, q.x, q.y);
            } else {
                out.union(q.x, q.y);
            }
        }
        return sorted(out);
    }

    /** Bounds of the whole (unclipped) image. */
    @Override
    public RectF getFrame(boolean refresh) {
        return map(matrix, new RectF(0, 1, 1, 0));
    }

    /** The visible part of the image. */
    public RectF getClipRect() {
        return new RectF(clip);
    }

    @Override
    void moveTo(RectF r) {
        RectF f = getFrame(false);
        float sx = f.width() == 0 ? 1 : r.width() / f.width();
        float sy = f.top == f.bottom ? 1 : (r.top - r.bottom) / (f.top - f.bottom);
        transform(new Matrix(sx, 0, 0, sy, r.left - f.left * sx, r.bottom - f.bottom * sy));
    }

    private void transform(Matrix m) {
        matrix = matrix.multiply(m);
        clip = map(m, clip);
    }

    /** Applies m about the centre of the frame and writes the change. */
    private boolean change(Matrix m) {
        if (!isValid()) {
            return false;
        }
        RectF f = getFrame(false);
        Matrix about = Matrix.getTranslateInstance(-f.centerX(), -f.centerY());
        about = about.multiply(m).multiply(Matrix.getTranslateInstance(f.centerX(), f.centerY()));
        transform(about);
        dirty = true;
        page.commit(this);
        return true;
    }

    /** Turns the image clockwise by degrees. */
    public boolean rotate(float degrees) {
        return change(Matrix.getRotateInstance(Math.toRadians(-degrees), 0, 0));
    }

    public boolean horizontalMirror() {
        return change(Matrix.getScaleInstance(-1, 1));
    }

    public boolean verticleMirror() {
        return change(Matrix.getScaleInstance(1, -1));
    }

    /** Clips the image to the page rect (left, top, right, bottom). */
    public boolean cutWithRect(float left, float top, float right, float bottom) {
        RectF r = sorted(new RectF(left, top, right, bottom));
        float l = Math.max(r.left, clip.left);
        float rt = Math.min(r.right, clip.right);
        float t = Math.min(r.top, clip.top);
        float b = Math.max(r.bottom, clip.bottom);
        if (!isValid() || l >= rt || b >= t) {
            return false;
        }
        clip = new RectF(l, t, rt, b);
        dirty = true;
        page.commit(this);
        return true;
    }

    /** Opacity, 0 to 1. */
    public boolean setTransparency(float transparency) {
        if (!isValid()) {
            return false;
        }
        alpha = Math.max(0, Math.min(1, transparency));
        dirty = true;
        page.commit(this);
        return true;
    }

    public Bitmap getImage() {
        try {
            BufferedImage bi = image.getImage();
            int w = bi.getWidth();
            int h = bi.getHeight();
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(bi.getRGB(0, 0, w, h, null, 0, w), 0, w, 0, 0, w, h);
            return bitmap;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** Writes the image to path as JPEG (.jpg, .jpeg) or else PNG. */
    public boolean extractImage(String path) {
        try {
            BufferedImage bi = image.getImage();
            String p = path.toLowerCase();
            String format = p.endsWith(".jpg") || p.endsWith(".jpeg") ? "jpg" : "png";
            if (format.equals("jpg") && bi.getColorModel().hasAlpha()) {
                BufferedImage rgb = new BufferedImage(bi.getWidth(), bi.getHeight(), BufferedImage.TYPE_INT_RGB);
                rgb.createGraphics().drawImage(bi, 0, 0, java.awt.Color.WHITE, null);
                bi = rgb;
            }
            return ImageIO.write(bi, format, new File(path));
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    /** The frame shown while dragging; null when not dragging. */
    public RectF getDisplayFrame() {
        return displayFrame == null ? null : new RectF(displayFrame);
    }

    public void setDisplayFrame(RectF frame) {
        displayFrame = frame == null ? null : new RectF(frame);
    }

    public RectF getDisplayClipFrame() {
        return displayClipFrame == null ? null : new RectF(displayClipFrame);
    }

    public void setDisplayClipFrame(RectF frame) {
        displayClipFrame = frame == null ? null : new RectF(frame);
    }

    @Override
    Object save() {
        return new Object[]{image, replaced, matrix.clone(), new RectF(clip), alpha};
    }

    @Override
    void restore(Object state) {
        Object[] st = (Object[]) state;
        image = (PDImage) st[0];
        replaced = (Boolean) st[1];
        matrix = ((Matrix) st[2]).clone();
        clip = new RectF((RectF) st[3]);
        alpha = (Float) st[4];
    }
}
