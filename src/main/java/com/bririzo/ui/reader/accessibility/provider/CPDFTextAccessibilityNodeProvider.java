/*
 * Adapts an injected CPDFTextAccessibilityNodeSource to the provider interface, gated by the
 * config's expose-text flag. Only the context is passed on, not the page view.
 */
package com.bririzo.ui.reader.accessibility.provider;

import com.bririzo.ui.reader.CPDFPageView;
import com.bririzo.ui.reader.accessibility.AccessibilityBuildContext;
import com.bririzo.ui.reader.accessibility.AccessibilitySemanticNode;

import java.util.Collections;
import java.util.List;

public final class CPDFTextAccessibilityNodeProvider implements IAccessibilityNodeProvider {

    /**
     * May be null, in which case buildNodes returns an empty list.
     */
    private final CPDFTextAccessibilityNodeSource textAccessibilityNodeSource;

    public CPDFTextAccessibilityNodeProvider(CPDFTextAccessibilityNodeSource textAccessibilityNodeSource) {
        this.textAccessibilityNodeSource = textAccessibilityNodeSource;
    }

    @Override
    public boolean isEnabled(AccessibilityBuildContext context) {
        return context != null && context.getConfig() != null && context.getConfig().isExposeText();
    }

    @Override
    public List<AccessibilitySemanticNode> buildNodes(
            CPDFPageView pageView,
            AccessibilityBuildContext context
    ) {
        if (textAccessibilityNodeSource == null) {
            return Collections.emptyList();
        }
        List<AccessibilitySemanticNode> nodes = textAccessibilityNodeSource.buildSemanticTextNodes(context);
        // A null result from the source becomes an empty list, so callers get a list.
        return nodes == null ? Collections.emptyList() : nodes;
    }
}
