/*
 * Robolectric tests open a CPDFReaderView through ReaderFixture on PDFs that ReaderFixture.makePdf
 * builds, change one layout setting at a time, then read back page rectangles, spread counts and
 * the current page. Geometry is only read after f.idle() or f.waitFor, because the settings take
 * effect when the main looper runs. Some tests first rewrite the generated file with PDFBox
 * through edit, to give a page another media box or crop box. assertPair checks that two pages
 * form one spread, and readBackgroundColor reuses DocumentTest.onPageRendered to catch rendered
 * bitmaps.
 */
package com.bririzo.ui.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.widget.FrameLayout;

import com.bririzo.ui.ReaderFixture;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LayoutTest {

    /** Spreads pair pages [2i, 2i+1], or [0], [1, 2], ... with a cover; a jump lands on the spread. */
    @Test
    public void doublePageAndCover() throws Exception {
        // Five blank pages under the default cover layout give the spreads [0], [1, 2], [3, 4], so
        // three spreads.
        ReaderFixture f = ReaderFixture.open(ReaderFixture.makePdf(c -> { }, c -> { }, c -> { }, c -> { }, c -> { }));
        CPDFReaderView rv = f.readerView;
        // The defaults: double pages with a cover.
        assertEquals(3, rv.getSlideshowCount());
        // The cover spread holds page 0 alone, centred across the view's width.
        assertEquals(rv.getWidth() / 2f, rv.getPageRectAt(0).centerX(), 0.5f);
        // In continuous mode spreads stack downwards, so the next spread starts at or below the
        // bottom of the cover.
        assertTrue(rv.getPageRectAt(1).top >= rv.getPageRectAt(0).bottom);
        assertPair(rv, 1, 2);
        assertPair(rv, 3, 4);
        // Page 2 belongs to spread [1, 2], and the page number reports that spread's first page,
        // 1.
        rv.setDisplayPageIndex(2);
        f.idle();
        assertEquals(1, rv.getPageNum());

        rv.setCoverPageMode(false);
        f.idle();
        // Without a cover the five pages pair as [0, 1], [2, 3], [4], which is still three
        // spreads.
        assertEquals(3, rv.getSlideshowCount());
        assertPair(rv, 0, 1);
        assertPair(rv, 2, 3);
        assertTrue(rv.getPageRectAt(4).top >= rv.getPageRectAt(3).bottom);
        // The page shown first (1) now belongs to spread [0, 1].
        assertEquals(0, rv.getPageNum());
        // Page 3 lies in spread [2, 3], so the page number becomes 2.
        rv.setDisplayPageIndex(3);
        f.idle();
        assertEquals(2, rv.getPageNum());

        // Page by page, a screen holds one spread.
        rv.setContinueMode(false);
        f.idle();
        assertPair(rv, 2, 3);
        // Outside continuous mode each spread takes at least a screen, so spread [2, 3] starts one
        // view height or more below spread [0, 1].
        assertTrue(rv.getPageRectAt(2).top - rv.getPageRectAt(0).top >= rv.getHeight());
        assertEquals(2, rv.getPageNum());

        rv.setDoublePageMode(false);
        f.idle();
        // Single pages give one spread per page, five in all.
        assertEquals(5, rv.getSlideshowCount());
        assertTrue(rv.getPageRectAt(1).top >= rv.getPageRectAt(0).bottom);
    }

    /** An even page count with a cover leaves the last page alone: [0], [1, 2], [3]. */
    @Test
    public void coverWithLoneLastPage() throws Exception {
        // Four pages with a cover give [0], [1, 2], [3].
        ReaderFixture f = ReaderFixture.open(ReaderFixture.makePdf(c -> { }, c -> { }, c -> { }, c -> { }));
        CPDFReaderView rv = f.readerView;
        rv.setContinueMode(false);
        f.idle();
        assertEquals(3, rv.getSlideshowCount());
        // The lone last spread has exactly page 3's rectangle, with nothing beside it.
        assertEquals(rv.getPageRectAt(3), rv.getSlideshowRect(2));
        rv.setDisplayPageIndex(3);
        f.idle();
        assertEquals(3, rv.getPageNum());
        assertTrue(rv.isPageInScreen(3));
        // A jump to page 2 lands on spread [1, 2], and both of its pages count as on screen.
        rv.setDisplayPageIndex(2);
        f.idle();
        assertEquals(1, rv.getPageNum());
        assertTrue(rv.isPageInScreen(1) && rv.isPageInScreen(2));
        rv.setCoverPageMode(false);
        f.idle();
        // Without the cover, four pages give [0, 1], [2, 3].
        assertEquals(2, rv.getSlideshowCount());
    }

    /** Margins land on their sides, the spacing between pages, the bottom margin after the last page. */
    @Test
    public void layoutKnobs() {
        ReaderFixture f = ReaderFixture.open();
        CPDFReaderView rv = f.readerView;
        rv.setDoublePageMode(false);
        rv.setReaderViewTopMargin(30);
        rv.setReaderViewBottomMargin(40);
        rv.setReaderViewHorizontalMargin(20, 50);
        rv.setPageSpacing(12);
        // All five settings are applied before one idle, so a single layout pass covers them.
        f.idle();
        RectF p0 = rv.getPageRectAt(0);
        RectF p1 = rv.getPageRectAt(1);
        assertEquals(20f, p0.left, 0.01f);
        assertEquals(rv.getWidth() - 50f, p0.right, 0.01f);
        assertEquals(30f, p0.top, 0.01f);
        assertEquals(12f, p1.top - p0.bottom, 0.01f);
        // Content height is the last page's bottom plus the 40 px bottom margin.
        assertEquals(p1.bottom + 40f, rv.getContentHeight(), 0.01f);
        assertEquals(p0.width(), p1.width(), 0.01f);

        // Fixed margins stay the same size when zoomed: the page fills the zoomed width less them.
        rv.setFixReaderViewHorizontalMargin(true);
        rv.setScale(2f);
        f.idle();
        p0 = rv.getPageRectAt(0);
        assertEquals(20f, p0.left, 0.01f);
        assertEquals(rv.getContentWidth() - 50f, p0.right, 0.01f);
        // Scale 2 doubles the content width while the fixed margins stay at 20 and 50 px.
        assertEquals(2f * rv.getWidth(), rv.getContentWidth(), 0.01f);
    }

    /** Margins that are not fixed give way when zoomed: no part of the page lies outside the scrollable content. */
    @Test
    public void zoomedPageStaysInsideContent() {
        ReaderFixture f = ReaderFixture.open();
        CPDFReaderView rv = f.readerView;
        rv.setDoublePageMode(false);
        rv.setReaderViewHorizontalMargin(0, 50);
        rv.setPageSpacing(10);
        f.idle();
        assertEquals(rv.getWidth() - 50f, rv.getPageRectAt(0).right, 0.01f);
        // Each margin pair is checked at scale 2, and the scale is set back to 1 so the next pair
        // starts unzoomed.
        for (int[] margins : new int[][] {{0, 50}, {20, 50}}) {
            rv.setReaderViewHorizontalMargin(margins[0], margins[1]);
            rv.setPageSpacing(10);
            rv.setScale(2f);
            f.idle();
            RectF page = rv.getPageRectAt(0);
            assertTrue(page.toShortString(), page.left >= 0 && page.right <= rv.getContentWidth() + 0.01f);
            rv.setScale(1f);
        }
    }

    /** Same width scales every page to the width; otherwise pages keep their relative sizes. */
    @Test
    public void pageSameWidth() throws Exception {
        String path = ReaderFixture.makePdf(c -> { }, c -> { });
        edit(path, d -> d.getPage(1).setMediaBox(new PDRectangle(297, 421)));
        ReaderFixture f = ReaderFixture.open(path);
        CPDFReaderView rv = f.readerView;
        rv.setDoublePageMode(false);
        f.idle();
        // Pages keep their relative widths, 297 / 595: if page 0 were 320 wide, page 1 would be
        // about 159.7.
        assertEquals(rv.getPageRectAt(0).width() * 297f / 595f, rv.getPageRectAt(1).width(), 0.5f);

        rv.setPageSameWidth(true);
        rv.setPageSpacing(10);
        f.idle();
        assertEquals(rv.getWidth(), rv.getPageRectAt(0).width(), 0.5f);
        assertEquals(rv.getWidth(), rv.getPageRectAt(1).width(), 0.5f);
        // The same-width page keeps its aspect, so its height is the view width times 421 / 297.
        assertEquals(rv.getWidth() * 421f / 297f, rv.getPageRectAt(1).height(), 0.5f);
    }

    /** Crop mode lays pages out at their crop box. */
    @Test
    public void cropMode() throws Exception {
        String path = ReaderFixture.makePdf(c -> { }, c -> { });
        // The crop box keeps the full 595 point width but only the lower 421 points of height.
        edit(path, d -> d.getPage(0).setCropBox(new PDRectangle(0, 0, 595, 421)));
        ReaderFixture f = ReaderFixture.open(path);
        CPDFReaderView rv = f.readerView;
        RectF page = rv.getPageRectAt(0);
        assertEquals(842f / 595f, page.height() / page.width(), 0.01f);

        rv.setCropMode(true);
        // The crop change is awaited with waitFor instead of one idle, polling until page 0 turns
        // wider than tall.
        f.waitFor(() -> rv.getPageRectAt(0).height() < rv.getPageRectAt(0).width());
        page = rv.getPageRectAt(0);
        assertEquals(421f / 595f, page.height() / page.width(), 0.01f);
    }

    /** The reading background colour is what the pages are rendered on. */
    @Test
    public void readBackgroundColor() {
        ReaderFixture f = ReaderFixture.open();
        // An opaque ARGB colour; the listener keeps only bitmaps whose key carries it in scaleY,
        // the field DocumentTest reads as the background.
        int colour = 0xFFFFEECC;
        List<Bitmap> rendered = Collections.synchronizedList(new ArrayList<>());
        DocumentTest.onPageRendered(f, (key, bitmap) -> {
            if (key.getScaleY() == colour) {
                rendered.add(bitmap);
            }
        });
        f.readerView.setReadBackgroundColor(colour);
        f.waitFor(() -> !rendered.isEmpty());
        Bitmap page = rendered.get(0);
        // Near the bottom centre the blank page shows only the background it was rendered on.
        assertEquals(colour, page.getPixel(page.getWidth() / 2, page.getHeight() - 2));
    }

    /** A resized reader lays the pages out for the new size and stays on the page it showed. */
    @Test
    public void resizeKeepsPage() throws Exception {
        ReaderFixture f = ReaderFixture.open(ReaderFixture.makePdf(c -> { }, c -> { }, c -> { }, c -> { }));
        CPDFReaderView rv = f.readerView;
        rv.setDoublePageMode(false);
        f.idle();
        rv.setDisplayPageIndex(2);
        f.idle();
        float width = rv.getPageRectAt(2).width();
        // New layout params make the reader lay out again at 200 by 300; the expected page width
        // is scaled by 200 / 320, the ratio the assertion takes for new over old reader width.
        rv.setLayoutParams(new FrameLayout.LayoutParams(200, 300));
        f.idle();
        assertEquals(200, rv.getWidth());
        assertEquals(width * 200 / 320f, rv.getPageRectAt(2).width(), 0.5f);
        assertEquals(2, rv.getPageNum());
        assertTrue(rv.isPageInScreen(2));
    }

    /**
     * Two pages form a spread when their tops match within 0.5 px and a 10 px gap separates them.
     */
    private static void assertPair(ReaderView rv, int left, int right) {
        RectF l = rv.getPageRectAt(left);
        RectF r = rv.getPageRectAt(right);
        assertEquals(l.top, r.top, 0.5f);
        assertEquals(10f, r.left - l.right, 0.5f);
    }

    private interface Edit {
        void apply(PDDocument document) throws IOException;
    }

    /**
     * The file is loaded, changed and saved back to the same path, and try-with-resources closes
     * the document after the save.
     */
    private static void edit(String path, Edit edit) throws IOException {
        try (PDDocument document = Loader.loadPDF(new File(path))) {
            edit.apply(document);
            document.save(path);
        }
    }
}
