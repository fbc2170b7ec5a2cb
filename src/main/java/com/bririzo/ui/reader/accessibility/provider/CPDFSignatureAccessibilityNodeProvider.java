/*
 * Exposes each signature widget on a page as a SIGNATURE accessibility node when the config
 * exposes signature fields. buildNodes keeps only CPDFSignatureWidget annotations with non-empty
 * mapped bounds. Each one gets a label, a signed or not-signed state, and the OPEN_SIGNATURE
 * action. Unlike form fields, no value is set, and read-only status does not remove the action.
 */
package com.bririzo.ui.reader.accessibility.provider;

import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import com.bririzo.core.annotation.CPDFAnnotation;
import com.bririzo.core.annotation.form.CPDFSignatureWidget;
import com.bririzo.ui.R;
import com.bririzo.ui.reader.CPDFPageView;
import com.bririzo.ui.reader.accessibility.AccessibilityBuildContext;
import com.bririzo.ui.reader.accessibility.AccessibilityNodeAction;
import com.bririzo.ui.reader.accessibility.AccessibilityNodeRole;
import com.bririzo.ui.reader.accessibility.AccessibilityNodeSupport;
import com.bririzo.ui.reader.accessibility.AccessibilitySemanticNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class CPDFSignatureAccessibilityNodeProvider implements IAccessibilityNodeProvider {

    /**
     * True only for SIGNATURE.
     */
    public static boolean supportsRole(AccessibilityNodeRole role) {
        return role == AccessibilityNodeRole.SIGNATURE;
    }

    /**
     * A null context or config counts as disabled.
     */
    @Override
    public boolean isEnabled(AccessibilityBuildContext context) {
        return context != null && context.getConfig() != null && context.getConfig().isExposeSignatureFields();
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
            // Signature widgets arrive here as CPDFSignatureWidget instances. Every other
            // annotation is skipped.
            if (!(annotation instanceof CPDFSignatureWidget)) {
                continue;
            }

            CPDFSignatureWidget widget = (CPDFSignatureWidget) annotation;
            Rect bounds = AccessibilityNodeSupport.toNodeBounds(context, widget.getRect());
            if (bounds.isEmpty()) {
                continue;
            }

            // The value is passed as null, and the signing status goes into the state description
            // instead.
            result.add(
                    new AccessibilitySemanticNode(
                            buildNodeId(widget),
                            context.getPageIndex(),
                            AccessibilityNodeRole.SIGNATURE,
                            new RectF(bounds),
                            buildLabel(pageView, widget),
                            null,
                            buildStateDescription(pageView, widget),
                            Collections.singletonList(AccessibilityNodeAction.OPEN_SIGNATURE)
                    )
            );
        }
        return result;
    }

    /**
     * Ids look like signature-4 for widget index 4.
     */
    private String buildNodeId(CPDFSignatureWidget widget) {
        return "signature-" + (widget == null ? -1 : widget.index);
    }

    /**
     * Uses the same candidate order as form fields and falls back to the localized signature
     * label.
     */
    private CharSequence buildLabel(
            CPDFPageView pageView,
            CPDFSignatureWidget widget
    ) {
        CharSequence label = AccessibilityNodeSupport.firstNonEmpty(
                widget == null ? null : widget.getTitle(),
                widget == null ? null : widget.getName(),
                widget == null ? null : widget.getFieldName()
        );
        if (label != null) {
            return label;
        }
        return ((View) pageView).getContext().getString(R.string.accessibility_signature_label);
    }

    /**
     * Always starts with signed or not-signed, and a null widget counts as not signed. It then
     * adds read-only when set. That gives at most two parts, joined directly, so signed plus
     * read-only gives the two strings separated by a comma and a space.
     */
    private CharSequence buildStateDescription(
            CPDFPageView pageView,
            CPDFSignatureWidget widget
    ) {
        List<CharSequence> parts = new ArrayList<>();
        parts.add(((View) pageView).getContext()
                .getString(widget != null && widget.isSigned()
                        ? R.string.accessibility_state_signed
                        : R.string.accessibility_state_not_signed));
        if (widget != null && widget.isReadOnly()) {
            parts.add(((View) pageView).getContext().getString(R.string.accessibility_state_read_only));
        }
        if (parts.size() == 1) {
            return parts.get(0);
        }
        return parts.get(0) + ", " + parts.get(1);
    }
}
