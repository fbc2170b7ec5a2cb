/*
 * Turns the reader's requests to show a context menu into popups. Each showContextMenu overload
 * wraps its arguments in a CPDFContextMenuRequest. showRequest then asks the registry for a
 * content view, inflated with the page view's context, and hands it to the presenter to show at
 * once or after a delay. Every request carries this controller's dismissContextMenu as its dismiss
 * action, so a menu view can close itself through the shared presenter. The selection passed to
 * the four-argument overload is also kept for getEditSelection.
 */
package com.bririzo.ui.contextmenu.provider;

import android.graphics.RectF;
import android.view.LayoutInflater;
import android.view.View;

import com.bririzo.core.annotation.CPDFAnnotation;
import com.bririzo.ui.contextmenu.CPDFEditSelectionAware;
import com.bririzo.ui.contextmenu.IContextMenuShowListener;
import com.bririzo.ui.edit.CPDFEditSelections;
import com.bririzo.ui.proxy.CPDFBaseAnnotImpl;
import com.bririzo.ui.reader.CPDFPageView;
import com.bririzo.ui.reader.CPDFReaderView;

public final class CPDFContextMenuController implements IContextMenuShowListener, CPDFEditSelectionAware {
    /**
     * Used only for FREETEXT annotations in Create or FreeTextEdit menus; see requiresDelayedShow.
     */
    private static final long FREETEXT_SHOW_DELAY_MS = 300L;

    private final CPDFReaderView readerView;
    private final CPDFContextMenuRegistry registry;
    private final CPDFPopupMenuPresenter presenter;
    private CPDFEditSelections editSelections;

    public CPDFContextMenuController(CPDFReaderView readerView, CPDFContextMenuRegistry registry) {
        this(readerView, registry, new CPDFPopupMenuPresenter(readerView));
    }

    public CPDFContextMenuController(CPDFReaderView readerView, CPDFContextMenuRegistry registry, CPDFPopupMenuPresenter presenter) {
        this.readerView = readerView;
        // A null registry or presenter is replaced with an empty registry or a default presenter,
        // so neither final field is ever null afterwards.
        this.registry = registry == null ? new CPDFContextMenuRegistry() : registry;
        this.presenter = presenter == null ? new CPDFPopupMenuPresenter(readerView) : presenter;
    }

    @Override
    public void showContextMenu(CPDFPageView pageView, CPDFBaseAnnotImpl annotImpl, RectF area, ContextMenuType type) {
        // Annotation menus need a page view and a valid annotation; otherwise nothing is shown and
        // any open menu stays in place.
        if (pageView == null || annotImpl == null) {
            return;
        }

        CPDFAnnotation annotation = annotImpl.onGetAnnotation();
        if (annotation == null || !annotation.isValid()) {
            return;
        }

        CPDFContextMenuRequest request = CPDFContextMenuRequest.forAnnotation(
                readerView,
                pageView,
                annotImpl,
                annotation,
                type,
                area,
                this::dismissContextMenu);
        showRequest(request);
    }

    @Override
    public void showContextMenu(CPDFPageView pageView, ContextMenuType type, RectF area) {
        // Passes no edit selection and leaves the one stored by the four-argument overload
        // untouched.
        CPDFContextMenuRequest request = CPDFContextMenuRequest.forType(
                readerView,
                pageView,
                type,
                area,
                null,
                this::dismissContextMenu);
        showRequest(request);
    }

    @Override
    public void showContextMenu(CPDFPageView pageView, ContextMenuType type, RectF area, CPDFEditSelections editSelections) {
        // Stored before showing, so getEditSelection reflects it even when no provider creates a
        // view.
        setEditSelection(editSelections);
        CPDFContextMenuRequest request = CPDFContextMenuRequest.forType(
                readerView,
                pageView,
                type,
                area,
                editSelections,
                this::dismissContextMenu);
        showRequest(request);
    }

    @Override
    public void dismissContextMenu() {
        presenter.dismiss();
    }

    @Override
    public void setEditSelection(CPDFEditSelections editSelections) {
        this.editSelections = editSelections;
    }

    public CPDFEditSelections getEditSelection() {
        return editSelections;
    }

    private void showRequest(CPDFContextMenuRequest request) {
        if (request == null || request.getPageView() == null) {
            return;
        }

        LayoutInflater inflater = LayoutInflater.from(request.getPageView().getContext());
        View contentView = registry.createView(request, inflater);
        // No provider built a view, so the current popup is closed rather than left showing from
        // an earlier request.
        if (contentView == null) {
            presenter.dismiss();
            return;
        }

        RectF area = request.getArea();
        if (requiresDelayedShow(request)) {
            presenter.showDelayed(request.getPageView(), contentView, area, FREETEXT_SHOW_DELAY_MS);
        } else {
            presenter.show(request.getPageView(), contentView, area);
        }
    }

    /**
     * True only for a FREETEXT annotation with menu type Create or FreeTextEdit; requests from
     * forType carry no annotation and are always shown at once.
     */
    private boolean requiresDelayedShow(CPDFContextMenuRequest request) {
        return request.isAnnotationType(CPDFAnnotation.Type.FREETEXT)
                && (request.isMenuType(ContextMenuType.Create) || request.isMenuType(ContextMenuType.FreeTextEdit));
    }
}
