package com.bririzo.ui.proxy;

import android.content.Context;
import android.graphics.Canvas;

import com.bririzo.core.annotation.CPDFAnnotation;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.ui.reader.PageView;
import com.bririzo.ui.reader.ReaderView;

/**
 * The UI side of one annotation: it draws the annotation on its page view and handles its input.
 */
public interface IAnnotationImpl<T extends CPDFAnnotation> extends IInputEventHandler<T> {
    void onInit(ReaderView readerView, PageView pageView, CPDFPage pdfPage, T annotation);

    T onGetAnnotation();

    /**
     * Called after the annotation's attributes changed, to reload what the impl derives from them.
     */
    void onAnnotAttrChange();

    /**
     * @param scale Current zoom of the page view.
     */
    void onDraw(Context context, Canvas canvas, float scale);
}
