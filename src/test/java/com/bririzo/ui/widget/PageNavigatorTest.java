/*
 * Tests a page navigator attached to a reader. Pressing and dragging its handle maps the touch
 * position along the track to a page, asks the thumbnail loader for a preview of the set size,
 * draws an "n / count" label, reports drag begin and end, and on release moves the reader. One
 * test places it at the right edge with a vertical track; the other builds it from XML attributes
 * at the bottom with a horizontal track. In both the navigator is added to the activity and
 * attached to the reader, and f.idle() runs layout, before any touch.
 */
package com.bririzo.ui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bririzo.ui.R;
import com.bririzo.ui.ReaderFixture;
import com.bririzo.ui.reader.CPDFReaderView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PageNavigatorTest {

    /** Dragging the handle reports pages, shows "n / count" and a thumbnail of the asked size, then moves the reader. */
    @Test
    public void dragToPage() throws Exception {
        // Empty pages; only the page count matters here.
        ReaderFixture.PageContent blank = c -> { };
        ReaderFixture f = ReaderFixture.open(ReaderFixture.makePdf(blank, blank, blank, blank, blank, blank, blank, blank, blank, blank));
        CPDFReaderView rv = f.readerView;
        // Single-page mode, so the reader's page number equals the page picked by the drag.
        rv.setDoublePageMode(false);

        CPDFPageNavigator nav = new CPDFPageNavigator(f.activity);
        nav.setThumbnailPreviewSize(60, 80);
        List<String> calls = new ArrayList<>();
        // The loader records each request and answers at once with a blank bitmap of the asked
        // size.
        nav.setThumbnailLoader((page, w, h, callback) -> {
            calls.add("thumbnail " + page + " " + w + "x" + h);
            callback.onThumbnailReady(Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888));
        });
        nav.setOnDragListener(new CPDFPageNavigator.OnDragListener() {
            public void onDragBegin(int page) { calls.add("begin " + page); }
            public void onDragEnd(int page) { calls.add("end " + page); }
        });
        f.activity.addContentView(nav, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.END));
        nav.attachReaderView(rv);
        f.idle();

        // The handle sits at the top of the track on the right edge; drag it to the middle.
        float x = nav.getWidth() - 2;
        long down = SystemClock.uptimeMillis();
        // Down on the handle at page 0 gives "thumbnail 0" and "begin 0"; the move takes it
        // halfway down the track.
        touch(nav, down, MotionEvent.ACTION_DOWN, x, 2);
        touch(nav, down, MotionEvent.ACTION_MOVE, x, 2 + nav.getHeight() / 2f);
        f.idle();
        List<String> texts = new ArrayList<>();
        // The label is captured while the finger is still down, by recording drawText calls.
        nav.draw(new Canvas(Bitmap.createBitmap(nav.getWidth(), nav.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float tx, float ty, Paint paint) {
                texts.add(text);
            }
        });
        touch(nav, down, MotionEvent.ACTION_UP, x, 2 + nav.getHeight() / 2f);
        f.idle();
        // The calls are thumbnail on down, begin, thumbnail for the new page, end. The exact page
        // depends on track geometry, so for 10 pages only 3 to 6 is checked, and the number is
        // parsed from "end N" after its 4 characters.
        assertEquals(4, calls.size());
        int page = Integer.parseInt(calls.get(3).substring(4));
        assertTrue(page >= 3 && page <= 6);
        assertEquals(Arrays.asList("thumbnail 0 60x80", "begin 0", "thumbnail " + page + " 60x80", "end " + page), calls);
        // The label is one-based: page index 3 shows "4 / 10".
        assertEquals(Arrays.asList((page + 1) + " / 10"), texts);
        assertEquals(page, rv.getPageNum());

        // The handle follows the reader: it is at the last page once the reader shows it.
        rv.setDisplayPageIndex(9);
        f.idle();
        calls.clear();
        // A later down time marks this as a new gesture.
        touch(nav, down + 1000, MotionEvent.ACTION_DOWN, x, nav.getHeight() - 2);
        touch(nav, down + 1000, MotionEvent.ACTION_UP, x, nav.getHeight() - 2);
        assertEquals(Arrays.asList("thumbnail 9 60x80", "begin 9", "end 9"), calls);
    }

    /** From XML: a bottom navigator with a page-label preview and a start margin tracks pages left to right. */
    @Test
    public void bottomNavigatorFromXml() throws Exception {
        ReaderFixture.PageContent blank = c -> { };
        ReaderFixture f = ReaderFixture.open(ReaderFixture.makePdf(blank, blank, blank, blank, blank, blank));
        CPDFReaderView rv = f.readerView;
        rv.setDoublePageMode(false);
        // With the page_label preview mode no thumbnail loader is set; the 20 px start margin
        // shifts where the track begins.
        CPDFPageNavigator nav = new CPDFPageNavigator(f.activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.navigatorPosition, "bottom")
                .addAttribute(R.attr.navigatorDragPreviewMode, "page_label")
                .addAttribute(R.attr.navigatorMarginStart, "20px")
                .build());
        assertEquals(CPDFPageNavigator.NavigatorPosition.BOTTOM, nav.getNavigatorPosition());
        f.activity.addContentView(nav, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        nav.attachReaderView(rv);
        f.idle();

        float y = nav.getHeight() - 2;
        long down = SystemClock.uptimeMillis();
        // x 25 lies just past the 20 px margin, near the first page; moving to the far right end
        // picks the last page, 6 of 6, which is reader index 5.
        touch(nav, down, MotionEvent.ACTION_DOWN, 25, y);
        touch(nav, down, MotionEvent.ACTION_MOVE, nav.getWidth(), y);
        List<String> texts = new ArrayList<>();
        nav.draw(new Canvas(Bitmap.createBitmap(nav.getWidth(), nav.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float tx, float ty, Paint paint) {
                texts.add(text);
            }
        });
        touch(nav, down, MotionEvent.ACTION_UP, nav.getWidth(), y);
        f.idle();
        assertEquals(Arrays.asList("6 / 6"), texts);
        assertEquals(5, rv.getPageNum());
    }

    /**
     * Sends one single-pointer event with the given down time and the current event time, then
     * recycles it.
     */
    private static void touch(View view, long down, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}
