package com.bririzo.ui.reader.accessibility;

import androidx.annotation.NonNull;

import com.bririzo.ui.reader.CPDFPageView;

/**
 * Context exposed to action handlers.
 */
public final class AccessibilityActionContext extends AccessibilityLabelContext {

    /**
     * Creates a new action context.
     *
     * @param pageView owning page view
     * @param buildContext immutable build snapshot
     */
    public AccessibilityActionContext(@NonNull CPDFPageView pageView,
                                      @NonNull AccessibilityBuildContext buildContext) {
        // Adds no state of its own, so action handlers see the same page view and snapshot that
        // label providers see.
        super(pageView, buildContext);
    }
}
