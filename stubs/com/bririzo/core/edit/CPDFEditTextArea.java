// Stand-in for the absent PDF core engine: content editing done on the page content with Apache PDFBox.
package com.bririzo.core.edit;

import android.graphics.PointF;
import android.graphics.RectF;

import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * A block of text: sections (paragraphs) of styled chars, laid out in lines. Read from the page it
 * keeps the place of every glyph; once changed it is laid out in its frame with the standard 14
 * fonts and written to the page anew. Places are cursor positions, ranges run from begin to end.
 */
public class CPDFEditTextArea extends CPDFEditArea {

    public enum Action {
        DO_BACK, DO_LEFT, DO_RIGHT, DO_UP, DO_DOWN
    }

    public enum PDFEditAlignType {
        PDFEditAlignLeft(0), PDFEditAlignMiddle(1), PDFEditAlignRight(2);

        public final int type;

        PDFEditAlignType(int type) {
            this.type = type;
        }

        public static PDFEditAlignType valueof(int type) {
            for (PDFEditAlignType t : values()) {
                if (t.type == type) {
                    return t;
                }
            }
            return PDFEditAlignLeft;
        }
    }

    /** PDF text rendering modes. */
    public enum PDFEditTextRenderingMode {
        PDFEditModeFill(0), PDFEditModeFillStroke(2);

        final int mode;

        PDFEditTextRenderingMode(int mode) {
            this.mode = mode;
        }
    }

    static final float ASCENT = 0.8f;
    static final float DESCENT = 0.2f;
    private static final Map<String, PDType1Font> FONTS = new ConcurrentHashMap<>();

    /** Style of a char; copied before a change, never changed in place. */
    static final class Style {
        String family;
        float size;
        int color;
        float alpha = 1;
        boolean bold;
        boolean italic;
        boolean underline;
        boolean strike;
        int mode;
        float stroke = 1;

        Style copy() {
            Style s = new Style();
            s.family = family;
            s.size = size;
            s.color = color;
            s.alpha = alpha;
            s.bold = bold;
            s.italic = italic;
            s.underline = underline;
            s.strike = strike;
            s.mode = mode;
            s.stroke = stroke;
            return s;
        }

        String fontName() {
            String suffix = bold ? (italic ? "-BoldOblique" : "-Bold") : (italic ? "-Oblique" : "");
            if ("Times".equals(family)) {
                return bold ? (italic ? "Times-BoldItalic" : "Times-Bold") : (italic ? "Times-Italic" : "Times-Roman");
            }
            return family + suffix;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Style)) {
                return false;
            }
            Style s = (Style) o;
            return family.equals(s.family) && size == s.size && color == s.color && alpha == s.alpha
                    && bold == s.bold && italic == s.italic && underline == s.underline && strike == s.strike
                    && mode == s.mode && stroke == s.stroke;
        }

        @Override
        public int hashCode() {
            return Objects.hash(family, size, color, bold, italic);
        }
    }

    /** A char; x, y (baseline) and w give its place on the page while the area is unchanged. */
    static final class Ch {
        final char c;
        final Style s;
        final float x;
        final float y;
        final float w;

        Ch(char c, Style s, float x, float y, float w) {
            this.c = c;
            this.s = s;
            this.x = x;
            this.y = y;
            this.w = w;
        }
    }

    static final class Section {
        final ArrayList<Ch> chars = new ArrayList<>();
        Style base;
        PDFEditAlignType align = PDFEditAlignType.PDFEditAlignLeft;

        Section copy() {
            Section s = new Section();
            s.chars.addAll(chars);
            s.base = base;
            s.align = align;
            return s;
        }
    }

    /** A laid-out line: chars start..end of section sec, xs the cursor x before each of them and after. */
    static final class Line {
        int sec;
        int start;
        int end;
        float top;
        float bottom;
        float base;
        float[] xs;
    }

    final ArrayList<Section> sections = new ArrayList<>();
    /** Operators of the page content that drew this text (empty for new areas). */
    int[] ops = new int[0];
    private RectF frame;
    private List<Line> lines;

    CPDFEditTextArea(CPDFEditPage page, RectF frame) {
        super(page);
        this.frame = frame;
    }

    // ---- fonts ----

    static String family(String fontName) {
        String n = fontName == null ? "" : fontName.toLowerCase();
        if (n.contains("courier") || n.contains("mono")) {
            return "Courier";
        }
        if (n.contains("times") || n.contains("roman") || (n.contains("serif") && !n.contains("sans"))) {
            return "Times";
        }
        return "Helvetica";
    }

    static PDType1Font font(Style s) {
        return FONTS.computeIfAbsent(s.fontName(),
                n -> new PDType1Font(Standard14Fonts.getMappedFontName(n)));
    }

    /** The char as the font encodes it, '?' when it can't. */
    static byte[] encode(PDType1Font font, char c) {
        try {
            return font.encode(String.valueOf(c));
        } catch (IOException | IllegalArgumentException e) {
            try {
                return font.encode("?");
            } catch (IOException ex) {
                return new byte[0];
            }
        }
    }

    private static float width(Ch ch) {
        PDType1Font font = font(ch.s);
        byte[] b = encode(font, ch.c);
        try {
            return b.length == 0 ? 0 : font.getWidth(b[0] & 0xFF) / 1000f * ch.s.size;
        } catch (IOException e) {
            return ch.s.size / 2;
        }
    }

    // ---- layout ----

    void changed() {
        if (!dirty) {
            // Laid out anew from now on: the frame is widened so the lines read from the page
            // keep their breaks with the new font.
            float max = 0;
            for (Section s : sections) {
                float w = 0;
                for (Ch ch : s.chars) {
                    w += width(ch);
                }
                max = Math.max(max, w);
            }
            frame.right = Math.max(frame.right, frame.left + max + 1);
            dirty = true;
        }
        lines = null;
    }

    List<Line> lines() {
        if (lines != null) {
            return lines;
        }
        List<Line> out = new ArrayList<>();
        float y = frame.top;
        for (int si = 0; si < sections.size(); si++) {
            Section sec = sections.get(si);
            List<Ch> chars = sec.chars;
            int n = chars.size();
            if (!dirty) {
                out.add(line(si, 0, n, chars.isEmpty() ? frame.top : chars.get(0).y, sec, true));
                continue;
            }
            int start = 0;
            do {
                float w = 0;
                int i = start;
                int brk = -1;
                while (i < n) {
                    float cw = width(chars.get(i));
                    if (w + cw > frame.width() && i > start) {
                        break;
                    }
                    w += cw;
                    if (chars.get(i).c == ' ') {
                        brk = i + 1;
                    }
                    i++;
                }
                int end = i < n && brk > start ? brk : i;
                float size = maxSize(sec, start, end);
                Line l = line(si, start, end, y - 0.9f * size, sec, false);
                l.top = y;
                y -= 1.2f * size;
                l.bottom = y;
                out.add(l);
                start = end;
            } while (start < n);
        }
        lines = out;
        return out;
    }

    private static float maxSize(Section sec, int start, int end) {
        float size = 0;
        for (int i = start; i < end; i++) {
            size = Math.max(size, sec.chars.get(i).s.size);
        }
        return size > 0 ? size : (end > 0 ? sec.chars.get(end - 1).s.size : sec.base.size);
    }

    private Line line(int si, int start, int end, float base, Section sec, boolean original) {
        Line l = new Line();
        l.sec = si;
        l.start = start;
        l.end = end;
        l.base = base;
        float size = maxSize(sec, start, end);
        l.top = base + ASCENT * size;
        l.bottom = base - DESCENT * size;
        l.xs = new float[end - start + 1];
        if (original && end > start) {
            for (int i = start; i < end; i++) {
                l.xs[i - start] = sec.chars.get(i).x;
            }
            Ch last = sec.chars.get(end - 1);
            l.xs[end - start] = last.x + last.w;
            return l;
        }
        float[] ws = new float[end - start];
        float lw = 0;
        float text = 0;
        for (int i = start; i < end; i++) {
            ws[i - start] = width(sec.chars.get(i));
            lw += ws[i - start];
            if (sec.chars.get(i).c != ' ') {
                text = lw;
            }
        }
        float x = frame.left;
        if (sec.align == PDFEditAlignType.PDFEditAlignMiddle) {
            x += (frame.width() - text) / 2;
        } else if (sec.align == PDFEditAlignType.PDFEditAlignRight) {
            x += frame.width() - text;
        }
        for (int i = 0; i <= ws.length; i++) {
            l.xs[i] = x;
            if (i < ws.length) {
                x += ws[i];
            }
        }
        return l;
    }

    /** Bounds of the lines of an unchanged area, made when it is read. */
    void fitFrame() {
        RectF r = null;
        for (Line l : lines()) {
            RectF lr = new RectF(l.xs[0], l.bottom, l.xs[l.xs.length - 1], l.top);
            if (r == null) {
                r = lr;
            } else {
                r.union(lr);
            }
        }
        if (r != null) {
            frame = new RectF(r.left, r.bottom, r.right, r.top);
        }
        lines = null;
    }

    @Override
    public RectF getFrame(boolean refresh) {
        if (!dirty) {
            return new RectF(frame);
        }
        List<Line> ls = lines();
        return new RectF(frame.left, frame.top, frame.right, ls.isEmpty() ? frame.top : ls.get(ls.size() - 1).bottom);
    }

    /** As {@link #setFrame(RectF, boolean)}; the last flag is not used. */
    public boolean setFrame(RectF rect, boolean isUpdate, boolean unused) {
        return setFrame(rect, isUpdate);
    }

    @Override
    void moveTo(RectF r) {
        float extra = 0;
        if (!dirty) {
            float w = frame.width();
            changed();
            extra = frame.width() - w;
        }
        frame = new RectF(r.left, r.top, r.right + extra, r.bottom);
        lines = null;
    }

    @Override
    Object save() {
        ArrayList<Section> copy = new ArrayList<>();
        for (Section s : sections) {
            copy.add(s.copy());
        }
        return new Object[]{new RectF(frame), copy};
    }

    @Override
    void restore(Object state) {
        Object[] st = (Object[]) state;
        frame = new RectF((RectF) st[0]);
        sections.clear();
        for (Object s : (List<?>) st[1]) {
            sections.add(((Section) s).copy());
        }
        lines = null;
    }

    /** Places a copy at (x, top) as a changed area. */
    void placeAt(float x, float top) {
        changed();
        frame.offset(x - frame.left, top - frame.top);
        lines = null;
    }

    // ---- places: a place is (section, offset) here, or a global index counting a section break as one char ----

    private int global(int s, int o) {
        int g = 0;
        for (int i = 0; i < s; i++) {
            g += sections.get(i).chars.size() + 1;
        }
        return g + o;
    }

    private int[] local(int g) {
        for (int s = 0; s < sections.size(); s++) {
            int n = sections.get(s).chars.size();
            if (g <= n) {
                return new int[]{s, Math.max(g, 0)};
            }
            g -= n + 1;
        }
        int last = sections.size() - 1;
        return new int[]{last, sections.get(last).chars.size()};
    }

    private int total() {
        return global(sections.size() - 1, sections.get(sections.size() - 1).chars.size());
    }

    private static int runEnd(List<Ch> chars, int i, int end) {
        if (i >= end) {
            return end;
        }
        Style st = chars.get(i).s;
        while (i < end && chars.get(i).s.equals(st)) {
            i++;
        }
        return i;
    }

    int global(CPDFEditCharPlace p) {
        int s = Math.max(0, Math.min(p.section_index, sections.size() - 1));
        Line line = null;
        int k = 0;
        for (Line l : lines()) {
            if (l.sec == s) {
                line = l;
                if (k++ == p.line_index) {
                    break;
                }
            }
        }
        List<Ch> chars = sections.get(s).chars;
        int o = line.start;
        for (int run = 0; run < p.run_index && o < line.end; run++) {
            o = runEnd(chars, o, line.end);
        }
        return global(s, Math.min(o + Math.max(p.char_index, 0), line.end));
    }

    private Line lineOf(int s, int o) {
        Line line = null;
        for (Line l : lines()) {
            if (l.sec == s) {
                line = l;
                if (o < l.end) {
                    break;
                }
            }
        }
        return line;
    }

    CPDFEditCharPlace place(int g) {
        int[] so = local(g);
        Line line = lineOf(so[0], so[1]);
        int li = 0;
        for (Line l : lines()) {
            if (l == line) {
                break;
            }
            if (l.sec == so[0]) {
                li++;
            }
        }
        List<Ch> chars = sections.get(so[0]).chars;
        int run = 0;
        int rs = line.start;
        while (true) {
            int re = runEnd(chars, rs, line.end);
            if (so[1] < re || re >= line.end) {
                break;
            }
            rs = re;
            run++;
        }
        return new CPDFEditCharPlace(so[0], li, run, so[1] - rs);
    }

    private CPDFEditCharItem item(int g) {
        int[] so = local(g);
        Line line = lineOf(so[0], so[1]);
        float x = line.xs[Math.min(so[1], line.end) - line.start];
        float size = styleAt(so[0], so[1]).size;
        return new CPDFEditCharItem(place(g), new PointF(x, line.base - DESCENT * size),
                new PointF(x, line.base + ASCENT * size));
    }

    /** Style of the char before the place, else after it, else of the section. */
    private Style styleAt(int s, int o) {
        List<Ch> chars = sections.get(s).chars;
        if (o > 0 && o <= chars.size()) {
            return chars.get(o - 1).s;
        }
        return chars.isEmpty() ? sections.get(s).base : chars.get(0).s;
    }

    private Style styleAt(CPDFEditCharPlace p) {
        int[] so = local(global(p));
        return styleAt(so[0], so[1]);
    }

    /** The cursor offset nearest to x in line l. */
    private int offsetAt(Line l, float x) {
        int o = l.start;
        while (o < l.end && x > (l.xs[o - l.start] + l.xs[o - l.start + 1]) / 2) {
            o++;
        }
        if (o == l.end && o < sections.get(l.sec).chars.size() && o > l.start) {
            o--;
        }
        return global(l.sec, o);
    }

    private int hit(float x, float y) {
        Line best = null;
        float dist = Float.MAX_VALUE;
        for (Line l : lines()) {
            float d = y > l.top ? y - l.top : (y < l.bottom ? l.bottom - y : 0);
            if (d < dist) {
                dist = d;
                best = l;
            }
        }
        return offsetAt(best, x);
    }

    // ---- edits ----

    private int insert(int g, String text) {
        int[] so = local(g);
        int s = so[0];
        int o = so[1];
        Style st = styleAt(s, o);
        Section sec = sections.get(s);
        for (char c : text.toCharArray()) {
            if (c == '\r') {
                continue;
            }
            if (c == '\n') {
                Section next = new Section();
                next.base = st;
                next.align = sec.align;
                List<Ch> tail = sec.chars.subList(o, sec.chars.size());
                next.chars.addAll(tail);
                tail.clear();
                sections.add(++s, next);
                sec = next;
                o = 0;
            } else {
                sec.chars.add(o++, new Ch(c, st, 0, 0, 0));
            }
            g++;
        }
        return g;
    }

    private void delete(int ga, int gb) {
        int[] a = local(ga);
        int[] b = local(gb);
        Section sa = sections.get(a[0]);
        Section sb = sections.get(b[0]);
        List<Ch> tail = new ArrayList<>(sb.chars.subList(b[1], sb.chars.size()));
        sa.chars.subList(a[1], sa.chars.size()).clear();
        sa.chars.addAll(tail);
        sections.subList(a[0] + 1, b[0] + 1).clear();
    }

    /** Adds text at the end without writing it to the page. */
    void append(String text) {
        insert(total(), text);
        lines = null;
    }

    private void commitText() {
        changed();
        page.commit(this);
    }

    public CPDFEditCharItem insertText(CPDFEditCharPlace place, String text) {
        if (!isValid() || place == null || text == null) {
            return null;
        }
        int g = insert(global(place), text);
        commitText();
        return item(g);
    }

    /** Replaces the text from begin to end. */
    public CPDFEditCharItem insertTextRange(CPDFEditCharPlace begin, CPDFEditCharPlace end, String text) {
        if (!isValid() || begin == null || end == null) {
            return null;
        }
        int ga = Math.min(global(begin), global(end));
        int gb = Math.max(global(begin), global(end));
        delete(ga, gb);
        int g = insert(ga, text == null ? "" : text);
        commitText();
        return item(g);
    }

    public CPDFEditCharItem deleteText(CPDFEditCharPlace begin, CPDFEditCharPlace end) {
        return insertTextRange(begin, end, "");
    }

    /** Backspace or a cursor move; returns the new cursor. */
    public CPDFEditCharItem onAction(CPDFEditCharPlace place, Action action) {
        if (!isValid() || place == null) {
            return null;
        }
        int g = global(place);
        switch (action) {
            case DO_BACK:
                if (g > 0) {
                    delete(g - 1, g);
                    commitText();
                    g--;
                }
                return item(g);
            case DO_LEFT:
                return item(Math.max(g - 1, 0));
            case DO_RIGHT:
                return item(Math.min(g + 1, total()));
            default:
                int[] so = local(g);
                List<Line> ls = lines();
                Line l = lineOf(so[0], so[1]);
                int i = ls.indexOf(l) + (action == Action.DO_UP ? -1 : 1);
                if (i < 0 || i >= ls.size()) {
                    return item(g);
                }
                return item(offsetAt(ls.get(i), l.xs[so[1] - l.start]));
        }
    }

    public CPDFEditCharItem selectCharItemAtPos(float x, float y) {
        return isValid() ? item(hit(x, y)) : null;
    }

    public CPDFEditCharItem getEditCharItemFromPlace(CPDFEditCharPlace place) {
        return isValid() && place != null ? item(global(place)) : null;
    }

    /** The cursor before the first char. */
    public CPDFEditCharItem getBeginCharPlace() {
        return isValid() ? item(0) : null;
    }

    /** The cursor after the last char. */
    public CPDFEditCharItem getEndCharPlace() {
        return isValid() ? item(total()) : null;
    }

    public boolean isEmptyArea() {
        return getAllText().trim().isEmpty();
    }

    private String text(int ga, int gb) {
        StringBuilder b = new StringBuilder();
        for (int g = ga; g < gb; g++) {
            int[] so = local(g);
            List<Ch> chars = sections.get(so[0]).chars;
            b.append(so[1] < chars.size() ? chars.get(so[1]).c : '\n');
        }
        return b.toString();
    }

    public String getText(CPDFEditCharPlace begin, CPDFEditCharPlace end) {
        if (begin == null || end == null) {
            return null;
        }
        return text(Math.min(global(begin), global(end)), Math.max(global(begin), global(end)));
    }

    public String getAllText() {
        return text(0, total());
    }

    // ---- selections ----

    private List<CPDFEditSelection> selections(int ga, int gb) {
        List<CPDFEditSelection> out = new ArrayList<>();
        for (Line l : lines()) {
            int gs = global(l.sec, l.start);
            int lo = Math.max(ga, gs);
            int hi = Math.min(gb, gs + l.end - l.start);
            if (lo < hi) {
                RectF r = new RectF(l.xs[lo - gs], l.top, l.xs[hi - gs], l.bottom);
                out.add(new CPDFEditSelection(r, place(lo), place(hi)));
            }
        }
        return out;
    }

    public List<CPDFEditSelection> getCurrentAreaSelections() {
        return !isValid() ? new ArrayList<>() : getCurrentAreaSelections(getBeginCharPlace().getPlace(), getEndCharPlace().getPlace());
    }

    /** One selection per line between the two places. */
    public List<CPDFEditSelection> getCurrentAreaSelections(CPDFEditCharPlace begin, CPDFEditCharPlace end) {
        if (!isValid() || begin == null || end == null) {
            return new ArrayList<>();
        }
        return selections(Math.min(global(begin), global(end)), Math.max(global(begin), global(end)));
    }

    /** The word at the point, or null where there is none. */
    public CPDFEditSelection getSelectionForWordPos(float x, float y) {
        if (!isValid()) {
            return null;
        }
        int[] so = local(hit(x, y));
        List<Ch> chars = sections.get(so[0]).chars;
        int a = so[1];
        if (a == chars.size() || (a > 0 && !Character.isLetterOrDigit(chars.get(a).c))) {
            a--;
        }
        if (a < 0 || !Character.isLetterOrDigit(chars.get(a).c)) {
            return null;
        }
        int b = a;
        while (a > 0 && Character.isLetterOrDigit(chars.get(a - 1).c)) {
            a--;
        }
        while (b < chars.size() && Character.isLetterOrDigit(chars.get(b).c)) {
            b++;
        }
        int ga = global(so[0], a);
        int gb = global(so[0], b);
        RectF r = null;
        for (CPDFEditSelection s : selections(ga, gb)) {
            if (r == null) {
                r = s.getRectF();
            } else {
                r.union(s.getRectF());
            }
        }
        return new CPDFEditSelection(sorted(r), place(ga), place(gb));
    }

    // ---- styles ----

    private <T> T styleOf(CPDFEditCharPlace p, Function<Style, T> f) {
        return isValid() && p != null ? f.apply(styleAt(p)) : null;
    }

    /** The value shared by every char in the range, null when they differ. */
    private <T> T styleOf(CPDFEditCharPlace begin, CPDFEditCharPlace end, Function<Style, T> f) {
        if (!isValid() || begin == null || end == null) {
            return null;
        }
        int ga = Math.min(global(begin), global(end));
        int gb = Math.max(global(begin), global(end));
        if (ga == gb) {
            return styleOf(begin, f);
        }
        T value = null;
        for (int g = ga; g < gb; g++) {
            int[] so = local(g);
            List<Ch> chars = sections.get(so[0]).chars;
            if (so[1] < chars.size()) {
                T v = f.apply(chars.get(so[1]).s);
                if (value != null && !value.equals(v)) {
                    return null;
                }
                value = v;
            }
        }
        return value;
    }

    private boolean restyle(CPDFEditCharPlace begin, CPDFEditCharPlace end, Consumer<Style> change) {
        if (!isValid() || begin == null || end == null) {
            return false;
        }
        int ga = Math.min(global(begin), global(end));
        int gb = Math.max(global(begin), global(end));
        if (ga == gb) {
            return false;
        }
        for (int g = ga; g < gb; g++) {
            int[] so = local(g);
            Section sec = sections.get(so[0]);
            if (so[1] < sec.chars.size()) {
                Ch ch = sec.chars.get(so[1]);
                Style st = ch.s.copy();
                change.accept(st);
                sec.chars.set(so[1], new Ch(ch.c, st, ch.x, ch.y, ch.w));
            } else if (sec.chars.isEmpty()) {
                sec.base = sec.base.copy();
                change.accept(sec.base);
            }
        }
        commitText();
        return true;
    }

    public String getFontName(CPDFEditCharPlace place) {
        return styleOf(place, Style::fontName);
    }

    /** Null when the chars differ. */
    public String getFontNameByRange(CPDFEditCharPlace begin, CPDFEditCharPlace end) {
        return styleOf(begin, end, Style::fontName);
    }

    /** Sets the font family (Helvetica, Times or Courier, by name); Bold/Italic in the name set those. */
    public boolean setFontFromNativeTrueTypeFont(CPDFEditCharPlace begin, CPDFEditCharPlace end, String fontName) {
        return fontName != null && restyle(begin, end, s -> {
            s.family = family(fontName);
            s.bold |= fontName.contains("Bold");
            s.italic |= fontName.contains("Italic") || fontName.contains("Oblique");
        });
    }

    public float getFontSize(CPDFEditCharPlace place) {
        Float v = styleOf(place, s -> s.size);
        return v == null ? -1 : v;
    }

    /** -1 when the chars differ. */
    public float getFontSizeByRange(CPDFEditCharPlace begin, CPDFEditCharPlace end) {
        Float v = styleOf(begin, end, s -> s.size);
        return v == null ? -1 : v;
    }

    public boolean setCharsFontSize(CPDFEditCharPlace begin, CPDFEditCharPlace end, float size) {
        return size > 0 && restyle(begin, end, s -> s.size = size);
    }

    /** Opaque ARGB (the alpha is the transparency); 0 for none. */
    public int getColor(CPDFEditCharPlace place) {
        Integer v = styleOf(place, s -> s.color);
        return v == null ? 0 : v;
    }

    /** 0 when the chars differ. */
    public int getColorByRange(CPDFEditCharPlace begin, CPDFEditCharPlace end) {
        Integer v = styleOf(begin, end, s -> s.color);
        return v == null ? 0 : v;
    }

    public boolean setCharsFontColor(CPDFEditCharPlace begin, CPDFEditCharPlace end, int color) {
        return restyle(begin, end, s -> s.color = color | 0xFF000000);
    }

    /** Opacity, 0 to 1. */
    public float getTransparency(CPDFEditCharPlace place) {
        Float v = styleOf(place, s -> s.alpha);
        return v == null ? -1 : v;
    }

    public float getTransparancyByRange(CPDFEditCharPlace begin, CPDFEditCharPlace end) {
        Float v = styleOf(begin, end, s -> s.alpha);
        return v == null ? -1 : v;
    }

    public boolean setCharsTransparancy(CPDFEditCharPlace begin, CPDFEditCharPlace end, float alpha) {
        return restyle(begin, end, s -> s.alpha = Math.max(0, Math.min(1, alpha)));
    }

    public boolean setCharsFontBold(CPDFEditCharPlace begin, CPDFEditCharPlace end) {
        return restyle(begin, end, s -> s.bold = true);
    }

    public boolean clearCharsFontBold(CPDFEditCharPlace begin, CPDFEditCharPlace end) {
        return restyle(begin, end, s -> s.bold = false);
    }

    public boolean isBold(CPDFEditCharPlace place) {
        return Boolean.TRUE.equals(styleOf(place, s -> s.bold));
    }

    public boolean isBoldByRange(CPDFEditCharPlace begin, CPDFEditCharPlace end) {
        return Boolean.TRUE.equals(styleOf(begin, end, s -> s.bold));
    }

    public boolean setCharsFontItalic(CPDFEditCharPlace begin, CPDFEditCharPlace end) {
        return restyle(begin, end, s -> s.italic = true);
    }

    public boolean clearCharsFontItalic(CPDFEditCharPlace begin, CPDFEditCharPlace end) {
        return restyle(begin, end, s -> s.italic = false);
    }

    public boolean isItalic(CPDFEditCharPlace place) {
        return Boolean.TRUE.equals(styleOf(place, s -> s.italic));
    }

    public boolean isItalicByRange(CPDFEditCharPlace begin, CPDFEditCharPlace end) {
        return Boolean.TRUE.equals(styleOf(begin, end, s -> s.italic));
    }

    public boolean addUnderline(CPDFEditCharPlace begin, CPDFEditCharPlace end) {
        return restyle(begin, end, s -> s.underline = true);
    }

    public boolean removeUnderline(CPDFEditCharPlace begin, CPDFEditCharPlace end) {
        return restyle(begin, end, s -> s.underline = false);
    }

    public boolean isUnderlineByRange(CPDFEditCharPlace begin, CPDFEditCharPlace end) {
        return Boolean.TRUE.equals(styleOf(begin, end, s -> s.underline));
    }

    public boolean addStrikethrough(CPDFEditCharPlace begin, CPDFEditCharPlace end) {
        return restyle(begin, end, s -> s.strike = true);
    }

    public boolean removeStrikethrough(CPDFEditCharPlace begin, CPDFEditCharPlace end) {
        return restyle(begin, end, s -> s.strike = false);
    }

    public boolean setCharsFontRederingMode(CPDFEditCharPlace begin, CPDFEditCharPlace end,
                                            PDFEditTextRenderingMode mode) {
        return restyle(begin, end, s -> s.mode = mode.mode);
    }

    public boolean setCharsFontStrokeWidth(CPDFEditCharPlace begin, CPDFEditCharPlace end, int width) {
        return restyle(begin, end, s -> s.stroke = width);
    }

    public PDFEditAlignType getAlign(CPDFEditCharPlace place) {
        return isValid() && place != null ? sections.get(local(global(place))[0]).align : null;
    }

    public PDFEditAlignType getAlignByRange(CPDFEditCharPlace begin, CPDFEditCharPlace end) {
        if (!isValid() || begin == null || end == null) {
            return null;
        }
        int a = local(global(begin))[0];
        int b = local(global(end))[0];
        PDFEditAlignType align = sections.get(a).align;
        for (int s = Math.min(a, b); s <= Math.max(a, b); s++) {
            if (sections.get(s).align != align) {
                return null;
            }
        }
        return align;
    }

    /** Aligns every section the range touches. */
    public boolean setAligningSection(CPDFEditCharPlace begin, CPDFEditCharPlace end, PDFEditAlignType align) {
        if (!isValid() || begin == null || end == null || align == null) {
            return false;
        }
        int a = local(global(begin))[0];
        int b = local(global(end))[0];
        for (int s = Math.min(a, b); s <= Math.max(a, b); s++) {
            sections.get(s).align = align;
        }
        commitText();
        return true;
    }

    // ---- writing ----

    /** Appends the content operators that draw the text. */
    void write(StringBuilder out) {
        for (Line l : lines()) {
            List<Ch> chars = sections.get(l.sec).chars;
            for (int i = l.start; i < l.end; ) {
                int j = runEnd(chars, i, l.end);
                Style s = chars.get(i).s;
                PDType1Font font = font(s);
                StringBuilder hex = new StringBuilder();
                for (int k = i; k < j; k++) {
                    for (byte b : encode(font, chars.get(k).c)) {
                        hex.append(String.format("%02X", b & 0xFF));
                    }
                }
                float x = l.xs[i - l.start];
                float w = l.xs[j - l.start] - x;
                String rgb = CPDFEditPage.num(((s.color >> 16) & 0xFF) / 255f) + " "
                        + CPDFEditPage.num(((s.color >> 8) & 0xFF) / 255f) + " " + CPDFEditPage.num((s.color & 0xFF) / 255f);
                out.append("q ").append(page.alphaResource(s.alpha)).append(rgb).append(" rg ").append(rgb)
                        .append(" RG ").append(CPDFEditPage.num(s.stroke)).append(" w BT ")
                        .append(page.fontResource(font)).append(' ').append(CPDFEditPage.num(s.size)).append(" Tf ")
                        .append(s.mode).append(" Tr 1 0 0 1 ").append(CPDFEditPage.num(x)).append(' ')
                        .append(CPDFEditPage.num(l.base)).append(" Tm <").append(hex).append("> Tj ET");
                if (s.underline) {
                    out.append(' ').append(CPDFEditPage.rect(x, l.base - 0.15f * s.size, w, 0.05f * s.size)).append(" re f");
                }
                if (s.strike) {
                    out.append(' ').append(CPDFEditPage.rect(x, l.base + 0.25f * s.size, w, 0.05f * s.size)).append(" re f");
                }
                out.append(" Q\n");
                i = j;
            }
        }
    }
}
