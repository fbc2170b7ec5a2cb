/*
 * Gives label and action customization code the owning page view plus read-only access to an
 * accessibility build snapshot, with every page-related getter delegating to that snapshot. The
 * action context subclass adds only its constructor.
 */
package com.bririzo.ui.reader.accessibility;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bririzo.core.document.CPDFDocument;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.ui.reader.CPDFPageView;
import com.bririzo.ui.reader.CPDFReaderView;

/**
 * Shared context for label and action customization.
 */
public class AccessibilityLabelContext {

    /**
     * Both references are held as given; neither is copied.
     */
    private final CPDFPageView pageView;
    private final AccessibilityBuildContext buildContext;

    /**
     * Creates a new shared accessibility context.
     *
     * @param pageView owning page view
     * @param buildContext immutable build snapshot
     */
    public AccessibilityLabelContext(@NonNull CPDFPageView pageView,
                                     @NonNull AccessibilityBuildContext buildContext) {
        this.pageView = pageView;
        this.buildContext = buildContext;
    }

    @NonNull
    public CPDFPageView getPageView() {
        return pageView;
    }

    @NonNull
    public AccessibilityBuildContext getBuildContext() {
        return buildContext;
    }

    @Nullable
    public CPDFAccessibilityConfig getConfig() {
        // Returns null if the snapshot is null, and getPageIndex then returns -1; the
        // constructor's NonNull annotation is not enforced at runtime.
        return buildContext == null ? null : buildContext.getConfig();
    }

    @Nullable
    public CPDFReaderView getReaderView() {
        return buildContext == null ? null : buildContext.getReaderView();
    }

    @Nullable
    public CPDFDocument getDocument() {
        return buildContext == null ? null : buildContext.getDocument();
    }

    @Nullable
    public CPDFPage getPage() {
        return buildContext == null ? null : buildContext.getPage();
    }

    public int getPageIndex() {
        return buildContext == null ? -1 : buildContext.getPageIndex();
    }
}
