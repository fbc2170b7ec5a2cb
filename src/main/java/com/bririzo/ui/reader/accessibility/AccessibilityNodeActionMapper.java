package com.bririzo.ui.reader.accessibility;

import androidx.annotation.Nullable;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

/**
 * Maps semantic node actions to Android platform actions.
 */
public final class AccessibilityNodeActionMapper {

    private AccessibilityNodeActionMapper() {
    }

    /**
     * Maps a platform action id to a semantic node action.
     */
    @Nullable
    public static AccessibilityNodeAction fromPlatformAction(int action) {
        // Only focus and click map to semantic actions. Any other platform action id yields null.
        if (action == AccessibilityNodeInfoCompat.ACTION_ACCESSIBILITY_FOCUS) {
            return AccessibilityNodeAction.FOCUS;
        }
        if (action == AccessibilityNodeInfoCompat.ACTION_CLICK) {
            return AccessibilityNodeAction.ACTIVATE;
        }
        return null;
    }

    /**
     * Returns the mapped platform action id for the requested semantic action.
     */
    @Nullable
    public static Integer toPlatformAction(@Nullable AccessibilityNodeAction action) {
        if (action == null) {
            return null;
        }
        // Only ACTIVATE has a platform action id. Null means the semantic action has no platform
        // counterpart here, including FOCUS.
        switch (action) {
            case ACTIVATE:
                return AccessibilityNodeInfoCompat.ACTION_CLICK;
            case FOCUS:
            case OPEN_DETAILS:
            case EDIT_VALUE:
            case TOGGLE:
            case OPEN_SIGNATURE:
            default:
                return null;
        }
    }
}
