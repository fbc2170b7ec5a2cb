/*
 * Draws and edits a line annotation on a PDF page view. onAnnotAttrChange reads the annotation's
 * rect, two line points, ending types, colors and border style, and converts them from page space
 * into unzoomed view coordinates. onDraw scales those points by the zoom and rotates the canvas so
 * the line lies along the x axis from its start point, then draws the body and an ending shape at
 * each end. When focused, it first draws two drag handles beyond the ends and records their hit
 * rectangles. onTouchEvent accepts a gesture only if it starts inside those recorded rectangles,
 * so a focused draw must happen before dragging works. A drag moves the in-memory geometry, and
 * lifting the finger queues a background job that writes it back to the annotation and rereads the
 * attributes.
 */
package com.bririzo.ui.proxy;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import com.bririzo.core.annotation.CPDFBorderStyle;
import com.bririzo.core.annotation.CPDFLineAnnotation;
import com.bririzo.core.edit.CPDFEditConfig;
import com.bririzo.core.edit.CPDFEditManager;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.core.utils.TMathUtils;
import com.bririzo.ui.reader.CPDFReaderView;
import com.bririzo.ui.reader.PageView;
import com.bririzo.ui.reader.ReaderView;
import com.bririzo.ui.utils.CPDFScreenUtils;
import com.bririzo.ui.utils.CPDFWorker;

public class CPDFLineAnnotImpl extends CPDFAnnotImpl<CPDFLineAnnotation> {

    /**
     * The annotation passed to onInit; every attribute read and every write-back goes through it.
     */
    private CPDFLineAnnotation lineAnnotation;
    /**
     * Static switches shared by all instances: the zoom flag shows the magnifier while an end
     * handle is dragged, the drag flag while the whole line is dragged; both start off.
     */
    public static boolean enableZoomShowMagnifier = false;
    public static boolean enableDragShowMagnifier = false;
    /**
     * Dash pattern for the focus frame lines, and the fallback when a dashed border has an
     * unusable dash array.
     */
    public static float[] DefaultDashArr = {12, 12};
    /**
     * Size of every ending shape in multiples of the drawn stroke width, so a 2px stroke gets
     * arrow arms 10px long.
     */
    private final int ArrowTimes = 5;
    /**
     * Full opening angle of the arrow endings in degrees; each arm is drawn at half of it, 40
     * degrees off the line axis.
     */
    private final int ArrowDegree = 80;
    private Paint linePaint = new Paint();
    private Paint arrowPaint = new Paint();
    /**
     * Fills closed endings; it is made fully transparent when the annotation has no fill color, so
     * those shapes show only their outline.
     */
    private Paint endingFillPaint = new Paint();
    /**
     * start and end hold startPoint and endPoint multiplied by the zoom scale, recomputed on every
     * draw.
     */
    private PointF start = new PointF();
    private PointF end = new PointF();
    /**
     * Line ends in unzoomed view coordinates; onAnnotAttrChange fills them from the annotation,
     * and a drag moves them directly.
     */
    private PointF startPoint = new PointF();
    private PointF endPoint = new PointF();
    /**
     * lineWidth is the unzoomed border width; drawLineWidth is lineWidth times the draw scale and
     * drives every ending size.
     */
    private float lineWidth;
    private float drawLineWidth;
    private CPDFLineAnnotation.LineType headLineType;
    private CPDFLineAnnotation.LineType tailLineType;
    /**
     * Annotation bounds in unzoomed view coordinates, used for tap hit testing, context menu
     * placement and write-back.
     */
    private RectF area = new RectF();
    private CPDFBorderStyle borderStyle;
    private Matrix matrix = new Matrix();
    /**
     * How far each ending sticks out past its end point, set by checkDrawOffset; drawDragArea
     * pushes the handles out by this much.
     */
    float increasedSize_head = 0;
    float increasedSize_tail = 0;
    /**
     * How far the line body is shortened at each end; only the closed arrow sets a nonzero value.
     */
    float lineOffset_head = 0;
    float lineOffset_tail = 0;
    float M_PI = (float) Math.PI;

    /**
     * Side of the square hit area around each handle (20dp), while RADIUS is the drawn handle dot
     * (4dp); both stay at their dp defaults.
     */
    private float TOUCHBOUNDS;
    private float RADIUS;
    /**
     * Handle hit squares in zoomed view coordinates, rebuilt on each focused draw.
     */
    private RectF start_node = new RectF();
    private RectF end_node = new RectF();
    private PointF focusedDrawStartPoint = new PointF();
    private PointF focusedDrawEndPoint = new PointF();
    private PointF startNodePoint = new PointF();
    private PointF endNodePoint = new PointF();
    /**
     * Bounding box of both handle squares; an ACTION_DOWN outside it is refused.
     */
    private RectF focusedAnnotationDrawArea = new RectF();
    private Paint framePaint;
    private Paint nodePaint;

    private int frameColor = Color.parseColor("#48B7F7");
    private float frameLineWidth;
    private int touchModeColor = Color.parseColor("#48B7F7");

    /**
     * What ACTION_DOWN hit, TAP_RECT meaning the whole line; null until a down is first accepted.
     */
    private CPDFAnnotationDragHelper.DragMode dragMode;
    /**
     * Last raw screen position, so each move applies only the delta since the previous event.
     */
    private float oldRawX;
    private float oldRawY;

    /**
     * Single Path reused for the body and every ending, reset before each shape.
     */
    private Path path = new Path();

    /**
     * Pending write-back job, kept so a new touch or release can cancel it.
     */
    private CPDFWorker.Job<Boolean> updateAnnotAttrTask;

    /**
     * Prepares the paints and pixel sizes; onAnnotAttrChange must still load the geometry before
     * anything meaningful is drawn.
     */
    @Override
    public void onInit(ReaderView readerView, PageView pageView, CPDFPage tpdfPage, CPDFLineAnnotation pdfLineAnnotation) {
        super.onInit(readerView, pageView, tpdfPage, pdfLineAnnotation);
        this.lineAnnotation = pdfLineAnnotation;
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setAntiAlias(true);
        arrowPaint.setStyle(Paint.Style.STROKE);
        arrowPaint.setAntiAlias(true);
        endingFillPaint.setStyle(Paint.Style.FILL);
        endingFillPaint.setAntiAlias(true);
        frameLineWidth = CPDFScreenUtils.dp2px(((View) readerView).getContext(), 1f);
        TOUCHBOUNDS = CPDFScreenUtils.dp2px(((View) readerView).getContext(), 20f);
        RADIUS = CPDFScreenUtils.dp2px(((View) readerView).getContext(), 4f);

        // The cast needs a CPDFReaderView; with no edit manager or builder, the frame and node
        // defaults above stay in effect.
        CPDFEditManager editManager = ((CPDFReaderView) readerView).getEditManager();
        CPDFEditConfig.Builder configBuilder = editManager != null ? editManager.getEditConfigBuilder() : null;
        if (configBuilder != null) {
            CPDFEditConfig config = configBuilder.build();
            frameColor = config.getFocusBorderColor();
            frameLineWidth = config.getFocusBorderWidth();
            touchModeColor = config.getTouchNodeColor();
        }

        framePaint = new Paint();
        framePaint.setAntiAlias(true);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setColor(frameColor);
        framePaint.setStrokeWidth(frameLineWidth);
        framePaint.setPathEffect(new DashPathEffect(DefaultDashArr, 0));

        nodePaint = new Paint();
        nodePaint.setAntiAlias(true);
        nodePaint.setColor(touchModeColor);
        nodePaint.setStyle(Paint.Style.FILL);
    }

    @Override
    public CPDFLineAnnotation onGetAnnotation() {
        return lineAnnotation;
    }

    /**
     * Returns early, changing nothing, when the page, reader or page view is missing.
     */
    @Override
    public void onAnnotAttrChange() {
        if (pdfPage == null || readerView == null || pageView == null) {
            return;
        }
        RectF pageNoZoomSize = readerView.getPageNoZoomSize(pageView.getPageNum());
        // With no known page size, nothing is converted and the previous geometry stays.
        if (pageNoZoomSize.isEmpty()) {
            return;
        }
        area.set(pdfPage.convertRectFromPage(readerView.isCropMode(), pageNoZoomSize.width(), pageNoZoomSize.height(), lineAnnotation.getRect()));
        PointF[] viewLinePoints = lineAnnotation.getLinePoints();
        // Points update only when exactly two are given; a null entry keeps that end's previous
        // value.
        if (viewLinePoints != null && viewLinePoints.length == 2) {
            if (viewLinePoints[0] != null) {
                startPoint.set(pdfPage.convertPointFromPage(readerView.isCropMode(), pageNoZoomSize.width(), pageNoZoomSize.height(), viewLinePoints[0]));
            }
            if (viewLinePoints[1] != null) {
                endPoint.set(pdfPage.convertPointFromPage(readerView.isCropMode(), pageNoZoomSize.width(), pageNoZoomSize.height(), viewLinePoints[1]));
            }
        }
        headLineType = lineAnnotation.getLineHeadType();
        tailLineType = lineAnnotation.getLineTailType();
        linePaint.setColor(lineAnnotation.getBorderColor());
        linePaint.setAlpha(lineAnnotation.getBorderAlpha());
        arrowPaint.setColor(lineAnnotation.getBorderColor());
        arrowPaint.setAlpha(lineAnnotation.getBorderAlpha());

        int fillColor = lineAnnotation.getFillColor();
        // A fill color of 0 means no fill, so alpha 0 turns the later fill draws into no-ops.
        if (fillColor != 0) {
            endingFillPaint.setColor(fillColor);
            endingFillPaint.setAlpha(lineAnnotation.getFillAlpha());
        } else {
            endingFillPaint.setAlpha(0);
        }

        borderStyle = lineAnnotation.getBorderStyle();
        if (borderStyle != null) {
            // Styles other than SOLID and DASHED leave the previous path effect on linePaint.
            switch (borderStyle.getStyle()) {
                case SOLID:
                    linePaint.setPathEffect(null);
                    break;
                case DASHED:
                    float[] dashArr = borderStyle.getDashArr();
                    // DashPathEffect needs an even count of at least two entries; an array such as
                    // {3} falls back to the default pattern.
                    if (dashArr.length > 0 && dashArr.length % 2 == 0) {
                        linePaint.setPathEffect(new DashPathEffect(dashArr, 0));
                    } else {
                        linePaint.setPathEffect(new DashPathEffect(DefaultDashArr, 0));
                    }
                    break;
            }
            // When the border style is null, lineWidth keeps its previous value, which is 0 before
            // the first set.
            lineWidth = borderStyle.getBorderWidth();
        }
    }

    /**
     * Hit tests against area, so x and y must be in the same unzoomed coordinates; returns the
     * resulting focus state.
     */
    @Override
    public boolean onSingleTapUp(float x, float y) {
        if (area != null && area.contains(x, y)) {
            // An annotation that may not take focus refuses the tap without changing its current
            // focus state.
            if (!checkFocusable()) {
                return false;
            }
            setFocused(true);
            showContextMenu(readerView, pageView, area);
        } else {
            setFocused(false);
        }
        return isFocused();
    }

    /**
     * Returns false only for an ACTION_DOWN outside the handle box, leaving the gesture to others;
     * every other event is consumed.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float scale = 1;
        if (pageView != null) {
            scale = pageView.getScaleValue();
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (focusedAnnotationDrawArea != null && focusedAnnotationDrawArea.contains(event.getX(), event.getY())) {
                    // Decides whether the drag moves the start handle, the end handle or the whole
                    // line.
                    dragMode = CPDFAnnotationDragHelper.touchLineOnNode(event.getX(), event.getY(), start_node, end_node);
                    oldRawX = event.getRawX();
                    oldRawY = event.getRawY();
                    // The menu is hidden during the drag and shown again on ACTION_UP at the new
                    // area.
                    dismissContextMenu(readerView);
                    if (readerView != null) {
                        // A pending write-back would run onAnnotAttrChange and reload area and
                        // points from the annotation, undoing the drag just started.
                        readerView.cancelJob(updateAnnotAttrTask);
                    }
                    if ((dragMode != CPDFAnnotationDragHelper.DragMode.TAP_RECT && enableZoomShowMagnifier) || (dragMode == CPDFAnnotationDragHelper.DragMode.TAP_RECT && enableDragShowMagnifier)) {
                        updateMagnifier(event.getX(), event.getY());
                        showMagnifierWindow();
                    }
                } else {
                    return false;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Raw screen deltas are divided by the zoom to get unzoomed units: a 30px finger
                // move at scale 1.5 moves the geometry by 20.
                float dx = (event.getRawX() - oldRawX) / scale;
                float dy = (event.getRawY() - oldRawY) / scale;
                // A move with no accepted down leaves dragMode null and the geometry untouched.
                if (dragMode != null) {
                    CPDFAnnotationDragHelper.translateLineAnnotation(lineAnnotation, area, startPoint, endPoint,
                            dragMode, scale, ((View) pageView).getWidth(), ((View) pageView).getHeight(), dx, dy);
                }
                // Pads area by twice the border width on each side; this runs after every move
                // event.
                area.left = area.left - lineWidth * 2;
                area.top = area.top - lineWidth * 2;
                area.right = area.right + lineWidth * 2;
                area.bottom = area.bottom + lineWidth * 2;
                oldRawX = event.getRawX();
                oldRawY = event.getRawY();
                if (pageView != null) {
                    // Redraws so the line and handles follow the finger.
                    pageView.invalidate();
                }
                if ((dragMode != CPDFAnnotationDragHelper.DragMode.TAP_RECT && enableZoomShowMagnifier) || (dragMode == CPDFAnnotationDragHelper.DragMode.TAP_RECT && enableDragShowMagnifier)) {
                    updateMagnifier(event.getX(), event.getY());
                }
                break;
            case MotionEvent.ACTION_UP:
                // Writes the new geometry back in the background, then shows the menu at the moved
                // area.
                updateAnnotAttr();
                showContextMenu(readerView, pageView, area);
                dismissMagnifierWindow();
                break;
            // A cancel only hides the magnifier; the moved geometry stays in memory and is not
            // written back.
            case MotionEvent.ACTION_CANCEL:
                dismissMagnifierWindow();
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Replaces any pending job with one that saves area and the two points to the annotation; it
     * is queued and run by readerView.
     */
    private void updateAnnotAttr() {
        if (readerView != null) {
            readerView.cancelJob(updateAnnotAttrTask);
            updateAnnotAttrTask = new CPDFWorker.Job<Boolean>() {
                @Override
                public Boolean doInBackground() {
                    // Bails out with false, writing nothing, if the page or annotation is no
                    // longer valid or area is empty.
                    if (readerView == null || pageView == null || pdfPage == null || !pdfPage.isValid() || area == null || area.isEmpty()
                            || lineAnnotation == null || !lineAnnotation.isValid()) {
                        return false;
                    }
                    RectF pageNoZoomSize = readerView.getPageNoZoomSize(pageView.getPageNum());
                    if (pageNoZoomSize.isEmpty()) {
                        return false;
                    }
                    // Converts a copy of area and both points back to page space with the same
                    // page size and crop mode used when reading them.
                    RectF pdfRect = new RectF(area);
                    pdfRect.set(pdfPage.convertRectToPage(readerView.isCropMode(), pageNoZoomSize.width(), pageNoZoomSize.height(), pdfRect));
                    PointF pdfStartPoint = pdfPage.convertPointToPage(readerView.isCropMode(), pageNoZoomSize.width(), pageNoZoomSize.height(), startPoint);
                    PointF pdfEndPoint = pdfPage.convertPointToPage(readerView.isCropMode(), pageNoZoomSize.width(), pageNoZoomSize.height(), endPoint);
                    // Short-circuits, so setLinePoints runs only if setRect succeeds and updateAp
                    // only if both setters do.
                    if (!lineAnnotation.setRect(pdfRect)
                            || !lineAnnotation.setLinePoints(pdfStartPoint, pdfEndPoint)
                            || !lineAnnotation.updateAp()) {
                        return false;
                    }
                    // Rereads the annotation so the fields match exactly what was stored.
                    onAnnotAttrChange();
                    return true;
                }
            };
            readerView.equeueJob(updateAnnotAttrTask);
        }
    }

    /**
     * Everything from here on is in zoomed pixels: lineWidth 2 at scale 1.5 gives a 3px stroke.
     */
    @Override
    public void onDraw(Context context, Canvas canvas, float scale) {
        drawLineWidth = lineWidth * scale;
        linePaint.setStrokeWidth(drawLineWidth);
        arrowPaint.setStrokeWidth(drawLineWidth);
        TMathUtils.scalePointF(startPoint, start, scale);
        TMathUtils.scalePointF(endPoint, end, scale);

        // Length of the line; after rotation the body runs from start.x to start.x + axisLength.
        float axisLength = (float) Math.sqrt((end.x - start.x) * (end.x - start.x) + (end.y - start.y) * (end.y - start.y));

        float requiredSin = (end.y - start.y) / axisLength;
        float requiredCos = (end.x - start.x) / axisLength;

        // Rotation around the start point, so the line is drawn along the x axis
        float[] matrixValues = {requiredCos, -requiredSin, -start.x * requiredCos + start.y * requiredSin + start.x,
                requiredSin, requiredCos, -start.x * requiredSin - start.y * requiredCos + start.y,
                0, 0,
                1};
        // Example: start (10,20), end (13,24) gives length 5, cos 0.6, sin 0.8 and a translation
        // of (20,0), so the unrotated point (15,20) maps to (13,24), the real end.
        matrix.setValues(matrixValues);
        // Must run after drawLineWidth is set and before drawDragArea, which reads the increased
        // sizes.
        checkDrawOffset(headLineType, true);
        checkDrawOffset(tailLineType, false);

        // The handles are drawn before canvas.concat, so they use plain unrotated zoomed
        // coordinates.
        if (isFocused()) {
            drawDragArea(canvas, scale);
        }

        canvas.save();
        canvas.concat(matrix);

        path.reset();
        // The body is trimmed by the line offsets: with a closed arrow head and a 2px stroke, it
        // starts 8.66px inside the start point.
        path.moveTo(start.x + lineOffset_head, start.y);
        path.lineTo(start.x + axisLength - lineOffset_tail, start.y);
        canvas.drawPath(path, linePaint);

        // In the rotated frame the head sits at (start.x, start.y) and the tail at axisLength
        // further along x.
        drawEnding(canvas, headLineType, true, start.x, start.y);
        drawEnding(canvas, tailLineType, false, start.x + axisLength, start.y);

        // Restoring drops the rotation so later drawing on this canvas is unaffected.
        canvas.restore();
    }

    /**
     * Each handle centre lies beyond its end along the line direction, by half the touch square
     * plus that end's increased size. Example: a 40px square, a 10px head offset and a horizontal
     * line put the start handle 30px left of the start point.
     */
    protected void drawDragArea(Canvas canvas, float scale) {
        TMathUtils.scalePointF(startPoint, focusedDrawStartPoint, scale);
        TMathUtils.scalePointF(endPoint, focusedDrawEndPoint, scale);
        float axisLength = (float) TMathUtils.distancePoint2Point(focusedDrawStartPoint, focusedDrawEndPoint);
        float requiredCos = (focusedDrawEndPoint.x - focusedDrawStartPoint.x) / axisLength;
        float requiredSin = (focusedDrawEndPoint.y - focusedDrawStartPoint.y) / axisLength;

        float tw = TOUCHBOUNDS;
        float headLength = tw / 2 + increasedSize_head;
        float tailLength = tw / 2 + increasedSize_tail;
        float headRequiredCos = headLength * requiredCos;
        float headRequiredSin = headLength * requiredSin;
        float tailRequiredCos = tailLength * requiredCos;
        float tailRequiredSin = tailLength * requiredSin;

        startNodePoint.x = focusedDrawStartPoint.x - headRequiredCos;
        startNodePoint.y = focusedDrawStartPoint.y - headRequiredSin;
        endNodePoint.x = focusedDrawEndPoint.x + tailRequiredCos;
        endNodePoint.y = focusedDrawEndPoint.y + tailRequiredSin;

        start_node.set(startNodePoint.x - tw / 2, startNodePoint.y - tw / 2, startNodePoint.x + tw / 2, startNodePoint.y + tw / 2);
        end_node.set(endNodePoint.x - TOUCHBOUNDS / 2, endNodePoint.y - TOUCHBOUNDS / 2, endNodePoint.x + TOUCHBOUNDS / 2, endNodePoint.y + TOUCHBOUNDS / 2);
        // The union spans both handle squares, so for a diagonal line it also covers the area
        // between them.
        focusedAnnotationDrawArea.set(start_node);
        focusedAnnotationDrawArea.union(end_node);

        // Dashed connectors from each handle back to its line end.
        canvas.drawLine(startNodePoint.x, startNodePoint.y, focusedDrawStartPoint.x, focusedDrawStartPoint.y, framePaint);
        canvas.drawLine(endNodePoint.x, endNodePoint.y, focusedDrawEndPoint.x, focusedDrawEndPoint.y, framePaint);

        canvas.drawCircle(startNodePoint.x, startNodePoint.y, RADIUS, nodePaint);
        canvas.drawCircle(endNodePoint.x, endNodePoint.y, RADIUS, nodePaint);
    }

    /**
     * Computes, for one end, how far its ending shape reaches from the end point and how far the
     * body must stop short; types not handled below give 0 for both.
     */
    private void checkDrawOffset(CPDFLineAnnotation.LineType type, boolean isHeadType) {
        float offset = 0;
        float lineOffset = 0;
        switch (type) {
            // Arm tip height 5w·sin40 plus half the stroke's projection, about 3.60w: 7.19px for w
            // = 2.
            case LINETYPE_ARROW:
                float arrow_len = drawLineWidth * ArrowTimes;
                float arrow_angle = M_PI * ArrowDegree / 2f / 180f;
                float arrow_requiredCos = (float) Math.cos(arrow_angle);
                float arrow_requiredSin = (float) Math.sin(arrow_angle);
                float arrow_startPoint1Y = arrow_len * arrow_requiredSin;
                offset = (arrow_startPoint1Y + drawLineWidth * arrow_requiredCos / 2);
                break;
            // Offset is about 4.29w; lineOffset 5w·cos40 + w/2 = 4.33w stops the body at the
            // triangle's base instead of running to the tip.
            case LINETYPE_CLOSEDARROW:
                float closeArrow_len = drawLineWidth * ArrowTimes;
                double angle = M_PI * ArrowDegree / 2 / 180f;
                float closeArrow_requiredCos = (float) Math.cos(angle);
                float closeArrow_requiredSin = (float) Math.sin(angle);
                float startX = closeArrow_len * closeArrow_requiredCos;
                float startY = closeArrow_len * closeArrow_requiredSin;
                float a = startY + drawLineWidth / 2 * (closeArrow_requiredSin / closeArrow_requiredCos) + drawLineWidth / 2 / closeArrow_requiredCos;
                offset = a;
                lineOffset = startX + drawLineWidth / 2;
                break;
            // Half-diagonal of the square grown by half the stroke: √2·3w, about 8.49px for w = 2.
            case LINETYPE_SQUARE:
                float square_side = (drawLineWidth * ArrowTimes) / 2f;
                offset = (float) Math.sqrt((square_side + drawLineWidth / 2) * (square_side + drawLineWidth / 2) * 2);
                break;
            // Circle radius 1.5w plus half the stroke gives 2w.
            case LINETYPE_CIRCLE:
                offset = drawLineWidth / 2 + (drawLineWidth * 3 / 2);
                break;
            // At 45 degrees sine and cosine match, so both terms are (5w + w)·cos45, about 4.24w.
            case LINETYPE_DIAMOND:
                float diamond_len_cos = drawLineWidth * ArrowTimes;
                float diamond_y_ = drawLineWidth * ArrowTimes;
                float diamond_angle = M_PI * 90 / 2 / 180f;
                float diamond_requiredSin = (float) Math.sin(diamond_angle);
                float diamond_requiredCos = (float) Math.cos(diamond_angle);
                diamond_len_cos += drawLineWidth;
                diamond_y_ += drawLineWidth;
                diamond_len_cos *= diamond_requiredCos;
                diamond_y_ *= diamond_requiredSin;
                offset = Math.max(diamond_len_cos, diamond_y_);
                break;
            // Half the length of the perpendicular butt tick.
            case LINETYPE_BUTT:
                offset = drawLineWidth * ArrowTimes / 2;
                break;
            // Arm length widened by half the stroke: about 5.02w.
            case LINETYPE_ROPENARROW:
                float rOpenArrow_len = drawLineWidth * ArrowTimes;
                offset = (float) Math.sqrt(rOpenArrow_len * rOpenArrow_len + drawLineWidth * drawLineWidth / 4);
                break;
            // Arm base grown by half the stroke, about 4.33w along the axis and 4.29w across it,
            // giving a reach of about 6.09w.
            case LINETYPE_RCLOSEDARROW:
                float rClosedArrow_len = drawLineWidth * ArrowTimes;
                float rClosedArrow_angle = M_PI * ArrowDegree / 2f / 180f;
                float rClosedArrow_requiredCos = (float) Math.cos(rClosedArrow_angle);
                float rClosedArrow_requiredSin = (float) Math.sin(rClosedArrow_angle);
                float rClosedArrow_startPoint1X = rClosedArrow_len * rClosedArrow_requiredCos + drawLineWidth / 2;
                float rClosedArrow_startPoint1Y = (rClosedArrow_startPoint1X + drawLineWidth / (2 * rClosedArrow_requiredSin)) * (rClosedArrow_requiredSin / rClosedArrow_requiredCos);
                offset = (float) Math.sqrt(rClosedArrow_startPoint1X * rClosedArrow_startPoint1X + rClosedArrow_startPoint1Y * rClosedArrow_startPoint1Y);
                break;
            // Full slash half-length, 5w.
            case LINETYPE_SLASH:
                offset = drawLineWidth * ArrowTimes;
                break;
            default:
                break;
        }
        if (isHeadType) {
            increasedSize_head = offset;
            lineOffset_head = lineOffset;
        } else {
            increasedSize_tail = offset;
            lineOffset_tail = lineOffset;
        }
    }

    /**
     * Dispatches to the shape for one end; x and y are in the rotated frame, where the line runs
     * along +x from head to tail.
     */
    private void drawEnding(Canvas canvas, CPDFLineAnnotation.LineType type, boolean is_head_type, float x, float y) {
        switch (type) {
            case LINETYPE_ARROW:
                drawEndStyle_OpenArrow(canvas, is_head_type, x, y);
                break;
            case LINETYPE_CLOSEDARROW:
                drawEndStyle_ClosedArrow(canvas, is_head_type, x, y);
                break;
            case LINETYPE_SQUARE:
                drawEndStyle_Square(canvas, is_head_type, x, y);
                break;
            case LINETYPE_CIRCLE:
                drawEndStyle_Circle(canvas, is_head_type, x, y);
                break;
            case LINETYPE_DIAMOND:
                drawEndStyle_Diamond(canvas, is_head_type, x, y);
                break;
            case LINETYPE_BUTT:
                drawEndStyle_Butt(canvas, is_head_type, x, y);
                break;
            case LINETYPE_ROPENARROW:
                drawEndStyle_ROpenArrow(canvas, is_head_type, x, y);
                break;
            case LINETYPE_RCLOSEDARROW:
                drawEndStyle_RClosedArrow(canvas, is_head_type, x, y);
                break;
            case LINETYPE_SLASH:
                drawEndStyle_Slash(canvas, is_head_type, x, y);
                break;
            default:
                break;
        }
    }

    /**
     * Tip on the end point with arms swept back toward the body (toward +x at the head, −x at the
     * tail), so the arrow points outward.
     */
    private void drawEndStyle_OpenArrow(Canvas canvas, boolean is_head_type, float x, float y) {
        float arrow_len = drawLineWidth * ArrowTimes;
        double arrow_angle = M_PI * ArrowDegree / 2f / 180f;
        float arrow_requiredCos = (float) Math.cos(arrow_angle);
        float arrow_requiredSin = (float) Math.sin(arrow_angle);
        float arrow_startPoint1X = arrow_len * arrow_requiredCos;
        float arrow_startPoint1Y = arrow_len * arrow_requiredSin;
        path.reset();
        if (is_head_type) {
            path.moveTo(x + arrow_startPoint1X, y + arrow_startPoint1Y);
            path.lineTo(x, y);
            path.lineTo(x + arrow_startPoint1X, y - arrow_startPoint1Y);
        } else {
            path.moveTo(x - arrow_startPoint1X, y + arrow_startPoint1Y);
            path.lineTo(x, y);
            path.lineTo(x - arrow_startPoint1X, y - arrow_startPoint1Y);
        }
        canvas.drawPath(path, arrowPaint);
    }

    /**
     * Same triangle as the open arrow but closed; the stroke is drawn first and the fill on top of
     * it.
     */
    private void drawEndStyle_ClosedArrow(Canvas canvas, boolean is_head_type, float x, float y) {
        float arrow_len = drawLineWidth * ArrowTimes;
        double arrow_angle = M_PI * ArrowDegree / 2f / 180f;
        float arrow_requiredCos = (float) Math.cos(arrow_angle);
        float arrow_requiredSin = (float) Math.sin(arrow_angle);
        float arrow_startPoint1X = arrow_len * arrow_requiredCos;
        float arrow_startPoint1Y = arrow_len * arrow_requiredSin;
        path.reset();
        if (is_head_type) {
            path.moveTo(x + arrow_startPoint1X, y + arrow_startPoint1Y);
            path.lineTo(x, y);
            path.lineTo(x + arrow_startPoint1X, y - arrow_startPoint1Y);
        } else {
            path.moveTo(x - arrow_startPoint1X, y + arrow_startPoint1Y);
            path.lineTo(x, y);
            path.lineTo(x - arrow_startPoint1X, y - arrow_startPoint1Y);
        }
        path.close();
        canvas.drawPath(path, arrowPaint);
        canvas.drawPath(path, endingFillPaint);
    }

    /**
     * Square of side 5w centred on the end point, identical at both ends.
     */
    private void drawEndStyle_Square(Canvas canvas, boolean is_head_type, float x, float y) {
        float square_len = drawLineWidth * ArrowTimes;
        square_len /= 2f;
        canvas.drawRect(x - square_len, y - square_len, x + square_len, y + square_len, arrowPaint);
        canvas.drawRect(x - square_len, y - square_len, x + square_len, y + square_len, endingFillPaint);
    }

    /**
     * Circle of radius 1.5w centred on the end point.
     */
    private void drawEndStyle_Circle(Canvas canvas, boolean is_head_type, float x, float y) {
        float circle_len = drawLineWidth * 3 / 2f;
        canvas.drawCircle(x, y, circle_len, arrowPaint);
        canvas.drawCircle(x, y, circle_len, endingFillPaint);
    }

    /**
     * Diamond with half-diagonals 5w·cos45, about 3.54w, along and across the line.
     */
    private void drawEndStyle_Diamond(Canvas canvas, boolean is_head_type, float x, float y) {
        float diamond_len_cos = drawLineWidth * ArrowTimes;
        float diamond_y_ = drawLineWidth * ArrowTimes;
        float diamond_angle = M_PI * 90 / 2 / 180f;
        float diamond_requiredSin = (float) Math.sin(diamond_angle);
        float diamond_requiredCos = (float) Math.cos(diamond_angle);
        float diamond_len = diamond_len_cos * diamond_requiredCos;
        float diamond_y = diamond_y_ * diamond_requiredSin;
        path.reset();
        path.moveTo(x - diamond_len, y);
        path.lineTo(x, y + diamond_y);
        path.lineTo(x + diamond_len, y);
        path.lineTo(x, y - diamond_y);
        path.close();
        canvas.drawPath(path, arrowPaint);
        canvas.drawPath(path, endingFillPaint);
    }

    /**
     * Tick 5w long, perpendicular to the line and centred on the end point.
     */
    private void drawEndStyle_Butt(Canvas canvas, boolean is_head_type, float x, float y) {
        float butt_len = drawLineWidth * ArrowTimes;
        path.reset();
        path.moveTo(x, y + butt_len / 2);
        path.lineTo(x, y - butt_len / 2);
        canvas.drawPath(path, arrowPaint);
    }

    /**
     * Arms extend away from the body (−x at the head, +x at the tail), so the tip points inward
     * along the line.
     */
    private void drawEndStyle_ROpenArrow(Canvas canvas, boolean is_head_type, float x, float y) {
        float rOpenArrow_len = drawLineWidth * ArrowTimes;
        double rOpenArrow_angle = M_PI * ArrowDegree / 2f / 180f;
        float rOpenArrow_requiredCos = (float) Math.cos(rOpenArrow_angle);
        float rOpenArrow_requiredSin = (float) Math.sin(rOpenArrow_angle);
        float rOpenArrow_startPoint1X = rOpenArrow_len * rOpenArrow_requiredCos;
        float rOpenArrow_startPoint1Y = rOpenArrow_len * rOpenArrow_requiredSin;
        path.reset();
        if (is_head_type) {
            path.moveTo(x - rOpenArrow_startPoint1X, y + rOpenArrow_startPoint1Y);
            path.lineTo(x, y);
            path.lineTo(x - rOpenArrow_startPoint1X, y - rOpenArrow_startPoint1Y);
        } else {
            path.moveTo(x + rOpenArrow_startPoint1X, y + rOpenArrow_startPoint1Y);
            path.lineTo(x, y);
            path.lineTo(x + rOpenArrow_startPoint1X, y - rOpenArrow_startPoint1Y);
        }
        canvas.drawPath(path, arrowPaint);
    }

    /**
     * The reversed arrow closed into a triangle, stroked and then filled.
     */
    private void drawEndStyle_RClosedArrow(Canvas canvas, boolean is_head_type, float x, float y) {
        float rClosedArrow_len = drawLineWidth * ArrowTimes;
        double rClosedArrow_angle = M_PI * ArrowDegree / 2f / 180f;
        float rClosedArrow_requiredCos = (float) Math.cos(rClosedArrow_angle);
        float rClosedArrow_requiredSin = (float) Math.sin(rClosedArrow_angle);
        float rClosedArrow_startPoint1X = rClosedArrow_len * rClosedArrow_requiredCos;
        float rClosedArrow_startPoint1Y = rClosedArrow_len * rClosedArrow_requiredSin;
        path.reset();
        if (is_head_type) {
            path.moveTo(x - rClosedArrow_startPoint1X, y + rClosedArrow_startPoint1Y);
            path.lineTo(x, y);
            path.lineTo(x - rClosedArrow_startPoint1X, y - rClosedArrow_startPoint1Y);
        } else {
            path.moveTo(x + rClosedArrow_startPoint1X, y + rClosedArrow_startPoint1Y);
            path.lineTo(x, y);
            path.lineTo(x + rClosedArrow_startPoint1X, y - rClosedArrow_startPoint1Y);
        }
        path.close();
        canvas.drawPath(path, arrowPaint);
        canvas.drawPath(path, endingFillPaint);
    }

    /**
     * Segment through the end point at 60 degrees to the axis, from +(2.5w, 4.33w) to −(2.5w,
     * 4.33w), so 10w long and the same at both ends.
     */
    private void drawEndStyle_Slash(Canvas canvas, boolean is_head_type, float x, float y) {
        float slash_len = drawLineWidth * ArrowTimes;
        double slash_angle = M_PI * 60f / 180f;
        float slash_requiredCos = (float) Math.cos(slash_angle);
        float slash_requiredSin = (float) Math.sin(slash_angle);
        float slash_startPoint1X = slash_len * slash_requiredCos;
        float slash_startPoint1Y = slash_len * slash_requiredSin;
        path.reset();
        path.moveTo(x + slash_startPoint1X, y + slash_startPoint1Y);
        path.lineTo(x - slash_startPoint1X, y - slash_startPoint1Y);
        canvas.drawPath(path, arrowPaint);
    }
}
