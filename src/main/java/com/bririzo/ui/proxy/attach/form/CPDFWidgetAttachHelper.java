/*
 * Lets the user drag out a rectangle on a page view to place a new form widget, drawing a
 * translucent preview while dragging and handing creation to a subclass when the finger lifts.
 * onInit must run first to bind the reader and page views and choose the preview paint, and
 * setPDFPage must supply the page; until all three are set, onTouchEvent ignores input. Touch
 * events record start and end points in page-view coordinates. onDraw orders and clamps them into
 * drawRect, and getRectF converts that rectangle into page coordinates for the subclass's
 * onCreateWidget.
 */
package com.bririzo.ui.proxy.attach.form;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.bririzo.core.edit.CPDFEditConfig;
import com.bririzo.core.edit.CPDFEditManager;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.core.utils.TMathUtils;
import com.bririzo.ui.R;
import com.bririzo.ui.attribute.CPDFReaderAttribute;
import com.bririzo.ui.proxy.attach.IAnnotAttachHelper;
import com.bririzo.ui.reader.CPDFPageView;
import com.bririzo.ui.reader.CPDFReaderView;

abstract class CPDFWidgetAttachHelper implements IAnnotAttachHelper {

    protected CPDFReaderView readerView;
    protected CPDFPageView pageView;
    protected CPDFPage tpdfPage;
    /**
     * Becomes true only once a move passes the 10-pixel threshold on both axes; while it is false,
     * onDraw draws nothing and ACTION_UP creates nothing.
     */
    protected boolean isDragging = false;

    /**
     * The ordered, view-clamped selection in view pixels. Each onDraw rebuilds it and getRectF
     * reads it, so getRectF reflects the last drawn frame.
     */
    protected RectF drawRect = new RectF();
    //预览Paint
    protected Paint prePaint = new Paint();

    /**
     * drawRect inset by half the stroke width on every side.
     */
    protected RectF displayRect = new RectF();

    /**
     * Touch-down point and the latest qualifying move point, both in page-view coordinates.
     */
    protected PointF start = new PointF();
    protected PointF end = new PointF();

    protected  CPDFReaderAttribute readerAttribute;

    /**
     * Called on ACTION_UP after a drag; its return value becomes the result of onTouchEvent.
     */
    abstract protected boolean onCreateWidget();

    /**
     * Fallback preview paint used when the edit config supplies none. It needs readerView for the
     * colour lookup, and it is called only from onInit after readerView is set.
     */
    private void onInitPrePaint(){
        prePaint.setStyle(Paint.Style.STROKE);
        prePaint.setAntiAlias(true);
        prePaint.setColor(ContextCompat.getColor(readerView.getContext(), R.color.reader_form_pre_bg));
        prePaint.setStrokeWidth(5);
        prePaint.setStyle(Paint.Style.FILL);
        prePaint.setAlpha(180);
    }

    @Override
    public void onInit(CPDFReaderView readerView, CPDFPageView pageView) {
        this.readerView = readerView;
        this.pageView = pageView;
        this.readerAttribute = readerView.getReaderAttribute();
        CPDFEditManager editManager = readerView.getEditManager();
        // A paint from the edit config takes precedence; the fallback below applies only when no
        // config paint was obtained, including when the config returns null.
        if(editManager != null && editManager.getEditConfigBuilder() != null){
            CPDFEditConfig build = editManager.getEditConfigBuilder().build();
            if(build != null){
                this.prePaint = build.getFormPreviewPaint();
            }
        }
        if(prePaint == null){
            prePaint = new Paint();
            onInitPrePaint();
        }
    }

    @Override
    public void setPDFPage(CPDFPage page) {
        this.tpdfPage = page;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (readerView == null || pageView == null || tpdfPage == null) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                start.set(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_UP:
                if (isDragging) {
                    isDragging = false;
                    return onCreateWidget();
                }
                return false;
            case MotionEvent.ACTION_MOVE:
                // Both axes must move more than 10 pixels. A mostly straight swipe, e.g. 50 by 4,
                // never starts a drag and leaves end unchanged.
                if (Math.abs(event.getX() - start.x) > 10 && Math.abs(event.getY() - start.y) > 10) {
                    end.set(event.getX(), event.getY());
                    isDragging = true;
                    pageView.invalidate();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // Cancel drops the drag without creating a widget, and the invalidate clears the
                // preview.
                isDragging = false;
                pageView.invalidate();
                break;
        }
        // DOWN, MOVE, CANCEL and any other action report consumed once the helper is bound; only
        // UP can return false.
        return true;
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (!isDragging) {
            return;
        }

        // Orders the corners so left <= right and top <= bottom whatever the drag direction. For
        // example, start (200,50) and end (80,120) give left 80, right 200, top 50, bottom 120.
        if (start.x < end.x) {
            drawRect.left = start.x;
            drawRect.right = end.x;
        } else {
            drawRect.left = end.x;
            drawRect.right = start.x;
        }

        if (start.y < end.y) {
            drawRect.top = start.y;
            drawRect.bottom = end.y;
        } else {
            drawRect.top = end.y;
            drawRect.bottom = start.y;
        }

        // Clamps to the page view's bounds, so a drag past an edge still yields a rectangle inside
        // the view.
        if (drawRect.left <= 0) {
            drawRect.left = 0;
        }
        if (drawRect.top <= 0) {
            drawRect.top = 0;
        }
        if (drawRect.right >= pageView.getWidth()) {
            drawRect.right = pageView.getWidth();
        }
        if (drawRect.bottom >= pageView.getHeight()) {
            drawRect.bottom = pageView.getHeight();
        }

        // With the fallback stroke width of 5, the drawn rectangle is inset 2.5 pixels on each
        // side.
        float halfStrokeWidth = prePaint.getStrokeWidth() / 2;
        displayRect.set(drawRect.left + halfStrokeWidth, drawRect.top + halfStrokeWidth, drawRect.right - halfStrokeWidth, drawRect.bottom - halfStrokeWidth);
        canvas.drawRect(displayRect, prePaint);
    }

    @Nullable
    protected RectF getRectF() {
        RectF out = new RectF();
        TMathUtils.scaleRectF(drawRect, out, 1 / pageView.getScaleValue());
        RectF size = readerView.getPageNoZoomSize(pageView.getPageNum());
        if (size.isEmpty()) {
            return null;
        }
        RectF destRect = tpdfPage.convertRectToPage(readerView.isCropMode(), size.width(), size.height(), out);
        out.set(destRect);
        return out;
    }

    /**
     * Runs the page view's high-quality appearance refresh once, guarded by its have-refreshed
     * flag; later calls skip it while that flag stays set.
     */
    protected void refreshHQAp() {
        if (!pageView.isHaveRefreshHQ()) {
            pageView.setForceUpdateHQAp(true);
            pageView.refreshHqAPTask.run();
            pageView.setHaveRefreshHQ();
        }
    }
}
