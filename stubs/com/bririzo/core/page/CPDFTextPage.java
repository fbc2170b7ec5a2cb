package com.bririzo.core.page;

import android.graphics.PointF;
import android.graphics.RectF;

import org.apache.pdfbox.pdmodel.font.PDFontDescriptor;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;
import org.apache.pdfbox.util.Matrix;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the absent PDF core engine: the characters of a page and their boxes (page space,
 * top greater than bottom), read with PDFBox's {@link PDFTextStripper} in reading order. Word
 * gaps become ' ' and line ends '\n'; these have no box of their own (a gap takes the space
 * between its neighbours).
 */
public class CPDFTextPage {

    private static class Char {
        final String text;
        final int line;
        RectF box;

        Char(String text, int line, RectF box) {
            this.text = text;
            this.line = line;
            this.box = box;
        }
    }

    private final CPDFPage page;
    private final List<Char> chars = new ArrayList<>();
    private final StringBuilder text = new StringBuilder();
    /** Offset in text of each char. */
    private int[] offsets = new int[0];

    CPDFTextPage(CPDFPage page) {
        this.page = page;
        synchronized (page.getDocument().getNativeAccessLock()) {
            try {
                new Reader().read();
            } catch (IOException | RuntimeException e) {
                chars.clear();
            }
        }
        offsets = new int[chars.size()];
        for (int i = 0; i < chars.size(); i++) {
            offsets[i] = text.length();
            text.append(chars.get(i).text);
            Char c = chars.get(i);
            if (c.text.equals(" ") && c.box == null && i > 0 && i + 1 < chars.size()) {
                Char prev = chars.get(i - 1);
                Char next = chars.get(i + 1);
                if (prev.box != null && next.box != null && prev.line == next.line && prev.box.right <= next.box.left) {
                    c.box = new RectF(prev.box.right, Math.max(prev.box.top, next.box.top),
                            next.box.left, Math.min(prev.box.bottom, next.box.bottom));
                }
            }
        }
    }

    private class Reader extends PDFTextStripper {
        private int line;
        private float originX;
        private float originY;

        void read() throws IOException {
            // PDFBox moves text positions by the crop box's lower left corner; it is added back.
            originX = page.getPDPage().getCropBox().getLowerLeftX();
            originY = page.getPDPage().getCropBox().getLowerLeftY();
            setSortByPosition(true);
            setStartPage(page.getPageNum() + 1);
            setEndPage(page.getPageNum() + 1);
            getText(page.getDocument().getPDDocument());
        }

        @Override
        protected void writeString(String string, List<TextPosition> positions) {
            for (TextPosition p : positions) {
                chars.add(new Char(p.getUnicode(), line, box(p, originX, originY)));
            }
        }

        @Override
        protected void writeWordSeparator() {
            chars.add(new Char(" ", line, null));
        }

        @Override
        protected void writeLineSeparator() {
            if (!chars.isEmpty() && chars.get(chars.size() - 1).box != null) {
                chars.add(new Char("\n", line, null));
            }
            line++;
        }
    }

    /** The glyph's box in user space, along the text direction from ascent to descent. */
    private static RectF box(TextPosition p, float originX, float originY) {
        Matrix m = p.getTextMatrix();
        float size = p.getFontSizeInPt();
        PDFontDescriptor fd = p.getFont().getFontDescriptor();
        float ascent = fd != null && fd.getAscent() > 0 ? fd.getAscent() / 1000 * size : p.getHeightDir();
        float descent = fd != null && fd.getDescent() < 0 ? -fd.getDescent() / 1000 * size : size * 0.2f;
        float len = (float) Math.hypot(m.getValue(0, 0), m.getValue(0, 1));
        float dx = len == 0 ? 1 : m.getValue(0, 0) / len;
        float dy = len == 0 ? 0 : m.getValue(0, 1) / len;
        float x = m.getTranslateX() + originX;
        float y = m.getTranslateY() + originY;
        float w = p.getWidthDirAdj();
        float[] xs = {x - dy * ascent, x + dy * descent, x + dx * w - dy * ascent, x + dx * w + dy * descent};
        float[] ys = {y + dx * ascent, y - dx * descent, y + dy * w + dx * ascent, y + dy * w - dx * descent};
        RectF r = new RectF(xs[0], ys[0], xs[0], ys[0]);
        for (int i = 1; i < 4; i++) {
            r.left = Math.min(r.left, xs[i]);
            r.right = Math.max(r.right, xs[i]);
            r.bottom = Math.min(r.bottom, ys[i]);
            r.top = Math.max(r.top, ys[i]);
        }
        return r;
    }

    public boolean isValid() {
        return page.isValid();
    }

    public int getCountChars() {
        return chars.size();
    }

    public String getText(CPDFTextRange range) {
        int start = Math.max(0, range.location);
        int end = Math.min(chars.size(), range.location + range.length);
        if (start >= end) {
            return "";
        }
        return text.substring(offsets[start], end == chars.size() ? text.length() : offsets[end]);
    }

    /** The char whose box, widened by the tolerances, holds the point (the nearest one), or -1. */
    public int getCharIndexAtPos(PointF point, int toleranceX, int toleranceY) {
        int found = -1;
        float best = Float.MAX_VALUE;
        for (int i = 0; i < chars.size(); i++) {
            RectF b = chars.get(i).box;
            if (b == null || chars.get(i).text.trim().isEmpty()) {
                continue;
            }
            float dx = Math.max(0, Math.max(b.left - point.x, point.x - b.right));
            float dy = Math.max(0, Math.max(b.bottom - point.y, point.y - b.top));
            if (dx <= toleranceX && dy <= toleranceY && dx + dy < best) {
                best = dx + dy;
                found = i;
            }
        }
        return found;
    }

    /** The chars between the caret positions nearest to the two points, or null. */
    public CPDFTextRange getCharsRangeAtPos(PointF from, PointF to, int toleranceX, int toleranceY) {
        int a = caretAt(from);
        int b = caretAt(to);
        if (a < 0 || b < 0 || a == b) {
            return null;
        }
        return new CPDFTextRange(Math.min(a, b), Math.abs(b - a));
    }

    /** The caret before or after the char nearest to the point. */
    private int caretAt(PointF point) {
        int found = -1;
        float best = Float.MAX_VALUE;
        for (int i = 0; i < chars.size(); i++) {
            RectF b = chars.get(i).box;
            if (b == null) {
                continue;
            }
            float dx = Math.max(0, Math.max(b.left - point.x, point.x - b.right));
            float dy = Math.max(0, Math.max(b.bottom - point.y, point.y - b.top));
            // A line's vertical distance weighs more, so the point's own line wins.
            float d = dx + dy * 4;
            if (d < best) {
                best = d;
                found = i;
            }
        }
        if (found < 0) {
            return -1;
        }
        RectF b = chars.get(found).box;
        return point.x > b.centerX() ? found + 1 : found;
    }

    /** The word (letters and digits) under the point, as one selection. */
    public CPDFTextSelection[] getSelectionForWordPos(PointF point) {
        int index = getCharIndexAtPos(point, 2, 2);
        if (index < 0) {
            return null;
        }
        int start = index;
        int end = index + 1;
        if (isWordChar(index)) {
            while (start > 0 && isWordChar(start - 1)) {
                start--;
            }
            while (end < chars.size() && isWordChar(end)) {
                end++;
            }
        }
        return getSelectionsByLineForRange(new CPDFTextRange(start, end - start));
    }

    private boolean isWordChar(int i) {
        String s = chars.get(i).text;
        return !s.isEmpty() && Character.isLetterOrDigit(s.codePointAt(0));
    }

    /** One selection per text line of the range. */
    public CPDFTextSelection[] getSelectionsByLineForRange(CPDFTextRange range) {
        int start = Math.max(0, range.location);
        int end = Math.min(chars.size(), range.location + range.length);
        List<Integer> picked = new ArrayList<>();
        for (int i = start; i < end; i++) {
            picked.add(i);
        }
        return byLine(picked);
    }

    public CPDFTextSelection[] getSelectionsByTextForRange(CPDFTextRange range) {
        return getSelectionsByLineForRange(range);
    }

    /** One selection per text line, of the chars whose centre lies in the page rect. */
    public CPDFTextSelection[] getSelectionsByLineForRect(RectF rect) {
        float left = Math.min(rect.left, rect.right);
        float right = Math.max(rect.left, rect.right);
        float bottom = Math.min(rect.top, rect.bottom);
        float top = Math.max(rect.top, rect.bottom);
        List<Integer> picked = new ArrayList<>();
        for (int i = 0; i < chars.size(); i++) {
            RectF b = chars.get(i).box;
            if (b != null && b.centerX() >= left && b.centerX() <= right
                    && b.centerY() >= bottom && b.centerY() <= top) {
                picked.add(i);
            }
        }
        return byLine(picked);
    }

    /** Groups char indexes (ascending) by line: each selection spans its line's first to last boxed char. */
    private CPDFTextSelection[] byLine(List<Integer> picked) {
        List<CPDFTextSelection> result = new ArrayList<>();
        int first = -1;
        int last = -1;
        RectF bounds = null;
        for (int n = 0; n <= picked.size(); n++) {
            Char c = n < picked.size() ? chars.get(picked.get(n)) : null;
            if (bounds != null && (c == null || c.line != chars.get(first).line)) {
                result.add(new CPDFTextSelection(bounds, new CPDFTextRange(first, last - first + 1)));
                bounds = null;
            }
            if (c == null || c.box == null || c.text.equals("\n")) {
                continue;
            }
            int i = picked.get(n);
            if (bounds == null) {
                first = i;
                bounds = new RectF(c.box);
            } else {
                bounds.left = Math.min(bounds.left, c.box.left);
                bounds.right = Math.max(bounds.right, c.box.right);
                bounds.bottom = Math.min(bounds.bottom, c.box.bottom);
                bounds.top = Math.max(bounds.top, c.box.top);
            }
            last = i;
        }
        return result.toArray(new CPDFTextSelection[0]);
    }

    /** Matches of keyword from char startIndex on. */
    List<CPDFTextRange> find(String keyword, int startIndex, boolean matchCase, boolean wholeWord) {
        List<CPDFTextRange> found = new ArrayList<>();
        if (keyword == null || keyword.isEmpty() || chars.isEmpty()) {
            return found;
        }
        String s = text.toString();
        int from = offsets[Math.max(0, Math.min(startIndex, chars.size() - 1))];
        for (int at = from; at + keyword.length() <= s.length(); at++) {
            if (!s.regionMatches(!matchCase, at, keyword, 0, keyword.length())) {
                continue;
            }
            int endAt = at + keyword.length();
            if (wholeWord && ((at > 0 && Character.isLetterOrDigit(s.charAt(at - 1)))
                    || (endAt < s.length() && Character.isLetterOrDigit(s.charAt(endAt))))) {
                continue;
            }
            int first = charAt(at);
            int last = charAt(endAt - 1);
            found.add(new CPDFTextRange(first, last - first + 1));
            at = endAt - 1;
        }
        return found;
    }

    /** The char holding text offset at. */
    private int charAt(int at) {
        int lo = 0;
        int hi = offsets.length - 1;
        while (lo < hi) {
            int mid = (lo + hi + 1) / 2;
            if (offsets[mid] <= at) {
                lo = mid;
            } else {
                hi = mid - 1;
            }
        }
        return lo;
    }
}
