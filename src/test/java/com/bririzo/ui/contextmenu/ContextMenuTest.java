/*
 * Drives a reader view under Robolectric with real touch events and checks its context menus. It
 * checks which menu type and area an IContextMenuShowListener receives, and how the registry
 * controller and a helper subclass show, place and dismiss PopupWindows. longPress turns a PDF
 * point (y up) into view pixels through the page's scale and offset, and the fixture's tap sends
 * single taps. Popups are read back from Robolectric's record of the latest window. Word positions
 * come from Helvetica widths at 18 points, starting at x 72.
 */
package com.bririzo.ui.contextmenu;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bririzo.core.annotation.CPDFAnnotation;
import com.bririzo.core.annotation.CPDFHighlightAnnotation;
import com.bririzo.ui.R;
import com.bririzo.ui.ReaderFixture;
import com.bririzo.ui.contextmenu.IContextMenuShowListener.ContextMenuType;
import com.bririzo.ui.contextmenu.provider.CPDFContextMenuController;
import com.bririzo.ui.contextmenu.provider.CPDFContextMenuProvider;
import com.bririzo.ui.contextmenu.provider.CPDFContextMenuRegistry;
import com.bririzo.ui.contextmenu.provider.CPDFContextMenuRequest;
import com.bririzo.ui.contextmenu.provider.CPDFDefaultContextMenus;
import com.bririzo.ui.edit.CPDFEditSelections;
import com.bririzo.ui.proxy.CPDFBaseAnnotImpl;
import com.bririzo.ui.reader.CPDFPageView;
import com.bririzo.ui.reader.CPDFReaderView;

import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ContextMenuTest {

    /**
     * Measuring the page's text with this font lets presses land inside chosen words.
     */
    private static final PDType1Font HELVETICA = new PDType1Font(Standard14Fonts.FontName.HELVETICA);

    /** Records what the reader asks of its context menu listener. */
    static class Recorder implements IContextMenuShowListener {
        /**
         * Each show call appends its type and area here in call order, so tests index both lists
         * together.
         */
        final List<ContextMenuType> types = new ArrayList<>();
        final List<RectF> areas = new ArrayList<>();
        /**
         * Tests compare this count before and after a gesture instead of expecting an exact
         * number.
         */
        int dismissed;

        @Override
        public void showContextMenu(CPDFPageView pageView, CPDFBaseAnnotImpl annotImpl, RectF area, ContextMenuType type) {
            types.add(type);
            areas.add(area);
        }

        @Override
        public void showContextMenu(CPDFPageView pageView, ContextMenuType type, RectF area) {
            types.add(type);
            areas.add(area);
        }

        @Override
        public void showContextMenu(CPDFPageView pageView, ContextMenuType type, RectF area, CPDFEditSelections selections) {
            types.add(type);
            areas.add(area);
        }

        @Override
        public void dismissContextMenu() {
            dismissed++;
        }
    }

    /** An app's listener is asked for the menu type that fits the gesture, at the unzoomed area, and to dismiss it. */
    @Test
    public void listenerGetsMenuTypes() throws Exception {
        ReaderFixture f = ReaderFixture.open();
        CPDFReaderView rv = f.readerView;
        // Text selection in view mode is switched on, which the SelectText expectation below
        // relies on.
        rv.setCanSelectTextInViewMode(true);
        Recorder recorder = new Recorder();
        rv.setContextMenuShowListener(recorder);
        CPDFPageView page = f.page(0);
        // s converts page units to page-view pixels; taps multiply page coordinates by it.
        float s = page.getScaleValue();

        // The x lies inside "quick", just after "The qu", on the line at y 725.
        longPress(f, page, 72 + width("The qu"), 725);
        assertEquals(List.of(ContextMenuType.SelectText), recorder.types);
        // "quick" in page units (the unzoomed page view is in points here)
        RectF area = recorder.areas.get(0);
        // The area spans the whole word: left is 72 + width("The ") and right is 72 + width("The
        // quick"), both within one point.
        assertEquals(72 + width("The "), area.left, 1);
        assertEquals(72 + width("The quick"), area.right, 1);

        int dismissed = recorder.dismissed;
        // The tap at (300, 500) from the top falls away from the text and must dismiss the menu.
        f.tap(rv, page.getLeft() + 300 * s, page.getTop() + 500 * s);
        assertTrue(recorder.dismissed > dismissed);

        // Because 841.89 is the A4 height, y = 841.89 - 500 is 500 down from the top, which is the
        // area's top below.
        longPress(f, page, 300, 841.89f - 500);
        assertEquals(ContextMenuType.LongPress, recorder.types.get(1));
        assertEquals(300, recorder.areas.get(1).left, 1);
        assertEquals(500, recorder.areas.get(1).top, 1);
    }

    /**
     * With the provider API, the provider's view is shown in a popup, dismissed by a tap elsewhere or a
     * mode change.
     */
    @Test
    public void providerViewShowsInPopup() throws Exception {
        ReaderFixture f = ReaderFixture.open();
        CPDFReaderView rv = f.readerView;
        rv.setCanSelectTextInViewMode(true);
        View menu = new TextView(rv.getContext());
        List<CPDFContextMenuRequest> requests = new ArrayList<>();
        // The registry starts from the defaults and adds an unfiltered provider for SelectText.
        CPDFContextMenuRegistry registry = CPDFDefaultContextMenus.create(rv)
                .registerTypeProvider(ContextMenuType.SelectText, provider(requests, menu, null));
        // The controller turns each listener call into a registry lookup and shows the chosen view
        // in a popup.
        rv.setContextMenuShowListener(new CPDFContextMenuController(rv, registry));
        CPDFPageView page = f.page(0);

        longPress(f, page, 72 + width("The qu"), 725);
        PopupWindow popup = latestPopup();
        assertTrue(popup.isShowing());
        assertSame(menu, popup.getContentView());
        assertEquals(ContextMenuType.SelectText, requests.get(0).getType());
        // The request carries the menu type and the page view the gesture hit.
        assertSame(page, requests.get(0).getPageView());

        float s = page.getScaleValue();
        f.tap(rv, page.getLeft() + 300 * s, page.getTop() + 500 * s);
        assertFalse(popup.isShowing());

        longPress(f, page, 72 + width("The qu"), 725);
        assertTrue(latestPopup().isShowing());
        // Changing the view mode must close an open popup with no tap.
        rv.setViewMode(CPDFReaderView.ViewMode.ANNOT);
        assertFalse(latestPopup().isShowing());
    }

    /**
     * An app's subclass of the default helper has its content view shown for the menu type it overrides
     * (the default builders give none), until a tap elsewhere.
     */
    @Test
    public void helperSubclassShowsItsView() throws Exception {
        ReaderFixture f = ReaderFixture.open();
        CPDFReaderView rv = f.readerView;
        rv.setCanSelectTextInViewMode(true);
        View menu = new TextView(rv.getContext());
        // Only the long-press content is overridden, so every other menu type gets the default
        // builders.
        rv.setContextMenuShowListener(new CPDFContextMenuShowHelper(rv) {
            @Override
            public View getLongPressContentView(CPDFPageView rootView, PointF hitPoint, LayoutInflater inflater) {
                return menu;
            }
        });
        CPDFPageView page = f.page(0);
        longPress(f, page, 72 + width("The qu"), 725);
        // The press on text asks for SelectText, for which the defaults build nothing. No popup
        // may exist yet, hence the null check.
        assertFalse(latestPopup() != null && latestPopup().isShowing());
        longPress(f, page, 300, 841.89f - 500);
        // The press on blank page space asks for LongPress and shows the overridden view.
        assertSame(menu, latestPopup().getContentView());
        assertTrue(latestPopup().isShowing());
        float s = page.getScaleValue();
        f.tap(rv, page.getLeft() + 100 * s, page.getTop() + 600 * s);
        assertFalse(latestPopup().isShowing());
    }

    /**
     * Registry dispatch: an annotation's type provider wins over the menu-type provider, fallbacks come after,
     * and a type no provider builds shows nothing. The default highlight menu recolours.
     */
    @Test
    public void registryDispatch() throws Exception {
        ReaderFixture f = ReaderFixture.open();
        CPDFReaderView rv = f.readerView;
        List<CPDFContextMenuRequest> requests = new ArrayList<>();
        View editMenu = new TextView(rv.getContext());
        View longPressMenu = new TextView(rv.getContext());
        CPDFContextMenuRegistry registry = CPDFDefaultContextMenus.create(rv)
                .registerTypeProvider(ContextMenuType.Edit, provider(requests, editMenu, null))
                .registerProvider(provider(requests, longPressMenu, ContextMenuType.LongPress));
        rv.setContextMenuShowListener(new CPDFContextMenuController(rv, registry));
        // ANNOT mode is needed for the highlight created below to be tapped as an annotation.
        rv.setViewMode(CPDFReaderView.ViewMode.ANNOT);
        CPDFPageView page = f.page(0);

        // No provider for SelectText: nothing shows.
        longPress(f, page, 72 + width("The qu"), 725);
        // No provider was asked: the Edit provider is keyed to Edit and the fallback only supports
        // LongPress.
        assertEquals(0, requests.size());
        // The selection left by the press on "quick" becomes a highlight annotation on page 0.
        page.operateSelections(CPDFPageView.SelectFuncType.HIGHLIGHT);
        CPDFHighlightAnnotation highlight = null;
        // The loop keeps the last highlight found on page 0.
        for (CPDFAnnotation a : rv.getPDFDocument().pageAtIndex(0).getAnnotations()) {
            if (a instanceof CPDFHighlightAnnotation) {
                highlight = (CPDFHighlightAnnotation) a;
            }
        }
        assertNotNull(highlight);

        float s = page.getScaleValue();
        // The tap lands on the highlighted word, converted to view pixels the same way longPress
        // converts points.
        f.tap(rv, page.getLeft() + (72 + width("The qu")) * s, page.getTop() + (841.89f - 725) * s);
        PopupWindow popup = latestPopup();
        assertTrue(popup.isShowing());
        View attr = popup.getContentView().findViewById(R.id.attr);
        assertNotNull(attr);
        // The test providers stay unused, because the default provider for the highlight's
        // annotation type was chosen first.
        assertEquals(0, requests.size());

        // A long press on blank space closes the highlight popup and reaches the LongPress
        // fallback registered with registerProvider.
        longPress(f, page, 300, 841.89f - 500);
        assertFalse(popup.isShowing());
        PopupWindow fallback = latestPopup();
        assertSame(longPressMenu, fallback.getContentView());
        assertTrue(fallback.isShowing());
        // "brown": SelectText again, which no provider builds.
        longPress(f, page, 72 + width("The quick br"), 725);
        // "brown" asks for SelectText, which no provider builds, so the fallback popup closes and
        // nothing replaces it.
        assertFalse(fallback.isShowing());

        // The attr view captured earlier still acts on the highlight after its popup has closed.
        attr.performClick();
        assertEquals(Color.YELLOW, highlight.getColor());
    }

    /**
     * The popup is centred over the area (page units times the page's scale, from the page's place in the window)
     * and 20 dp above it, or 20 dp below when there is no room above, and kept inside the window.
     */
    @Test
    public void popupPosition() throws Exception {
        ReaderFixture f = ReaderFixture.open();
        CPDFReaderView rv = f.readerView;
        rv.setCanSelectTextInViewMode(true);
        View menu = new View(rv.getContext());
        // The 100 x 80 minimum size is the popup size used in the arithmetic below.
        menu.setMinimumWidth(100);
        menu.setMinimumHeight(80);
        List<CPDFContextMenuRequest> requests = new ArrayList<>();
        // A bare registry with one unrestricted provider builds this view for every request.
        rv.setContextMenuShowListener(new CPDFContextMenuController(rv, new CPDFContextMenuRegistry()
                .registerProvider(provider(requests, menu, null))));
        CPDFPageView page = f.page(0);
        float s = page.getScaleValue();
        int[] window = new int[2];
        // The page's window origin anchors every expected coordinate.
        page.getLocationInWindow(window);
        // gap is 20 dp in pixels.
        float gap = 20 * rv.getResources().getDisplayMetrics().density;

        // A point low on the page: above it.
        longPress(f, page, 200, 841.89f - 600);
        // With the 100-wide menu centred, x = window[0] + 200 * s - 50, and y puts its bottom gap
        // pixels above the point: window[1] + 600 * s - 80 - gap.
        WindowManager.LayoutParams params = position(latestPopup());
        assertEquals(window[0] + 200 * s - 50, params.x, 1);
        assertEquals(window[1] + 600 * s - 80 - gap, params.y, 1);

        // A point near the top, with less room above than the menu's height: below it.
        longPress(f, page, 200, 841.89f - 20);
        // The popup goes below the point instead: window[1] + 20 * s + gap.
        assertEquals(window[1] + 20 * s + gap, position(latestPopup()).y, 1);

        // Near the right edge: kept inside the window.
        longPress(f, page, 590, 841.89f - 600);
        // Centring at x 590 would cross the window's right edge, so x is clamped to the root width
        // minus the menu's 100, compared exactly.
        assertEquals(rv.getRootView().getWidth() - 100, position(latestPopup()).x);
    }

    /**
     * The popup's root view carries the window layout params whose x and y are where it was
     * placed; it must be showing first.
     */
    private static WindowManager.LayoutParams position(PopupWindow popup) {
        assertTrue(popup.isShowing());
        return (WindowManager.LayoutParams) popup.getContentView().getRootView().getLayoutParams();
    }

    /**
     * With only null the provider supports every request, otherwise only that menu type. Each
     * createView logs the request and returns the same view.
     */
    private static CPDFContextMenuProvider provider(List<CPDFContextMenuRequest> requests, View view, ContextMenuType only) {
        return new CPDFContextMenuProvider() {
            @Override
            public boolean supports(CPDFContextMenuRequest request) {
                return only == null || request.isMenuType(only);
            }

            @Override
            public View createView(CPDFContextMenuRequest request, LayoutInflater inflater) {
                requests.add(request);
                return view;
            }
        };
    }

    private static PopupWindow latestPopup() {
        // This returns null until a popup has been created.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    private static float width(String s) throws Exception {
        // PDFBox gives widths in thousandths of an em, so multiplying by 18 / 1000 gives points at
        // 18-point size.
        return HELVETICA.getStringWidth(s) * 18 / 1000;
    }

    /** Holds a finger past the long-press timeout at page point (x, y) (PDF points, y up) of the page view. */
    private static void longPress(ReaderFixture f, CPDFPageView page, float x, float y) {
        float s = page.getScaleValue();
        float vx = page.getLeft() + x * s;
        // For example, y 725 becomes 116.89 points down from the top, multiplied by s.
        float vy = page.getTop() + (841.89f - y) * s;
        long now = SystemClock.uptimeMillis();
        f.readerView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, vx, vy, 0));
        // Idling past the timeout lets the long-press callback run while the finger is still down;
        // without it, the UP would end a tap.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        f.readerView.dispatchTouchEvent(MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, vx, vy, 0));
        f.idle();
    }
}
