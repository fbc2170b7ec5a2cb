package com.bririzo.ui.proxy.attach;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.bririzo.core.annotation.CPDFAnnotation;
import com.bririzo.core.annotation.CPDFAnnotation.Type;
import com.bririzo.core.annotation.CPDFBorderStyle;
import com.bririzo.core.annotation.CPDFCircleAnnotation;
import com.bririzo.core.annotation.CPDFFreetextAnnotation;
import com.bririzo.core.annotation.CPDFInkAnnotation;
import com.bririzo.core.annotation.CPDFLineAnnotation;
import com.bririzo.core.annotation.CPDFMarkupAnnotation;
import com.bririzo.core.annotation.CPDFRedactAnnotation;
import com.bririzo.core.annotation.CPDFSquareAnnotation;
import com.bririzo.core.annotation.CPDFStampAnnotation;
import com.bririzo.core.annotation.CPDFTextAttribute;
import com.bririzo.core.annotation.form.CPDFWidget;
import com.bririzo.core.annotation.form.CPDFWidget.WidgetType;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.ui.ReaderFixture;
import com.bririzo.ui.attribute.CPDFAnnotAttribute;
import com.bririzo.ui.attribute.CPDFCircleAttr;
import com.bririzo.ui.attribute.CPDFFreetextAttr;
import com.bririzo.ui.attribute.CPDFInkAttr;
import com.bririzo.ui.attribute.CPDFLineAttr;
import com.bririzo.ui.attribute.CPDFSquareAttr;
import com.bririzo.ui.attribute.CPDFStampAttr;
import com.bririzo.ui.attribute.form.CPDFWidgetAttr;
import com.bririzo.ui.proxy.CPDFBaseAnnotImpl;
import com.bririzo.ui.reader.CPDFPageView;
import com.bririzo.ui.reader.CPDFReaderView;
import com.bririzo.ui.reader.CPDFReaderView.TouchMode;
import com.bririzo.ui.reader.CPDFReaderView.ViewMode;
import com.bririzo.ui.reader.IPDFErrorMessageCallback;
import com.bririzo.ui.utils.CPDFWorker;
import com.bririzo.ui.widget.selection.TextSelectionQuadPoints;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

/** Annotation and form field creation by touch. */
@RunWith(RobolectricTestRunner.class)
public class AnnotCreateTest {

    private ReaderFixture f;
    private CPDFReaderView rv;
    private CPDFPageView page;
    private CPDFAnnotAttribute attrs;
    private int before;
    private final List<CPDFBaseAnnotImpl> added = new ArrayList<>();

    /** Opens the file in the view mode, with one-shot creation, undo history and the add callback on. */
    private void open(String file, ViewMode mode) {
        f = ReaderFixture.open(file);
        rv = f.readerView;
        page = f.page(0);
        attrs = rv.getReaderAttribute().getAnnotAttribute();
        rv.setViewMode(mode);
        rv.setContinuousCreation(false);
        rv.getUndoManager().enable(true);
        rv.setPdfAddAnnotCallback((pv, impl) -> added.add(impl));
    }

    /** Focuses the tool and turns ADD_ANNOT on. */
    private void tool(Type type) {
        rv.setCurrentFocusedType(type);
        rv.setTouchMode(TouchMode.ADD_ANNOT);
        before = core().getAnnotations().size();
        added.clear();
    }

    private CPDFPage core() {
        return rv.getPDFDocument().pageAtIndex(0);
    }

    /**
     * A touch at page-view coordinates, sent through the reader view as the window would. A move
     * is followed by a frame (drag tools take the rect they last drew).
     */
    private void touch(int action, float x, float y) {
        f.touch(rv, action, x + page.getLeft(), y + page.getTop());
        if (action == MotionEvent.ACTION_MOVE) {
            drawnPaints();
        }
    }

    private void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    /** A press held for holdMs (ink and text selection wait for a held press), then a drag. */
    private void drag(float x0, float y0, float x1, float y1, long holdMs) {
        touch(MotionEvent.ACTION_DOWN, x0, y0);
        hold(holdMs);
        for (int i = 1; i <= 8; i++) {
            touch(MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 8, y0 + (y1 - y0) * i / 8);
        }
        touch(MotionEvent.ACTION_UP, x1, y1);
    }

    /** Waits in real time (the ink and selection checks read the wall clock). */
    private static void hold(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The annotation the gesture created: the last on the core page, of the type, reported once
     * to CPDFAddAnnotCallback and recorded in the undo history.
     */
    @SuppressWarnings("unchecked")
    private <T extends CPDFAnnotation> T created(Type type) {
        List<CPDFAnnotation> all = core().getAnnotations();
        assertEquals(before + 1, all.size());
        CPDFAnnotation annot = all.get(all.size() - 1);
        assertEquals(type, annot.getType());
        assertEquals(1, added.size());
        assertSame(annot, added.get(0).onGetAnnotation());
        assertTrue(rv.getUndoManager().canUndo());
        return (T) annot;
    }

    private void assertFocusReset(Type type) {
        assertEquals(TouchMode.BROWSE, rv.getTouchMode());
        assertEquals(type, rv.getCurrentFocusedType());
    }

    /** Page-view pixels to page points, from the view width and the page size (y up). */
    private PointF toPage(float x, float y) {
        RectF size = core().getSize();
        float scale = size.width() / page.getWidth();
        return new PointF(x * scale, size.height() - y * scale);
    }

    private RectF pageRect(float l, float t, float r, float b) {
        PointF lt = toPage(l, t);
        PointF rb = toPage(r, b);
        return new RectF(lt.x, lt.y, rb.x, rb.y);
    }

    /** Grows a page rect (y up) by d points on every side. */
    private static RectF pad(RectF rect, float d) {
        return new RectF(rect.left - d, rect.top + d, rect.right + d, rect.bottom - d);
    }

    private static void assertRect(RectF expected, RectF actual) {
        assertArrayEquals(new float[]{expected.left, expected.top, expected.right, expected.bottom},
                new float[]{actual.left, actual.top, actual.right, actual.bottom}, 0.5f);
    }

    private static void assertPoint(PointF expected, PointF actual) {
        assertArrayEquals(new float[]{expected.x, expected.y}, new float[]{actual.x, actual.y}, 0.5f);
    }

    /** Draws the page view as a frame would and returns the paints of its paths, ovals and rects. */
    private List<Paint> drawnPaints() {
        List<Paint> paints = new ArrayList<>();
        page.draw(new Canvas(Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawPath(Path path, Paint paint) {
                paints.add(paint);
            }

            @Override
            public void drawOval(RectF oval, Paint paint) {
                paints.add(paint);
            }

            @Override
            public void drawRect(RectF rect, Paint paint) {
                paints.add(paint);
            }
        });
        return paints;
    }

    private boolean drawsDashed() {
        for (Paint paint : drawnPaints()) {
            if (paint.getPathEffect() instanceof DashPathEffect) {
                return true;
            }
        }
        return false;
    }

    private static CPDFBorderStyle dashed(float width) {
        CPDFBorderStyle style = new CPDFBorderStyle();
        style.setStyle(CPDFBorderStyle.Style.DASHED);
        style.setDashArr(new float[]{6, 3});
        style.setBorderWidth(width);
        return style;
    }

    /** Strokes drawn, undone, redone and erased become one ink annotation on save. */
    @Test
    public void ink() {
        open(ReaderFixture.SAMPLE, ViewMode.ANNOT);
        CPDFInkAttr attr = attrs.getInkAttr();
        attr.setColor(0xFF0000FF);
        attr.setAlpha(128);
        attr.setBorderWidth(4);
        tool(Type.INK);
        CPDFReaderView.TInkDrawHelper ink = rv.getInkDrawHelper();
        boolean[] undoRedo = new boolean[2];
        ink.setInkUndoRedoCallback((canUndo, canRedo) -> {
            undoRedo[0] = canUndo;
            undoRedo[1] = canRedo;
        });
        drag(50, 200, 150, 200, 60);
        drag(50, 300, 150, 300, 60);
        drag(50, 380, 150, 380, 60);
        assertTrue(undoRedo[0]);
        ink.onUndo();
        assertTrue(undoRedo[1]);
        ink.onRedo();
        assertFalse(undoRedo[1]);
        ink.onUndo();
        // The second stroke is cut in two by the eraser; the third was undone.
        ink.setMode(IInkDrawCallback.Mode.ERASE);
        drag(100, 290, 100, 310, 60);
        ink.setMode(IInkDrawCallback.Mode.DRAW);
        ink.onSave();

        CPDFInkAnnotation annot = created(Type.INK);
        PointF[][] path = annot.getInkPath();
        assertEquals(3, path.length);
        // A stroke starts at the first move after the held press.
        assertPoint(toPage(62.5f, 200), path[0][0]);
        assertPoint(toPage(150, 200), path[0][path[0].length - 1]);
        assertPoint(toPage(150, 300), path[2][path[2].length - 1]);
        assertEquals(0xFF0000FF, annot.getColor());
        assertEquals(128, annot.getAlpha());
        assertEquals(4f, annot.getBorderWidth(), 0f);
        assertRect(pad(pageRect(62.5f, 200, 150, 300), 2), annot.getRect());
        assertFalse(undoRedo[0]);

        // When the second finger of a pinch lifts first, the finger left on the page draws no line.
        attr.setColor(0xFFFF0000);
        long down = SystemClock.uptimeMillis();
        float x = 100 + page.getLeft();
        float y = 200 + page.getTop();
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        f.fingers(down, down, MotionEvent.ACTION_DOWN, x, y);
        f.fingers(down, down + 10, MotionEvent.ACTION_POINTER_DOWN | second, x, y, x, y + 100);
        f.fingers(down, down + 20, MotionEvent.ACTION_MOVE, x, y - 50, x, y + 150);
        f.fingers(down, down + 30, MotionEvent.ACTION_POINTER_UP | second, x, y - 50, x, y + 150);
        hold(60);
        f.fingers(down, down + 100, MotionEvent.ACTION_MOVE, x + 40, y - 50);
        f.fingers(down, down + 110, MotionEvent.ACTION_MOVE, x + 80, y - 50);
        f.idle();
        RectF line = new RectF();
        page.draw(new Canvas(Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawPath(Path path, Paint paint) {
                if ((paint.getColor() & 0xFFFFFF) == 0xFF0000) {
                    path.computeBounds(line, true);
                }
            }
        });
        assertEquals(0f, line.width(), 0f);
        f.fingers(down, down + 120, MotionEvent.ACTION_UP, x + 80, y - 50);
        ink.setMode(IInkDrawCallback.Mode.VIEW);
        assertEquals(TouchMode.BROWSE, rv.getTouchMode());
    }

    /** A drag gives a line between its ends, with the attr's line ends and dashed border. */
    @Test
    public void lineAndArrow() {
        open(ReaderFixture.SAMPLE, ViewMode.ANNOT);
        CPDFLineAttr attr = attrs.getLineAttr();
        attr.setBorderColor(0xFF00FF00);
        attr.setLineType(CPDFLineAnnotation.LineType.LINETYPE_NONE, CPDFLineAnnotation.LineType.LINETYPE_CLOSEDARROW);
        attr.setBorderStyle(dashed(3));
        tool(Type.LINE);
        touch(MotionEvent.ACTION_DOWN, 40, 300);
        touch(MotionEvent.ACTION_MOVE, 200, 250);
        assertTrue("dashed preview", drawsDashed());
        touch(MotionEvent.ACTION_UP, 200, 250);

        CPDFLineAnnotation line = created(Type.LINE);
        assertPoint(toPage(40, 300), line.getLinePoints()[0]);
        assertPoint(toPage(200, 250), line.getLinePoints()[1]);
        assertRect(pad(pageRect(40, 250, 200, 300), 6), line.getRect());
        assertEquals(CPDFLineAnnotation.LineType.LINETYPE_CLOSEDARROW, line.getLineTailType());
        assertEquals(0xFF00FF00, line.getBorderColor());
        assertArrayEquals(new float[]{6, 3}, line.getBorderStyle().getDashArr(), 0f);
        assertFocusReset(Type.UNKNOWN);
        assertTrue("selected line drawn dashed", drawsDashed());
    }

    /** A dragged rect becomes a square, then a circle, with the attrs' border and fill. */
    @Test
    public void squareAndCircle() {
        open(ReaderFixture.SAMPLE, ViewMode.ANNOT);
        CPDFSquareAttr square = attrs.getSquareAttr();
        square.setBorderColor(0xFF112233);
        square.setBorderAlpha(200);
        square.setFillColor(0xFF445566);
        square.setFillAlpha(100);
        square.setBorderStyle(dashed(2));
        CPDFCircleAttr circle = attrs.getCircleAttr();
        circle.setBorderColor(0xFF112233);
        circle.setBorderAlpha(200);
        circle.setFillColor(0xFF445566);
        circle.setFillAlpha(100);
        circle.setBorderStyle(dashed(2));
        for (Type type : new Type[]{Type.SQUARE, Type.CIRCLE}) {
            tool(type);
            touch(MotionEvent.ACTION_DOWN, 60, 200);
            touch(MotionEvent.ACTION_MOVE, 160, 280);
            assertTrue(type + " dashed preview", drawsDashed());
            touch(MotionEvent.ACTION_UP, 160, 280);
            CPDFAnnotation shape = created(type);
            assertRect(pageRect(60, 200, 160, 280), shape.getRect());
            CPDFSquareAnnotation s = type == Type.SQUARE ? (CPDFSquareAnnotation) shape : null;
            CPDFCircleAnnotation c = type == Type.CIRCLE ? (CPDFCircleAnnotation) shape : null;
            assertArrayEquals(new int[]{0xFF112233, 200, 0xFF445566, 100},
                    s != null ? new int[]{s.getBorderColor(), s.getBorderAlpha(), s.getFillColor(), s.getFillAlpha()}
                            : new int[]{c.getBorderColor(), c.getBorderAlpha(), c.getFillColor(), c.getFillAlpha()});
            CPDFBorderStyle style = s != null ? s.getBorderStyle() : c.getBorderStyle();
            assertEquals(CPDFBorderStyle.Style.DASHED, style.getStyle());
            assertEquals(2f, style.getBorderWidth(), 0f);
            assertFocusReset(Type.UNKNOWN);
        }
    }

    /** A tap opens a draft box; its text (emoji dropped) becomes a free text; empty text adds nothing. */
    @Test
    public void freetext() {
        open(ReaderFixture.SAMPLE, ViewMode.ANNOT);
        CPDFFreetextAttr attr = attrs.getFreetextAttr();
        attr.setTextAttribute(new CPDFTextAttribute("Courier", 20, 0xFF0000FF));
        attr.setAlignment(CPDFFreetextAnnotation.Alignment.CENTER);
        attr.setAlpha(200);
        tool(Type.FREETEXT);
        tap(60, 300);
        EditText box = draftBox();
        assertEquals(View.VISIBLE, box.getVisibility());
        box.setText("Hi \uD83D\uDE00there");
        rv.commitFreetextDrafts();

        CPDFFreetextAnnotation text = created(Type.FREETEXT);
        assertEquals("Hi there", text.getContent());
        assertEquals("Courier", text.getFreetextDa().getFontName());
        assertEquals(20f, text.getFreetextDa().getFontSize(), 0f);
        assertEquals(0xFF0000FF, text.getFreetextDa().getColor());
        assertEquals(CPDFFreetextAnnotation.Alignment.CENTER, text.getFreetextAlignment());
        assertEquals(200, text.getAlpha());
        PointF corner = toPage(60, 300);
        assertPoint(corner, new PointF(text.getRect().left, text.getRect().top));
        assertFocusReset(Type.UNKNOWN);

        tool(Type.FREETEXT);
        tap(60, 380);
        rv.commitFreetextDrafts();
        assertEquals(before, core().getAnnotations().size());
        assertTrue(added.isEmpty());
        assertFocusReset(Type.UNKNOWN);
    }

    private EditText draftBox() {
        for (int i = 0; i < page.getChildCount(); i++) {
            if (page.getChildAt(i) instanceof EditText) {
                return (EditText) page.getChildAt(i);
            }
        }
        throw new AssertionError("no draft box");
    }

    /**
     * A drag over text marks it with each markup type; the quads are those of the
     * selection. A page without text reports NO_TEXT_ON_PAGE and gets nothing.
     */
    @Test
    public void textMarkup() throws IOException {
        open(ReaderFixture.SAMPLE, ViewMode.ANNOT);
        attrs.getHighlightAttr().setColor(0xFF00FF00);
        attrs.getHighlightAttr().setAlpha(90);
        Type[] types = {Type.HIGHLIGHT, Type.UNDERLINE, Type.STRIKEOUT, Type.SQUIGGLY};
        for (int i = 0; i < types.length; i++) {
            // Each type marks its own stretch of the second line (y 61). The one made before is selected
            // (auto-select) and would take the press, so its focus is dropped first.
            rv.removeAllAnnotFocus();
            tool(types[i]);
            drag(40 + 50 * i, 61, 80 + 50 * i, 61, 120);
            CPDFMarkupAnnotation markup = created(types[i]);
            PointF[] quads = TextSelectionQuadPoints.collect(page.getSelectionHelper().getSelections());
            assertNotNull(quads);
            assertArrayEquals(quads, markup.getQuadPoints());
            String marked = markup.getMarkedText();
            assertTrue(marked, !marked.isEmpty() && "The quick brown fox jumps over the lazy dog.".contains(marked));
            if (types[i] == Type.HIGHLIGHT) {
                assertArrayEquals(new int[]{0xFF00FF00, 90}, new int[]{markup.getColor(), markup.getAlpha()});
            }
            assertFocusReset(Type.UNKNOWN);
        }

        open(ReaderFixture.makePdf(content -> { }), ViewMode.ANNOT);
        List<IPDFErrorMessageCallback.ErrorId> errors = new ArrayList<>();
        rv.setPdfErrorMessageCallback(errors::add);
        tool(Type.HIGHLIGHT);
        drag(40, 61, 100, 61, 120);
        assertEquals(List.of(IPDFErrorMessageCallback.ErrorId.NO_TEXT_ON_PAGE), errors);
        assertEquals(before, core().getAnnotations().size());
    }

    /**
     * A tap places the stamp set on CPDFStampAttr, sized from the page view (a quarter
     * for symbol stamps); an image stamp keeps the image's aspect; a missing image adds nothing.
     * Stamps reset the tool even in continuous creation.
     */
    @Test
    public void stamp() throws IOException {
        open(ReaderFixture.SAMPLE, ViewMode.ANNOT);
        rv.setContinuousCreation(true);
        CPDFStampAttr attr = attrs.getStampAttr();
        attr.setStandardStamp(CPDFStampAnnotation.StandardStamp.ACCEPTED);
        tool(Type.STAMP);
        tap(100, 150);
        float item = Math.min(rv.getWidth(), page.getWidth()) / 4 / page.getScaleValue();
        CPDFStampAnnotation standard = created(Type.STAMP);
        assertEquals(CPDFStampAnnotation.StampType.STANDARD_STAMP, standard.getStampType());
        PointF corner = toPage(100, 150);
        assertRect(new RectF(corner.x, corner.y, corner.x + item / 4, corner.y - item / 4), standard.getRect());
        assertFocusReset(Type.UNKNOWN);

        File png = File.createTempFile("stamp", ".png");
        png.deleteOnExit();
        ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_ARGB), "png", png);
        attr.setImagePath(png.getPath());
        tool(Type.STAMP);
        tap(100, 250);
        CPDFStampAnnotation image = created(Type.STAMP);
        corner = toPage(100, 250);
        assertRect(new RectF(corner.x, corner.y, corner.x + item, corner.y - item / 2), image.getRect());
        assertEquals(png.getPath(), image.getStampImageSourcePath());
        assertTrue(image.hasImageAppearance());

        attr.setImagePath(png.getPath() + ".missing");
        tool(Type.STAMP);
        tap(100, 350);
        assertEquals(before, core().getAnnotations().size());
        assertTrue(added.isEmpty());
    }

    /** A tap places a note icon centred on it, in the note attr's colour. */
    @Test
    public void note() {
        open(ReaderFixture.SAMPLE, ViewMode.ANNOT);
        attrs.getTextAttr().setColor(0xFF00AA00);
        attrs.getTextAttr().setAlpha(180);
        tool(Type.TEXT);
        tap(150, 300);
        CPDFAnnotation note = created(Type.TEXT);
        assertRect(pageRect(110, 260, 190, 340), note.getRect());
        assertEquals(0xFF00AA00, note.getColor());
        assertEquals(180, note.getAlpha());
        assertFocusReset(Type.UNKNOWN);
    }

    /** A dragged rect becomes a link. */
    @Test
    public void link() {
        open(ReaderFixture.SAMPLE, ViewMode.ANNOT);
        tool(Type.LINK);
        drag(60, 250, 160, 330, 0);
        assertRect(pageRect(60, 250, 160, 330), created(Type.LINK).getRect());
        assertFocusReset(Type.UNKNOWN);
    }

    /** A tap places a sound icon centred on it, drawn from the icon bitmap. */
    @Test
    public void sound() {
        open(ReaderFixture.SAMPLE, ViewMode.ANNOT);
        tool(Type.SOUND);
        tap(200, 300);
        CPDFAnnotation sound = created(Type.SOUND);
        assertRect(pageRect(160, 260, 240, 340), sound.getRect());
        // The icon bitmap (blank here: vectors are not rasterised) is the appearance, not the
        // plain black box drawn without one.
        Bitmap ap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        assertTrue(sound.getAppearance(ap));
        assertEquals(0, ap.getPixel(4, 4));
        assertFocusReset(Type.UNKNOWN);

        // A dragged icon is written on the worker while a frame draws it; the icon being drawn
        // stays usable. The worker is held until the frame reaches the icon.
        tap(200, 300);
        drawnPaints();
        CountDownLatch frame = new CountDownLatch(1);
        rv.equeueJob(new CPDFWorker.Job<Void>() {
            @Override
            public Void doInBackground() {
                try {
                    frame.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
                return null;
            }
        });
        drag(200, 300, 240, 300, 0);
        List<Bitmap> icons = new ArrayList<>();
        page.draw(new Canvas(Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawBitmap(Bitmap bitmap, Rect src, RectF dst, Paint paint) {
                if (Math.round(dst.width()) == 80) {
                    frame.countDown();
                    for (int i = 0; i < 100 && !ReaderFixture.workersIdle(); i++) {
                        hold(20);
                    }
                    icons.add(bitmap);
                }
            }
        });
        assertEquals(1, icons.size());
        assertFalse(icons.get(0).isRecycled());
        f.waitFor(ReaderFixture::workersIdle);
        assertRect(pageRect(200, 260, 280, 340), sound.getRect());
    }

    /** A dragged rect becomes a redaction area with that rect as its one quad. */
    @Test
    public void redactionArea() {
        open(ReaderFixture.SAMPLE, ViewMode.ANNOT);
        tool(Type.REDACT);
        drag(60, 250, 160, 330, 0);
        CPDFRedactAnnotation redact = created(Type.REDACT);
        assertRect(pageRect(60, 250, 160, 330), redact.getRect());
        assertEquals(1, redact.getQuadRects().length);
        assertRect(redact.getRect(), redact.getQuadRects()[0]);
        assertFocusReset(Type.UNKNOWN);
    }

    /** In FORM mode a dragged rect becomes a field of each widget type, styled from its attr. */
    @Test
    public void formFields() {
        open(ReaderFixture.SAMPLE, ViewMode.FORM);
        WidgetType[] types = {WidgetType.Widget_TextField, WidgetType.Widget_CheckBox, WidgetType.Widget_RadioButton,
                WidgetType.Widget_ComboBox, WidgetType.Widget_ListBox, WidgetType.Widget_PushButton,
                WidgetType.Widget_SignatureFields};
        CPDFWidgetAttr[] widgetAttrs = {attrs.getTextfieldAttr(), attrs.getCheckboxAttr(), attrs.getRadiobuttonAttr(),
                attrs.getComboboxAttr(), attrs.getListboxAttr(), attrs.getPushButtonAttr(),
                attrs.getSignatureWidgetAttr()};
        // A combo box with no font name falls back to Helvetica.
        attrs.getComboboxAttr().setFontName("");
        for (int i = 0; i < types.length; i++) {
            CPDFWidgetAttr attr = widgetAttrs[i];
            attr.setFillColor(0xFF000010 + i);
            attr.setBorderColor(0xFF001000 + i);
            attr.setBorderWidth(2 + i);
            rv.setCurrentFocusedFormType(types[i]);
            tool(Type.WIDGET);
            float top = 15 + 58 * i;
            drag(40, top, 200, top + 40, 0);
            CPDFWidget widget = created(Type.WIDGET);
            assertEquals(types[i], widget.getWidgetType());
            assertRect(pageRect(40, top, 200, top + 40), widget.getRect());
            assertEquals(attr.getFieldName(), widget.getFieldName());
            assertArrayEquals(new int[]{0xFF000010 + i, 0xFF001000 + i},
                    new int[]{widget.getFillColor(), widget.getBorderColor()});
            assertEquals(2f + i, widget.getBorderWidth(), 0f);
            if (types[i] == WidgetType.Widget_ComboBox) {
                assertEquals("Helvetica", widget.getFontName());
            }
            assertFocusReset(Type.WIDGET);
            assertEquals(WidgetType.Widget_Unknown, rv.getCurrentFocusedFormType());
        }
    }

    /** Continuous creation keeps the tool for the next shape; with auto-select off the new one stays unselected. */
    @Test
    public void continuousCreationWithoutAutoSelect() {
        open(ReaderFixture.SAMPLE, ViewMode.ANNOT);
        rv.setContinuousCreation(true);
        rv.setAutoSelectCreatedAnnotation(false);
        tool(Type.SQUARE);
        drag(60, 200, 160, 280, 0);
        drag(60, 300, 160, 380, 0);
        assertEquals(before + 2, core().getAnnotations().size());
        assertEquals(2, added.size());
        assertFalse(added.get(1).isFocused());
        assertEquals(TouchMode.ADD_ANNOT, rv.getTouchMode());
        assertEquals(Type.SQUARE, rv.getCurrentFocusedType());
    }

    /** On a page turned 90 degrees a stamp takes the page rotation, and view x runs along page y. */
    @Test
    public void stampOnRotatedPage() throws IOException {
        File rotated = File.createTempFile("rotated", ".pdf");
        rotated.deleteOnExit();
        try (PDDocument document = Loader.loadPDF(new File(ReaderFixture.makePdf(content -> { })))) {
            document.getPage(0).setRotation(90);
            document.save(rotated);
        }
        open(rotated.getPath(), ViewMode.ANNOT);
        attrs.getStampAttr().setStandardStamp(CPDFStampAnnotation.StandardStamp.ACCEPTED);
        tool(Type.STAMP);
        tap(100, 50);
        CPDFStampAnnotation stamp = created(Type.STAMP);
        assertEquals(90, stamp.getRotation());
        float scale = page.getScaleValue();
        float side = Math.min(rv.getHeight(), page.getHeight()) / 4 / scale / 4;
        assertRect(new RectF(50 / scale, 100 / scale + side, 50 / scale + side, 100 / scale), stamp.getRect());
    }

    /**
     * A tap with a drag tool, also after a cancelled drag, and a stamp tool with no stamp or an
     * empty digital stamp set, add nothing to the page.
     */
    @Test
    public void gesturesThatCreateNothing() {
        open(ReaderFixture.SAMPLE, ViewMode.ANNOT);
        int count = core().getAnnotations().size();
        for (Type type : new Type[]{Type.SQUARE, Type.CIRCLE, Type.LINE, Type.LINK, Type.REDACT, Type.STAMP}) {
            tool(type);
            cancelledDragThenTap();
            assertEquals(type.toString(), count, core().getAnnotations().size());
        }
        attrs.getStampAttr().setDigitalStamp(null);
        tool(Type.STAMP);
        tap(100, 300);
        assertEquals(count, core().getAnnotations().size());
        rv.setViewMode(ViewMode.FORM);
        rv.setCurrentFocusedFormType(WidgetType.Widget_TextField);
        tool(Type.WIDGET);
        cancelledDragThenTap();
        assertEquals(count, core().getAnnotations().size());
    }

    private void cancelledDragThenTap() {
        touch(MotionEvent.ACTION_DOWN, 100, 300);
        touch(MotionEvent.ACTION_MOVE, 200, 400);
        touch(MotionEvent.ACTION_CANCEL, 200, 400);
        tap(100, 300);
    }
}
