/*
 * Drives scrolling for the reader's continuous layout, where all pages sit in one content area
 * stacked either top to bottom or side by side. Jumps and scroll-changed callbacks set the two
 * content offsets directly. Touch drags move them by each finger step through fling. A release
 * faster than minFlingVelocity starts the Scroller, and computeScroll feeds its positions back
 * into fling every frame. Jump and fling paths clamp the offsets to content size minus view size
 * before calling readerView.setScrollOffset, and the scroll state moves through DRAGGING, FLING,
 * FLINGEND, DRAGEND and NOSCROLL along the way.
 */
package com.bririzo.ui.reader;

import android.graphics.Point;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

/**
 * Continuous scroll mode handler: vertical scroll (top-to-bottom) and horizontal scroll (left-to-right).
 */
public class ContinuousModeHandler extends ReaderModeHandler {

    /**
     * In both modes offsetHorizontal holds the horizontal and zoomOffset the vertical content offset.
     * flingSpeedFraction holds the fling speed as a fraction of maxFlingVelocity; settleThreshold
     * is in pixels.
     */
    private final float settleThreshold = 0.1f;
    /**
     * A fling counts as finished once its speed drops below 0.5% of maxFlingVelocity; with a
     * maxFlingVelocity of 8000 px/s that is under 40 px/s.
     */
    private final float velocityThreshold = 0.005f;
    /**
     * The only fields this class adds are the two thresholds; every offset, tracker and state
     * field belongs to ReaderModeHandler.
     */
    public ContinuousModeHandler(ReaderView readerView) {
        super(readerView);
    }

    @Override
    public void jumpToPage(int pageNum) {
        // A null point picks each page's default alignment in scrollToPoint, with the cross axis
        // centered.
        scrollToPoint(pageNum, null);
    }

    @Override
    public void scrollToPoint(int pageNum, Point point) {
        // Out-of-range page numbers are ignored and leave the offsets untouched.
        if (pageNum < 0 || pageNum >= readerView.getPageCount()) {
            return;
        }
        // The page rectangle is in content coordinates, so adding a point inside the page gives an
        // absolute content offset.
        RectF pageRectF = readerView.getPageRectAt(pageNum);
        if (readerView.isVerticalMode()) {
            // Vertical scrolling mode: offsetHorizontal is the horizontal scroll, zoomOffset the vertical scroll
            if (pageNum == 0) {
                // On the first page in vertical mode, point.y is used as the vertical offset
                // without adding the page top.
                if (point != null) {
                    offsetHorizontal = pageRectF.left + point.x;
                    zoomOffset = point.y;
                } else {
                    // Centers the content across the view: with content 1200 wide and a view 1000
                    // wide the offset is 100. A narrower content gives a negative value, which the
                    // clamp below turns into 0.
                    offsetHorizontal = (readerView.getContentWidth() - ((View) readerView).getWidth()) / 2;
                    zoomOffset = 0;
                }
            }else if (pageNum == readerView.getPageCount() - 1) {
                if (point != null) {
                    offsetHorizontal = pageRectF.left + point.x;
                    zoomOffset = pageRectF.top + point.y;
                } else {
                    offsetHorizontal = (readerView.getContentWidth() - ((View) readerView).getWidth()) / 2;
                    // Puts the last page's bottom edge flush with the view's bottom instead of its
                    // top at the view top.
                    zoomOffset = pageRectF.bottom - ((View) readerView).getHeight();
                }
            } else {
                if (point != null) {
                    offsetHorizontal = pageRectF.left + point.x;
                    zoomOffset = pageRectF.top + point.y;
                } else {
                    offsetHorizontal = (readerView.getContentWidth() - ((View) readerView).getWidth()) / 2;
                    // Middle pages are shown with their top edge at the top of the view.
                    zoomOffset = pageRectF.top;
                }
            }
        } else {
            // Horizontal scrolling mode
            if (pageNum == 0) {
                if (point != null) {
                    offsetHorizontal = pageRectF.left + point.x;
                    zoomOffset = pageRectF.top + point.y;
                } else {
                    // Horizontal mode centers the content vertically by the same rule used for
                    // width in vertical mode.
                    zoomOffset = (readerView.getContentHeight() - ((View) readerView).getHeight()) / 2;
                    offsetHorizontal = 0;
                }
            }else if (pageNum == readerView.getPageCount() - 1) {
                if (point != null) {
                    offsetHorizontal = pageRectF.left + point.x;
                    zoomOffset = pageRectF.top + point.y;
                } else {
                    zoomOffset = (readerView.getContentHeight() - ((View) readerView).getHeight()) / 2;
                    // Puts the last page's right edge flush with the view's right edge.
                    offsetHorizontal =  pageRectF.right - ((View) readerView).getWidth();
                }
            } else {
                if (point != null) {
                    offsetHorizontal = pageRectF.left + point.x;
                    zoomOffset = pageRectF.top + point.y;
                } else {
                    zoomOffset = (readerView.getContentHeight() - ((View) readerView).getHeight()) / 2;
                    // Middle pages are shown with their left edge at the left of the view.
                    offsetHorizontal = pageRectF.left;
                }
            }
        }

        // 限制边界
        offsetHorizontal = Math.max(0, Math.min(offsetHorizontal, readerView.getContentWidth() - ((View) readerView).getWidth()));
        zoomOffset = Math.max(0, Math.min(zoomOffset, readerView.getContentHeight() - ((View) readerView).getHeight()));
        // Both offsets are clamped above into [0, content size − view size]. Math.max runs last,
        // so content smaller than the view pins the offset to 0.
        readerView.setScrollOffset(offsetHorizontal, zoomOffset);
    }

    @Override
    public void onScrollChanged(int pageNum, float scrollX, float scrollY) {
        // Keeps the handler's offsets in step with scrolling done elsewhere, so the next drag or
        // fling starts from the real position. Unlike scrollToPoint, the values are stored without
        // clamping.
        if (pageNum < 0 || pageNum >= readerView.getPageCount()) return;

        // 更新滚动状态
        offsetHorizontal = scrollX;
        zoomOffset = scrollY;
        // 通知页面视图更新位置
        readerView.setScrollOffset(scrollX, scrollY);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // These hold the drag step for a MOVE and stay 0 for an axis that cannot move.
        float width = 0.0f;
        float height = 0.0f;
        int pageNum = readerView.getPageNum();
        // Every event is fed to the tracker; DOWN clears it and adds the event again, so the
        // measured velocity covers only the current gesture.
        velocityTracker.addMovement(event);
        boolean result = false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_DOWN:
                velocityTracker.clear();
                velocityTracker.addMovement(event);
                // velocityX and velocityY hold the last raw finger position, not a speed; MOVE
                // subtracts them from the new position to get each step.
                velocityX = event.getRawX();
                velocityY = event.getRawY();
                // The gesture's start position, kept so UP can measure total travel.
                pageOffsetX = Math.abs(event.getRawX());
                pageOffsetY = Math.abs(event.getRawY());
                saveDownPosition(event);
                // A new touch stops any running fling, so the finger takes over from the current
                // offset.
                scroller.abortAnimation();
                flingSpeedFraction = 0.0f;
                result = true;
                break;

            case MotionEvent.ACTION_UP:
                // The moved flag is read before it is reset for the next gesture.
                boolean isMoved = isMoved();
                resetMoved();
                if (isMoved) {
                    // Velocities come out in pixels per second, capped at maxFlingVelocity.
                    velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);

                    // 获取x y轴的速度
                    int velocityX = canScroll()
                            ? (int) velocityTracker.getXVelocity() : 0;
                    // An axis that cannot move contributes zero velocity, so a fling never drifts
                    // along a locked axis.
                    int velocityY = canFling()
                            ? (int) velocityTracker.getYVelocity() : 0;

                    if ((Math.abs(velocityX) > (minFlingVelocity)) || (Math.abs(velocityY) > (minFlingVelocity))) {
                        // If the current page no longer matches the one read at the start of this
                        // call, the release is reported as DRAGEND instead of FLING.
                        if (pageNum == readerView.getPageNum()) {
                            setScrollState(ReaderModeHandler.ScrollState.FLING);
                        } else {
                            setScrollState(ReaderModeHandler.ScrollState.DRAGEND);
                        }
                        // Velocities are negated because offsets move opposite to the finger. The
                        // ±20000 px bounds only limit the Scroller; the real content clamp happens
                        // in fling.
                        scroller.fling((int) offsetHorizontal, (int) zoomOffset, -velocityX, -velocityY, (int) (offsetHorizontal - 20000.0f), (int) (offsetHorizontal + 20000.0f), (int) (zoomOffset - 20000.0f), (int) (zoomOffset + 20000.0f));
                        // This speed fraction tells computeScroll and fling when motion has died
                        // down.
                        flingSpeedFraction = (scroller.getCurrVelocity()) / maxFlingVelocity;
                        ((View) readerView).requestLayout();
                        ((View) readerView).invalidate();
                        result = true;

                    } else {
                        // On a slow release, the straight-line travel since DOWN is measured: 30
                        // px across and 40 px down give 50, and anything past touchSlop ends the
                        // drag with DRAGEND.
                        float scrollX = Math.abs(event.getRawX()) - pageOffsetX;
                        float scrollY = Math.abs(event.getRawY()) - pageOffsetY;
                        this.scaleFactor = Math.sqrt(scrollX * scrollX + scrollY * scrollY);
                        if (this.scaleFactor > touchSlop) {
                            this.pageOffsetX = 0.0f;
                            this.pageOffsetY = 0.0f;
                            setScrollState(ReaderModeHandler.ScrollState.DRAGEND);
                        }
                        result = true;
                    }
                } else {
                    // A release without movement sets NOSCROLL.
                    setScrollState(ReaderModeHandler.ScrollState.NOSCROLL);
                    result = true;
                }
                break;

            case MotionEvent.ACTION_CANCEL:
                // Cancel only clears the moved flag and leaves the scroll state as it was.
                resetMoved();
                break;

            case MotionEvent.ACTION_MOVE:
                int pointCount = event.getPointerCount();
                int[] tmpLoc = new int[2];
                if (pointCount >= 2) {
                    tmpLoc[0] = (int) event.getX(0);
                    tmpLoc[1] = (int) event.getY(0);
                    View view = this.pageView;
                    if (view != null) {
                        // When a page view exists, tmpLoc ends up holding that view's screen
                        // origin. The multi-pointer branches add the first pointer's local
                        // coordinates to it to get a screen position.
                        view.getLocationOnScreen(tmpLoc);
                    }
                }
                // A drag continues only within the same gesture (same down time) and when the
                // previous action was not 6, which is MotionEvent.ACTION_POINTER_UP. Otherwise the
                // code below re-anchors without moving.
                if (!drawing && this.lastScrollTime == event.getDownTime() && this.flingDuration != 6) {
                    if (canScroll()) {
                        // The step is negated: moving the finger 10 px left gives width +10, which
                        // advances the horizontal offset by 10.
                        width = -(event.getRawX() - this.velocityX);
                        if (pointCount >= 2 && drawing) {
                            width = -((event.getX(0) + tmpLoc[0]) - this.velocityX);
                        }
                    } else {
                        width = 0.0f;
                    }
                    if (canFling()) {
                        height = -(event.getRawY() - this.velocityY);
                        if (pointCount >= 2 && drawing) {
                            height = -((tmpLoc[1] + event.getY(0)) - this.velocityY);
                        }
                    }
                    // If checkMoved rejects the event, the anchor is not updated, so the next step
                    // is measured from the same earlier point.
                    if (!checkMoved(event)) {
                        break;
                    }
                    this.velocityX = event.getRawX();
                    this.velocityY = event.getRawY();
                    if (pointCount >= 2 && drawing) {
                        this.velocityX = tmpLoc[0] + event.getX(0);
                        this.velocityY = tmpLoc[1] + event.getY(0);
                    }
                    // The step is applied at once and clamped; the scroller is then stopped so a
                    // leftover fling cannot fight the drag.
                    fling(width, height);
                    scroller.abortAnimation();
                    this.flingSpeedFraction = 0;
                    setScrollState(ReaderModeHandler.ScrollState.DRAGGING);
                    result = true;
                    break;
                }
                // Re-anchor path: the position is recorded and any fling is stopped, with no
                // scrolling on this event.
                this.velocityX = event.getRawX();
                this.velocityY = event.getRawY();
                if (pointCount >= 2) {
                    this.velocityX = tmpLoc[0] + event.getX(0);
                    this.velocityY = tmpLoc[1] + event.getY(0);
                }
                saveDownPosition(event);
                scroller.abortAnimation();
                this.flingSpeedFraction = 0;
                drawing = false;
                result = true;
                break;

            default:
                break;
        }
        // The gesture's down time and this action are remembered for the continuation check on the
        // next MOVE.
        lastScrollTime = event.getDownTime();
        flingDuration = event.getAction();

        return result;
    }

    @Override
    public void computeScroll() {
        // Each frame advances the scroller and passes the gap between its position and the
        // handler's offset to fling. fling clamps the offset and may end the scroller at an edge.
        if(scroller.computeScrollOffset()) {
            float deltaOffsetX = (float) (scroller.getCurrX()) - offsetHorizontal;
            float deltaOffsetY = (float) (scroller.getCurrY()) - zoomOffset;
            // The fling has settled when both axes are within 0.1 px while in FLING and moving
            // slowly.
            if (Math.abs(deltaOffsetX) <= settleThreshold && Math.abs(deltaOffsetY) <= settleThreshold
                    && this.scrollState == ScrollState.FLING
                    && this.flingSpeedFraction < velocityThreshold) {
                this.setScrollState(ScrollState.FLINGEND);
                this.flingSpeedFraction = 0;
            } else {
                fling(deltaOffsetX, deltaOffsetY);
                // The speed is measured again after the step, and FLINGEND is set once it falls
                // below the threshold.
                this.flingSpeedFraction = (this.scroller.getCurrVelocity()) / maxFlingVelocity;
                if (this.flingSpeedFraction < velocityThreshold) {
                    this.setScrollState(ReaderModeHandler.ScrollState.FLINGEND);
                    this.flingSpeedFraction = 0;
                } else {
                    this.setScrollState(ReaderModeHandler.ScrollState.FLING);
                }
            }
        } else if(this.scrollState == ScrollState.FLING){
            // The scroller finished, on its own or through forceFinished at an edge, while still
            // in FLING, so the fling is closed out.
            this.setScrollState(ReaderModeHandler.ScrollState.FLINGEND);
            this.flingSpeedFraction = 0;
        }
    }

    @Override
    public void fling(float offsetX, float offsetY) {
        // The parameters are deltas.
        // A step under 0.1 px at low speed changes nothing.
        if (Math.abs(offsetX) <= settleThreshold && Math.abs(offsetY) <= settleThreshold && this.flingSpeedFraction < velocityThreshold) {
            setScrollState(ScrollState.NOSCROLL);
            return;
        }
        // The step is added and clamped: an offset of 950 plus a step of 100, with content 2000
        // and view 1000, gives 1050, which is clamped to 1000.
        this.offsetHorizontal = Math.max(0, Math.min(this.offsetHorizontal + offsetX, readerView.getContentWidth() - ((View) readerView).getWidth()));
        this.zoomOffset = Math.max(0, Math.min(this.zoomOffset + offsetY, readerView.getContentHeight() - ((View) readerView).getHeight()));
        readerView.setScrollOffset(this.offsetHorizontal, this.zoomOffset);
        // to top or bottom
        if (readerView.isVerticalMode()) {
            // The scroller stops within 1 px of either end on the scrolling axis once no sideways
            // motion remains, so it does not keep running against the clamp.
            if ((Math.abs(this.zoomOffset) < 1 || Math.abs(this.zoomOffset + ((View) readerView).getHeight() - readerView.getContentHeight()) < 1)
                    && Math.abs(offsetX) <= settleThreshold) {
                scroller.forceFinished(true);
            }
        } else {
            // Horizontal mode stops the scroller within 1 px of either end whatever the vertical
            // motion.
            if (Math.abs(this.offsetHorizontal) < 1 || Math.abs(this.offsetHorizontal + ((View) readerView).getWidth() - readerView.getContentWidth()) < 1) {
                scroller.forceFinished(true);
            }
        }
    }

    @Override
    public void scrollBy(float offsetX, float offsetY) {
        // Stores the arguments as absolute offsets, unclamped, and does not call setScrollOffset.
        this.offsetHorizontal = offsetX;
        this.zoomOffset = offsetY;
    }

    @Override
    public boolean canScroll() {
        // fixedHeight blocks the cross axis: horizontal in vertical mode here, vertical in
        // horizontal mode in canFling.
        if (readerView.fixedHeight && readerView.isVerticalMode()){
            return false;
        }
        // In horizontal mode the x axis is locked only when content is strictly narrower than the
        // view; equal widths fall through to the base check.
        if (!readerView.isVerticalMode()) {
            float viewWidth = ((View) readerView).getWidth();
            float contentWidth = readerView.getContentWidth();
            if (contentWidth < viewWidth) {
                return false;
            }
        }
        // The base class decides every case not ruled out above.
        return super.canScroll();
    }

    @Override
    public boolean canFling() {
        if (readerView.fixedHeight && !readerView.isVerticalMode()){
            return false;
        }

        // In vertical mode the y axis is locked when content is strictly shorter than the view.
        if (readerView.isVerticalMode()) {
            float viewHeight = ((View) readerView).getHeight();
            float contentHeight = readerView.getContentHeight();
            if (contentHeight < viewHeight) {
                return false;
            }
        }
        return super.canFling();
    }
}
