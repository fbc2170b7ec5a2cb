/*
 * Handles movie annotations by storing the typed annotation in onInit and sending taps inside area
 * to onTouchMovieAnnot. That hook is empty here, so a hit only consumes the tap.
 */
package com.bririzo.ui.proxy;

import android.graphics.RectF;

import com.bririzo.core.annotation.CPDFAnnotation;
import com.bririzo.core.annotation.CPDFMovieAnnotation;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.ui.reader.PageView;
import com.bririzo.ui.reader.ReaderView;

public class CPDFMovieAnnotImpl extends CPDFAnnotDefaultImpl {

    private CPDFMovieAnnotation movieAnnotation;

    @Override
    public void onInit(ReaderView readerView, PageView pageView, CPDFPage pdfPage, CPDFAnnotation pdfAnnotation) {
        super.onInit(readerView, pageView, pdfPage, pdfAnnotation);
        // The cast requires a CPDFMovieAnnotation; any other annotation type throws
        // ClassCastException.
        movieAnnotation = (CPDFMovieAnnotation) pdfAnnotation;
    }

    public void onTouchMovieAnnot(CPDFMovieAnnotation movieAnnotation) {

    }


    @Override
    public boolean onSingleTapUp(float x, float y) {
        RectF area = this.area;
        if (area != null && area.contains(x, y)) {
            onTouchMovieAnnot(movieAnnotation);
            return true;
        }

        // A null area or a miss returns false, so the tap is not consumed.
        return false;
    }
}
