/*
 * Turns a page's annotations into accessibility nodes with the ANNOTATION role. It builds nodes
 * only when the config exposes annotations, and keeps annotations of a listed type whose rectangle
 * maps to non-empty view bounds. Each node gets an id from the annotation index, a label from the
 * title or name, a type-specific value, no state text, and OPEN_DETAILS as its only action. Nodes
 * keep the order of the page's annotation list.
 */
package com.bririzo.ui.reader.accessibility.provider;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bririzo.core.annotation.CPDFAnnotation;
import com.bririzo.core.annotation.CPDFCircleAnnotation;
import com.bririzo.core.annotation.CPDFFreetextAnnotation;
import com.bririzo.core.annotation.CPDFInkAnnotation;
import com.bririzo.core.annotation.CPDFLineAnnotation;
import com.bririzo.core.annotation.CPDFMarkupAnnotation;
import com.bririzo.core.annotation.CPDFRedactAnnotation;
import com.bririzo.core.annotation.CPDFSoundAnnotation;
import com.bririzo.core.annotation.CPDFSquareAnnotation;
import com.bririzo.core.annotation.CPDFStampAnnotation;
import com.bririzo.core.annotation.CPDFTextAnnotation;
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

/**
 * Annotation accessibility node provider. Exposes supported annotations as
 * semantic nodes that offer an open-details action.
 */
public final class CPDFAnnotationAccessibilityNodeProvider implements IAccessibilityNodeProvider {

    public static boolean supportsRole(@NonNull AccessibilityNodeRole role) {
        return role == AccessibilityNodeRole.ANNOTATION;
    }

    /**
     * Null and any type not listed here get no node.
     */
    private boolean supportsAnnotation(@Nullable CPDFAnnotation annotation) {
        if (annotation == null) {
            return false;
        }
        switch (annotation.getType()) {
            case TEXT:
            case FREETEXT:
            case LINE:
            case SQUARE:
            case CIRCLE:
            case HIGHLIGHT:
            case UNDERLINE:
            case SQUIGGLY:
            case STRIKEOUT:
            case STAMP:
            case INK:
            case SOUND:
            case REDACT:
                return true;
            default:
                return false;
        }
    }

    /**
     * The id is the prefix plus the annotation index: index 3 gives annotation-3, and null gives
     * annotation--1.
     */
    @NonNull
    private String buildNodeId(@Nullable CPDFAnnotation annotation) {
        return "annotation-" + (annotation == null ? -1 : annotation.index);
    }

    /**
     * Takes AccessibilityNodeSupport.firstNonEmpty over the title, then the name. When that yields
     * null, the generic annotation string resource is used, so every node has a label.
     */
    @Nullable
    private CharSequence buildLabel(@NonNull CPDFPageView pageView,
                                    @Nullable CPDFAnnotation annotation) {
        CharSequence label = AccessibilityNodeSupport.firstNonEmpty(
                annotation == null ? null : annotation.getTitle(),
                annotation == null ? null : annotation.getName()
        );
        return label != null
                ? label
                : ((View) pageView).getContext().getString(R.string.accessibility_annotation_label);
    }

    /**
     * Type checks run in order and the first match decides the value; empty text becomes null, so
     * the node carries no value.
     */
    @Nullable
    private CharSequence buildValue(@NonNull CPDFPageView pageView,
                                    @Nullable CPDFAnnotation annotation) {
        if (annotation instanceof CPDFTextAnnotation) {
            return emptyToNull(((CPDFTextAnnotation) annotation).getContent());
        }
        if (annotation instanceof CPDFFreetextAnnotation) {
            return emptyToNull(((CPDFFreetextAnnotation) annotation).getContent());
        }
        if (annotation instanceof CPDFMarkupAnnotation) {
            return emptyToNull(((CPDFMarkupAnnotation) annotation).getMarkedText());
        }
        // A text stamp's content wins. A digital stamp yields no value, and otherwise the standard
        // stamp's enum constant name is used, or null when there is none.
        if (annotation instanceof CPDFStampAnnotation) {
            CPDFStampAnnotation stampAnnotation = (CPDFStampAnnotation) annotation;
            CPDFStampAnnotation.TextStamp textStamp = stampAnnotation.getTextStamp();
            if (textStamp != null) {
                return emptyToNull(textStamp.getContent());
            }
            if (stampAnnotation.getDigitalStamp() != null) {
                return null;
            }
            return stampAnnotation.getStandardStamp() == null ? null : stampAnnotation.getStandardStamp().name();
        }
        if (annotation instanceof CPDFSoundAnnotation) {
            // Sound annotations get a localized string chosen by whether the sound is recorded
            // rather than by any content text.
            Context context = ((View) pageView).getContext();
            return context.getString(((CPDFSoundAnnotation) annotation).isRecorded()
                    ? R.string.accessibility_annotation_sound_recorded
                    : R.string.accessibility_annotation_sound_audio);
        }
        if (annotation instanceof CPDFRedactAnnotation) {
            return emptyToNull(((CPDFRedactAnnotation) annotation).getOverLayText());
        }
        // Shape-like annotations have no textual value.
        if (annotation instanceof CPDFInkAnnotation
                || annotation instanceof CPDFLineAnnotation
                || annotation instanceof CPDFSquareAnnotation
                || annotation instanceof CPDFCircleAnnotation) {
            return null;
        }
        // Remaining annotation types fall back to their general content.
        return emptyToNull(annotation == null ? null : annotation.getContent());
    }

    @Nullable
    private CharSequence emptyToNull(@Nullable CharSequence text) {
        return TextUtils.isEmpty(text) ? null : text;
    }

    /**
     * This is the only switch checked before nodes are built for this provider.
     */
    @Override
    public boolean isEnabled(@NonNull AccessibilityBuildContext context) {
        return context != null && context.getConfig() != null && context.getConfig().isExposeAnnotations();
    }

    @Nullable
    @Override
    public List<AccessibilitySemanticNode> buildNodes(@NonNull CPDFPageView pageView,
                                                      @NonNull AccessibilityBuildContext context) {
        // Missing inputs yield an empty list rather than null.
        if (pageView == null || context == null || context.getPage() == null) {
            return Collections.emptyList();
        }

        List<CPDFAnnotation> annotations = context.getPage().getAnnotations();
        if (annotations == null || annotations.isEmpty()) {
            return Collections.emptyList();
        }

        List<AccessibilitySemanticNode> nodes = new ArrayList<>();
        for (CPDFAnnotation annotation : annotations) {
            if (!supportsAnnotation(annotation)) {
                continue;
            }

            // Annotations whose converted bounds are empty are skipped, so no zero-area node is
            // exposed.
            Rect bounds = AccessibilityNodeSupport.toNodeBounds(context, annotation.getRect());
            if (bounds.isEmpty()) {
                continue;
            }

            // The state description is left null for the label provider to supply. The single
            // OPEN_DETAILS action is what lets the coordinator route a generic ACTIVATE to
            // OPEN_DETAILS.
            nodes.add(new AccessibilitySemanticNode(
                    buildNodeId(annotation),
                    context.getPageIndex(),
                    AccessibilityNodeRole.ANNOTATION,
                    new RectF(bounds),
                    buildLabel(pageView, annotation),
                    buildValue(pageView, annotation),
                    null,
                    Collections.singletonList(AccessibilityNodeAction.OPEN_DETAILS)
            ));
        }

        return nodes;
    }
}
