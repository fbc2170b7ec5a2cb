package com.bririzo.ui.reader.accessibility.provider;

import com.bririzo.ui.reader.CPDFPageView;
import com.bririzo.ui.reader.accessibility.AccessibilityBuildContext;
import com.bririzo.ui.reader.accessibility.AccessibilitySemanticNode;

import java.util.List;

/**
 * Contract for gathering accessibility nodes for a page from independent providers.
 */
@FunctionalInterface
public interface IAccessibilityNodeProvider {

    /**
     * Returns whether this provider should participate in tree construction for the current configuration.
     * Providers are enabled by default.
     */
    default boolean isEnabled(AccessibilityBuildContext context) {
        // The built-in providers override this to follow their expose flag in the config.
        return true;
    }

    /**
     * Build semantic nodes for one rendered page view.
     */
    List<AccessibilitySemanticNode> buildNodes(
            CPDFPageView pageView,
            AccessibilityBuildContext context
    );
}
