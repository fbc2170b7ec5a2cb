package com.bririzo.ui.proxy.form;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import com.bririzo.core.annotation.CPDFAnnotation;
import com.bririzo.core.annotation.form.CPDFCheckboxWidget;
import com.bririzo.core.annotation.form.CPDFComboboxWidget;
import com.bririzo.core.annotation.form.CPDFListboxWidget;
import com.bririzo.core.annotation.form.CPDFRadiobuttonWidget;
import com.bririzo.core.annotation.form.CPDFSignatureWidget;
import com.bririzo.core.annotation.form.CPDFTextWidget;
import com.bririzo.ui.ReaderFixture;
import com.bririzo.ui.reader.CPDFPageView;
import com.bririzo.ui.reader.CPDFReaderView;
import com.bririzo.ui.reader.IPDFErrorMessageCallback.ErrorId;
import com.bririzo.ui.widget.CPDFEditText;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDComboBox;
import org.apache.pdfbox.pdmodel.interactive.form.PDListBox;
import org.apache.pdfbox.pdmodel.interactive.form.PDRadioButton;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.apache.pdfbox.pdmodel.interactive.form.PDTerminalField;
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField;
import org.apache.pdfbox.pdmodel.interactive.form.PDVariableText;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class FormFillTest {

    /** A tap on the sample's text field opens the input box; Done commits the typed text to the field. */
    @Test
    public void fillTextField() {
        ReaderFixture f = open();
        CPDFTextWidget field = first(f, 1, CPDFTextWidget.class);
        assertEquals("name", field.getFieldName());
        tapOn(f, 1, field);
        CPDFEditText box = inputBox(f.page(1));
        assertNotNull(box);
        assertEquals(View.VISIBLE, box.getVisibility());
        assertTrue(box.hasFocus());
        box.setText("Ada Lovelace");
        box.onEditorAction(EditorInfo.IME_ACTION_DONE);
        f.idle();
        assertEquals("Ada Lovelace", field.getText());
        assertEquals(View.GONE, box.getVisibility());
    }

    /**
     * Input box rules: at zoom 2 it covers the field's place on the zoomed page and follows the field's
     * password, multiline and alignment flags.
     */
    @Test
    public void inputBoxFollowsField() throws IOException {
        ReaderFixture f = open(formPdf((doc, form, page) -> {
            PDTextField secret = new PDTextField(form);
            secret.setPartialName("secret");
            secret.setPassword(true);
            secret.setMultiline(true);
            secret.setQ(PDVariableText.QUADDING_RIGHT);
            place(secret, page, 100, 600, 200, 60);
            return secret;
        }));
        CPDFTextWidget secret = first(f, 0, CPDFTextWidget.class);
        f.readerView.setScale(2f);
        settle(f);
        tapOn(f, 0, secret);
        CPDFEditText box = inputBox(f.page(0));
        assertTrue(boxShown(f.page(0)));
        assertTrue((box.getInputType() & InputType.TYPE_TEXT_VARIATION_PASSWORD) != 0);
        assertEquals(Gravity.RIGHT | Gravity.TOP, box.getGravity());
        CPDFPageView page = f.page(0);
        assertEquals(2 * 310, page.getWidth(), 4);
        RectF expected = f.readerView.getPDFDocument().pageAtIndex(0).convertRectFromPage(false, page.getWidth(),
                page.getHeight(), secret.getRect());
        RectF area = box.getArea();
        assertEquals(expected.left, area.left, 1);
        assertEquals(expected.top, area.top, 1);
        assertEquals(expected.right, area.right, 1);
        assertEquals(expected.bottom, area.bottom, 1);
    }

    /** A tap toggles the sample's checkbox on and off again. */
    @Test
    public void toggleCheckbox() {
        ReaderFixture f = open();
        CPDFCheckboxWidget agree = first(f, 1, CPDFCheckboxWidget.class);
        assertEquals("agree", agree.getFieldName());
        assertFalse(agree.isChecked());
        tapOn(f, 1, agree);
        assertTrue(agree.isChecked());
        tapOn(f, 1, agree);
        assertFalse(agree.isChecked());
    }

    /** A tap on an unchecked radio button checks it and unchecks its sibling of the same field. */
    @Test
    public void radioGroupKeepsOneChecked() throws IOException {
        ReaderFixture f = open(formPdf((doc, form, page) -> {
            PDRadioButton color = new PDRadioButton(form);
            color.setPartialName("color");
            PDAnnotationWidget red = place(color, page, 72, 700, 20, 20);
            PDAnnotationWidget blue = place(color, page, 172, 700, 20, 20);
            red.setAppearanceState("red");
            blue.setAppearanceState("Off");
            return color;
        }));
        List<CPDFRadiobuttonWidget> radios = onPage(f, 0, CPDFRadiobuttonWidget.class);
        assertEquals(2, radios.size());
        CPDFRadiobuttonWidget red = radios.get(0);
        CPDFRadiobuttonWidget blue = radios.get(1);
        assertTrue(red.isChecked());
        tapOn(f, 0, blue);
        assertTrue(blue.isChecked());
        assertFalse(red.isChecked());
    }

    /** A tap on a combo box or list box lists its options; the chosen row becomes the selected index. */
    @Test
    public void chooseInComboAndListBox() throws IOException {
        List<String> fruit = Arrays.asList("Apple", "Banana", "Cherry");
        ReaderFixture f = open(formPdf((doc, form, page) -> {
            PDComboBox combo = new PDComboBox(form);
            combo.setPartialName("fruit");
            combo.setOptions(fruit);
            place(combo, page, 72, 700, 150, 20);
            return combo;
        }, (doc, form, page) -> {
            PDListBox list = new PDListBox(form);
            list.setPartialName("basket");
            list.setOptions(fruit);
            place(list, page, 72, 500, 150, 60);
            return list;
        }));
        CPDFComboboxWidget combo = first(f, 0, CPDFComboboxWidget.class);
        tapOn(f, 0, combo);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertArrayEquals(fruit.toArray(), shadowOf(dialog).getItems());
        shadowOf(dialog).clickOnItem(2);
        assertArrayEquals(new int[]{2}, combo.getSelectedIndexes());

        CPDFListboxWidget list = first(f, 0, CPDFListboxWidget.class);
        tapOn(f, 0, list);
        AlertDialog listDialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(listDialog != dialog);
        shadowOf(listDialog).clickOnItem(1);
        assertArrayEquals(new int[]{1}, list.getSelectedIndexes());
        assertArrayEquals(new int[]{2}, combo.getSelectedIndexes());
    }

    /** An app's signature proxy, registered as an app would, that records the hook's calls. */
    public static class RecordingSignatureImpl extends CPDFSignatureWidgetImpl {
        static final List<CPDFSignatureWidget> focused = new ArrayList<>();

        @Override
        public void onSignatureWidgetFocused(CPDFSignatureWidget widget) {
            focused.add(widget);
        }
    }

    /** In fill mode a tap on a signature field calls the app's hook with the field; refresh finds its proxy. */
    @Test
    public void signatureFieldHook() throws IOException {
        ReaderFixture f = open(formPdf((doc, form, page) -> {
            PDSignatureField sign = new PDSignatureField(form);
            sign.setPartialName("sign");
            place(sign, page, 72, 600, 200, 60);
            return sign;
        }));
        RecordingSignatureImpl.focused.clear();
        f.readerView.getAnnotImplRegistry().registImpl(CPDFSignatureWidget.class, RecordingSignatureImpl.class);
        f.readerView.reloadPages();
        CPDFSignatureWidget sign = first(f, 0, CPDFSignatureWidget.class);
        await(f, () -> f.page(0).getAnnotImpl(sign) instanceof RecordingSignatureImpl);
        settle(f);
        tapOn(f, 0, sign);
        assertEquals(1, RecordingSignatureImpl.focused.size());
        assertSame(sign, RecordingSignatureImpl.focused.get(0));
        assertTrue(f.readerView.refreshSignatureWidget(sign));
    }

    /**
     * Fill rules by mode: a read-only text field opens no input box; with an annotation tool focused in ANNOT
     * mode a tap fills nothing; in FORM mode it selects the field for layout editing instead; in content-edit
     * view mode it is refused with CANNOT_EDIT_FORM.
     */
    @Test
    public void fillRulesByMode() throws IOException {
        ReaderFixture f = open(formPdf((doc, form, page) -> {
            PDTextField locked = new PDTextField(form);
            locked.setPartialName("locked");
            locked.setReadOnly(true);
            place(locked, page, 72, 700, 200, 24);
            return locked;
        }, (doc, form, page) -> {
            PDTextField open = new PDTextField(form);
            open.setPartialName("open");
            place(open, page, 72, 600, 200, 24);
            return open;
        }));
        List<ErrorId> errors = new ArrayList<>();
        f.readerView.setPdfErrorMessageCallback(errors::add);
        List<CPDFTextWidget> fields = onPage(f, 0, CPDFTextWidget.class);
        CPDFTextWidget locked = fields.get(0);
        CPDFTextWidget open = fields.get(1);
        assertTrue(locked.isReadOnly());

        tapOn(f, 0, locked);
        assertFalse(boxShown(f.page(0)));

        f.readerView.setViewMode(CPDFReaderView.ViewMode.ANNOT);
        f.readerView.setCurrentFocusedType(CPDFAnnotation.Type.INK);
        tapOn(f, 0, open);
        assertFalse(boxShown(f.page(0)));
        assertTrue(errors.isEmpty());

        f.readerView.setViewMode(CPDFReaderView.ViewMode.FORM);
        tapOn(f, 0, open);
        assertTrue(f.page(0).getAnnotImpl(open).isFocused());
        assertFalse(boxShown(f.page(0)));
        assertTrue(errors.isEmpty());

        f.readerView.setViewMode(CPDFReaderView.ViewMode.PDFEDIT);
        tapOn(f, 0, open);
        assertEquals(Arrays.asList(ErrorId.CANNOT_EDIT_FORM), errors);
        assertFalse(boxShown(f.page(0)));
    }

    // ---- helpers ----

    /** Adds one form field to the page and returns it. */
    interface FieldMaker {
        PDTerminalField make(PDDocument doc, PDAcroForm form, PDPage page) throws IOException;
    }

    /** Writes a two-page A4 PDF with an AcroForm holding the fields the makers add on page 1; returns its path. */
    static String formPdf(FieldMaker... makers) throws IOException {
        File file = File.createTempFile("form", ".pdf");
        file.deleteOnExit();
        try (PDDocument doc = new PDDocument()) {
            PDPage page = new PDPage(PDRectangle.A4);
            doc.addPage(page);
            doc.addPage(new PDPage(PDRectangle.A4));
            PDAcroForm form = new PDAcroForm(doc);
            doc.getDocumentCatalog().setAcroForm(form);
            form.setDefaultAppearance("/Helv 12 Tf 0 g");
            List<PDAnnotation> annotations = new ArrayList<>();
            for (FieldMaker maker : makers) {
                PDTerminalField field = maker.make(doc, form, page);
                form.getFields().add(field);
                annotations.addAll(field.getWidgets());
            }
            page.setAnnotations(annotations);
            doc.save(file);
        }
        return file.getPath();
    }

    /** Adds a widget of the field at (x, y, w, h) in page space on the page. */
    static PDAnnotationWidget place(PDTerminalField field, PDPage page, float x, float y, float w, float h) {
        PDAnnotationWidget widget = new PDAnnotationWidget();
        widget.setRectangle(new PDRectangle(x, y, w, h));
        widget.setPage(page);
        widget.setParent(field);
        List<PDAnnotationWidget> widgets = new ArrayList<>();
        if (field.getCOSObject().containsKey(COSName.KIDS)) {
            widgets.addAll(field.getWidgets());
        }
        widgets.add(widget);
        field.setWidgets(widgets);
        return widget;
    }

    /** The annotations of a type on the page, once the page shows and its annotation proxies are built. */
    static <T extends CPDFAnnotation> List<T> onPage(ReaderFixture f, int page, Class<T> type) {
        if (f.readerView.getPageNum() != page) {
            f.readerView.setDisplayPageIndex(page);
        }
        List<T> out = new ArrayList<>();
        for (CPDFAnnotation a : f.readerView.getPDFDocument().pageAtIndex(page).getAnnotations()) {
            if (type.isInstance(a)) {
                out.add(type.cast(a));
            }
        }
        await(f, () -> f.page(page) != null && f.page(page).getAnnotImpl(out.get(0)) != null);
        settle(f);
        return out;
    }

    static <T extends CPDFAnnotation> T first(ReaderFixture f, int page, Class<T> type) {
        return onPage(f, page, type).get(0);
    }

    /**
     * ReaderFixture.open, with a main-looper tick that sleeps in real time: the fixture's waitFor sleeps on
     * Robolectric's clock alone, so without it the page load on the worker threads can outlast the wait.
     */
    public static ReaderFixture open(String path) {
        Handler main = new Handler(Looper.getMainLooper());
        Runnable[] tick = new Runnable[1];
        tick[0] = () -> {
            pause();
            main.postDelayed(tick[0], 20);
        };
        main.postDelayed(tick[0], 20);
        try {
            return ReaderFixture.open(path);
        } finally {
            main.removeCallbacks(tick[0]);
        }
    }

    public static ReaderFixture open() {
        return open(ReaderFixture.SAMPLE);
    }

    /** Runs the main looper until the condition holds, waiting in real time for the worker threads. */
    public static void await(ReaderFixture f, BooleanSupplier condition) {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            f.idle();
            pause();
        }
        f.idle();
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    /** Lets results that the worker threads post reach the main thread. */
    static void settle(ReaderFixture f) {
        for (int i = 0; i < 5; i++) {
            f.idle();
            pause();
        }
        f.idle();
    }

    private static void pause() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Taps the reader at the centre of the annotation, after a pause that keeps it from pairing into a double tap. */
    static void tapOn(ReaderFixture f, int page, CPDFAnnotation annotation) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        RectF r = annotation.getRect();
        PointF p = f.readerView.convertPointFromPage(f.readerView.getPDFDocument().pageAtIndex(page), r.centerX(),
                r.centerY());
        f.tap(f.readerView, p.x, p.y);
    }

    static boolean boxShown(CPDFPageView page) {
        return inputBox(page) != null && inputBox(page).getVisibility() == View.VISIBLE;
    }

    static CPDFEditText inputBox(CPDFPageView page) {
        for (int i = 0; i < page.getChildCount(); i++) {
            if (page.getChildAt(i) instanceof CPDFEditText) {
                return (CPDFEditText) page.getChildAt(i);
            }
        }
        return null;
    }
}
