/*
 * Captures the reader and page state that accessibility node building reads: the config, reader
 * view, document, page, its index, crop and edit flags, page rectangles and host size. The static
 * from method gathers these values from a page view. When the view, reader or document is
 * unavailable, it builds a partial context instead, and the private constructor stores whatever
 * was found. Both rectangles are copied on the way in and on every get, so callers cannot alter
 * the stored values; the other references are held as given.
 */
package com.bririzo.ui.reader.accessibility;

import android.graphics.RectF;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bririzo.core.document.CPDFDocument;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.ui.reader.CPDFPageView;
import com.bririzo.ui.reader.CPDFReaderView;
import com.bririzo.ui.reader.PageView;
import com.bririzo.ui.reader.ReaderView;

/**
 * Immutable snapshot of the page state used to build accessibility nodes.
 */
public final class AccessibilityBuildContext {

    /**
     * Never null, because from substitutes the default config when given null.
     */
    private final CPDFAccessibilityConfig config;
    private final CPDFReaderView readerView;
    private final CPDFDocument document;
    private final CPDFPage page;
    /**
     * -1 when built without a page view; otherwise the page view's page number, even in the
     * partial context.
     */
    private final int pageIndex;
    private final boolean cropMode;
    /**
     * True only when the reader's edit manager existed and was in edit mode at build time.
     */
    private final boolean recreateTextPage;
    /**
     * Page-space rectangle: the crop bounds in crop mode, the full page size otherwise; null
     * unless the page was found and valid.
     */
    private final RectF pageRectInPage;
    /**
     * Rectangle the reader reports for this page index; toNodeBounds uses its width and height as
     * the display target.
     */
    private final RectF pageDisplaySize;
    private final int hostWidth;
    private final int hostHeight;

    private AccessibilityBuildContext(@NonNull CPDFAccessibilityConfig config,
                                      @Nullable CPDFReaderView readerView,
                                      @Nullable CPDFDocument document,
                                      @Nullable CPDFPage page,
                                      int pageIndex,
                                      boolean cropMode,
                                      boolean recreateTextPage,
                                      @Nullable RectF pageRectInPage,
                                      @Nullable RectF pageDisplaySize,
                                      int hostWidth,
                                      int hostHeight) {
        this.config = config;
        this.readerView = readerView;
        this.document = document;
        this.page = page;
        this.pageIndex = pageIndex;
        this.cropMode = cropMode;
        this.recreateTextPage = recreateTextPage;
        // Defensive copy, so a caller that later mutates its RectF does not change this snapshot.
        this.pageRectInPage = pageRectInPage == null ? null : new RectF(pageRectInPage);
        this.pageDisplaySize = pageDisplaySize == null ? null : new RectF(pageDisplaySize);
        this.hostWidth = hostWidth;
        this.hostHeight = hostHeight;
    }

    /**
     * Creates a build context from one host page view and config.
     *
     * @param pageView host page view
     * @param config effective config
     * @return immutable build context
     */
    @NonNull
    public static AccessibilityBuildContext from(@Nullable CPDFPageView pageView,
                                                 @Nullable CPDFAccessibilityConfig config) {
        CPDFAccessibilityConfig safeConfig = config == null ? CPDFAccessibilityConfig.defaultConfig() : config;
        // No page view means nothing can be read, so the context gets page index -1, a 0 by 0 host
        // and no reader, document or page.
        if (pageView == null) {
            return new AccessibilityBuildContext(
                    safeConfig,
                    null,
                    null,
                    null,
                    -1,
                    false,
                    false,
                    null,
                    null,
                    0,
                    0);
        }

        ReaderView parentView = pageView.getParentView();
        CPDFReaderView readerView = parentView instanceof CPDFReaderView ? (CPDFReaderView) parentView : null;
        CPDFDocument document = readerView == null ? null : readerView.getPDFDocument();
        // When the reader is missing or shutting down, or its document is absent or invalid, keep
        // what was found plus the view's page number and size. The page, rectangles and flags are
        // left null or false, so no page query is made.
        if (readerView == null || readerView.isAccessibilityShuttingDown() || document == null || !document.isValid()) {
            return new AccessibilityBuildContext(
                    safeConfig,
                    readerView,
                    document,
                    null,
                    pageView.getPageNum(),
                    false,
                    false,
                    null,
                    null,
                    pageView.getWidth(),
                    pageView.getHeight());
        }

        int pageIndex = pageView.getPageNum();
        CPDFPage page = document.pageAtIndex(pageIndex);
        boolean cropMode = ((ReaderView) readerView).isCropMode();
        boolean recreateTextPage = readerView.getEditManager() != null && readerView.getEditManager().isEditMode();
        RectF pageRectInPage = null;
        // A null or invalid page leaves pageRectInPage null, but the context is still built with
        // the other values.
        if (page != null && page.isValid()) {
            pageRectInPage = cropMode ? page.getCropBounds() : page.getSize();
        }
        RectF pageDisplaySize = ((ReaderView) readerView).getPageSize(pageIndex);
        // A view not yet laid out reports 0, so the host size falls back to the rounded display
        // size; for example, width 0 and a display width of 612.6 give 613. A null display size
        // gives 0.
        int hostWidth = pageView.getWidth() > 0 ? pageView.getWidth() : Math.round(pageDisplaySize == null ? 0f : pageDisplaySize.width());
        int hostHeight = pageView.getHeight() > 0 ? pageView.getHeight() : Math.round(pageDisplaySize == null ? 0f : pageDisplaySize.height());
        return new AccessibilityBuildContext(
                safeConfig,
                readerView,
                document,
                page,
                pageIndex,
                cropMode,
                recreateTextPage,
                pageRectInPage,
                pageDisplaySize,
                hostWidth,
                hostHeight);
    }

    @NonNull
    public CPDFAccessibilityConfig getConfig() {
        return config;
    }

    @Nullable
    public CPDFReaderView getReaderView() {
        return readerView;
    }

    @Nullable
    public CPDFDocument getDocument() {
        return document;
    }

    @Nullable
    public CPDFPage getPage() {
        return page;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public boolean isCropMode() {
        return cropMode;
    }

    /**
     * Indicates whether the current page text should be recreated before querying text.
     *
     * @return {@code true} while the reader was in edit mode when this context was built
     */
    public boolean shouldRecreateTextPage() {
        return recreateTextPage;
    }

    @Nullable
    public RectF getPageRectInPage() {
        // Returns a copy so callers cannot alter the stored rectangle; null stays null.
        return pageRectInPage == null ? null : new RectF(pageRectInPage);
    }

    @Nullable
    public RectF getPageDisplaySize() {
        return pageDisplaySize == null ? null : new RectF(pageDisplaySize);
    }

    public int getHostWidth() {
        return hostWidth;
    }

    public int getHostHeight() {
        return hostHeight;
    }
}
