/*
 * Creates the UI-side implementation for a core annotation. It looks up an implementation class in
 * a registry, instantiates it reflectively, initialises it with its views and page, and wires
 * change notifications for undo.
 */
package com.bririzo.ui.proxy;

import com.bririzo.core.annotation.CPDFAnnotation;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.ui.reader.CPDFReaderView;
import com.bririzo.ui.reader.PageView;
import com.bririzo.ui.reader.ReaderView;

public class CPDFAnnotationImplBuilder {

    private CPDFAnnotImplRegistry annotImplRegistry;


    /**
     * A null registry is rejected at construction, so build can use it without checks.
     */
    public CPDFAnnotationImplBuilder(CPDFAnnotImplRegistry annotImplRegistry) {
        if (annotImplRegistry != null) {
            this.annotImplRegistry = annotImplRegistry;
        } else {
            throw new IllegalArgumentException("The renderRegistry cannot be null");
        }
    }

    public CPDFBaseAnnotImpl build(ReaderView parentView, PageView pageView, CPDFPage page, CPDFAnnotation cpdfAnnotation) {
        CPDFBaseAnnotImpl annotImpl = null;
        // The lookup is keyed by the annotation's runtime class; with no registered class, build
        // returns null.
        Class clazz = annotImplRegistry.getAnnotImpl(cpdfAnnotation.getClass());
        if (clazz != null) {
            try {
                // Needs an accessible no-arg constructor; if instantiation fails, the exception is
                // printed and build returns null.
                annotImpl = (CPDFBaseAnnotImpl) clazz.newInstance();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InstantiationException e) {
                e.printStackTrace();
            }
        } else {
            return null;
        }

        if (annotImpl != null) {
            annotImpl.onInit(parentView, pageView, page, cpdfAnnotation);

            if (parentView instanceof CPDFReaderView) {
                CPDFReaderView readerView = (CPDFReaderView) parentView;
                // Annotation changes reach the reader view only when its undo manager exists and
                // is enabled.
                if (readerView.getUndoManager() != null && readerView.getUndoManager().isEnable()) {
                    cpdfAnnotation.setOnAnnotationChangedListener(readerView);
                }
            }

            // Attribute sync runs after onInit and listener setup, and only for valid annotations.
            if (cpdfAnnotation.isValid()) {
                annotImpl.onAnnotAttrChange();
            }

        }

        return annotImpl;
    }
}
