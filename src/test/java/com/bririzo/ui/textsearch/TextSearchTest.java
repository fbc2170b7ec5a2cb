/*
 * Tests keyword search over a reader's PDF pages: per-page hit counts for a keyword and flag
 * value, the hit rects in the unzoomed page view and how the page view paints them, and stepping
 * through hits forward and backward across pages with wraparound. The first test uses the searcher
 * of a reader opened by the fixture. The other two build small Helvetica PDFs and drive a searcher
 * over the bare document. Each test sets keyword and flags with setSearchConfig before searching,
 * and calls searchBegin before stepping.
 */
package com.bririzo.ui.textsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.bririzo.core.document.CPDFDocument;
import com.bririzo.core.page.CPDFTextPage;
import com.bririzo.core.page.CPDFTextRange;
import com.bririzo.ui.ReaderFixture;
import com.bririzo.ui.reader.CPDFPageView;
import com.bririzo.ui.reader.CPDFReaderView;

import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TextSearchTest {

    /**
     * The hits per page, their rects in the unzoomed page view, painted with the focused colour for the
     * current hit; forward and backward move the reader.
     */
    @Test
    public void searchInViewMode() throws Exception {
        ReaderFixture f = ReaderFixture.open();
        CPDFReaderView rv = f.readerView;
        ITextSearcher searcher = rv.getTextSearcher();
        // Flags 0 ignore case and count substrings, so "page" also finds "Page" on page 1.
        searcher.setSearchConfig("page", 0);
        CPDFDocument doc = rv.getPDFDocument();
        // searchKeyword returns one page's hits as text ranges without starting navigation; page 0
        // has two hits, page 1 one.
        ArrayList<CPDFTextRange> hits0 = searcher.searchKeyword(0);
        ArrayList<CPDFTextRange> hits1 = searcher.searchKeyword(1);
        assertEquals(2, hits0.size());
        assertEquals(1, hits1.size());
        CPDFTextPage text0 = doc.pageAtIndex(0).getTextPage();
        assertEquals("page", text0.getText(hits0.get(0)));
        assertEquals("page", text0.getText(hits0.get(1)));
        assertEquals("Page", doc.pageAtIndex(1).getTextPage().getText(hits1.get(0)));

        // Starting at page 0, index 0 makes the first hit of page 0 the selected one, as the
        // selected-selection check below shows.
        searcher.searchBegin(0, 0);
        assertTrue(rv.isSearchingKeyword());
        // The unzoomed page view is in points, y down.
        ArrayList<RectF> rects = searcher.getSelections(0);
        PDType1Font helv = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
        // s is view pixels per point, taken from the page view width over the page width in
        // points. Helvetica widths are in thousandths of the font size, so times 18 and divided by
        // 1000 they give points, and the line starts at x 72.
        float s = rv.getPageNoZoomSize(0).width() / 595.27563f;
        float left = (72 + helv.getStringWidth("Sample document, ") * 18 / 1000) * s;
        float right = (72 + helv.getStringWidth("Sample document, page") * 18 / 1000) * s;
        assertEquals(2, rects.size());
        assertEquals(left, rects.get(0).left, 1);
        assertEquals(right, rects.get(0).right, 1);
        // baseline 760 from the top of 841.89
        assertTrue(rects.get(0).top < (841.89f - 760) * s && rects.get(0).bottom > (841.89f - 760) * s);
        assertEquals(rects.get(0), searcher.getSelectedSelections().get(0));
        CPDFPageView page = f.page(0);
        List<RectF> normal = new ArrayList<>();
        List<RectF> focused = new ArrayList<>();
        // The canvas records drawRect fills. Translucent yellow marks ordinary hits and
        // translucent red the focused one, so page 0 should show one of each.
        page.draw(new Canvas(Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawRect(RectF rect, Paint paint) {
                if (paint.getStyle() == Paint.Style.FILL && paint.getColor() == 0x77ffff00) {
                    normal.add(new RectF(rect));
                } else if (paint.getStyle() == Paint.Style.FILL && paint.getColor() == 0x77ff0000) {
                    focused.add(new RectF(rect));
                }
            }
        });
        // The page view draws in its scaled coordinates, so the unzoomed rects are multiplied by
        // its scale before comparing.
        float scale = page.getScaleValue();
        assertEquals(List.of(scaled(rects.get(1), scale)), normal);
        assertEquals(List.of(scaled(rects.get(0), scale)), focused);

        // The first step stays on page 0 at its second hit; the next crosses to page 1, and the
        // reader's page changes only after f.idle() runs posted work.
        searcher.searchForward();
        assertEquals(0, searcher.getCurrentPageIndex());
        assertEquals(rects.get(1), searcher.getSelectedSelections().get(0));
        searcher.searchForward();
        f.idle();
        assertEquals(1, searcher.getCurrentPageIndex());
        assertEquals(1, rv.getPageNum());
        // Backward from page 1's only hit returns to the last hit of page 0, which is the second
        // rect.
        searcher.searchBackward();
        f.idle();
        assertEquals(0, searcher.getCurrentPageIndex());
        assertEquals(0, rv.getPageNum());
        assertEquals(rects.get(1), searcher.getSelectedSelections().get(0));
        // cancelSearch takes the reader out of keyword-search mode.
        searcher.cancelSearch();
        assertFalse(rv.isSearchingKeyword());
    }

    /** Flags: bit 0 matches case, bit 1 whole words; the setters change the flags for the next search. */
    @Test
    public void searchFlags() throws Exception {
        // On "Cat cat category cat.", flags give 0 → 4 hits, 1 (case) → 3 ("Cat" dropped), 2
        // (whole words) → 3 ("category" dropped), 3 → 2.
        String path = ReaderFixture.makePdf(line("Cat cat category cat."));
        CPDFTextSearcher searcher = new CPDFTextSearcher(RuntimeEnvironment.getApplication(),
                CPDFDocument.openDocument(path));
        int[] expected = {4, 3, 3, 2};
        for (int flags = 0; flags < 4; flags++) {
            searcher.setSearchConfig("cat", flags);
            assertEquals("flags " + flags, expected[flags], searcher.searchKeyword(0).size());
        }
        // The setters after setSearchConfig turn on case and whole words, giving 2 hits;
        // cancelSearch in between does not reset them.
        searcher.setSearchConfig("cat", 0);
        searcher.setIgnoreCase(false);
        searcher.setMatchWholeWord(true);
        searcher.cancelSearch();
        assertEquals(2, searcher.searchKeyword(0).size());
    }

    /**
     * Forward past the last hit goes to the next page with hits, skipping pages without, and wraps from the last
     * page to the first; backward wraps from the first hit to the last hit of the last page with hits. (The
     * searcher over a bare document, without a view.)
     */
    @Test
    public void forwardAndBackwardWrap() throws Exception {
        // Page 0 has one fox, page 1 none, page 2 two. Forward from page 0 goes to page 2 twice,
        // then wraps to 0; backward from 0 goes to page 2's last hit, its first, then 0.
        String path = ReaderFixture.makePdf(line("one fox"), line("no match here"), line("fox and fox"));
        CPDFTextSearcher searcher = new CPDFTextSearcher(RuntimeEnvironment.getApplication(),
                CPDFDocument.openDocument(path));
        searcher.setSearchConfig("fox", 0);
        searcher.searchBegin(0, 0);
        for (int expected : new int[]{2, 2, 0}) {
            searcher.searchForward();
            assertEquals(expected, searcher.getCurrentPageIndex());
        }
        for (int expected : new int[]{2, 2, 0}) {
            searcher.searchBackward();
            assertEquals(expected, searcher.getCurrentPageIndex());
        }
        // Backward from the second hit of a page after cancelSearch keeps the place.
        searcher.searchForward();
        searcher.searchForward();
        searcher.cancelSearch();
        searcher.searchBackward();
        assertEquals(2, searcher.getCurrentPageIndex());
    }

    /**
     * Scales all four edges about the origin, as the page view's drawing does.
     */
    private static RectF scaled(RectF rect, float scale) {
        return new RectF(rect.left * scale, rect.top * scale, rect.right * scale, rect.bottom * scale);
    }

    /**
     * One Helvetica 18 line at (72, 700) in PDF space, y up from the bottom-left.
     */
    private static ReaderFixture.PageContent line(String text) {
        return content -> {
            content.beginText();
            content.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 18);
            content.newLineAtOffset(72, 700);
            content.showText(text);
            content.endText();
        };
    }
}
