/*
 * Turns a finished text selection into a highlight annotation. When selections exist and the page
 * and views are set, endSelecting adds a highlight with the configured color and alpha. It merges
 * the bounds of every non-null selection into one rect and joins their text as the marked text. It
 * then sets quad points, converts the rect to page coordinates and updates the appearance before
 * adding the highlight to the page view. A null or empty selection list, or missing views, falls
 * back to the base class's endSelecting.
 */
package com.bririzo.ui.proxy.attach;

import android.graphics.PointF;
import android.graphics.RectF;
import android.text.TextUtils;

import com.bririzo.core.annotation.CPDFAnnotation;
import com.bririzo.core.annotation.CPDFHighlightAnnotation;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.core.page.CPDFTextPage;
import com.bririzo.core.page.CPDFTextSelection;
import com.bririzo.ui.attribute.CPDFHighlightAttr;
import com.bririzo.ui.proxy.IInputEventHandler;
import com.bririzo.ui.widget.selection.TextSelectionQuadPoints;

import java.util.List;

public class CPDFHighlightAnnotAttachHelper extends CPDFMarkupAnnotAttachHelper {

    @Override
    public boolean endSelecting(CPDFPage page, List<CPDFTextSelection> selections) {

        CPDFHighlightAttr highlightAttr = readerAttribute.getAnnotAttribute().getHighlightAttr();

        if (selections != null && selections.size() > 0) {
            if (tpdfPage == null || pageView == null || readerView == null) {
                return super.endSelecting(page, selections);
            }

            RectF pageNoZoomSize = readerView.getPageNoZoomSize(pageView.getPageNum());

            // An empty unzoomed page size stops creation before any annotation is added.
            if (pageNoZoomSize.isEmpty()) {
                return false;
            }


            CPDFTextPage textPage = tpdfPage.getTextPage();

            if (textPage == null || !textPage.isValid()) {
                return false;
            }

            CPDFHighlightAnnotation highlightAnnot = (CPDFHighlightAnnotation) tpdfPage.addAnnot(CPDFAnnotation.Type.HIGHLIGHT);

            if (highlightAnnot != null && highlightAnnot.isValid()) {
                highlightAnnot.setColor(highlightAttr.getColor());
                highlightAnnot.setAlpha(highlightAttr.getAlpha());

                int selectSize = selections.size();
                RectF collectRect = new RectF();
                StringBuilder markedTextBuilder = new StringBuilder();

                for (int i = 0; i < selectSize; i++) {
                    CPDFTextSelection selection = selections.get(i);
                    if (selection != null) {
                        RectF rectF = selection.getQuadBounds();
                        // Each selection's quad bounds are converted from page coordinates into
                        // unzoomed view space for merging; the merged rect is converted back once
                        // at the end.
                        RectF bounds = tpdfPage.convertRectFromPage(
                                readerView.isCropMode(),
                                pageNoZoomSize.width(),
                                pageNoZoomSize.height(),
                                rectF);
                        // The first non-empty bounds seed the merged rect and later ones widen it;
                        // e.g. (10,10,100,20) and (10,25,60,35) give (10,10,100,35).
                        if (collectRect.isEmpty()) {
                            collectRect.set(bounds);
                        } else {
                            collectRect.union(bounds);
                        }

                        // Text is appended with no separator, so "end of" followed by "line"
                        // yields "end ofline".
                        String range = textPage.getText(selection.getTextRange());
                        if (!TextUtils.isEmpty(range)) {
                            markedTextBuilder.append(range);
                        }
                    }
                }

                // The center of the merged view-space rect is kept as the point for a simulated
                // tap on the new highlight.
                PointF centerPoint = new PointF(collectRect.centerX(), collectRect.centerY());

                // Quad points come from the full selection list, while the rect and marked text
                // skip null entries.
                highlightAnnot.setQuadPoints(TextSelectionQuadPoints.collect(selections));
                highlightAnnot.setMarkedText(markedTextBuilder.toString());

                highlightAnnot.setRect(tpdfPage.convertRectToPage(
                        readerView.isCropMode(),
                        pageNoZoomSize.width(),
                        pageNoZoomSize.height(),
                        collectRect
                ));
                highlightAnnot.updateAp();

                IInputEventHandler iInputEventHandler = pageView.addAnnotation(highlightAnnot, true);
                // With auto-select on, a single tap at the merged center is replayed on the
                // handler returned for the new annotation.
                if (null != iInputEventHandler && readerView.isAutoSelectCreatedAnnotation()) {
                    iInputEventHandler.onSingleTapUp(centerPoint.x, centerPoint.y);
                }
                // Returns false when the new highlight is handed to auto-select and true
                // otherwise.
                return !readerView.isAutoSelectCreatedAnnotation();
            }
        } else {
            // A null or empty selection list is handled entirely by the base class.
            return super.endSelecting(page, selections);
        }


        // Reached when the highlight could not be added or is not valid.
        return false;
    }

}
