/*
 * Base for the reader's scroll modes. It builds the shared Scroller and VelocityTracker and reads
 * the touch-slop and fling-velocity limits from the view's context, and it leaves touch handling,
 * scrolling, jumping and flinging to subclasses. Subclasses report progress through
 * setScrollState, which stores the state and forwards it to the matching listener callback.
 * Telling a tap from a drag spans a whole gesture: saveDownPosition must run on the down event
 * before checkMoved measures later events against the touch slop.
 */
package com.bririzo.ui.reader;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

public abstract class ReaderModeHandler {

    public enum ScrollState {
        DRAGGING, DRAGEND, FLING, FLINGEND, JUMPING, JUMPEND, NOSCROLL
    }

    interface OnScrollListener {
        void onDragging();

        void onDragEnd();

        void onFling();

        void onFlingEnd();

        void onJumping();

        void onJumpEnd();

        void onNoScroll();

    }

    protected OnScrollListener onScrollListener;

    protected Scroller scroller;
    protected float touchSlop;

    protected VelocityTracker velocityTracker;

    protected int maxFlingVelocity;
    protected int minFlingVelocity;

    protected float flingSpeedFraction = 0;
    protected float offsetHorizontal = 0;

    protected float zoomOffset = 0;

    protected long lastScrollTime = 0;

    protected int flingDuration = 3;

    protected float velocityX;
    protected float velocityY;

    protected double scaleFactor = 0;

    protected float pageOffsetX = 0;
    protected float pageOffsetY = 0;

    protected boolean drawing = false;

    protected ReaderView readerView;
    protected CPDFPageView pageView;

    protected ScrollState scrollState = ScrollState.DRAGEND;

    protected Context context;

    private float downRawX;
    private float downRawY;
    private boolean moved;

    /**
     * The reader view must also be an Android View, since its context comes from that cast. Unlike
     * setReaderView, this constructor does not register the view as scroll listener, so no
     * callbacks fire until one is set.
     */
    public ReaderModeHandler(ReaderView readerView) {
        this.readerView = readerView;
        context = ((View) readerView).getContext();
        scroller = new Scroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        velocityTracker = VelocityTracker.obtain();
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
    }

    /**
     * The view also becomes the listener for this handler's scroll states.
     */
    public void setReaderView(ReaderView readerView) {
        this.readerView = readerView;
        this.onScrollListener = readerView;
    }

    public void setDrawing(boolean draw) {
        this.drawing = draw;
    }

    public void setPageView(CPDFPageView pageView) {
        this.pageView = pageView;
    }

    public void onConfigurationChanged(Configuration configuration) {
        // Stops any running Scroller animation so that a scroll computed for the old layout does
        // not continue after the configuration change.
        scroller.abortAnimation();
    }

    public void setOnScrollListener(OnScrollListener onScrollListener) {
        this.onScrollListener = onScrollListener;
    }

    /**
     * The state is stored even when no listener is set. Each enum value triggers exactly one
     * callback, so subclasses signal a mode change with this call alone.
     */
    protected void setScrollState(ScrollState state) {
        scrollState = state;
        if (onScrollListener != null) {
            switch (state) {
                case DRAGGING:
                    onScrollListener.onDragging();
                    break;
                case DRAGEND:
                    onScrollListener.onDragEnd();
                    break;
                case FLING:
                    onScrollListener.onFling();
                    break;
                case FLINGEND:
                    onScrollListener.onFlingEnd();
                    break;
                case JUMPING:
                    onScrollListener.onJumping();
                    break;
                case JUMPEND:
                    onScrollListener.onJumpEnd();
                    break;
                case NOSCROLL:
                    onScrollListener.onNoScroll();
                    break;
            }
        }
    }


    public abstract boolean onTouchEvent(MotionEvent event);

    public abstract void computeScroll();

    public abstract void jumpToPage(int pageNum);

    public abstract void scrollToPoint(int pageNum, Point point);

    public abstract void scrollBy(float dx, float dy);

    public abstract void fling(float velocityX, float velocityY);

    /**
     * @return whether scrolling is allowed in this mode
     */
    public boolean canScroll() {
        return true;
    }

    /**
     * @return whether flinging is allowed in this mode
     */
    public boolean canFling() {
        return true;
    }

    protected void saveDownPosition(MotionEvent event) {
        downRawX = event.getRawX();
        downRawY = event.getRawY();
        moved = false;
    }

    /**
     * Once the finger has left the slop circle, moved stays true for the rest of the gesture,
     * until saveDownPosition or resetMoved clears it, even if the finger comes back near the down
     * point.
     */
    protected boolean checkMoved(MotionEvent event) {
        if (moved) {
            return true;
        }
        float deltaX = event.getRawX() - downRawX;
        float deltaY = event.getRawY() - downRawY;
        // Squared distances are compared, so no square root is needed. With a touch slop of 8 and
        // a move of 6 on each axis, 36 + 36 = 72 exceeds 64, so the gesture counts as moved.
        moved = (deltaX * deltaX + deltaY * deltaY) > (touchSlop * touchSlop);
        return moved;
    }

    protected boolean isMoved() {
        return moved;
    }

    protected void resetMoved() {
        moved = false;
    }

    /**
     * Does nothing by default, so subclasses override it only when they need page offset updates.
     */
    public void onScrollChanged(int pageRendCount, float offsetX, float offsetY) {
    }

    /**
     * Unlike onConfigurationChanged, this checks the scroller for null before aborting it, so it
     * is harmless to call when no animation is running.
     */
    public void stopScroll() {
        if (scroller != null) {
            scroller.abortAnimation();
        }

    }
}
