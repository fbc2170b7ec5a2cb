/*
 * Robolectric tests that drive a reader fixture through annotation edits and check what the undo
 * manager records and reverts. Each test opens its own fixture and calls enable(true) before the
 * edits it wants recorded. It then pairs undo and redo calls with checks on the page's annotation
 * list, the page view's implementation objects and listener reports. Where a result depends on
 * queued or worker-thread work, the tests call f.idle() or f.waitFor before asserting.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;

import com.bririzo.core.annotation.CPDFAnnotation;
import com.bririzo.core.annotation.CPDFSquareAnnotation;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.core.undo.CPDFAnnotationChange.Operation;
import com.bririzo.core.undo.CPDFUndoManager;
import com.bririzo.core.undo.exception.CPDFRedoFailedException;
import com.bririzo.core.undo.exception.CPDFUndoFailedException;
import com.bririzo.ui.ReaderFixture;
import com.bririzo.ui.proxy.AnnotationEditTest;
import com.bririzo.ui.proxy.CPDFAnnotDefaultImpl;
import com.bririzo.ui.reader.CPDFPageView;
import com.bririzo.ui.reader.CPDFReaderView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AnnotationUndoTest {

    /**
     * Page rects keep y up, so top 500 lies above bottom 400, giving a box 200 wide and 100 tall.
     */
    private static final RectF RECT = new RectF(100, 500, 300, 400);

    /** Undo removes an added annotation and redo restores it; modifications undo in reverse order. */
    @Test
    public void undoRedoAddAndModify() {
        ReaderFixture f = ReaderFixture.open();
        CPDFReaderView rv = f.readerView;
        rv.setViewMode(CPDFReaderView.ViewMode.ANNOT);
        CPDFUndoManager undo = rv.getUndoManager();
        undo.enable(true);
        List<Operation> heard = new ArrayList<>();
        // Only the operation of each history report is kept, in order, so later checks can read
        // the newest entry.
        undo.addOnUndoHistoryChangeListener((manager, operation, type) -> heard.add(operation));
        CPDFPage page = rv.getPDFDocument().pageAtIndex(0);
        CPDFPageView pv = f.page(0);

        CPDFSquareAnnotation square = AnnotationEditTest.addSquare(f, 0, RECT);
        f.idle();
        // Comparing the whole list proves the addition produced exactly one INSERT report and
        // nothing else.
        assertEquals(List.of(Operation.INSERT), heard);
        undo.undo();
        assertFalse(page.getAnnotations().contains(square));
        assertNull(pv.getAnnotImpl(square));
        undo.redo();
        // The restored annotation is read from the end of the page's list instead of reusing the
        // square reference.
        CPDFSquareAnnotation back = (CPDFSquareAnnotation) last(page);
        assertEquals(RECT, back.getRect());
        assertNotNull(pv.getAnnotImpl(back));

        int color = back.getBorderColor();
        back.setBorderColor(Color.BLUE);
        back.setRect(new RectF(150, 450, 350, 350));
        // The undos below show the colour and the rect were recorded as separate steps, rect last.
        // The first undo brings back RECT while the colour stays blue, and the second restores the
        // old colour.
        pv.getAnnotImpl(back).onAnnotAttrChange();
        undo.undo();
        assertEquals(RECT, back.getRect());
        assertEquals(Color.BLUE, back.getBorderColor());
        undo.undo();
        assertEquals(color, back.getBorderColor());
        undo.redo();
        assertEquals(Color.BLUE, back.getBorderColor());
        f.idle();
        assertEquals(Operation.ATTRIBUTE, heard.get(heard.size() - 1));

        // Leaving annotation mode empties both histories and reports REMOVE_ALL.
        rv.setViewMode(CPDFReaderView.ViewMode.VIEW);
        assertFalse(undo.canUndo() || undo.canRedo());
        assertEquals(Operation.REMOVE_ALL, heard.get(heard.size() - 1));
    }

    /**
     * Nothing is recorded while disabled, an empty history refuses, a new addition drops the redo history, and the
     * history keeps the last 100 steps.
     */
    @Test
    public void historyRules() {
        ReaderFixture f = ReaderFixture.open();
        CPDFUndoManager undo = f.readerView.getUndoManager();
        // History is still disabled here, so this addition leaves nothing to undo and undo()
        // throws.
        AnnotationEditTest.addSquare(f, 0, RECT);
        assertFalse(undo.canUndo());
        try {
            undo.undo();
            fail();
        } catch (CPDFUndoFailedException expected) {
        }
        undo.enable(true);
        AnnotationEditTest.addSquare(f, 0, RECT);
        undo.undo();
        assertTrue(undo.canRedo());
        // A new addition after an undo drops the redo history, so redo() then throws.
        AnnotationEditTest.addSquare(f, 0, RECT);
        assertFalse(undo.canRedo());
        try {
            undo.redo();
            fail();
        } catch (CPDFRedoFailedException expected) {
        }

        CPDFSquareAnnotation square = AnnotationEditTest.addSquare(f, 0, RECT);
        // The values 1 to 100 each differ from the one before and from the default 0xFF000000, so
        // each makes a step. With the two insertions and this square's own, the history would hold
        // 103 steps but keeps only 100. After 100 undos it is empty, the square's insertion is
        // gone from it, and the square stays valid with its first colour.
        for (int i = 1; i <= 100; i++) {
            square.setBorderColor(i);
        }
        for (int i = 0; i < 100; i++) {
            undo.undo();
        }
        assertFalse(undo.canUndo());
        assertEquals(0xFF000000, square.getBorderColor());
        assertTrue(square.isValid());
    }

    /** A deleted annotation comes back at its old place in the page order, and redo deletes it again. */
    @Test
    public void deleteIsUndoneInPlace() {
        ReaderFixture f = ReaderFixture.open();
        CPDFUndoManager undo = f.readerView.getUndoManager();
        undo.enable(true);
        CPDFPage page = f.readerView.getPDFDocument().pageAtIndex(0);
        CPDFPageView pv = f.page(0);
        CPDFSquareAnnotation first = AnnotationEditTest.addSquare(f, 0, RECT);
        CPDFSquareAnnotation second = AnnotationEditTest.addSquare(f, 0, new RectF(100, 300, 200, 200));
        // The position is taken before the delete so the undo can be checked to restore the same
        // place.
        int index = page.getAnnotations().indexOf(first);
        pv.deleteAnnotation(pv.getAnnotImpl(first));
        undo.undo();
        CPDFAnnotation restored = page.getAnnotations().get(index);
        assertEquals(RECT, restored.getRect());
        // The later annotation must still follow the restored one.
        assertEquals(index + 1, page.getAnnotations().indexOf(second));
        assertNotNull(pv.getAnnotImpl(restored));
        undo.redo();
        assertFalse(page.getAnnotations().contains(restored));
        assertTrue(page.getAnnotations().contains(second));
    }

    /** A drag's new rect, written on the worker thread, is undone to the rect before the drag. */
    @Test
    public void dragIsUndone() {
        ReaderFixture f = ReaderFixture.open();
        CPDFReaderView rv = f.readerView;
        rv.setViewMode(CPDFReaderView.ViewMode.ANNOT);
        rv.getUndoManager().enable(true);
        CPDFSquareAnnotation square = AnnotationEditTest.addSquare(f, 0, RECT);
        PointF c = AnnotationEditTest.onScreen(f, 200, 450);
        f.tap(rv, c.x, c.y);
        AnnotationEditTest.showFrame(f, (CPDFAnnotDefaultImpl) f.page(0).getAnnotImpl(square));
        f.drag(rv, c.x, c.y, c.x + 30, c.y + 20);
        // The new rect is written on a worker thread, so the test waits for it and then idles so
        // the step is recorded before undo.
        f.waitFor(() -> !square.getRect().equals(RECT));
        f.idle();
        rv.getUndoManager().undo();
        assertEquals(RECT, square.getRect());
    }

    /** Undoing a change on a page off screen brings that page into view and applies the undo there. */
    @Test
    public void undoOnPageOffScreen() {
        ReaderFixture f = ReaderFixture.open();
        CPDFReaderView rv = f.readerView;
        rv.getUndoManager().enable(true);
        // Page 1 is shown first so its page view exists when the square is added there.
        rv.setDisplayPageIndex(1);
        f.waitFor(() -> f.page(1) != null);
        CPDFSquareAnnotation square = AnnotationEditTest.addSquare(f, 1, RECT);
        rv.setDisplayPageIndex(0);
        f.idle();
        assertFalse(rv.isPageInScreen(1));
        rv.getUndoManager().undo();
        f.waitFor(() -> !square.isValid());
        // The undo scrolls the reader to page 1, where the change was made.
        assertEquals(1, rv.getPageNum());
        assertTrue(rv.getUndoManager().canRedo());
    }

    /**
     * Throws if the page has no annotations. The test calls it only right after a redo has put one
     * back.
     */
    private static CPDFAnnotation last(CPDFPage page) {
        List<CPDFAnnotation> annotations = page.getAnnotations();
        return annotations.get(annotations.size() - 1);
    }
}
