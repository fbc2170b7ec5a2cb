/*
 * Orders semantic nodes for reading as lines of text, top to bottom by row and then left to right
 * within each row. It sorts the nodes by position, groups those whose tops lie within a pixel
 * tolerance of a row's first top into one row, then sorts again by row index and left edge.
 */
package com.bririzo.ui.reader.accessibility.strategy;

import android.graphics.RectF;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bririzo.ui.reader.accessibility.AccessibilitySemanticNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class DefaultLineReadingOrderStrategy implements ReadingOrderStrategy {

    /**
     * Tops within eight pixels of a row's first node count as the same row.
     */
    private static final float DEFAULT_ROW_TOLERANCE_PX = 8f;
    private final float rowTolerancePx;

    public DefaultLineReadingOrderStrategy() {
        this(DEFAULT_ROW_TOLERANCE_PX);
    }

    DefaultLineReadingOrderStrategy(float rowTolerancePx) {
        // A negative tolerance is clamped to zero, so only equal tops then share a row.
        this.rowTolerancePx = Math.max(0f, rowTolerancePx);
    }

    @Override
    public @NonNull List<AccessibilitySemanticNode> sort(@Nullable List<AccessibilitySemanticNode> source) {
        if (source == null || source.isEmpty()) {
            return Collections.emptyList();
        }
        // Null nodes are dropped, so the result can be shorter than the input; each kept node's
        // bounds are read once into its entry.
        ArrayList<SortEntry> entries = new ArrayList<>();
        for (AccessibilitySemanticNode node : source) {
            if (node != null) {
                entries.add(new SortEntry(node));
            }
        }
        // This first sort, by top and then left, bottom and right, gives the order assignRows
        // relies on.
        Collections.sort(entries, (left, right) -> {
            int result = Float.compare(left.bounds.top, right.bounds.top);
            if (result != 0) {
                return result;
            }
            result = Float.compare(left.bounds.left, right.bounds.left);
            if (result != 0) {
                return result;
            }
            result = Float.compare(left.bounds.bottom, right.bounds.bottom);
            if (result != 0) {
                return result;
            }
            return Float.compare(left.bounds.right, right.bounds.right);
        });
        assignRows(entries);
        // The final order is row first, then left edge; the remaining keys break ties so nodes
        // with equal left edges in one row keep a fixed order.
        Collections.sort(entries, (left, right) -> {
            int result = Integer.compare(left.rowIndex, right.rowIndex);
            if (result != 0) {
                return result;
            }
            result = Float.compare(left.bounds.left, right.bounds.left);
            if (result != 0) {
                return result;
            }
            result = Float.compare(left.bounds.top, right.bounds.top);
            if (result != 0) {
                return result;
            }
            result = Float.compare(left.bounds.bottom, right.bounds.bottom);
            if (result != 0) {
                return result;
            }
            return Float.compare(left.bounds.right, right.bounds.right);
        });
        ArrayList<AccessibilitySemanticNode> result = new ArrayList<>(entries.size());
        for (SortEntry entry : entries) {
            result.add(entry.node);
        }
        return result;
    }

    // Entries must already be sorted by top; a new row starts when the top moves past the tolerance.
    private void assignRows(List<SortEntry> entries) {
        int rowIndex = -1;
        float currentTop = Float.NaN;
        for (SortEntry entry : entries) {
            // Each row's reference top is its first entry's top, not the previous entry's: with
            // tolerance 8 and tops 0, 6, 12, the 6 joins row 0 but the 12 is 12 away from 0 and
            // starts row 1. The rowIndex check opens row 0 for the first entry, since any
            // comparison with NaN is false.
            if (rowIndex < 0 || Math.abs(entry.bounds.top - currentTop) > rowTolerancePx) {
                rowIndex++;
                currentTop = entry.bounds.top;
            }
            entry.rowIndex = rowIndex;
        }
    }

    /**
     * Pairs a node with its bounds and its assigned row so the comparators need not fetch bounds
     * again.
     */
    private static final class SortEntry {
        private final AccessibilitySemanticNode node;
        private final RectF bounds;
        private int rowIndex;

        private SortEntry(AccessibilitySemanticNode node) {
            this.node = node;
            this.bounds = node.getBoundsInPageView();
        }
    }
}
