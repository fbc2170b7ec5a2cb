/*
 * Drives scrolling for a reader view that shows one slideshow at a time. Drags move the scroll
 * offsets directly, and a release snaps with a 500 ms animation to the leading or trailing edge of
 * the current or a neighbouring slideshow. onTouchEvent turns moves into deltas for fling, which
 * clamps them through readerView and pushes them to the view; on ACTION_UP it picks a target from
 * the release velocity or from which page centre is nearer. scrollToSlideshow starts the scroller,
 * and computeScroll then steps it through fling until it stops, moving scrollState from JUMPING to
 * JUMPEND. The inherited offsetHorizontal and zoomOffset hold the offsets that every path reads
 * and writes.
 */
package com.bririzo.ui.reader;

import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.bririzo.core.edit.CPDFEditManager;

import unnamed.PdfEditController;

/**
 * Single page scroll mode scroll
 *
 */
public class SingleScrollHelper extends ReaderModeHandler {
    /**
     * View-local position of the gesture start, reset on down or on a restarted move;
     * detectScrollDirection measures displacement from it.
     */
    private float downX, downY;

    public SingleScrollHelper(ReaderView pdfView) {
        super(pdfView);
    }

    /**
     * Slideshow index taken at gesture start or by setPendingScroll; release targets are computed
     * from it rather than from the live current index.
     */
    private int currentIndex;

    private static final int SCROLL_DIRECTION_NONE = 0;
    private static final int SCROLL_DIRECTION_HORIZONTAL = 1;
    private static final int SCROLL_DIRECTION_VERTICAL = 2;
    /**
     * Only ever HORIZONTAL or VERTICAL in horizontal mode, and it gates the fling branches of a
     * horizontal release; it is reset at each down, release and cancel.
     */
    private int scrollDirection = SCROLL_DIRECTION_NONE;

    /**
     * Last alignment passed to scrollToSlideshow, using the same 0, 1, 2 codes.
     */
    private int alignment = 0;

    private void resetScrollDirection() {
        scrollDirection = SCROLL_DIRECTION_NONE;
    }

    /**
     * Does nothing in vertical mode, so the direction stays as it was there.
     */
    private void detectScrollDirection(MotionEvent event) {
        if (readerView.isVerticalMode()) {
            return;
        }

        // Cleared first so a small movement cannot keep a direction decided earlier.
        scrollDirection = SCROLL_DIRECTION_NONE;

        float dx = event.getX() - downX;
        float dy = event.getY() - downY;

        float adx = Math.abs(dx);
        float ady = Math.abs(dy);

        if (adx < touchSlop && ady < touchSlop) {
            return;
        }

        // A 1.2 ratio is needed for a dominant axis: dx 60, dy 40 gives 60 > 48, horizontal; dx
        // 50, dy 45 gives neither, so the direction stays NONE.
        if (adx > ady * 1.2F) {
            scrollDirection = SCROLL_DIRECTION_HORIZONTAL;
        } else if (ady > adx * 1.2F) {
            scrollDirection = SCROLL_DIRECTION_VERTICAL;
        }
    }

    /**
     * Scroll to the specified slide.
     *
     * @param slideshowIndex the page to be displayed
     * @param alignment      0 aligns the page's leading edge, 1 centers it, 2 aligns its trailing edge
     */
    private void scrollToSlideshow(int slideshowIndex, int alignment) {
        Log.d("morgan", "1102 enter setDisplaySlideshowByAnimation  slideshowIndex : " + slideshowIndex);
        // An invalid index returns before scrollState changes, so no animation starts.
        if (!readerView.isValidSlideshowIndex(slideshowIndex)) {
            Log.d("morgan", "1031 setDisplaySlideshowByAnimation return slideshowIndex : " + slideshowIndex);
            return;
        }


        // JUMPING lets computeScroll report JUMPEND once the scroller has finished.
        setScrollState(ScrollState.JUMPING);
        RectF rectF = readerView.getSlideshowRect(slideshowIndex);

        // These are deltas from the current offsets, not absolute targets, and only the axis of
        // the current mode is ever non-zero.
        int offsetX = 0, offsetY = 0;
        boolean isVertical = readerView.isVerticalMode();
        int width = ((View) readerView).getWidth();
        int height = ((View) readerView).getHeight();
        this.alignment = alignment;
        // Codes other than 0, 1 and 2 leave both deltas at zero, yet scrollState is still JUMPING
        // and a zero-length scroll still runs.
        switch (alignment) {
            case 0:
                if (isVertical) {
                    // A page shorter than the viewport is centred whatever the alignment; height /
                    // 2 is integer division.
                    if (rectF.height() < height) {
                        offsetY = (int) (rectF.centerY() - (height / 2) - zoomOffset);
                    } else {
                        // Example: page top 3000, zoomOffset 2800 gives offsetY 200, so the
                        // viewport top lands on 3000.
                        offsetY = (int) (rectF.top - zoomOffset);
                    }
                } else {
                    if (rectF.width() < width) {
                        offsetX = (int) (rectF.centerX() - (width / 2) - offsetHorizontal);
                    } else {
                        offsetX = (int) (rectF.left - offsetHorizontal);
                    }
                }
                break;
            case 1:
                if (isVertical) {
                    offsetY = (int) (rectF.centerY() - (height / 2) - zoomOffset);
                } else {
                    offsetX = (int) (rectF.centerX() - (width / 2) - offsetHorizontal);
                }
                break;
            case 2:
                if (isVertical) {
                    if (rectF.height() < height) {
                        offsetY = (int) (rectF.centerY() - (height / 2) - zoomOffset);
                    } else {
                        // Example: page bottom 4500, height 1000, zoomOffset 2800 gives 4500 -
                        // 1000 - 2800 = 700, so the viewport bottom lands on 4500.
                        offsetY = (int) (rectF.bottom - height - zoomOffset);
                    }
                } else {
                    if (rectF.width() < width) {
                        offsetX = (int) (rectF.centerX() - (width / 2) - offsetHorizontal);
                    } else {
                        offsetX = (int) (rectF.right - width - offsetHorizontal);
                    }
                }
                break;
            default:
                break;
        }

        // In edit mode the edit delegate is attached to the reader view before the page moves, but
        // only when the edit manager is a PdfEditController.
        if (readerView.isEditMode()) {
            CPDFEditManager editManager = ((CPDFReaderView) readerView).getEditManager();
            if (editManager instanceof PdfEditController) {
                ((PdfEditController) editManager).getEditDelegate().attachReaderView(readerView);
            }
        }

        Log.d("morgan", "1102 setDisplaySlideshowByAnimation offsetHorizontal=" + offsetHorizontal + ",offsetVertical=" + zoomOffset + ",offsetX=" + offsetX + ",offsetY=" + offsetY);
        // Starts at the current offsets and animates the computed deltas over 500 ms; the layout
        // and invalidate requests that follow make the view call computeScroll.
        scroller.startScroll((int) offsetHorizontal, (int) zoomOffset, offsetX, offsetY, 500);
        ((View) readerView).requestLayout();
        ((View) readerView).invalidate();
    }

    /**
     * -1 means none; 0 forces the next page, 2 the previous page, and 1 a snap to the nearer page
     * at the next moved release in horizontal mode.
     */
    int pendingScrollType = -1;

    /**
     * Also snapshots currentIndex, so the forced target is relative to the page shown now; the
     * type is cleared only once a horizontal release consumes it.
     */
    public void setPendingScroll(int scrollType) {
        currentIndex = readerView.getCurrentSlideshowIndex();
        pendingScrollType = scrollType;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event is recorded; a down then clears the tracker and records the event again, so
        // the velocity covers only the current gesture.
        velocityTracker.addMovement(event);
        boolean handled = false;
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                velocityTracker.clear();
                velocityTracker.addMovement(event);
                // velocityX and velocityY hold the last raw touch position, not a speed; each
                // move's delta is measured against them.
                velocityX = event.getRawX();
                velocityY = event.getRawY();
                downX = event.getX();
                downY = event.getY();
                saveDownPosition(event);
                resetScrollDirection();
                // A touch stops any running snap animation where it is.
                scroller.abortAnimation();
                flingSpeedFraction = 0;
                currentIndex = readerView.getCurrentSlideshowIndex();
                handled = true;
                break;
            // A move continues the drag only when not drawing, when it belongs to the same down
            // time as the last event, and when the last event was not ACTION_POINTER_UP;
            // flingDuration holds that last action.
            case MotionEvent.ACTION_MOVE:
                int pointerCount = event.getPointerCount();
                final int[] position = new int[2];
                // With two or more pointers, the first pointer's coordinates are overwritten by
                // pageView's screen location when pageView is set.
                if (pointerCount >= 2) {
                    position[0] = (int) event.getX(0);
                    position[1] = (int) event.getY(0);
                    if (pageView != null) {
                        pageView.getLocationOnScreen(position);
                    }
                }

                if (!drawing && lastScrollTime == event.getDownTime() && flingDuration != MotionEvent.ACTION_POINTER_UP) {
                    float deltaX = 0;
                    float deltaY = 0;
                    if (canScroll()) {
                        // Deltas are the negated finger movement: a 30 px swipe right gives deltaX
                        // -30, lowering offsetHorizontal. canScroll gates the x axis and canFling
                        // the y axis.
                        deltaX = -(event.getRawX() - velocityX);
                        if (pointerCount >= 2 && drawing) {
                            deltaX = -(position[0] + event.getX(0) - velocityX);
                        }
                    }
                    if (canFling()) {
                        deltaY = -(event.getRawY() - velocityY);
                        if (pointerCount >= 2 && drawing) {
                            deltaY = -(position[1] + event.getY(0) - velocityY);
                        }
                    }
                    if (!readerView.isVerticalMode()) {
                        detectScrollDirection(event);
                    }
                    // Only when checkMoved accepts the movement does the anchor advance and the
                    // offsets move; otherwise the delta keeps growing until it does.
                    if (checkMoved(event)) {
                        velocityX = event.getRawX();
                        velocityY = event.getRawY();
                        if (pointerCount >= 2 && drawing) {
                            velocityX = position[0] + event.getX(0);
                            velocityY = position[1] + event.getY(0);
                        }
                        setScrollState(ScrollState.DRAGGING);
                        // Applies the drag through the clamping path, then stops any animation
                        // started in between.
                        fling(deltaX, deltaY);
                        scroller.abortAnimation();
                        flingSpeedFraction = 0;
                        handled = true;
                        break;
                    }
                    break;
                }
                // New gesture, drawing or after a pointer up: restart from the current touch position
                velocityX = event.getRawX();
                velocityY = event.getRawY();
                if (pointerCount >= 2) {
                    velocityX = position[0] + event.getX(0);
                    velocityY = position[1] + event.getY(0);
                }
                downX = event.getX();
                downY = event.getY();
                saveDownPosition(event);
                resetScrollDirection();
                scroller.abortAnimation();
                flingSpeedFraction = 0;
                currentIndex = readerView.getCurrentSlideshowIndex();
                handled = true;
                drawing = false;
                break;
            case MotionEvent.ACTION_UP:
                Log.d("morgan", "1102 ACTION UP ");
                //Determine whether to respond to fling event
                boolean isFling = isMoved();
                resetMoved();
                if (isFling) {
                    detectScrollDirection(event);
                    // Velocity in pixels per second, capped at maxFlingVelocity.
                    velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                    int velocityXFinal = 0, velocityYFinal = 0;
                    if (canScroll()) {
                        velocityXFinal = (int) velocityTracker.getXVelocity();
                    }
                    if (canFling()) {
                        velocityYFinal = (int) velocityTracker.getYVelocity();
                    }
                    // The rect comes from the live current index, while targets use currentIndex,
                    // so both may differ after a long drag.
                    int slideshowIndex = readerView.getCurrentSlideshowIndex();
                    RectF currentRect = readerView.getSlideshowRect(slideshowIndex);
                    // The viewport expressed in content coordinates.
                    RectF displayRect = new RectF(offsetHorizontal, zoomOffset, offsetHorizontal + ((View) readerView).getWidth(), zoomOffset + ((View) readerView).getHeight());

                    if (readerView.isVerticalMode()) {
                        // A positive y velocity means the finger moved down; if a gap shows above
                        // the current page, go to the previous page aligned to its trailing edge,
                        // clamped at 0.
                        if (minFlingVelocity < velocityYFinal && currentRect.top > displayRect.top) {
                            Log.d("morgan", "1031 ACTION UP 1 slideshowIndex : " + slideshowIndex);
                            // previous slide
                            scrollToSlideshow(Math.max(currentIndex - 1, 0), 2);
                        } else if (minFlingVelocity < -velocityYFinal && currentRect.bottom < displayRect.bottom) {
                            // Past the last slideshow the target is clamped to the last index.
                            if (currentIndex + 1 >= readerView.getSlideshowCount()) {
                                Log.d("morgan", "1031 ACTION UP 2 slideshowIndex : " + slideshowIndex);
                                scrollToSlideshow(readerView.getSlideshowCount() - 1, 0);
                            } else {
                                Log.d("morgan", "1031 ACTION UP 3 slideshowIndex : " + slideshowIndex);
                                scrollToSlideshow(currentIndex + 1, 0);
                            }
                        } else if (currentRect.top > displayRect.top) {
                            if (readerView.isValidSlideshowIndex(currentIndex - 1)) {
                                // Example: zoomOffset 2800 and height 1000 give centerY 3300; a
                                // current centre 3750 (distance 450) beats a previous centre 2250
                                // (1050), so the current page is aligned leading.
                                float centerY = zoomOffset + ((View) readerView).getHeight() / 2;
                                RectF previousRect = readerView.getSlideshowRect(currentIndex - 1);
                                float currentDis = Math.abs(currentRect.centerY() - centerY);
                                float previousDis = Math.abs(previousRect.centerY() - centerY);
                                if (currentDis < previousDis) {
                                    Log.d("morgan", "1031 ACTION UP 4 slideshowIndex : " + slideshowIndex);
                                    // current page align leading
                                    scrollToSlideshow(currentIndex, 0);

                                } else {
                                    Log.d("morgan", "1031 ACTION UP 5 slideshowIndex : " + slideshowIndex);
                                    // previous page align trailing
                                    scrollToSlideshow(currentIndex - 1, 2);
                                }
                            } else {
                                Log.d("morgan", "1031 ACTION UP 6 slideshowIndex : " + slideshowIndex);
                                // current page align leading
                                scrollToSlideshow(currentIndex, 0);
                            }
                        } else if (currentRect.bottom < displayRect.bottom) {
                            if (readerView.isValidSlideshowIndex(currentIndex + 1)) {
                                float centerY = zoomOffset + ((View) readerView).getHeight() / 2;
                                RectF nextRect = readerView.getSlideshowRect(currentIndex + 1);
                                float currentDis = Math.abs(currentRect.centerY() - centerY);
                                float nextDis = Math.abs(nextRect.centerY() - centerY);
                                if (currentDis < nextDis) {
                                    Log.d("morgan", "1031 ACTION UP 7 slideshowIndex : " + slideshowIndex);
                                    // current page align trailing
                                    scrollToSlideshow(currentIndex, 2);

                                } else {
                                    Log.d("morgan", "1031 ACTION UP 8 slideshowIndex : " + slideshowIndex);
                                    // next page align leading
                                    scrollToSlideshow(currentIndex + 1, 0);
                                }
                            } else {
                                Log.d("morgan", "1031 ACTION UP 9 slideshowIndex : " + slideshowIndex);
                                // current page align trailing
                                scrollToSlideshow(currentIndex, 2);
                            }
                        } else {
                            Log.d("morgan", "1031 ACTION UP 10 slideshowIndex : " + slideshowIndex);
                            // scroll end
                            if (scrollState == ScrollState.DRAGGING) {
                                Log.d("morgan", "1031 ACTION UP 11 slideshowIndex : " + slideshowIndex);
                                setScrollState(ScrollState.DRAGEND);
                            }
                        }

                    } else {
                        Log.d("morgan", "1102 ACTION UP 1");
                        // The horizontal fling needs a HORIZONTAL direction measured from down to
                        // the release point; a pending type 2 skips that and the velocity checks.
                        if (pendingScrollType == 2 || (scrollDirection == SCROLL_DIRECTION_HORIZONTAL && velocityXFinal > minFlingVelocity &&
                                (currentRect.left > displayRect.left))) {
                            // previous page align trailing
                            Log.d("morgan", "1102 ACTION UP 2");
                            scrollToSlideshow(Math.max(currentIndex - 1, 0), 2);
                            pendingScrollType = -1;
                        } else if (pendingScrollType == 0 || (scrollDirection == SCROLL_DIRECTION_HORIZONTAL && -velocityXFinal > minFlingVelocity && (currentRect.right < displayRect.right))) {
                            // next page align leading
                            Log.d("morgan", "1102 ACTION UP 3");
                            if (currentIndex + 1 >= readerView.getSlideshowCount()) {
                                Log.d("morgan", "1102 ACTION UP 3.1 slideshowIndex : " + slideshowIndex);
                                scrollToSlideshow(readerView.getSlideshowCount() - 1, 0);
                            } else {
                                Log.d("morgan", "1102 ACTION UP 3.2" + "slideshowIndex : " + slideshowIndex);
                                scrollToSlideshow(currentIndex + 1, 0);
                            }
                            pendingScrollType = -1;
                        } else if (pendingScrollType == 1 || currentRect.left > displayRect.left) {
                            // snap to the nearer of the current and the previous page
                            if (readerView.isValidSlideshowIndex(currentIndex - 1)) {
                                float centerX = offsetHorizontal + ((View) readerView).getWidth() / 2;
                                RectF previousRect = readerView.getSlideshowRect(currentIndex - 1);

                                float currentDis = Math.abs(currentRect.centerX() - centerX);
                                float previousDis = Math.abs(previousRect.centerX() - centerX);
                                if (currentDis < previousDis) {
                                    Log.d("morgan", "1102 ACTION UP 6");
                                    scrollToSlideshow(currentIndex, 0);
                                } else {
                                    Log.d("morgan", "1102 ACTION UP 5");
                                    // previous page align trailing
                                    scrollToSlideshow(currentIndex - 1, 2);
                                }
                            } else {
                                Log.d("morgan", "1102 ACTION UP 4");
                                scrollToSlideshow(currentIndex, 0);
                            }
                            pendingScrollType = -1;
                        } else if (pendingScrollType == 1 || currentRect.right < displayRect.right) {
                            // snap to the nearer of the current and the next page
                            Log.d("morgan", "1102 ACTION UP 7");
                            if (readerView.isValidSlideshowIndex(currentIndex + 1)) {
                                float centerX = offsetHorizontal + ((View) readerView).getWidth() / 2;
                                RectF nextRect = readerView.getSlideshowRect(currentIndex + 1);
                                float currentDis = Math.abs(currentRect.centerX() - centerX);
                                float nextDis = Math.abs(nextRect.centerX() - centerX);
                                if (currentDis < nextDis) {
                                    Log.d("morgan", "1102 ACTION UP 8");
                                    scrollToSlideshow(currentIndex, 2);
                                } else {
                                    Log.d("morgan", "1102 ACTION UP 9");
                                    // next page align leading
                                    scrollToSlideshow(currentIndex + 1, 0);
                                }
                            } else {
                                Log.d("morgan", "1102 ACTION UP 10");
                                // current page align trailing
                                scrollToSlideshow(currentIndex, 2);
                            }
                            pendingScrollType = -1;
                        } else {
                            Log.d("morgan", "1102 ACTION UP 11");
                            setScrollState(ScrollState.DRAGEND);
                        }
                    }
                } else {
                    // A release without movement counts as a tap-like gesture and sets NOSCROLL.
                    setScrollState(ScrollState.NOSCROLL);
                }
                resetScrollDirection();
                handled = true;
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancel drops the moved flag and direction but reports the event as not
                // handled.
                resetMoved();
                resetScrollDirection();
                break;
        }
        // Stored for the next event's continuation check in ACTION_MOVE.
        lastScrollTime = event.getDownTime();
        flingDuration = event.getAction();
        return handled;
    }


    @Override
    public void computeScroll() {
        Log.d("1102", "CPDFSingleScrollHelper computeScroll scrollState = " + scrollState.name());
        // While animating, the step is the gap between the scroller's position and the current
        // offsets, so clamping by fling can leave them apart.
        if (scroller.computeScrollOffset()) {
            Log.d("1102", "CPDFSingleScrollHelper computeScroll 1");
            fling(scroller.getCurrX() - offsetHorizontal, scroller.getCurrY() - zoomOffset);
            // Speed as a fraction of maxFlingVelocity, about 0 to 1.
            flingSpeedFraction = scroller.getCurrVelocity() / maxFlingVelocity;
        } else if (scrollState == ScrollState.JUMPING) {
            Log.d("1102", "CPDFSingleScrollHelper computeScroll 3");
            setScrollState(ScrollState.JUMPEND);
            flingSpeedFraction = 0;
        }
    }

    @Override
    public void jumpToPage(int pageNum) {
        // Converts a page number to a slideshow index; an invalid index returns without moving.
        int slideshowIndex = readerView.toSlideshowIndex(pageNum);
        if (!readerView.isValidSlideshowIndex(slideshowIndex)) {
            return;
        }
        RectF rectF = readerView.getSlideshowRect(slideshowIndex);
        int offsetX = 0, offsetY = 0;
        boolean isVertical = readerView.isVerticalMode();
        int width = ((View) readerView).getWidth();
        int height = ((View) readerView).getHeight();
        if (isVertical) {
            // Always centres the page: rect centre 3750, height 1000, zoomOffset 2800 gives
            // offsetY 3750 - 500 - 2800 = 450.
            offsetY = (int) (rectF.centerY() - (height / 2) - zoomOffset);
        } else {
            offsetX = (int) (rectF.centerX() - (width / 2) - offsetHorizontal);
        }
        // Applied at once through fling, with no animation and no scrollState change.
        fling(offsetX, offsetY);
    }

    @Override
    public void scrollToPoint(int pageNum, Point point) {
        // The point is ignored; only the page is centred.
        jumpToPage(pageNum);
    }

    /**
     * Returns without moving when readerView is null or in horizontal mode; when it scrolls, it
     * sets JUMPING through scrollToSlideshow.
     */
    void alignCurrentSlideshow() {
        if (readerView != null && readerView.isVerticalMode()) {
            int slideshowIndex = readerView.getCurrentSlideshowIndex();
            RectF currentSlideshowRect = readerView.getSlideshowRect(slideshowIndex);
            RectF readerPos = new RectF(offsetHorizontal, zoomOffset, offsetHorizontal + ((View) readerView).getWidth(), zoomOffset + ((View) readerView).getHeight());
            // Only in vertical mode: if the viewport extends past the current page's bottom, align
            // currentIndex to its trailing edge. The rect comes from getCurrentSlideshowIndex, while the
            // target is the index saved on down.
            if (readerPos.bottom > currentSlideshowRect.bottom) {
                scrollToSlideshow(currentIndex, 2);
            }
            Log.d("morgan", "1102 currentSlideshowRect {} " + currentSlideshowRect.toString() + ", readerPos{} " + readerPos.toString());
        }
    }

    /**
     * Moves the scroll offset by the given deltas and applies it to the reader view.
     *
     * @param dx horizontal delta
     * @param dy vertical delta
     */
    @Override
    public void fling(float dx, float dy) {
        Log.d("morgan", "1102 dx == " + dx + " && dy == " + dy +
                " scrollState = " + scrollState.name());

        // These locals shadow the fields and hold the unclamped target.
        float offsetHorizontal = this.offsetHorizontal + dx;
        float offsetVertical = this.zoomOffset + dy;

        // Let the reader view adjust the requested offset to its bounds
        PointF offsetF = readerView.clampScrollTarget(offsetHorizontal, offsetVertical);
        // The fields take the clamped values, so later deltas start from where the view can
        // actually be.
        this.offsetHorizontal = offsetF.x;
        this.zoomOffset = offsetF.y;
        Log.d("morgan", "1102 offsetHorizontal=" + this.offsetHorizontal + ",offsetVertical=" + this.zoomOffset);
        // Pushes the clamped offsets to the view for display.
        readerView.setScrollOffset(this.offsetHorizontal, this.zoomOffset);
    }

    @Override
    public void scrollBy(float scrollX, float scrollY) {
        // Overwrites both offsets with the given values instead of adding to them, and does not
        // push them to the view; the next fling starts from them.
        offsetHorizontal = scrollX;
        zoomOffset = scrollY;
    }

    @Override
    public boolean canScroll() {
        // Horizontal dragging is disabled when the view has a fixed height in vertical mode.
        if (readerView.fixedHeight && readerView.isVerticalMode()) {
            return false;
        }
        return super.canScroll();
    }

    @Override
    public boolean canFling() {
        // Vertical dragging is disabled when the view has a fixed height in horizontal mode.
        if (readerView.fixedHeight && !readerView.isVerticalMode()) {
            return false;
        }
        return super.canFling();
    }
}
