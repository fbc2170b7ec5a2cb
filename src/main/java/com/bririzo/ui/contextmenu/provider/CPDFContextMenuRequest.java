/*
 * Immutable bundle of what a provider needs to build and close a menu: the reader and page views,
 * the menu type and area, and either an annotation with its proxy or an edit selection. The two
 * factories decide which of these is set. forAnnotation leaves the edit selection null. forType
 * leaves the annotation and its proxy null. The area is copied on construction and on every read,
 * so no caller shares the request's rectangle.
 */
package com.bririzo.ui.contextmenu.provider;

import android.graphics.RectF;

import com.bririzo.core.annotation.CPDFAnnotation;
import com.bririzo.ui.contextmenu.IContextMenuShowListener;
import com.bririzo.ui.edit.CPDFEditSelections;
import com.bririzo.ui.proxy.CPDFBaseAnnotImpl;
import com.bririzo.ui.reader.CPDFPageView;
import com.bririzo.ui.reader.CPDFReaderView;

public final class CPDFContextMenuRequest {
    private final CPDFReaderView readerView;
    private final CPDFPageView pageView;
    private final CPDFBaseAnnotImpl annotImpl;
    private final CPDFAnnotation annotation;
    private final IContextMenuShowListener.ContextMenuType type;
    private final RectF area;
    private final CPDFEditSelections editSelections;
    private final Runnable dismissAction;

    private CPDFContextMenuRequest(CPDFReaderView readerView,
                                   CPDFPageView pageView,
                                   CPDFBaseAnnotImpl annotImpl,
                                   CPDFAnnotation annotation,
                                   IContextMenuShowListener.ContextMenuType type,
                                   RectF area,
                                   CPDFEditSelections editSelections,
                                   Runnable dismissAction) {
        this.readerView = readerView;
        this.pageView = pageView;
        this.annotImpl = annotImpl;
        this.annotation = annotation;
        this.type = type;
        // Copying detaches the request from the caller's RectF; a null area stays null, and the
        // presenter then dismisses instead of showing.
        this.area = area == null ? null : new RectF(area);
        this.editSelections = editSelections;
        this.dismissAction = dismissAction;
    }

    public static CPDFContextMenuRequest forAnnotation(CPDFReaderView readerView,
                                                       CPDFPageView pageView,
                                                       CPDFBaseAnnotImpl annotImpl,
                                                       CPDFAnnotation annotation,
                                                       IContextMenuShowListener.ContextMenuType type,
                                                       RectF area,
                                                       Runnable dismissAction) {
        // Annotation requests never carry an edit selection.
        return new CPDFContextMenuRequest(readerView, pageView, annotImpl, annotation, type, area, null, dismissAction);
    }

    public static CPDFContextMenuRequest forType(CPDFReaderView readerView,
                                                 CPDFPageView pageView,
                                                 IContextMenuShowListener.ContextMenuType type,
                                                 RectF area,
                                                 CPDFEditSelections editSelections,
                                                 Runnable dismissAction) {
        // Annotation and proxy are null here, so isAnnotationType returns false for any non-null
        // type and providers must rely on the menu type.
        return new CPDFContextMenuRequest(readerView, pageView, null, null, type, area, editSelections, dismissAction);
    }

    public CPDFReaderView getReaderView() {
        return readerView;
    }

    public CPDFPageView getPageView() {
        return pageView;
    }

    public CPDFBaseAnnotImpl getAnnotImpl() {
        return annotImpl;
    }

    public CPDFAnnotation getAnnotation() {
        return annotation;
    }

    public IContextMenuShowListener.ContextMenuType getType() {
        return type;
    }

    public RectF getArea() {
        // Returns a fresh copy on each call, so a provider may change it without affecting other
        // readers of the request.
        return area == null ? null : new RectF(area);
    }

    public CPDFEditSelections getSelections() {
        return editSelections;
    }

    public boolean isAnnotationType(CPDFAnnotation.Type annotationType) {
        return annotation != null && annotation.getType() == annotationType;
    }

    public boolean isMenuType(IContextMenuShowListener.ContextMenuType menuType) {
        // Plain reference comparison on the enum, so a null menuType matches a request built with
        // a null type.
        return type == menuType;
    }
    
    /**
     * Lets a menu view close itself. With the controller's action this closes the presenter's
     * current popup, which may belong to a later request. A null action does nothing.
     */
    public void dismissMenu() {
        if (dismissAction != null) {
            dismissAction.run();
        }
    }
}
