/*
 * Tests text selection on reader page views. A long press selects a word, dragging a handle
 * extends or reverses the selection while a magnifier popup follows it, COPY fills the clipboard
 * and clears the selection, and a tap clears it too. The selection also survives page-view
 * recycling and scales with zoom. Touch points come from the PDF layout: Helvetica 18 widths in
 * points, scaled by page width over 595.27563 and flipped in y against the 841.89 page height.
 * Events go to the reader view, and the main looper is idled so long-press timeouts and layouts
 * happen.
 */
package com.bririzo.ui.widget.selection;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.PopupWindow;

import com.bririzo.core.page.CPDFTextPage;
import com.bririzo.ui.R;
import com.bririzo.ui.ReaderFixture;
import com.bririzo.ui.reader.CPDFPageView;
import com.bririzo.ui.reader.CPDFReaderView;

import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class TextSelectionTest {

    /**
     * Font used both to measure text widths and to draw the recycling test's page lines.
     */
    private static final PDType1Font HELVETICA = new PDType1Font(Standard14Fonts.FontName.HELVETICA);

    /**
     * A long press selects the word, dragging the end handle (under the magnifier) extends the selection,
     * COPY puts the text on the clipboard; a tap elsewhere clears a selection.
     */
    @Test
    public void selectAndCopy() throws Exception {
        ReaderFixture f = ReaderFixture.open();
        CPDFReaderView rv = f.readerView;
        rv.setCanSelectTextInViewMode(true);
        CPDFPageView page = f.page(0);
        CPDFTextPage text = rv.getPDFDocument().pageAtIndex(0).getTextPage();
        // View pixels per PDF point.
        float s = page.getWidth() / 595.27563f;
        // "The quick brown fox ..." has its baseline at y 720
        float lineY = page.getTop() + (841.89f - 725) * s;
        // Pressing after "The qu" lands inside "quick", so the whole word is selected.
        longPress(f, page.getLeft() + (72 + width("The qu")) * s, lineY);
        ISelectionHelper helper = page.getSelectionHelper();
        assertEquals(1, helper.getSelections().size());
        assertEquals("quick", text.getText(helper.getSelections().get(0).getTextRange()));
        // The reader also keeps a snapshot of page 0's selected range; it becomes null once the
        // selection is cleared.
        assertEquals("quick", text.getText(rv.getTextSelectionSnapshot(0)));
        RectF word = helper.getSelectionsRect().get(0);
        assertEquals((72 + width("The ")) * s, word.left, 1);
        assertEquals((72 + width("The quick")) * s, word.right, 1);

        // The end handle hangs below the word's bottom-right corner; the magnifier follows it while it is dragged.
        rv.setMagnifierSize(100);
        rv.setMagnifierOffsetX(10);
        rv.setMagnifierOffsetY(0);
        // Half the handle size: a touch at word.right + half, word.bottom + half hits the centre
        // of the end handle, which hangs below and right of the word.
        float half = rv.getResources().getDimensionPixelSize(R.dimen.reader_text_selection_handle_size) / 2f;
        // endX is the middle of the "n" in "brown", so the selection ends after "brown".
        float endX = page.getLeft() + (72 + width("The quick brow") + width("n") / 2) * s;
        f.touch(rv, MotionEvent.ACTION_DOWN, page.getLeft() + word.right + half, page.getTop() + word.bottom + half);
        PopupWindow magnifier = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(magnifier.isShowing());
        // The finger holds the handle half a handle right of and below its anchor, so a finger at
        // endX + half puts the anchor at endX.
        f.touch(rv, MotionEvent.ACTION_MOVE, endX, lineY + half);
        f.touch(rv, MotionEvent.ACTION_MOVE, endX + half, lineY + half);
        RectF shown = new RectF();
        // Records where the magnifier content draws its bitmap.
        magnifier.getContentView().draw(new Canvas() {
            @Override
            public void drawBitmap(Bitmap bitmap, Rect src, RectF dst, Paint paint) {
                shown.set(dst);
            }
        });
        // A 100 px square around the dragged point, moved 10 px right.
        assertEquals(endX - 40, shown.left, 1);
        assertEquals(lineY - 50, shown.top, 1);
        assertEquals(100, shown.width(), 0);
        f.touch(rv, MotionEvent.ACTION_UP, endX + half, lineY + half);
        // Lifting the finger hides the magnifier.
        assertFalse(magnifier.isShowing());
        assertEquals("quick brown", text.getText(helper.getSelections().get(0).getTextRange()));

        // COPY copies "quick brown" and empties the selection.
        page.operateSelections(CPDFPageView.SelectFuncType.COPY);
        ClipboardManager clipboard = (ClipboardManager) rv.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("quick brown", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertTrue(helper.getSelections().isEmpty());

        longPress(f, page.getLeft() + (72 + width("The quick br")) * s, lineY);
        assertEquals(1, helper.getSelections().size());
        // 500 points down is well below the text line near the top, so the tap hits no text and
        // clears the selection.
        f.tap(rv, page.getLeft() + 200 * s, page.getTop() + 500 * s);
        assertTrue(helper.getSelections().isEmpty());
        assertNull(rv.getTextSelectionSnapshot(0));
    }

    /**
     * The handle not dragged stays fixed: dragging the start handle past the end keeps the word's last char and
     * selects from it to the finger.
     */
    @Test
    public void startHandleCrossesEnd() throws Exception {
        ReaderFixture f = ReaderFixture.open();
        CPDFReaderView rv = f.readerView;
        rv.setCanSelectTextInViewMode(true);
        CPDFPageView page = f.page(0);
        CPDFTextPage text = rv.getPDFDocument().pageAtIndex(0).getTextPage();
        float s = page.getWidth() / 595.27563f;
        float lineY = page.getTop() + (841.89f - 725) * s;
        longPress(f, page.getLeft() + (72 + width("The qu")) * s, lineY);
        ISelectionHelper helper = page.getSelectionHelper();
        RectF word = helper.getSelectionsRect().get(0);
        // The start handle hangs below the word's bottom-left corner.
        float half = rv.getResources().getDimensionPixelSize(R.dimen.reader_text_selection_handle_size) / 2f;
        float endX = page.getLeft() + (72 + width("The quick brow") + width("n") / 2) * s;
        // The start handle hangs below-left, so its centre is half a handle left of and below
        // word.left. Dropping it past the end keeps "k", the end handle's last char, fixed and
        // selects from it to the "n".
        f.drag(rv, page.getLeft() + word.left - half, page.getTop() + word.bottom + half, endX - half, lineY + half);
        assertEquals("k brown", text.getText(helper.getSelections().get(0).getTextRange()));
    }

    /** A recycled page view gets its selection back, and a zoom scales the selection's view rect with the page. */
    @Test
    public void selectionFollowsRecyclingAndZoom() throws Exception {
        // Six identical pages, so showing page 5 can move page 0 off screen.
        ReaderFixture.PageContent line = content -> {
            content.beginText();
            content.setFont(HELVETICA, 18);
            content.newLineAtOffset(72, 720);
            content.showText("The quick brown fox");
            content.endText();
        };
        ReaderFixture f = ReaderFixture.open(ReaderFixture.makePdf(line, line, line, line, line, line));
        CPDFReaderView rv = f.readerView;
        rv.setCanSelectTextInViewMode(true);
        CPDFPageView page = f.page(0);
        // Scale before zooming, used as the base of the zoom ratio.
        float s = page.getScaleValue();
        longPress(f, page.getLeft() + (72 + width("The qu")) * s, page.getTop() + (841.89f - 725) * s);
        RectF word = new RectF(page.getSelectionHelper().getSelectionsRect().get(0));

        // Showing page 5 recycles page 0's view, so f.page(0) is null until it is shown again.
        rv.setDisplayPageIndex(5);
        frames();
        assertNull(f.page(0));
        rv.setDisplayPageIndex(0);
        frames();
        // Waits until page 0's view is rebuilt and its selection restored.
        f.waitFor(() -> f.page(0) != null && f.page(0).getSelectionHelper() != null
                && !f.page(0).getSelectionHelper().getSelections().isEmpty());
        CPDFTextPage text = rv.getPDFDocument().pageAtIndex(0).getTextPage();
        assertEquals("quick", text.getText(f.page(0).getSelectionHelper().getSelections().get(0).getTextRange()));

        // The zoom lands asynchronously, so this waits for more than 1.5 times the old scale and
        // compares by the actual ratio.
        rv.setScale(2);
        f.waitFor(() -> f.page(0) != null && f.page(0).getScaleValue() > s * 1.5f);
        float ratio = f.page(0).getScaleValue() / s;
        RectF zoomed = f.page(0).getSelectionHelper().getSelectionsRect().get(0);
        assertEquals(word.left * ratio, zoomed.left, 1);
        assertEquals(word.bottom * ratio, zoomed.bottom, 1);

    }

    /** Lets the clock run so that frames (layout) come. */
    private static void frames() {
        // Advances the main looper clock by 100 ms so pending layout runs.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static float width(String s) throws Exception {
        // Helvetica width in thousandths of the font size, times 18 and divided by 1000, gives
        // points.
        return HELVETICA.getStringWidth(s) * 18 / 1000;
    }

    /** Holds a finger at (x, y) on the reader past the long-press timeout. */
    private static void longPress(ReaderFixture f, float x, float y) {
        // Down, then the clock runs 100 ms past the long-press timeout so the long press fires,
        // then up with the same down time.
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        f.readerView.dispatchTouchEvent(down);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        MotionEvent up = MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0);
        f.readerView.dispatchTouchEvent(up);
        f.idle();
    }
}
