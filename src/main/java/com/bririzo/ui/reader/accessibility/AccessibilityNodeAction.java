package com.bririzo.ui.reader.accessibility;

/**
 * Semantic-node action types.
 */
public enum AccessibilityNodeAction {

    /**
     * Focus the target semantic node.
     */
    FOCUS,

    /**
     * Activate the target semantic node.
     */
    ACTIVATE,

    /**
     * Open the node details.
     */
    OPEN_DETAILS,

    /**
     * Edit the node value.
     */
    EDIT_VALUE,

    /**
     * Toggle the node state.
     */
    TOGGLE,

    /**
     * Open the signature-related action target.
     */
    OPEN_SIGNATURE
}
