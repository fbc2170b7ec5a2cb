/*
 * Declares the strategy that carries out an accessibility action on a semantic node, given the
 * action, an optional argument bundle and a shared action context, and reports the outcome as a
 * boolean.
 */
package com.bririzo.ui.reader.accessibility.strategy;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bririzo.ui.reader.accessibility.AccessibilityActionContext;
import com.bririzo.ui.reader.accessibility.AccessibilityNodeAction;
import com.bririzo.ui.reader.accessibility.AccessibilitySemanticNode;

public interface AccessibilityActionHandler {

    boolean performAction(@NonNull AccessibilitySemanticNode node,
            @NonNull AccessibilityNodeAction action,
            @Nullable Bundle args,
            @NonNull AccessibilityActionContext actionContext);
}
