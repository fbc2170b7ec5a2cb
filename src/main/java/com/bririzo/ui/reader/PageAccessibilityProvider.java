package com.bririzo.ui.reader;

import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityEvent;
import android.widget.TextView;

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.customview.widget.ExploreByTouchHelper;

import com.bririzo.core.document.CPDFDocument;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.core.page.CPDFTextPage;
import com.bririzo.core.page.CPDFTextSelection;
import com.bririzo.ui.reader.accessibility.AccessibilityBuildContext;
import com.bririzo.ui.reader.accessibility.AccessibilityNodeAction;
import com.bririzo.ui.reader.accessibility.AccessibilityNodeActionMapper;
import com.bririzo.ui.reader.accessibility.AccessibilityNodeRole;
import com.bririzo.ui.reader.accessibility.AccessibilityNodeSupport;
import com.bririzo.ui.reader.accessibility.AccessibilitySemanticNode;
import com.bririzo.ui.reader.accessibility.provider.CPDFTextAccessibilityNodeSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class PageAccessibilityProvider extends ExploreByTouchHelper implements CPDFTextAccessibilityNodeSource {

    private final CPDFPageView pageView;
    private final PageAccessibilityManager pageHelper;
    private final ArrayList<VirtualViewNode> nodes = new ArrayList<>();
    private int cachedPageNum = -1;
    private int cachedPageWidth = -1;
    private int cachedPageHeight = -1;
    private int nodeCounter = 1;

    PageAccessibilityProvider(CPDFPageView pageView, PageAccessibilityManager pageHelper) {
        super(pageView);
        this.pageView = pageView;
        this.pageHelper = pageHelper;
    }

    private void rebuildNodes() {
        ArrayList<VirtualViewNode> builtNodes = collectSemanticNodes(true);
        for (VirtualViewNode node : builtNodes) {
            node.virtualViewId = nodeCounter++;
        }
        nodes.clear();
        nodes.addAll(builtNodes);
        RectF pageSize = null;
        if (pageHelper.getReaderView() != null) {
            pageSize = pageHelper.getReaderView().getPageSize(pageView.getPageNum());
        }
        cachedPageNum = pageView.getPageNum();
        cachedPageWidth = pageSize == null ? -1 : Math.round(pageSize.width());
        cachedPageHeight = pageSize == null ? -1 : Math.round(pageSize.height());
    }

    private void refreshIfNeeded() {
        ReaderView readerView = pageHelper.getReaderView();
        if (readerView == null) {
            return;
        }
        RectF pageSize = readerView.getPageSize(pageView.getPageNum());
        int currentPageWidth = pageSize == null ? -1 : Math.round(pageSize.width());
        int currentPageHeight = pageSize == null ? -1 : Math.round(pageSize.height());
        if (nodes.isEmpty()
            || cachedPageNum != pageView.getPageNum()
            || cachedPageWidth != currentPageWidth
            || cachedPageHeight != currentPageHeight) {
            rebuildNodes();
        }
    }

    private ArrayList<VirtualViewNode> collectSemanticNodes(boolean refreshSemanticNodes) {
        ArrayList<VirtualViewNode> builtNodes = new ArrayList<>();
        for (AccessibilitySemanticNode semanticNode : pageHelper.collectVisibleNodes(refreshSemanticNodes)) {
            if (semanticNode == null) {
                continue;
            }
            Rect bounds = new Rect();
            semanticNode.getBoundsInPageView().roundOut(bounds);
            if (bounds.isEmpty()) {
                continue;
            }
            CharSequence announcement = AccessibilityNodeSupport.composeAnnouncement(semanticNode);
            if (announcement == null || announcement.length() == 0) {
                continue;
            }
            builtNodes.add(new VirtualViewNode(bounds, announcement, semanticNode));
        }
        return builtNodes;
    }

    private ArrayList<TextLine> collectTextLines(AccessibilityBuildContext context) {
        ArrayList<TextLine> result = new ArrayList<>();
        if (context == null || context.getReaderView() == null) {
            return result;
        }
        CPDFDocument document = context.getDocument();
        CPDFPage page = context.getPage();
        if (document == null || page == null || !page.isValid()) {
            return result;
        }
        RectF rectInPage = context.getPageRectInPage();
        RectF pagePdfSize = context.getPageDisplaySize();
        if (rectInPage == null || rectInPage.isEmpty() || pagePdfSize == null || pagePdfSize.isEmpty()) {
            return result;
        }
        boolean recreateTextPage = context.shouldRecreateTextPage();
        CPDFTextPage textPage = page.getTextPage(recreateTextPage);
        if (textPage == null || !textPage.isValid()) {
            return result;
        }
        CPDFTextSelection[] lineSelections = textPage.getSelectionsByLineForRect(rectInPage);
        if (lineSelections == null) {
            return result;
        }
        for (CPDFTextSelection lineSelection : lineSelections) {
            if (lineSelection == null || !lineSelection.isValid() || lineSelection.getTextRange() == null) {
                continue;
            }
            CharSequence text = normalizeText(textPage.getText(lineSelection.getTextRange()));
            if (TextUtils.isEmpty(text)) {
                continue;
            }
            Rect bounds = toScreenRect(page, context, lineSelection.getRectF());
            if (bounds.isEmpty()) {
                continue;
            }
            result.add(new TextLine(bounds, text, lineSelection));
        }
        return result;
    }

    private CharSequence normalizeText(String text) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        String normalized = text
            .replace('\u0000', ' ')
            .replace('\n', ' ')
            .replace('\r', ' ')
            .trim()
            .replaceAll("\\s+", " ");
        return TextUtils.isEmpty(normalized) ? null : normalized;
    }

    private Rect toScreenRect(CPDFPage page, AccessibilityBuildContext context, RectF rectF) {
        context.getReaderView();
        RectF pagePdfSize = context.getPageDisplaySize();
        RectF screenRect = new RectF(rectF);
        screenRect = page.convertRectFromPage(context.isCropMode(), pagePdfSize.width(), pagePdfSize.height(), screenRect);
        int left = Math.round(Math.min(screenRect.left, screenRect.right));
        int top = Math.round(Math.min(screenRect.top, screenRect.bottom));
        int right = Math.round(Math.max(screenRect.left, screenRect.right));
        int bottom = Math.round(Math.max(screenRect.top, screenRect.bottom));
        Rect result = new Rect(left, top, right, bottom);
        Rect host = new Rect(0, 0, context.getHostWidth(), context.getHostHeight());
        if (!result.intersect(host)) {
            return new Rect();
        }
        return result;
    }

    private VirtualViewNode findNodeById(int virtualViewId) {
        for (VirtualViewNode node : nodes) {
            if (node.virtualViewId == virtualViewId) {
                return node;
            }
        }
        return null;
    }

    void notifyContentChanged() {
        clearCache();
        pageView.sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);
    }

    void clearCache() {
        nodes.clear();
        cachedPageNum = -1;
        cachedPageWidth = -1;
        cachedPageHeight = -1;
        invalidateRoot();
    }

    void invalidateNodes() {
        clearCache();
    }


    static final class NodeSnapshot {
        final int pageIndex;
        final int itemIndex;
        final Rect bounds;
        final CharSequence text;
        final String semanticNodeId;
        final CharSequence stateDescription;

        NodeSnapshot(int pageIndex, int itemIndex, Rect bounds, CharSequence text, String semanticNodeId, CharSequence stateDescription) {
            this.pageIndex = pageIndex;
            this.itemIndex = itemIndex;
            this.bounds = bounds;
            this.text = text;
            this.semanticNodeId = semanticNodeId;
            this.stateDescription = stateDescription;
        }
    }

    List<NodeSnapshot> getSnapshots() {
        refreshIfNeeded();
        ArrayList<NodeSnapshot> snapshots = new ArrayList<>();
        for (int i = 0; i < nodes.size(); i++) {
            VirtualViewNode node = nodes.get(i);
            snapshots.add(
                new NodeSnapshot(
                    pageView.getPageNum(),
                    i,
                    new Rect(node.bounds),
                    node.text,
                    node.semanticNode == null ? null : node.semanticNode.getNodeId(),
                    node.semanticNode == null ? null : node.semanticNode.getStateDescription()
                )
            );
        }
        return snapshots;
    }

    @Override
    protected int getVirtualViewAt(float x, float y) {
        refreshIfNeeded();
        int px = Math.round(x);
        int py = Math.round(y);
        for (VirtualViewNode node : nodes) {
            if (node.bounds.contains(px, py)) {
                return node.virtualViewId;
            }
        }
        return ExploreByTouchHelper.INVALID_ID;
    }

    @Override
    protected void getVisibleVirtualViews(List<Integer> virtualViewIds) {
        refreshIfNeeded();
        for (VirtualViewNode node : nodes) {
            virtualViewIds.add(node.virtualViewId);
        }
    }

    @Override
    protected void onPopulateNodeForVirtualView(int virtualViewId, AccessibilityNodeInfoCompat node) {
        VirtualViewNode target = findNodeById(virtualViewId);
        if (target == null) {
            node.setBoundsInParent(new Rect());
            node.setContentDescription("");
            return;
        }

        node.setBoundsInParent(target.bounds);
        node.setContentDescription(target.text);

        node.setClassName(TextView.class.getName());
        node.setEnabled(true);
        if (target.semanticNode != null && target.semanticNode.getStateDescription() != null) {
            node.setStateDescription(target.semanticNode.getStateDescription());
        }
        boolean hasClickAction = false;
        boolean hasNonFocusActions = false;
        if (target.semanticNode == null) {
            return;
        }

        for (AccessibilityNodeAction action : target.semanticNode.getActions()) {
            if (action == AccessibilityNodeAction.FOCUS) {
                continue;
            }
            hasNonFocusActions = true;
            Integer platformAction = AccessibilityNodeActionMapper.toPlatformAction(action);
            if (platformAction != null) {
                node.addAction(platformAction);
                if (platformAction == AccessibilityNodeInfoCompat.ACTION_CLICK) {
                    hasClickAction = true;
                }
            }
        }
        // Nodes with other actions are always made clickable
        if (hasNonFocusActions && !hasClickAction) {
            node.addAction(AccessibilityNodeInfoCompat.ACTION_CLICK);
        }

    }

    @Override
    protected boolean onPerformActionForVirtualView(int virtualViewId, int action, Bundle arguments) {
        VirtualViewNode target = findNodeById(virtualViewId);
        if (target != null && target.semanticNode != null) {
            return pageHelper.performNodeAction(target.semanticNode, action, arguments);
        }
        return false;
    }

    @Override
    protected void onPopulateNodeForHost(AccessibilityNodeInfoCompat node) {
        refreshIfNeeded();
        pageHelper.populateNodeInfo(node);
    }

    @Override
    public List<AccessibilitySemanticNode> buildSemanticTextNodes(AccessibilityBuildContext context) {
        ArrayList<AccessibilitySemanticNode> result = new ArrayList<>();
        ArrayList<TextLine> lines = collectTextLines(context);
        for (int i = 0; i < lines.size(); i++) {
            result.add(lines.get(i).toSemanticNode(pageView.getPageNum(), i));
        }
        return result;
    }

    private static final class VirtualViewNode {
        private final Rect bounds;
        private final CharSequence text;
        private final AccessibilitySemanticNode semanticNode;
        private int virtualViewId;

        private VirtualViewNode(Rect bounds, CharSequence text, AccessibilitySemanticNode semanticNode) {
            this.bounds = bounds;
            this.text = text;
            this.semanticNode = semanticNode;
        }
    }

    private static final class TextLine {
        private final Rect bounds;
        private final CharSequence text;
        private final CPDFTextSelection selection;

        private TextLine(Rect bounds, CharSequence text, CPDFTextSelection selection) {
            this.bounds = bounds;
            this.text = text;
            this.selection = selection;
        }

        private AccessibilitySemanticNode toSemanticNode(int pageIndex, int itemIndex) {
            return new AccessibilitySemanticNode(
                "text-" + pageIndex + "-" + itemIndex,
                pageIndex,
                AccessibilityNodeRole.TEXT,
                bounds,
                text,
                null,
                Collections.<AccessibilityNodeAction>singletonList(AccessibilityNodeAction.FOCUS)
            );
        }
    }
}
