/*
 * Exercises page jumps and keyboard navigation of CPDFReaderView under Robolectric on a five-page
 * blank PDF. Each test opens a fresh ReaderFixture, changes reader settings, drives it through
 * setDisplayPageIndex or the key helper, and then checks page number, scroll offsets and the
 * callback strings collected by ScrollTest.record. The keyboard test is a chain: each key press
 * starts from the page and settings the previous steps left, so reordering steps changes the
 * expected pages.
 */
package com.bririzo.ui.reader;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.widget.EditText;

import com.bririzo.ui.R;
import com.bririzo.ui.ReaderFixture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    /**
     * Five no-op page writers make five pages. The tests rely on that count: index 4 is the last
     * page, 5 is out of range, and the cover layout gives spreads [0], [1, 2], [3, 4].
     */
    private static String fivePages() throws Exception {
        return ReaderFixture.makePdf(c -> { }, c -> { }, c -> { }, c -> { }, c -> { });
    }

    /** A jump shows the page, tells the callbacks, and records where it came from when asked. */
    @Test
    public void goToPage() throws Exception {
        ReaderFixture f = ReaderFixture.open(fivePages());
        CPDFReaderView rv = f.readerView;
        // Single-page mode puts each index in its own row, so the offset checks below compare
        // against one page's top.
        rv.setDoublePageMode(false);
        f.idle();
        // The returned list fills as callbacks fire. The expected order shows the jump origin
        // ("jump from 0") is reported before the move to the target page.
        List<String> calls = ScrollTest.record(rv);

        rv.setDisplayPageIndex(3);
        f.idle();
        assertEquals(3, rv.getPageNum());
        assertEquals(Arrays.asList("jump from 0", "move 3"), calls);
        // A plain jump puts the page's top edge at the top of the viewport; the 0.5 px tolerance
        // covers float rounding.
        assertEquals(rv.getPageRectAt(3).top, rv.getOffsetVertical(), 0.5f);
        assertTrue(rv.isPageInScreen(3));
        assertFalse(rv.isPageInScreen(0));

        calls.clear();
        // With false, no "jump from" entry is expected, so no origin is recorded. The point's y of
        // 100 is added below the page top, giving an offset of top + 100.
        rv.setDisplayPageIndex(2, false, new Point(0, 100));
        f.idle();
        assertEquals(Arrays.asList("move 2"), calls);
        assertEquals(rv.getPageRectAt(2).top + 100, rv.getOffsetVertical(), 0.5f);

        // The last page ends at the bottom of the screen; indexes outside the document are ignored.
        rv.setDisplayPageIndex(4);
        f.idle();
        assertEquals(4, rv.getPageNum());
        // The last page cannot be scrolled to its top, so the offset stops at the content end,
        // getContentHeight() - getHeight().
        assertEquals(rv.getContentHeight() - rv.getHeight(), rv.getOffsetVertical(), 0.5f);
        calls.clear();
        // Indexes 5 and -1 lie outside 0..4; the checks expect no page change and no callbacks for
        // either.
        rv.setDisplayPageIndex(5);
        rv.setDisplayPageIndex(-1);
        f.idle();
        assertEquals(4, rv.getPageNum());
        assertTrue(calls.isEmpty());
    }

    /** Arrows scroll by the step, page keys move by spreads or pages, Home/End, zoom keys, edges announced. */
    @Test
    public void keyboardNavigation() throws Exception {
        ReaderFixture f = ReaderFixture.open(fivePages());
        CPDFReaderView rv = f.readerView;
        // Keyboard navigation starts disabled, so this Page Down leaves page 0.
        key(f, KeyEvent.KEYCODE_PAGE_DOWN, 0);
        assertEquals(0, rv.getPageNum());

        rv.setKeyboardNavigationEnabled(true);
        // The scroll step is a fraction of the view height: one arrow press moves getHeight() *
        // 0.25.
        rv.setKeyboardScrollStep(0.25f);
        key(f, KeyEvent.KEYCODE_DPAD_DOWN, 0);
        assertEquals(rv.getHeight() * 0.25f, rv.getOffsetVertical(), 0.5f);

        // Double pages with a cover: spreads [0], [1, 2], [3, 4].
        key(f, KeyEvent.KEYCODE_MOVE_HOME, 0);
        assertEquals(0, rv.getPageNum());
        assertEquals(0f, rv.getOffsetVertical(), 0f);
        // From the cover spread [0], Page Down lands on the first page of the next spread, page 1.
        key(f, KeyEvent.KEYCODE_PAGE_DOWN, 0);
        assertEquals(1, rv.getPageNum());
        // End reaches the last spread [3, 4] and reports its first page, 3.
        key(f, KeyEvent.KEYCODE_MOVE_END, 0);
        assertEquals(3, rv.getPageNum());
        AccessibilityManager am = (AccessibilityManager) rv.getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
        // Accessibility is on only for this press. At the last spread, Page Down stays on 3, and
        // the last event sent must carry the accessibility_last_page string.
        shadowOf(am).setEnabled(true);
        key(f, KeyEvent.KEYCODE_PAGE_DOWN, 0);
        assertEquals(3, rv.getPageNum());
        List<AccessibilityEvent> sent = shadowOf(am).getSentAccessibilityEvents();
        assertEquals(rv.getContext().getString(R.string.accessibility_last_page),
                sent.get(sent.size() - 1).getText().get(0).toString());
        shadowOf(am).setEnabled(false);

        key(f, KeyEvent.KEYCODE_MOVE_HOME, 0);
        // A page step of 2 moves two spreads per press: [0] to [1, 2] to [3, 4], so one press from
        // Home ends on 3.
        rv.setKeyboardPageStep(2);
        key(f, KeyEvent.KEYCODE_PAGE_DOWN, 0);
        assertEquals(3, rv.getPageNum());

        // Page by page mode, one page instead of a spread a key: pages 1 and 2 both show spread [1, 2].
        rv.setKeyboardPageStep(1);
        rv.setContinueMode(false);
        rv.setKeyboardDoublePageNavigationBySpread(false);
        key(f, KeyEvent.KEYCODE_MOVE_HOME, 0);
        // These two presses step page by page from 0. The read-back after the second is 1, because
        // page 2 shares spread [1, 2].
        key(f, KeyEvent.KEYCODE_DPAD_DOWN, 0);
        key(f, KeyEvent.KEYCODE_DPAD_DOWN, 0);
        assertEquals(1, rv.getPageNum());
        // The next single step passes spread [1, 2] and reads 3.
        key(f, KeyEvent.KEYCODE_DPAD_DOWN, 0);
        assertEquals(3, rv.getPageNum());
        // Back to stepping by spread: Up from 3 goes to spread [1, 2] (read as 1), then to the
        // cover [0].
        rv.setKeyboardDoublePageNavigationBySpread(true);
        key(f, KeyEvent.KEYCODE_DPAD_UP, 0);
        assertEquals(1, rv.getPageNum());
        key(f, KeyEvent.KEYCODE_DPAD_UP, 0);
        assertEquals(0, rv.getPageNum());

        // Ctrl+= zooms from 1 to 1.2, and Ctrl+- returns to 1. The helper's 400 ms idle lets the
        // zoom animation finish before the scale is read.
        key(f, KeyEvent.KEYCODE_EQUALS, KeyEvent.META_CTRL_ON);
        assertEquals(1.2f, rv.getScale(), 0.001f);
        key(f, KeyEvent.KEYCODE_MINUS, KeyEvent.META_CTRL_ON);
        assertEquals(1f, rv.getScale(), 0.001f);
    }

    /** Navigation keys pass through outside browsing and while a text field elsewhere has focus. */
    @Test
    public void keyboardRefused() throws Exception {
        ReaderFixture f = ReaderFixture.open(fivePages());
        CPDFReaderView rv = f.readerView;
        rv.setKeyboardNavigationEnabled(true);
        // Annotation view mode with the ADD_ANNOT touch mode is not browsing, so Page Down below
        // is ignored.
        rv.setViewMode(CPDFReaderView.ViewMode.ANNOT);
        rv.setTouchMode(CPDFReaderView.TouchMode.ADD_ANNOT);
        assertEquals(CPDFReaderView.TouchMode.ADD_ANNOT, rv.getTouchMode());
        key(f, KeyEvent.KEYCODE_PAGE_DOWN, 0);
        assertEquals(0, rv.getPageNum());

        rv.setTouchMode(CPDFReaderView.TouchMode.BROWSE);
        // A focused EditText elsewhere in the activity makes the reader refuse Page Down. After
        // the field loses focus and is removed, the same key moves to page 1, the first page after
        // the cover.
        EditText field = new EditText(f.activity);
        f.activity.addContentView(field, new ViewGroup.LayoutParams(200, 60));
        field.requestFocus();
        key(f, KeyEvent.KEYCODE_PAGE_DOWN, 0);
        assertEquals(0, rv.getPageNum());
        field.clearFocus();
        ((ViewGroup) field.getParent()).removeView(field);
        key(f, KeyEvent.KEYCODE_PAGE_DOWN, 0);
        assertEquals(1, rv.getPageNum());
    }

    /**
     * Sends a down and an up event with the same timestamps straight to the reader's
     * dispatchKeyEvent, so the activity's key routing is not involved.
     */
    private static void key(ReaderFixture f, int code, int meta) {
        long now = SystemClock.uptimeMillis();
        f.readerView.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0, meta));
        f.readerView.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, code, 0, meta));
        // Jumps run in a posted task; zoom keys animate.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(400));
    }
}
