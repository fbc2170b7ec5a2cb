package com.bririzo.ui.reader.accessibility;

import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bririzo.core.page.CPDFPage;

import java.util.ArrayList;
import java.util.List;

/**
 * Shared helpers for accessibility providers.
 */
public final class AccessibilityNodeSupport {

    private AccessibilityNodeSupport() {
    }

    /**
     * Converts a page-space rectangle to a node rectangle in page-view coordinates,
     * clipped to the host size.
     *
     * @param buildContext accessibility build context
     * @param rectInPage page-space rectangle
     * @return clipped node rectangle, empty when it cannot be computed or lies outside the host
     */
    @NonNull
    public static Rect toNodeBounds(@Nullable AccessibilityBuildContext buildContext,
                                    @Nullable RectF rectInPage) {
        // A null or zero-size input gives an empty Rect rather than a zero-size node at some
        // position. Page rects have top above bottom, so RectF.isEmpty cannot test them.
        if (buildContext == null || rectInPage == null || rectInPage.width() == 0 || rectInPage.height() == 0) {
            return new Rect();
        }
        CPDFPage page = buildContext.getPage();
        RectF pageDisplaySize = buildContext.getPageDisplaySize();
        if (page == null || pageDisplaySize == null || pageDisplaySize.isEmpty()) {
            return new Rect();
        }
        // A copy is passed so the caller's rectangle is unchanged whatever the conversion does to
        // its argument.
        RectF displayRect = page.convertRectFromPage(buildContext.isCropMode(),
                pageDisplaySize.width(),
                pageDisplaySize.height(),
                new RectF(rectInPage));
        // Taking min and max ensures a converted rectangle with left > right or top > bottom still
        // gives a well-ordered Rect.
        int left = Math.round(Math.min(displayRect.left, displayRect.right));
        int top = Math.round(Math.min(displayRect.top, displayRect.bottom));
        int right = Math.round(Math.max(displayRect.left, displayRect.right));
        int bottom = Math.round(Math.max(displayRect.top, displayRect.bottom));
        Rect nodeRect = new Rect(left, top, right, bottom);
        Rect clipRect = new Rect(0, 0, buildContext.getHostWidth(), buildContext.getHostHeight());
        // intersect clips nodeRect in place. No overlap, for example with a 0 x 0 host, yields an
        // empty Rect.
        if (!nodeRect.intersect(clipRect)) {
            return new Rect();
        }
        return nodeRect;
    }

    /**
     * Returns the first non-empty character sequence.
     */
    @Nullable
    public static CharSequence firstNonEmpty(@Nullable CharSequence... values) {
        if (values == null) {
            return null;
        }
        for (CharSequence value : values) {
            if (!TextUtils.isEmpty(value)) {
                return value;
            }
        }
        return null;
    }

    /**
     * Joins the node label, a distinct value and the state description into one announcement.
     */
    @Nullable
    public static CharSequence composeAnnouncement(@Nullable AccessibilitySemanticNode node) {
        if (node == null) {
            return null;
        }
        List<CharSequence> parts = new ArrayList<>();
        if (!TextUtils.isEmpty(node.getLabel())) {
            parts.add(node.getLabel());
        }
        // A value equal to the label is left out so it is not announced twice.
        if (!TextUtils.isEmpty(node.getValue()) && !TextUtils.equals(node.getValue(), node.getLabel())) {
            parts.add(node.getValue());
        }
        if (!TextUtils.isEmpty(node.getStateDescription())) {
            parts.add(node.getStateDescription());
        }
        if (parts.isEmpty()) {
            return null;
        }
        // A single part is returned as is, keeping any spans. Joining produces a plain String:
        // label "Total", value "42" and state "required" give "Total, 42, required".
        if (parts.size() == 1) {
            return parts.get(0);
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < parts.size(); i++) {
            if (i > 0) {
                builder.append(", ");
            }
            builder.append(parts.get(i));
        }
        return builder.toString();
    }
}
