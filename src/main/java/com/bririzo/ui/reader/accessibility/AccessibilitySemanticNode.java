package com.bririzo.ui.reader.accessibility;

import android.graphics.Rect;
import android.graphics.RectF;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Immutable semantic node model used by page accessibility providers.
 */
public final class AccessibilitySemanticNode {

    /**
     * All fields are final, and the bounds and action list are copied on the way in and out, so a
     * node does not change after construction.
     */
    private final String nodeId;
    private final int pageIndex;
    private final AccessibilityNodeRole role;
    private final RectF boundsInPageView;
    private final CharSequence label;
    private final CharSequence value;
    private final CharSequence stateDescription;
    private final List<AccessibilityNodeAction> actions;

    /**
     * Creates a new semantic node.
     *
     * @param nodeId node id
     * @param pageIndex target page index
     * @param role semantic role
     * @param boundsInPageView node rectangle in page-view coordinates
     * @param label primary accessibility label
     * @param value optional node value
     * @param actions supported semantic actions
     */
    public AccessibilitySemanticNode(@NonNull String nodeId,
                                     int pageIndex,
                                     @NonNull AccessibilityNodeRole role,
                                     @Nullable RectF boundsInPageView,
                                     @Nullable CharSequence label,
                                     @Nullable CharSequence value,
                                     @Nullable List<AccessibilityNodeAction> actions) {
        // Delegates with no state description.
        this(nodeId, pageIndex, role, boundsInPageView, label, value, null, actions);
    }

    /**
     * Creates a new semantic node with an explicit state description.
     *
     * @param nodeId node id
     * @param pageIndex target page index
     * @param role semantic role
     * @param boundsInPageView node rectangle in page-view coordinates
     * @param label primary accessibility label
     * @param value optional node value
     * @param stateDescription optional state text
     * @param actions supported semantic actions
     */
    public AccessibilitySemanticNode(@NonNull String nodeId,
                                     int pageIndex,
                                     @NonNull AccessibilityNodeRole role,
                                     @Nullable RectF boundsInPageView,
                                     @Nullable CharSequence label,
                                     @Nullable CharSequence value,
                                     @Nullable CharSequence stateDescription,
                                     @Nullable List<AccessibilityNodeAction> actions) {
        this.nodeId = nodeId;
        this.pageIndex = pageIndex;
        this.role = role;
        // Null bounds become an empty RectF, so getBoundsInPageView never returns null.
        this.boundsInPageView = boundsInPageView == null ? new RectF() : new RectF(boundsInPageView);
        // The text fields are stored as given and are not copied.
        this.label = label;
        this.value = value;
        this.stateDescription = stateDescription;
        // The list is copied and then wrapped. Later changes to the caller's list do not show, and
        // getActions cannot be modified. A null list becomes an empty one.
        this.actions = actions == null
                ? Collections.emptyList()
                : Collections.unmodifiableList(new ArrayList<>(actions));
    }

    /**
     * Creates a new semantic node using an integer view-space rectangle.
     *
     * @param nodeId node id
     * @param pageIndex target page index
     * @param role semantic role
     * @param boundsInPageView node rectangle in page-view coordinates
     * @param label primary accessibility label
     * @param value optional node value
     * @param actions supported semantic actions
     */
    public AccessibilitySemanticNode(@NonNull String nodeId,
                                     int pageIndex,
                                     @NonNull AccessibilityNodeRole role,
                                     @Nullable Rect boundsInPageView,
                                     @Nullable CharSequence label,
                                     @Nullable CharSequence value,
                                     @Nullable List<AccessibilityNodeAction> actions) {
        // Integer bounds convert exactly to float. Nodes built this way never carry a state
        // description.
        this(nodeId, pageIndex, role,
                boundsInPageView == null ? null : new RectF(boundsInPageView),
                label, value, actions);
    }

    @NonNull
    public String getNodeId() {
        return nodeId;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    @NonNull
    public AccessibilityNodeRole getRole() {
        return role;
    }

    @NonNull
    public RectF getBoundsInPageView() {
        // Returns a copy, so changing the result leaves the node's bounds intact.
        return new RectF(boundsInPageView);
    }

    @Nullable
    public CharSequence getLabel() {
        return label;
    }

    @Nullable
    public CharSequence getValue() {
        return value;
    }

    @Nullable
    public CharSequence getStateDescription() {
        return stateDescription;
    }

    @NonNull
    public List<AccessibilityNodeAction> getActions() {
        // Already unmodifiable, so callers cannot add or remove actions.
        return actions;
    }
}
