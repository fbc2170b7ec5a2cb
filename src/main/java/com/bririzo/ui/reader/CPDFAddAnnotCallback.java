/*
 * Tells a listener of an added annotation, with its page view and impl.
 */
package com.bririzo.ui.reader;

import com.bririzo.core.annotation.CPDFAnnotation;
import com.bririzo.ui.proxy.CPDFBaseAnnotImpl;

public interface CPDFAddAnnotCallback {
    void onAddAnnotation(CPDFPageView cpdfPageView, CPDFBaseAnnotImpl<CPDFAnnotation> annotImpl);
}
