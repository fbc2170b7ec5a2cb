/*
 * Callback that produces the text nodes for one build context, used by
 * CPDFTextAccessibilityNodeProvider.
 */
package com.bririzo.ui.reader.accessibility.provider;

import com.bririzo.ui.reader.accessibility.AccessibilityBuildContext;
import com.bririzo.ui.reader.accessibility.AccessibilitySemanticNode;

import java.util.List;

public interface CPDFTextAccessibilityNodeSource {
    List<AccessibilitySemanticNode> buildSemanticTextNodes(AccessibilityBuildContext context);
}
