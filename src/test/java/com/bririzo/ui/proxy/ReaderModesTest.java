/*
 * Robolectric tests of the reader view's mode rules and display switches. They record what the
 * view-mode, touch-mode and focused-type listeners and the error callback report while the modes
 * change, including changes the view refuses. They also count rect colours drawn on pages 0 and 1
 * as link highlight, form-field highlight and annotation visibility are toggled. Page-0 geometry
 * comes from AnnotationEditTest's helpers.
 */
package com.bririzo.ui.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

import com.bririzo.core.annotation.CPDFAnnotation.Type;
import com.bririzo.core.annotation.CPDFSquareAnnotation;
import com.bririzo.ui.ReaderFixture;
import com.bririzo.ui.reader.CPDFPageView;
import com.bririzo.ui.reader.CPDFReaderView;
import com.bririzo.ui.reader.CPDFReaderView.TouchMode;
import com.bririzo.ui.reader.CPDFReaderView.ViewMode;
import com.bririzo.ui.reader.IPDFErrorMessageCallback.ErrorId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReaderModesTest {

    /**
     * The three listeners hear accepted changes, a touch mode that doesn't fit the view mode is
     * refused, and a tap on an annotation outside an edit mode reports CANNOT_EDIT_ANNOTATION.
     */
    @Test
    public void modesListenersAndErrors() {
        ReaderFixture f = ReaderFixture.open();
        CPDFReaderView rv = f.readerView;
        List<Object> heard = new ArrayList<>();
        rv.setOnViewModeChangedListener(heard::add);
        rv.setOnTouchModeChangedListener(heard::add);
        rv.setOnFocusedTypeChangedListener(heard::add);
        List<ErrorId> errors = new ArrayList<>();
        rv.setPdfErrorMessageCallback(errors::add);

        // The default view mode doesn't accept ADD_ANNOT, so the touch mode stays BROWSE and no
        // listener fires.
        rv.setTouchMode(TouchMode.ADD_ANNOT);
        assertEquals(TouchMode.BROWSE, rv.getTouchMode());
        assertTrue(heard.isEmpty());
        CPDFSquareAnnotation square = AnnotationEditTest.addSquare(f, 0, new RectF(100, 500, 300, 400));
        PointF c = AnnotationEditTest.onScreen(f, 200, 450);
        f.tap(rv, c.x, c.y);
        // Outside an edit mode, the tap on the square reports this error and doesn't focus the
        // square.
        assertEquals(List.of(ErrorId.CANNOT_EDIT_ANNOTATION), errors);
        assertFalse(f.page(0).getAnnotImpl(square).isFocused());

        rv.setViewMode(ViewMode.ANNOT);
        rv.setCurrentFocusedType(Type.SQUARE);
        rv.setTouchMode(TouchMode.ADD_ANNOT);
        // EDIT is refused while the view is in ADD_ANNOT on a square tool, so the touch mode stays
        // ADD_ANNOT.
        rv.setTouchMode(TouchMode.EDIT);
        assertEquals(TouchMode.ADD_ANNOT, rv.getTouchMode());
        rv.setViewMode(ViewMode.FORM);
        // Each accepted view-mode change also resets the touch mode to BROWSE, and switching to
        // FORM also focuses WIDGET. The refused ADD_ANNOT and EDIT calls add nothing to the list.
        assertEquals(List.of(ViewMode.ANNOT, TouchMode.BROWSE, Type.SQUARE, TouchMode.ADD_ANNOT,
                ViewMode.FORM, TouchMode.BROWSE, Type.WIDGET), heard);
        assertEquals(TouchMode.BROWSE, rv.getTouchMode());
        assertEquals(Type.WIDGET, rv.getCurrentFocusedType());
    }

    /** Hidden annotations aren't drawn but form fields are; the link and field overlays follow their switches. */
    @Test
    public void showHideAnnotationsAndHighlights() {
        ReaderFixture f = ReaderFixture.open();
        CPDFReaderView rv = f.readerView;
        // This is the fill that the link overlay paints; the test waits for the first frame that
        // contains it.
        int linkFill = 0x1E0071EE;
        f.waitFor(() -> rectColors(f.page(0)).contains(linkFill));
        rv.setLinkHighlight(false);
        assertFalse(rectColors(f.page(0)).contains(linkFill));
        rv.setLinkHighlight(true);
        // Link highlight is back on, but with annotations hidden the link fill still isn't drawn.
        rv.setAnnotationsVisible(false);
        assertFalse(rectColors(f.page(0)).contains(linkFill));

        rv.setDisplayPageIndex(1);
        f.waitFor(() -> f.page(1) != null);
        CPDFPageView fields = f.page(1);
        f.waitFor(() -> rectColors(fields).size() > 0);
        // Page 1 holds form fields. The count is taken with annotations hidden, and showing
        // annotations leaves it unchanged.
        int hiddenCount = rectColors(fields).size();
        rv.setAnnotationsVisible(true);
        assertEquals(hiddenCount, rectColors(fields).size());
        rv.setFormFieldHighlight(false);
        // Turning off the form-field highlight removes some of the rects.
        assertTrue(rectColors(fields).size() < hiddenCount);
    }

    /** The colours of the rects a page view draws in one frame. */
    private static List<Integer> rectColors(CPDFPageView pv) {
        List<Integer> colors = new ArrayList<>();
        // This canvas subclass records the colour for this drawRect overload only; everything else
        // drawn is discarded.
        pv.draw(new Canvas(Bitmap.createBitmap(pv.getWidth(), pv.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawRect(RectF rect, Paint paint) {
                colors.add(paint.getColor());
            }
        });
        return colors;
    }
}
