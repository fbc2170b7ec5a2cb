/*
 * Checks zoom on CPDFReaderView under Robolectric: setScale with its clamps, the min-scale switch,
 * pinch gestures and double-tap zoom. The helpers build raw MotionEvents with explicit timestamps.
 * pinch places two fingers one above the other around (160, 200) and changes their distance in ten
 * timed steps, while doubleTap sends two quick taps at one point. Each step depends on the scale
 * the previous step left, so the order matters.
 */
package com.bririzo.ui.reader;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;

import com.bririzo.ui.ReaderFixture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ZoomTest {

    /** Zoom scales the content and the page views, clamps to [min, 50], pinches and double taps. */
    @Test
    public void zoom() {
        ReaderFixture f = ReaderFixture.open();
        CPDFReaderView rv = f.readerView;
        // Baselines at scale 1 that the doubled values below are compared with.
        float width = rv.getPageRectAt(0).width();
        float height = rv.getContentHeight();
        float pageScale = f.page(0).getScaleValue();

        rv.setScale(2f);
        f.idle();
        assertEquals(2f, rv.getScale(), 0f);
        assertEquals(2 * width, rv.getPageRectAt(0).width(), 0.5f);
        assertTrue(rv.getContentWidth() > 1.9f * rv.getWidth());
        assertTrue(rv.getContentHeight() > 1.9f * height);
        assertEquals(2 * pageScale, f.page(0).getScaleValue(), 0.001f);
        // A page view's width is scale times the page's unzoomed width times its own scale value:
        // 2 * width * pageScale.
        assertEquals(2 * rv.getPageNoZoomSize(0).width() * pageScale, f.page(0).getWidth(), 1f);

        // 100 is above the maximum, so the scale is clamped to getScaleMax(); 0.01 is clamped up
        // to the 0.25 floor.
        rv.setScale(100f);
        assertEquals(rv.getScaleMax(), rv.getScale(), 0f);
        rv.setScale(0.01f);
        assertEquals(0.25f, rv.getScale(), 0f);
        // With the minimum disabled, the floor becomes 1, so asking for 0.5 yields 1.
        rv.setMinScaleEnable(false);
        rv.setScale(0.5f);
        assertEquals(1f, rv.getScale(), 0f);

        // Spreading fingers zoom in (from where the spread passes the platform's slop); not while scaling is off.
        pinch(f, 200, 400);
        float pinched = rv.getScale();
        assertTrue(pinched > 1.5f && pinched <= 2f);
        rv.setCanScale(false);
        // With scaling turned off, the same pinch must leave the scale unchanged.
        pinch(f, 200, 400);
        assertEquals(pinched, rv.getScale(), 0f);
        rv.setCanScale(true);
        rv.setScale(1f);

        // A double tap zooms to the double-tap scale and back.
        doubleTap(f);
        // Double-tap zoom starts disabled, so the first double tap keeps scale 1.
        assertEquals(1f, rv.getScale(), 0f);
        rv.setEnableDoubleClickScale(true);
        rv.setDoubleClickScale(3f);
        // Once enabled, a double tap goes to the set scale of 3, and the next one returns to 1.
        doubleTap(f);
        assertEquals(3f, rv.getScale(), 0.001f);
        doubleTap(f);
        assertEquals(1f, rv.getScale(), 0.001f);
    }

    /**
     * Two 50 ms taps at one point, the second starting 120 ms after the first. The 600 ms idle
     * lets the resulting zoom animation finish.
     */
    private static void doubleTap(ReaderFixture f) {
        long t = SystemClock.uptimeMillis();
        send(f, t, t, MotionEvent.ACTION_DOWN, 160, 200);
        send(f, t, t + 50, MotionEvent.ACTION_UP, 160, 200);
        send(f, t + 120, t + 120, MotionEvent.ACTION_DOWN, 160, 200);
        send(f, t + 120, t + 170, MotionEvent.ACTION_UP, 160, 200);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    private static void send(ReaderFixture f, long down, long time, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(down, time, action, x, y, 0);
        f.readerView.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Two fingers about the reader's centre, moving from one distance apart to another. */
    private static void pinch(ReaderFixture f, float from, float to) {
        long down = SystemClock.uptimeMillis();
        float cx = 160;
        float cy = 200;
        // The first finger goes down alone; the second joins 10 ms later with pointer index 1
        // packed into the action.
        pointers(f, down, down, MotionEvent.ACTION_DOWN, 1, cx, cy, from);
        pointers(f, down, down + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, cx, cy, from);
        for (int i = 1; i <= 10; i++) {
            // The gap moves from from to to in ten 10 ms steps. For example, 200 to 400 grows 20
            // px a step.
            pointers(f, down, down + 10 + i * 10, MotionEvent.ACTION_MOVE, 2, cx, cy, from + (to - from) * i / 10);
        }
        pointers(f, down, down + 120, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, cx, cy, to);
        pointers(f, down, down + 130, MotionEvent.ACTION_UP, 1, cx, cy, to);
        f.idle();
    }

    private static void pointers(ReaderFixture f, long down, long time, int action, int count, float cx, float cy, float distance) {
        // Finger 0 sits at (cx, cy - distance/2) and finger 1 at (cx, cy + distance/2). copyOf
        // keeps only finger 0 when count is 1.
        f.fingers(down, time, action, Arrays.copyOf(new float[]{cx, cy - distance / 2, cx, cy + distance / 2}, 2 * count));
    }
}
