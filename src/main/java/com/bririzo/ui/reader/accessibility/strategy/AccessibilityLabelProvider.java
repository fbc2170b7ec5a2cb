/*
 * Declares the strategy that supplies the label for a semantic node from a label context, plus an
 * optional state description.
 */
package com.bririzo.ui.reader.accessibility.strategy;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bririzo.ui.reader.accessibility.AccessibilityLabelContext;
import com.bririzo.ui.reader.accessibility.AccessibilitySemanticNode;

public interface AccessibilityLabelProvider {

    @Nullable
    CharSequence getLabel(@NonNull AccessibilitySemanticNode node,
            @NonNull AccessibilityLabelContext labelContext);

    default @Nullable CharSequence getStateDescription(@NonNull AccessibilitySemanticNode node,
            @NonNull AccessibilityLabelContext labelContext) {
        // Providers with no state to report can rely on this default, which always gives null.
        return null;
    }
}
