/*
 * Builds one LINK accessibility node for each link annotation on a page when the config exposes
 * links. buildNodes filters the page's annotations to CPDFLinkAnnotation and drops those whose
 * mapped bounds are empty. It fills the label, value and state text from the link's action. A URI
 * action supplies the value, a go-to action supplies a page-position state, and any other action
 * type is described by its enum name.
 */
package com.bririzo.ui.reader.accessibility.provider;

import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.view.View;

import com.bririzo.core.annotation.CPDFAnnotation;
import com.bririzo.core.annotation.CPDFLinkAnnotation;
import com.bririzo.core.document.CPDFDestination;
import com.bririzo.core.document.action.CPDFAction;
import com.bririzo.core.document.action.CPDFGoToAction;
import com.bririzo.core.document.action.CPDFUriAction;
import com.bririzo.ui.R;
import com.bririzo.ui.reader.CPDFPageView;
import com.bririzo.ui.reader.ReaderView;
import com.bririzo.ui.reader.accessibility.AccessibilityBuildContext;
import com.bririzo.ui.reader.accessibility.AccessibilityNodeAction;
import com.bririzo.ui.reader.accessibility.AccessibilityNodeRole;
import com.bririzo.ui.reader.accessibility.AccessibilityNodeSupport;
import com.bririzo.ui.reader.accessibility.AccessibilitySemanticNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class CPDFLinkAccessibilityNodeProvider implements IAccessibilityNodeProvider {

    /**
     * True only for LINK, the role every node built here carries.
     */
    public static boolean supportsRole(AccessibilityNodeRole role) {
        return role == AccessibilityNodeRole.LINK;
    }

    /**
     * A null context or config counts as disabled.
     */
    @Override
    public boolean isEnabled(AccessibilityBuildContext context) {
        return context != null && context.getConfig() != null && context.getConfig().isExposeLinks();
    }

    @Override
    public List<AccessibilitySemanticNode> buildNodes(
            CPDFPageView pageView,
            AccessibilityBuildContext context
    ) {
        if (pageView == null || context == null || context.getPage() == null) {
            return Collections.emptyList();
        }

        List<CPDFAnnotation> annotations = context.getPage().getAnnotations();
        if (annotations == null || annotations.isEmpty()) {
            return Collections.emptyList();
        }

        List<AccessibilitySemanticNode> result = new ArrayList<>();
        for (CPDFAnnotation annotation : annotations) {
            if (!(annotation instanceof CPDFLinkAnnotation)) {
                continue;
            }

            // Links whose mapped bounds have no area are not exposed.
            Rect bounds = AccessibilityNodeSupport.toNodeBounds(context, annotation.getRect());
            if (bounds.isEmpty()) {
                continue;
            }

            CPDFLinkAnnotation linkAnnotation = (CPDFLinkAnnotation) annotation;
            // Every link gets the single ACTIVATE action, whatever its action type.
            result.add(
                    new AccessibilitySemanticNode(
                            buildNodeId(annotation),
                            context.getPageIndex(),
                            AccessibilityNodeRole.LINK,
                            new RectF(bounds),
                            buildLabel(pageView, linkAnnotation),
                            buildValue(context, linkAnnotation),
                            buildStateDescription(pageView, context, linkAnnotation),
                            Collections.singletonList(AccessibilityNodeAction.ACTIVATE)
                    )
            );
        }
        return result;
    }

    /**
     * Ids look like link-2 for annotation index 2. The prefix sets them apart from the form- and
     * signature- ids built from the same kind of index.
     */
    private String buildNodeId(CPDFAnnotation annotation) {
        return "link-" + (annotation == null ? -1 : annotation.index);
    }

    /**
     * Only title and name are tried, with no field name, before the localized generic link label.
     */
    private CharSequence buildLabel(
            CPDFPageView pageView,
            CPDFLinkAnnotation annotation
    ) {
        CharSequence label = AccessibilityNodeSupport.firstNonEmpty(
                annotation == null ? null : annotation.getTitle(),
                annotation == null ? null : annotation.getName()
        );
        if (label != null) {
            return label;
        }
        return ((View) pageView).getContext().getString(R.string.accessibility_link_label);
    }

    /**
     * Only URI actions give a value, the URI string itself. An empty URI or any other action gives
     * null.
     */
    private CharSequence buildValue(
            AccessibilityBuildContext context,
            CPDFLinkAnnotation annotation
    ) {
        CPDFAction action = annotation == null ? null : annotation.getLinkAction();
        if (action instanceof CPDFUriAction) {
            String uri = ((CPDFUriAction) action).getUri();
            return TextUtils.isEmpty(uri) ? null : uri;
        }
        return null;
    }

    private CharSequence buildStateDescription(
            CPDFPageView pageView,
            AccessibilityBuildContext context,
            CPDFLinkAnnotation annotation
    ) {
        CPDFAction action = annotation == null ? null : annotation.getLinkAction();
        // For go-to actions, the destination is resolved against the context's document and
        // described as a page position.
        if (action instanceof CPDFGoToAction) {
            CPDFDestination destination = ((CPDFGoToAction) action).getDestination(context.getDocument());
            if (destination != null) {
                // Without a reader view the page count starts at 0. Raising it to at least the
                // destination's page number keeps the position consistent: destination index 4
                // with count 0 passes 5 and 5 to the page label string.
                int pageCount = context.getReaderView() == null ? 0 : ((ReaderView) context.getReaderView()).getPageCount();
                pageCount = Math.max(pageCount, destination.getPageIndex() + 1);
                return ((View) pageView).getContext().getString(
                        R.string.accessibility_page_label,
                        destination.getPageIndex() + 1,
                        pageCount
                );
            }
        }
        // Other actions, or a go-to with no resolved destination, fall back to the action type's
        // enum name. The result is null when there is no action or no type.
        return action == null || action.getActionType() == null ? null : action.getActionType().name();
    }
}
