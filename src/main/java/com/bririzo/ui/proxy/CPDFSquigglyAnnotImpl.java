/*
 * Draws squiggly underlines for a text-markup annotation and rebuilds its quads from a finished
 * text selection. onDraw builds one Path of quadratic-curve waves covering all quads and reuses it
 * until the zoom changes by more than 0.001 or onAnnotAttrChange clears it. For each quad it first
 * tries a wave along the quad's exact bottom edge (appendExactSquiggle); otherwise it uses an
 * axis-aligned wave placed by the quad's text direction of 0, 90, 180 or 270. startSelect hides
 * the context menu, and endSelecting writes the selected text, bounds, quad points and appearance
 * back to the annotation and then redraws.
 */
package com.bririzo.ui.proxy;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.text.TextUtils;

import com.bririzo.core.annotation.CPDFMarkupAnnotation;
import com.bririzo.core.annotation.CPDFSquigglyAnnotation;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.core.page.CPDFTextSelection;
import com.bririzo.core.utils.TMathUtils;
import com.bririzo.ui.reader.PageView;
import com.bririzo.ui.reader.ReaderView;
import com.bririzo.ui.widget.selection.TextSelectionQuadPoints;

import java.util.List;

public class CPDFSquigglyAnnotImpl extends CPDFMarkupAnnotImpl {

    private final RectF drawRect = new RectF();
    private Path path = new Path();
    /**
     * Zoom the cached path was built for; 0 forces a rebuild on the next draw.
     */
    private float oldScale;
    private final PointF topStart = new PointF();
    private final PointF topEnd = new PointF();
    private final PointF bottomStart = new PointF();
    private final PointF bottomEnd = new PointF();
    /**
     * Page kept from onInit and used by onDraw to read the page width.
     */
    CPDFPage tpdfPage;

    @Override
    public void onInit(ReaderView readerView, PageView pageView, CPDFPage tpdfPage, CPDFMarkupAnnotation annotation) {
        super.onInit(readerView, pageView, tpdfPage, annotation);
        this.tpdfPage = tpdfPage;

        // The path is stroked rather than filled, with rounded joins and ends between the curve
        // segments.
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStyle(Paint.Style.STROKE);
    }

    @Override
    public void onAnnotAttrChange() {
        super.onAnnotAttrChange();
        // Clearing both the path and oldScale forces onDraw to rebuild from the new quads.
        path.reset();
        oldScale = 0;
    }

    @Override
    public void onDraw(Context context, Canvas canvas, float scale) {
        // With no quads, nothing is drawn and the cached path is left as it was.
        if (quadRects == null) {
            return;
        }

        final int n = quadRects.length;
        // Rebuilds when there is no path, when it is empty, or when the zoom has moved; otherwise
        // the cached path is drawn again.
        if (path == null || path.isEmpty() || Math.abs(oldScale - scale) > 0.001f) {
            if (path == null) {
                path = new Path();
            } else {
                path.reset();
            }

            // Fall back to axis-aligned waves when the exact quad edges are unavailable.
            for (int i = 0; i < n; i++) {
                // When the exact wave was appended, the axis-aligned fallback for this quad is
                // skipped.
                if (appendExactSquiggle(i, scale)) {
                    continue;
                }

                TMathUtils.scaleRectF(quadRects[i], drawRect, scale);

                float waveAmplitude;// wave amplitude
                float halfwaveLength;// wave half wavelength

                float scaledLength;
                float length;
                // For 0 and 180 the text runs horizontally, so the wave runs along the width and
                // its size comes from the height; for other directions the two are swapped.
                int mode = resolveTextDirection(i, quadRects[i]);
                if (mode == 0 || mode == 180) {
                    scaledLength = Math.abs(drawRect.height());
                    length = Math.abs(drawRect.width());
                } else {
                    scaledLength = Math.abs(drawRect.width());
                    length = Math.abs(drawRect.height());
                }

                // Amplitude grows with line thickness and the half-wave length with zoom: a 16 px
                // tall quad at scale 2 gives an amplitude of 16*6/32+1 = 4 and half-waves of 6 px.
                waveAmplitude = scaledLength * 6.0f / 32f + 1;
                halfwaveLength = 3 * scale;

                // The loop below makes waveCount-1 curves after its moveTo, so the line can stop
                // up to one half-wave short: a 100 px length gives 17, and the wave ends at 96 px.
                int waveCount = (int) Math.ceil(length / halfwaveLength);

                float pageWidth = readerView.getPageSize(tpdfPage.getPageNum()).width();
                // Quads longer than the page width are skipped and get no wave.
                if (tpdfPage != null && length > pageWidth) {
                    continue;
                }

                // 90 and 270 run the wave down the left and right edges, 180 along the top edge,
                // and 0 or any other value along the bottom edge; in each case odd and even steps
                // bend to opposite sides.
                switch (mode) {
                    case 90:
                        for (int j = 0; j < waveCount; j++) {
                            if (j == 0) {
                                path.moveTo(drawRect.left, drawRect.top);
                            } else {
                                if (j % 2 == 1) {
                                    path.quadTo(drawRect.left + waveAmplitude, drawRect.top + (j - 0.5f) * halfwaveLength, drawRect.left - waveAmplitude, drawRect.top + j * halfwaveLength);
                                } else {
                                    path.quadTo(drawRect.left - waveAmplitude, drawRect.top + (j - 0.5f) * halfwaveLength, drawRect.left + waveAmplitude, drawRect.top + j * halfwaveLength);
                                }
                            }
                        }
                        break;
                    case 180:
                        for (int j = 0; j < waveCount; j++) {
                            if (j == 0) {
                                path.moveTo(drawRect.left, drawRect.top);
                            } else {
                                if (j % 2 == 1) {
                                    path.quadTo(drawRect.left + (j - 0.5f) * halfwaveLength, drawRect.top - waveAmplitude, drawRect.left + j * halfwaveLength, drawRect.top);
                                } else {
                                    path.quadTo(drawRect.left + (j - 0.5f) * halfwaveLength, drawRect.top + waveAmplitude, drawRect.left + j * halfwaveLength, drawRect.top);
                                }
                            }
                        }
                        break;
                    case 270:
                        for (int j = 0; j < waveCount; j++) {
                            if (j == 0) {
                                path.moveTo(drawRect.right, drawRect.top);
                            } else {
                                if (j % 2 == 1) {
                                    path.quadTo(drawRect.right + waveAmplitude, drawRect.top + (j - 0.5f) * halfwaveLength, drawRect.right - waveAmplitude, drawRect.top + j * halfwaveLength);
                                } else {
                                    path.quadTo(drawRect.right - waveAmplitude, drawRect.top + (j - 0.5f) * halfwaveLength, drawRect.right + waveAmplitude, drawRect.top + j * halfwaveLength);
                                }
                            }
                        }
                        break;
                    case 0:
                    default:
                        for (int j = 0; j < waveCount; j++) {
                            if (j == 0) {
                                path.moveTo(drawRect.left, drawRect.bottom);
                            } else {
                                if (j % 2 == 1) {
                                    path.quadTo(drawRect.left + (j - 0.5f) * halfwaveLength, drawRect.bottom - waveAmplitude, drawRect.left + j * halfwaveLength, drawRect.bottom);
                                } else {
                                    path.quadTo(drawRect.left + (j - 0.5f) * halfwaveLength, drawRect.bottom + waveAmplitude, drawRect.left + j * halfwaveLength, drawRect.bottom);
                                }
                            }
                        }
                        break;
                }
            }
        }
        // Recorded even when the cached path is reused, so only a real zoom change triggers a
        // rebuild.
        oldScale = scale;
        // The stroke width follows the zoom, giving 1.5 px at scale 1 and 3 px at scale 2.
        paint.setStrokeWidth(1.5f * scale);
        canvas.drawPath(path, paint);
    }

    private boolean appendExactSquiggle(int index, float scale) {
        // Returns false when view-space quad edges are unavailable, so onDraw falls back to the
        // axis-aligned wave.
        if (!copyViewQuadEdges(index, scale, topStart, topEnd, bottomStart, bottomEnd)) {
            return false;
        }

        // The wave runs along the bottom quad edge; its amplitude follows the quad height.
        float baselineDx = bottomEnd.x - bottomStart.x;
        float baselineDy = bottomEnd.y - bottomStart.y;
        float baselineLength = (float) Math.sqrt(baselineDx * baselineDx + baselineDy * baselineDy);
        // A bottom edge shorter than 0.001 has no usable direction, so the fallback handles it.
        if (baselineLength < 0.001f) {
            return false;
        }

        // The height vector runs from the midpoint of the top edge to the midpoint of the bottom
        // edge, and its length sets the amplitude in the same way as the fallback.
        float heightDx = (bottomStart.x + bottomEnd.x - (topStart.x + topEnd.x)) / 2f;
        float heightDy = (bottomStart.y + bottomEnd.y - (topStart.y + topEnd.y)) / 2f;
        float amplitude = (float) Math.sqrt(heightDx * heightDx + heightDy * heightDy) * 6.0f / 32f + 1;
        float halfWave = 3 * scale;
        // (ux, uy) is the unit vector along the baseline, and (nx, ny) is that vector rotated a
        // quarter turn, used to offset the control points sideways.
        float ux = baselineDx / baselineLength;
        float uy = baselineDy / baselineLength;
        float nx = -uy;
        float ny = ux;
        // Always at least one segment. A 20 px baseline with 6 px half-waves gives 4 segments; the
        // last runs from 18 to 20, because end is clamped to the baseline length.
        int segmentCount = Math.max(1, (int) Math.ceil(baselineLength / halfWave));

        path.moveTo(bottomStart.x, bottomStart.y);
        for (int segment = 1; segment <= segmentCount; segment++) {
            float start = (segment - 1) * halfWave;
            float end = Math.min(segment * halfWave, baselineLength);
            float mid = (start + end) / 2f;
            // Odd segments bend toward the negative normal. For a left-to-right baseline in y-down
            // coordinates that is upward, matching the fallback's first curve.
            float controlSign = segment % 2 == 1 ? -1f : 1f;

            float controlX = bottomStart.x + ux * mid + nx * amplitude * controlSign;
            float controlY = bottomStart.y + uy * mid + ny * amplitude * controlSign;
            float endX = bottomStart.x + ux * end;
            float endY = bottomStart.y + uy * end;
            path.quadTo(controlX, controlY, endX, endY);
        }
        return true;
    }

    private void updateAnnotAttr(List<CPDFTextSelection> selections) {
        // Any missing view, page or annotation leaves the annotation unchanged and skips the menu
        // as well.
        if (readerView == null || pdfPage == null || !pdfPage.isValid() || annotation == null || !annotation.isValid() || pageView == null) {
            return;
        }

        RectF pageSize = readerView.getPageNoZoomSize(pageView.getPageNum());
        if (pageSize.isEmpty()) {
            return;
        }

        // Casting through Object skips the compile-time type check; the cast succeeds at run time
        // only if the object really is a squiggly annotation.
        CPDFSquigglyAnnotation squigglyAnnotation = (CPDFSquigglyAnnotation) (Object) annotation;
        int count = selections.size();
        RectF bbox = new RectF();
        StringBuilder sb = new StringBuilder();
        // Null selections are skipped. The bounds are joined in view space and converted back to
        // page space once, after the loop.
        for (int i = 0; i < count; i++) {
            CPDFTextSelection tpdfTextSelection = selections.get(i);
            if (tpdfTextSelection == null) {
                continue;
            }
            RectF workBbox = tpdfTextSelection.getQuadBounds();
            workBbox = pdfPage.convertRectFromPage(readerView.isCropMode(), pageSize.width(), pageSize.height(), workBbox);
            // The first rectangle seeds bbox; an empty result also lets the next one replace it
            // rather than be joined to it.
            if (bbox.isEmpty()) {
                bbox.set(workBbox);
            } else {
                bbox.union(workBbox);
            }
            // Words are joined with no separator between selections.
            String word = textPage.getText(tpdfTextSelection.getTextRange());
            if (!TextUtils.isEmpty(word)) {
                sb.append(word);
            }
        }
        squigglyAnnotation.setMarkedText(sb.toString());
        bbox = pdfPage.convertRectToPage(readerView.isCropMode(), pageSize.width(), pageSize.height(), bbox);
        // Rectangle, quad points and appearance are set in that order, each only if the one before
        // succeeded; the cached path is cleared and the page redrawn only if all three succeed.
        if (squigglyAnnotation.setRect(bbox)) {
            if (squigglyAnnotation.setQuadPoints(TextSelectionQuadPoints.collect(selections))) {
                if (squigglyAnnotation.updateAp()) {
                    path.reset();
                    onAnnotAttrChange();
                    if (pageView != null) {
                        pageView.invalidate();
                    }
                }
            }
        }
        // The menu is reopened whether or not the updates succeeded.
        showContextMenu(readerView, pageView, area);
    }

    @Override
    public boolean startSelect(CPDFPage tpdfPage, List<CPDFTextSelection> selections) {
        // A new selection hides the menu until endSelecting shows it again.
        dismissContextMenu(readerView);
        return false;
    }

    @Override
    public boolean selecting(CPDFPage tpdfPage, List<CPDFTextSelection> selections) {
        return false;
    }

    @Override
    public boolean endSelecting(CPDFPage tpdfPage, List<CPDFTextSelection> selections) {
        // Only the final selection is written to the annotation; intermediate selecting calls
        // change nothing.
        updateAnnotAttr(selections);
        return false;
    }

}
