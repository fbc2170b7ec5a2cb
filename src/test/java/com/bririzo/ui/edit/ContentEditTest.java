package com.bririzo.ui.edit;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.bririzo.core.edit.CPDFEditArea;
import com.bririzo.core.edit.CPDFEditPage;
import com.bririzo.core.edit.CPDFEditPathArea;
import com.bririzo.core.edit.CPDFEditTextArea;
import com.bririzo.core.edit.OnEditStatusChangeListener;
import com.bririzo.ui.ReaderFixture;
import com.bririzo.ui.contextmenu.CPDFContextMenuShowHelper;
import com.bririzo.ui.contextmenu.IContextMenuShowListener.ContextMenuType;
import com.bririzo.ui.contextmenu.provider.CPDFContextMenuController;
import com.bririzo.ui.contextmenu.provider.CPDFDefaultContextMenus;
import com.bririzo.ui.reader.CPDFPageView;
import com.bririzo.ui.reader.CPDFReaderView;
import com.bririzo.ui.reader.IPDFErrorMessageCallback.ErrorId;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

import unnamed.PdfEditController;

/**
 * Content editing in PDFEDIT mode. Paths (load type 4) pass without the licence; text and image editing stay behind
 * the licence check, which refuses, so the calls an app makes for them load, create and change nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentEditTest {

    private final List<String> events = new ArrayList<>();
    private final List<ContextMenuType> menus = new ArrayList<>();
    private final List<ErrorId> errors = new ArrayList<>();
    private ReaderFixture f;
    private PdfEditController edit;

    /**
     * One page with "Hello world" (Helvetica 24, baseline at y 750 from x 100), a filled black square path from
     * (100, 600) to (300, 700) and an image from (100, 300) to (300, 500), shown in PDFEDIT mode with editing enabled.
     */
    @Before
    public void open() throws IOException {
        File file = File.createTempFile("edit", ".pdf");
        file.deleteOnExit();
        try (PDDocument doc = new PDDocument()) {
            PDPage page = new PDPage(PDRectangle.A4);
            doc.addPage(page);
            try (PDPageContentStream c = new PDPageContentStream(doc, page)) {
                c.beginText();
                c.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 24);
                c.newLineAtOffset(100, 750);
                c.showText("Hello world");
                c.endText();
                c.addRect(100, 600, 200, 100);
                c.fill();
                c.drawImage(LosslessFactory.createFromImage(doc, new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB)),
                        100, 300, 200, 200);
            }
            doc.save(file);
        }
        f = ReaderFixture.open(file.getPath());
        f.readerView.setPdfErrorMessageCallback(errors::add);
        f.readerView.setContextMenuShowListener(new CPDFContextMenuShowHelper(f.readerView) {
            @Override
            public void showContextMenu(CPDFPageView root, ContextMenuType type, RectF rect) {
                menus.add(type);
                super.showContextMenu(root, type, rect);
            }

            @Override
            public void showContextMenu(CPDFPageView root, ContextMenuType type, RectF rect, CPDFEditSelections s) {
                menus.add(type);
                super.showContextMenu(root, type, rect, s);
            }
        });
        f.readerView.setViewMode(CPDFReaderView.ViewMode.PDFEDIT);
        edit = (PdfEditController) f.readerView.getEditManager();
        edit.enable();
        edit.addEditStatusChangeListener(new OnEditStatusChangeListener() {
            @Override
            public void onBegin(int editType) {
                events.add("begin " + editType);
            }

            @Override
            public void onUndoRedo(int pageIndex, boolean canUndo, boolean canRedo) {
                events.add("undo " + canUndo + " " + canRedo);
            }

            @Override
            public void onExit() {
                events.add("exit");
            }
        });
    }

    /** Begins editing of text, images and paths; only paths start, seen by a tap selecting the square. */
    private CPDFEditArea beginAll() {
        edit.beginEdit(7);
        assertEquals(List.of("begin 4"), events);
        tapUntil(200, 650, a -> a instanceof CPDFEditPathArea);
        return f.readerView.getSelectEditArea();
    }

    /** Taps the point until the selected edit area passes the test; edit areas load off the main thread. */
    private void tapUntil(float x, float y, Predicate<CPDFEditArea> selected) {
        long end = System.currentTimeMillis() + 10000;
        do {
            tap(x, y);
            if (selected.test(f.readerView.getSelectEditArea())) {
                return;
            }
            sleep();
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("tap selected " + f.readerView.getSelectEditArea());
    }

    /** Real time for the reader's worker thread (Robolectric's SystemClock.sleep only moves its clock). */
    private static void sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** View point on page 0 of a point in page space (A4 points, y up). */
    private PointF at(float x, float y) {
        float scale = f.page(0).getWidth() / 595f;
        return new PointF(x * scale, (842 - y) * scale);
    }

    /** A single tap: the clock moves past the double-tap window first, so taps in a row are not double taps. */
    private void tap(float x, float y) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(400));
        PointF p = at(x, y);
        f.tap(f.readerView, f.page(0).getLeft() + p.x, f.page(0).getTop() + p.y);
    }

    private CPDFEditPage editPage() {
        return f.readerView.getPDFDocument().pageAtIndex(0).getEditPage(false);
    }

    private byte[] content() throws IOException {
        try (InputStream in = f.readerView.getPDFDocument().pageAtIndex(0).getPDPage().getContents()) {
            return in.readAllBytes();
        }
    }

    /** The colour at a point in page space as the core renders the page. */
    private int pixel(float x, float y) {
        Bitmap bitmap = Bitmap.createBitmap(119, 168, Bitmap.Config.ARGB_8888);
        assertTrue(f.readerView.getPDFDocument().pageAtIndex(0)
                .renderPage(bitmap, 0.2f, 119, 168, 0, 0, 119, 168, 0xFFFFFF, 255, 0, true, false));
        return bitmap.getPixel((int) (x * 0.2f), (int) ((842 - y) * 0.2f));
    }

    /** Begin and end content editing, with the status and area-type listeners and the wrong-mode error. */
    @Test
    public void enterAndLeaveEditing() {
        List<Integer> areaTypes = new ArrayList<>();
        f.readerView.setSelectEditAreaChangeListener(areaTypes::add);
        f.readerView.setViewMode(CPDFReaderView.ViewMode.VIEW);
        edit.beginEdit(4);
        assertEquals(List.of(ErrorId.NOT_IN_PDFEIT_MODE), errors);
        assertFalse(edit.isEditMode());

        f.readerView.setViewMode(CPDFReaderView.ViewMode.PDFEDIT);
        edit.beginEdit(4);
        assertTrue(edit.isEditMode());
        assertEquals(CPDFReaderView.TouchMode.EDIT, f.readerView.getTouchMode());
        assertEquals(4, f.readerView.getLoadType());
        tapUntil(200, 650, a -> a instanceof CPDFEditPathArea);
        assertEquals(3, f.readerView.getSelectAreaType());
        assertEquals(List.of(3), areaTypes);

        edit.endEdit();
        assertFalse(edit.isEditMode());
        assertEquals(CPDFReaderView.TouchMode.BROWSE, f.readerView.getTouchMode());
        assertEquals(0, f.readerView.getLoadType());
        tap(200, 650);
        assertNull(f.readerView.getSelectEditArea());
        assertEquals(List.of("begin 4", "exit"), events);
        assertEquals(1, errors.size());
    }

    /** Rule: leaving PDFEDIT mode ends a running edit session. */
    @Test
    public void viewModeChangeEndsEditing() {
        beginAll();
        f.readerView.setViewMode(CPDFReaderView.ViewMode.ANNOT);
        assertEquals(List.of("begin 4", "exit"), events);
        assertEquals(0, f.readerView.getLoadType());
        assertNull(f.readerView.getSelectEditArea());
    }

    /** A tap selects the path area (with its menu) and DELETE removes it from the edit page and the page. */
    @Test
    public void deletePathArea() {
        assertEquals(Color.BLACK, pixel(200, 650));
        List<Integer> areaTypes = new ArrayList<>();
        f.readerView.setSelectEditAreaChangeListener(areaTypes::add);
        CPDFEditArea square = beginAll();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(menus.contains(ContextMenuType.EditPathArea));
        // A keyboard height while the path is focused reads its frame as a path.
        f.readerView.setReadViewOffsetY(800);

        assertTrue(f.page(0).operateEditPathArea(CPDFPageView.EditPathFuncType.DELETE));
        assertFalse(square.isValid());
        assertNull(f.readerView.getSelectEditArea());
        assertEquals(List.of(3, 0), areaTypes);
        assertTrue(editPage().getEditPathAreas().isEmpty());
        assertEquals(Color.WHITE, pixel(200, 650));
        tap(200, 650);
        assertNull(f.readerView.getSelectEditArea());
    }

    /** Undo brings the deleted path back and refocuses it; redo deletes it again. */
    @Test
    public void undoRedoPathDelete() {
        CPDFEditArea square = beginAll();
        assertFalse(edit.canUndo());
        f.page(0).operateEditPathArea(CPDFPageView.EditPathFuncType.DELETE);
        assertTrue(edit.canUndo());

        f.readerView.onEditUndo();
        assertTrue(square.isValid());
        assertSame(square, f.readerView.getSelectEditArea());
        assertEquals(Color.BLACK, pixel(200, 650));
        assertTrue(edit.canRedo());
        assertFalse(edit.canUndo());

        f.readerView.onEditRedo();
        assertFalse(square.isValid());
        assertNull(f.readerView.getSelectEditArea());
        assertEquals(Color.WHITE, pixel(200, 650));
        assertEquals(List.of("begin 4", "undo true false", "undo false true", "undo true false"), events);
    }

    /** Rule: beginEdit and changeEditType (outside editing) for text or images start nothing. */
    @Test
    public void textAndImageEditingNeverBegins() {
        for (int type : new int[]{1, 2, 3}) {
            edit.beginEdit(type);
            edit.changeEditType(type);
            assertFalse(edit.isEditMode());
            assertEquals(CPDFReaderView.TouchMode.BROWSE, f.readerView.getTouchMode());
            assertEquals(0, f.readerView.getLoadType());
        }
        assertTrue(events.isEmpty());
    }

    /** Rule: switching to text and images while editing paths loads neither; bit 4 brings paths back. */
    @Test
    public void changeEditTypeFiltersTextAndImages() {
        beginAll();
        edit.changeEditType(3);
        assertEquals(0, f.readerView.getLoadType());
        for (int i = 0; i < 20; i++) {
            f.idle();
            sleep();
        }
        assertTrue(editPage().getEditTextAreas().isEmpty() && editPage().getEditImageAreas().isEmpty());
        tap(150, 758);
        assertNull(f.readerView.getSelectEditArea());
        tap(200, 400);
        assertNull(f.readerView.getSelectEditArea());
        edit.changeEditType(7);
        assertEquals(4, f.readerView.getLoadType());
        tapUntil(200, 650, a -> a instanceof CPDFEditPathArea);
    }

    /** Rule: load types set directly pass the same licence check: text and images stay out, paths load. */
    @Test
    public void setLoadTypeKeepsLicenceCheck() {
        beginAll();
        f.readerView.setLoadType(7);
        f.page(0).refreshEditAreas();
        tapUntil(200, 650, a -> a instanceof CPDFEditPathArea);
        assertTrue(editPage().getEditTextAreas().isEmpty() && editPage().getEditImageAreas().isEmpty());
        tap(150, 758);
        assertNull(f.readerView.getSelectEditArea());
        tap(200, 400);
        assertNull(f.readerView.getSelectEditArea());
    }

    /** Rule: with the provider menus, focusing a path area and undoing a change work as with the helper. */
    @Test
    public void providerMenusInEditMode() {
        f.readerView.setContextMenuShowListener(
                new CPDFContextMenuController(f.readerView, CPDFDefaultContextMenus.create(f.readerView)));
        CPDFEditArea square = beginAll();
        f.page(0).operateEditPathArea(CPDFPageView.EditPathFuncType.DELETE);
        f.readerView.onEditUndo();
        assertSame(square, f.readerView.getSelectEditArea());
    }

    /** No text area is selected, created, pasted or deleted; the page content stays as it was. */
    @Test
    public void editTextRefused() throws IOException {
        beginAll();
        byte[] before = content();
        CPDFPageView page = f.page(0);
        tap(150, 758);
        assertNull(f.readerView.getSelectEditArea());
        page.addEditTextArea(at(100, 200), "Helvetica", 20, 0xFFFF0000, 255, true, false,
                CPDFEditTextArea.PDFEditAlignType.PDFEditAlignLeft);
        assertNull(page.pastTextAreaNoStyle(at(100, 150), 100, 30, "pasted"));
        page.operateEditTextArea(CPDFPageView.EditTextAreaFuncType.DELETE);
        f.idle();
        assertNull(f.readerView.getSelectEditArea());
        assertTrue(editPage().getEditTextAreas().isEmpty());
        assertArrayEquals(before, content());
    }

    /** A long press on text selects none (the plain edit long-press menu shows); restyling changes nothing. */
    @Test
    public void selectAndRestyleTextRefused() throws IOException {
        beginAll();
        byte[] before = content();
        PointF p = at(150, 758);
        float x = f.page(0).getLeft() + p.x;
        float y = f.page(0).getTop() + p.y;
        f.touch(f.readerView, MotionEvent.ACTION_DOWN, x, y);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        f.touch(f.readerView, MotionEvent.ACTION_UP, x, y);
        assertEquals(ContextMenuType.EditLongPress, menus.get(menus.size() - 1));
        assertFalse(menus.contains(ContextMenuType.EditSelectText) || menus.contains(ContextMenuType.EditTextArea));
        assertNull(f.readerView.getSelectEditArea());
        f.page(0).operateEditTextSelect(CPDFPageView.EditTextSelectFuncType.ATTR);
        f.page(0).operateEditTextSelect(CPDFPageView.EditTextSelectFuncType.DELETE);
        f.idle();
        assertArrayEquals(before, content());
    }

    /** The image is not selectable, a new image is not added, and image operations change nothing. */
    @Test
    public void editImageRefused() throws IOException {
        beginAll();
        byte[] before = content();
        File png = File.createTempFile("image", ".png");
        png.deleteOnExit();
        ImageIO.write(new BufferedImage(8, 4, BufferedImage.TYPE_INT_RGB), "png", png);
        CPDFPageView page = f.page(0);
        tap(200, 400);
        assertNull(f.readerView.getSelectEditArea());
        assertFalse(page.addEditImageArea(at(300, 200), png.getPath()));
        page.operateEditImageArea(CPDFPageView.EditImageFuncType.ROTATE, 90f);
        assertFalse(page.operateEditImageArea(CPDFPageView.EditImageFuncType.REPLACE, png.getPath()));
        f.idle();
        assertTrue(editPage().getEditImageAreas().isEmpty());
        assertArrayEquals(before, content());
    }
}
