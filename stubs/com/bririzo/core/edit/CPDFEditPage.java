// Stand-in for the absent PDF core engine: content editing done on the page content with Apache PDFBox.
package com.bririzo.core.edit;

import android.graphics.Bitmap;
import android.graphics.RectF;

import com.bririzo.core.document.CPDFAbility;
import com.bririzo.core.page.CPDFPage;

import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdfparser.PDFStreamParser;
import org.apache.pdfbox.pdfwriter.ContentStreamWriter;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImage;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.graphics.state.PDExtendedGraphicsState;
import org.apache.pdfbox.util.Matrix;

import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The content-edit layer of a page: text, image and path areas read from the page content, with
 * copy and paste, and undo and redo. Every change rewrites the page content:
 * the content as read (its changed parts taken out or transformed in place), then the changed
 * text and new images.
 */
public class CPDFEditPage {

    /** Implemented by the page view; called after every change, undo and redo. */
    public interface EditUndoRedoCallback {
        void onUndoRedoCallback(int pageIndex, boolean canUndo, boolean canRedo);

        void onUpdateUI(int pageIndex);

        void onUpdateMarkUp(int pageIndex);
    }

    private static final int MAX_UNDO = 50;
    /** Copied areas by clipboard handle: {type (1 text, 2 image), state, dirty, document}. */
    private static final Map<Long, Object[]> CLIPBOARD = new ConcurrentHashMap<>();
    private static final AtomicLong NEXT_CLIP = new AtomicLong();

    private final CPDFPage page;
    private final PDDocument doc;
    private final PDPage pdPage;
    private final Object lock;
    private List<Object> tokens;
    private Map<Integer, String> textMoves;
    private final List<CPDFEditTextArea> texts = new ArrayList<>();
    private final List<CPDFEditImageArea> images = new ArrayList<>();
    private final List<CPDFEditPathArea> paths = new ArrayList<>();
    /** Undo and redo entries: {state of every area, area changed}. */
    private final Deque<Object[]> undos = new ArrayDeque<>();
    private final Deque<Object[]> redos = new ArrayDeque<>();
    private Map<CPDFEditArea, Object[]> committed;
    private final Map<Float, PDExtendedGraphicsState> alphas = new HashMap<>();
    private volatile EditUndoRedoCallback callback;
    private volatile int loadType;

    /** Reads the page's content; the page is invalid when that fails. */
    public CPDFEditPage(CPDFPage page) {
        this.page = page;
        this.doc = page.getDocument().getPDDocument();
        this.pdPage = page.getPDPage();
        this.lock = page.getDocument().getNativeAccessLock();
        synchronized (lock) {
            try {
                PDFStreamParser parser = new PDFStreamParser(pdPage);
                tokens = parser.parse();
                EditContentReader reader = new EditContentReader(pdPage);
                reader.processPage(pdPage);
                textMoves = reader.textMoves;
                readText(reader.glyphs);
                for (Object[] i : reader.images) {
                    images.add(new CPDFEditImageArea(this, (PDImage) i[0], (Matrix) i[1], (Integer) i[2]));
                }
                for (Object[] p : reader.paths) {
                    paths.add(new CPDFEditPathArea(this, (RectF) p[0], (Matrix) p[1], (Integer) p[2], (Integer) p[3]));
                }
                committed = snapshot();
            } catch (IOException | RuntimeException e) {
                tokens = null;
            }
        }
    }

    /** Glyphs to lines (by baseline and gaps), lines to text areas (lines close below each other). */
    private void readText(List<EditContentReader.Glyph> glyphs) {
        List<List<EditContentReader.Glyph>> lines = new ArrayList<>();
        List<EditContentReader.Glyph> line = null;
        EditContentReader.Glyph prev = null;
        for (EditContentReader.Glyph g : glyphs) {
            CPDFEditTextArea.Ch c = g.ch;
            if (prev != null) {
                CPDFEditTextArea.Ch p = prev.ch;
                float size = Math.max(p.s.size, 1);
                float gap = c.x - (p.x + p.w);
                if (Math.abs(c.y - p.y) > 0.3f * size || gap > 2.5f * size || gap < -0.5f * size) {
                    line = null;
                } else if (gap > 0.15f * size && c.c != ' ' && p.c != ' ') {
                    EditContentReader.Glyph space = new EditContentReader.Glyph();
                    space.ch = new CPDFEditTextArea.Ch(' ', p.s, p.x + p.w, p.y, gap);
                    space.op = -1;
                    line.add(space);
                }
            }
            if (line == null) {
                line = new ArrayList<>();
                lines.add(line);
            }
            line.add(g);
            prev = g;
        }
        CPDFEditTextArea area = null;
        CPDFEditTextArea.Ch last = null;
        float lastRight = 0;
        for (List<EditContentReader.Glyph> l : lines) {
            StringBuilder text = new StringBuilder();
            for (EditContentReader.Glyph g : l) {
                text.append(g.ch.c);
            }
            if (text.toString().trim().isEmpty()) {
                continue;
            }
            CPDFEditTextArea.Ch first = l.get(0).ch;
            CPDFEditTextArea.Ch end = l.get(l.size() - 1).ch;
            float right = end.x + end.w;
            if (area == null || Math.abs(first.s.size - last.s.size) > 0.3f * last.s.size
                    || last.y - first.y <= 0 || last.y - first.y > 1.8f * last.s.size
                    || first.x >= lastRight || right <= last.x) {
                area = new CPDFEditTextArea(this, new RectF());
                texts.add(area);
            }
            CPDFEditTextArea.Section sec = new CPDFEditTextArea.Section();
            sec.base = first.s;
            Set<Integer> ops = new HashSet<>();
            for (int i : area.ops) {
                ops.add(i);
            }
            for (EditContentReader.Glyph g : l) {
                sec.chars.add(g.ch);
                if (g.op >= 0) {
                    ops.add(g.op);
                }
            }
            area.ops = ops.stream().mapToInt(Integer::intValue).toArray();
            area.sections.add(sec);
            area.fitFrame();
            last = first;
            lastRight = right;
        }
    }

    public boolean isValid() {
        return tokens != null && page.isValid() && page.getCachedEditPage() == this;
    }

    int getPageNum() {
        return page.getPageNum();
    }

    public void setEditUndoRedoCallback(EditUndoRedoCallback callback) {
        this.callback = callback;
    }

    /**
     * The kinds of area handed out, created and pasted: bits 1 text, 2 image, 4 path. Set by
     * CPDFPage.getEditPage(boolean, int); 0 until then. Text and images only where the licence allows them.
     */
    public void setLoadType(int loadType) {
        if (!CPDFAbility.checkAbility(CPDFAbility.Ability.EDIT_TEXT)) {
            loadType &= ~1;
        }
        if (!CPDFAbility.checkAbility(CPDFAbility.Ability.EDIT_IMAGE)) {
            loadType &= ~2;
        }
        this.loadType = loadType;
    }

    public List<CPDFEditTextArea> getEditTextAreas() {
        return alive(texts, 1);
    }

    public List<CPDFEditImageArea> getEditImageAreas() {
        return alive(images, 2);
    }

    public List<CPDFEditPathArea> getEditPathAreas() {
        return alive(paths, 4);
    }

    private <T extends CPDFEditArea> List<T> alive(List<T> areas, int type) {
        List<T> out = new ArrayList<>();
        if ((loadType & type) == 0) {
            return out;
        }
        synchronized (lock) {
            for (T a : areas) {
                if (!a.removed) {
                    out.add(a);
                }
            }
        }
        return out;
    }

    // ---- create, remove, copy and paste ----

    private <T extends CPDFEditArea> T add(List<T> list, T area) {
        synchronized (lock) {
            list.add(area);
        }
        area.dirty = true;
        commit(area);
        return area;
    }

    private CPDFEditTextArea newTextArea(RectF rect, String fontName, float fontSize, int color, int alpha,
                                         boolean bold, boolean italic, CPDFEditTextArea.PDFEditAlignType align) {
        CPDFEditTextArea.Section sec = new CPDFEditTextArea.Section();
        sec.base = new CPDFEditTextArea.Style();
        sec.base.family = CPDFEditTextArea.family(fontName);
        sec.base.size = fontSize > 0 ? fontSize : 12;
        sec.base.color = color | 0xFF000000;
        sec.base.alpha = Math.max(0, Math.min(255, alpha)) / 255f;
        sec.base.bold = bold || (fontName != null && fontName.contains("Bold"));
        sec.base.italic = italic || (fontName != null && (fontName.contains("Italic") || fontName.contains("Oblique")));
        sec.align = align == null ? CPDFEditTextArea.PDFEditAlignType.PDFEditAlignLeft : align;
        CPDFEditTextArea area = new CPDFEditTextArea(this, CPDFEditArea.sorted(rect));
        area.sections.add(sec);
        area.dirty = true;
        return area;
    }

    /** An empty text area in rect (page space) with the style of the text typed into it; alpha 0 to 255. */
    public CPDFEditTextArea createNewTextArea(RectF rect, String fontName, float fontSize, int color, int alpha,
                                              boolean bold, boolean italic, CPDFEditTextArea.PDFEditAlignType align) {
        if (!isValid() || (loadType & 1) == 0 || rect == null) {
            return null;
        }
        return add(texts, newTextArea(rect, fontName, fontSize, color, alpha, bold, italic, align));
    }

    /** A text area holding text in one style, its top left at the top left of rect. */
    public CPDFEditTextArea PastTextAreaNoStyle(String text, RectF rect, String fontName, float fontSize, int color) {
        if (!isValid() || (loadType & 1) == 0 || rect == null || text == null) {
            return null;
        }
        CPDFEditTextArea area = newTextArea(rect, fontName, fontSize, color, 255, false, false, null);
        area.append(text);
        return add(texts, area);
    }

    public CPDFEditImageArea createNewImageArea(RectF rect, Bitmap bitmap) {
        if (!isValid() || (loadType & 2) == 0 || rect == null || bitmap == null) {
            return null;
        }
        PDImage image = fromBitmap(bitmap);
        return image == null ? null : add(images, new CPDFEditImageArea(this, image, CPDFEditImageArea.place(rect), -1));
    }

    /** @param password not used */
    public CPDFEditImageArea createNewImageArea(RectF rect, String imagePath, String password) {
        if (!isValid() || (loadType & 2) == 0 || rect == null || imagePath == null) {
            return null;
        }
        PDImage image = fromFile(imagePath);
        return image == null ? null : add(images, new CPDFEditImageArea(this, image, CPDFEditImageArea.place(rect), -1));
    }

    public CPDFEditImageArea replaceEditImageAreaWithBitmap(CPDFEditImageArea area, RectF rect, Bitmap bitmap) {
        return replace(area, rect, bitmap == null ? null : fromBitmap(bitmap));
    }

    /** @param password not used */
    public CPDFEditImageArea replaceEditImageAreaWithBitmap(CPDFEditImageArea area, RectF rect, String imagePath,
                                                            String password) {
        return replace(area, rect, imagePath == null ? null : fromFile(imagePath));
    }

    private CPDFEditImageArea replace(CPDFEditImageArea area, RectF rect, PDImage image) {
        if (area == null || !area.isValid() || (loadType & 2) == 0 || area.page != this || rect == null
                || image == null) {
            return null;
        }
        area.image = image;
        area.replaced = true;
        area.matrix = CPDFEditImageArea.place(rect);
        area.clip = CPDFEditArea.sorted(rect);
        area.dirty = true;
        commit(area);
        return area;
    }

    private PDImage fromBitmap(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        bi.setRGB(0, 0, w, h, pixels, 0, w);
        synchronized (lock) {
            try {
                return LosslessFactory.createFromImage(doc, bi);
            } catch (IOException | RuntimeException e) {
                return null;
            }
        }
    }

    private PDImage fromFile(String path) {
        synchronized (lock) {
            try {
                return PDImageXObject.createFromFile(path, doc);
            } catch (IOException | RuntimeException e) {
                return null;
            }
        }
    }

    /** Removes a text, image or path area. */
    public boolean removeArea(CPDFEditArea area) {
        if (area == null || !area.isValid() || area.page != this) {
            return false;
        }
        area.removed = true;
        commit(area);
        return true;
    }

    private long copy(CPDFEditArea area, int type) {
        if (area == null || !area.isValid()) {
            return 0;
        }
        long handle = NEXT_CLIP.incrementAndGet();
        CLIPBOARD.put(handle, new Object[]{type, area.save(), area.dirty, doc});
        return handle;
    }

    /** @return a clipboard handle for {@link #pasteTextArea}, 0 on failure */
    public long copyTextArea(CPDFEditTextArea area) {
        return copy(area, 1);
    }

    public long cutTextArea(CPDFEditTextArea area) {
        long handle = copy(area, 1);
        return handle != 0 && removeArea(area) ? handle : 0;
    }

    public long copyImageArea(CPDFEditImageArea area) {
        return copy(area, 2);
    }

    public long cutImageArea(CPDFEditImageArea area) {
        long handle = copy(area, 2);
        return handle != 0 && removeArea(area) ? handle : 0;
    }

    /** 1 text, 2 image, 0 for no copied area. */
    public int getAreaInfoType(long handle) {
        Object[] c = CLIPBOARD.get(handle);
        return c == null ? 0 : (Integer) c[0];
    }

    /** Pastes a copied text area with its top left at the top left of rect. */
    public CPDFEditTextArea pasteTextArea(long handle, RectF rect) {
        Object[] c = CLIPBOARD.get(handle);
        if (!isValid() || (loadType & 1) == 0 || rect == null || c == null || (Integer) c[0] != 1) {
            return null;
        }
        CPDFEditTextArea area = new CPDFEditTextArea(this, new RectF());
        area.restore(c[1]);
        area.dirty = (Boolean) c[2];
        area.placeAt(rect.left, Math.max(rect.top, rect.bottom));
        return add(texts, area);
    }

    /** Pastes a copied image area with its top left at the top left of rect. */
    public CPDFEditImageArea pasteImageArea(long handle, RectF rect) {
        Object[] c = CLIPBOARD.get(handle);
        if (!isValid() || (loadType & 2) == 0 || rect == null || c == null || (Integer) c[0] != 2) {
            return null;
        }
        CPDFEditImageArea area = new CPDFEditImageArea(this, null, new Matrix(), -1);
        area.restore(c[1]);
        area.replaced = true;
        if (c[3] != doc) {
            try {
                area.image = LosslessFactory.createFromImage(doc, area.image.getImage());
            } catch (IOException | RuntimeException e) {
                return null;
            }
        }
        RectF f = area.getFrame(false);
        f.offset(rect.left - area.clip.left, Math.max(rect.top, rect.bottom) - area.clip.top);
        area.moveTo(f);
        return add(images, area);
    }

    // ---- undo ----

    public boolean canUndo() {
        return !undos.isEmpty();
    }

    public boolean canRedo() {
        return !redos.isEmpty();
    }

    /** Undoes the last change; returns the area it changed when that area is still there. */
    public CPDFEditArea undo() {
        return step(undos, redos);
    }

    public CPDFEditArea redo() {
        return step(redos, undos);
    }

    private CPDFEditArea step(Deque<Object[]> from, Deque<Object[]> to) {
        CPDFEditArea area;
        synchronized (lock) {
            if (!isValid() || from.isEmpty()) {
                return null;
            }
            Object[] entry = from.pop();
            to.push(new Object[]{committed, entry[1]});
            restore((Map<?, ?>) entry[0]);
            write();
            area = (CPDFEditArea) entry[1];
        }
        EditUndoRedoCallback cb = callback;
        if (cb != null) {
            cb.onUndoRedoCallback(getPageNum(), canUndo(), canRedo());
            cb.onUpdateUI(getPageNum());
        }
        return area.isValid() ? area : null;
    }

    private Map<CPDFEditArea, Object[]> snapshot() {
        Map<CPDFEditArea, Object[]> state = new IdentityHashMap<>();
        for (List<? extends CPDFEditArea> list : List.of(texts, images, paths)) {
            for (CPDFEditArea a : list) {
                state.put(a, new Object[]{a.removed, a.dirty, a.save()});
            }
        }
        return state;
    }

    private void restore(Map<?, ?> state) {
        for (List<? extends CPDFEditArea> list : List.of(texts, images, paths)) {
            for (CPDFEditArea a : list) {
                Object[] s = (Object[]) state.get(a);
                a.moved = false;
                if (s == null) {
                    a.removed = true;
                } else {
                    a.removed = (Boolean) s[0];
                    a.dirty = (Boolean) s[1];
                    a.restore(s[2]);
                }
            }
        }
    }

    /** Writes the change of area to the page and records it for undo. */
    void commit(CPDFEditArea area) {
        synchronized (lock) {
            if (!isValid()) {
                return;
            }
            undos.push(new Object[]{committed, area});
            if (undos.size() > MAX_UNDO) {
                undos.removeLast();
            }
            redos.clear();
            write();
        }
        EditUndoRedoCallback cb = callback;
        if (cb != null) {
            cb.onUndoRedoCallback(getPageNum(), canUndo(), canRedo());
        }
    }

    // ---- writing the page content ----

    private void write() {
        try {
            pdPage.setContents(new PDStream(doc, new ByteArrayInputStream(content()), COSName.FLATE_DECODE));
        } catch (IOException e) {
            // The page keeps its last content; the areas still hold the change.
        }
        committed = snapshot();
        for (List<? extends CPDFEditArea> list : List.of(texts, images, paths)) {
            for (CPDFEditArea a : list) {
                a.moved = false;
            }
        }
    }

    private byte[] content() throws IOException {
        Map<Integer, String> pre = new HashMap<>();
        Map<Integer, String> post = new HashMap<>();
        Set<Integer> drop = new HashSet<>();
        StringBuilder end = new StringBuilder();
        // Text showing operators of changed or removed text are replaced by moves; text sharing
        // one of them is written anew too.
        Set<Integer> textOps = new HashSet<>();
        Set<CPDFEditTextArea> taken = new HashSet<>();
        boolean more = true;
        while (more) {
            more = false;
            for (CPDFEditTextArea t : texts) {
                boolean shares = false;
                for (int op : t.ops) {
                    shares |= textOps.contains(op);
                }
                if (t.ops.length > 0 && !taken.contains(t) && (t.dirty || t.removed || shares)) {
                    if (!t.dirty && !t.removed) {
                        t.changed();
                    }
                    for (int op : t.ops) {
                        textOps.add(op);
                    }
                    taken.add(t);
                    more = true;
                }
            }
        }
        for (int op : textOps) {
            drop.add(op);
            pre.put(op, textMoves.getOrDefault(op, ""));
        }
        for (CPDFEditTextArea t : texts) {
            if (t.dirty && !t.removed) {
                t.write(end);
            }
        }
        for (CPDFEditImageArea a : images) {
            Matrix back = a.op >= 0 ? inverse(a.ctm) : null;
            if (a.op >= 0 && (a.removed || (a.dirty && (a.replaced || back == null)))) {
                drop.add(a.op);
            }
            if (a.removed || !a.dirty) {
                continue;
            }
            StringBuilder b = new StringBuilder("q ").append(alphaResource(a.alpha))
                    .append(rect(a.clip.left, a.clip.bottom, a.clip.width(), a.clip.top - a.clip.bottom))
                    .append(" re W n ").append(matrix(a.matrix)).append(" cm ");
            if (back == null) {
                end.append(b).append(imageResource(a)).append(" Do Q\n");
            } else if (a.replaced) {
                pre.put(a.op, "q " + matrix(back) + " cm " + b.substring(2) + imageResource(a) + " Do Q");
            } else {
                pre.put(a.op, "q " + matrix(back) + " cm " + b.substring(2));
                post.put(a.op, "Q");
            }
        }
        for (CPDFEditPathArea p : paths) {
            if (p.removed) {
                for (int i = p.first; i <= p.last; i++) {
                    drop.add(i);
                }
            } else if (p.dirty && inverse(p.ctm) != null) {
                pre.put(p.first, "q " + matrix(p.ctm.multiply(p.moved()).multiply(inverse(p.ctm))) + " cm");
                post.put(p.last, "Q");
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ContentStreamWriter writer = new ContentStreamWriter(out);
        out.write("q\n".getBytes(StandardCharsets.ISO_8859_1));
        List<COSBase> operands = new ArrayList<>();
        int op = -1;
        for (Object token : tokens) {
            if (!(token instanceof Operator)) {
                operands.add((COSBase) token);
                continue;
            }
            op++;
            if (pre.containsKey(op)) {
                out.write((pre.get(op) + "\n").getBytes(StandardCharsets.ISO_8859_1));
            }
            if (!drop.contains(op)) {
                for (COSBase operand : operands) {
                    writer.writeToken(operand);
                }
                writer.writeToken((Operator) token);
            }
            if (post.containsKey(op)) {
                out.write((post.get(op) + "\n").getBytes(StandardCharsets.ISO_8859_1));
            }
            operands.clear();
        }
        out.write(("Q\n" + end).getBytes(StandardCharsets.ISO_8859_1));
        return out.toByteArray();
    }

    private PDResources resources() {
        PDResources res = pdPage.getResources();
        if (res == null) {
            res = new PDResources();
            pdPage.setResources(res);
        }
        return res;
    }

    String fontResource(PDFont font) {
        return "/" + resources().add(font).getName();
    }

    /** An ExtGState setting alpha (0 to 1), or nothing for 1. */
    String alphaResource(float alpha) {
        if (alpha >= 1) {
            return "";
        }
        PDExtendedGraphicsState gs = alphas.computeIfAbsent(alpha, a -> {
            PDExtendedGraphicsState s = new PDExtendedGraphicsState();
            s.setNonStrokingAlphaConstant(a);
            s.setStrokingAlphaConstant(a);
            return s;
        });
        return "/" + resources().add(gs).getName() + " gs ";
    }

    private String imageResource(CPDFEditImageArea a) {
        if (!(a.image instanceof PDImageXObject)) {
            try {
                a.image = LosslessFactory.createFromImage(doc, a.image.getImage());
            } catch (IOException e) {
                return "";
            }
        }
        return "/" + resources().add((PDImageXObject) a.image).getName();
    }

    private static Matrix inverse(Matrix m) {
        try {
            return new Matrix(m.createAffineTransform().createInverse());
        } catch (java.awt.geom.NoninvertibleTransformException e) {
            return null;
        }
    }

    private static String matrix(Matrix m) {
        return num(m.getScaleX()) + " " + num(m.getShearY()) + " " + num(m.getShearX()) + " " + num(m.getScaleY())
                + " " + num(m.getTranslateX()) + " " + num(m.getTranslateY());
    }

    static String rect(float x, float y, float w, float h) {
        return num(x) + " " + num(y) + " " + num(w) + " " + num(h);
    }

    static String num(float v) {
        if (Float.isNaN(v) || Float.isInfinite(v)) {
            return "0";
        }
        return BigDecimal.valueOf(v).setScale(4, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }
}
