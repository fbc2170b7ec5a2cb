/*
 * Builds, caches and serves the accessibility nodes of one page view, and dispatches actions on
 * them. A rebuild asks each enabled provider for nodes, drops nodes whose role the config hides,
 * and lets the config's label provider override label and state text. It then hands a copy to the
 * reading order strategy and stores the result as an unmodifiable list. Changing providers or
 * config only marks that list dirty; getVisibleNodes and findNodeAt rebuild it lazily, while
 * getCachedVisibleNodes returns whatever was last stored. An action is mapped to a semantic
 * action, routed to one the node supports, and passed to the config's action handler.
 */
package com.bririzo.ui.reader.accessibility;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bririzo.ui.reader.CPDFPageView;
import com.bririzo.ui.reader.accessibility.provider.IAccessibilityNodeProvider;
import com.bririzo.ui.reader.accessibility.strategy.AccessibilityActionHandler;
import com.bririzo.ui.reader.accessibility.strategy.AccessibilityLabelProvider;
import com.bririzo.ui.reader.accessibility.strategy.ReadingOrderStrategy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Page-scoped accessibility coordinator.
 * Aggregates providers, builds a single read-only semantic snapshot for the
 * current page, and sorts nodes by the reading order strategy.
 */
public final class CPDFPageAccessibilityCoordinator {

    private final CPDFPageView pageView;
    private final ReadingOrderStrategy readingOrderStrategy;

    /**
     * Holds a private copy of the caller's list, so later changes to the passed list do not reach
     * the coordinator until setProviders is called again.
     */
    private List<IAccessibilityNodeProvider> providers;
    private CPDFAccessibilityConfig config;
    /**
     * Starts empty but dirty, so the first getVisibleNodes or findNodeAt call builds the list.
     */
    private List<AccessibilitySemanticNode> visibleNodes = Collections.emptyList();
    private boolean visibleNodesDirty = true;

    public CPDFPageAccessibilityCoordinator(@NonNull CPDFPageView pageView,
                                            @Nullable CPDFAccessibilityConfig config,
                                            @Nullable List<IAccessibilityNodeProvider> providers,
                                            @Nullable ReadingOrderStrategy readingOrderStrategy) {
        this.pageView = pageView;
        // A null config falls back to the default; config is reassigned the same way in setConfig
        // and rebuildVisibleNodes.
        this.config = config == null ? CPDFAccessibilityConfig.defaultConfig() : config;
        this.providers = providers == null
                ? Collections.<IAccessibilityNodeProvider>emptyList()
                : new ArrayList<>(providers);
        // May stay null, in which case a rebuild keeps the order in which providers returned their
        // nodes.
        this.readingOrderStrategy = readingOrderStrategy;
    }

    private void ensureVisibleNodes() {
        if (visibleNodesDirty) {
            rebuildVisibleNodes();
        }
    }

    /**
     * Returns the requested action when the node lists no actions or lists that action. Otherwise
     * a generic ACTIVATE is redirected to the first supported action among EDIT_VALUE,
     * OPEN_SIGNATURE, TOGGLE and OPEN_DETAILS, in that order. For example, an annotation node
     * listing only OPEN_DETAILS turns ACTIVATE into OPEN_DETAILS. Any other unsupported action
     * comes back unchanged and is then rejected by the check in performSemanticAction.
     */
    @Nullable
    private AccessibilityNodeAction routeAction(@Nullable AccessibilitySemanticNode node,
                                                @Nullable AccessibilityNodeAction action) {
        if (node == null || action == null) {
            return null;
        }
        List<AccessibilityNodeAction> actions = node.getActions();
        if (actions.isEmpty() || actions.contains(action)) {
            return action;
        }
        if (action == AccessibilityNodeAction.ACTIVATE) {
            if (actions.contains(AccessibilityNodeAction.EDIT_VALUE)) {
                return AccessibilityNodeAction.EDIT_VALUE;
            }
            if (actions.contains(AccessibilityNodeAction.OPEN_SIGNATURE)) {
                return AccessibilityNodeAction.OPEN_SIGNATURE;
            }
            if (actions.contains(AccessibilityNodeAction.TOGGLE)) {
                return AccessibilityNodeAction.TOGGLE;
            }
            if (actions.contains(AccessibilityNodeAction.OPEN_DETAILS)) {
                return AccessibilityNodeAction.OPEN_DETAILS;
            }
        }
        return action;
    }

    /**
     * Each role with its own expose switch is filtered by that switch; any other role always
     * passes.
     */
    private boolean isNodeEnabled(@NonNull AccessibilitySemanticNode node) {
        switch (node.getRole()) {
            case TEXT:
                return config.isExposeText();
            case LINK:
                return config.isExposeLinks();
            case FORM_FIELD:
                return config.isExposeFormFields();
            case SIGNATURE:
                return config.isExposeSignatureFields();
            case ANNOTATION:
                return config.isExposeAnnotations();
            default:
                return true;
        }
    }

    /**
     * Returns the same instance when neither label nor state text changes, so a new node is
     * created only when the label provider alters one of them; every other field is carried over
     * unchanged.
     */
    @Nullable
    private AccessibilitySemanticNode resolveNode(@Nullable AccessibilitySemanticNode node,
                                                  @NonNull AccessibilityBuildContext context) {
        if (node == null) {
            return null;
        }
        CharSequence label = resolveLabel(node, context);
        CharSequence stateDescription = resolveStateDescription(node, context);
        if (Objects.equals(node.getLabel(), label)
                && Objects.equals(node.getStateDescription(), stateDescription)) {
            return node;
        }
        return new AccessibilitySemanticNode(
                node.getNodeId(),
                node.getPageIndex(),
                node.getRole(),
                node.getBoundsInPageView(),
                label,
                node.getValue(),
                stateDescription,
                node.getActions()
        );
    }

    /**
     * Uses the label provider's result, or the node's own label when there is no provider or it
     * returns null.
     */
    @Nullable
    private CharSequence resolveLabel(@Nullable AccessibilitySemanticNode node,
                                      @NonNull AccessibilityBuildContext context) {
        if (node == null || context == null || context.getConfig() == null) {
            return node == null ? null : node.getLabel();
        }
        AccessibilityLabelProvider labelProvider =
                context.getConfig().getLabelProvider();
        if (labelProvider == null) {
            return node.getLabel();
        }
        CharSequence resolved = labelProvider.getLabel(node, new AccessibilityLabelContext(pageView, context));
        return resolved != null ? resolved : node.getLabel();
    }

    /**
     * Resolved separately from the label, with the same fallback: the provider's result when
     * non-null, else the node's own state description.
     */
    @Nullable
    private CharSequence resolveStateDescription(@Nullable AccessibilitySemanticNode node,
                                                 @NonNull AccessibilityBuildContext context) {
        if (node == null || context == null || context.getConfig() == null) {
            return node == null ? null : node.getStateDescription();
        }
        AccessibilityLabelProvider labelProvider =
                context.getConfig().getLabelProvider();
        if (labelProvider == null) {
            return node.getStateDescription();
        }
        CharSequence resolved = labelProvider.getStateDescription(node, new AccessibilityLabelContext(pageView, context));
        return resolved != null ? resolved : node.getStateDescription();
    }

    public void setProviders(@Nullable List<IAccessibilityNodeProvider> providers) {
        this.providers = providers == null
                ? Collections.<IAccessibilityNodeProvider>emptyList()
                : new ArrayList<>(providers);
        // Marks the list dirty rather than rebuilding, so the new providers take effect on the
        // next lazy read.
        invalidateVisibleNodes();
    }

    public void setConfig(@Nullable CPDFAccessibilityConfig config) {
        this.config = config == null ? CPDFAccessibilityConfig.defaultConfig() : config;
        invalidateVisibleNodes();
    }

    /**
     * Rebuilds immediately with the current config, regardless of the dirty flag.
     */
    public void rebuildVisibleNodes() {
        rebuildVisibleNodes(config);
    }

    public void rebuildVisibleNodes(@Nullable CPDFAccessibilityConfig buildConfig) {
        // The config used for this build replaces the stored one, so later actions and rebuilds
        // use it too.
        this.config = buildConfig == null ? CPDFAccessibilityConfig.defaultConfig() : buildConfig;
        AccessibilityBuildContext context = AccessibilityBuildContext.from(pageView, buildConfig);

        List<AccessibilitySemanticNode> aggregatedNodes = new ArrayList<>();
        // Provider order is the aggregation order; a provider is skipped when it is null, reports
        // itself disabled, or returns a null list.
        for (IAccessibilityNodeProvider provider : providers) {
            if (provider == null || !provider.isEnabled(context)) {
                continue;
            }

            List<AccessibilitySemanticNode> providerNodes = provider.buildNodes(pageView, context);
            if (providerNodes == null) {
                continue;
            }

            for (AccessibilitySemanticNode node : providerNodes) {
                // Null nodes and nodes whose role the config hides are dropped before labels are
                // resolved.
                if (node != null && isNodeEnabled(node)) {
                    aggregatedNodes.add(resolveNode(node, context));
                }
            }
        }

        // The strategy sorts a copy, so it cannot reorder aggregatedNodes; a null result falls
        // back to the unsorted list.
        List<AccessibilitySemanticNode> orderedNodes = readingOrderStrategy == null
                ? aggregatedNodes
                : readingOrderStrategy.sort(new ArrayList<>(aggregatedNodes));
        if (orderedNodes == null) {
            orderedNodes = aggregatedNodes;
        }

        // Stored as an unmodifiable copy, so neither callers nor the strategy's returned list can
        // change it afterwards.
        visibleNodes = Collections.unmodifiableList(new ArrayList<>(orderedNodes));
        visibleNodesDirty = false;
    }

    /**
     * Marks the empty list as clean, so getVisibleNodes keeps returning it until
     * invalidateVisibleNodes or a rebuild runs.
     */
    public void clearVisibleNodes() {
        visibleNodes = Collections.emptyList();
        visibleNodesDirty = false;
    }

    public void invalidateVisibleNodes() {
        visibleNodesDirty = true;
    }

    @NonNull
    public List<AccessibilitySemanticNode> getVisibleNodes() {
        ensureVisibleNodes();
        return visibleNodes;
    }

    /**
     * Never triggers a rebuild, so the result may be stale or still empty.
     */
    @NonNull
    public List<AccessibilitySemanticNode> getCachedVisibleNodes() {
        return visibleNodes;
    }

    /**
     * Returns the first node in reading order whose page-view bounds contain the point, which is
     * not necessarily the smallest or topmost; returns null when none contains it.
     */
    @Nullable
    public AccessibilitySemanticNode findNodeAt(int x, int y) {
        ensureVisibleNodes();
        for (AccessibilitySemanticNode node : visibleNodes) {
            if (node.getBoundsInPageView().contains(x, y)) {
                return node;
            }
        }
        return null;
    }

    public boolean performPlatformAction(@Nullable AccessibilitySemanticNode node,
                                          int action,
                                          @Nullable Bundle arguments) {
        // A platform action id that the mapper cannot translate reaches performSemanticAction as
        // null and yields false.
        return performSemanticAction(
                node,
                AccessibilityNodeActionMapper.fromPlatformAction(action),
                arguments
        );
    }

    public boolean performSemanticAction(@Nullable AccessibilitySemanticNode node,
                                          @Nullable AccessibilityNodeAction action,
                                          @Nullable Bundle arguments) {
        // Returns false for a missing node or action, for a routed action the node does not list,
        // or when the config has no action handler; otherwise returns the handler's result.
        if (node == null || action == null) {
            return false;
        }
        AccessibilityNodeAction routedAction = routeAction(node, action);
        if (routedAction == null) {
            return false;
        }
        List<AccessibilityNodeAction> supportedActions = node.getActions();
        // This recheck rejects unsupported actions that routeAction passed through unchanged, such
        // as anything other than ACTIVATE.
        if (!supportedActions.isEmpty() && !supportedActions.contains(routedAction)) {
            return false;
        }
        // Built from the stored config at call time, so it reflects the most recent setConfig or
        // rebuild.
        AccessibilityBuildContext context = AccessibilityBuildContext.from(pageView, config);
        AccessibilityActionHandler actionHandler = context.getConfig() == null
                ? null
                : context.getConfig().getActionHandler();
        return actionHandler != null && actionHandler.performAction(
                node,
                routedAction,
                arguments,
                new AccessibilityActionContext(pageView, context)
        );
    }
}
