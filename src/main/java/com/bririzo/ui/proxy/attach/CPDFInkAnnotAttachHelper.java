/*
 * Captures freehand ink on one PDF page view and turns it into an ink annotation. onTouchEvent
 * divides touch positions by the page view's scale and sends them either to the draw_* steps,
 * which append points to the stroke list mDrawing, or to the erase_* steps, which run eraseDraw to
 * cut strokes where they cross a circle around the finger. Each finished gesture pushes a shallow
 * copy of mDrawing onto doStack, and onUndo and onRedo move these snapshots between doStack and
 * undoStack. onDraw scales the points back and renders smoothed paths. onSave needs onInit and
 * setPDFPage to have run first; it converts the strokes to page coordinates, writes one INK
 * annotation and clears all stroke state.
 */
package com.bririzo.ui.proxy.attach;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.bririzo.core.annotation.CPDFAnnotation;
import com.bririzo.core.annotation.CPDFInkAnnotation;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.core.utils.TMathUtils;
import com.bririzo.ui.attribute.CPDFInkAttr;
import com.bririzo.ui.reader.CPDFPageView;
import com.bririzo.ui.reader.CPDFReaderView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Stack;

public class CPDFInkAnnotAttachHelper implements IAnnotAttachHelper, IInkDrawCallback {

    /**
     * Supplies color, alpha, border width and eraser width. It stays null if onInit got a null
     * reader view, and then onDraw and onSave do nothing.
     */
    protected CPDFInkAttr inkAttr;

    /**
     * Current strokes, one point list per stroke, in unscaled coordinates (touch position divided
     * by the page scale). eraseDraw may replace the whole list with a new one.
     */
    private ArrayList<ArrayList<PointF>> mDrawing = new ArrayList<>();

    /**
     * Snapshots removed by onUndo and waiting for onRedo. It is cleared whenever a new gesture
     * starts, on save and on clean.
     */
    private Stack<ArrayList<ArrayList<PointF>>> undoStack = new Stack<>();
    /**
     * History with one snapshot pushed per finished gesture; its top matches the current mDrawing.
     */
    private Stack<ArrayList<ArrayList<PointF>>> doStack = new Stack<>();
    /**
     * Last accepted touch position in unscaled coordinates, the anchor for the tolerance test in
     * draw_move and erase_move.
     */
    private float mX, mY;
    /**
     * Smaller moves on both axes are ignored without updating mX and mY, so they add up until one
     * axis reaches 1.
     */
    private static final float TOUCH_TOLERANCE = 1;
    protected CPDFPageView pageView;

    protected CPDFReaderView readerView;
    protected CPDFPage tpdfPage;
    private Paint pathPaint = new Paint();
    private Paint dotPaint = new Paint();
    private PointF drawTemPoint = new PointF();

    private Path path = new Path();
    private Mode mode = Mode.DRAW;

    private boolean drawStart = false;

    /**
     * Time of the last ACTION_DOWN, used to detect a quick tap that should leave a dot.
     */
    private long lasttime = 0;
    /**
     * Spacing between eraser samples along one move; setMode(ERASE) sets it to half the eraser
     * width.
     */
    private double gap = 10;
    /**
     * Previous point while eraseDraw walks a stroke; -1 means no previous point yet and is
     * restored after each stroke.
     */
    private float lastDrawX = -1;
    private float lastDrawY = -1;
    /**
     * Eraser circle radius, equal to the eraser width after setMode(ERASE).
     */
    private float radius = 20;
    /**
     * Tolerance for the on-segment and tangent tests in the intersection helpers.
     */
    private float precision = 0.2f;

    /**
     * Begins a new stroke with its first point. The quick-tap path in ACTION_UP relies on this to
     * leave a one-point stroke, which onDraw shows as a dot.
     */
    private void draw_start(float x, float y) {
        ArrayList<PointF> points = new ArrayList<>();
        points.add(new PointF(x, y));
        mDrawing.add(points);
        mX = x;
        mY = y;
    }

    private void draw_move(float x, float y) {
        float dx = Math.abs(x - mX);
        float dy = Math.abs(y - mY);

        if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
            if (mDrawing != null && mDrawing.size() > 0) {
                // Points always go to the last stroke, the one draw_start added.
                ArrayList<PointF> list = mDrawing.get(mDrawing.size() - 1);
                list.add(new PointF(x, y));
            }
            mX = x;
            mY = y;
        }
    }

    /**
     * Takes a shallow snapshot for undo, so the inner stroke lists are shared with mDrawing.
     */
    private void draw_up(float x, float y) {
        ArrayList<ArrayList<PointF>> tmpDraw = new ArrayList<>();
        tmpDraw.addAll(mDrawing);
        doStack.push(tmpDraw);
    }

    /**
     * Only sets the anchor; nothing is erased until the first move.
     */
    private void erase_start(float x, float y) {
        mX = x;
        mY = y;
    }

    private void erase_move(float x, float y) {
        float dx = Math.abs(x - mX);
        float dy = Math.abs(y - mY);

        if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
            // The eraser is applied every gap units from the anchor towards the new point. With
            // gap 10 and a move from (0,0) to (30,40), the distance is 50, size is 5 and the step
            // is (6,8). That gives samples at (0,0), (6,8), (12,16), (18,24) and (24,32); (30,40)
            // becomes the next anchor and is sampled on the next move.
            double distance = Math.sqrt(dx * dx + dy * dy);
            int size = (int) (distance / gap);
            if (size > 0) {
                double dgapx = (x - mX) / size;
                double dgapy = (y - mY) / size;
                for (int i = 0; i < size; i++) {
                    eraseDraw((float) (mX + (i * dgapx)), (float) (mY + (i * dgapy)));
                }
            } else {
                // A move shorter than gap erases at the new point only.
                eraseDraw(x, y);
            }
            mX = x;
            mY = y;
        }
    }

    /**
     * Records the erased state as one undo step, the same way draw_up does.
     */
    private void erase_up(float x, float y) {
        ArrayList<ArrayList<PointF>> tmpDraw = new ArrayList<>();
        tmpDraw.addAll(mDrawing);
        doStack.push(tmpDraw);
    }

    @Override
    public void onInit(CPDFReaderView readerView, CPDFPageView pageView) {
        this.readerView = readerView;
        this.pageView = pageView;
        if (readerView != null) {
            inkAttr = readerView.getReaderAttribute().getAnnotAttribute().getInkAttr();
        }
        pathPaint.setAntiAlias(true);
        pathPaint.setStyle(Paint.Style.STROKE);
        pathPaint.setStrokeCap(Paint.Cap.ROUND);

        dotPaint.setAntiAlias(true);
        dotPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void setPDFPage(CPDFPage pdfPage) {
        this.tpdfPage = pdfPage;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (readerView == null || pageView == null || tpdfPage == null) {
            return false;
        }

        // Points are stored divided by this scale so they stay valid when the zoom changes; onDraw
        // multiplies them back.
        float translationScale = pageView.getScaleValue();

        switch (event.getAction()) {
            // A press alone starts nothing; drawing begins on a move, or on ACTION_UP for a quick
            // tap.
            case MotionEvent.ACTION_DOWN:
                lasttime = System.currentTimeMillis();
                drawStart = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!drawStart) {

                    // A stroke starts only once the reader reports a press held more than 50 ms
                    // past its last touch timestamp. Starting clears the redo stack and tells the
                    // reader that this helper holds the ink operation for the page.
                    if (readerView.touchIsPress && System.currentTimeMillis() - readerView.touchLastTimestams > 50) {
                        undoStack.clear();
                        readerView.updateInkOperation(pageView.getPageNum(), this);
                        if (mode == Mode.DRAW) {
                            draw_start(event.getX() / translationScale, event.getY() / translationScale);
                        } else {
                            erase_start(event.getX() / translationScale, event.getY() / translationScale);
                        }
                        drawStart = true;
                    }

                } else {
                    if (mode == Mode.DRAW) {
                        // Moves are dropped while the page view reports the finger lifted.
                        if (pageView.getFingerUp()) {
                            break;
                        }
                        draw_move(event.getX() / translationScale, event.getY() / translationScale);
                    } else {
                        erase_move(event.getX() / translationScale, event.getY() / translationScale);
                    }
                    // Redraws after every move in a started gesture so the ink follows the finger.
                    pageView.invalidate();
                }

                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture loses the stroke it started, and the remaining strokes are
                // committed by onSave.
                int i = mDrawing.size();
                if (drawStart && mode == Mode.DRAW && i > 0) {
                    ArrayList<PointF> list = mDrawing.get(i - 1);
                    if (list != null) {
                        mDrawing.remove(i - 1);
                    }
                }
                onSave();
                break;
            case MotionEvent.ACTION_UP:
                pageView.setFingerUp(false);
                if (mode == Mode.DRAW) {
                    // When the page view sets this flag, the flag is reset and the stroke this
                    // gesture began is removed instead of kept.
                    if (pageView.getIsFinglesInk()) {
                        pageView.setIsFingesInk(false);
                        if (drawStart) {
                            int j = mDrawing.size();
                            if (j > 0) {
                                ArrayList<PointF> list = mDrawing.get(j - 1);
                                if (list != null) {
                                    mDrawing.remove(j - 1);
                                }
                            }
                            pageView.invalidate();
                        }
                    } else {
                        // A touch released within 80 ms of ACTION_DOWN that never started a stroke
                        // still leaves a one-point stroke, so a quick tap places a dot.
                        if (System.currentTimeMillis() - lasttime <= 80 && !drawStart) {
                            undoStack.clear();
                            draw_start(event.getX() / translationScale, event.getY() / translationScale);
                            drawStart = true;
                        }
                        // Only a gesture that actually began is snapshotted, so each undo step
                        // matches one stroke.
                        if (drawStart) {
                            draw_up(event.getX() / translationScale, event.getY() / translationScale);
                        }
                        pageView.invalidate();
                    }
                } else if (drawStart) {
                    // A whole erase gesture becomes one undo step, however many eraseDraw calls it
                    // made.
                    erase_up(event.getX() / translationScale, event.getY() / translationScale);
                }
                // Reset so the next ACTION_MOVE must pass the press check again.
                drawStart = false;
                break;
        }
        // Every event is consumed once the views and page are set.
        return true;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Falls back to scale 1 when no page view is set.
        float tranValue = 1;
        if (pageView != null) {
            tranValue = pageView.getScaleValue();
        }
        if (mDrawing != null && inkAttr != null) {
            pathPaint.setColor(inkAttr.getColor());
            pathPaint.setAlpha(inkAttr.getAlpha());
            // Border width is stored unscaled, so it is multiplied by the page scale just like the
            // points.
            pathPaint.setStrokeWidth(inkAttr.getBorderWidth() * tranValue);
            dotPaint.setColor(inkAttr.getColor());
            dotPaint.setAlpha(inkAttr.getAlpha());
            dotPaint.setStrokeWidth(inkAttr.getBorderWidth() * tranValue / 2);
            // All strokes go into one path and are drawn with a single drawPath call.
            path.reset();
            for (ArrayList<PointF> points : mDrawing) {
                if (points.size() >= 2) {
                    Iterator<PointF> iterator = points.iterator();
                    TMathUtils.scalePointF(iterator.next(), drawTemPoint, tranValue);
                    float x1 = drawTemPoint.x;
                    float y1 = drawTemPoint.y;
                    path.moveTo(x1, y1);
                    while (iterator.hasNext()) {
                        TMathUtils.scalePointF(iterator.next(), drawTemPoint, tranValue);
                        float x2 = drawTemPoint.x;
                        float y2 = drawTemPoint.y;
                        // Each point serves as a quadratic control point and each curve ends at
                        // the midpoint to the next point, which rounds the corners. For (0,0),
                        // (10,0), (10,10) this gives moveTo(0,0), quadTo(0,0,5,0) and
                        // quadTo(10,0,10,5), and the lineTo below reaches (10,10).
                        path.quadTo(x1, y1, (x2 + x1) / 2, (y2 + y1) / 2);
                        x1 = x2;
                        y1 = y2;
                    }
                    // Closes the gap between the last midpoint and the true last point.
                    path.lineTo(x1, y1);
                } else if (points.size() == 1) {
                    TMathUtils.scalePointF(points.get(0), drawTemPoint, tranValue);
                    // A one-point stroke cannot form a path, so it is drawn as a filled circle
                    // whose radius is half the border width.
                    canvas.drawCircle(drawTemPoint.x, drawTemPoint.y, inkAttr.getBorderWidth() * tranValue / 2, dotPaint);
                }
            }
            canvas.drawPath(path, pathPaint);
        }
    }

    @Override
    public void onUndo() {
        // Moves the current snapshot onto undoStack and restores the one beneath it; when none is
        // left, the drawing becomes empty.
        if (!doStack.empty()) {
            ArrayList<ArrayList<PointF>> tmpDraw = doStack.pop();
            undoStack.push(tmpDraw);
            mDrawing.clear();
            if (!doStack.empty()) {
                mDrawing.addAll(doStack.peek());
            }
            if (pageView != null) {
                pageView.invalidate();
            }
        }

    }

    @Override
    public void onRedo() {
        // Restores the most recently undone snapshot and pushes it back, so it is again the top of
        // doStack.
        if (!undoStack.empty()) {
            ArrayList<ArrayList<PointF>> tmpDraw = undoStack.pop();
            mDrawing.clear();
            mDrawing.addAll(tmpDraw);
            doStack.push(tmpDraw);

            if (pageView != null) {
                pageView.invalidate();
            }
        }
    }

    @Override
    public boolean canUndo() {
        // True even with a single snapshot, since undoing it empties the drawing.
        return !doStack.empty();
    }

    @Override
    public boolean canRedo() {
        return !undoStack.empty();
    }

    @Override
    public void onClean() {
        // Discards strokes and both histories without writing anything to the page.
        mDrawing.clear();
        undoStack.clear();
        doStack.clear();
        if (pageView != null) {
            pageView.invalidate();
        }
    }

    @Override
    public void onSave() {
        // Nothing is written for an empty drawing, and every early return keeps the stroke state.
        if (readerView == null || pageView == null || tpdfPage == null || inkAttr == null || mDrawing.isEmpty()) {
            return;
        }

        // The annotation is created first, then takes the current color, alpha and border width.
        CPDFInkAnnotation inkAnnotation = (CPDFInkAnnotation) tpdfPage.addAnnot(CPDFAnnotation.Type.INK);
        if (inkAnnotation == null || !inkAnnotation.isValid()) {
            return;
        }
        inkAnnotation.setColor(inkAttr.getColor());
        inkAnnotation.setAlpha(inkAttr.getAlpha());
        inkAnnotation.setBorderWidth(inkAttr.getBorderWidth());
        // The unzoomed page size is the frame that convertPointToPage and convertRectToPage map
        // from.
        RectF pageSize = readerView.getPageNoZoomSize(pageView.getPageNum());

        if (pageSize.isEmpty()) {
            return;
        }

        PointF[][] pointFS = new PointF[mDrawing.size()][];
        RectF rect = null;

        // Each point is mapped to page space, while the bounding box grows from the unconverted
        // coordinates and is converted once afterwards.
        for (int i = 0, list = mDrawing.size(); i < list; i++) {
            ArrayList<PointF> points = mDrawing.get(i);
            PointF[] temp = new PointF[points.size()];
            for (int j = 0, len = points.size(); j < len; j++) {
                PointF pointF = points.get(j);
                if (rect == null) {
                    rect = new RectF(pointF.x, pointF.y, pointF.x, pointF.y);
                } else {
                    rect.union(pointF.x, pointF.y);
                }
                temp[j] = tpdfPage.convertPointToPage(
                        readerView.isCropMode(),
                        pageSize.width(),
                        pageSize.height(),
                        pointF);
            }
            pointFS[i] = temp;
        }
        // A negative inset grows the box by half the border width on each side so the stroke edge
        // fits; with border 4, (10,10,50,30) becomes (8,8,52,32).
        float inflateSize = -inkAttr.getBorderWidth() / 2.0f;
        rect.inset(inflateSize, inflateSize);
        rect.set(tpdfPage.convertRectToPage(
                readerView.isCropMode(),
                pageSize.width(),
                pageSize.height(),
                rect));
        inkAnnotation.setInkPath(pointFS);
        inkAnnotation.setRect(rect);
        // The appearance is regenerated after the path and rect are set.
        inkAnnotation.updateAp();

        // Saved strokes leave the helper, and the undo history ends here.
        mDrawing.clear();
        undoStack.clear();
        doStack.clear();

        // The annotation stays on the page, but it is shown in this view only when the view and
        // page numbers match.
        if (pageView.getPageNum() != tpdfPage.getPageNum()) {
            return;
        }

        pageView.addAnnotation(inkAnnotation, false);
    }

    @Override
    public void setMode(Mode mode) {
        this.mode = mode;
        if (mode == Mode.ERASE) {
            if (inkAttr != null) {
                gap = inkAttr.getEraseWidth() / 2.0f;
                radius = inkAttr.getEraseWidth();
            }
        }
    }

    @Override
    public void setEffect(Effect effect) {

    }

    /**
     * Rebuilds every stroke as runs of points outside the circle at (x, y), ending or starting a
     * run at the circle edge where a segment crosses it. A stroke fully inside the circle
     * disappears, and one crossed in the middle becomes two strokes. mDrawing is replaced only
     * when something was hit, so a miss keeps the same list object.
     */
    public void eraseDraw(float x, float y) {
        if (mDrawing == null) return;

        ArrayList<ArrayList<PointF>> dList = new ArrayList<>();
        boolean erase = false;

        for (int i = 0; i < mDrawing.size(); i++) {
            ArrayList<PointF> lines = new ArrayList<>();

            for (int j = 0; j < mDrawing.get(i).size(); j++) {
                // First point of a stroke: it is dropped if inside the circle, otherwise it opens
                // the current run.
                if (lines.size() == 0 && lastDrawX < 0 && lastDrawY < 0) {
                    if (isInEraserCenterCircle(x, y, mDrawing.get(i).get(j).x, mDrawing.get(i).get(j).y)) {
                        erase = true;
                    } else {
                        lines.add(mDrawing.get(i).get(j));
                    }
                    lastDrawX = mDrawing.get(i).get(j).x;
                    lastDrawY = mDrawing.get(i).get(j).y;
                } else {
                    // The previous point was erased and no run is open; once a point leaves the
                    // circle, a run restarts at the edge crossing before it.
                    if (lines.size() == 0 && lastDrawX > 0 && lastDrawY > 0) {
                        if (isInEraserCenterCircle(x, y, lastDrawX, lastDrawY)) {
                            if (isInEraserCenterCircle(x, y, mDrawing.get(i).get(j).x, mDrawing.get(i).get(j).y)) {
                                lastDrawX = mDrawing.get(i).get(j).x;
                                lastDrawY = mDrawing.get(i).get(j).y;
                            } else {
                                lines.add(getOnePoint_Line_Circle(x, y, mDrawing.get(i).get(j).x, mDrawing.get(i).get(j).y, lastDrawX, lastDrawY));
                                lines.add(mDrawing.get(i).get(j));
                                lastDrawX = mDrawing.get(i).get(j).x;
                                lastDrawY = mDrawing.get(i).get(j).y;
                            }
                            erase = true;
                        }
                    } else {
                        // The previous point was kept; if this point is inside, the run ends at
                        // the edge crossing and is saved.
                        if (isInEraserCenterCircle(x, y, mDrawing.get(i).get(j).x, mDrawing.get(i).get(j).y)) {
                            lines.add(getOnePoint_Line_Circle(x, y, mDrawing.get(i).get(j).x, mDrawing.get(i).get(j).y, lastDrawX, lastDrawY));
                            dList.add(lines);
                            lines = new ArrayList<>();
                            lastDrawX = mDrawing.get(i).get(j).x;
                            lastDrawY = mDrawing.get(i).get(j).y;
                            erase = true;
                        } else {
                            // Both points lie outside, but the segment between them may pass
                            // through the circle. Two crossings split the run: the one nearer the
                            // previous point closes it, and the other opens the next run.
                            PointF[] p = getTwoPoint_Line_Circle(x, y, mDrawing.get(i).get(j).x, mDrawing.get(i).get(j).y, lastDrawX, lastDrawY);
                            if (p.length != 2) {
                                lines.add(mDrawing.get(i).get(j));
                                lastDrawX = mDrawing.get(i).get(j).x;
                                lastDrawY = mDrawing.get(i).get(j).y;
                            } else {
                                if (p.length == 2) {
                                    lines.add(p[0]);
                                    dList.add(lines);
                                    lines = new ArrayList<>();
                                    lines.add(p[1]);
                                    lines.add(mDrawing.get(i).get(j));
                                    lastDrawX = mDrawing.get(i).get(j).x;
                                    lastDrawY = mDrawing.get(i).get(j).y;
                                    erase = true;
                                }
                            }
                        }
                    }
                }
            }
            // The open run at the end of the stroke is kept; empty runs are never added.
            if (lines.size() > 0) {
                dList.add(lines);
            }
            // Reset so the next stroke's first point takes the first branch.
            lastDrawX = -1;
            lastDrawY = -1;
        }
        if (erase) {
            this.mDrawing = dList;
        }
    }

    private boolean isInEraserCenterCircle(float centerX, float centerY, float pointX, float pointY) {
        // Strictly inside, so a point exactly on the circle counts as outside.
        return ((centerX - pointX) * (centerX - pointX) + (centerY - pointY) * (centerY - pointY) < radius * radius);
    }

    /**
     * Returns the crossing, between the two points, of the circle with the line through them;
     * callers pass one point inside and one outside. A vertical line uses y = circleY ±
     * sqrt(radius² − dx²). With circle (0,0), radius 20 and points (0,0) and (0,30), the root -20
     * fails the between test and (0,20) is returned.
     */
    private PointF getOnePoint_Line_Circle(float circleX, float circleY, float point1X, float point1Y, float point2X, float point2Y) {

        double pointY, pointX;
        if (point1X == point2X) {
            pointX = point1X;
            pointY = circleY - Math.sqrt(radius * radius - (point1X - circleX) * (point1X - circleX));
            double tempPointY = circleY + Math.sqrt(radius * radius - (point1X - circleX) * (point1X - circleX));
            if ((Math.abs(pointY - point1Y) + Math.abs(pointY - point2Y) - Math.abs(point1Y - point2Y)) < precision) {
                return new PointF((float) pointX, (float) pointY);
            } else {
                return new PointF(point1X, (float) tempPointY);
            }
        }
        // Other lines are written as y = kx + b; substituting into the circle gives (1+k²)x² +
        // (2k(b−circleY) − 2circleX)x + circleX² + (b−circleY)² − radius² = 0.
        double k = (point2Y - point1Y) / (point2X - point1X);
        double b = (point2X * point1Y - point1X * point2Y) / (point2X - point1X);
        double a = 1 + k * k;
        double b1 = 2 * k * (b - circleY) - 2 * circleX;
        double c = circleX * circleX + (b - circleY) * (b - circleY) - radius * radius;
        // pointX and pointY hold the two x roots of the quadratic
        pointX = ((-b1) + Math.sqrt(b1 * b1 - 4 * a * c)) / (2 * a);
        pointY = ((-b1) - Math.sqrt(b1 * b1 - 4 * a * c)) / (2 * a);
        double finalPointX = pointX;
        double finalPointY = k * pointX + b;
        double secondPointX = pointY;
        double secondpointY = k * pointY + b;
        // The root whose distances to both points sum to the segment length lies on the segment;
        // otherwise the other root is used.
        if ((Math.abs(twoPointLength(finalPointX, finalPointY, point1X, point1Y) + twoPointLength(finalPointX, finalPointY, point2X, point2Y) - twoPointLength(point1X, point1Y, point2X, point2Y))) < precision) {
            return new PointF((float) finalPointX, (float) finalPointY);
        } else {
            return new PointF((float) secondPointX, (float) secondpointY);
        }
    }

    private double twoPointLength(double x1, double y1, double x2, double y2) {
        return Math.sqrt((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2));
    }

    /**
     * Returns the crossings of segment point1-point2 with the eraser circle, nearer point2 first.
     * It returns an empty array when the line misses the circle or either crossing lies off the
     * segment. A tangent line yields a one-element array holding null, which eraseDraw treats
     * like no crossing.
     */
    private PointF[] getTwoPoint_Line_Circle(float circleX, float circleY, float point1X, float point1Y, float point2X, float point2Y) {

        double a = point2Y - point1Y; // a = y2 - y1 ;
        double b = point1X - point2X; // b = x1 - x2 ;
        double c = point2X * point1Y - point1X * point2Y; // c = x2*y1 - x1 * y2 ; 过这两点的直线方程 ax + by + c = 0
        double distance = Math.abs((a * circleX + b * circleY + c) / Math.sqrt(a * a + b * b)); // 点到直线距离公式的模型

        PointF[] tempPoint;
        double pointX;
        double k, b1, b2, c1, pointX1, pointY1, pointX2, pointY2;
        if (distance > radius) {
            tempPoint = new PointF[0];
            return tempPoint; // 没有交点
        } else if (Math.abs(distance - radius) < precision) {
            tempPoint = new PointF[1];
            return tempPoint; // 一个交点
        } else {
            if (point1X == point2X) {// 斜率不存在的情况 x1 = x2
                pointX = point1X;
                pointY1 = circleY - Math.sqrt(radius * radius - (point1X - circleX) * (point1X - circleX));
                pointY2 = circleY + Math.sqrt(radius * radius - (point1X - circleX) * (point1X - circleX));
                // Both crossings must lie on the segment; a segment that only reaches into the
                // circle gives an empty array.
                if (pointIsInLine(pointX, pointY1, point1X, point1Y, point2X, point2Y) && pointIsInLine(pointX, pointY2, point1X, point1Y, point2X, point2Y)) {
                    if (Math.abs(pointY1 - point2Y) < Math.abs(pointY2 - point2Y)) {
                        tempPoint = new PointF[]{new PointF((float) pointX, (float) pointY1), new PointF((float) pointX, (float) pointY2)};
                    } else {
                        tempPoint = new PointF[]{new PointF((float) pointX, (float) pointY2), new PointF((float) pointX, (float) pointY1)};
                    }
                } else {
                    tempPoint = new PointF[0];
                }
                return tempPoint;
            } else {
                k = (point2Y - point1Y) / (point2X - point1X);
                b1 = (point2X * point1Y - point1X * point2Y) / (point2X - point1X);
                a = 1 + k * k;
                b2 = 2 * k * (b1 - circleY) - 2 * circleX;
                c1 = circleX * circleX + (b1 - circleY) * (b1 - circleY) - (radius * radius);
                pointX1 = ((-b2) + Math.sqrt(b2 * b2 - 4 * a * c1)) / (2 * a);
                pointX2 = ((-b2) - Math.sqrt(b2 * b2 - 4 * a * c1)) / (2 * a);
                pointY1 = k * pointX1 + b1;
                pointY2 = k * pointX2 + b1;
                if (pointIsInLine(pointX1, pointY1, point1X, point1Y, point2X, point2Y) && pointIsInLine(pointX2, pointY2, point1X, point1Y, point2X, point2Y)) {
                    if (twoPointLength(pointX1, pointY1, point2X, point2Y) < twoPointLength(pointX2, pointY2, point2X, point2Y)) {
                        tempPoint = new PointF[]{new PointF((float) pointX1, (float) pointY1), new PointF((float) pointX2, (float) pointY2)};
                    } else {
                        tempPoint = new PointF[]{new PointF((float) pointX2, (float) pointY2), new PointF((float) pointX1, (float) pointY1)};
                    }
                } else {
                    tempPoint = new PointF[0];
                }
                return tempPoint;
            }
        }
    }

    /**
     * A point counts as on the segment when its distances to the two ends add up to the segment
     * length within precision.
     */
    private boolean pointIsInLine(double pointX, double pointY, double point1X, double point1y, double point2X, double point2y) {
        return Math.abs(twoPointLength(pointX, pointY, point1X, point1y) + twoPointLength(pointX, pointY, point2X, point2y) - twoPointLength(point1X, point1y, point2X, point2y)) < precision;
    }
}
