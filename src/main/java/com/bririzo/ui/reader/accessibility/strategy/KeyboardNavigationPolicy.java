/*
 * Declares how keyboard focus steps to the next or previous node in an already ordered list, and
 * supplies a shared default. The default finds the focused node in the list by page index and node
 * id, moves one place in the asked direction, and stops at either end rather than wrapping.
 */
package com.bririzo.ui.reader.accessibility.strategy;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bririzo.ui.reader.accessibility.AccessibilitySemanticNode;

import java.util.List;

public interface KeyboardNavigationPolicy {

    @Nullable
    AccessibilitySemanticNode next(@Nullable List<AccessibilitySemanticNode> orderedNodes,
            @Nullable AccessibilitySemanticNode focusedNode);

    @Nullable
    AccessibilitySemanticNode previous(@Nullable List<AccessibilitySemanticNode> orderedNodes,
            @Nullable AccessibilitySemanticNode focusedNode);

    @NonNull
    static KeyboardNavigationPolicy defaultPolicy() {
        // Every call returns the one instance held privately by DefaultPolicyHolder.
        return DefaultPolicyHolder.INSTANCE;
    }

    final class DefaultPolicyHolder {
        private static final KeyboardNavigationPolicy INSTANCE = new KeyboardNavigationPolicy() {
            @Override
            public @Nullable AccessibilitySemanticNode next(@Nullable List<AccessibilitySemanticNode> orderedNodes,
                    @Nullable AccessibilitySemanticNode focusedNode) {
                return move(orderedNodes, focusedNode, 1);
            }

            @Override
            public @Nullable AccessibilitySemanticNode previous(@Nullable List<AccessibilitySemanticNode> orderedNodes,
                    @Nullable AccessibilitySemanticNode focusedNode) {
                return move(orderedNodes, focusedNode, -1);
            }

            private @Nullable AccessibilitySemanticNode move(@Nullable List<AccessibilitySemanticNode> orderedNodes,
                    @Nullable AccessibilitySemanticNode focusedNode, int direction) {
                if (orderedNodes == null || orderedNodes.isEmpty()) {
                    return null;
                }
                int index = indexOf(orderedNodes, focusedNode);
                // When nothing is focused or the focused node is not in the list, next starts at
                // the first node and previous at the last.
                if (index < 0) {
                    return direction > 0 ? orderedNodes.get(0) : orderedNodes.get(orderedNodes.size() - 1);
                }
                int targetIndex = index + direction;
                // There is no wrap: next from the last node or previous from the first returns
                // null.
                if (targetIndex < 0 || targetIndex >= orderedNodes.size()) {
                    return null;
                }
                return orderedNodes.get(targetIndex);
            }

            private int indexOf(@NonNull List<AccessibilitySemanticNode> orderedNodes,
                    @Nullable AccessibilitySemanticNode target) {
                if (target == null) {
                    return -1;
                }
                for (int i = 0; i < orderedNodes.size(); i++) {
                    AccessibilitySemanticNode node = orderedNodes.get(i);
                    if (node == null) {
                        continue;
                    }
                    // Nodes match by page index and node id rather than by reference, so an equal
                    // node from a rebuilt list is still found; two null ids count as equal.
                    if (node.getPageIndex() == target.getPageIndex()
                            && equals(node.getNodeId(), target.getNodeId())) {
                        return i;
                    }
                }
                return -1;
            }

            private boolean equals(@Nullable String left, @Nullable String right) {
                return left == null ? right == null : left.equals(right);
            }
        };

        private DefaultPolicyHolder() {
        }
    }
}
