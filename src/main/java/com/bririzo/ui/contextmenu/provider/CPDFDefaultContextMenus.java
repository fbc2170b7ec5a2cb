/*
 * Builds the stock registry, in which only highlight annotations have a provider; every other
 * request finds nothing and shows no menu until more providers are registered.
 */
package com.bririzo.ui.contextmenu.provider;

import com.bririzo.core.annotation.CPDFAnnotation;
import com.bririzo.ui.contextmenu.provider.providers.HighlightAnnotationMenuProvider;
import com.bririzo.ui.reader.CPDFReaderView;

public final class CPDFDefaultContextMenus {
    private CPDFDefaultContextMenus() {
    }

    public static CPDFContextMenuRegistry create(CPDFReaderView readerView) {
        CPDFContextMenuRegistry registry = new CPDFContextMenuRegistry();
        registry.registerAnnotationProvider(CPDFAnnotation.Type.HIGHLIGHT, new HighlightAnnotationMenuProvider());
        return registry;
    }
}
