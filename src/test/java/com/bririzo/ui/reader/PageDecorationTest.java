package com.bririzo.ui.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.bririzo.ui.ReaderFixture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PageDecorationTest {

    /** Records rectangles and placed bitmaps a view draws. */
    private static final class RecordingCanvas extends Canvas {
        final List<RectF> rects = new ArrayList<>();
        final List<Paint.Style> styles = new ArrayList<>();
        final List<RectF> bitmaps = new ArrayList<>();

        RecordingCanvas() {
            super(Bitmap.createBitmap(400, 600, Bitmap.Config.ARGB_8888));
        }

        @Override
        public void drawRect(RectF rect, Paint paint) {
            rects.add(new RectF(rect));
            styles.add(paint.getStyle());
        }

        @Override
        public void drawBitmap(Bitmap bitmap, Rect src, RectF dst, Paint paint) {
            bitmaps.add(new RectF(dst));
        }
    }

    private static RecordingCanvas draw(CPDFPageView page) {
        RecordingCanvas canvas = new RecordingCanvas();
        page.draw(canvas);
        return canvas;
    }

    /** The rects set for a page are filled and then outlined, scaled with the zoom. */
    @Test
    public void highlightPageRegions() {
        ReaderFixture f = ReaderFixture.open();
        CPDFReaderView rv = f.readerView;
        RectF region = new RectF(10, 20, 110, 70);
        rv.setDisplayPageRectangles(Collections.singletonMap(0, Collections.singletonList(region)));
        // Drawn last, over the page's link highlights.
        RecordingCanvas canvas = draw(f.page(0));
        int n = canvas.rects.size();
        assertEquals(List.of(region, region), canvas.rects.subList(n - 2, n));
        assertEquals(List.of(Paint.Style.FILL, Paint.Style.STROKE), canvas.styles.subList(n - 2, n));

        rv.setScale(2f);
        f.idle();
        assertTrue(draw(f.page(0)).rects.contains(new RectF(20, 40, 220, 140)));

        // Given with a jump, the rects are taken at the current zoom and the reader moves to the page.
        RectF shown = new RectF(40, 60, 240, 160);
        rv.setDisplayPageIndex(1, shown);
        f.idle();
        assertEquals(1, rv.getPageNum());
        assertTrue(draw(f.page(1)).rects.contains(shown));
        rv.setShowDisplayPageRect(false);
        assertTrue(!draw(f.page(1)).rects.contains(shown));
        rv.setShowDisplayPageRect(true);
        rv.setDisplayPageRectangles(null);
        assertTrue(!draw(f.page(1)).rects.contains(shown));
    }

    /** A page that an outline item points at shows the bookmark badge at its top right. */
    @Test
    public void bookmarkBadge() {
        ReaderFixture f = ReaderFixture.open();
        CPDFReaderView rv = f.readerView;
        assertTrue(draw(f.page(0)).bitmaps.isEmpty());
        rv.setDisplayPageIndex(1);
        f.idle();
        CPDFPageView page = f.page(1);
        List<RectF> badges = draw(page).bitmaps;
        assertEquals(1, badges.size());
        RectF badge = badges.get(0);
        assertEquals(page.getWidth() - 10f, badge.right, 0.5f);
        assertEquals(page.getWidth() * 0.05f, badge.width(), 0.5f);
        assertEquals(0f, badge.top, 0f);
        assertTrue(badge.height() > 0);
    }
}
