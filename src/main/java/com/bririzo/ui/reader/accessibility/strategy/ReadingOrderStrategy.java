/*
 * Declares how a list of semantic nodes is put into reading order, returning a non-null list even
 * for null input.
 */
package com.bririzo.ui.reader.accessibility.strategy;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bririzo.ui.reader.accessibility.AccessibilitySemanticNode;

import java.util.List;

public interface ReadingOrderStrategy {

    @NonNull
    List<AccessibilitySemanticNode> sort(@Nullable List<AccessibilitySemanticNode> source);
}
