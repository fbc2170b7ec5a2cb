/*
 * Builds the pop-up menu for a highlight annotation and wires its two actions. supports accepts
 * only highlight requests, and createView inflates the shared annotation menu layout, relabels its
 * attribute entry as a color action and attaches click handlers. Both handlers work through the
 * request, which supplies the page view, the annotation, its implementation object and the dismiss
 * call. Each handler closes the menu whether or not its action ran.
 */
package com.bririzo.ui.contextmenu.provider.providers;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.bririzo.core.annotation.CPDFAnnotation;
import com.bririzo.core.annotation.CPDFMarkupAnnotation;
import com.bririzo.ui.R;
import com.bririzo.ui.contextmenu.provider.CPDFContextMenuProvider;
import com.bririzo.ui.contextmenu.provider.CPDFContextMenuRequest;
import com.bririzo.ui.reader.PageView;

public final class HighlightAnnotationMenuProvider implements CPDFContextMenuProvider {

    @Override
    public boolean supports(CPDFContextMenuRequest request) {
        // A null request is rejected here rather than reaching isAnnotationType.
        return request != null && request.isAnnotationType(CPDFAnnotation.Type.HIGHLIGHT);
    }

    @Override
    public View createView(CPDFContextMenuRequest request,
                           LayoutInflater inflater) {
        View menuView = inflater.inflate(R.layout.default_annot_menu_layout, null);

        TextView attrView = menuView.findViewById(R.id.attr);
        if (attrView != null) {
            attrView.setText(R.string.contextmenu_color);
        }

        View deleteView = menuView.findViewById(R.id.delete);
        if (deleteView != null) {
            // Deletion goes through the page view with the implementation object; if either is
            // missing, nothing is deleted but the menu still closes.
            deleteView.setOnClickListener(view -> {
                if (request.getPageView() != null && request.getAnnotImpl() != null) {
                    request.getPageView().deleteAnnotation(request.getAnnotImpl());
                }
                request.dismissMenu();
            });
        }

        // This finds the same R.id.attr view that was relabelled above, so the color entry carries
        // this listener.
        View colorView = menuView.findViewById(R.id.attr);
        if (colorView != null) {
            colorView.setOnClickListener(view -> {
                // A non-markup annotation, or one with no implementation object, is left
                // unchanged.
                if (request.getAnnotation() instanceof CPDFMarkupAnnotation
                        && request.getAnnotImpl() != null) {
                    CPDFMarkupAnnotation mark = (CPDFMarkupAnnotation) request.getAnnotation();
                    // Color and alpha are both set before updateAp so it sees the final values,
                    // and the page view is invalidated last so the redraw shows them.
                    mark.setColor(Color.YELLOW);
                    mark.setAlpha(255);
                    mark.updateAp();
                    request.getAnnotImpl().onAnnotAttrChange();
                    if (request.getPageView() != null) {
                        ((PageView) request.getPageView()).invalidate();
                    }
                }
                request.dismissMenu();
            });
        }

        return menuView;
    }
}
