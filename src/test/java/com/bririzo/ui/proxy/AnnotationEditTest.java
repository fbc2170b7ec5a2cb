/*
 * Robolectric tests that open a reader through ReaderFixture, place annotations on page 0 and
 * drive taps, drags and raw touches through the reader view, then check selection, moving,
 * resizing, rotating, deleting and repainting on the annotation and its impl. Page-space rects
 * here have y growing upward, so top is greater than bottom. The static helpers turn page points
 * into reader-view points, add a square the way the tool does, and draw a frame twice around a
 * wait so an impl's appearance is ready before pixels or handles are read; ReaderModesTest reuses
 * addSquare and onScreen.
 */
package com.bririzo.ui.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.bririzo.core.annotation.CPDFAnnotation;
import com.bririzo.core.annotation.CPDFFreetextAnnotation;
import com.bririzo.core.annotation.CPDFHighlightAnnotation;
import com.bririzo.core.annotation.CPDFSquareAnnotation;
import com.bririzo.core.annotation.CPDFStampAnnotation;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.ui.R;
import com.bririzo.ui.ReaderFixture;
import com.bririzo.ui.contextmenu.provider.CPDFContextMenuController;
import com.bririzo.ui.contextmenu.provider.CPDFDefaultContextMenus;
import com.bririzo.ui.proxy.CPDFAnnotationDragHelper.DragMode;
import com.bririzo.ui.reader.CPDFPageView;
import com.bririzo.ui.reader.CPDFReaderView;
import com.bririzo.ui.reader.CPDFSelectAnnotCallback;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.color.PDColor;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceRGB;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationSquare;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AnnotationEditTest {

    /**
     * On a square the file already holds, a tap selects, dragging the body moves and a corner node resizes
     * in page space, delete removes.
     */
    @Test
    public void selectMoveResizeDelete() throws IOException {
        File file = File.createTempFile("square", ".pdf");
        file.deleteOnExit();
        try (PDDocument doc = new PDDocument()) {
            PDPage pdPage = new PDPage(PDRectangle.A4);
            PDAnnotationSquare blue = new PDAnnotationSquare();
            // PDFBox takes lower-left x and y, then width and height, so the reader reads this
            // back as left 100, top 500, right 300, bottom 400.
            blue.setRectangle(new PDRectangle(100, 400, 200, 100));
            // An interior colour of (0, 0, 1) in DeviceRGB comes back as a fill colour of
            // Color.BLUE.
            blue.setInteriorColor(new PDColor(new float[]{0, 0, 1}, PDDeviceRGB.INSTANCE));
            pdPage.setAnnotations(List.of(blue));
            doc.addPage(pdPage);
            doc.save(file);
        }
        ReaderFixture f = ReaderFixture.open(file.getPath());
        CPDFReaderView rv = f.readerView;
        // The tap only selects in ANNOT mode; in the default mode it reports
        // CANNOT_EDIT_ANNOTATION instead, as ReaderModesTest shows.
        rv.setViewMode(CPDFReaderView.ViewMode.ANNOT);
        List<String> heard = new ArrayList<>();
        rv.setSelectAnnotCallback(new CPDFSelectAnnotCallback() {
            @Override
            public void onAnnotationSelected(CPDFPageView pageView, CPDFBaseAnnotImpl<CPDFAnnotation> impl) {
                heard.add("select " + impl.getAnnotType());
            }

            @Override
            public void onAnnotationDeselected(CPDFPageView pageView, CPDFBaseAnnotImpl<CPDFAnnotation> impl) {
                // The impl can be null on deselection, so it is checked before its type is read.
                heard.add("deselect " + (impl == null ? null : impl.getAnnotType()));
            }
        });
        CPDFSquareAnnotation square = (CPDFSquareAnnotation) loadedPage(f, 0).getAnnotations().get(0);
        assertRect(new RectF(100, 500, 300, 400), square.getRect());
        assertEquals(Color.BLUE, square.getFillColor());
        CPDFPageView pv = f.page(0);
        // (200, 450) is the centre of the square in page space.
        PointF c = onScreen(f, 200, 450);
        f.tap(rv, c.x, c.y);
        CPDFAnnotDefaultImpl impl = (CPDFAnnotDefaultImpl) pv.getAnnotImpl(square);
        assertTrue(impl.isFocused());
        assertEquals(List.of("select SQUARE"), heard);

        // k converts page units to view pixels, so a drag of 30 by 20 pixels moves the rect by
        // 30/k and 20/k; y is subtracted because screen y grows downward. For example, with k = 2
        // the left edge goes from 100 to 115 and the top from 500 to 490.
        float k = pv.getScaleValue();
        // A frame is drawn before each drag so the focused impl has laid out the frame whose body
        // and corner nodes the drag hits.
        showFrame(f, impl);
        f.drag(rv, c.x, c.y, c.x + 30, c.y + 20);
        // The move lands after the gesture, so the test polls until the left edge changes.
        f.waitFor(() -> square.getRect().left != 100);
        assertRect(new RectF(100 + 30 / k, 500 - 20 / k, 300 + 30 / k, 400 - 20 / k), square.getRect());

        // moved holds the rect after the move, which is the baseline for the resize below.
        RectF moved = square.getRect();
        showFrame(f, impl);
        PointF corner = onScreen(f, moved.right, moved.bottom);
        // The press starts 5 pixels outside the bottom-right corner and still grabs its node. Only
        // right and bottom should move, by 20/k and -10/k.
        f.drag(rv, corner.x + 5, corner.y + 5, corner.x + 25, corner.y + 15);
        f.waitFor(() -> square.getRect().right != moved.right);
        assertRect(new RectF(moved.left, moved.top, moved.right + 20 / k, moved.bottom - 10 / k), square.getRect());

        // Deleting through the page view removes the annotation from the core page, drops its impl
        // and fires the deselect callback.
        pv.deleteAnnotation(impl);
        CPDFPage page = rv.getPDFDocument().pageAtIndex(0);
        assertFalse(page.getAnnotations().contains(square));
        assertNull(pv.getAnnotImpl(square));
        assertEquals("deselect SQUARE", heard.get(heard.size() - 1));
    }

    /** A changed annotation gets a new appearance after onAnnotAttrChange. */
    @Test
    public void attributeChangeRegeneratesAppearance() {
        ReaderFixture f = ReaderFixture.open();
        CPDFSquareAnnotation square = addSquare(f, 0, new RectF(100, 500, 300, 400));
        square.setFillColor(Color.RED);
        // With full alpha the centre pixel equals Color.RED exactly; a partial alpha would blend
        // it with the page.
        square.setFillAlpha(255);
        CPDFAnnotDefaultImpl impl = (CPDFAnnotDefaultImpl) f.page(0).getAnnotImpl(square);
        showFrame(f, impl);
        // apperence is the impl's rendered bitmap, and its centre lies inside the fill.
        assertEquals(Color.RED, centrePixel(impl.apperence));

        square.setFillColor(Color.BLUE);
        // Changing the fill alone isn't asserted to repaint; the test calls onAnnotAttrChange and
        // then waits for a new appearance.
        impl.onAnnotAttrChange();
        showFrame(f, impl);
        assertEquals(Color.BLUE, centrePixel(impl.apperence));
    }

    /** The highlight menu's colour button turns the selected highlight opaque yellow and repaints it. */
    @Test
    public void highlightMenuColour() {
        ReaderFixture f = ReaderFixture.open();
        CPDFReaderView rv = f.readerView;
        // With the default context menus installed, selecting the highlight opens a popup window
        // that holds the colour button.
        rv.setContextMenuShowListener(new CPDFContextMenuController(rv, CPDFDefaultContextMenus.create(rv)));
        rv.setViewMode(CPDFReaderView.ViewMode.ANNOT);
        CPDFPageView pv = f.page(0);
        CPDFPage page = loadedPage(f, 0);
        CPDFHighlightAnnotation highlight = (CPDFHighlightAnnotation) page.addAnnot(CPDFAnnotation.Type.HIGHLIGHT);
        // Four quad points span a strip 200 wide and 20 high, with its top edge at y 500 and its
        // bottom at 480; the rect below matches their bounds.
        highlight.setQuadPoints(new PointF[]{new PointF(100, 500), new PointF(300, 500), new PointF(100, 480), new PointF(300, 480)});
        highlight.setRect(new RectF(100, 500, 300, 480));
        // The highlight starts blue at half alpha, so the test can see both the colour and the
        // alpha change.
        highlight.setColor(Color.BLUE);
        highlight.setAlpha(128);
        pv.addAnnotation(highlight, false);

        PointF c = onScreen(f, 200, 490);
        f.tap(rv, c.x, c.y);
        CPDFHighlightAnnotImpl impl = (CPDFHighlightAnnotImpl) pv.getAnnotImpl(highlight);
        assertTrue(impl.isFocused());
        // Robolectric's latest popup window is the context menu; R.id.attr is the button pressed.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.attr).performClick();
        assertEquals(Color.YELLOW, highlight.getColor());
        assertEquals(255, highlight.getAlpha());
        // The impl's paint must change as well as the annotation, or the repaint would keep the
        // old colour.
        assertEquals(Color.YELLOW, impl.paint.getColor());
    }

    /** Dragging a stamp's rotate handle a quarter turn clockwise turns the stamp by 270 about its centre. */
    @Test
    public void rotateStampWithHandle() {
        ReaderFixture f = ReaderFixture.open();
        CPDFReaderView rv = f.readerView;
        CPDFPageView pv = f.page(0);
        CPDFPage page = loadedPage(f, 0);
        rv.setViewMode(CPDFReaderView.ViewMode.ANNOT);
        // Setting a text stamp on the stamp attr makes the tap below create that stamp.
        rv.getReaderAttribute().getAnnotAttribute().getStampAttr().setTextStamp(new CPDFStampAnnotation.TextStamp("APPROVED"));
        // The focused type is set before ADD_ANNOT, in ANNOT mode, because the reader refuses
        // touch modes that don't fit the view mode.
        rv.setCurrentFocusedType(CPDFAnnotation.Type.STAMP);
        rv.setTouchMode(CPDFReaderView.TouchMode.ADD_ANNOT);
        PointF at = onScreen(f, 300, 400);
        f.tap(rv, at.x, at.y);
        List<CPDFAnnotation> all = page.getAnnotations();
        // The new stamp is the last annotation on the page.
        CPDFStampAnnotation stamp = (CPDFStampAnnotation) all.get(all.size() - 1);
        RectF before = stamp.getRect();
        CPDFStampAnnotImpl impl = (CPDFStampAnnotImpl) pv.getAnnotImpl(stamp);
        impl.setEnableRotate(true);

        List<RectF> icons = new ArrayList<>();
        // This canvas draws nothing. It records where rotateBitmap is drawn, giving the handle's
        // rect in page-view coordinates.
        Canvas canvas = new Canvas(Bitmap.createBitmap(pv.getWidth(), pv.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawBitmap(Bitmap bitmap, Rect src, RectF dst, Paint paint) {
                if (bitmap == impl.rotateBitmap) {
                    icons.add(new RectF(dst));
                }
            }
        };
        pv.draw(canvas);
        // As in showFrame, the second draw comes after the appearance is ready, so the last
        // recorded icon rect is the one used.
        f.waitFor(() -> !impl.isDirty);
        pv.draw(canvas);
        RectF icon = icons.get(icons.size() - 1);
        PointF centre = onScreen(f, before.centerX(), before.centerY());
        // hx and hy are the handle's offset from the stamp centre in reader-view coordinates;
        // adding the page view's left and top converts from page-view coordinates.
        float hx = pv.getLeft() + icon.centerX() - centre.x;
        float hy = pv.getTop() + icon.centerY() - centre.y;
        f.touch(rv, MotionEvent.ACTION_DOWN, centre.x + hx, centre.y + hy);
        // Each move turns the offset by a further tenth... by i/9 of a right angle with the
        // standard rotation formula. Because screen y points down, this turns clockwise on screen.
        // At i = 9, (hx, hy) becomes (-hy, hx), which is the ACTION_UP point.
        for (int i = 1; i <= 9; i++) {
            double a = Math.PI / 2 * i / 9;
            f.touch(rv, MotionEvent.ACTION_MOVE, (float) (centre.x + hx * Math.cos(a) - hy * Math.sin(a)),
                    (float) (centre.y + hx * Math.sin(a) + hy * Math.cos(a)));
        }
        f.touch(rv, MotionEvent.ACTION_UP, centre.x - hy, centre.y + hx);
        f.waitFor(() -> stamp.getRotation() != 0);
        // A quarter turn clockwise on screen is recorded as a rotation of 270.
        assertEquals(270, stamp.getRotation());
        RectF after = stamp.getRect();
        assertEquals(before.centerX(), after.centerX(), 0.5f);
        assertEquals(before.centerY(), after.centerY(), 0.5f);
        // The rotation keeps the centre and swaps width and height.
        assertEquals(Math.abs(before.height()), Math.abs(after.width()), 0.5f);
        assertEquals(Math.abs(before.width()), Math.abs(after.height()), 0.5f);
    }

    /** The topmost annotation under a tap takes it; hidden annotations take none. */
    @Test
    public void tapPicksTopmostVisible() {
        ReaderFixture f = ReaderFixture.open();
        CPDFReaderView rv = f.readerView;
        rv.setViewMode(CPDFReaderView.ViewMode.ANNOT);
        CPDFSquareAnnotation below = addSquare(f, 0, new RectF(100, 500, 300, 400));
        // The second square overlaps the first and was added later, so it sits on top; (200, 450)
        // lies inside both.
        CPDFSquareAnnotation above = addSquare(f, 0, new RectF(150, 480, 350, 380));
        CPDFPageView pv = f.page(0);
        PointF c = onScreen(f, 200, 450);
        f.tap(rv, c.x, c.y);
        assertTrue(pv.getAnnotImpl(above).isFocused());
        assertFalse(pv.getAnnotImpl(below).isFocused());

        // With annotations hidden, the same tap focuses neither square.
        rv.setAnnotationsVisible(false);
        f.tap(rv, c.x, c.y);
        assertFalse(pv.getAnnotImpl(above).isFocused() || pv.getAnnotImpl(below).isFocused());
    }

    /**
     * Drag rules: a moved rect stops at the page edge with its size kept, a corner can't shrink it below 10 px,
     * stamp corners keep the aspect ratio, and a free text edge keeps a 20 unit width.
     */
    @Test
    public void dragRules() {
        CPDFAnnotation square = new CPDFSquareAnnotation();
        RectF area = new RectF(10, 10, 60, 40);
        // (10, 10, 60, 40) moved by -30 would reach (-20, -20, 30, 10); it is clamped to (0, 0,
        // 50, 30), which keeps the 50 by 30 size.
        CPDFAnnotationDragHelper.translateAnnotation(square, area, DragMode.TAP_RECT, -30, -30, 2, 400, 600);
        assertEquals(new RectF(0, 0, 50, 30), area);
        // Moved right by 300, the rect stops with its right edge at 200 and keeps its width of 50.
        CPDFAnnotationDragHelper.translateAnnotation(square, area, DragMode.TAP_RECT, 300, 0, 2, 400, 600);
        assertEquals(new RectF(150, 0, 200, 30), area);
        // This drag would leave a width of 2, below 10, so the whole resize is refused and the
        // height change is dropped too.
        CPDFAnnotationDragHelper.translateAnnotation(square, area, DragMode.RIGHT_BOTTOM, -48, -10, 2, 400, 600);
        assertEquals(new RectF(150, 0, 200, 30), area);
        // Moving the top-left corner by (40, 10) leaves a width of exactly 10 and a height of 20,
        // which is allowed.
        CPDFAnnotationDragHelper.translateAnnotation(square, area, DragMode.LEFT_TOP, 40, 10, 2, 400, 600);
        assertEquals(new RectF(190, 10, 200, 30), area);

        RectF stamp = new RectF(100, 100, 140, 120);
        // A stamp that is 40 by 20 and dragged 20 to the right becomes 60 by 30, keeping its 2:1
        // ratio.
        CPDFAnnotationDragHelper.translateAnnotation(new CPDFStampAnnotation(), stamp, DragMode.RIGHT_BOTTOM, 20, 0, 1, 400, 600);
        assertEquals(new RectF(100, 100, 160, 130), stamp);

        RectF text = new RectF(100, 100, 140, 120);
        // Moving the right edge by -30 would leave a width of 10; it is held at 20, so right ends
        // at 120.
        CPDFAnnotationDragHelper.translateAnnotation(new CPDFFreetextAnnotation(), text, DragMode.RIGHT_CENTER_NODE, -30, 0, 1, 400, 600);
        assertEquals(new RectF(100, 100, 120, 120), text);
    }

    /** The page, once its page view has loaded the annotations it holds. */
    public static CPDFPage loadedPage(ReaderFixture f, int pageIndex) {
        CPDFPage page = f.readerView.getPDFDocument().pageAtIndex(pageIndex);
        // Waits until the page view has an impl for the page's first annotation. The page must
        // already hold at least one annotation, because get(0) on an empty list throws.
        f.waitFor(() -> f.page(pageIndex).getAnnotImpl(page.getAnnotations().get(0)) != null);
        return page;
    }

    /** Adds a square as the square tool does. */
    public static CPDFSquareAnnotation addSquare(ReaderFixture f, int pageIndex, RectF rect) {
        // addAnnot creates the annotation on the core page, and addAnnotation gives it an impl in
        // the page view.
        CPDFSquareAnnotation square = (CPDFSquareAnnotation) loadedPage(f, pageIndex).addAnnot(CPDFAnnotation.Type.SQUARE);
        square.setRect(rect);
        f.page(pageIndex).addAnnotation(square, false);
        return square;
    }

    /** A page 0 point in reader view coordinates. */
    public static PointF onScreen(ReaderFixture f, float x, float y) {
        // Always converts against page 0, whatever page the caller means.
        return f.readerView.convertPointFromPage(f.readerView.getPDFDocument().pageAtIndex(0), x, y);
    }

    /** Draws page 0 as a display frame does, after the annotation's appearance has arrived. */
    public static void showFrame(ReaderFixture f, CPDFAnnotDefaultImpl impl) {
        CPDFPageView pv = f.page(0);
        Canvas canvas = new Canvas(Bitmap.createBitmap(pv.getWidth(), pv.getHeight(), Bitmap.Config.ARGB_8888));
        // The first draw comes before the wait on isDirty, and the second draws with the finished
        // appearance.
        pv.draw(canvas);
        f.waitFor(() -> !impl.isDirty);
        pv.draw(canvas);
    }

    private static int centrePixel(Bitmap bitmap) {
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    static void assertRect(RectF expected, RectF actual) {
        // The half-unit tolerance absorbs rounding from screen-to-page conversion.
        assertEquals(expected.left, actual.left, 0.5f);
        assertEquals(expected.top, actual.top, 0.5f);
        assertEquals(expected.right, actual.right, 0.5f);
        assertEquals(expected.bottom, actual.bottom, 0.5f);
    }
}
