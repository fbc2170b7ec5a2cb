/*
 * Switches accessibility on or off for one page view, depending on the parent reader view's
 * settings. When it is on, the view gets the PageAccessibilityProvider delegate. It builds the
 * node providers that feed the coordinator and only answers node queries when the page is ready.
 * activate and deactivate flip the active flag, which gates readiness and refresh.
 * refreshAccessibility pushes the current config, clears cached nodes, replaces the providers and
 * notifies the delegate that content changed.
 */
package com.bririzo.ui.reader;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import com.bririzo.ui.R;
import com.bririzo.ui.reader.accessibility.AccessibilitySemanticNode;
import com.bririzo.ui.reader.accessibility.CPDFAccessibilityConfig;
import com.bririzo.ui.reader.accessibility.CPDFPageAccessibilityCoordinator;
import com.bririzo.ui.reader.accessibility.provider.CPDFAnnotationAccessibilityNodeProvider;
import com.bririzo.ui.reader.accessibility.provider.CPDFFormFieldAccessibilityNodeProvider;
import com.bririzo.ui.reader.accessibility.provider.CPDFLinkAccessibilityNodeProvider;
import com.bririzo.ui.reader.accessibility.provider.CPDFSignatureAccessibilityNodeProvider;
import com.bririzo.ui.reader.accessibility.provider.CPDFTextAccessibilityNodeProvider;
import com.bririzo.ui.reader.accessibility.strategy.DefaultLineReadingOrderStrategy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class PageAccessibilityManager {

    /**
     * Static, so every page manager shares one reading-order strategy.
     */
    private static final DefaultLineReadingOrderStrategy readingOrderStrategy = new DefaultLineReadingOrderStrategy();

    private final CPDFPageView pageView;
    private final PageAccessibilityProvider nodeHelper;
    private final CPDFPageAccessibilityCoordinator coordinator;
    private boolean active;
    /**
     * True while the delegate is installed, which makes enableAccessibility a no-op when called
     * again.
     */
    private boolean accessibilityEnabled;

    PageAccessibilityManager(CPDFPageView pageView) {
        this.pageView = pageView;
        // nodeHelper must exist before the coordinator, because createNodeProviders hands it to
        // the text provider. The manager starts inactive, so node queries return empty lists until
        // activate is called.
        this.nodeHelper = new PageAccessibilityProvider(pageView, this);
        this.coordinator = new CPDFPageAccessibilityCoordinator(pageView, getAccessibilityConfig(), createNodeProviders(), readingOrderStrategy);
        updateAccessibilityState();
    }

    /**
     * Builds a new list on each call, so refreshAccessibility hands the coordinator fresh
     * providers. Each built-in provider follows its expose flag, and the config's own providers
     * come last.
     */
    private List createNodeProviders() {
        List providers = new ArrayList<>();
        providers.add(new CPDFTextAccessibilityNodeProvider(nodeHelper));
        providers.add(new CPDFLinkAccessibilityNodeProvider());
        providers.add(new CPDFAnnotationAccessibilityNodeProvider());
        providers.add(new CPDFFormFieldAccessibilityNodeProvider());
        providers.add(new CPDFSignatureAccessibilityNodeProvider());
        providers.addAll(getAccessibilityConfig().getNodeProviders());
        return providers;
    }

    private void enableAccessibility() {
        if (accessibilityEnabled) {
            return;
        }
        this.pageView.setFocusable(true);
        ViewCompat.setImportantForAccessibility((View) this.pageView, ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_YES);
        ViewCompat.setAccessibilityDelegate((View) this.pageView, this.nodeHelper);
        accessibilityEnabled = true;
    }

    /**
     * Not guarded by the flag, so it always resets the delegate, importance and focusability.
     */
    private void disableAccessibility() {
        ViewCompat.setAccessibilityDelegate((View) this.pageView, null);
        ViewCompat.setImportantForAccessibility((View) this.pageView, ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO);
        this.pageView.setFocusable(false);
        accessibilityEnabled = false;
    }

    /**
     * Returns false when the manager is inactive or detached, or when the reader is missing,
     * shutting down or inactive. It also returns false when the document is absent or invalid, the
     * page index is out of range, the view has zero size, or the page size is null or empty.
     */
    private boolean isPageReady() {
        if (!active || !ViewCompat.isAttachedToWindow((View) this.pageView)) {
            return false;
        }
        CPDFReaderView readerView = this.getReaderView();
        if (readerView == null || readerView.isAccessibilityShuttingDown() || !readerView.isAccessibilityActive() || readerView.getPDFDocument() == null || !readerView.getPDFDocument().isValid()) {
            return false;
        }
        CPDFPageView pageView = this.pageView;
        int pageIndex = pageView.getPageNum();
        if (pageIndex < 0 || pageIndex >= readerView.getPageCount() || pageView.getWidth() <= 0 || pageView.getHeight() <= 0) {
            return false;
        }
        RectF pageSize = readerView.getPageSize(pageIndex);
        return pageSize != null && !pageSize.isEmpty();
    }

    void updateAccessibilityState() {
        CPDFReaderView readerView = this.getReaderView();
        if (readerView != null && readerView.isEnableAccessibility() && !readerView.isAccessibilityShuttingDown()) {
            this.enableAccessibility();
        } else {
            this.disableAccessibility();
        }
    }

    /**
     * active is set before updateAccessibilityState. The current config is then pushed, and cached
     * nodes are dropped so they get rebuilt.
     */
    void activate() {
        this.active = true;
        this.updateAccessibilityState();
        this.coordinator.setConfig(this.getAccessibilityConfig());
        this.nodeHelper.clearCache();
    }

    /**
     * Clears nodes and the cache but leaves the delegate installed. destroy also removes the
     * delegate.
     */
    void deactivate() {
        active = false;
        coordinator.clearVisibleNodes();
        nodeHelper.clearCache();
    }

    void destroy() {
        deactivate();
        disableAccessibility();
    }

    void onPageChanged() {
        refreshAccessibility();
    }

    /**
     * The config and cache are reset even when the manager is inactive or detached. Only the
     * provider refresh and notification are skipped in that case.
     */
    void refreshAccessibility() {
        coordinator.setConfig(this.getAccessibilityConfig());
        nodeHelper.clearCache();
        if (!active || !ViewCompat.isAttachedToWindow((View) this.pageView)) {
            return;
        }
        CPDFReaderView readerView = this.getReaderView();
        if (readerView == null || readerView.isAccessibilityShuttingDown() || !readerView.isAccessibilityActive()) {
            // With the reader not active, the visible nodes are dropped and the providers are kept
            // as they are.
            coordinator.clearVisibleNodes();
            nodeHelper.getSnapshots();
            return;
        }
        this.updateAccessibilityState();
        // A fresh provider list is built on each refresh, so any change to the config's providers
        // is picked up.
        coordinator.setProviders(this.createNodeProviders());
        // The content-change notice is only sent while the delegate is installed.
        if (this.accessibilityEnabled) {
            nodeHelper.notifyContentChanged();
        }
    }

    void requestAccessibilityFocus() {
        // Refreshing first means focus is requested on up-to-date nodes.
        refreshAccessibility();
        this.pageView.requestFocus();
        ViewCompat.performAccessibilityAction((View) this.pageView, AccessibilityNodeInfoCompat.ACTION_ACCESSIBILITY_FOCUS, null);
    }

    boolean dispatchHoverEvent(MotionEvent event) {
        return nodeHelper.dispatchHoverEvent(event);
    }

    List<PageAccessibilityProvider.NodeSnapshot> getProviderNodes() {
        if (!isPageReady()) {
            return Collections.emptyList();
        }
        return nodeHelper.getSnapshots();
    }

    List<AccessibilitySemanticNode> getVisibleNodes() {
        return this.collectVisibleNodes(false);
    }

    /**
     * forceRefresh invalidates the coordinator's cached nodes before reading them. The result is a
     * new list with null entries removed. getCoordinatorVisibleNodes, by contrast, returns the
     * coordinator's list directly.
     */
    List<AccessibilitySemanticNode> collectVisibleNodes(boolean forceRefresh) {
        if (!isPageReady()) {
            return Collections.emptyList();
        }
        if (forceRefresh) {
            coordinator.invalidateVisibleNodes();
        }
        List<AccessibilitySemanticNode> visibleNodes = coordinator.getVisibleNodes();
        List<AccessibilitySemanticNode> visibleNodeCopy = new ArrayList<>();
        for (AccessibilitySemanticNode node : visibleNodes) {
            if (node != null) {
                visibleNodeCopy.add(node);
            }
        }
        return visibleNodeCopy;
    }

    List<AccessibilitySemanticNode> getCoordinatorVisibleNodes() {
        if (!isPageReady()) {
            return Collections.emptyList();
        }
        return coordinator.getVisibleNodes();
    }

    boolean performNodeAction(AccessibilitySemanticNode node, int action, Bundle extras) {
        return coordinator.performPlatformAction(node, action, extras);
    }

    CPDFAccessibilityConfig getAccessibilityConfig() {
        CPDFReaderView readerView = this.getReaderView();
        // Falls back to the default config when the parent is not a CPDFReaderView.
        return readerView == null ? CPDFAccessibilityConfig.defaultConfig() : readerView.getAccessibilityConfig();
    }

    void populateNodeInfo(AccessibilityNodeInfoCompat nodeInfo) {
        ReaderView parentView;
        parentView = getReaderView();
        int pageIndex = this.pageView.getPageNum();
        // Example: page index 2 of 10 gives label 3 and total 10. With no reader the count is 0,
        // and max makes the total 3, so the label never exceeds the total.
        int pageCount = parentView != null ? parentView.getPageCount() : 0;
        int pageLabel = pageIndex + 1;
        int totalPages = Math.max(pageCount, pageLabel);
        // The current page gets its own label string and is marked selected.
        boolean currentPage = parentView != null && pageIndex == parentView.getPageNum();
        Context context = ((View) this.pageView).getContext();
        int labelId = currentPage ? R.string.accessibility_current_page_label : R.string.accessibility_page_label;
        nodeInfo.setContentDescription(context.getString(labelId, pageLabel, totalPages));
        nodeInfo.setClassName(View.class.getName());
        nodeInfo.setFocusable(true);
        nodeInfo.setClickable(false);
        nodeInfo.setSelected(currentPage);
        Rect visibleRect = new Rect();
        boolean visibleToUser = ((View) this.pageView).getGlobalVisibleRect(visibleRect);
        nodeInfo.setVisibleToUser(visibleToUser);
        // Screen bounds are only set when part of the view is visible, while the bounds in parent
        // always cover the whole view.
        if (visibleToUser) {
            nodeInfo.setBoundsInScreen(visibleRect);
        }
        nodeInfo.setBoundsInParent(new Rect(0, 0, ((View) this.pageView).getWidth(), ((View) this.pageView).getHeight()));
    }

    CPDFReaderView getReaderView() {
        // Returns null for a parent of any other ReaderView type, and callers treat that as "no
        // reader".
        final ReaderView parentView = this.pageView.getParentView();
        if (parentView instanceof CPDFReaderView) {
            return (CPDFReaderView) parentView;
        }
        return null;
    }
}
