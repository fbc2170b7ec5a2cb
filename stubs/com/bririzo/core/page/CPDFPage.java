package com.bririzo.core.page;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;

import com.bririzo.core.annotation.CPDFAnnotation;
import com.bririzo.core.annotation.CPDFAnnotationList;
import com.bririzo.core.annotation.form.CPDFWidget;
import com.bririzo.core.document.CPDFDocument;
import com.bririzo.core.edit.CPDFEditPage;

import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

import java.util.List;

/**
 * Stand-in for the absent PDF core engine: one page of a {@link CPDFDocument}, backed by a PDFBox
 * {@link PDPage}.
 * <p>
 * Page space is PDF space: points, y up, rects with top greater than bottom. View space is y
 * down, the shown box (media box, or crop box in crop mode) turned by the page rotation and
 * scaled to the view width and height.
 */
public class CPDFPage {

    /** Monitor the UI holds around annotation loading. */
    public static final Object lockObj = new Object();

    public enum PageSize {
        A4(595, 842);

        public final int w;
        public final int h;

        PageSize(int w, int h) {
            this.w = w;
            this.h = h;
        }
    }

    private final CPDFDocument document;
    private final PDPage page;
    private final int pageNum;
    private volatile boolean valid = true;
    private volatile CPDFTextPage textPage;

    public CPDFPage(CPDFDocument document, PDPage page, int pageNum) {
        this.document = document;
        this.page = page;
        this.pageNum = pageNum;
    }

    public CPDFDocument getDocument() {
        return document;
    }

    public PDPage getPDPage() {
        return page;
    }

    public int getPageNum() {
        return pageNum;
    }

    public boolean isValid() {
        return valid && document.isValid();
    }

    /** Called by the document when it drops its pages. */
    public void release() {
        valid = false;
        textPage = null;
    }

    /** Drops the text page, so text changed by content editing is read again. */
    public void releaseTextEdit() {
        textPage = null;
        editPage = null;
    }

    public int getRotation() {
        int rotation = Math.round(page.getRotation() / 90f) * 90;
        return ((rotation % 360) + 360) % 360;
    }

    /** Media box in page space: (llx, ury, urx, lly). */
    public RectF getBounds() {
        return toPageRect(page.getMediaBox());
    }

    /** Size of the media box as shown (rotated), in points: (0, 0, w, h). */
    public RectF getSize() {
        float[] size = shownSize(false, getRotation());
        return new RectF(0, 0, size[0], size[1]);
    }

    /** Crop box inside the shown media box, y down, in points (same space as {@link #getSize}). */
    public RectF getCropBounds() {
        RectF size = getSize();
        return convertRectFromPage(false, size.width(), size.height(), toPageRect(page.getCropBox()));
    }

    public CPDFTextPage getTextPage() {
        synchronized (document.getNativeAccessLock()) {
            if (textPage == null) {
                textPage = new CPDFTextPage(this);
            }
            return textPage;
        }
    }

    /** @param recreate reads the page text again (after content editing). */
    public CPDFTextPage getTextPage(boolean recreate) {
        if (recreate) {
            textPage = null;
        }
        return getTextPage();
    }

    // ---- content editing ----

    private volatile CPDFEditPage editPage;

    /** The page's content-edit layer, read from the page on first use; the flag does not change it. */
    public CPDFEditPage getEditPage(boolean reload) {
        synchronized (document.getNativeAccessLock()) {
            if (editPage == null && isValid()) {
                editPage = new CPDFEditPage(this);
            }
            return editPage;
        }
    }

    /**
     * As {@link #getEditPage(boolean)}; loadType (bits 1 text, 2 image, 4 path) is the kinds of area it hands out.
     * With none (0, not editing) there is no edit layer: null.
     */
    public CPDFEditPage getEditPage(boolean reload, int loadType) {
        CPDFEditPage edit = loadType == 0 ? null : getEditPage(reload);
        if (edit != null) {
            edit.setLoadType(loadType);
        }
        return edit;
    }

    /** The edit layer made by getEditPage, until {@link #releaseTextEdit()} drops it. */
    public CPDFEditPage getCachedEditPage() {
        return editPage;
    }

    public boolean renderPage(Bitmap bitmap, float zoom, int sizeX, int sizeY, int patchX, int patchY,
                              int patchW, int patchH, int bgColor, int alpha, int flags,
                              boolean drawAnnots, boolean lcdText) {
        return document.renderPageAtIndex(bitmap, pageNum, sizeX, sizeY, patchX, patchY, patchW, patchH,
                bgColor, alpha, flags, drawAnnots, lcdText);
    }

    // ---- annotations ----

    private CPDFAnnotationList annotations() {
        return document.annotationsOf(this);
    }

    /** A new annotation of the type, added last; callers cast it to the type's class. */
    public CPDFAnnotation addAnnot(CPDFAnnotation.Type type) {
        return annotations().add(type);
    }

    public CPDFWidget addFormWidget(CPDFWidget.WidgetType type) {
        return annotations().add(type);
    }

    public boolean deleteAnnotation(CPDFAnnotation annotation) {
        return annotations().delete(annotation);
    }

    /** In page order: the file's links and form fields first, then the annotations added. */
    public List<CPDFAnnotation> getAnnotations() {
        return annotations().all();
    }

    /** Annotations are plain objects here, so the same ones come back. */
    public List<CPDFAnnotation> getAnnotationsRecreate() {
        return annotations().all();
    }

    public List<CPDFAnnotation> updateHighlightAnnotations() {
        return annotations().ofType(CPDFAnnotation.Type.HIGHLIGHT);
    }

    public int getAnnotCount() {
        return annotations().count();
    }

    // ---- coordinates ----

    public PointF convertPointFromPage(boolean cropMode, float viewW, float viewH, PointF point) {
        float[] p = toView(cropMode, viewW, viewH, getRotation(), point.x, point.y);
        return new PointF(p[0], p[1]);
    }

    public PointF convertPointToPage(boolean cropMode, float viewW, float viewH, PointF point) {
        float[] p = toPage(cropMode, viewW, viewH, getRotation(), point.x, point.y);
        return new PointF(p[0], p[1]);
    }

    /** Page rect to view rect (top less than bottom). */
    public RectF convertRectFromPage(boolean cropMode, float viewW, float viewH, RectF rect) {
        int rotation = getRotation();
        float[] a = toView(cropMode, viewW, viewH, rotation, rect.left, rect.top);
        float[] b = toView(cropMode, viewW, viewH, rotation, rect.right, rect.bottom);
        return new RectF(Math.min(a[0], b[0]), Math.min(a[1], b[1]), Math.max(a[0], b[0]), Math.max(a[1], b[1]));
    }

    /** View rect to page rect (top greater than bottom). */
    public RectF convertRectToPage(boolean cropMode, float viewW, float viewH, RectF rect) {
        int rotation = getRotation();
        float[] a = toPage(cropMode, viewW, viewH, rotation, rect.left, rect.top);
        float[] b = toPage(cropMode, viewW, viewH, rotation, rect.right, rect.bottom);
        return new RectF(Math.min(a[0], b[0]), Math.max(a[1], b[1]), Math.max(a[0], b[0]), Math.min(a[1], b[1]));
    }

    /** Maps a page rect through a matrix from {@link #getDisplayMatrix}; the result is sorted. */
    public RectF convertRectFromPage(RectF rect, Matrix matrix) {
        float[] v = new float[9];
        matrix.getValues(v);
        float[] xs = {rect.left, rect.right, rect.left, rect.right};
        float[] ys = {rect.top, rect.top, rect.bottom, rect.bottom};
        RectF out = null;
        for (int i = 0; i < 4; i++) {
            float x = v[0] * xs[i] + v[1] * ys[i] + v[2];
            float y = v[3] * xs[i] + v[4] * ys[i] + v[5];
            if (out == null) {
                out = new RectF(x, y, x, y);
            } else {
                out.union(x, y);
            }
        }
        return out;
    }

    /**
     * Fills matrix with the page to view mapping for a view at (x, y) of size w x h, turned by
     * rotation degrees more than the page's own rotation.
     */
    public void getDisplayMatrix(Matrix matrix, boolean cropMode, float x, float y, float w, float h, int rotation) {
        int r = ((getRotation() + rotation) % 360 + 360) % 360;
        float[] o = toView(cropMode, w, h, r, 0, 0);
        float[] ex = toView(cropMode, w, h, r, 1, 0);
        float[] ey = toView(cropMode, w, h, r, 0, 1);
        matrix.setValues(new float[]{
                ex[0] - o[0], ey[0] - o[0], o[0] + x,
                ex[1] - o[1], ey[1] - o[1], o[1] + y,
                0, 0, 1});
    }

    private RectF shownBox(boolean cropMode) {
        return toPageRect(cropMode ? page.getCropBox() : page.getMediaBox());
    }

    private float[] shownSize(boolean cropMode, int rotation) {
        RectF box = shownBox(cropMode);
        float w = box.right - box.left;
        float h = box.top - box.bottom;
        return rotation % 180 == 0 ? new float[]{w, h} : new float[]{h, w};
    }

    private float[] toView(boolean cropMode, float viewW, float viewH, int rotation, float px, float py) {
        RectF box = shownBox(cropMode);
        float w = box.right - box.left;
        float h = box.top - box.bottom;
        float u = px - box.left;
        float v = box.top - py;
        float dx;
        float dy;
        switch (rotation) {
            case 90: dx = h - v; dy = u; break;
            case 180: dx = w - u; dy = h - v; break;
            case 270: dx = v; dy = w - u; break;
            default: dx = u; dy = v;
        }
        float[] size = shownSize(cropMode, rotation);
        return new float[]{dx * viewW / size[0], dy * viewH / size[1]};
    }

    private float[] toPage(boolean cropMode, float viewW, float viewH, int rotation, float vx, float vy) {
        RectF box = shownBox(cropMode);
        float w = box.right - box.left;
        float h = box.top - box.bottom;
        float[] size = shownSize(cropMode, rotation);
        float dx = vx * size[0] / viewW;
        float dy = vy * size[1] / viewH;
        float u;
        float v;
        switch (rotation) {
            case 90: u = dy; v = h - dx; break;
            case 180: u = w - dx; v = h - dy; break;
            case 270: u = w - dy; v = dx; break;
            default: u = dx; v = dy;
        }
        return new float[]{box.left + u, box.top - v};
    }

    private static RectF toPageRect(PDRectangle r) {
        return new RectF(r.getLowerLeftX(), r.getUpperRightY(), r.getUpperRightX(), r.getLowerLeftY());
    }
}
