package com.bririzo.ui.contextmenu;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.bririzo.ui.ReaderFixture;
import com.bririzo.ui.contextmenu.IContextMenuShowListener.ContextMenuType;
import com.bririzo.ui.reader.CPDFPageView;
import com.bririzo.ui.reader.CPDFReaderView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreenshotTest {

    /** A black rectangle from 100 to 500 points across and 100 to 600 down, from the page's top-left corner. */
    private static ReaderFixture open() throws Exception {
        ReaderFixture f = ReaderFixture.open(ReaderFixture.makePdf(content -> {
            content.addRect(100, 841.89f - 600, 400, 500);
            content.fill();
        }));
        f.readerView.setTouchMode(CPDFReaderView.TouchMode.SCREENSHOT);
        return f;
    }

    /** A drag marks a region, the ScreenShot menu is asked for, and the bitmap is the region at the zoom. */
    @Test
    public void screenshotOfRegion() throws Exception {
        ReaderFixture f = open();
        ContextMenuTest.Recorder recorder = new ContextMenuTest.Recorder();
        f.readerView.setContextMenuShowListener(recorder);
        CPDFPageView page = f.page(0);
        // From 50 to 150 points across, 120 to 170 down: half white, half in the rectangle.
        drag(f, page, 50, 120, 150, 170);
        assertEquals(List.of(ContextMenuType.ScreenShot), recorder.types);
        // The menu area is the region in the unzoomed page view (points here, y down).
        RectF area = recorder.areas.get(0);
        assertEquals(50, area.left, 1);
        assertEquals(120, area.top, 1);
        assertEquals(150, area.right, 1);
        assertEquals(170, area.bottom, 1);
        Bitmap bitmap = page.getScreenshotBitmap(3);
        assertEquals(300, bitmap.getWidth(), 2);
        assertEquals(150, bitmap.getHeight(), 2);
        assertEquals(Color.WHITE, bitmap.getPixel(75, 75));
        assertEquals(Color.BLACK, bitmap.getPixel(225, 75));
    }

    /**
     * Dragging inside the region moves it, dragging a corner resizes it, a tap inside keeps it and a tap outside
     * clears it. (Corner handles take 50 px around each corner, so the region is large.)
     */
    @Test
    public void regionGestures() throws Exception {
        ReaderFixture f = open();
        CPDFPageView page = f.page(0);
        drag(f, page, 0, 150, 300, 450);
        assertEquals(Color.WHITE, page.getScreenshotBitmap(1).getPixel(95, 150));
        assertEquals(Color.BLACK, page.getScreenshotBitmap(1).getPixel(105, 150));
        // Moved 50 points right: the rectangle's left edge moves 50 points left in the bitmap.
        drag(f, page, 150, 300, 200, 300);
        Bitmap moved = page.getScreenshotBitmap(1);
        assertEquals(300, moved.getWidth(), 1);
        assertEquals(Color.WHITE, moved.getPixel(45, 150));
        assertEquals(Color.BLACK, moved.getPixel(55, 150));
        // The bottom-right corner dragged 50 points down.
        drag(f, page, 350, 450, 350, 500);
        Bitmap resized = page.getScreenshotBitmap(1);
        assertEquals(300, resized.getWidth(), 1);
        assertEquals(350, resized.getHeight(), 1);

        tap(f, page, 200, 300);
        assertEquals(350, page.getScreenshotBitmap(1).getHeight(), 1);
        tap(f, page, 200, 700);
        assertNull(page.getScreenshotBitmap(1));
    }

    /** With no region yet, a straight line asks for no menu, and a drag from near the page's corner marks a region. */
    @Test
    public void newRegionNearCorner() throws Exception {
        ReaderFixture f = open();
        ContextMenuTest.Recorder recorder = new ContextMenuTest.Recorder();
        f.readerView.setContextMenuShowListener(recorder);
        CPDFPageView page = f.page(0);
        float s = page.getScaleValue();
        drag(f, page, 200, 300, 300, 300);
        assertTrue(recorder.types.isEmpty());
        assertNull(page.getScreenshotBitmap(1));

        drag(f, page, 8 / s, 10 / s, 130 / s, 100 / s);
        assertEquals(List.of(ContextMenuType.ScreenShot), recorder.types);
        assertEquals(8 / s, recorder.areas.get(0).left, 1);
        assertEquals(122 / s, page.getScreenshotBitmap(1).getWidth(), 2);
    }

    /** One region at a time: a drag on another page clears the first page's region. */
    @Test
    public void oneRegionAcrossPages() throws Exception {
        ReaderFixture f = ReaderFixture.open(ReaderFixture.makePdf(content -> { }, content -> { }));
        CPDFReaderView rv = f.readerView;
        rv.setTouchMode(CPDFReaderView.TouchMode.SCREENSHOT);
        // Both pages side by side.
        rv.setCoverPageMode(false);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        drag(f, f.page(0), 200, 200, 500, 400);
        assertEquals(300, f.page(0).getScreenshotBitmap(1).getWidth(), 2);
        drag(f, f.page(1), 200, 200, 500, 400);
        f.page(0).draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
        assertNull(f.page(0).getScreenshotBitmap(1));
        assertEquals(300, f.page(1).getScreenshotBitmap(1).getWidth(), 2);
    }

    private static void tap(ReaderFixture f, CPDFPageView page, float x, float y) {
        drag(f, page, x, y, x, y);
    }

    /**
     * Drags on the reader between two points of the page (points from its top-left), drawing the page after each
     * event as the next frame would.
     */
    private static void drag(ReaderFixture f, CPDFPageView page, float x0, float y0, float x1, float y1) {
        float s = page.getScaleValue();
        Canvas canvas = new Canvas(Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888));
        f.touch(f.readerView, MotionEvent.ACTION_DOWN, page.getLeft() + x0 * s, page.getTop() + y0 * s);
        if (x0 != x1 || y0 != y1) {
            for (int i = 1; i <= 4; i++) {
                f.touch(f.readerView, MotionEvent.ACTION_MOVE, page.getLeft() + (x0 + (x1 - x0) * i / 4) * s,
                        page.getTop() + (y0 + (y1 - y0) * i / 4) * s);
                page.draw(canvas);
            }
        }
        f.touch(f.readerView, MotionEvent.ACTION_UP, page.getLeft() + x1 * s, page.getTop() + y1 * s);
        page.draw(canvas);
    }
}
