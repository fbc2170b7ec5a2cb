package com.bririzo.ui.reader.accessibility;

/**
 * Shared semantic-node roles for generic accessibility exposure.
 */
public enum AccessibilityNodeRole {

    /**
     * Text semantics.
     */
    TEXT,

    /**
     * Link semantics.
     */
    LINK,

    /**
     * Annotation semantics.
     */
    ANNOTATION,

    /**
     * Form-field semantics.
     */
    FORM_FIELD,

    /**
     * Signature-related semantics.
     */
    SIGNATURE,

    /**
     * Image semantics.
     */
    IMAGE
}
