/*
 * Drives ReaderView with synthetic touch gestures under Robolectric to check dragging, flinging,
 * edge clamping, page snapping, fixed-axis scrolling and two-finger page turns. It also holds
 * helpers that other reader tests reuse: record turns the reader callbacks into strings, swipe
 * builds a timed one-finger gesture, and settle advances scroll animations. Gestures go through
 * dispatchTouchEvent on the reader. Fling and snap results only appear after settle pumps the main
 * looper and calls computeScroll itself, so every check of a settled page or offset must follow a
 * settle call.
 */
package com.bririzo.ui.reader;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;

import com.bririzo.core.annotation.CPDFAnnotation;
import com.bririzo.ui.ReaderFixture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScrollTest {

    /** Drags and flings move the content, clamp at its edges, and the page follows the viewport. */
    @Test
    public void continuousScroll() {
        ReaderFixture f = ReaderFixture.open();
        ReaderView rv = f.readerView;
        List<String> calls = record(rv);
        // end is the largest vertical offset. The test requires it to exceed 300 so the 200 px
        // drag and the fling below stay short of the clamp.
        float end = rv.getContentHeight() - rv.getHeight();
        assertTrue(end > 300);

        // A 200 px upward drag over 400 ms raises the offset by exactly 200; a move this slow adds
        // no fling distance.
        swipe(f, 160, 300, 160, 100, 400);
        assertEquals(200f, rv.getOffsetVertical(), 0.5f);
        f.idle();
        // 200 px of scrolling is not enough to leave page 0.
        assertEquals(0, rv.getPageNum());
        assertTrue(calls.contains("scrolling"));

        // A quick flick keeps moving after the finger lifts; the reader then reports the end.
        calls.clear();
        // A 100 px drag in 40 ms (four moves, 10 ms apart) is fast enough to fling. The offset at
        // lift is kept so the test can check that the animation carried the content further.
        swipe(f, 160, 300, 160, 200, 40);
        float released = rv.getOffsetVertical();
        settle(f);
        assertTrue(rv.getOffsetVertical() > released);
        assertEquals(1, rv.getPageNum());
        assertTrue(calls.contains("end"));

        // An 800 px upward drag overshoots and must clamp at end. The 1200 px downward drag after
        // it must clamp at 0 and bring back page 0.
        swipe(f, 160, 400, 160, -400, 800);
        assertEquals(end, rv.getOffsetVertical(), 0.5f);
        swipe(f, 160, 0, 160, 1200, 1200);
        f.idle();
        assertEquals(0f, rv.getOffsetVertical(), 0f);
        assertEquals(0, rv.getPageNum());

        // In horizontal mode the same drag rules apply on x: a 100 px leftward drag gives offset
        // 100, a 1000 px one clamps at endX, and y stays 0.
        rv.setVerticalMode(false);
        f.idle();
        float endX = rv.getContentWidth() - rv.getWidth();
        assertTrue(endX > 100);
        swipe(f, 300, 200, 200, 200, 400);
        assertEquals(100f, rv.getOffsetHorizontal(), 0.5f);
        swipe(f, 300, 200, -700, 200, 1000);
        assertEquals(endX, rv.getOffsetHorizontal(), 0.5f);
        assertEquals(0f, rv.getOffsetVertical(), 0f);
    }

    /** One page per screen; a swipe moves one page and snaps to it, a slow short drag snaps back. */
    @Test
    public void pageByPage() throws Exception {
        // Four no-op page writers make four blank pages for the page-by-page checks.
        ReaderFixture f = ReaderFixture.open(ReaderFixture.makePdf(c -> { }, c -> { }, c -> { }, c -> { }));
        ReaderView rv = f.readerView;
        rv.setContinueMode(false);
        rv.setDoublePageMode(false);
        f.idle();
        int h = rv.getHeight();
        // Each page fits the screen height and is centred in its own slot of height h, so page i's
        // centre is at i * h + h / 2.
        for (int i = 0; i < 4; i++) {
            assertTrue(rv.getPageRectAt(i).height() <= h);
            assertEquals(i * h, rv.getPageRectAt(i).centerY() - h / 2f, 0.5f);
        }

        // A 300 px upward flick in 40 ms turns to page 1 and snaps its slot to the top: offset h.
        swipe(f, 160, 350, 160, 50, 40);
        settle(f);
        assertEquals(1, rv.getPageNum());
        assertEquals(h, rv.getOffsetVertical(), 0.5f);

        // Dragged on past the next page, the swipe still moves one page only.
        swipe(f, 160, 900, 160, 0, 90);
        settle(f);
        assertEquals(2, rv.getPageNum());
        assertEquals(2 * h, rv.getOffsetVertical(), 0.5f);

        // A slow short drag snaps back.
        swipe(f, 160, 300, 160, 250, 2000);
        settle(f);
        assertEquals(2, rv.getPageNum());
        assertEquals(2 * h, rv.getOffsetVertical(), 0.5f);

        // A downward flick of the same size turns back one page to 1.
        swipe(f, 160, 50, 160, 350, 40);
        settle(f);
        assertEquals(1, rv.getPageNum());
        assertEquals(h, rv.getOffsetVertical(), 0.5f);
    }

    /** Page by page in a row: a sideways flick turns the page, a mostly vertical one does not. */
    @Test
    public void pageByPageHorizontal() throws Exception {
        ReaderFixture f = ReaderFixture.open(ReaderFixture.makePdf(c -> { }, c -> { }, c -> { }));
        ReaderView rv = f.readerView;
        rv.setContinueMode(false);
        rv.setDoublePageMode(false);
        rv.setVerticalMode(false);
        f.idle();
        // next is the horizontal offset that centres page 1 in the view.
        float next = rv.getPageRectAt(1).centerX() - rv.getWidth() / 2f;

        // A 200 px leftward flick in 40 ms turns to page 1.
        swipe(f, 250, 200, 50, 200, 40);
        settle(f);
        assertEquals(1, rv.getPageNum());
        assertEquals(next, rv.getOffsetHorizontal(), 1f);

        // This flick moves 20 px left and 200 px down. It is mostly vertical, so the page and
        // offset stay put.
        swipe(f, 200, 100, 180, 300, 40);
        settle(f);
        assertEquals(1, rv.getPageNum());
        assertEquals(next, rv.getOffsetHorizontal(), 1f);

        swipe(f, 50, 200, 250, 200, 40);
        settle(f);
        assertEquals(0, rv.getPageNum());
        assertEquals(0f, rv.getOffsetHorizontal(), 1f);
    }

    /** Fixed scroll blocks the axis across the reading direction, in both scroll modes. */
    @Test
    public void fixedScrollBlocksCrossAxis() {
        ReaderFixture f = ReaderFixture.open();
        CPDFReaderView rv = f.readerView;
        // At scale 2 there is horizontal room, so a diagonal drag first moves both axes.
        rv.setScale(2f);
        f.idle();
        swipe(f, 200, 200, 100, 100, 400);
        assertTrue(rv.getOffsetHorizontal() > 0);
        float x = rv.getOffsetHorizontal();
        float y = rv.getOffsetVertical();
        // With fixed scroll, the same diagonal drag leaves x unchanged while y still grows by the
        // 100 px vertical part.
        rv.setFixedScroll(true);
        swipe(f, 200, 200, 100, 100, 400);
        assertEquals(x, rv.getOffsetHorizontal(), 0f);
        assertEquals(y + 100, rv.getOffsetVertical(), 0.5f);

        // The page-by-page layout is checked too: a slow 2 s drag of 100 px left and 10 px up must
        // not shift x after settling.
        rv.setContinueMode(false);
        f.idle();
        x = rv.getOffsetHorizontal();
        swipe(f, 200, 300, 100, 290, 2000);
        settle(f);
        assertEquals(x, rv.getOffsetHorizontal(), 0f);
    }

    /** Page by page, two pages in a row, adding a square: two fingers, one on each page, swiped left turn the spread. */
    @Test
    public void twoFingerPageTurn() throws Exception {
        // Five pages with a cover give spreads [0], [1, 2], [3, 4]. Starting at page 1 puts pages
        // 1 and 2 side by side.
        ReaderFixture f = ReaderFixture.open(ReaderFixture.makePdf(c -> { }, c -> { }, c -> { }, c -> { }, c -> { }));
        CPDFReaderView rv = f.readerView;
        rv.setContinueMode(false);
        rv.setDoublePageMode(true);
        rv.setCoverPageMode(true);
        rv.setVerticalMode(false);
        rv.setViewMode(CPDFReaderView.ViewMode.ANNOT);
        rv.setCurrentFocusedType(CPDFAnnotation.Type.SQUARE);
        rv.setTouchMode(CPDFReaderView.TouchMode.ADD_ANNOT);
        rv.setDisplayPageIndex(1);
        f.idle();
        // Each finger starts at the centre of one page of the shown spread, on the same row.
        float y = f.page(1).getTop() + f.page(1).getHeight() / 2f;
        float x1 = f.page(1).getLeft() + f.page(1).getWidth() / 2f;
        float x2 = f.page(2).getLeft() + f.page(2).getWidth() / 2f;

        long down = SystemClock.uptimeMillis();
        fingers(f, down, MotionEvent.ACTION_DOWN, 1, x1, x2, y);
        // The pointer index 1 is packed into the action bits, marking the second finger going
        // down.
        fingers(f, down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, x1, x2, y);
        // Both fingers move left together in ten 15 px steps, 150 px in all, keeping their
        // distance.
        for (int i = 1; i <= 10; i++) {
            fingers(f, down, MotionEvent.ACTION_MOVE, 2, x1 - 15 * i, x2 - 15 * i, y);
        }
        fingers(f, down, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, x1 - 150, x2 - 150, y);
        fingers(f, down, MotionEvent.ACTION_UP, 1, x1 - 150, x2 - 150, y);
        settle(f);
        // The next spread [3, 4] is reported as page 3, and its left edge aligns with the
        // horizontal offset.
        assertEquals(3, rv.getPageNum());
        assertEquals(rv.getPageRectAt(3).left, rv.getOffsetHorizontal(), 1f);

        // Fingers moving apart across the two pages zoom instead.
        x1 = f.page(3).getLeft() + f.page(3).getWidth() / 2f;
        x2 = f.page(4).getLeft() + f.page(4).getWidth() / 2f;
        down = SystemClock.uptimeMillis();
        fingers(f, down, MotionEvent.ACTION_DOWN, 1, x1, x2, y);
        fingers(f, down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, x1, x2, y);
        for (int i = 1; i <= 10; i++) {
            // Each step moves the fingers 5 px further apart each, widening the gap by 100 px in
            // all, which is read as a pinch rather than a turn.
            fingers(f, down, MotionEvent.ACTION_MOVE, 2, x1 - 5 * i, x2 + 5 * i, y);
        }
        fingers(f, down, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, x1 - 50, x2 + 50, y);
        fingers(f, down, MotionEvent.ACTION_UP, 1, x1 - 50, x2 + 50, y);
        settle(f);
        assertTrue(rv.getScale() > 1.2f);
    }

    /** Two fingers at (x1, y) and (x2, y); count 1 sends the first alone. */
    private static void fingers(ReaderFixture f, long down, int action, int count, float x1, float x2, float y) {
        // The array holds x, y pairs, one per finger. copyOf keeps 2 * count floats: {x1, y} for
        // one finger, all four values for two.
        f.fingers(down, SystemClock.uptimeMillis(), action, Arrays.copyOf(new float[]{x1, y, x2, y}, 2 * count));
        f.idle();
    }

    /**
     * The returned list is appended to as the reader fires each callback, so tests clear it
     * between phases to check only the latest calls.
     */
    static List<String> record(ReaderView rv) {
        List<String> calls = new ArrayList<>();
        rv.setReaderViewCallback(new IReaderViewCallback() {
            public void onTapMainDocArea() { calls.add("tap"); }
            public void onMoveToChild(int pageIndex) { calls.add("move " + pageIndex); }
            public void onEndScroll() { calls.add("end"); }
            public void onScrolling() { calls.add("scrolling"); }
            public void onRecordLastJumpPageNum(int pageNum) { calls.add("jump from " + pageNum); }
        });
        return calls;
    }

    /** A one-finger gesture as a device sends it: one down time, moves 10 ms apart over the given time. */
    static void swipe(ReaderFixture f, float x0, float y0, float x1, float y1, int millis) {
        long down = SystemClock.uptimeMillis();
        // One move per 10 ms, with at least 2. For example, 40 ms gives 4 moves of a quarter of
        // the distance each, and 2000 ms gives 200. The speed the reader sees is therefore
        // distance over millis.
        int steps = Math.max(2, millis / 10);
        send(f, down, down, MotionEvent.ACTION_DOWN, x0, y0);
        for (int i = 1; i <= steps; i++) {
            send(f, down, down + i * 10L, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / steps, y0 + (y1 - y0) * i / steps);
        }
        // The lift comes at the last point, timed with the last move, so no extra motion is added
        // at release.
        send(f, down, down + steps * 10L, MotionEvent.ACTION_UP, x1, y1);
    }

    private static void send(ReaderFixture f, long down, long time, int action, float x, float y) {
        // Pooled single-pointer event with meta state 0, recycled once the reader has handled it.
        MotionEvent event = MotionEvent.obtain(down, time, action, x, y, 0);
        f.readerView.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Runs a scroll animation frame by frame (Robolectric never calls computeScroll) for two seconds. */
    static void settle(ReaderFixture f) {
        // 125 frames of 16 ms come to two seconds of animation.
        for (int i = 0; i < 125; i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(16));
            f.readerView.computeScroll();
        }
        f.idle();
    }
}
