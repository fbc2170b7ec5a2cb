/*
 * Listener told which page view selected an annotation and when one was deselected; the deselect
 * call may pass null for the annotation.
 */
package com.bririzo.ui.reader;

import androidx.annotation.Nullable;

import com.bririzo.core.annotation.CPDFAnnotation;
import com.bririzo.ui.proxy.CPDFBaseAnnotImpl;

public interface CPDFSelectAnnotCallback {
    void onAnnotationSelected(CPDFPageView cpdfPageView, CPDFBaseAnnotImpl<CPDFAnnotation> annotImpl);

    void onAnnotationDeselected(CPDFPageView cpdfPageView, @Nullable CPDFBaseAnnotImpl<CPDFAnnotation> annotImpl);
}
