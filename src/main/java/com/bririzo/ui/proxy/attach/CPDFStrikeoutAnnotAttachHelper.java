/*
 * Turns a finished text selection into one strikeout annotation, with color and alpha taken from
 * the reader's strikeout attribute. If the selection list is null or empty, or the page, page view
 * or reader view is missing, the call goes to the inherited endSelecting. Each non-null
 * selection's quad bounds are converted to view space and merged into one bounding box, and its
 * text is appended to the marked text. The quad points of all selections go onto the annotation,
 * and the box is converted back to page space before the appearance is built and the annotation is
 * added.
 */
package com.bririzo.ui.proxy.attach;

import android.graphics.PointF;
import android.graphics.RectF;
import android.text.TextUtils;

import com.bririzo.core.annotation.CPDFAnnotation;
import com.bririzo.core.annotation.CPDFStrikeoutAnnotation;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.core.page.CPDFTextPage;
import com.bririzo.core.page.CPDFTextSelection;
import com.bririzo.ui.attribute.CPDFStrikeoutAttr;
import com.bririzo.ui.proxy.IInputEventHandler;
import com.bririzo.ui.widget.selection.TextSelectionQuadPoints;

import java.util.List;

public class CPDFStrikeoutAnnotAttachHelper extends CPDFMarkupAnnotAttachHelper {

    @Override
    public boolean endSelecting(CPDFPage page, List<CPDFTextSelection> totalTextSelection) {
        CPDFStrikeoutAttr strikeoutAttr = readerAttribute.getAnnotAttribute().getStrikeoutAttr();
        if (totalTextSelection != null
                && totalTextSelection.size() > 0
                && tpdfPage != null
                && pageView != null
                && readerView != null
        ) {
            RectF pageSize = readerView.getPageNoZoomSize(pageView.getPageNum());
            if (pageSize.isEmpty()){
                return false;
            }
            CPDFTextPage textPage = tpdfPage.getTextPage();
            if (textPage == null || !textPage.isValid()) {
                return false;
            }
            CPDFStrikeoutAnnotation strikeoutAnnotation = (CPDFStrikeoutAnnotation) tpdfPage.addAnnot(CPDFAnnotation.Type.STRIKEOUT);
            if (strikeoutAnnotation == null || !strikeoutAnnotation.isValid()) {
                return false;
            }
            strikeoutAnnotation.setColor(strikeoutAttr.getColor());
            strikeoutAnnotation.setAlpha(strikeoutAttr.getAlpha());

            int size = totalTextSelection.size();
            RectF annotRect = new RectF();
            StringBuilder annotMarkedText = new StringBuilder();
            for (int i = 0; i < size; i++) {
                CPDFTextSelection textSelection = totalTextSelection.get(i);
                if (textSelection == null) {
                    continue;
                }
                RectF textSelectionRect = textSelection.getQuadBounds();
                RectF rect = tpdfPage.convertRectFromPage(readerView.isCropMode(), pageSize.width(), pageSize.height(), textSelectionRect);
                // The first rect seeds the union. A zero-area rect leaves annotRect empty, so the
                // next rect replaces it instead of joining it.
                if (annotRect.isEmpty()) {
                    annotRect.set(rect);
                } else {
                    annotRect.union(rect);
                }
                // Text from each range is joined in list order with no separator.
                String markedText = textPage.getText(textSelection.getTextRange());
                if (!TextUtils.isEmpty(markedText)) {
                    annotMarkedText.append(markedText);
                }
            }

            // The centre is taken in view space before conversion, because it feeds the simulated
            // tap below.
            PointF centerPoint = new PointF(annotRect.centerX(), annotRect.centerY());

            PointF[] fsQuadPoints = TextSelectionQuadPoints.collect(totalTextSelection);
            strikeoutAnnotation.setQuadPoints(fsQuadPoints);
            strikeoutAnnotation.setMarkedText(annotMarkedText.toString());
            RectF unzoomAnnotRect = tpdfPage.convertRectToPage(readerView.isCropMode(), pageSize.width(), pageSize.height(),annotRect);
            strikeoutAnnotation.setRect(unzoomAnnotRect);
            strikeoutAnnotation.updateAp();
            IInputEventHandler<?> eventHandler = pageView.addAnnotation(strikeoutAnnotation, true);
            if (eventHandler != null && readerView.isAutoSelectCreatedAnnotation()){
                // A simulated tap at the centre of the box selects the new annotation when
                // auto-select is on.
                eventHandler.onSingleTapUp(centerPoint.x, centerPoint.y);
            }
            // Returns false when the new annotation was auto-selected and true otherwise.
            return !readerView.isAutoSelectCreatedAnnotation();
        }

        return super.endSelecting(page, totalTextSelection);
    }
}
