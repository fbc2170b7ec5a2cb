/*
 * Turns a markup annotation's bounding rect, per-line rects and quad points from page space into
 * the page's unzoomed view space, then handles taps that focus the annotation and pass its lines
 * to the page's selection helper. onInit must run before onAnnotAttrChange, because onInit stores
 * the annotation and creates the paints. onAnnotAttrChange then fills area, quadRects,
 * viewQuadPoints and rotation, which the text-direction helpers and tap handling read. Each line's
 * text direction comes from its quad's edge vector when view quad points exist, and otherwise from
 * the rect's shape and the page rotation.
 */
package com.bririzo.ui.proxy;

import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import com.bririzo.core.annotation.CPDFHighlightAnnotation;
import com.bririzo.core.annotation.CPDFMarkupAnnotation;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.core.page.CPDFTextPage;
import com.bririzo.core.utils.ColorUtils;
import com.bririzo.core.utils.TMathUtils;
import com.bririzo.ui.reader.CPDFPageView;
import com.bririzo.ui.reader.CPDFReaderView;
import com.bririzo.ui.reader.PageView;
import com.bririzo.ui.reader.ReaderView;
import com.bririzo.ui.utils.CPDFScreenUtils;
import com.bririzo.ui.widget.selection.ISelectionHelper;

import java.util.ArrayList;

public abstract class CPDFMarkupAnnotImpl extends CPDFAnnotImpl<CPDFMarkupAnnotation> implements ISelectionHelper.ISelectCallback {

    protected Paint paint = new Paint();
    protected RectF area = new RectF();
    protected CPDFMarkupAnnotation annotation;

    protected RectF focusedAnnotationDrawArea = new RectF();
    protected RectF[] quadRects; //for multiple line  every Rectf is a minimum rectangle which contain the one line.
    /**
     * Quad points mapped into view space by onAnnotAttrChange and read in groups of four, one
     * group per line. The field is null when the annotation has fewer than four points or when any
     * point is null.
     */
    protected PointF[] viewQuadPoints;
    protected int lineColor;
    protected Paint framePaint;
    protected int frameColor = Color.parseColor("#48B7F7");
    protected float frameLineWidth;
    /**
     * Page rotation cached by onAnnotAttrChange; resolveTextDirection(RectF) uses it as the
     * fallback direction.
     */
    protected int rotation;
    private ISelectionHelper selectionHelper;
    protected CPDFTextPage textPage;

    /**
     * Returns the normalized rotation when the rect is null or empty, or when its shape agrees
     * with the rotation; otherwise the shape decides. Examples: a 100x20 rect at rotation 90 gives
     * 0, a 20x100 rect at rotation 0 gives 90, and a 100x20 rect at 180 gives 180. A square counts
     * as horizontal.
     */
    static int resolveTextDirection(RectF bounds, int rotation) {
        // The double modulo keeps negative rotations in range: -90 % 360 is -90, plus 360 is 270,
        // and 270 % 360 stays 270.
        int rotationDegrees = ((rotation % 360) + 360) % 360;
        if (bounds == null || bounds.isEmpty()) {
            return rotationDegrees;
        }
        boolean horizontal = bounds.width() >= bounds.height();
        boolean axisAlignedRotation = rotationDegrees == 0 || rotationDegrees == 180;
        if (horizontal == axisAlignedRotation) {
            return rotationDegrees;
        }
        return horizontal ? 0 : 90;
    }

    protected int resolveTextDirection(RectF bounds) {
        return resolveTextDirection(bounds, rotation);
    }

    /**
     * Sums the top and bottom edge vectors of quad quadIndex (points 4i to 4i+3), takes the angle
     * with atan2 and rounds it to the nearest multiple of 90. Example: dx=-50, dy=1 gives about
     * 178.9 degrees, 178.9/90 rounds to 2, so the result is 180. Missing or null points, or a
     * near-zero vector, fall back to the rect-based rule.
     */
    protected int resolveTextDirection(int quadIndex, RectF bounds) {
        int pointIndex = quadIndex * 4;
        if (viewQuadPoints != null && pointIndex + 3 < viewQuadPoints.length) {
            PointF topLeft = viewQuadPoints[pointIndex];
            PointF topRight = viewQuadPoints[pointIndex + 1];
            PointF bottomLeft = viewQuadPoints[pointIndex + 2];
            PointF bottomRight = viewQuadPoints[pointIndex + 3];
            if (topLeft != null && topRight != null && bottomLeft != null && bottomRight != null) {
                float dx = (topRight.x - topLeft.x) + (bottomRight.x - bottomLeft.x);
                float dy = (topRight.y - topLeft.y) + (bottomRight.y - bottomLeft.y);
                // A squared length at or below 0.0001 means the edges have almost no length, and
                // atan2 would return an arbitrary angle.
                if (dx * dx + dy * dy > 0.0001f) {
                    double degree = Math.toDegrees(Math.atan2(dy, dx));
                    long cardinalDegree = Math.round(degree / 90.0) * 90L;
                    // atan2 returns values in -180..180, so a result of -90 is normalized to 270
                    // here.
                    return (int) (((cardinalDegree % 360) + 360) % 360);
                }
            }
        }
        return resolveTextDirection(bounds);
    }

    /**
     * Majority vote over the lines, where a tie counts as horizontal; null or empty input returns
     * false. Index i must match the quad order in viewQuadPoints.
     */
    protected boolean hasVerticalTextAxis(RectF[] lineRects) {
        int vertical = 0;
        int horizontal = 0;
        if (lineRects != null) {
            for (int i = 0; i < lineRects.length; i++) {
                int direction = resolveTextDirection(i, lineRects[i]);
                if (direction == 90 || direction == 270) {
                    vertical++;
                } else {
                    horizontal++;
                }
            }
        }
        return vertical > horizontal;
    }

    /**
     * Writes quad quadIndex, scaled by scaleFixAll, into the four output points so that the top
     * pair is the edge with the smaller projection on the line normal. It returns false and leaves
     * the outputs untouched when the points are missing, null or degenerate.
     */
    protected boolean copyViewQuadEdges(int quadIndex, float scaleFixAll,
                                      PointF topLeft, PointF topRight,
                                      PointF bottomLeft, PointF bottomRight) {
        int pointIndex = quadIndex * 4;
        if (viewQuadPoints == null || pointIndex + 3 >= viewQuadPoints.length) {
            return false;
        }
        PointF q0 = viewQuadPoints[pointIndex];
        PointF q1 = viewQuadPoints[pointIndex + 1];
        PointF q2 = viewQuadPoints[pointIndex + 2];
        PointF q3 = viewQuadPoints[pointIndex + 3];
        if (q0 == null || q1 == null || q2 == null || q3 == null) {
            return false;
        }

        float dx = (q1.x - q0.x) + (q3.x - q2.x);
        float dy = (q1.y - q0.y) + (q3.y - q2.y);
        if (dx * dx + dy * dy <= 0.0001f) {
            return false;
        }

        // Rotating the reading vector (dx,dy) by 90 degrees gives the normal (-dy,dx). Projecting
        // each edge midpoint onto it ranks the two edges. Example: dx=100, dy=0 gives the normal
        // (0,100); a top midpoint at y=10 projects to 1000 and a bottom midpoint at y=30 to 3000,
        // so q0 and q1 stay on top.
        float pageX = -dy;
        float pageY = dx;
        float rectTopProjection = ((q0.x + q1.x) / 2f) * pageX + ((q0.y + q1.y) / 2f) * pageY;
        float rectBottomProjection = ((q2.x + q3.x) / 2f) * pageX + ((q2.y + q3.y) / 2f) * pageY;
        // When the stored order is bottom-first, the pairs are swapped; equal projections keep the
        // stored order.
        PointF pageTopLeft = rectTopProjection <= rectBottomProjection ? q0 : q2;
        PointF pageTopRight = rectTopProjection <= rectBottomProjection ? q1 : q3;
        PointF pageBottomLeft = rectTopProjection <= rectBottomProjection ? q2 : q0;
        PointF pageBottomRight = rectTopProjection <= rectBottomProjection ? q3 : q1;

        // The caller's PointF objects are overwritten in place, so the caller must supply four
        // distinct, non-null instances.
        topLeft.set(pageTopLeft.x * scaleFixAll, pageTopLeft.y * scaleFixAll);
        topRight.set(pageTopRight.x * scaleFixAll, pageTopRight.y * scaleFixAll);
        bottomLeft.set(pageBottomLeft.x * scaleFixAll, pageBottomLeft.y * scaleFixAll);
        bottomRight.set(pageBottomRight.x * scaleFixAll, pageBottomRight.y * scaleFixAll);
        return true;
    }

    @Override
    public void onInit(ReaderView readerView, PageView pageView, CPDFPage pdfPage, CPDFMarkupAnnotation pdfAnnotation) {
        super.onInit(readerView, pageView, pdfPage, pdfAnnotation);
        this.textPage = pdfPage.getTextPage();
        this.annotation = pdfAnnotation;
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        // The cast requires the ReaderView to be an Android View, or a ClassCastException is
        // thrown. The dashed frame is 1 dp wide, with dashes 10 px on and 8 px off.
        frameLineWidth = CPDFScreenUtils.dp2px(((View) readerView).getContext(), 1);
        framePaint = new Paint();
        framePaint.setAntiAlias(true);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setColor(frameColor);
        framePaint.setStrokeWidth(frameLineWidth);
        framePaint.setPathEffect(new DashPathEffect(new float[]{10, 8}, 0.0f));
    }

    @Override
    public CPDFMarkupAnnotation onGetAnnotation() {
        return annotation;
    }

    /**
     * Rebuilds all view-space geometry and the fill paint from the annotation. When a reference is
     * null or the page size is empty, it returns early and keeps the previous values.
     */
    @Override
    public void onAnnotAttrChange() {

        if (readerView == null || pageView == null || pdfPage == null) {
            return;
        }
        RectF rect = readerView.getPageNoZoomSize(pageView.getPageNum());
        if (rect.isEmpty()) {
            return;
        }
        RectF areaRect = annotation.getRect();
        // Every conversion uses the same unzoomed page size and crop flag, so area, quadRects and
        // viewQuadPoints share one coordinate space.
        area.set(pdfPage.convertRectFromPage(readerView.isCropMode(), rect.width(), rect.height(), areaRect));

        lineColor = annotation.getColor();
        RectF[] annotQuadRects = annotation.getQuadRects();
        if (annotQuadRects != null && annotQuadRects.length > 0) {
            // A new array replaces the old one, so code still holding the previous quadRects does
            // not see it change.
            this.quadRects = new RectF[annotQuadRects.length];
            for (int i = 0; i < quadRects.length; i++) {
                RectF quadRect = annotQuadRects[i];
                quadRects[i] = pdfPage.convertRectFromPage(readerView.isCropMode(), rect.width(), rect.height(), quadRect);
            }
            // an empty annotation rect falls back to the union of the line rects
            if (area.isEmpty()) {
                area.set(quadRects[0]);
                for (int i = 1; i < quadRects.length; i++) {
                    area.union(quadRects[i]);
                }
            }
        } else {
            this.quadRects = null;
        }

        PointF[] annotQuadPoints = annotation.getQuadPoints();
        // Fewer than four points leaves viewQuadPoints null, and the direction helpers then fall
        // back to the rects.
        if (annotQuadPoints != null && annotQuadPoints.length >= 4) {
            Matrix pageToViewMatrix = new Matrix();
            pdfPage.getDisplayMatrix(
                    pageToViewMatrix,
                    readerView.isCropMode(),
                    0,
                    0,
                    rect.width(),
                    rect.height(),
                    0
            );
            // The points are flattened into x,y pairs because Matrix.mapPoints transforms a float
            // array in place.
            float[] pagePoints = new float[annotQuadPoints.length * 2];
            boolean allPointsValid = true;
            for (int i = 0; i < annotQuadPoints.length; i++) {
                PointF point = annotQuadPoints[i];
                // A single null point discards every view quad point instead of leaving a partial
                // array.
                if (point == null) {
                    viewQuadPoints = null;
                    allPointsValid = false;
                    break;
                }
                pagePoints[i * 2] = point.x;
                pagePoints[i * 2 + 1] = point.y;
            }
            if (allPointsValid) {
                pageToViewMatrix.mapPoints(pagePoints);
                viewQuadPoints = new PointF[annotQuadPoints.length];
                for (int i = 0; i < annotQuadPoints.length; i++) {
                    viewQuadPoints[i] = new PointF(pagePoints[i * 2], pagePoints[i * 2 + 1]);
                }
            }
        } else {
            viewQuadPoints = null;
        }

        // A transparent line color gets alpha 0, so the fill draws nothing; any other color uses
        // the annotation's alpha.
        if (lineColor != Color.TRANSPARENT) {
            paint.setColor(lineColor);
            paint.setAlpha(annotation.getAlpha());
        } else {
            paint.setAlpha(0);
        }
        this.rotation = pdfPage.getRotation();
        // For highlights, the color and alpha set above are replaced. Compositing over opaque
        // white always gives an opaque color, and MULTIPLY then tints the page content underneath
        // instead of covering it.
        if (annotation instanceof CPDFHighlightAnnotation) {
            paint.setColor(androidx.core.graphics.ColorUtils.compositeColors( ColorUtils.argbToRGB(lineColor, annotation.getAlpha()), Color.WHITE));
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
        } else {
            paint.setXfermode(null);
        }
    }

    /**
     * Clears focus, then hit-tests each line rect and falls back to the bounding area, which also
     * covers the gaps between lines. Gaining focus cancels other text selections, shows the
     * context menu and hands the lines to the selection helper. The return value is the final
     * focus state.
     */
    @Override
    public boolean onSingleTapUp(float x, float y) {
        setFocused(false);
        // && binds tighter than ||, so an annotation that has line rects enters this block
        // wherever the tap lands; without line rects, only a tap inside area enters.
        if (quadRects != null && quadRects.length > 0 || area != null && area.contains(x, y)) {
            if (!checkFocusable()) {
                return false;
            }
            if (quadRects != null && quadRects.length > 0) {
                for (int i = 0; i < quadRects.length; i++) {
                    RectF quadRect = quadRects[i];
                    if (quadRect != null && quadRect.contains(x, y)) {
                        setFocused(true);
                        break;
                    }
                }
                if (!isFocused() && area != null && area.contains(x, y)) {
                    setFocused(true);
                }
            } else {
                setFocused(true);
            }
        }

        if (isFocused()) {
            if (readerView instanceof CPDFReaderView && pageView instanceof CPDFPageView) {
                CPDFPageView currentPageView = (CPDFPageView) pageView;
                CPDFReaderView currentReaderView = (CPDFReaderView) readerView;
                currentReaderView.cancelPendingTextSelectionTap();
                currentReaderView.clearOtherTextSelections(currentPageView);
            }
            showContextMenu(readerView, pageView, area);

            if (pageView != null && pageView instanceof CPDFPageView) {
                selectionHelper = ((CPDFPageView) pageView).getSelectionHelper();
                // Without a selection helper the tap still counts as handled, but no selection
                // rects are set.
                if (selectionHelper == null) {
                    return isFocused();
                }
                float scale = pageView.getScaleValue();
                selectionHelper.setISelectCallback(this);
                if (quadRects != null) {
                    ArrayList<RectF> viewSelectionRects = new ArrayList<>(quadRects.length);
                    for (RectF pageRect : quadRects) {
                        RectF viewRect = new RectF();
                        // quadRects are in unzoomed view space, so each one is scaled by the page
                        // view's current scale before going to the selection helper.
                        TMathUtils.scaleRectF(pageRect, viewRect, scale);
                        viewSelectionRects.add(viewRect);
                    }
                    // The quad points passed here are the annotation's own page-space points, not
                    // viewQuadPoints.
                    selectionHelper.setSelections(viewSelectionRects, annotation.getQuadPoints());
                }
            }
        }

        return isFocused();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                //a down inside the focused annotation hides the context menu
                if (focusedAnnotationDrawArea != null && focusedAnnotationDrawArea.contains(event.getX(), event.getY())) {
                    dismissContextMenu(readerView);
                    return true;
                }
                // Returning false for an outside down leaves the gesture unclaimed, so it can be
                // handled elsewhere.
                return false;
            case MotionEvent.ACTION_MOVE:
                break;
            case MotionEvent.ACTION_UP:
                // Brings back the context menu that a claimed down dismissed.
                showContextMenu(readerView, pageView, area);
                break;
            default:
                break;
        }

        //every event after the down is consumed
        return true;
    }

}
