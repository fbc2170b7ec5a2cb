/*
 * Chooses the view for a context-menu request from three provider sources, tried in a fixed order.
 * First comes the provider keyed by the request's annotation type, then the one keyed by its menu
 * type, then the fallback list in registration order. A provider is asked for a view only if
 * supports accepts the request. A null view moves the search on to the next source. The
 * registration methods return the registry so calls can be chained.
 */
package com.bririzo.ui.contextmenu.provider;

import android.view.LayoutInflater;
import android.view.View;

import com.bririzo.core.annotation.CPDFAnnotation;
import com.bririzo.ui.contextmenu.IContextMenuShowListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class CPDFContextMenuRegistry {
    /**
     * One provider per key; registering the same type again replaces the earlier provider.
     */
    private final Map<CPDFAnnotation.Type, CPDFContextMenuProvider> annotationProviders = new HashMap<>();
    private final Map<IContextMenuShowListener.ContextMenuType, CPDFContextMenuProvider> typeProviders = new HashMap<>();
    /**
     * Unlike the keyed maps, this list keeps duplicates and tries them in insertion order.
     */
    private final List<CPDFContextMenuProvider> fallbackProviders = new ArrayList<>();

    public CPDFContextMenuRegistry registerAnnotationProvider(CPDFAnnotation.Type type, CPDFContextMenuProvider provider) {
        // Null types or providers are ignored without error.
        if (type != null && provider != null) {
            annotationProviders.put(type, provider);
        }
        return this;
    }

    public CPDFContextMenuRegistry registerTypeProvider(IContextMenuShowListener.ContextMenuType type, CPDFContextMenuProvider provider) {
        if (type != null && provider != null) {
            typeProviders.put(type, provider);
        }
        return this;
    }

    public CPDFContextMenuRegistry registerProvider(CPDFContextMenuProvider provider) {
        if (provider != null) {
            fallbackProviders.add(provider);
        }
        return this;
    }

    public View createView(CPDFContextMenuRequest request, LayoutInflater inflater) {
        if (request == null || inflater == null) {
            return null;
        }

        CPDFAnnotation annotation = request.getAnnotation();
        // Requests from forType have no annotation and go straight to the menu-type provider.
        if (annotation != null) {
            View view = createViewIfSupported(annotationProviders.get(annotation.getType()), request, inflater);
            if (view != null) {
                return view;
            }
        }

        View view = createViewIfSupported(typeProviders.get(request.getType()), request, inflater);
        if (view != null) {
            return view;
        }

        for (CPDFContextMenuProvider provider : fallbackProviders) {
            View fallbackView = createViewIfSupported(provider, request, inflater);
            if (fallbackView != null) {
                return fallbackView;
            }
        }
        // A null result here makes the controller dismiss any open menu.
        return null;
    }

    private View createViewIfSupported(CPDFContextMenuProvider provider,
                                       CPDFContextMenuRequest request,
                                       LayoutInflater inflater) {
        if (provider == null || !provider.supports(request)) {
            return null;
        }
        return provider.createView(request, inflater);
    }
}
