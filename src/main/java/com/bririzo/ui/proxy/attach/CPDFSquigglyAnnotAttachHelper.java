/*
 * Turns a finished text selection into a squiggly markup annotation, reusing the touch routing of
 * CPDFMarkupAnnotAttachHelper. endSelecting converts each selection's bounds into unzoomed view
 * pixels to build one enclosing rectangle and joins the selected text, then sets quad points,
 * marked text and that rectangle, converted back to page coordinates, on the new annotation. When
 * the reader auto-selects created annotations, a tap at the rectangle's centre is sent to the
 * handler the page view returns.
 */
package com.bririzo.ui.proxy.attach;

import android.graphics.PointF;
import android.graphics.RectF;
import android.text.TextUtils;

import com.bririzo.core.annotation.CPDFAnnotation;
import com.bririzo.core.annotation.CPDFSquigglyAnnotation;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.core.page.CPDFTextPage;
import com.bririzo.core.page.CPDFTextSelection;
import com.bririzo.ui.attribute.CPDFSquigglyAttr;
import com.bririzo.ui.proxy.IInputEventHandler;
import com.bririzo.ui.reader.ReaderView;
import com.bririzo.ui.widget.selection.TextSelectionQuadPoints;

import java.util.List;

public class CPDFSquigglyAnnotAttachHelper extends CPDFMarkupAnnotAttachHelper{

    @Override
    public boolean endSelecting(CPDFPage page, List<CPDFTextSelection> selections) {
        // Read before any check, so readerAttribute must already be set by onInit even when there
        // is no selection.
        CPDFSquigglyAttr squigglyAttr = readerAttribute.getAnnotAttribute().getSquigglyAttr();
        if (selections != null && selections.size() > 0 &&
                tpdfPage != null && pageView != null && readerView != null){
            RectF pageSize = readerView.getPageNoZoomSize(pageView.getPageNum());
            if (pageSize.isEmpty()){
                return false;
            }
            CPDFTextPage textPage =  tpdfPage.getTextPage();
            if (textPage == null || !textPage.isValid()){
                return false;
            }
            CPDFSquigglyAnnotation squigglyAnnotation = (CPDFSquigglyAnnotation) tpdfPage.addAnnot(CPDFAnnotation.Type.SQUIGGLY);
            if (squigglyAnnotation == null || !squigglyAnnotation.isValid()){
                return false;
            }
            squigglyAnnotation.setColor(squigglyAttr.getColor());
            squigglyAnnotation.setAlpha(squigglyAttr.getAlpha());
            int size = selections.size();
            RectF totalRect = new RectF();
            StringBuilder textBuilder = new StringBuilder();
            for (int i = 0; i < size; i++) {
                CPDFTextSelection select = selections.get(i);
                if (select != null){
                    RectF pdfSelectRect = select.getQuadBounds();
                    RectF dpiRect = tpdfPage.convertRectFromPage(((ReaderView)readerView).isCropMode(), pageSize.width(), pageSize.height(), pdfSelectRect);
                    // The first selection's bounds seed totalRect and each later one widens it, so
                    // it encloses every selection in view pixels.
                    if (totalRect.isEmpty()){
                        totalRect.set(dpiRect);
                    }else {
                        totalRect.union(dpiRect);
                    }
                    // Null or empty text is skipped, and pieces are joined with no separator.
                    String text = textPage.getText(select.getTextRange());
                    if (! TextUtils.isEmpty(text)){
                        textBuilder.append(text);
                    }
                }
            }
            // The centre is in the same unzoomed view coordinates as totalRect, not page
            // coordinates.
            PointF pdfCenterPoint = new PointF(totalRect.centerX(), totalRect.centerY());
            squigglyAnnotation.setQuadPoints(TextSelectionQuadPoints.collect(selections));
            squigglyAnnotation.setMarkedText(textBuilder.toString());
            // Converting totalRect back yields a page-coordinate rectangle enclosing every
            // selection.
            squigglyAnnotation.setRect(tpdfPage.convertRectToPage(((ReaderView)readerView).isCropMode(), pageSize.width(), pageSize.height(), totalRect));
            squigglyAnnotation.updateAp();
            IInputEventHandler activeAnnotAttachHandler = pageView.addAnnotation(squigglyAnnotation, true);
            if (activeAnnotAttachHandler != null && readerView.isAutoSelectCreatedAnnotation()) {
                activeAnnotAttachHandler.onSingleTapUp(pdfCenterPoint.x, pdfCenterPoint.y);
            }
            // Returns false when the created annotation is auto-selected and true otherwise.
            return ! readerView.isAutoSelectCreatedAnnotation();
        }
        // Reached only for a null or empty selection list or a missing page or view.
        return super.endSelecting(page, selections);
    }
}
