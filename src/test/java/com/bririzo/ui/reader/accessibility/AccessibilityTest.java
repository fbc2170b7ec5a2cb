/*
 * Tests the reader's accessibility layer on the two-page sample document opened through
 * FormFillTest's open, with await polling until a condition holds. It covers one text node per
 * line, the host node's description and paging actions, announcements, link and form-field nodes
 * with a label provider, and reading order with bounds. talkBack switches on the shadow
 * AccessibilityManager and touch exploration before the reader's own accessibility is enabled.
 * Nodes are read both from CPDFPageView.getVisibleAccessibilityNodes and through the platform
 * AccessibilityNodeProvider, and events are inspected from the shadow's sent-event list.
 */
package com.bririzo.ui.reader.accessibility;

import static com.bririzo.ui.proxy.form.FormFillTest.await;
import static com.bririzo.ui.proxy.form.FormFillTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;

import com.bririzo.core.annotation.CPDFAnnotation;
import com.bririzo.core.annotation.CPDFLinkAnnotation;
import com.bririzo.core.document.action.CPDFGoToAction;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.ui.R;
import com.bririzo.ui.ReaderFixture;
import com.bririzo.ui.reader.CPDFPageView;

import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AccessibilityTest {

    /**
     * With accessibility on, each text line of the page is one virtual node, in reading order, on the
     * line; a hover on a line reaches its node; closing the document drops the nodes.
     */
    @Test
    public void oneVirtualNodePerTextLine() {
        ReaderFixture f = open();
        AccessibilityManager manager = talkBack(f);
        // The system's accessibility is already on from talkBack; this switches on the reader's
        // side, which builds the nodes read next.
        f.readerView.setEnableAccessibility(true);
        CPDFPageView page = f.page(0);
        List<AccessibilitySemanticNode> nodes = page.getVisibleAccessibilityNodes();
        assertEquals(Arrays.asList("Sample document, page one.", "The quick brown fox jumps over the lazy dog.",
                "Go to page two"), labels(nodes));
        for (AccessibilitySemanticNode node : nodes) {
            assertEquals(AccessibilityNodeRole.TEXT, node.getRole());
        }
        // The last line is the GoTo link's text: its node lies inside the link's rect on the page view.
        RectF link = viewRect(f, 0, goToLink(f).getRect());
        RectF last = nodes.get(2).getBoundsInPageView();
        // The rect is grown by 2 px on each side to absorb rounding between the text box and the
        // link rect.
        link.inset(-2, -2);
        assertTrue(last + " in " + link, link.contains(last));

        AccessibilityNodeProvider provider = page.getAccessibilityNodeProvider();
        // View.NO_ID asks for the host node, whose children are virtual ids 1 to 3, matching nodes
        // index id - 1.
        AccessibilityNodeInfo host = provider.createAccessibilityNodeInfo(View.NO_ID);
        assertEquals("Current page, 1 of 2", host.getContentDescription().toString());
        assertEquals(3, host.getChildCount());
        List<String> virtual = new ArrayList<>();
        for (int id = 1; id <= 3; id++) {
            AccessibilityNodeInfo node = provider.createAccessibilityNodeInfo(id);
            virtual.add(node.getContentDescription().toString());
            Rect bounds = new Rect();
            node.getBoundsInParent(bounds);
            // Platform bounds are whole pixels, so the node's float top is rounded before
            // comparing.
            assertEquals(Math.round(nodes.get(id - 1).getBoundsInPageView().top), bounds.top);
        }
        assertEquals(labels(nodes), virtual);

        RectF second = nodes.get(1).getBoundsInPageView();
        long now = SystemClock.uptimeMillis();
        // Hover coordinates are in reader space: the page view's left and top plus the centre of
        // the second line's box.
        MotionEvent hover = MotionEvent.obtain(now, now, MotionEvent.ACTION_HOVER_ENTER,
                page.getLeft() + second.centerX(), page.getTop() + second.centerY(), 0);
        assertTrue(f.readerView.dispatchHoverEvent(hover));
        List<String> hovered = new ArrayList<>();
        // Only hover-enter events are kept, so exactly one description, the hovered line's, is
        // expected.
        for (AccessibilityEvent event : shadowOf(manager).getSentAccessibilityEvents()) {
            if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_HOVER_ENTER) {
                hovered.add(String.valueOf(event.getContentDescription()));
            }
        }
        assertEquals(Arrays.asList("The quick brown fox jumps over the lazy dog."), hovered);

        // After the document-close release, the page view reports no nodes.
        f.readerView.releaseAccessibilityForDocumentClose();
        assertTrue(page.getVisibleAccessibilityNodes().isEmpty());
    }

    /**
     * The reader's node tells page and zoom and offers next/previous page actions that move the
     * page; page changes and the ends are announced.
     */
    @Test
    public void hostNodePagingAndAnnouncements() {
        ReaderFixture f = open();
        AccessibilityManager manager = talkBack(f);
        f.readerView.setEnableAccessibility(true);

        AccessibilityNodeInfo info = f.readerView.createAccessibilityNodeInfo();
        // On page 1 of 2 the host offers Next page but not Previous page; an action counts only if
        // both its id and its label match.
        assertEquals("Page 1 of 2, zoom 100%", info.getContentDescription().toString());
        assertTrue(hasAction(info, R.id.accessibility_action_next_page, "Next page"));
        assertFalse(hasAction(info, R.id.accessibility_action_prev_page, "Previous page"));

        // The action returns true and the move is asynchronous, hence the await. The 400 ms idle
        // lets the move finish before the next action.
        assertTrue(f.readerView.performAccessibilityAction(R.id.accessibility_action_next_page, null));
        await(f, () -> f.readerView.getPageNum() == 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        // On the last page the action still returns true, but the page stays 1 and "Last page" is
        // announced after "Page 2 of 2".
        assertTrue(f.readerView.performAccessibilityAction(R.id.accessibility_action_next_page, null));
        assertEquals(1, f.readerView.getPageNum());
        assertEquals(Arrays.asList("Page 2 of 2", "Last page"), announcements(manager));

        info = f.readerView.createAccessibilityNodeInfo();
        assertEquals("Page 2 of 2, zoom 100%", info.getContentDescription().toString());
        assertTrue(hasAction(info, R.id.accessibility_action_prev_page, "Previous page"));
        assertTrue(f.readerView.performAccessibilityAction(R.id.accessibility_action_prev_page, null));
        await(f, () -> f.readerView.getPageNum() == 0);
    }

    /**
     * When the config exposes them, the link and form field providers add their nodes with role,
     * value, state and actions; an app's label provider relabels nodes.
     */
    @Test
    public void linkAndFormProvidersAndLabels() {
        ReaderFixture f = open();
        // Text is hidden while links and fields are exposed. The label provider prefixes
        // form-field labels with "Field " and returns null for every other role.
        f.readerView.setAccessibilityConfig(CPDFAccessibilityConfig.newBuilder()
                .setTalkBackEnabled(true)
                .setExposeText(false)
                .setExposeLinks(true)
                .setExposeFormFields(true)
                .setLabelProvider((node, context) ->
                        node.getRole() == AccessibilityNodeRole.FORM_FIELD ? "Field " + node.getLabel() : null)
                .build());
        List<AccessibilitySemanticNode> links = f.page(0).getVisibleAccessibilityNodes();
        // With text off, page 0 yields just its two links, the URI link first and the GoTo link
        // second.
        assertEquals(2, links.size());
        AccessibilitySemanticNode uri = links.get(0);
        AccessibilitySemanticNode goTo = links.get(1);
        assertEquals(AccessibilityNodeRole.LINK, uri.getRole());
        assertEquals("https://example.org/", uri.getValue().toString());
        // The GoTo link's state names its target page, and its only action is ACTIVATE.
        assertEquals("Page 2 of 2", goTo.getStateDescription().toString());
        assertEquals(Arrays.asList(AccessibilityNodeAction.ACTIVATE), goTo.getActions());

        f.readerView.setDisplayPageIndex(1);
        // Page 1's view and its nodes appear after the jump, so the test waits until both field
        // nodes exist.
        await(f, () -> f.page(1) != null && f.page(1).getVisibleAccessibilityNodes().size() == 2);
        List<AccessibilitySemanticNode> fields = f.page(1).getVisibleAccessibilityNodes();
        assertEquals(Arrays.asList("Field name", "Field agree"), labels(fields));
        assertEquals(AccessibilityNodeRole.FORM_FIELD, fields.get(0).getRole());
        assertEquals("Editable", fields.get(0).getStateDescription().toString());
        assertEquals(Arrays.asList(AccessibilityNodeAction.EDIT_VALUE), fields.get(0).getActions());
        // The checkbox reports "Not checked" and offers TOGGLE, while the text field is "Editable"
        // with EDIT_VALUE.
        assertEquals("Not checked", fields.get(1).getStateDescription().toString());
        assertEquals(Arrays.asList(AccessibilityNodeAction.TOGGLE), fields.get(1).getActions());
    }

    /**
     * Reading order: lines drawn bottom first, and two blocks of one row with the right one drawn first, are
     * read top to bottom and left to right; node bounds follow the text's place on the page.
     */
    @Test
    public void readingOrderAndBounds() throws IOException {
        PDType1Font font = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
        // The drawing order is the bottom line, then the right block, then the left block. The
        // left block's baseline is 8 points above the right's, yet both must read as one row, left
        // first.
        ReaderFixture f = open(ReaderFixture.makePdf(c -> {
            text(c, font, 72, 500, "Bottom line");
            text(c, font, 300, 700, "Right block");
            text(c, font, 72, 708, "Left block");
        }));
        f.readerView.setEnableAccessibility(true);
        List<AccessibilitySemanticNode> nodes = f.page(0).getVisibleAccessibilityNodes();
        assertEquals(Arrays.asList("Left block", "Right block", "Bottom line"), labels(nodes));
        // The test assumes a page 595.28 by 841.89 points, so scale converts points to view
        // pixels; at scale 2, x 72 maps to 144.
        float scale = f.page(0).getWidth() / 595.28f;
        RectF left = nodes.get(0).getBoundsInPageView();
        RectF bottom = nodes.get(2).getBoundsInPageView();
        assertEquals(72 * scale, left.left, 2);
        assertEquals(300 * scale, nodes.get(1).getBoundsInPageView().left, 2);
        // Baseline 500 points up from the bottom: the line's box ends near (842 - 500) points down the page.
        assertEquals((841.89f - 500) * scale, bottom.bottom, 3);
        // The 10-point text must give a box with positive height under 12 points, plus 3 px of
        // slack.
        assertTrue(bottom.height() > 0 && bottom.height() < 12 * scale + 3);
    }

    // ---- helpers ----

    /** Turns on the system's accessibility with touch exploration, as TalkBack does. */
    private static AccessibilityManager talkBack(ReaderFixture f) {
        // Both flags are set on the shadow, so the reader sees accessibility as on, and sent
        // events are collected for inspection.
        AccessibilityManager manager = (AccessibilityManager) f.activity.getSystemService(Context.ACCESSIBILITY_SERVICE);
        shadowOf(manager).setEnabled(true);
        shadowOf(manager).setTouchExplorationEnabled(true);
        return manager;
    }

    private static void text(PDPageContentStream c, PDType1Font font, float x, float y,
                             String s) throws IOException {
        // Writes one 10-point run with its baseline at (x, y) in PDF points, with y measured up
        // from the page bottom.
        c.beginText();
        c.setFont(font, 10);
        c.newLineAtOffset(x, y);
        c.showText(s);
        c.endText();
    }

    private static List<String> labels(List<AccessibilitySemanticNode> nodes) {
        List<String> out = new ArrayList<>();
        for (AccessibilitySemanticNode node : nodes) {
            out.add(String.valueOf(node.getLabel()));
        }
        return out;
    }

    private static boolean hasAction(AccessibilityNodeInfo info, int id, String label) {
        for (AccessibilityNodeInfo.AccessibilityAction action : info.getActionList()) {
            if (action.getId() == id && label.equals(String.valueOf(action.getLabel()))) {
                return true;
            }
        }
        return false;
    }

    private static List<String> announcements(AccessibilityManager manager) {
        List<String> out = new ArrayList<>();
        for (AccessibilityEvent event : shadowOf(manager).getSentAccessibilityEvents()) {
            if (event.getEventType() == AccessibilityEvent.TYPE_ANNOUNCEMENT) {
                // Each announcement's first text item is taken as its message.
                out.add(event.getText().get(0).toString());
            }
        }
        return out;
    }

    /** The sample's GoTo link on page 1. */
    private static CPDFLinkAnnotation goToLink(ReaderFixture f) {
        // Returns the first link on page 0 whose action is a GoTo, or fails the test if there is
        // none.
        for (CPDFAnnotation a : f.readerView.getPDFDocument().pageAtIndex(0).getAnnotations()) {
            if (a instanceof CPDFLinkAnnotation && ((CPDFLinkAnnotation) a).getLinkAction() instanceof CPDFGoToAction) {
                return (CPDFLinkAnnotation) a;
            }
        }
        throw new AssertionError("no GoTo link");
    }

    /** A page-space rect in the page view's pixels. */
    private static RectF viewRect(ReaderFixture f, int pageIndex, RectF pageRect) {
        CPDFPage page = f.readerView.getPDFDocument().pageAtIndex(pageIndex);
        CPDFPageView view = f.page(pageIndex);
        // Converts the rect using the page view's current pixel size, so the result matches node
        // bounds at the present zoom.
        return page.convertRectFromPage(false, view.getWidth(), view.getHeight(), pageRect);
    }
}
