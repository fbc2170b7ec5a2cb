/*
 * Edits a freehand ink annotation on one page view. Strokes live in mDrawing as point lists in
 * unscaled view coordinates: touch coordinates are divided by the page scale on input and
 * multiplied by it again in onDraw. onInit prepares the paints and the page-to-view matrix and
 * must run before onDraw. onTouchEvent routes each gesture, by reader view mode, touch mode and
 * the local Mode, to the draw, erase or drag helpers, and each finished gesture pushes a snapshot
 * for undo and redo. onSave converts mDrawing back to page coordinates, writes the ink path and
 * bounds to the annotation, and resets the undo history.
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

import com.bririzo.core.annotation.CPDFInkAnnotation;
import com.bririzo.core.edit.CPDFEditConfig;
import com.bririzo.core.edit.CPDFEditManager;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.core.utils.TMathUtils;
import com.bririzo.ui.attribute.CPDFInkAttr;
import com.bririzo.ui.proxy.attach.IInkDrawCallback;
import com.bririzo.ui.reader.CPDFPageView;
import com.bririzo.ui.reader.CPDFReaderView;
import com.bririzo.ui.reader.PageView;
import com.bririzo.ui.reader.ReaderView;
import com.bririzo.ui.utils.CPDFScreenUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Stack;

/**
 * The generic argument ties the base proxy to CPDFInkAnnotation. The IInkDrawCallback interface
 * adds the mode, undo, redo, clean and save hooks that follow.
 */
public class CPDFInkAnnotImpl extends CPDFAnnotImpl<CPDFInkAnnotation> implements IInkDrawCallback {
    /**
     * This is the smallest move, on either axis and in unscaled units, that draw_move and
     * erase_move act on. A move of 0.5 on both x and y is ignored, while 1.0 on either axis
     * counts.
     */
    private static final float TOUCH_TOLERANCE = 1;
    /**
     * Set in onInit. onDraw and initUndoDrawList read its ink path, and onSave and updateAnnotAttr
     * write back to it.
     */
    CPDFInkAnnotation inkAnnotation;
    /**
     * In VIEW, touches drag or resize the annotation. In DRAW they add strokes, and in ERASE they
     * cut strokes with the eraser circle.
     */
    private Mode mode = Mode.VIEW;

    //绘制路径集合 每下一笔代表一条路径,涉及更新
    private ArrayList<ArrayList<PointF>> mDrawing = new ArrayList<>();

    //初始路径集合
    private ArrayList<ArrayList<PointF>> initDrawing = new ArrayList<>();

    //已撤销的路径快照,用于重做
    private Stack<ArrayList<ArrayList<PointF>>> undoStack = new Stack<>();
    //已完成的路径快照,用于撤销
    private Stack<ArrayList<ArrayList<PointF>>> doStack = new Stack<>();

    //记录上次绘制点数据
    private float mX, mY;

    /**
     * pathPaint strokes every stroke of two or more points into one shared Path; dotPaint fills a
     * circle for each stroke that has exactly one point.
     */
    private Paint pathPaint = new Paint();
    private Paint dotPaint = new Paint();

    /**
     * Reused by onDraw as the output of TMathUtils.scalePointF for each point, so the loop
     * allocates no point objects.
     */
    private PointF drawTemPoint = new PointF();

    /**
     * Reset and rebuilt on every onDraw, and then drawn with a single drawPath call.
     */
    private Path path = new Path();

    /**
     * Annotation bounds in unscaled view coordinates. onAnnotAttrChange, the drag helper,
     * updateArea and onSave set it, and it serves as the erase hit area and the context-menu
     * anchor.
     */
    private RectF area = new RectF();
    private RectF drawRect = new RectF();

    private boolean isEdit = false;
    /**
     * Set in onInit to 20dp in pixels. It is the side of each square corner handle and the margin
     * around the focused frame used for touch hits.
     */
    protected float TOUCHBOUNDS;
    /**
     * Radius of the filled handle circles, set to 4dp in onInit.
     */
    protected float RADIUS;
    /**
     * These colours, the dash pattern below and frameLineWidth are defaults that onInit replaces
     * with CPDFEditConfig values when the reader has an edit config builder.
     */
    protected int frameColor = Color.parseColor("#48B7F7");
    protected int touchModeColor = Color.parseColor("#48B7F7");
    /**
     * Passed to DashPathEffect as alternating on and off lengths, so {10, 10} draws 10 pixels of
     * line and then leaves a 10-pixel gap.
     */
    protected float frameBorderDashArr[] = new float[]{10, 10};
    protected Paint framePaint;
    protected Paint nodePaint;
    protected float frameLineWidth;
    /**
     * The focused frame grown by TOUCHBOUNDS on every side. In VIEW mode, ACTION_DOWN starts a
     * drag only inside it. It is refreshed only while onDraw paints the focus frame, so it
     * otherwise keeps its last value.
     */
    protected RectF focusedAnnotationDrawArea = new RectF();
    protected RectF focusedDrawRect = new RectF();
    /**
     * Each corner rect is a TOUCHBOUNDS square lying just outside its corner of the frame.
     * ACTION_DOWN passes all four to CPDFAnnotationDragHelper.touchOnNode to pick dragMode.
     */
    protected RectF left_top_node = new RectF();
    protected RectF right_top_node = new RectF();
    protected RectF left_bottom_node = new RectF();
    protected RectF right_bottom_node = new RectF();
    /**
     * Picked on ACTION_DOWN and used on each ACTION_MOVE to tell translateAnnotation whether to
     * move area or resize it from a corner.
     */
    protected CPDFAnnotationDragHelper.DragMode dragMode;
    /**
     * Last raw screen position. Each move uses the difference from it, divided by the page scale,
     * and then stores the new raw position, so the deltas are incremental.
     */
    protected float oldRawX;
    protected float oldRawY;
    protected CPDFInkAttr inkAttr;
    /**
     * Target spacing, in unscaled units, between the eraser positions that erase_move samples
     * along one move.
     */
    private double gap = 10;
    /**
     * Previous point of the stroke that eraseDraw is scanning. -1 means no previous point, and
     * eraseDraw resets both values to -1 after every stroke.
     */
    private float lastDrawX = -1;
    private float lastDrawY = -1;
    /**
     * Eraser circle radius in unscaled units. isInEraserCenterCircle compares squared distances
     * against 20 * 20 = 400.
     */
    private float radius = 20F;
    /**
     * Distance tolerance for the on-segment and tangent tests in the circle-intersection helpers.
     */
    private float precision = 0.2F;
    /**
     * True from ACTION_MOVE until the next ACTION_DOWN or ACTION_UP. While it is true, onDraw
     * renders movingPath in place of the stored ink path.
     */
    private boolean isMoving = false;
    public CPDFInkAnnotImpl() {
        super();
    }

    @Override
    public void onInit(ReaderView readerView, PageView pageView, CPDFPage tpdfPage, CPDFInkAnnotation pdfAnnotation) {
        // The base class is initialised first because the reader view, page view and page fields
        // used below come from it.
        super.onInit(readerView, pageView, tpdfPage, pdfAnnotation);
        // 1dp is the fallback frame width; the edit config below may override it.
        frameLineWidth = CPDFScreenUtils.dp2px(((View) readerView).getContext(), 1f);
        this.inkAnnotation = pdfAnnotation;
        CPDFEditManager editManager = ((CPDFReaderView) readerView).getEditManager();
        if (editManager != null) {
            CPDFEditConfig.Builder editConfigBuilder = editManager.getEditConfigBuilder();
            if (editConfigBuilder != null) {
                CPDFEditConfig config = editConfigBuilder.build();
                this.touchModeColor = config.getTouchNodeColor();
                this.frameColor = config.getFocusBorderColor();
                this.frameLineWidth = config.getFocusBorderWidth();
                this.frameBorderDashArr = config.getFocusBorderDashArr();
            }
        }
        TOUCHBOUNDS = CPDFScreenUtils.dp2px(((View) readerView).getContext(), 20f);
        RADIUS = CPDFScreenUtils.dp2px(((View) readerView).getContext(), 4);
        framePaint = new Paint();
        framePaint.setAntiAlias(true);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setColor(frameColor);
        framePaint.setStrokeWidth(frameLineWidth);
        framePaint.setPathEffect(new DashPathEffect(frameBorderDashArr, 0));

        nodePaint = new Paint();
        nodePaint.setAntiAlias(true);
        nodePaint.setColor(touchModeColor);
        nodePaint.setStyle(Paint.Style.FILL);

        pathPaint.setAntiAlias(true);
        pathPaint.setStyle(Paint.Style.STROKE);
        pathPaint.setStrokeCap(Paint.Cap.ROUND);

        dotPaint.setAntiAlias(true);
        dotPaint.setStyle(Paint.Style.FILL);

        // Fills displayMatrixInstance for the page at zoom 1. onDraw and initUndoDrawList map
        // stored ink points with it, so this must run before initUndoDrawList.
        RectF pageNoScaleSizeF = readerView.getPageNoZoomSize(pageView.getPageNum());
        tpdfPage.getDisplayMatrix(displayMatrixInstance, readerView.isCropMode(), 0, 0, pageNoScaleSizeF.width(), pageNoScaleSizeF.height(), 0);

        // Captures the annotation's current strokes as the state that onUndo restores once every
        // snapshot is popped.
        initUndoDrawList();
        // Makes the first onDraw load mDrawing from the annotation even when the reader is in
        // ERASE_INK touch mode.
        isInit = true;
    }

    @Override
    public CPDFInkAnnotation onGetAnnotation() {
        return inkAnnotation;
    }

    /**
     * Recomputes area from the annotation's page rect. It returns with area unchanged if no view
     * is attached or the page size is still empty.
     */
    @Override
    public void onAnnotAttrChange() {
        if (readerView == null || pageView == null){
            return;
        }
        RectF pageNoScaleSizeF = readerView.getPageNoZoomSize(pageView.getPageNum());
        if (pageNoScaleSizeF.isEmpty()) {
            return;
        }
        area.set(pdfPage.convertRectFromPage(readerView.isCropMode(), pageNoScaleSizeF.width(), pageNoScaleSizeF.height(), inkAnnotation.getRect()));
    }

    /**
     * Cuts every stroke against one eraser circle centred at (x, y). Each stroke is scanned in
     * order with lastDrawX/Y as the previous point. Points outside the circle are kept and points
     * inside are dropped. Where a segment enters or leaves the circle, the crossing point is added
     * so the cut ends on the circle edge. A segment whose two ends are outside but which passes
     * through the circle splits the stroke in two. Stroke (0,0)-(100,0) with the eraser at (50,0)
     * becomes [(0,0),(30,0)] and [(70,0),(100,0)].
     */
    public void eraseDraw(float x, float y) {
        if (mDrawing == null) {
            return;
        }
        boolean canErase = false;
        ArrayList<ArrayList<PointF>> drawing = new ArrayList<>();


        for (int i = 0; i < mDrawing.size(); i++) {

            ArrayList<PointF> pointF = new ArrayList<>();

            for (int j = 0; j < mDrawing.get(i).size(); j++) {

                // First point of a stroke with no previous point. It is kept if outside the
                // circle, and either way it becomes the previous point.
                if (pointF.size() == 0 && lastDrawX < 0 && lastDrawY < 0) {

                    if (!isInEraserCenterCircle(x, y, mDrawing.get(i).get(j).x, mDrawing.get(i).get(j).y)) {
                        pointF.add(mDrawing.get(i).get(j));
                    } else {
                        canErase = true;
                    }

                    lastDrawX = mDrawing.get(i).get(j).x;
                    lastDrawY = mDrawing.get(i).get(j).y;

                } else if (pointF.size() == 0 && lastDrawX > 0 && lastDrawY > 0) {

                    if (isInEraserCenterCircle(x, y, lastDrawX, lastDrawY)) {

                        if (isInEraserCenterCircle(x, y, mDrawing.get(i).get(j).x, mDrawing.get(i).get(j).y)) {

                            lastDrawX = mDrawing.get(i).get(j).x;
                            lastDrawY = mDrawing.get(i).get(j).y;

                        } else {
                            pointF.add(getOnePoint_Line_Circle(x, y, mDrawing.get(i).get(j).x, mDrawing.get(i).get(j).y, lastDrawX, lastDrawY));

                            pointF.add(mDrawing.get(i).get(j));

                            lastDrawX = mDrawing.get(i).get(j).x;
                            lastDrawY = mDrawing.get(i).get(j).y;
                        }

                        canErase = true;
                    }

                } else if (isInEraserCenterCircle(x, y, mDrawing.get(i).get(j).x, mDrawing.get(i).get(j).y)) {

                    canErase = true;
                    pointF.add(getOnePoint_Line_Circle(x, y, mDrawing.get(i).get(j).x, mDrawing.get(i).get(j).y, lastDrawX, lastDrawY));

                    drawing.add(pointF);

                    pointF = new ArrayList<>();

                    lastDrawX = mDrawing.get(i).get(j).x;
                    lastDrawY = mDrawing.get(i).get(j).y;
                } else {

                    // Both ends are outside. Zero results, or the one-slot tangent result, keep
                    // the point as is. Two results cut out the chord between them, the first
                    // ending the old piece and the second starting the new one.
                    PointF[] twoIntersectionPoints = getTwoPoint_Line_Circle(x, y, mDrawing.get(i).get(j).x, mDrawing.get(i).get(j).y, lastDrawX, lastDrawY);

                    if (twoIntersectionPoints.length < 2) {
                        pointF.add(mDrawing.get(i).get(j));
                        lastDrawX = mDrawing.get(i).get(j).x;
                        lastDrawY = mDrawing.get(i).get(j).y;
                    } else if (twoIntersectionPoints.length == 2) {

                        canErase = true;

                        pointF.add(twoIntersectionPoints[0]);

                        drawing.add(pointF);

                        pointF = new ArrayList<>();

                        pointF.add(twoIntersectionPoints[1]);
                        pointF.add(mDrawing.get(i).get(j));

                        lastDrawX = mDrawing.get(i).get(j).x;
                        lastDrawY = mDrawing.get(i).get(j).y;

                    }

                }

            }


            // Flushes the last open piece. A stroke erased completely adds nothing, so it
            // disappears from the result.
            if (pointF.size() > 0) {
                drawing.add(pointF);
            }

            lastDrawX = -1;
            lastDrawY = -1;

        }


        // mDrawing is replaced only when some point or segment was actually cut, so an eraser pass
        // that misses everything leaves the same list object in place.
        if (canErase) {
            mDrawing = drawing;
        }

    }

    /**
     * The comparison is strict, so a point exactly radius away counts as outside. With radius 20,
     * a point at (x + 20, y) gives 400 < 400, which is false.
     */
    private boolean isInEraserCenterCircle(float eraserX, float eraserY, float drawX, float drawY) {

        if ((eraserX - drawX) * (eraserX - drawX) + (eraserY - drawY) * (eraserY - drawY) < radius * radius) {
            return true;
        }

        return false;

    }

    /**
     * Returns the point where the circle crosses the line through the two points, choosing the
     * crossing that lies between them. eraseDraw calls it for segments with one end inside the
     * circle. Eraser (0,0), draw (30,0), last (10,0): the roots are x = 20 and x = -20, and (20,0)
     * is picked because 10 + 10 equals the segment length 20.
     */
    private PointF getOnePoint_Line_Circle(float eraserX, float eraserY, float drawX, float drawY, float lastDrawX, float lastDrawY) {

        // For a vertical segment the slope is undefined, so x = drawX is put straight into the
        // circle equation. y3 is the lower crossing, and it is kept if it lies between the two y
        // values within precision; otherwise y4 is used.
        if (drawX == lastDrawX) {
            double y3 = eraserY - Math.sqrt(radius * radius - (drawX - eraserX) * (drawX - eraserX));
            double y4 = eraserY + Math.sqrt(radius * radius - (drawX - eraserX) * (drawX - eraserX));
            if (Math.abs(y3 - drawY) + Math.abs(y3 - lastDrawY) - Math.abs(drawY - lastDrawY) < precision) {
                return new PointF(drawX, (float) y3);
            } else return new PointF(drawX, (float) y4);
        }

        // Slope k and intercept b of y = kx + b through the two points. b comes from the two-point
        // form (x2*y1 - x1*y2)/(x2 - x1).
        double k = (drawY - lastDrawY) / (drawX - lastDrawX);
        double b = (drawX * lastDrawY - lastDrawX * drawY) / (drawX - lastDrawX);

        // Putting y = kx + b into (x - ex)^2 + (y - ey)^2 = r^2 gives a1*x^2 + b1*x + c1 = 0, and
        // the quadratic formula below solves it.
        double a1 = (k * k + 1);
        double b1 = 2 * k * (b - eraserY) - 2 * eraserX;
        double c1 = eraserX * eraserX + (b - eraserY) * (b - eraserY) - radius * radius;

        double temp = Math.sqrt(b1 * b1 - 4 * a1 * c1);

        double temp_x1 = (-b1 + temp) / (2 * a1);
        double temp_x2 = (-b1 - temp) / (2 * a1);

        double temp_y1 = k * temp_x1 + b;
        double temp_y2 = k * temp_x2 + b;


        // A root lies on the segment when its distances to both ends add up to the segment length.
        // If the first root fails that test, the second is returned without checking it.
        if (Math.abs(twoPointLength(temp_x1, temp_y1, drawX, drawY) + twoPointLength(temp_x1, temp_y1, lastDrawX, lastDrawY)
                - twoPointLength(drawX, drawY, lastDrawX, lastDrawY)) < precision) {
            return new PointF((float) temp_x1, (float) temp_y1);
        } else {
            return new PointF((float) temp_x2, (float) temp_y2);
        }

    }

    /**
     * Euclidean distance in doubles; (0,0) to (3,4) gives 5.
     */
    private double twoPointLength(double x1, double y1, double x2, double y2) {
        return Math.sqrt((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2));
    }

    /**
     * Finds where the eraser circle cuts the segment from the last kept point (lastDraw) to the
     * current point (draw). It returns an empty array for no cut, the one-slot tangent array, or
     * two points ordered nearest-to-lastDraw first, which is the order eraseDraw needs to end one
     * piece and start the next.
     */
    private PointF[] getTwoPoint_Line_Circle(float eraserX, float eraserY, float drawX, float drawY, float lastDrawX, float lastDrawY) {

        //排除没有交点的线段
        double z = (double) (lastDrawY - drawY) * eraserX + (double) (drawX - lastDrawX) * eraserY + ((lastDrawX - drawX) * drawY - (lastDrawY - drawY) * drawX);

        double d = Math.abs(z) / Math.sqrt((double) (lastDrawY - drawY) * (lastDrawY - drawY) + (double) (drawX - lastDrawX) * (drawX - lastDrawX));

        if (d > radius) {
            return new PointF[0];
        }

        // Within precision of a tangent, the result is a one-slot array whose element is null.
        // eraseDraw keeps the point for lengths 0 and 1 and splits the stroke for length 2.
        if (Math.abs(d - radius) < precision) {
            return new PointF[1];
        }


        // Vertical segment: both crossings must lie on the segment, or none are reported. This
        // happens, for example, when the circle sits beyond one end of a short vertical segment.
        if (drawX == lastDrawX) {

            double y3 = eraserY - Math.sqrt(radius * radius - (drawX - eraserX) * (drawX - eraserX));
            double y4 = eraserY + Math.sqrt(radius * radius - (drawX - eraserX) * (drawX - eraserX));

            if (pointIsInLine(drawX, y3, drawX, drawY, lastDrawX, lastDrawY) && pointIsInLine(drawX, y4, drawX, drawY, lastDrawX, lastDrawY)) {

                if (Math.abs(y3 - lastDrawY) < Math.abs(y4 - lastDrawY)) {
                    return new PointF[]{new PointF(drawX, (float) y3), new PointF(drawX, (float) y4)};
                } else
                    return new PointF[]{new PointF(drawX, (float) y4), new PointF(drawX, (float) y3)};

            } else return new PointF[0];

        }

        // Same slope and intercept as in getOnePoint_Line_Circle, computed with the point order
        // reversed, which gives the same values.
        double k = (lastDrawY - drawY) / (lastDrawX - drawX);
        double b = ((lastDrawX * drawY) - (drawX * lastDrawY)) / (lastDrawX - drawX);

        double a1 = (k * k + 1);
        double b1 = 2 * k * (b - eraserY) - 2 * eraserX;
        double c1 = eraserX * eraserX + (b - eraserY) * (b - eraserY) - radius * radius;

        double temp = Math.sqrt(b1 * b1 - 4 * a1 * c1);

        double temp_x1 = (-b1 + temp) / (2 * a1);
        double temp_x2 = (-b1 - temp) / (2 * a1);

        double temp_y1 = k * temp_x1 + b;
        double temp_y2 = k * temp_x2 + b;


        // The infinite line may cross the circle beyond the segment's ends. The result counts only
        // when both roots lie on the segment; otherwise the segment is treated as missing the
        // circle.
        if (pointIsInLine(temp_x1, temp_y1, drawX, drawY, lastDrawX, lastDrawY) && pointIsInLine(temp_x2, temp_y2, drawX, drawY, lastDrawX, lastDrawY)) {

            if (twoPointLength(temp_x1, temp_y1, lastDrawX, lastDrawY) < twoPointLength(temp_x2, temp_y2, lastDrawX, lastDrawY)) {
                return new PointF[]{new PointF((float) temp_x1, (float) temp_y1), new PointF((float) temp_x2, (float) temp_y2)};
            } else {
                return new PointF[]{new PointF((float) temp_x2, (float) temp_y2), new PointF((float) temp_x1, (float) temp_y1)};
            }
        } else {
            return new PointF[0];
        }
    }

    /**
     * A point lies on a segment exactly when its distances to the two ends add up to the segment
     * length. For (5, 0.1) and the segment (0,0)-(10,0) the excess is about 0.002, which is under
     * 0.2, so the result is true.
     */
    private boolean pointIsInLine(double x, double y, double x1, double y1, double x2, double y2) {
        if (Math.abs(twoPointLength(x, y, x1, y1) + twoPointLength(x, y, x2, y2) - twoPointLength(x1, y1, x2, y2)) < precision) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Only records the start. The first eraser pass happens on the next move that clears
     * TOUCH_TOLERANCE.
     */
    private void erase_start(float x, float y) {

        mX = x;
        mY = y;

    }

    /**
     * Splits the move into fracNum steps of at least gap and under 2 * gap. The eraser centres are
     * therefore closer than the 40-unit circle diameter, and their circles overlap along the path.
     * From (0,0) to (35,0): fracNum = 3, step 11.67, and it erases at x = 0, 11.67 and 23.33. The
     * end point becomes the next start. A move shorter than gap erases once at the end point.
     */
    private void erase_move(float x, float y) {

        float absX = Math.abs(x - mX);
        float absY = Math.abs(y - mY);
        if (absX >= TOUCH_TOLERANCE || absY >= TOUCH_TOLERANCE) {

            double sqrt = Math.sqrt(absX * absX + absY * absY);

            int fracNum = (int) (sqrt / gap);


            if (fracNum > 0) {

                double dtX = (x - mX) / (float) fracNum;
                double dtY = (y - mY) / (float) fracNum;

                for (int i = 0; i < fracNum; i++) {

                    eraseDraw((float) (mX + i * dtX), (float) (mY + i * dtY));

                }

            } else {
                eraseDraw(x, y);
            }


            mX = x;
            mY = y;
        }
    }

    /**
     * Pushes a copy of the outer stroke list onto doStack as one undo step; the stroke lists
     * inside are shared with mDrawing.
     */
    private void erase_up(float x, float y) {

        ArrayList<ArrayList<PointF>> arrayList = new ArrayList<>();
        arrayList.addAll(mDrawing);
        doStack.push(arrayList);

    }

    /**
     * Opens a new stroke with the touch-down point. draw_move then appends to the last stroke in
     * mDrawing.
     */
    private void draw_start(float x, float y) {
        ArrayList<PointF> list = new ArrayList<>();
        list.add(new PointF(x, y));
        mDrawing.add(list);
        mX = x;
        mY = y;
    }

    private void draw_move(float x, float y) {
        float dx = Math.abs(x - mX);
        float dy = Math.abs(y - mY);

        if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
            if (mDrawing != null && mDrawing.size() > 0) {
                mDrawing.get(mDrawing.size() - 1).add(new PointF(x, y));
            }

            mX = x;
            mY = y;
        }
    }

    /**
     * Same snapshot as erase_up, so one drawn stroke is one undo step.
     */
    private void draw_up(float x, float y) {
        ArrayList<ArrayList<PointF>> arrayList = new ArrayList<>();
        arrayList.addAll(mDrawing);
        doStack.push(arrayList);
    }

    public void showContextMenu() {
        showContextMenu(readerView, pageView, area);
    }

    /**
     * Stored points are unscaled and are multiplied by scaleValue here, while the focus frame is
     * scaled from area by zoom.
     */
    @Override
    public void onDraw(Context context, Canvas canvas, float zoom) {
        TMathUtils.scaleRectF(area, drawRect, zoom);
        float scaleValue = 1.0f;
        if (pageView != null) {
            scaleValue = pageView.getScaleValue();
        }
        pathPaint.setColor(inkAnnotation.getColor());
        pathPaint.setAlpha(inkAnnotation.getAlpha());
        pathPaint.setStrokeWidth(inkAnnotation.getBorderWidth() * scaleValue);

        dotPaint.setColor(inkAnnotation.getColor());
        dotPaint.setAlpha(inkAnnotation.getAlpha());
        dotPaint.setStrokeWidth(inkAnnotation.getBorderWidth() / 2f);
        // mDrawing is reloaded from the annotation (or from movingPath during a drag) only on the
        // first draw, or in VIEW mode when the reader is not in ERASE_INK touch mode. In DRAW,
        // ERASE and ink-erasing, it keeps unsaved edits between frames.
        if (isInit || (mode == Mode.VIEW && ((CPDFReaderView) readerView).getTouchMode() != CPDFReaderView.TouchMode.ERASE_INK)) {
            isInit = false;
            PointF[][] inkInterpolationPointsArray = inkAnnotation.getInkPath();
            if (isMoving){
                inkInterpolationPointsArray = movingPath;
            }
            mDrawing.clear();
            if (inkInterpolationPointsArray != null) {
                for (PointF[] pointFS : inkInterpolationPointsArray) {
                    ArrayList<PointF> pointFS1 = new ArrayList<>();
                    for (PointF pointF : pointFS) {
                        float[] src = {pointF.x, pointF.y};
                        // Maps each page-space ink point into unscaled view space with the matrix
                        // from onInit.
                        displayMatrixInstance.mapPoints(src);
                        PointF point = new PointF(src[0], src[1]);
                        pointFS1.add(point);
                    }
                    mDrawing.add(pointFS1);
                }
            }
        }
        path.reset();
        // Smooths each stroke by using each point as a quadratic control and the midpoint to the
        // next point as the end, then closes with a line to the last point. A(0,0), B(10,0),
        // C(10,10) gives moveTo(0,0), quadTo(0,0,5,0), quadTo(10,0,10,5) and lineTo(10,10).
        for (ArrayList<PointF> pathList : mDrawing) {

            if (pathList.size() >= 2) {

                Iterator<PointF> it = pathList.iterator();
                float lastX = 0, lastY = 0;
                TMathUtils.scalePointF(it.next(), drawTemPoint, scaleValue);
                lastX = drawTemPoint.x;
                lastY = drawTemPoint.y;
                path.moveTo(lastX, lastY);
                while (it.hasNext()) {
                    TMathUtils.scalePointF(it.next(), drawTemPoint, scaleValue);
                    float x = drawTemPoint.x;
                    float y = drawTemPoint.y;
                    float cx = (x + lastX) / 2;
                    float cy = (y + lastY) / 2;

                    path.quadTo(lastX, lastY, cx, cy);

                    lastX = x;
                    lastY = y;
                }
                path.lineTo(lastX, lastY);
            } else if (pathList.size() == 1) {

                TMathUtils.scalePointF(pathList.get(0), drawTemPoint, scaleValue);
                canvas.drawCircle(drawTemPoint.x, drawTemPoint.y, (inkAnnotation.getBorderWidth() * scaleValue) / 2f, dotPaint);

            }
        }
        canvas.drawPath(path, pathPaint);
        boolean focused = isFocused();
        // The frame and handles appear only when focused and in VIEW mode, which is also the only
        // place the handle rects are updated.
        if (focused && mode == Mode.VIEW) {
            TMathUtils.scaleRectF(area, focusedDrawRect, zoom);
            focusedAnnotationDrawArea.set(focusedDrawRect.left - TOUCHBOUNDS, focusedDrawRect.top - TOUCHBOUNDS, focusedDrawRect.right + TOUCHBOUNDS, focusedDrawRect.bottom + TOUCHBOUNDS);

            left_top_node.set(focusedDrawRect.left - TOUCHBOUNDS, focusedDrawRect.top - TOUCHBOUNDS
                    , focusedDrawRect.left, focusedDrawRect.top);

            right_top_node.set(focusedDrawRect.right, focusedDrawRect.top - TOUCHBOUNDS,
                    focusedDrawRect.right + TOUCHBOUNDS, focusedDrawRect.top);

            left_bottom_node.set(focusedDrawRect.left - TOUCHBOUNDS, focusedDrawRect.bottom,
                    focusedDrawRect.left, focusedDrawRect.bottom + TOUCHBOUNDS);

            right_bottom_node.set(focusedDrawRect.right, focusedDrawRect.bottom,
                    focusedDrawRect.right + TOUCHBOUNDS, focusedDrawRect.bottom + TOUCHBOUNDS);

            // The frame is redrawn through the handle centres, so it sits TOUCHBOUNDS/2 outside
            // the scaled area. With area (100,100,200,200) and TOUCHBOUNDS 40, the top-left handle
            // centre is (80,80) and the frame is (80,80,220,220).
            focusedDrawRect.set(left_top_node.centerX(), left_top_node.centerY(), right_bottom_node.centerX(), right_bottom_node.centerY());

            canvas.drawRect(focusedDrawRect, framePaint);
            canvas.drawCircle(left_top_node.centerX(), left_top_node.centerY(), RADIUS, nodePaint);
            canvas.drawCircle(right_top_node.centerX(), right_top_node.centerY(), RADIUS, nodePaint);
            canvas.drawCircle(left_bottom_node.centerX(), left_bottom_node.centerY(), RADIUS, nodePaint);
            canvas.drawCircle(right_bottom_node.centerX(), right_bottom_node.centerY(), RADIUS, nodePaint);
        }
    }

    /**
     * A tap inside area focuses the annotation and shows its menu, but only if checkFocusable
     * allows it; otherwise it returns false and leaves focus unchanged. A tap outside clears
     * focus. The return value is the resulting focus state.
     */
    @Override
    public boolean onSingleTapUp(float x, float y) {
        if (area != null && area.contains(x, y)) {
            if (!checkFocusable()){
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
     * True while an ERASE_INK gesture is inside area. Leaving the area or lifting the finger ends
     * it and saves.
     */
    private boolean isErasing = false;
    /**
     * Set by onInit and cleared by the first onDraw, which forces one reload of mDrawing from the
     * annotation.
     */
    private boolean isInit = false;
    /**
     * Time of the last ACTION_DOWN. ERASE mode starts erasing only after 20 ms have passed since
     * it.
     */
    long lasttime = 0;
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float scaleValue = 1.0f;
        if (pageView != null) {
            scaleValue = pageView.getScaleValue();
        }
        // Page size at zoom 1, needed by the drag branch to turn area back into page coordinates.
        RectF pageNoScaleSizeF = readerView.getPageNoZoomSize(pageView.getPageNum());

        CPDFReaderView.ViewMode viewMode = ((CPDFReaderView) readerView).getViewMode();
        CPDFReaderView.TouchMode touchMode = ((CPDFReaderView) readerView).getTouchMode();

        // ACTION_DOWN has no break. Except where it returns, the same event continues into the
        // ACTION_MOVE code below.
        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN:
                isMoving = false;
                lasttime = System.currentTimeMillis();
                // In the reader's ink-erase touch mode, erasing starts only for a touch inside
                // area.
                if (viewMode == CPDFReaderView.ViewMode.ANNOT && touchMode == CPDFReaderView.TouchMode.ERASE_INK) {

                    if (area.contains(event.getX() / scaleValue, event.getY() / scaleValue)) {
                        isErasing = true;
                        erase_start(event.getX() / scaleValue, event.getY() / scaleValue);
                    }

                } else {
                    if (mode == Mode.DRAW) {
                        undoStack.clear();
                        draw_start(event.getX() / scaleValue, event.getY() / scaleValue);
                    } else if (mode == Mode.ERASE) {

                        erase_start(event.getX() / scaleValue, event.getY() / scaleValue);

                    } else {
                        // VIEW mode: a touch inside the expanded focus frame picks a drag mode and
                        // is consumed. A touch outside returns false so the event is not taken.
                        if (focusedAnnotationDrawArea != null && focusedAnnotationDrawArea.contains(event.getX(), event.getY())) {
                            dragMode = CPDFAnnotationDragHelper.touchOnNode(event.getX(), event.getY(), left_top_node, right_top_node, left_bottom_node, right_bottom_node);
                            oldRawX = event.getRawX();
                            oldRawY = event.getRawY();
                            dismissContextMenu(readerView);
                            return true;
                        } else {
                            return false;
                        }
                    }
                }

            case MotionEvent.ACTION_MOVE:
                // From here on, onDraw shows movingPath, the drag preview, until ACTION_UP or the
                // next ACTION_DOWN.
                isMoving = true;
                // Nothing on this event is processed while the page view reports getFingerUp as
                // true. ACTION_UP resets that flag to false.
                if (!((CPDFPageView)pageView).getFingerUp()){

                    float dx = (event.getRawX() - oldRawX) / scaleValue;
                    float dy = (event.getRawY() - oldRawY) / scaleValue;

                    // Moving out of area ends the ink-erase gesture and saves at once; moving back
                    // in starts a new gesture with its own save.
                    if (viewMode == CPDFReaderView.ViewMode.ANNOT && touchMode == CPDFReaderView.TouchMode.ERASE_INK) {

                        if (area.contains(event.getX() / scaleValue, event.getY() / scaleValue)) {

                            if (!isErasing) {
                                isErasing = true;
                                erase_start(event.getX() / scaleValue, event.getY() / scaleValue);
                            } else {
                                erase_move(event.getX() / scaleValue, event.getY() / scaleValue);
                            }

                        } else if (isErasing) {

                            isErasing = false;
                            erase_move(event.getX() / scaleValue, event.getY() / scaleValue);

                            erase_up(event.getX() / scaleValue, event.getY() / scaleValue);
                            onSave();

                        }

                    } else {
                        if (mode == Mode.DRAW) {

                            draw_move(event.getX() / scaleValue, event.getY() / scaleValue);

                        } else if (mode == Mode.ERASE) {
                            // ERASE mode erases only after 20 ms since ACTION_DOWN, and not while
                            // the page view reports getIsFinglesInk.
                            if ((System.currentTimeMillis() - lasttime > 20) && !((CPDFPageView) pageView).getIsFinglesInk()) {

                                erase_move(event.getX() / scaleValue, event.getY() / scaleValue);

                            }
                        } else {

                            if (inkAnnotation != null && inkAnnotation.isValid()) {

                                // translateAnnotation moves or resizes area. The annotation itself
                                // changes only on ACTION_UP, through updateAnnotAttr.
                                CPDFAnnotationDragHelper.translateAnnotation(inkAnnotation, area, dragMode, dx, dy, scaleValue, ((View) pageView).getWidth(), ((View) pageView).getHeight());

                                RectF newRect = new RectF();
                                newRect.set(pdfPage.convertRectToPage(readerView.isCropMode(), pageNoScaleSizeF.width(), pageNoScaleSizeF.height(), area));

                                PointF[][] pointFS = inkAnnotation.getInkPath();
                                RectF rect = inkAnnotation.getRect();

                                // Builds a preview by mapping each stored ink point from the old
                                // page rect into the new one, scaled per axis and anchored at left
                                // and bottom. With old left 100 and width 50, and new left 120 and
                                // width 100, dtX is 2 and x = 110 maps to (110 - 100) * 2 + 120 =
                                // 140.
                                movingPath = new PointF[pointFS.length][];

                                float dtX = newRect.width() / rect.width();
                                float dtY = newRect.height() / rect.height();
                                for (int i = 0; i < pointFS.length; i++) {
                                    PointF[] pointFS1 = pointFS[i];
                                    PointF[] pointFS2 = new PointF[pointFS1.length];

                                    for (int j = 0; j < pointFS1.length; j++) {
                                        PointF pointF1 = pointFS1[j];
                                        PointF pointF2 = new PointF();
                                        pointF2.x = (pointF1.x- rect.left)*dtX+newRect.left;
                                        pointF2.y = (pointF1.y- rect.bottom)*dtY+ newRect.bottom;

                                        pointFS2[j]= pointF2;
                                    }
                                    movingPath[i]=pointFS2;

                                }
                            }
                        }
                    }

                    // Stored after every processed move so the next dx and dy measure only the new
                    // motion.
                    oldRawX = event.getRawX();
                    oldRawY = event.getRawY();
                    if (pageView != null) {
                        pageView.invalidate();
                    }
                }

                break;

            // isMoving is cleared so the next onDraw shows the stored path again.
            case MotionEvent.ACTION_UP:
                isMoving = false;
                ((CPDFPageView)pageView).setFingerUp(false);

                if (viewMode == CPDFReaderView.ViewMode.ANNOT && touchMode == CPDFReaderView.TouchMode.ERASE_INK) {

                    if (isErasing) {
                        isErasing = false;
                        erase_up(event.getX() / scaleValue, event.getY() / scaleValue);
                        onSave();
                    }

                } else {

                    if (mode == Mode.DRAW) {
                        // When the page view reports getIsFinglesInk, the stroke just drawn is
                        // removed and no snapshot is pushed, so undo is unaffected.
                        if (((CPDFPageView) pageView).getIsFinglesInk()) {
                            ((CPDFPageView) pageView).setIsFingesInk(false);
                            int size = mDrawing.size();
                            if (size > 0) {
                                if (mDrawing.get(size - 1) != null) {
                                    mDrawing.remove(size - 1);
                                }
                            }
                            pageView.invalidate();
                            updateArea();
                            showContextMenu(readerView, pageView, area);
                            break;
                        }
                        // A finished stroke becomes an undo step and area grows to cover it. The
                        // annotation is not written until onSave.
                        draw_up(event.getX() / scaleValue, event.getY() / scaleValue);
                        updateArea();
                        showContextMenu(readerView, pageView, area);
                    } else if (mode == Mode.ERASE) {
                        if (((CPDFPageView) pageView).getIsFinglesInk()) {
                            ((CPDFPageView) pageView).setIsFingesInk(false);
                            showContextMenu(readerView, pageView, area);
                            break;
                        }

                        erase_up(event.getX() / scaleValue, event.getY() / scaleValue);
                        updateArea();
                        showContextMenu(readerView, pageView, area);
                    } else {
                        // Ends a drag by writing the moved or resized area back as the
                        // annotation's page rect.
                        updateAnnotAttr();

                        showContextMenu(readerView, pageView, area);
                        dismissMagnifierWindow();

                    }

                }
                break;
        }

        // Every path returns true except the VIEW-mode touch-down outside the focus frame.
        return true;
    }

    /**
     * Converts area to page coordinates and stores it as the annotation rect. It does nothing if
     * the page, the annotation or area is missing or empty.
     */
    protected void updateAnnotAttr() {
        if (readerView == null || pageView == null || pdfPage == null || !pdfPage.isValid() || area == null || area.isEmpty()) {
            return;
        }

        if (inkAnnotation == null || !inkAnnotation.isValid()) {
            return;
        }

        RectF pageNoScaleSizeF = readerView.getPageNoZoomSize(pageView.getPageNum());
        if (pageNoScaleSizeF.isEmpty()) {
            return;
        }
        RectF rectF1 = pdfPage.convertRectToPage(readerView.isCropMode(),pageNoScaleSizeF.width(), pageNoScaleSizeF.height(), area);
        inkAnnotation.setRect(rectF1);

    }

    /**
     * A repeated mode is ignored. onSave runs only when the current mode is VIEW, before the new
     * mode is stored.
     */
    @Override
    public void setMode(Mode mode) {
        if (this.mode == mode) {
            return;
        }
        if (this.mode == Mode.VIEW) {
            onSave();
        }
        this.mode = mode;
    }

    /**
     * Each snapshot is the full stroke set after a gesture, so undo pops the latest and shows the
     * one beneath it, or initDrawing when none is left. With snapshots [S1, S2], one undo shows S1
     * and moves S2 to undoStack; a second undo shows initDrawing.
     */
    @Override
    public void onUndo() {
        if (!doStack.empty()) {
            ArrayList<ArrayList<PointF>> pop = doStack.pop();
            undoStack.push(pop);
            mDrawing.clear();
            if (!doStack.empty()) {
                mDrawing.addAll(doStack.peek());
            } else {
                mDrawing.addAll(initDrawing);
            }
            if (pageView != null) {
                pageView.invalidate();
            }
        }
    }

    /**
     * Re-applies the last undone snapshot and returns it to doStack. Touch-down in DRAW mode
     * clears undoStack, so redo is lost once a new stroke starts.
     */
    @Override
    public void onRedo() {
        if (!undoStack.empty()) {
            ArrayList<ArrayList<PointF>> pop = undoStack.pop();
            mDrawing.clear();
            mDrawing.addAll(pop);
            doStack.push(pop);
            if (pageView != null) {
                pageView.invalidate();
            }
        }
    }

    @Override
    public boolean canRedo() {
        return !undoStack.empty();
    }

    /**
     * Clears strokes and history only on screen. A following onSave finds no points and deletes
     * the annotation.
     */
    @Override
    public void onClean() {
        mDrawing.clear();
        undoStack.clear();
        doStack.clear();
        if (pageView != null) {
            pageView.invalidate();
        }
    }

    /**
     * Builds page-space points and the view-space bounds in one pass. With no points at all, it
     * asks the page view to delete this annotation.
     */
    @Override
    public void onSave() {
        if (readerView == null || pageView == null || pdfPage == null) {
            return;
        }
        inkAttr = ((CPDFReaderView) readerView).getReaderAttribute().getAnnotAttribute().getInkAttr();
        RectF pageNoScaleSizeF = readerView.getPageNoZoomSize(pageView.getPageNum());
        if (pageNoScaleSizeF.isEmpty()) {
            return;
        }
        PointF[][] points = new PointF[mDrawing.size()][];
        RectF rectF = null;
        for (int i = 0; i < mDrawing.size(); i++) {
            ArrayList<PointF> pointFS = mDrawing.get(i);
            PointF[] pointFS1 = new PointF[pointFS.size()];
            for (int j = 0; j < pointFS.size(); j++) {
                PointF pointF = pointFS.get(j);
                if (rectF == null) {
                    rectF = new RectF(pointF.x, pointF.y, pointF.x, pointF.y);
                } else {
                    rectF.union(pointF.x, pointF.y);
                }
                PointF pointF1 = pdfPage.convertPointToPage(readerView.isCropMode(), pageNoScaleSizeF.width(), pageNoScaleSizeF.height(), pointF);
                pointFS1[j] = pointF1;
            }
            points[i] = pointFS1;
        }

        if (rectF == null) {
            ((CPDFPageView) pageView).deleteAnnotation(this);
            return;
        }

        // The bounds grow by half the reader's ink-attribute border width. Points spanning
        // (10,10)-(50,30) with width 4 become (8,8,52,32).
        float hw = inkAttr.getBorderWidth() / 2f;
        rectF.inset(-hw, -hw);

        area.set(rectF.left, rectF.top, rectF.right, rectF.bottom);

        rectF.set(pdfPage.convertRectToPage(readerView.isCropMode(), pageNoScaleSizeF.width(), pageNoScaleSizeF.height(), rectF));

        inkAnnotation.setInkPath(points);

        inkAnnotation.setRect2(rectF);

        // The saved state becomes the new undo baseline and both stacks are emptied, so undo
        // cannot go back past a save.
        initUndoDrawList();
        doStack.clear();
        undoStack.clear();
        pageView.invalidate();

    }

    /**
     * Page-to-view matrix at zoom 1, filled in onInit. movingPath holds the page-space drag
     * preview built in ACTION_MOVE.
     */
    Matrix displayMatrixInstance = new Matrix();
    PointF[][] movingPath = null;

    /**
     * Uses the same conversion as onDraw's reload, giving onUndo a view-space copy of the
     * annotation's saved strokes.
     */
    private void initUndoDrawList() {
        PointF[][] inkInterpolationPointsArray = inkAnnotation.getInkPath();
        initDrawing.clear();
        if (inkInterpolationPointsArray != null) {
            for (PointF[] pointFS : inkInterpolationPointsArray) {
                ArrayList<PointF> pointFS1 = new ArrayList<>();
                for (PointF pointF : pointFS) {
                    float[] src = {pointF.x, pointF.y};
                    displayMatrixInstance.mapPoints(src);
                    PointF point = new PointF(src[0], src[1]);
                    pointFS1.add(point);
                }
                initDrawing.add(pointFS1);
            }
        }
    }

    @Override
    public boolean canUndo() {
        return !doStack.empty();
    }

    @Override
    public void setEffect(Effect effect) {
        // no-op
    }

    public Mode getMode() {
        return mode;
    }

    /**
     * Uses the same bounds computation as onSave but only updates area, so the menu and hit area
     * follow unsaved strokes. If there are no points, area is left unchanged.
     */
    private void updateArea() {
        if (readerView == null || pageView == null || pdfPage == null) {
            return;
        }
        inkAttr = ((CPDFReaderView) readerView).getReaderAttribute().getAnnotAttribute().getInkAttr();
        RectF pageNoScaleSizeF = readerView.getPageNoZoomSize(pageView.getPageNum());
        if (pageNoScaleSizeF.isEmpty()) {
            return;
        }
        PointF[][] points = new PointF[mDrawing.size()][];
        RectF rectF = null;
        for (int i = 0; i < mDrawing.size(); i++) {
            ArrayList<PointF> pointFS = mDrawing.get(i);
            PointF[] pointFS1 = new PointF[pointFS.size()];
            for (int j = 0; j < pointFS.size(); j++) {
                PointF pointF = pointFS.get(j);
                if (rectF == null) {
                    rectF = new RectF(pointF.x, pointF.y, pointF.x, pointF.y);
                } else {
                    rectF.union(pointF.x, pointF.y);
                }
                PointF pointF1 = pdfPage.convertPointToPage(readerView.isCropMode(), pageNoScaleSizeF.width(), pageNoScaleSizeF.height(), pointF);
                pointFS1[j] = pointF1;
            }
            points[i] = pointFS1;
        }

        float hw = inkAttr.getBorderWidth() / 2f;

        if (rectF != null) {

            rectF.inset(-hw, -hw);

            area.set(rectF.left, rectF.top, rectF.right, rectF.bottom);
        }

    }

}
