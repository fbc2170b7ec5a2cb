/*
 * Turns key-down events on the reader view into scrolling, page turns, zoom changes and keyboard
 * focus moves between the accessibility nodes of page views. dispatchKeyEvent is the entry point.
 * It ignores events unless navigation is enabled, the view is in browse mode with pages and no
 * animation, and no other text editor has focus. It then tries focus keys, then Ctrl zoom keys,
 * then page-step keys in paged layouts or scroll keys in continuous layouts. Page moves pass
 * through markFocusChanged, which clears keyboard and annotation focus and stamps the time used to
 * debounce held keys.
 */
package com.bririzo.ui.reader;

import android.content.Context;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;

import com.bririzo.ui.R;
import com.bririzo.ui.reader.accessibility.AccessibilityNodeSupport;
import com.bririzo.ui.reader.accessibility.AccessibilitySemanticNode;
import com.bririzo.ui.reader.accessibility.strategy.KeyboardNavigationPolicy;

import java.util.List;

class ReaderKeyboardNavigator {
    /**
     * Auto-repeat events arriving within this window after the last page move are dropped.
     */
    private static final long REPEAT_DEBOUNCE_MS = 180;
    /**
     * Minimum gap between first-page or last-page announcements, so a held key does not repeat
     * them.
     */
    private static final long BOUNDARY_ANNOUNCE_DEBOUNCE_MS = 800;
    /**
     * Attempts to focus a page whose view is not yet a page view; PAGE_FOCUS_RETRY_DELAY also
     * spaces hops between pages.
     */
    private static final int PAGE_FOCUS_MAX_RETRY = 3;
    private static final long PAGE_FOCUS_RETRY_DELAY = 120;

    private final CPDFReaderView readerView;
    private final KeyboardNavigationPolicy navigationPolicy;
    private boolean keyboardNavigationEnabled = false;
    /**
     * Focus flags from before navigation was enabled, restored when it is disabled.
     */
    private final boolean wasFocusable;
    private final boolean wasFocusableInTouchMode;
    /**
     * Fraction of the view size moved per arrow key in continuous mode; 0.1 of a 1080 px wide view
     * gives 108 px.
     */
    private float scrollRatio = 0.1f;
    private float pageFraction = 0.85f;
    /**
     * Multiplier per zoom key: scale 1.0 becomes 1.2 on Ctrl+Plus and returns to 1.0 on
     * Ctrl+Minus.
     */
    private float zoomStep = 1.2f;
    private int pageStep = 1;
    private boolean bySpread = true;
    private long lastFocusTime = 0L;
    private long lastAnnounceTime = 0L;
    /**
     * -1 means no keyboard focus; set together with focusedNodeId by setFocusNode.
     */
    private int focusedPageIndex = -1;
    private String focusedNodeId;
    /**
     * -1 means none stored, so currentPageIndex uses the displayed page.
     */
    private int lastPageIndex = -1;

    ReaderKeyboardNavigator(CPDFReaderView readerView) {
        this(readerView, KeyboardNavigationPolicy.defaultPolicy());
    }

    ReaderKeyboardNavigator(CPDFReaderView readerView,
                            KeyboardNavigationPolicy navigationPolicy) {
        this.readerView = readerView;
        this.wasFocusable = readerView.isFocusable();
        this.wasFocusableInTouchMode = readerView.isFocusableInTouchMode();
        this.navigationPolicy = navigationPolicy == null
                ? KeyboardNavigationPolicy.defaultPolicy()
                : navigationPolicy;
    }

    boolean dispatchKeyEvent(KeyEvent event) {
        // Only ACTION_DOWN is handled, so a press acts once plus its auto-repeats; key-up events
        // pass through.
        if (!keyboardNavigationEnabled || event == null || event.getAction() != KeyEvent.ACTION_DOWN) {
            return false;
        }
        // Keys meant for a focused text field elsewhere in the window are left to it.
        if (readerView.getPageCount() <= 0 || isFocusInTextEditor()) {
            return false;
        }
        if (readerView.getTouchMode() != CPDFReaderView.TouchMode.BROWSE) {
            return false;
        }
        if (readerView.isAnimating()) {
            return false;
        }

        // Tab, Enter and Escape are checked before layout-specific keys, so they act the same in
        // every mode.
        if (handleFocusKey(event)) {
            return true;
        }

        if (event.isCtrlPressed()) {
            if (handleZoomKey(event.getKeyCode())) {
                return true;
            }
        }

        // In paged layouts the arrows also turn pages; the switch below applies only in continuous
        // mode, where arrows scroll.
        if (!readerView.isContinueMode()) {
            return handleNavigationKey(event);
        }

        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                scrollBy(-horizontalStep(), 0);
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                scrollBy(horizontalStep(), 0);
                return true;
            case KeyEvent.KEYCODE_DPAD_UP:
                scrollBy(0, -verticalStep());
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                scrollBy(0, verticalStep());
                return true;
            case KeyEvent.KEYCODE_PAGE_UP:
                // Page Up and Page Down jump whole pages, so held repeats are debounced, unlike
                // the arrow scrolls.
                if (isRepeatKey(event)) return true;
                navigatePage(-pageStep);
                return true;
            case KeyEvent.KEYCODE_PAGE_DOWN:
                if (isRepeatKey(event)) return true;
                navigatePage(pageStep);
                return true;
            case KeyEvent.KEYCODE_MOVE_HOME:
                jumpToEdge(true);
                return true;
            case KeyEvent.KEYCODE_MOVE_END:
                jumpToEdge(false);
                return true;
            case KeyEvent.KEYCODE_SPACE:
                int dir = event.isShiftPressed() ? -1 : 1;
                scrollByPage(dir);
                return true;
            default:
                return false;
        }
    }

    void setKeyboardNavigationEnabled(boolean enabled) {
        this.keyboardNavigationEnabled = enabled;
        // The view is made focusable even in touch mode so it can receive key events.
        if (enabled) {
            readerView.setFocusable(true);
            readerView.setFocusableInTouchMode(true);
        } else {
            clearFocus();
            // The saved focus flags are restored only when accessibility is not enabled; otherwise
            // the view stays focusable.
            if (!readerView.isEnableAccessibility()) {
                readerView.setFocusable(wasFocusable);
                readerView.setFocusableInTouchMode(wasFocusableInTouchMode);
            }
        }
    }

    /**
     * Only navigation state is reset; view focusability, pageStep, scrollRatio and bySpread are
     * kept.
     */
    void reset() {
        this.keyboardNavigationEnabled = false;
        this.lastPageIndex = -1;
        this.focusedPageIndex = -1;
        this.focusedNodeId = null;
    }

    void setScrollRatio(float scrollRatio) {
        // Zero or negative values are ignored and the previous ratio stays.
        if (scrollRatio > 0f) {
            this.scrollRatio = scrollRatio;
        }
    }

    void setPageStep(int pageStep) {
        if (pageStep > 0) {
            this.pageStep = pageStep;
        }
    }

    int getPageStep() {
        return pageStep;
    }

    float getScrollRatio() {
        return scrollRatio;
    }

    void setBySpread(boolean bySpread) {
        this.bySpread = bySpread;
        // A stored in-spread page no longer applies once the stepping mode changes.
        this.lastPageIndex = -1;
    }

    boolean isBySpread() {
        return bySpread;
    }

    private boolean handleFocusKey(KeyEvent event) {
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_TAB: {
                int direction = event.isShiftPressed() ? -1 : 1;
                moveFocus(direction);
                return true;
            }
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                announceFocusedNode();
                // Enter is consumed only while a node has focus; otherwise no later handler takes
                // it and dispatchKeyEvent returns false.
                return focusedPageIndex >= 0 && focusedNodeId != null;
            case KeyEvent.KEYCODE_ESCAPE:
                clearFocus();
                return true;
            default:
                return false;
        }
    }

    private boolean handleNavigationKey(KeyEvent event) {
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_UP:
                // Left and Up both step back, Right and Down forward, each by pageStep.
                if (isRepeatKey(event)) return true;
                moveByPageStep(-pageStep);
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (isRepeatKey(event)) return true;
                moveByPageStep(pageStep);
                return true;
            case KeyEvent.KEYCODE_PAGE_UP:
                if (isRepeatKey(event)) return true;
                moveByPageStep(-pageStep);
                return true;
            case KeyEvent.KEYCODE_PAGE_DOWN:
                if (isRepeatKey(event)) return true;
                moveByPageStep(pageStep);
                return true;
            case KeyEvent.KEYCODE_SPACE:
                if (isRepeatKey(event)) return true;
                moveByPageStep(event.isShiftPressed() ? -pageStep : pageStep);
                return true;
            case KeyEvent.KEYCODE_MOVE_HOME:
                jumpToEdge(true);
                return true;
            case KeyEvent.KEYCODE_MOVE_END:
                jumpToEdge(false);
                return true;
            default:
                return false;
        }
    }

    private boolean isFocusInTextEditor() {
        View root = readerView.getRootView();
        View focused = root != null ? root.findFocus() : null;
        // The reader itself is excluded so its own focus never blocks navigation.
        return focused != null && focused != readerView && focused.onCheckIsTextEditor();
    }

    private boolean handleZoomKey(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_PLUS:
            case KeyEvent.KEYCODE_EQUALS:
            case KeyEvent.KEYCODE_NUMPAD_ADD:
                zoomTo(readerView.getScale() * zoomStep);
                return true;
            case KeyEvent.KEYCODE_MINUS:
            case KeyEvent.KEYCODE_NUMPAD_SUBTRACT:
                zoomTo(readerView.getScale() / zoomStep);
                return true;
            case KeyEvent.KEYCODE_0:
            case KeyEvent.KEYCODE_NUMPAD_0:
                zoomTo(1f);
                return true;
            default:
                return false;
        }
    }

    private void zoomTo(float newScale) {
        // Clamped to the view's scale limits: at 4.5 with a maximum of 5, zooming in gives 5.4 and
        // is held at 5. Zoom centers on the middle of the view.
        float clampedScale = Math.max(readerView.getScaleMin(), Math.min(readerView.getScaleMax(), newScale));
        readerView.setScaleFocus(readerView.getWidth() / 2f, readerView.getHeight() / 2f);
        readerView.setScaleWithAnimation(clampedScale);
    }

    private void scrollByPage(int direction) {
        float oldOffsetX = readerView.getOffsetHorizontal();
        float oldOffsetY = readerView.getOffsetVertical();
        if (readerView.isVerticalMode()) {
            scrollBy(0, direction * readerView.getHeight() * pageFraction);
        } else {
            scrollBy(direction * readerView.getWidth() * pageFraction, 0);
        }
        // If neither offset, read right after flingTo, moved by half a pixel, Space turns the page
        // instead. Example: a 2000 px tall view scrolls 2000 × 0.85 = 1700 px.
        if (isOffsetUnchanged(oldOffsetX, oldOffsetY)) {
            navigatePage(direction * pageStep);
        }
    }

    private void scrollBy(float dx, float dy) {
        readerView.flingTo(dx, dy);
    }

    private boolean isOffsetUnchanged(float oldOffsetX, float oldOffsetY) {
        return Math.abs(readerView.getOffsetHorizontal() - oldOffsetX) < 0.5f &&
                Math.abs(readerView.getOffsetVertical() - oldOffsetY) < 0.5f;
    }

    private boolean navigatePage(int direction) {
        return navigateContinuous(direction);
    }

    /**
     * Single-page layouts move through moveBy. In double-page layouts, bySpread false steps
     * one page index, and bySpread true steps whole spreads.
     */
    private boolean moveByPageStep(int direction) {
        if (!readerView.isDoublePageMode()) {
            return navigatePage(direction);
        }
        if (!bySpread) {
            return movePageIndex(direction);
        }
        return navigateContinuous(direction);
    }

    /**
     * Example: on page 3 with direction -1 the target is 2; on page 0 the target -1 clamps to 0,
     * equals the current page, and the first-page boundary is announced.
     */
    private boolean movePageIndex(int direction) {
        int pageCount = readerView.getPageCount();
        if (pageCount <= 0) {
            return false;
        }
        int currentPage = currentPageIndex();
        int target = currentPage + direction;
        int clamped = Math.max(0, Math.min(target, pageCount - 1));
        if (clamped == currentPage) {
            announceBoundary(target, pageCount);
            return false;
        }
        // Focus from the old page is cleared before the move.
        markFocusChanged();
        // Stored so the next step starts here even if getPageNum reports another page of the same
        // spread.
        lastPageIndex = clamped;
        readerView.setDisplayPageIndex(clamped);
        return true;
    }

    private int currentPageIndex() {
        int pageIndex = readerView.getPageNum();
        // The stored page is kept only while its spread index matches the displayed page's; after
        // any other page change the displayed page replaces it.
        if (lastPageIndex < 0 || readerView.getSpreadIndex(lastPageIndex) != readerView.getSpreadIndex(pageIndex)) {
            lastPageIndex = pageIndex;
        }
        return lastPageIndex;
    }

    private boolean navigateContinuous(int direction) {
        if (readerView.moveBy(direction)) {
            // moveBy changes the spread, so the stored in-spread page is discarded.
            lastPageIndex = -1;
            markFocusChanged();
            return true;
        }
        // -1 or pageCount tells announceBoundary which end was reached.
        int boundaryIndex = direction < 0 ? -1 : readerView.getPageCount();
        announceBoundary(boundaryIndex, readerView.getPageCount());
        return false;
    }

    private boolean jumpToEdge(boolean toStart) {
        if (toStart ? readerView.goFirst() : readerView.goLast()) {
            lastPageIndex = -1;
            markFocusChanged();
            return true;
        }
        int boundaryIndex = toStart ? -1 : readerView.getPageCount();
        announceBoundary(boundaryIndex, readerView.getPageCount());
        return false;
    }

    private void markFocusChanged() {
        lastFocusTime = SystemClock.uptimeMillis();
        readerView.removeAllAnnotFocus();
        clearFocus();
    }

    private boolean isRepeatKey(KeyEvent event) {
        // The first press is never debounced, only auto-repeat events.
        if (event.getRepeatCount() <= 0) {
            return false;
        }
        long now = SystemClock.uptimeMillis();
        // lastFocusTime is set by page moves, so while a key is held a repeat 100 ms after a move
        // is dropped and one 200 ms after moves again.
        return now - lastFocusTime < REPEAT_DEBOUNCE_MS;
    }

    private void announceBoundary(int boundaryIndex, int pageCount) {
        long now = SystemClock.uptimeMillis();
        if (now - lastAnnounceTime < BOUNDARY_ANNOUNCE_DEBOUNCE_MS) {
            return;
        }
        // The first-page check runs first, so whenever the current page is 0 the first-page
        // message is spoken; when neither end matches nothing is spoken and the timestamp stays.
        if (boundaryIndex < 0 || readerView.getPageNum() == 0) {
            readerView.announceForAccessibility(readerView.getContext()
                    .getString(R.string.accessibility_first_page));
            lastAnnounceTime = now;
            return;
        }
        if (boundaryIndex >= pageCount || readerView.getPageNum() == pageCount - 1) {
            readerView.announceForAccessibility(readerView.getContext()
                    .getString(R.string.accessibility_last_page));
            lastAnnounceTime = now;
        }
    }

    private void moveFocus(int direction) {
        // Tab starts from the focused page if any, otherwise from the displayed page.
        int pageIndex = focusedPageIndex >= 0 ? focusedPageIndex : readerView.getPageNum();
        moveFocusAt(pageIndex, direction, 0);
    }

    private void moveFocusAt(int pageIndex, int direction, int retryCount) {
        // Posted retries check these again, as navigation may have been disabled or the document
        // closed in the meantime.
        if (!keyboardNavigationEnabled
                || readerView.isAccessibilityShuttingDown()
                || readerView.getPDFDocument() == null
                || !readerView.getPDFDocument().isValid()) {
            return;
        }
        int pageCount = readerView.getPageCount();
        if (pageIndex < 0 || pageIndex >= pageCount) {
            announceBoundary(pageIndex, pageCount);
            return;
        }
        View view = readerView.getChild(pageIndex);
        // The child is not a page view yet: show the page and retry after 120 ms, at most three
        // times, after which the Tab press does nothing.
        if (!(view instanceof CPDFPageView)) {
            readerView.setDisplayPageIndex(pageIndex);
            if (retryCount < PAGE_FOCUS_MAX_RETRY) {
                readerView.postDelayed(
                        () -> moveFocusAt(pageIndex, direction, retryCount + 1),
                        PAGE_FOCUS_RETRY_DELAY);
            }
            return;
        }
        CPDFPageView pageView = (CPDFPageView) view;
        List<AccessibilitySemanticNode> nodes = pageView.getKeyboardAccessibilityNodes();
        // A remembered node counts as current only on its own page; on any other page the policy
        // chooses with no current node.
        AccessibilitySemanticNode currentFocus = pageIndex == focusedPageIndex
                ? findNodeById(nodes, focusedNodeId)
                : null;
        AccessibilitySemanticNode target = direction > 0
                ? navigationPolicy.next(nodes, currentFocus)
                : navigationPolicy.previous(nodes, currentFocus);
        if (target != null) {
            setFocusNode(pageView, target);
            return;
        }
        // No further node here, so focus continues on the neighbouring page with a fresh retry
        // count. Example: forward from page 4 of 10 goes to page 5, while forward from page 9
        // announces the last page.
        int nextPageIndex = pageIndex + direction;
        if (nextPageIndex >= 0 && nextPageIndex < pageCount) {
            readerView.setDisplayPageIndex(nextPageIndex);
            readerView.postDelayed(
                    () -> moveFocusAt(nextPageIndex, direction, 0),
                    PAGE_FOCUS_RETRY_DELAY);
        } else {
            announceBoundary(nextPageIndex, pageCount);
        }
    }

    private void setFocusNode(CPDFPageView pageView, AccessibilitySemanticNode node) {
        // Clearing every page view first leaves only one node showing keyboard focus.
        clearFocus();
        focusedPageIndex = pageView.getPageNum();
        focusedNodeId = node == null ? null : node.getNodeId();
        // Annotation focus is removed so it does not show alongside keyboard focus.
        readerView.removeAllAnnotFocus();
        pageView.setKeyboardAccessibilityFocus(node);
    }

    private void clearFocus() {
        focusedPageIndex = -1;
        focusedNodeId = null;
        // Only page views currently attached as children are cleared.
        for (int i = 0; i < readerView.getChildCount(); i++) {
            View child = readerView.getChildAt(i);
            if (child instanceof CPDFPageView) {
                ((CPDFPageView) child).clearKeyboardFocus();
            }
        }
    }

    private void announceFocusedNode() {
        if (focusedPageIndex < 0 || focusedNodeId == null) {
            return;
        }
        View view = readerView.getChild(focusedPageIndex);
        if (!(view instanceof CPDFPageView)) {
            return;
        }
        CPDFPageView pageView = (CPDFPageView) view;
        // The node is looked up by id in the page's current node list rather than kept as an
        // object.
        AccessibilitySemanticNode node = findNodeById(
                pageView.getKeyboardAccessibilityNodes(),
                focusedNodeId);
        CharSequence text = node == null ? null : describeNode(node);
        if (text != null && text.length() > 0) {
            // Current speech is interrupted so the node's text is heard at once.
            interruptAccessibility();
            readerView.announceForAccessibility(text);
        }
    }

    private AccessibilitySemanticNode findNodeById(
            List<AccessibilitySemanticNode> nodes,
            String nodeId
    ) {
        if (nodes == null || nodeId == null) {
            return null;
        }
        for (AccessibilitySemanticNode node : nodes) {
            if (node != null && nodeId.equals(node.getNodeId())) {
                return node;
            }
        }
        return null;
    }

    private CharSequence describeNode(AccessibilitySemanticNode node) {
        return AccessibilityNodeSupport.composeAnnouncement(node);
    }

    private void interruptAccessibility() {
        AccessibilityManager accessibilityManager =
                (AccessibilityManager) readerView.getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
        // interrupt is called only when accessibility is enabled, as the platform rejects it
        // otherwise.
        if (accessibilityManager == null || !accessibilityManager.isEnabled()) {
            return;
        }
        accessibilityManager.interrupt();
    }

    private float horizontalStep() {
        // At least 1 px, so a zero-size view still scrolls; 0.1 of a 2000 px tall view gives 200
        // px.
        return Math.max(1f, readerView.getWidth() * scrollRatio);
    }

    private float verticalStep() {
        return Math.max(1f, readerView.getHeight() * scrollRatio);
    }
}
