// Stand-in for the absent PDF core engine: annotations are plain Java objects held by CPDFPage, not the real engine.
package com.bririzo.core.annotation;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;

import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Base of every annotation. Setters store copies and getters hand out copies, so a snapshot
 * (getAnnotationAttr) can share the stored values. Fields marked transient are the object's
 * identity and page link; every other field is an attribute that snapshots carry.
 */
public class CPDFAnnotation implements Cloneable {

    public enum Type {
        UNKNOWN, TEXT, LINK, FREETEXT, LINE, SQUARE, CIRCLE, HIGHLIGHT, UNDERLINE, SQUIGGLY, STRIKEOUT, STAMP, INK,
        SOUND, MOVIE, WIDGET, REDACT, THREED
    }

    public enum AppearanceType {
        Normal, Rollover
    }

    public enum CPDFBorderEffectType {
        CPDFBorderEffectTypeSolid, CPDFBorderEffectTypeCloudy
    }

    public enum BorderEffectIntensity {
        INTENSITY_ZERO(0), INTENSITY_ONE(1), INTENSITY_TWO(2);

        public final int id;

        BorderEffectIntensity(int id) {
            this.id = id;
        }

        public static BorderEffectIntensity toEnum(int id) {
            for (BorderEffectIntensity v : values()) {
                if (v.id == id) {
                    return v;
                }
            }
            return INTENSITY_ZERO;
        }
    }

    private static final AtomicLong nextPtr = new AtomicLong(1);

    /** Position in the page's annotation list, refreshed whenever the list is handed out. */
    public transient int index = -1;
    private final transient long ptr = nextPtr.getAndIncrement();
    transient CPDFAnnotationList owner;
    transient boolean valid = true;
    private transient OnAnnotationChangedListener listener;
    private transient boolean listenDisabled;
    private transient boolean changedWhileDisabled;
    private transient CPDFAnnotationUndoAttr disabledSnapshot;
    /** The PDFBox annotation this was read from or last saved as; null until then. */
    transient PDAnnotation pdAnnotation;
    /** Whether a setter or an undo changed it since it was read or saved. */
    transient boolean edited;

    protected RectF rect = new RectF();
    protected int color = 0xFF000000;
    protected int alpha = 255;
    protected String content;
    private String title;
    private String name;
    private String creationDate;
    private String modifyDate;
    private boolean hidden;
    private boolean readOnly;
    private int rotation;
    protected RectF sourceRect;
    protected PointF[] vertices;

    public Type getType() {
        return Type.UNKNOWN;
    }

    public boolean isValid() {
        return valid;
    }

    public long getAnnotPtr() {
        return ptr;
    }

    public boolean equal(long annotPtr) {
        return ptr == annotPtr;
    }

    public boolean equal(CPDFAnnotation annotation) {
        return annotation != null && annotation.ptr == ptr;
    }

    public int getAnnotIndexFromNative() {
        return owner == null ? -1 : owner.indexOf(this);
    }

    public void moveAnnotIndex(int newIndex) {
        if (owner != null) {
            owner.move(this, newIndex);
        }
    }

    /** Drops the listener; a deleted annotation stays invalid. */
    public void close() {
        listener = null;
        disabledSnapshot = null;
    }

    /** The annotations on the same page, in page order (empty once deleted). */
    protected java.util.List<CPDFAnnotation> pageAnnotations() {
        return owner == null ? new java.util.ArrayList<>() : owner.all();
    }

    public void setOnAnnotationChangedListener(OnAnnotationChangedListener listener) {
        this.listener = listener;
    }

    /**
     * Suspends change reports. With reportOnEnable, enableListenAttrChanged reports the state taken
     * here once, as the old state, if anything changed meanwhile.
     */
    public void disableListenAttrChanged(boolean reportOnEnable) {
        listenDisabled = true;
        changedWhileDisabled = false;
        disabledSnapshot = reportOnEnable ? getAnnotationAttr() : null;
    }

    public void enableListenAttrChanged() {
        CPDFAnnotationUndoAttr before = disabledSnapshot;
        boolean report = listenDisabled && changedWhileDisabled && before != null;
        listenDisabled = false;
        changedWhileDisabled = false;
        disabledSnapshot = null;
        if (report && listener != null && owner != null) {
            listener.onAnnotationChanged(ptr, before, owner.getPageIndex());
        }
    }

    /**
     * Called by every setter before it stores a value. Reports the change (the listener reads the
     * old state) and returns whether the setter may go on.
     */
    protected boolean willSet(boolean changed) {
        if (!valid) {
            return false;
        }
        if (changed) {
            edited = true;
            if (listenDisabled) {
                changedWhileDisabled = true;
            } else if (listener != null && owner != null) {
                listener.onAnnotationChanged(this, owner.getPageIndex());
            }
        }
        return true;
    }

    public CPDFAnnotationUndoAttr getAnnotationAttr() {
        try {
            CPDFAnnotation state = (CPDFAnnotation) clone();
            state.owner = null;
            state.valid = false;
            state.listener = null;
            state.disabledSnapshot = null;
            return new CPDFAnnotationUndoAttr(state);
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Copies the snapshot's attributes onto this annotation without reporting a change. */
    public void applyAnnotationAttr(CPDFAnnotationUndoAttr attr) {
        if (attr == null || !valid) {
            return;
        }
        CPDFAnnotation state = attr.state;
        edited = true;
        for (Class<?> c = state.getClass(); c != Object.class; c = c.getSuperclass()) {
            if (!c.isInstance(this)) {
                continue;
            }
            for (Field f : c.getDeclaredFields()) {
                int m = f.getModifiers();
                if (Modifier.isStatic(m) || Modifier.isTransient(m) || Modifier.isFinal(m) || f.isSynthetic()) {
                    continue;
                }
                try {
                    f.setAccessible(true);
                    f.set(this, f.get(state));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    public RectF getRect() {
        return new RectF(rect);
    }

    public boolean setRect(RectF rect) {
        if (rect == null || !willSet(!rect.equals(this.rect))) {
            return false;
        }
        this.rect = new RectF(rect);
        return true;
    }

    /** Appearances are drawn on request (getAppearanceByPixel), so there is nothing to rebuild. */
    public boolean updateAp() {
        return valid;
    }

    public int getColor() {
        return color;
    }

    public boolean setColor(int color) {
        if (willSet(color != this.color)) {
            this.color = color;
        }
        return valid;
    }

    public int getAlpha() {
        return alpha;
    }

    public boolean setAlpha(int alpha) {
        if (willSet(alpha != this.alpha)) {
            this.alpha = alpha;
        }
        return valid;
    }

    public String getContent() {
        return content;
    }

    public String getTitle() {
        return title;
    }

    public String getName() {
        return name;
    }

    protected void setTitleAndName(String title, String name) {
        this.title = title;
        this.name = name;
    }

    public String getCreationDate() {
        return creationDate;
    }

    /** Dates are bookkeeping: setting them reports no change. */
    public void setCreationDate(String date) {
        if (valid) {
            creationDate = date;
        }
    }

    public String getRecentlyModifyDate() {
        return modifyDate;
    }

    public void setRecentlyModifyDate(String date) {
        if (valid) {
            modifyDate = date;
        }
    }

    public boolean isHidden() {
        return hidden;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    protected void setFlags(boolean hidden, boolean readOnly) {
        this.hidden = hidden;
        this.readOnly = readOnly;
    }

    public int getRotation() {
        return rotation;
    }

    public boolean setRotation(int rotation) {
        if (willSet(rotation != this.rotation)) {
            this.rotation = rotation;
        }
        return valid;
    }

    public RectF getSourceRect() {
        return sourceRect == null ? null : new RectF(sourceRect);
    }

    public boolean setSourceRect(RectF sourceRect) {
        if (sourceRect == null || !willSet(!sourceRect.equals(this.sourceRect))) {
            return false;
        }
        this.sourceRect = new RectF(sourceRect);
        return true;
    }

    /** The four corners of the (possibly rotated) box in page space, or null if none were set. */
    public PointF[] getVertices() {
        return copy(vertices);
    }

    public boolean setVertices(PointF[] vertices) {
        if (vertices == null || vertices.length != 4 || !willSet(!java.util.Arrays.equals(vertices, this.vertices))) {
            return false;
        }
        this.vertices = copy(vertices);
        return true;
    }

    public int getStampBaseApRotationDegrees() {
        return 0;
    }

    public String getStampImageSourcePath() {
        return null;
    }

    public boolean hasImageAppearance() {
        return false;
    }

    public boolean getAppearance(Bitmap bitmap) {
        return getAppearanceByPixel(bitmap, AppearanceType.Normal);
    }

    /**
     * Draws the annotation plainly (shape, colours, text) over the whole bitmap, which stands for
     * the annotation's rect. Stands in for the engine's appearance renderer.
     */
    public boolean getAppearanceByPixel(Bitmap bitmap, AppearanceType appearanceType) {
        if (!valid || bitmap == null || bitmap.isRecycled() || !bitmap.isMutable()) {
            return false;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = drawImage(w, h, appearanceType).getRGB(0, 0, w, h, null, 0, w);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return true;
    }

    /** The appearance drawn over a w x h image standing for the rect. */
    BufferedImage drawImage(int w, int h, AppearanceType appearanceType) {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        float l = Math.min(rect.left, rect.right), r = Math.max(rect.left, rect.right);
        float b = Math.min(rect.top, rect.bottom), t = Math.max(rect.top, rect.bottom);
        if (r > l && t > b) {
            Graphics2D g = image.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            AffineTransform toPixels = new AffineTransform(w / (r - l), 0, 0, -h / (t - b), -l * w / (r - l), t * h / (t - b));
            drawAppearance(g, toPixels, w, h, appearanceType);
            g.dispose();
        }
        return image;
    }

    /**
     * Draws into a w x h image; toPixels maps page space (y up) to its pixels. The base draws a
     * plain filled box in the annotation colour.
     */
    protected void drawAppearance(Graphics2D g, AffineTransform toPixels, int w, int h, AppearanceType appearanceType) {
        g.setColor(awtColor(color, alpha));
        g.fillRect(0, 0, w, h);
    }

    /** A page-space rect from its edges (y up), in the form CPDFPage uses for page rects. */
    protected static RectF pageRect(float left, float bottom, float right, float top) {
        return new RectF(left, top, right, bottom);
    }

    /** Moves and scales points from one rect to another (both page space). */
    protected static PointF[] mapPoints(PointF[] points, RectF from, RectF to) {
        PointF[] out = copy(points);
        if (out == null || from.width() == 0 || from.height() == 0) {
            return out;
        }
        for (PointF p : out) {
            if (p != null) {
                p.set(to.left + (p.x - from.left) * to.width() / from.width(),
                        to.top + (p.y - from.top) * to.height() / from.height());
            }
        }
        return out;
    }

    protected static Color awtColor(int rgb, int alpha) {
        return new Color((rgb & 0xFFFFFF) | (Math.max(0, Math.min(255, alpha)) << 24), true);
    }

    protected static BasicStroke stroke(float width, float[] dash) {
        return new BasicStroke(Math.max(width, 0.5f), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 10f,
                dash != null && dash.length > 0 ? dash : null, 0f);
    }

    protected static PointF[] copy(PointF[] points) {
        if (points == null) {
            return null;
        }
        PointF[] out = new PointF[points.length];
        for (int i = 0; i < points.length; i++) {
            out[i] = points[i] == null ? null : new PointF(points[i].x, points[i].y);
        }
        return out;
    }

    /** Draws text lines into a pixel box; align 0 left, 1 centre, 2 right. */
    protected static void drawText(Graphics2D g, String text, String fontName, float sizePx, Color color, int align,
                                   float x, float y, float w, float h, boolean centerVertically) {
        if (text == null || text.isEmpty()) {
            return;
        }
        int style = (CPDFTextAttribute.FontNameHelper.isBold(fontName) ? Font.BOLD : 0)
                | (CPDFTextAttribute.FontNameHelper.isItalic(fontName) ? Font.ITALIC : 0);
        String family = fontName != null && fontName.startsWith("Courier") ? Font.MONOSPACED
                : fontName != null && fontName.startsWith("Times") ? Font.SERIF : Font.SANS_SERIF;
        g.setFont(new Font(family, style, 1).deriveFont(Math.max(sizePx, 1f)));
        g.setColor(color);
        FontMetrics fm = g.getFontMetrics();
        String[] lines = text.split("\r\n|\r|\n");
        float lineHeight = fm.getHeight();
        float top = centerVertically ? y + (h - lineHeight * lines.length) / 2 : y;
        for (int i = 0; i < lines.length; i++) {
            float lineWidth = fm.stringWidth(lines[i]);
            float lx = align == 1 ? x + (w - lineWidth) / 2 : align == 2 ? x + w - lineWidth : x;
            g.drawString(lines[i], lx, top + i * lineHeight + fm.getAscent());
        }
    }

    /** Draws an Android bitmap stretched over the w x h image. */
    protected static void drawBitmap(Graphics2D g, Bitmap bitmap, int w, int h) {
        int bw = bitmap.getWidth();
        int bh = bitmap.getHeight();
        BufferedImage image = new BufferedImage(bw, bh, BufferedImage.TYPE_INT_ARGB);
        int[] pixels = new int[bw * bh];
        bitmap.getPixels(pixels, 0, bw, 0, 0, bw, bh);
        image.setRGB(0, 0, bw, bh, pixels, 0, bw);
        g.drawImage(image, 0, 0, w, h, null);
    }
}
