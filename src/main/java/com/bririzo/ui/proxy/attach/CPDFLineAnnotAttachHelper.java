/*
 * Lets the user draw a line annotation on a page by dragging. ACTION_DOWN records the start point
 * and copies color, alpha, fill, dash and width from the reader's line attributes into three
 * paints. ACTION_MOVE, once the pointer has moved far enough, records an end point kept inside the
 * view and invalidates, so onDraw previews the line with its head and tail endings. ACTION_UP
 * scales both points and a padded bounding rect into page space and creates a LINE annotation from
 * them. onInit and setPDFPage must run first, or onTouchEvent returns false. start, end, path,
 * drawLineWidth and isDragging are the state shared between touch handling and drawing.
 */
package com.bririzo.ui.proxy.attach;

import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.bririzo.core.annotation.CPDFAnnotation;
import com.bririzo.core.annotation.CPDFBorderStyle;
import com.bririzo.core.annotation.CPDFLineAnnotation;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.core.utils.TMathUtils;
import com.bririzo.ui.attribute.CPDFLineAttr;
import com.bririzo.ui.attribute.CPDFReaderAttribute;
import com.bririzo.ui.reader.CPDFPageView;
import com.bririzo.ui.reader.CPDFReaderView;
import com.bririzo.ui.reader.PageView;
import com.bririzo.ui.reader.ReaderView;

public class CPDFLineAnnotAttachHelper extends CPDFBaseAnnotAttachHelper implements IAnnotAttachHelper {
    /**
     * Static, so it switches the magnifier for every instance at once; down and move check it, but
     * the dismiss calls on up and cancel do not.
     */
    public static boolean enableShowMagnifier = true;

    private CPDFReaderView readerView;
    private CPDFPageView pageView;
    private CPDFPage tpdfPage;

    /**
     * Distance in view pixels cut from the start and end of the stroked body along the rotated
     * line; checkDrawOffset recomputes both on every onDraw before the path is built.
     */
    float lineOffset_head = 0;
    float lineOffset_tail = 0;
    float M_PI = 3.14159265358979323846f;
    /**
     * Ending size as a multiple of drawLineWidth: arrow arm length, square side, butt length and
     * slash half-length all scale by it, e.g. a 4 px width gives 20 px.
     */
    private final int ArrowTimes = 5;
    /**
     * Full angle between the two arrow arms in degrees; the arrow methods halve it, so each arm
     * sits 40° off the line axis.
     */
    private final int ArrowDegree = 80;
    /**
     * linePaint strokes the body and alone carries the dash effect; arrowPaint strokes the
     * endings, so endings stay solid on a dashed line; endingFillPaint fills closed endings.
     */
    private Paint linePaint = new Paint();
    private Paint arrowPaint = new Paint();
    private Paint endingFillPaint = new Paint();

    private CPDFReaderAttribute readerAttribute;
    private CPDFLineAttr lineAttr;
    private PointF start = new PointF();
    private PointF end = new PointF();
    private boolean isDragging = false;

    /**
     * Shared by onDraw and every ending method; each resets it before use, so the body must be
     * drawn before any ending reuses it.
     */
    private Path path = new Path();
    /**
     * Border width in page units, unscaled; reloaded on each ACTION_DOWN and reused on ACTION_UP
     * to pad the annotation rect.
     */
    private float lineWidth = 5;
    /**
     * lineWidth times the page view scale, i.e. view pixels; sizes both strokes and every ending.
     */
    private float drawLineWidth;

    private Matrix matrix = new Matrix();
    /**
     * Captured on ACTION_DOWN and written to the annotation on ACTION_UP, so the style in force
     * when the drag began is the one saved.
     */
    private CPDFBorderStyle borderStyle;

    /**
     * The angle is 80/2 = 40° in radians. Example with drawLineWidth 4: 5 × 4 × cos 40° ≈ 15.32,
     * plus 2, gives a trim of about 17.32 px. Any other ending type resets the trim to 0, so the
     * body runs to the endpoint.
     */
    private void checkDrawOffset(CPDFLineAnnotation.LineType type, boolean isHead){
        float offset = 0f;
        if (type == CPDFLineAnnotation.LineType.LINETYPE_CLOSEDARROW) {
            // shorten the line so it ends at the base of the closed arrow
            offset = ArrowTimes * drawLineWidth * (float) Math.cos(M_PI * ArrowDegree / 2 /180) + (drawLineWidth / 2);
        }
        if(isHead){
            lineOffset_head = offset;
        }else {
            lineOffset_tail = offset;
        }
    }

    /**
     * Endpoints arrive in the rotated frame set up by onDraw, where the line runs along +x from
     * head to tail, so each ending method only offsets along that frame's axes. A type with no
     * case draws nothing.
     */
    private void drawEnding(android.graphics.Canvas canvas, CPDFLineAnnotation.LineType type, boolean isHead, float x, float y){
        switch (type) {
            case LINETYPE_ARROW:
                drawEndStyle_OpenArrow(canvas, isHead, x, y);
                break;
            case LINETYPE_CLOSEDARROW:
                drawEndStyle_ClosedArrow(canvas, isHead, x, y);
                break;
            case LINETYPE_SQUARE:
                drawEndStyle_Square(canvas, isHead, x, y);
                break;
            case LINETYPE_CIRCLE:
                drawEndStyle_Circle(canvas, isHead, x, y);
                break;
            case LINETYPE_DIAMOND:
                drawEndStyle_Diamond(canvas, isHead, x, y);
                break;
            case LINETYPE_BUTT:
                drawEndStyle_Butt(canvas, isHead, x, y);
                break;
            case LINETYPE_ROPENARROW:
                drawEndStyle_ROpenArrow(canvas, isHead, x, y);
                break;
            case LINETYPE_RCLOSEDARROW:
                drawEndStyle_RClosedArrow(canvas, isHead, x, y);
                break;
            case LINETYPE_SLASH:
                drawEndStyle_Slash(canvas, isHead, x, y);
                break;
        }
    }

    /**
     * Two arms of length 5 × drawLineWidth meet at (x, y). At the head they open toward +x, into
     * the line, so the tip points outward; at the tail they open toward -x. Example with width 4:
     * the arm ends sit 15.3 px along the line and ±12.9 px across it.
     */
    private void drawEndStyle_OpenArrow(android.graphics.Canvas canvas, boolean isHead, float x, float y){
        float particleLineLength = ArrowTimes * drawLineWidth;
        double angle = M_PI * ArrowDegree / 2 / 180;
        float cosVal = (float) (Math.cos(angle));
        float sinVal = (float) (Math.sin(angle));
        float x1, x2, y1, y2;
        path.reset();
        if(isHead){
            x1 = x + particleLineLength * cosVal;
            y1 = y + particleLineLength * sinVal;
            x2 = x + particleLineLength * cosVal;
            y2 = y - particleLineLength * sinVal;
            path.moveTo(x1, y1);
            path.lineTo(x, y);
            path.lineTo(x2, y2);
        }else{
            x1 = x - particleLineLength * cosVal;
            y1 = y + particleLineLength * sinVal;
            x2 = x - particleLineLength * cosVal;
            y2 = y - particleLineLength * sinVal;
            path.moveTo(x1, y1);
            path.lineTo(x, y);
            path.lineTo(x2, y2);
        }
        canvas.drawPath(path, arrowPaint);
    }

    /**
     * Same geometry as the open arrow, closed into a triangle. The outline is stroked first and
     * the fill drawn over it, and the fill shows nothing when ACTION_DOWN set its alpha to 0.
     */
    private void drawEndStyle_ClosedArrow(android.graphics.Canvas canvas, boolean isHead, float x, float y){
        float particleLineLength = ArrowTimes * drawLineWidth;
        double angle = M_PI * ArrowDegree / 2 / 180;
        float cosVal = (float) (Math.cos(angle));
        float sinVal = (float) (Math.sin(angle));
        float x1, x2, y1, y2;
        path.reset();
        if(isHead){
            x1 = x + particleLineLength * cosVal;
            y1 = y + particleLineLength * sinVal;
            x2 = x + particleLineLength * cosVal;
            y2 = y - particleLineLength * sinVal;
            path.moveTo(x1, y1);
            path.lineTo(x, y);
            path.lineTo(x2, y2);
        }else{
            x1 = x - particleLineLength * cosVal;
            y1 = y + particleLineLength * sinVal;
            x2 = x - particleLineLength * cosVal;
            y2 = y - particleLineLength * sinVal;
            path.moveTo(x1, y1);
            path.lineTo(x, y);
            path.lineTo(x2, y2);
        }
        path.close();
        canvas.drawPath(path, arrowPaint);
        canvas.drawPath(path, endingFillPaint);
    }

    /**
     * Axis-aligned in the rotated frame, so the square turns with the line; side 5 ×
     * drawLineWidth, centered on the endpoint, identical at head and tail.
     */
    private void drawEndStyle_Square(android.graphics.Canvas canvas, boolean isHead, float x, float y){
        float lineLength = ArrowTimes * drawLineWidth;
        float x1 = x - lineLength/2;
        float y1 = y - lineLength/2;
        float x2 = x + lineLength/2;
        float y2 = y + lineLength/2;
        canvas.drawRect(x1, y1, x2, y2, arrowPaint);
        canvas.drawRect(x1, y1, x2, y2, endingFillPaint);
    }

    private void drawEndStyle_Circle(android.graphics.Canvas canvas, boolean isHead, float x, float y){
        // Radius 1.5 × drawLineWidth, e.g. 6 px for a 4 px width.
        float radius = drawLineWidth * 1.5f;
        canvas.drawCircle(x, y, radius, arrowPaint);
        canvas.drawCircle(x, y, radius, endingFillPaint);
    }

    private void drawEndStyle_Diamond(android.graphics.Canvas canvas, boolean isHead, float x, float y){
        float particleLineLength = ArrowTimes * drawLineWidth;
        // 45° makes cos and sin both about 0.707, so the vertices sit about 0.707 × 5 ×
        // drawLineWidth left of, below, right of and above the endpoint, e.g. about 14.1 px for a
        // 4 px width.
        double angle = M_PI * 90 / 2 / 180;
        float sinVal = (float) Math.sin(angle);
        float cosVal = (float) Math.cos(angle);
        float x1, x2, y1, y2;
        path.reset();

        x1 = x - particleLineLength * cosVal;
        y1 = y;
        x2 = x;
        y2 = y + particleLineLength * sinVal;
        path.moveTo(x1, y1);
        path.lineTo(x2, y2);

        x2 = x + particleLineLength * cosVal;
        y2 = y;
        path.lineTo(x2, y2);

        x2 = x;
        y2 = y - particleLineLength * sinVal;
        path.lineTo(x2, y2);
        path.close();
        canvas.drawPath(path, arrowPaint);
        canvas.drawPath(path, endingFillPaint);

    }

    /**
     * Segment across the line, centered on the endpoint, with total length 5 × drawLineWidth.
     */
    private void drawEndStyle_Butt(android.graphics.Canvas canvas, boolean isHead, float x, float y){
        float particleLineLength = ArrowTimes * drawLineWidth;
        float x1, x2, y1, y2;
        path.reset();

        x1 = x;
        y1 = y + particleLineLength/2;
        x2 = x;
        y2 = y - particleLineLength/2;
        path.moveTo(x1, y1);
        path.lineTo(x2, y2);
        canvas.drawPath(path, arrowPaint);
    }

    /**
     * Mirror of the open arrow: the arms open away from the line, so at each end the tip points
     * back into it.
     */
    private void drawEndStyle_ROpenArrow(android.graphics.Canvas canvas, boolean isHead, float x, float y){
        float particleLineLength = ArrowTimes * drawLineWidth;
        double angle = M_PI * ArrowDegree / 2 / 180;
        float cosVal = (float) (Math.cos(angle));
        float sinVal = (float) (Math.sin(angle));
        float x1, x2, y1, y2;
        path.reset();
        if(isHead){
            x1 = x - particleLineLength * cosVal;
            y1 = y + particleLineLength * sinVal;
            x2 = x - particleLineLength * cosVal;
            y2 = y - particleLineLength * sinVal;
            path.moveTo(x1, y1);
            path.lineTo(x, y);
            path.lineTo(x2, y2);
        }else{
            x1 = x + particleLineLength * cosVal;
            y1 = y + particleLineLength * sinVal;
            x2 = x + particleLineLength * cosVal;
            y2 = y - particleLineLength * sinVal;
            path.moveTo(x1, y1);
            path.lineTo(x, y);
            path.lineTo(x2, y2);
        }
        canvas.drawPath(path, arrowPaint);
    }

    /**
     * Reversed arrow closed into a triangle and filled like the closed arrow; checkDrawOffset
     * gives this type a trim of 0, so the body reaches the tip at (x, y).
     */
    private void drawEndStyle_RClosedArrow(android.graphics.Canvas canvas, boolean isHead, float x, float y){
        float particleLineLength = ArrowTimes * drawLineWidth;
        double angle = M_PI * ArrowDegree / 2 / 180;
        float cosVal = (float) (Math.cos(angle));
        float sinVal = (float) (Math.sin(angle));
        float x1, x2, y1, y2;
        path.reset();
        if(isHead){
            x1 = x - particleLineLength * cosVal;
            y1 = y + particleLineLength * sinVal;
            x2 = x - particleLineLength * cosVal;
            y2 = y - particleLineLength * sinVal;
            path.moveTo(x1, y1);
            path.lineTo(x, y);
            path.lineTo(x2, y2);
        }else{
            x1 = x + particleLineLength * cosVal;
            y1 = y + particleLineLength * sinVal;
            x2 = x + particleLineLength * cosVal;
            y2 = y - particleLineLength * sinVal;
            path.moveTo(x1, y1);
            path.lineTo(x, y);
            path.lineTo(x2, y2);
        }
        path.close();
        canvas.drawPath(path, arrowPaint);
        canvas.drawPath(path, endingFillPaint);
    }

    private void drawEndStyle_Slash(android.graphics.Canvas canvas, boolean isHead, float x, float y){
        float particleLineLength = ArrowTimes * drawLineWidth;
        // Fixed at 60° from the line axis in the rotated frame, extending 5 × drawLineWidth to
        // each side of the endpoint, so it looks the same at head and tail.
        double angle = M_PI * 60 / 180;
        float cosVal = (float) (Math.cos(angle));
        float sinVal = (float) (Math.sin(angle));
        float x1, x2, y1, y2;
        path.reset();
        x1 = x + particleLineLength * cosVal;
        y1 = y + particleLineLength * sinVal;
        x2 = x - particleLineLength * cosVal;
        y2 = y - particleLineLength * sinVal;

        path.moveTo(x1, y1);
        path.lineTo(x2, y2);
        canvas.drawPath(path, arrowPaint);
    }

    @Override
    public void onInit(CPDFReaderView readerView, CPDFPageView pageView) {
        this.readerView = readerView;
        this.pageView = pageView;
        readerAttribute = readerView.getReaderAttribute();
        lineAttr = readerAttribute.getAnnotAttribute().getLineAttr();
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setAntiAlias(true);
        arrowPaint.setStyle(Paint.Style.STROKE);
        arrowPaint.setAntiAlias(true);
        endingFillPaint.setStyle(Paint.Style.FILL);
        endingFillPaint.setAntiAlias(true);
        baseInit(readerView, pageView);
    }

    @Override
    public void setPDFPage(CPDFPage tpdfPage) {
        this.tpdfPage = tpdfPage;
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        if(readerView == null || pageView == null || tpdfPage == null)
            return false;
        switch (motionEvent.getAction()){
            case MotionEvent.ACTION_DOWN:{
                start.set(motionEvent.getX(), motionEvent.getY());
                // Width starts from the line attributes; a non-null border style overrides it
                // below.
                lineWidth = lineAttr.getBorderWidth();
                linePaint.setColor(lineAttr.getBorderColor());
                linePaint.setAlpha(lineAttr.getBorderAlpha());
                arrowPaint.setColor(lineAttr.getBorderColor());
                arrowPaint.setAlpha(lineAttr.getBorderAlpha());
                int fillColor = lineAttr.getFillColor();
                // A fill color of 0 means no fill: alpha 0 makes endingFillPaint draw nothing, so
                // closed endings show only their outline. setAlpha comes after setColor because
                // setColor also replaces the alpha.
                if(fillColor != 0) {
                    endingFillPaint.setColor(fillColor);
                    endingFillPaint.setAlpha(lineAttr.getFillAlpha());
                }else {
                    endingFillPaint.setAlpha(0);
                }
                borderStyle = lineAttr.getBorderStyle();
                if(borderStyle != null) {
                    switch (borderStyle.getStyle()) {
                        case SOLID:
                            linePaint.setPathEffect(null);
                            break;

                        case DASHED:
                            float[] dash = borderStyle.getDashArr();
                            // DashPathEffect needs an even number of intervals, at least two; an
                            // empty or odd-length array falls back to a solid line.
                            if (dash.length <= 0 || (dash.length % 2 == 1)) {
                                linePaint.setPathEffect(null);
                            } else {
                                linePaint.setPathEffect(new DashPathEffect(dash, 0));
                            }
                            break;
                    }
                    lineWidth = borderStyle.getBorderWidth();
                }
                // Example: border width 2 at scale 1.5 gives 3 px strokes.
                drawLineWidth = lineWidth * ((PageView)pageView).getScaleValue();
                linePaint.setStrokeWidth(drawLineWidth);
                arrowPaint.setStrokeWidth(drawLineWidth);
                if(enableShowMagnifier)
                    updateMagnifier(motionEvent.getX(), motionEvent.getY());
                break;
            }

            case MotionEvent.ACTION_MOVE:{
                float x = motionEvent.getX();
                float y = motionEvent.getY();

                // More than 10 px on either axis starts the drag, so jitter during a tap is
                // ignored. Only the end point is clamped to the view, e.g. x = -8 becomes 0.
                if(Math.abs(motionEvent.getX() - start.x) > 10
                        || Math.abs(motionEvent.getY() - start.y) > 10){
                    x = x > 0 ? x : 0;
                    y = y > 0 ? y : 0;
                    y = y < pageView.getHeight() ? y : pageView.getHeight();
                    x = x < pageView.getWidth() ? x : pageView.getWidth();

                    end.set(x, y);
                    isDragging = true;

                    pageView.invalidate();

                    if(enableShowMagnifier) {
                        updateMagnifier(x, y);
                        showMagnifierWindow();
                    }
                }
                break;
            }

            case MotionEvent.ACTION_UP:{
                // A tap with no drag creates nothing and returns false.
                if(!isDragging) return false;

                isDragging = false;
                CPDFLineAnnotation lineAnnotation = (CPDFLineAnnotation) tpdfPage.addAnnot(CPDFAnnotation.Type.LINE);
                if(lineAnnotation != null && lineAnnotation.isValid()){
                    lineAnnotation.setBorderColor(lineAttr.getBorderColor());
                    lineAnnotation.setBorderAlpha(lineAttr.getBorderAlpha());
                    lineAnnotation.setFillColor(lineAttr.getFillColor());
                    lineAnnotation.setFillAlpha(lineAttr.getFillAlpha());
                    PointF startPoint = new PointF();
                    // Dividing by the scale turns view pixels into unzoomed page-view coordinates;
                    // the convert calls below then map these to page space using the unzoomed page
                    // size and crop mode.
                    TMathUtils.scalePointF(start, startPoint, 1/(pageView).getScaleValue());

                    PointF endPoint = new PointF();
                    TMathUtils.scalePointF(end, endPoint, 1/pageView.getScaleValue());

                    RectF rectF = new RectF();

                    rectF.left = Math.min(startPoint.x, endPoint.x);
                    rectF.right = Math.max(startPoint.x, endPoint.x);
                    rectF.top = Math.min(startPoint.y, endPoint.y);
                    rectF.bottom = Math.max(startPoint.y, endPoint.y);

                    // Pads each side by twice the unscaled border width. Example: width 3 and
                    // points (10,40), (50,20) give a rect from (4,14) to (56,46).
                    rectF.left = rectF.left - (lineWidth * 2);
                    rectF.top = rectF.top - (lineWidth * 2);
                    rectF.right = rectF.right + (lineWidth * 2);
                    rectF.bottom = rectF.bottom + (lineWidth * 2);

                    RectF pageSizeNoZoom = ((ReaderView)readerView).getPageNoZoomSize(pageView.getPageNum());
                    if(pageSizeNoZoom.isEmpty()){
                        return false;
                    }
                    // Rect and both points go through the same conversion with the same size and
                    // crop mode, so they stay consistent with each other.
                    rectF.set(tpdfPage.convertRectToPage(((ReaderView)readerView).isCropMode(), pageSizeNoZoom.width(), pageSizeNoZoom.height(), rectF));

                    startPoint.set(tpdfPage.convertPointToPage(((ReaderView)readerView).isCropMode(), pageSizeNoZoom.width(), pageSizeNoZoom.height(), startPoint));
                    endPoint.set(tpdfPage.convertPointToPage(((ReaderView)readerView).isCropMode(), pageSizeNoZoom.width(), pageSizeNoZoom.height(), endPoint));

                    lineAnnotation.setRect(rectF);
                    lineAnnotation.setLinePoints(startPoint, endPoint);
                    lineAnnotation.setLineType(lineAttr.getHeadType(), lineAttr.getTailType());
                    lineAnnotation.setBorderStyle(borderStyle);
                    // Runs after every property is set, so whatever it builds from the annotation
                    // sees the final values.
                    lineAnnotation.updateAp();
                    pageView.addAnnotation(lineAnnotation, true);

                    dismissMagnifierWindow();
                }else {
                    return false;
                }
                break;
            }

            case MotionEvent.ACTION_CANCEL:
                // Clearing the flag and invalidating makes the next onDraw return early, which
                // removes the preview.
                isDragging = false;
                pageView.invalidate();
                dismissMagnifierWindow();
                break;
        }
        return true;
    }

    @Override
    public void onDraw(android.graphics.Canvas canvas) {
        if(!isDragging) return;
        // Example: start (0,0) and end (30,40) give length 50, cos 0.8 and sin 0.6; the matrix
        // then maps (50,0) onto (30,40).
        float length = (float) Math.sqrt(((end.x - start.x) * (end.x - start.x) + (end.y - start.y) * (end.y - start.y)));
        float cos = (end.y - start.y) / length;
        float sin = (end.x - start.x) / length;
        // rotate around start so the line can be drawn horizontally
        matrix.setValues(new float[]{sin, -cos, -(start.x) * sin + (start.y) * cos + (start.x), cos, sin, -(start.x) * cos - (start.y) * sin + (start.y), 0, 0, 1.0f});

        canvas.save();
        canvas.concat(matrix);
        // Trims are recomputed every frame from the current head and tail types. The body is drawn
        // before the endings because each ending resets the shared path.
        checkDrawOffset(lineAttr.getHeadType(), true);
        checkDrawOffset(lineAttr.getTailType(), false);
        path.reset();
        path.moveTo(start.x + lineOffset_head, start.y);
        path.lineTo(start.x + length - lineOffset_tail, start.y);
        canvas.drawPath(path, linePaint);

        // The head sits at start and the tail at start.x + length in the rotated frame, which the
        // matrix places at end.
        drawEnding(canvas, lineAttr.getHeadType(), true, start.x, start.y);
        drawEnding(canvas, lineAttr.getTailType(), false, start.x + length, start.y);

        canvas.restore();
    }
}
