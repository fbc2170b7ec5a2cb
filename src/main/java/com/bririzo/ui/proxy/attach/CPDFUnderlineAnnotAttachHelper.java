/*
 * Turns a finished text selection into an underline markup annotation on the current page.
 * endSelecting reads the underline color and alpha from the reader attributes. It converts each
 * selection's quad bounds using the page's unzoomed size and the crop mode, merges them into one
 * bounding rectangle, and joins the selected text. The annotation gets the quad points, the marked
 * text and the merged rectangle converted back to page space. Its appearance is then rebuilt and
 * it is handed to the page view. When the selection list is empty or the page or views are
 * missing, the parent class handles the call.
 */
package com.bririzo.ui.proxy.attach;

import android.graphics.PointF;
import android.graphics.RectF;
import android.text.TextUtils;

import com.bririzo.core.annotation.CPDFAnnotation;
import com.bririzo.core.annotation.CPDFUnderlineAnnotation;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.core.page.CPDFTextPage;
import com.bririzo.core.page.CPDFTextSelection;
import com.bririzo.ui.attribute.CPDFUnderlineAttr;
import com.bririzo.ui.proxy.IInputEventHandler;
import com.bririzo.ui.reader.ReaderView;
import com.bririzo.ui.widget.selection.TextSelectionQuadPoints;

import java.util.List;

public class CPDFUnderlineAnnotAttachHelper extends CPDFMarkupAnnotAttachHelper{

    public CPDFUnderlineAnnotAttachHelper() {

    }

    @Override
    public boolean endSelecting(CPDFPage page, List<CPDFTextSelection> textSelections) {
        CPDFUnderlineAttr attr = readerAttribute.getAnnotAttribute().getUnderlineAttr();
        // All four must be present because the text page, page size and view insertion below
        // depend on them; otherwise the parent's endSelecting decides the result.
        if(textSelections != null && textSelections.size() > 0 && tpdfPage != null && pageView != null && readerView != null) {
            RectF pageRectF = readerView.getPageNoZoomSize(pageView.getPageNum());
            // An empty unzoomed page size would leave nothing to scale the rectangles against, so
            // no annotation is created.
            if(pageRectF.isEmpty()){
                return false;
            }
            CPDFTextPage textPage = tpdfPage.getTextPage();
            if(textPage == null || !textPage.isValid()) {
                return false;
            }
            // The annotation is added to the page before the loop runs; a null or invalid result
            // stops the method with false.
            CPDFUnderlineAnnotation annotation = (CPDFUnderlineAnnotation) tpdfPage.addAnnot(CPDFAnnotation.Type.UNDERLINE);
            if(annotation == null || !annotation.isValid()) {
                return false;
            }
            annotation.setColor(attr.getColor());
            annotation.setAlpha(attr.getAlpha());
            int quadSize = textSelections.size();
            RectF unionRect = new RectF();
            StringBuilder text = new StringBuilder();
            for(int i=0;i<quadSize;i++) {
                CPDFTextSelection selection = textSelections.get(i);
                if(selection == null) {
                    continue;
                }
                RectF rectF = selection.getQuadBounds();
                RectF penRectF = tpdfPage.convertRectFromPage( ((ReaderView)readerView).isCropMode(),pageRectF.width(), pageRectF.height(), rectF);
                // Seeding from the first converted rect keeps the RectF's starting zero rectangle
                // out of the union.
                if (unionRect.isEmpty()) {
                    unionRect.set(penRectF);
                } else {
                    unionRect.union(penRectF);
                }
                // Pieces are joined with no separator, so selections reading "foo" and "bar" give
                // "foobar"; empty pieces add nothing.
                String quadText = textPage.getText(selection.getTextRange());
                if(!TextUtils.isEmpty(quadText)) {
                    text.append(quadText);
                }
            }
            // The center is taken in the converted coordinates so it can go straight to the tap
            // handler below.
            PointF viewCenter = new PointF(unionRect.centerX(), unionRect.centerY());
            annotation.setQuadPoints(TextSelectionQuadPoints.collect(textSelections));
            annotation.setMarkedText(text.toString());
            // The union was built in converted coordinates, so it is mapped back with the same
            // crop mode and size before becoming the annotation's rect.
            annotation.setRect(tpdfPage.convertRectToPage(((ReaderView) readerView).isCropMode(), pageRectF.width(), pageRectF.height(), unionRect));
            annotation.updateAp();
            IInputEventHandler eventHandler = pageView.addAnnotation(annotation, true);
            if (eventHandler != null && readerView.isAutoSelectCreatedAnnotation()) {
                eventHandler.onSingleTapUp(viewCenter.x, viewCenter.y);
            }
            // The result is false whenever auto-select is on, even if no event handler came back,
            // and true otherwise.
            return !readerView.isAutoSelectCreatedAnnotation();
        }
        return super.endSelecting(page, textSelections);
    }
}
