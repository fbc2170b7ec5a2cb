/*
 * Renders and edits a PDF text form field on a reader page view. onInit builds the paints and
 * reads focus-frame styling from the edit config. onAnnotAttrChange copies the widget's rectangle,
 * colors, font, rotation and text into fields, and onDraw needs it to have run first because it
 * reads text and textAlignment. Dragging moves or resizes the view-space area, and on release
 * updateAnnotAttr queues a worker job that writes the rectangle back to the page, regenerates the
 * appearance and re-reads the attributes. In fill mode a tap opens an input box on the page view
 * instead.
 */
package com.bririzo.ui.proxy.form;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Layout;
import android.text.TextPaint;
import android.view.MotionEvent;

import com.bririzo.core.annotation.CPDFAnnotation;
import com.bririzo.core.annotation.CPDFTextAlignment;
import com.bririzo.core.annotation.CPDFTextAttribute;
import com.bririzo.core.annotation.form.CPDFTextWidget;
import com.bririzo.core.edit.CPDFEditConfig;
import com.bririzo.core.edit.CPDFEditManager;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.core.utils.TMathUtils;
import com.bririzo.ui.proxy.CPDFAnnotationDragHelper;
import com.bririzo.ui.reader.CPDFPageView;
import com.bririzo.ui.reader.CPDFReaderView;
import com.bririzo.ui.reader.PageView;
import com.bririzo.ui.reader.ReaderView;
import com.bririzo.ui.utils.CPDFScreenUtils;
import com.bririzo.ui.utils.CPDFTextUtils;
import com.bririzo.ui.utils.CPDFWorker;

import java.util.regex.Pattern;

public class CPDFTextWidgetImpl extends CPDFWidgetDefaultImpl {


    private CPDFTextWidget textWidget;
    /**
     * Reused on every draw: first the area scaled by the zoom for the focus frame, then reset to
     * the unscaled area once the canvas itself is scaled.
     */
    private RectF drawRect = new RectF();

    // 基础绘画工具
    private Paint linePaint;
    private float lineWidth;
    private Paint bgPaint;
    /**
     * Set to 20dp: the margin of the touch area around a focused field, and the side of each
     * corner handle square; RADIUS (4dp) is the drawn handle dot.
     */
    private float TOUCHBOUNDS;
    private float RADIUS;

    // 聚焦工具
    private Paint framePaint;
    private Paint nodePaint;
    private int frameColor = Color.parseColor("#48B7F7");
    private float frameLineWidth;
    /**
     * Frame outline drawn around a focused field, passing through the four handle centres.
     */
    private RectF focusedDrawRect;


    // attrs
    private volatile int drawRotation = 0;
    private CPDFTextAlignment textAlignment;
    private String fontName;
    private float fontSize;
    private boolean isMultiline;
    private int fontColor;
    private String text;
    private TextPaint textPaint;
    /**
     * Field rectangle grown by TOUCHBOUNDS on every side; an ACTION_DOWN inside it starts a drag,
     * and it stays empty until the field is drawn focused, so no drag can start before then.
     */
    private RectF focusedAnnotationDrawArea = new RectF();
    /**
     * Each corner node is a TOUCHBOUNDS square just outside one corner of the field, hit-tested on
     * touch down to choose a resize mode.
     */
    private RectF left_top_node = new RectF();
    private RectF right_top_node = new RectF();
    private RectF left_bottom_node = new RectF();
    private RectF right_bottom_node = new RectF();
    private CPDFAnnotationDragHelper.DragMode dragMode = CPDFAnnotationDragHelper.DragMode.TAP_RECT;
    /**
     * Last raw screen position; each ACTION_MOVE measures its delta from it and then overwrites
     * it, so every move applies only the step since the previous event.
     */
    private float oldRawX;
    private float oldRawY;

    /**
     * Pixel height of the last laid-out text, 15 until onDraw first builds a layout; exposed
     * through getstaticLayoutHeight.
     */
    private int staticLayoutHeight = 15;

    /**
     * Pending write-back job; it is cancelled on touch down and before a new one is queued, so
     * only the latest area gets written.
     */
    private CPDFWorker.Job<Boolean> updateAnnotAttrTask;

    public CPDFTextWidgetImpl() {
        super();
        focusedDrawRect = new RectF();
    }


    /**
     * A tap inside the area focuses the field and shows the context menu, unless checkFocusable
     * refuses; a tap outside clears focus. Returning the resulting focus state means a tap outside
     * is not consumed.
     */
    private boolean onSingleTapUpForEditMode(float x, float y) {
        if (area != null && area.contains(x, y)) {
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
     * Handle sizes are converted from dp with the reader's context. A config from the edit manager
     * replaces the default frame color and 1dp width, and it also sets the dash array; without a
     * config the inherited frameBorderDashArr is used as is.
     */
    @Override
    public void onInit(ReaderView readerView, PageView pageView, CPDFPage tpdfPage, CPDFAnnotation pdfAnnotation) {
        super.onInit(readerView, pageView, tpdfPage, pdfAnnotation);
        textWidget = (CPDFTextWidget) pdfAnnotation;
        linePaint = new Paint();
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setAntiAlias(true);

        bgPaint = new Paint();
        bgPaint.setStyle(Paint.Style.FILL);
        bgPaint.setAntiAlias(true);

        textPaint = new TextPaint();
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setAntiAlias(true);

        frameLineWidth = CPDFScreenUtils.dp2px(readerView.getContext(), 1);
        TOUCHBOUNDS = CPDFScreenUtils.dp2px(readerView.getContext(), 20);
        RADIUS = CPDFScreenUtils.dp2px(readerView.getContext(), 4);

        CPDFEditManager editManager = ((CPDFReaderView) readerView).getEditManager();
        if (editManager != null) {
            CPDFEditConfig.Builder builder = editManager.getEditConfigBuilder();
            if (builder != null) {
                CPDFEditConfig config = builder.build();
                frameColor = config.getFocusBorderColor();
                frameLineWidth = config.getFocusBorderWidth();
                frameBorderDashArr = config.getFocusBorderDashArr();
            }
        }

        framePaint = new Paint();
        framePaint.setAntiAlias(true);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setColor(frameColor);
        framePaint.setStrokeWidth(frameLineWidth);
        framePaint.setPathEffect(new DashPathEffect(frameBorderDashArr, 0));

        nodePaint = new Paint();
        nodePaint.setAntiAlias(true);
        nodePaint.setColor(frameColor);
        nodePaint.setStyle(Paint.Style.FILL);
    }

    @Override
    public CPDFTextWidget onGetAnnotation() {
        return textWidget;
    }

    /**
     * Returns early, keeping the previous values, when the widget is invalid or the page's
     * unzoomed size is still unknown.
     */
    @Override
    public void onAnnotAttrChange() {
        if (readerView == null || pageView == null || null == textWidget || !textWidget.isValid()) {
            return;
        }
        RectF pageNoZoomSize = readerView.getPageNoZoomSize(pageView.getPageNum());
        if (pageNoZoomSize.isEmpty()) {
            return;
        }
        // Maps the widget rectangle from PDF page space to unzoomed view space, honouring crop
        // mode; the zoom is applied later in onDraw.
        area.set(pdfPage.convertRectFromPage(readerView.isCropMode(), pageNoZoomSize.width(),
                pageNoZoomSize.height(), textWidget.getRect()));
        int lineColor = textWidget.getBorderColor();
        // A border color of 0 means no border: the stroke is hidden by setting its alpha to 0, but
        // its width is still applied below.
        if (lineColor != 0) {
            linePaint.setColor(lineColor);
        } else {
            linePaint.setAlpha(0);
        }
        lineWidth = textWidget.getBorderWidth();
        linePaint.setStrokeWidth(lineWidth);
        int bgColor = textWidget.getFillColor();
        bgPaint.setAlpha(0xff);
        bgPaint.setColor(bgColor);
        int ap_rotation;
        int pageRotation = pdfPage.getRotation();
        if (textWidget.hasAp()) {
            ap_rotation = textWidget.getApRotation();
        } else {
            ap_rotation = pageRotation;
        }
        // Worked cases: page 90 and appearance 270 give 360 + 90 - 270 = 180; page 270 and no
        // appearance give 0. The modulo keeps the result within 0 to 359.
        if (pageRotation >= ap_rotation) {
            drawRotation = pageRotation - ap_rotation;
        } else {
            drawRotation = 360 + pageRotation - ap_rotation;
        }
        drawRotation %= 360;
        textAlignment = textWidget.getTextAlignment();
        fontName = textWidget.getFontName();
        fontSize = textWidget.getFontSize();
        // Any font size under 0.5, including 0, is drawn at 12 instead.
        float minDefaultMultlineIviewTextSize = 0.5f;
        if (fontSize < minDefaultMultlineIviewTextSize) {
            float defaultAppearanceFontSize = 12;
            fontSize = defaultAppearanceFontSize;
        }
        isMultiline = textWidget.isMultiLine();
        fontColor = textWidget.getFontColor();
        text = textWidget.getText();
        Typeface typeface = CPDFTextAttribute.FontNameHelper.getTypeface(readerView.getContext(),
                fontName);
        if (null == typeface) {
            typeface = Typeface.DEFAULT;
        }
        // The arithmetic shift yields 0 only when the top byte is 0, i.e. the color is fully
        // transparent. Alpha is then forced to 0xff, so 0x00FF0000 becomes opaque red. Colors with
        // an alpha of 0x80 or more shift to a negative number and are kept.
        if (fontColor >> 24 == 0) {
            //font color alpha is 0
            fontColor |= 0xff << 24;
        }
        textPaint.setColor(fontColor);
        textPaint.setTypeface(typeface);
        textPaint.setTextSize(fontSize);
    }


    /**
     * Read-only fields are drawn by the base class. The focus frame and handles are drawn before
     * canvas.scale, so their stroke and dot sizes stay fixed on screen. The body and text are
     * drawn after it, in unzoomed coordinates.
     */
    @Override
    public void onDraw(Context context, Canvas canvas, float scale) {

        if (pageView != null && textWidget.isReadOnly()) {
            super.onDraw(context, canvas, scale);
            return;
        }

        TMathUtils.scaleRectF(area, drawRect, scale);


        if (isFocused()) {
            focusedDrawRect.set(drawRect);
            float dis = TOUCHBOUNDS;
            // Example: scaled field (100,100,200,150) with dis 20 gives a touch area of
            // (80,80,220,170) and a top-left node of (80,80,100,100) centred at (90,90). The frame
            // then runs from (90,90) to (210,160), 10px outside the field.
            focusedAnnotationDrawArea.set(focusedDrawRect.left - dis, focusedDrawRect.top - dis, focusedDrawRect.right + dis, focusedDrawRect.bottom + dis);
            left_top_node.set(focusedDrawRect.left - dis, focusedDrawRect.top - dis, focusedDrawRect.left, focusedDrawRect.top);
            right_top_node.set(focusedDrawRect.right, focusedDrawRect.top - dis, focusedDrawRect.right + dis, focusedDrawRect.top);
            left_bottom_node.set(focusedDrawRect.left - dis, focusedDrawRect.bottom, focusedDrawRect.left, focusedDrawRect.bottom + dis);
            right_bottom_node.set(focusedDrawRect.right, focusedDrawRect.bottom, focusedDrawRect.right + dis, focusedDrawRect.bottom + dis);
            focusedDrawRect.set(left_top_node.centerX(), left_top_node.centerY(),
                    right_bottom_node.centerX(), right_bottom_node.centerY());

            // 绘制边框
            canvas.drawRect(focusedDrawRect, framePaint);


            // 绘制4个角落的拖动Node
            canvas.drawCircle(left_top_node.centerX(), left_top_node.centerY(), RADIUS, nodePaint);
            canvas.drawCircle(right_top_node.centerX(), right_top_node.centerY(), RADIUS, nodePaint);
            canvas.drawCircle(left_bottom_node.centerX(), left_bottom_node.centerY(), RADIUS, nodePaint);
            canvas.drawCircle(right_bottom_node.centerX(), right_bottom_node.centerY(), RADIUS, nodePaint);
        }


        canvas.save();
        canvas.scale(scale, scale);

        // A factor of 1 resets drawRect to the unzoomed area, because the canvas now applies the
        // zoom.
        TMathUtils.scaleRectF(area, drawRect, 1);

        canvas.drawRect(drawRect, bgPaint);

        // The form highlight is painted over the fill but under the border and text.
        if (readerView != null && ((CPDFReaderView) readerView).isFormFieldHighlight()) {
            onDrawBg(canvas, 1);
        }

        if (linePaint.getStrokeWidth() > 0) {
            canvas.drawRect(drawRect, linePaint);
        }

        Layout.Alignment alignment = Layout.Alignment.ALIGN_NORMAL;
        // Any alignment other than these three keeps ALIGN_NORMAL.
        switch (textAlignment) {
            case LEFT:
                alignment = Layout.Alignment.ALIGN_NORMAL;
                break;
            case RIGHT:
                alignment = Layout.Alignment.ALIGN_OPPOSITE;
                break;
            case CENTER:
                alignment = Layout.Alignment.ALIGN_CENTER;
                break;
            default:
                break;
        }
        float offsetX = 0;
        float textWidth = 0;
        // Measures the widest line, splitting on CR, LF and CRLF.
        for (String s : Pattern.compile("(\r\n|\r|\n|\n\r)").split(text)) {
            float width = textPaint.measureText(s);
            if (width > textWidth) {
                textWidth = width;
            }
        }

        // When single-line text is wider than the field, the layout is made as wide as the text,
        // and right or centre alignment is done with a negative offsetX. Example: field 100 and
        // text 160 give offsetX -60 for RIGHT, so the end of the text meets the right edge, and
        // -30 for CENTER.
        boolean scrollH = !isMultiline && textWidth > drawRect.width();
        //scroll by horizontal
        if (scrollH) {
            switch (textAlignment) {
                case LEFT:
                    alignment = Layout.Alignment.ALIGN_NORMAL;
                    break;
                case RIGHT:
                    offsetX = drawRect.width() - textWidth;
                    alignment = Layout.Alignment.ALIGN_NORMAL;
                    break;
                case CENTER:
                    offsetX = (drawRect.width() - textWidth) / 2;
                    alignment = Layout.Alignment.ALIGN_NORMAL;
                    break;
                default:
                    break;
            }
        } else {
            // Otherwise the layout wraps at the field width.
            textWidth = drawRect.width();
        }

        // The width is rounded up so that the widest measured line fits without wrapping.
        Layout staticLayout = CPDFTextUtils.getStaticLayout(text, textPaint, (int) Math.ceil(textWidth),
                alignment, 1.0f, 0, true);
        if (staticLayout == null) {
            return;
        }
        staticLayoutHeight = staticLayout.getHeight();
        // Clips to the field so that overflowing text is hidden. API 26 and up use the
        // one-argument clipRect, and older versions pass Region.Op.INTERSECT.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            canvas.clipRect(drawRect);
        } else {
            canvas.clipRect(drawRect, Region.Op.INTERSECT);
        }
        // Moves the origin to the field corner that becomes the layout's top-left after rotation.
        // Text taller than the field starts at that corner. Multiline text starts at the field
        // edge. Single-line text is centred across the line direction, using integer half-height:
        // top 100, height 40 and layout height 15 give 120 - 7 = 113.
        switch (drawRotation) {
            case 90:
                if (staticLayoutHeight > drawRect.height()) {
                    canvas.translate(drawRect.right, drawRect.top);
                } else {
                    float translateY = isMultiline ? drawRect.right : drawRect.centerX() + staticLayoutHeight / 2;
                    canvas.translate(translateY, drawRect.top);
                }
                break;
            case 180:
                if (staticLayoutHeight > drawRect.height()) {
                    canvas.translate(drawRect.right, drawRect.bottom);
                } else {
                    float translateY = isMultiline ? drawRect.bottom : drawRect.centerY() + staticLayoutHeight / 2;
                    canvas.translate(drawRect.right, translateY);
                }
                break;
            case 270:
                if (staticLayoutHeight > drawRect.height()) {
                    canvas.translate(drawRect.left, drawRect.bottom);
                } else {
                    float translateY = isMultiline ? drawRect.left : drawRect.centerX() - staticLayoutHeight / 2;
                    canvas.translate(translateY, drawRect.bottom);
                }
                break;
            default:
                if (staticLayoutHeight > drawRect.height()) {
                    canvas.translate(drawRect.left, drawRect.top);
                } else {
                    float translateY = isMultiline ? drawRect.top : drawRect.centerY() - staticLayoutHeight / 2;
                    canvas.translate(drawRect.left, translateY);
                }
                break;
        }
        // Rotating after the translate turns the text about that corner, and the later offsetX
        // shift runs along the rotated baseline.
        canvas.rotate(drawRotation);
        canvas.translate(offsetX, 0);

        staticLayout.draw(canvas);
        canvas.restore();
    }

    /**
     * Only taps inside a field that is not read-only count. In form-edit mode, focus is handled
     * when canEditWidget allows it. In form-fill mode, an input box opens and the tap is consumed.
     */
    @Override
    public boolean onSingleTapUp(float x, float y) {
        if (pageView == null) {
            return false;
        }
        if (area != null && area.contains(x, y) && !textWidget.isReadOnly()) {
            CPDFReaderView.CheckFocusType checkType = checkFocusType();
            if (checkType == CPDFReaderView.CheckFocusType.FORM_EDIT) {
                if (textWidget != null && readerView != null && readerView instanceof CPDFReaderView) {

                    if (!canEditWidget()) {
                        // 不可编辑时不消费点击事件
                        return false;
                    }

                    return onSingleTapUpForEditMode(x, y);
                }
            } else if (checkType == CPDFReaderView.CheckFocusType.FORM_FILL) {
                onTextWidgetFocused();
                return true;
            }
        }
        return false;
    }

    /**
     * Read-only fields defer to the base class. A touch down outside the expanded focus area
     * returns false, so the gesture is not claimed.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (pageView != null && textWidget.isReadOnly()) {
            return super.onTouchEvent(event);
        }

        // Without a page view the zoom is taken as 1.
        float scale = 1.0f;
        if (pageView != null) {
            scale = pageView.getScaleValue();
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (focusedAnnotationDrawArea != null && focusedAnnotationDrawArea.contains(event.getX(), event.getY())) {
                    // touchOnNode picks a corner resize when a node is hit; otherwise the mode is
                    // used for moving the whole field.
                    dragMode = CPDFAnnotationDragHelper.touchOnNode(event.getX(), event.getY(), left_top_node, right_top_node, left_bottom_node, right_bottom_node);
                    oldRawX = event.getRawX();
                    oldRawY = event.getRawY();
                    dismissContextMenu(readerView);
                    if (readerView != null) {
                        // Cancels any queued write-back, so a stale area is not committed in the
                        // middle of a drag.
                        readerView.cancelJob(updateAnnotAttrTask);
                    }
                    return true;
                }
                return false;

            case MotionEvent.ACTION_MOVE: {
                // Raw screen deltas are divided by the zoom because the area is in unzoomed units:
                // 30px at scale 2 moves it by 15.
                float dx = (event.getRawX() - oldRawX) / scale;
                float dy = (event.getRawY() - oldRawY) / scale;
                if (textWidget != null) {
                    CPDFAnnotationDragHelper.translateAnnotation(textWidget, area, dragMode, dx, dy, scale, pageView.getWidth(), pageView.getHeight());
                }
                oldRawX = event.getRawX();
                oldRawY = event.getRawY();
                if (pageView != null) {
                    pageView.invalidate();
                }
                break;
            }
            // Release commits the new area and shows the context menu again. Other actions, such
            // as cancel, return true without committing.
            case MotionEvent.ACTION_UP: {
                updateAnnotAttr();
                showContextMenu(readerView, pageView, area);
                break;
            }
        }
        return true;
    }

    /**
     * On a worker job, converts the area back to page coordinates and sets it on the widget. If
     * the appearance then regenerates, onAnnotAttrChange re-reads every attribute. The result is
     * true only when both the rect and the appearance update succeed.
     */
    @Override
    protected void updateAnnotAttr() {
        if (readerView != null) {
            readerView.cancelJob(updateAnnotAttrTask);
            updateAnnotAttrTask = new CPDFWorker.Job<Boolean>() {
                @Override
                public Boolean doInBackground() {
                    if (readerView == null || pageView == null || pdfPage == null || area == null || area.isEmpty() || textWidget == null) {
                        return false;
                    }

                    //convert to page rect
                    RectF pageNoZoomSize = readerView.getPageNoZoomSize(pageView.getPageNum());
                    if (pageNoZoomSize.isEmpty()) {
                        return false;
                    }
                    RectF pageRect = pdfPage.convertRectToPage(readerView.isCropMode(), pageNoZoomSize.width(),
                            pageNoZoomSize.height(), area);
                    //change rect
                    if (textWidget.setRect(pageRect)) {
                        //update form widget ap
                        if (textWidget.updateAp()) {
                            //update form widget attr
                            onAnnotAttrChange();
                            return true;
                        }
                    }
                    return false;
                }
            };
            readerView.equeueJob(updateAnnotAttrTask);
        }
    }

    /**
     * Input boxes exist only on CPDFPageView; other page views ignore the request.
     */
    public void onTextWidgetFocused() {
        if (pageView != null && pageView instanceof CPDFPageView) {
            ((CPDFPageView) pageView).createInputBox(this);
        }
    }

    /**
     * Height from the last layout built in onDraw, or 15 if none has been built yet.
     */
    public int getstaticLayoutHeight() {
        return this.staticLayoutHeight;
    }
}
