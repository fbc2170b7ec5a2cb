/*
 * Adds accessibility to the reader view. A delegate describes the host with page number, page
 * count and zoom, and maps the scroll and page actions to moveBy. Reader callbacks queue spoken
 * page announcements through one delayed runnable, which is flushed early when scrolling ends and
 * skipped when the page was already announced. Every announcement first checks
 * isAccessibilityActive. destroy undoes the delegate, the callback and the listener, and restores
 * the double-tap zoom setting captured at construction.
 */
package com.bririzo.ui.reader;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;

import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import com.bririzo.ui.R;

class ReaderAccessibilityController implements IReaderViewCallback {

    private final CPDFReaderView readerView;
    private final AccessibilityManager accessibilityManager;
    /**
     * Held as one instance so removeCallbacks can cancel the same object that postDelayed queued;
     * a fresh method reference would not match it.
     */
    private final Runnable announceRunnable = this::announcePendingPage;
    /**
     * Captured before register can switch double-tap zoom off, so destroy can put back the
     * caller's setting.
     */
    private final boolean doubleClickScaleEnabled;

    private boolean destroyed;
    private AccessibilityManager.TouchExplorationStateChangeListener touchExplorationListener;
    /**
     * lastAnnouncedPage suppresses repeats of the same page; pendingPage is -1 when nothing is
     * queued.
     */
    private int lastAnnouncedPage = -1;
    private int pendingPage = -1;

    ReaderAccessibilityController(CPDFReaderView readerView) {
        this.readerView = readerView;
        this.doubleClickScaleEnabled = readerView.isEnableDoubleClickScale();
        this.accessibilityManager = (AccessibilityManager) readerView.getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);

        installDelegate();
        readerView.setReaderViewCallback(this);
    }

    private void installDelegate() {
        readerView.setFocusable(true);
        readerView.setClickable(true);
        ViewCompat.setImportantForAccessibility(readerView, ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_YES);
        ViewCompat.setAccessibilityDelegate(readerView, new AccessibilityDelegateCompat() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, androidx.core.view.accessibility.AccessibilityNodeInfoCompat info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                populateHostInfo(info);
            }

            @Override
            public boolean performAccessibilityAction(View host, int action, Bundle args) {
                if (performHostAction(action)) {
                    return true;
                }
                return super.performAccessibilityAction(host, action, args);
            }
        });
    }

    private void populateHostInfo(androidx.core.view.accessibility.AccessibilityNodeInfoCompat info) {
        int pageIndex = readerView.getPageNum();
        int pageCount = readerView.getPageCount();
        // Scale is a factor, so 1.5 is reported as 150.
        int zoomPercent = Math.round(readerView.getScale() * 100);

        String contentDescription;
        if (pageCount > 0) {
            contentDescription = readerView.getContext().getString(
                R.string.accessibility_reader_page_info,
                pageIndex + 1,
                pageCount,
                zoomPercent
            );
        } else {
            contentDescription = readerView.getContext().getString(R.string.accessibility_reader_label);
        }

        info.setContentDescription(contentDescription);
        info.setClassName(CPDFReaderView.class.getName());
        // Scrolling is offered only with at least two pages; with no pages the generic label
        // replaces the page info.
        info.setScrollable(pageCount > 1);

        if (readerView.hasPrevious()) {
            info.addAction(AccessibilityNodeInfoCompat.ACTION_SCROLL_BACKWARD);
        }
        if (readerView.hasNext()) {
            info.addAction(AccessibilityNodeInfoCompat.ACTION_SCROLL_FORWARD);
        }

        if (readerView.hasPrevious()) {
            info.addAction(new AccessibilityNodeInfoCompat.AccessibilityActionCompat(
                R.id.accessibility_action_prev_page,
                readerView.getContext().getString(R.string.accessibility_action_prev_page)
            ));
        }
        if (readerView.hasNext()) {
            info.addAction(new AccessibilityNodeInfoCompat.AccessibilityActionCompat(
                R.id.accessibility_action_next_page,
                readerView.getContext().getString(R.string.accessibility_action_next_page)
            ));
        }
    }

    private boolean performHostAction(int action) {
        // With no pages the action falls through to the default delegate handling.
        if (readerView.getPageCount() <= 0) {
            return false;
        }

        if (action == AccessibilityNodeInfoCompat.ACTION_SCROLL_FORWARD
            || action == R.id.accessibility_action_next_page) {
            if (readerView.moveBy(1)) {
                return true;
            }
            // Still returns true at either end, so the action counts as handled and the boundary
            // message is spoken.
            announce(R.string.accessibility_last_page);
            return true;
        }

        if (action == AccessibilityNodeInfoCompat.ACTION_SCROLL_BACKWARD
            || action == R.id.accessibility_action_prev_page) {
            if (readerView.moveBy(-1)) {
                return true;
            }
            announce(R.string.accessibility_first_page);
            return true;
        }

        return false;
    }

    /**
     * Only ever disables double-tap zoom; the value saved at construction is put back by destroy.
     */
    private void updateDoubleClickScale() {
        if (isAccessibilityActive()) {
            readerView.setEnableDoubleClickScale(false);
        }
    }

    private void announce(int resId) {
        if (!isAccessibilityActive()) {
            return;
        }
        readerView.announceForAccessibility(readerView.getContext().getString(resId));
    }

    /**
     * Each call replaces the queued page and restarts the 300 ms timer, so rapid moves across
     * pages 3, 4 and 5 announce only page 5.
     */
    private void schedulePageAnnounce(int pageIndex) {
        pendingPage = pageIndex;
        readerView.removeCallbacks(announceRunnable);
        readerView.postDelayed(announceRunnable, 300);
    }

    private void announcePendingPage() {
        // Clears the queue before speaking, so a later onEndScroll or the delayed runnable finds
        // pendingPage at -1 and stays quiet.
        int pageIndex = pendingPage;
        readerView.removeCallbacks(announceRunnable);
        pendingPage = -1;

        if (!isAccessibilityActive() || pageIndex < 0 || pageIndex == lastAnnouncedPage) {
            return;
        }

        lastAnnouncedPage = pageIndex;
        int pageCount = readerView.getPageCount();
        readerView.announceForAccessibility(
            readerView.getContext().getString(R.string.accessibility_reader_page_announce, pageIndex + 1, pageCount)
        );

        // The child is looked up by page index; only a CPDFPageView is told to update its
        // accessibility focus.
        if (readerView.getChild(pageIndex) instanceof CPDFPageView) {
            ((CPDFPageView) readerView.getChild(pageIndex)).notifyAccessibilityFocusChanged();
        }
    }

    /**
     * Content-changed and scrolled events go out at once, while page views rebuild their nodes on
     * a later pass of the view's message queue.
     */
    private void notifyLayoutChanged() {
        if (destroyed || readerView.isAccessibilityShuttingDown()) {
            return;
        }
        readerView.sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);
        readerView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_SCROLLED);
        readerView.post(() -> {
            // Rechecked because destroy may run between posting and execution.
            if (destroyed || readerView.isAccessibilityShuttingDown()) {
                return;
            }
            for (int i = 0; i < readerView.getChildCount(); i++) {
                if (readerView.getChildAt(i) instanceof CPDFPageView) {
                    ((CPDFPageView) readerView.getChildAt(i)).notifyAccessibilityNodesChanged();
                }
            }
        });
    }

    @Override
    public void onMoveToChild(int viewIndex) {
        // Both the layout notification and the announcement are skipped when no touch-exploration
        // service is active.
        if (!isAccessibilityActive()) {
            return;
        }
        notifyLayoutChanged();
        schedulePageAnnounce(viewIndex);
    }

    @Override
    public void onTapMainDocArea() {
    }

    @Override
    public void onEndScroll() {
        if (!isAccessibilityActive()) {
            return;
        }
        // Speaks the queued page right away instead of waiting out the 300 ms delay.
        announcePendingPage();
    }

    @Override
    public void onScrolling() {
    }

    @Override
    public void onRecordLastJumpPageNum(int pageNum) {
    }

    void announceZoom(float scale) {
        if (!isAccessibilityActive()) {
            return;
        }
        int percent = Math.round(scale * 100);
        readerView.announceForAccessibility(
            readerView.getContext().getString(R.string.accessibility_zoom_announce, percent)
        );
    }

    /**
     * Edges are inclusive in the reader view's coordinates, so a point on a shared border goes to
     * the first child in index order.
     */
    CPDFPageView findPageViewAt(float x, float y) {
        for (int i = 0; i < readerView.getChildCount(); i++) {
            if (readerView.getChildAt(i) instanceof CPDFPageView) {
                CPDFPageView pageView = (CPDFPageView) readerView.getChildAt(i);
                if (x >= pageView.getLeft() && x <= pageView.getRight()
                    && y >= pageView.getTop() && y <= pageView.getBottom()) {
                    return pageView;
                }
            }
        }
        return null;
    }

    /**
     * Clears destroyed so isAccessibilityActive can pass again, then applies the current
     * touch-exploration state without waiting for a listener callback.
     */
    void register() {
        destroyed = false;
        if (accessibilityManager == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // The touch-exploration listener API exists from KitKat; older versions only get the
            // one-time check below.
            touchExplorationListener = enabled -> updateDoubleClickScale();
            accessibilityManager.addTouchExplorationStateChangeListener(touchExplorationListener);
        }
        updateDoubleClickScale();
    }

    void unregister() {
        // Cancels any queued page announcement even when there is no accessibility manager.
        readerView.removeCallbacks(announceRunnable);
        pendingPage = -1;

        if (accessibilityManager == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && touchExplorationListener != null) {
            accessibilityManager.removeTouchExplorationStateChangeListener(touchExplorationListener);
            touchExplorationListener = null;
        }
    }

    void destroy() {
        destroyed = true;
        unregister();
        // Removes this controller from the reader's callbacks, restores the saved double-tap
        // setting, and returns accessibility to the platform defaults.
        readerView.callbacks.remove(this);
        readerView.setEnableDoubleClickScale(doubleClickScaleEnabled);
        ViewCompat.setAccessibilityDelegate(readerView, null);
        ViewCompat.setImportantForAccessibility(readerView, ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
    }

    /**
     * Requires touch exploration as well as enabled accessibility, so nothing is announced for
     * services that do not explore by touch.
     */
    boolean isAccessibilityActive() {
        return !destroyed
            && !readerView.isAccessibilityShuttingDown()
            && accessibilityManager != null
            && accessibilityManager.isEnabled()
            && accessibilityManager.isTouchExplorationEnabled();
    }
}
