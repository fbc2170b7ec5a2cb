package com.bririzo.ui.reader;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;
import com.bririzo.core.annotation.CPDFAnnotation;
import com.bririzo.core.edit.CPDFEditPage;
import com.bririzo.ui.contextmenu.IContextMenuShowListener;
import com.bririzo.ui.proxy.CPDFBaseAnnotImpl;
import com.bririzo.ui.proxy.CPDFInkAnnotImpl;
import com.bririzo.ui.proxy.attach.IAnnotAttachHelper;
import com.bririzo.ui.proxy.attach.IInkDrawCallback;
import com.bririzo.ui.utils.CPDFScreenUtils;
import com.bririzo.ui.widget.selection.CPDFPageSelections;
import com.bririzo.ui.widget.selection.IEditSelectionHelper;
import com.bririzo.ui.widget.selection.ISelectionHelper;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class CPDFPageView extends PageView implements CPDFEditPage.EditUndoRedoCallback {

    private volatile CopyOnWriteArrayList annotImpls;
    /**
     * Ink erasing reaches the annotation list only after this flag is true.
     */
    private AtomicBoolean annotsReady = new AtomicBoolean(false);
    private AtomicBoolean attachedFlag = new AtomicBoolean(false);

    private ISelectionHelper selectionHelper;
    private IEditSelectionHelper editSelectionHelper;
    private IAnnotAttachHelper annotAttachHelper;

    //input handler
    private CPDFBaseAnnotImpl focusedAnnot;

    boolean autoFocusPending = false;

    private RectF scratchRect = new RectF();
    protected boolean editEnabled = false;
    private boolean isDrawing;
    private long lastTouchTime;

    protected RectF screenShotArea;
    protected RectF screenShotDrawRect;
    protected RectF screenShotClipRect;
    protected PointF dragStartPoint;
    protected PointF dragCurrentPoint;
    protected Paint screenShotPaint;
    int dragMode;
    float downX;
    float downY;
    boolean isScreenShotMoved;
    boolean fingerInkMode;
    boolean fingerUp;

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        CPDFReaderView readerView = getReaderView();
        boolean isInkUndoSelect = false;
        // Adding annotations or erasing ink
        if (readerView.getTouchMode() == CPDFReaderView.TouchMode.ADD_ANNOT || readerView.getTouchMode() == CPDFReaderView.TouchMode.ERASE_INK) {
            isInkUndoSelect = true;
        }
        boolean isInkMode = false;
        if (focusedAnnot != null && focusedAnnot instanceof CPDFInkAnnotImpl && (((CPDFInkAnnotImpl) focusedAnnot).getMode() == IInkDrawCallback.Mode.DRAW || ((CPDFInkAnnotImpl) focusedAnnot).getMode() == IInkDrawCallback.Mode.ERASE)) {
            isInkMode = true;
        }
        if (isInkUndoSelect || isInkMode) {
            if (e.getAction() == MotionEvent.ACTION_DOWN) {
                //Touch point on page record
                boolean isSelectTap = false;
                // The reader view tracks at most two fingers shared across page views, and -1
                // marks a free slot. The first DOWN takes slot 1; every later DOWN writes slot 2,
                // replacing any finger already held there.
                if (readerView.touchPageView1 == -1) {
                    readerView.touchPageView1 = this.getPageNum();
                    readerView.touchPoint1.x = e.getRawX();
                    readerView.touchPoint1.y = e.getRawY();
                    readerView.downPoint1.x = e.getRawX();
                    readerView.downPoint1.y = e.getRawY();
                } else {
                    readerView.touchPageView2 = this.getPageNum();
                    readerView.touchPoint2.x = e.getRawX();
                    readerView.touchPoint2.y = e.getRawY();
                    readerView.downPoint2.x = e.getRawX();
                    readerView.downPoint2.y = e.getRawY();
                    //Second finger landed more than 100 ms after the selection mark started
                    if (System.currentTimeMillis() - readerView.touchDownTimestampsSelectMark > 100) {
                        isSelectTap = true;
                    }
                }
                //Determine whether this is the only finger or two fingers
                if ((readerView.touchPageView1 == -1 && readerView.touchPageView2 != -1) || (readerView.touchPageView1 != -1 && readerView.touchPageView2 == -1)) {
                    readerView.touchLastTimestams = System.currentTimeMillis();
                    readerView.touchIsPress = true;
                } else if (readerView.touchPageView1 != -1 && readerView.touchPageView2 != -1) {
                    readerView.touchIsPress = false;
                    readerView.touchLastTimestams = 0;
                    readerView.pressFingerType = ReaderView.PressFingerType.PRESS2;
                    //Hide the magnifier
                    ((CPDFPageSelections) selectionHelper).dismissMagnifierWindow();
                    if (readerView.touchPageView1 == this.getPageNum()) {
                        CPDFPageView cpdfExPageView = (CPDFPageView) readerView.getChild(readerView.touchPageView2);
                        if (cpdfExPageView != null) {
                            if (cpdfExPageView.selectionHelper != null) {
                                ((CPDFPageSelections) cpdfExPageView.selectionHelper).dismissMagnifierWindow();
                            }
                        }
                    } else {
                        CPDFPageView cpdfExPageView = (CPDFPageView) readerView.getChild(readerView.touchPageView1);
                        if (cpdfExPageView != null) {
                            if (cpdfExPageView.selectionHelper != null) {
                                ((CPDFPageSelections) cpdfExPageView.selectionHelper).dismissMagnifierWindow();
                            }
                        }
                    }
                }
                // While the focused type is a text markup and the mode is adding or erasing, a
                // late second finger is consumed here and reaches none of the later stages.
                if (isSelectTap == true) {
                    CPDFAnnotation.Type annotType = getReaderView().getCurrentFocusedType();
                    if (annotType == CPDFAnnotation.Type.HIGHLIGHT ||
                            annotType == CPDFAnnotation.Type.SQUIGGLY ||
                            annotType == CPDFAnnotation.Type.STRIKEOUT ||
                            annotType == CPDFAnnotation.Type.UNDERLINE) {
                        if (isInkUndoSelect) {
                            return true;
                        }
                    }
                }
            } else if (e.getAction() == MotionEvent.ACTION_UP) {
                boolean isLastPageView = false;
                boolean isLastPageView1 = false;
                // On UP, the slot matching this page is freed, and otherwise slot 2 is assumed.
                // With both fingers on one page, slot 1 is freed first.
                if (readerView.touchPageView1 == this.getPageNum()) {
                    readerView.touchPageView1 = -1;
                    isLastPageView = true;
                } else {
                    readerView.touchPageView2 = -1;
                    isLastPageView1 = true;
                }
                //All fingers lifted
                if (readerView.touchPageView1 == -1 && readerView.touchPageView2 == -1) {
                    readerView.pressFingerType = ReaderView.PressFingerType.PRESS0;
                }
                readerView.touchIsPress = false;
                //Determine whether one or two fingers are planted
                if ((readerView.touchPageView1 == -1 && readerView.touchPageView2 != -1) || (readerView.touchPageView1 != -1 && readerView.touchPageView2 == -1)) {
                    readerView.touchLastTimestams = System.currentTimeMillis();
                } else if (readerView.touchPageView1 == -1 && readerView.touchPageView2 == -1) {
                    readerView.touchLastTimestams = 0;
                }
                readerView.lastFingerDistance = -1;
                readerView.touchLastTimestams = 0;
                autoFocusPending = false;
                // isSelectMark is read before it is cleared, so the return still reflects the mark
                // that was active.
                if (isLastPageView1) {//Second finger lifted: leave the selection mark once the first finger is up too
                    boolean isSelectTap = readerView.isSelectMark;
                    if (readerView.touchPageView1 == -1) {
                        readerView.isSelectMark = false;
                        readerView.touchDownTimestampsSelectMark = 0;
                    }
                    if (isSelectTap) {
                        return true;
                    }
                }
                if (isLastPageView) {
                    if (annotAttachHelper != null) {
                        // The first finger's UP finishes the mark in the annotation helper. The
                        // mark is cleared only when no second finger remains.
                        if (readerView.isSelectMark) {
                            dispatchTouchToHelper(e);
                            if (readerView.touchPageView2 == -1) {
                                readerView.isSelectMark = false;
                                readerView.touchDownTimestampsSelectMark = 0;
                            }
                            return true;
                        }
                    }
                }
            } else if (e.getAction() == MotionEvent.ACTION_MOVE) {
                // With the first finger gone during a selection mark, moves of the remaining
                // finger are swallowed.
                if (readerView.isSelectMark && readerView.touchPageView1 == -1 && readerView.touchPageView2 == this.getPageNum()) {
                    return true;
                }
                //Two fingers on different pages
                if (readerView.touchPageView1 != -1 && readerView.touchPageView2 != -1 && readerView.touchPageView1 != readerView.touchPageView2) {
                    if (readerView.touchPageView2 == this.getPageNum()) {
                        if (readerView.isSelectMark) {
                            return true;
                        }
                        readerView.touchPoint2.x = e.getRawX();
                        readerView.touchPoint2.y = e.getRawY();
                        // lastFingerDistance is -1 after any UP or CANCEL, so the first move after
                        // that only records a distance and never scales against a stale value.
                        if (readerView.lastFingerDistance > 0) {
                            if (readerView.gestureType == 1) {//Zoom
                                float span = distance(readerView.touchPoint1, readerView.touchPoint2);
                                readerView.setScaleFocus((readerView.touchPoint1.x + readerView.touchPoint2.x) / 2, (readerView.touchPoint1.y + readerView.touchPoint2.y) / 2);
                                // The ratio is incremental, because lastFingerDistance is
                                // refreshed after every move. A span of 300 against a last
                                // distance of 200 multiplies the current scale by 1.5 around the
                                // midpoint of the two fingers.
                                float scale = span / readerView.lastFingerDistance;
                                //Zoom in and out
                                readerView.setScale(readerView.getScale() * scale);
                            } else if (readerView.gestureType == 2) {//Move
                                readerView.scrollTouch(e);
                            } else {
                                float targetMoveLength = 15;
                                float differenceX = 4;
                                float differenceY = 4;
                                // The gesture is classified once, while gestureType is 0. Both
                                // fingers together must move more than 15 raw pixels and each more
                                // than 4. For example, 10 and 6 gives 16 and classifies; 12 and 3
                                // is rejected because the second finger moved too little.
                                if (distance(readerView.downPoint1, readerView.touchPoint1) + distance(readerView.downPoint2, readerView.touchPoint2) > targetMoveLength && distance(readerView.downPoint1, readerView.touchPoint1) > differenceX && distance(readerView.downPoint2, readerView.touchPoint2) > differenceY) {
                                    // true selects zoom (1) and false selects scrolling (2). The
                                    // choice holds until gestureType is reset to 0 once no finger
                                    // is tracked.
                                    boolean isSameWay = isScaleGesture(readerView.downPoint1, readerView.touchPoint1, readerView.downPoint2, readerView.touchPoint2);
                                    //Pinch zooms, anything else scrolls
                                    if (isSameWay) {
                                        readerView.gestureType = 1;
                                    } else {
                                        readerView.gestureType = 2;
                                    }
                                }
                            }
                        }
                        //Remember the current finger distance
                        readerView.lastFingerDistance = distance(readerView.touchPoint1, readerView.touchPoint2);

                    } else {
                        readerView.touchPoint1.x = e.getRawX();
                        readerView.touchPoint1.y = e.getRawY();
                        if (annotAttachHelper != null) {
                            if (readerView.isSelectMark) {
                                dispatchTouchToHelper(e);
                            }
                        }
                    }
                    return true;
                }
            } else if (e.getAction() == MotionEvent.ACTION_CANCEL) {
                //Release the pointer that belongs to this page
                if (readerView.touchPageView1 == this.getPageNum()) {
                    readerView.touchPageView1 = -1;
                } else {
                    readerView.touchPageView2 = -1;
                }
                readerView.touchIsPress = false;
                //Determine whether one or two fingers are planted
                if ((readerView.touchPageView1 == -1 && readerView.touchPageView2 != -1) || (readerView.touchPageView1 != -1 && readerView.touchPageView2 == -1)) {
                    readerView.touchLastTimestams = System.currentTimeMillis();
                } else if (readerView.touchPageView1 == -1 && readerView.touchPageView2 == -1) {
                    readerView.touchLastTimestams = 0;
                }
                readerView.lastFingerDistance = -1;
                readerView.touchLastTimestams = 0;
                autoFocusPending = false;
            }
        }
        //Ink drawing and two-finger zoom
        if (isInkUndoSelect || isInkMode) {
            if (e.getAction() == MotionEvent.ACTION_DOWN) {
                ((ReaderView) getReaderView()).setDrawInk(true);
                ((ReaderView) getReaderView()).setInkPageView(this);
            } else if (e.getAction() == MotionEvent.ACTION_POINTER_UP) {
                if (readerView.isSelectMark) {
                    //Turn the lifted pointer into an ACTION_UP for the annotation helper
                    int index = (e.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                    int pointerId = e.getPointerId(index);
                    MotionEvent motionEvent = MotionEvent.obtain(e.getDownTime(), e.getEventTime(), MotionEvent.ACTION_UP, e.getX(pointerId), e.getY(pointerId), e.getMetaState());
                    if (annotAttachHelper != null) {
                        dispatchTouchToHelper(motionEvent);
                    }
                    readerView.isSelectMark = false;
                    readerView.touchDownTimestampsSelectMark = 0;
                    return true;
                }
                ((ReaderView) getReaderView()).setDrawInk(false);
                ((ReaderView) getReaderView()).setInkPageView(null);

                // With INK focused, lifting a pointer is treated as a tap-up at this event's
                // position, and fingerUp records that it came from a finger.
                boolean isInk = getReaderView().getCurrentFocusedType() == CPDFAnnotation.Type.INK;
                if (isInk) {
                    fingerUp = true;
                    handleTapUp(e.getX(), e.getY());
                }
                return false;
            }

            // With two or more pointers on this page, the event is forwarded to the reader view
            // for pinch or scroll, unless a selection mark is active.
            if (e.getPointerCount() >= 2) {
                ((CPDFPageSelections) selectionHelper).dismissMagnifierWindow();
                if (isInkMode || getReaderView().getCurrentFocusedType() == CPDFAnnotation.Type.INK) {
                    fingerInkMode = true;
                }
                readerView.pressFingerType = ReaderView.PressFingerType.PRESS1;
                int[] views = new int[2];
                int x = (int) e.getX(0);
                int y = (int) e.getY(0);

                views[0] = x;
                views[1] = y;
                getLocationOnScreen(views);
                // getLocationOnScreen overwrites views with this view's screen offset, so the
                // centre is the midpoint of the first two pointers in screen coordinates. The int
                // cast comes before /2, so pointers at x 101 and 300 give 200, plus the view's
                // left edge.
                readerView.setScaleCenter((int) (e.getX(0) + e.getX(1)) / 2 + views[0], (int) (e.getY(0) + e.getY(1)) / 2 + views[1]);
                if (readerView.isSelectMark) {
                    if (e.getAction() == MotionEvent.ACTION_MOVE) {
                        //Forward the first pointer's move to the annotation helper
                        MotionEvent motionEvent = MotionEvent.obtain(e.getDownTime(), e.getEventTime(), MotionEvent.ACTION_MOVE, e.getX(0), e.getY(0), e.getMetaState());
                        if (annotAttachHelper != null) {
                            dispatchTouchToHelper(motionEvent);
                        }
                        return true;
                    }
                } else {
                    super.parentView.onTouchEvent(e);
                }

                // The scale centre is reset after forwarding, so it only applies during that
                // dispatch.
                readerView.setScaleCenter(-1, -1);
                return false;
            }
        }
        CPDFAnnotation.Type annotType = getReaderView().getCurrentFocusedType();
        if (!readerView.isSelectMark) {
            // While adding these annotation types, DOWN and MOVE events with one or two tracked
            // fingers are swallowed, so no annotation is started. The UP steps the finger count
            // down with Dec().
            if (isInkUndoSelect && (
                    annotType == CPDFAnnotation.Type.TEXT ||
                            annotType == CPDFAnnotation.Type.LINK ||
                            annotType == CPDFAnnotation.Type.SOUND ||
                            annotType == CPDFAnnotation.Type.FREETEXT ||
                            annotType == CPDFAnnotation.Type.SQUARE ||
                            annotType == CPDFAnnotation.Type.CIRCLE ||
                            annotType == CPDFAnnotation.Type.LINE ||
                            annotType == CPDFAnnotation.Type.HIGHLIGHT ||
                            annotType == CPDFAnnotation.Type.STRIKEOUT ||
                            annotType == CPDFAnnotation.Type.UNDERLINE ||
                            annotType == CPDFAnnotation.Type.REDACT ||
                            annotType == CPDFAnnotation.Type.WIDGET ||
                            annotType == CPDFAnnotation.Type.STAMP ||
                            annotType == CPDFAnnotation.Type.SQUIGGLY)) {
                if (e.getAction() == MotionEvent.ACTION_DOWN || e.getAction() == MotionEvent.ACTION_MOVE) {
                    if (readerView.pressFingerType == ReaderView.PressFingerType.PRESS2 || readerView.pressFingerType == ReaderView.PressFingerType.PRESS1) {
                        return true;
                    }
                } else if (e.getAction() == MotionEvent.ACTION_UP) {
                    if (readerView.pressFingerType == ReaderView.PressFingerType.PRESS2 || readerView.pressFingerType == ReaderView.PressFingerType.PRESS1) {
                        readerView.pressFingerType = readerView.pressFingerType.Dec();
                        //Last finger lifted: finish the page turning
                        if (readerView.pressFingerType == ReaderView.PressFingerType.PRESS0) {
                            // A snap happens only after a scroll gesture in horizontal,
                            // non-continuous, double-page mode. The threshold is a quarter of the
                            // screen width: on a 1080 px screen it is 270, so a drag of -300
                            // passes 0, +300 passes 2, and anything in between passes 1.
                            if (readerView.gestureType == 2 && !readerView.isVerticalMode() && !readerView.isContinueMode() && readerView.isDoublePageMode()) {
                                // The drag distance is taken from the first slot's points, and
                                // only once both slots are free.
                                if (readerView.touchPageView1 == -1 && readerView.touchPageView2 == -1) {
                                    float scrolledWidth = readerView.touchPoint1.x - readerView.downPoint1.x;
                                    readerView.setFromTouchUpEvent(true);
                                    if (scrolledWidth < -CPDFScreenUtils.getScreenWidth(getContext()) / 4) {
                                        readerView.scrollTouch(e, 0);
                                    } else if (scrolledWidth > CPDFScreenUtils.getScreenWidth(getContext()) / 4) {
                                        readerView.scrollTouch(e, 2);
                                    } else {
                                        readerView.scrollTouch(e, 1);
                                    }
                                }
                            } else {
                                super.parentView.onTouchEvent(e);
                            }
                            readerView.gestureType = 0;
                        }
                        return true;
                    }
                }
            }
        }

        if (!readerView.isSelectMark) {
            // && binds tighter than ||, so this runs either while adding or erasing with INK as
            // the focused type, or whenever a focused ink annotation is drawing or erasing. Unlike
            // the block above, the UP is not consumed here and falls through to the later stages.
            if (isInkUndoSelect && annotType == CPDFAnnotation.Type.INK || isInkMode) {
                if (e.getAction() == MotionEvent.ACTION_UP) {
                    if (readerView.pressFingerType == ReaderView.PressFingerType.PRESS2 || readerView.pressFingerType == ReaderView.PressFingerType.PRESS1) {
                        readerView.pressFingerType = readerView.pressFingerType.Dec();
                        //Last finger lifted: finish the page turning
                        if (readerView.pressFingerType == ReaderView.PressFingerType.PRESS0) {
                            if (readerView.gestureType == 2 && !readerView.isVerticalMode() && !readerView.isContinueMode() && readerView.isDoublePageMode()) {
                                if (readerView.touchPageView1 == -1 && readerView.touchPageView2 == -1) {
                                    float scrolledWidth = readerView.touchPoint1.x - readerView.downPoint1.x;
                                    readerView.setFromTouchUpEvent(true);
                                    if (scrolledWidth < -CPDFScreenUtils.getScreenWidth(getContext()) / 4) {
                                        readerView.scrollTouch(e, 0);
                                    } else if (scrolledWidth > CPDFScreenUtils.getScreenWidth(getContext()) / 4) {
                                        readerView.scrollTouch(e, 2);
                                    } else {
                                        readerView.scrollTouch(e, 1);
                                    }
                                }
                            } else {
                                super.parentView.onTouchEvent(e);
                            }
                            readerView.gestureType = 0;
                        }
                    }
                }
            }
        }
        // Once no finger is tracked, the gesture classification starts over, and a final UP also
        // ends any selection mark.
        if (readerView.touchPageView1 == -1 && readerView.touchPageView2 == -1) {
            readerView.gestureType = 0;
        }
        if (e.getAction() == MotionEvent.ACTION_UP) {
            if (readerView.touchPageView1 == -1 && readerView.touchPageView2 == -1) {
                readerView.isSelectMark = false;
                readerView.touchDownTimestampsSelectMark = 0;
            }
        }

        if (null == super.parentView) {
            return false;
        }

        // editEnabled is recomputed on every event that reaches this point.
        editEnabled = focusedAnnot != null;

        CPDFReaderView.TouchMode touchMode = ((CPDFReaderView) super.parentView).getTouchMode();
        //Handle screenshots
        if (touchMode == CPDFReaderView.TouchMode.SCREENSHOT) {
            // dragMode 1 moves the existing area, 2 or more resizes it, and any other value starts
            // a new rectangle at the touch point.
            if (e.getAction() == MotionEvent.ACTION_DOWN) {
                isScreenShotMoved = false;
                // Only one page keeps a screenshot rectangle, so starting here clears the others.
                clearOtherPagesScreenShotRect();

                dragMode = getHandleAt(e.getX(), e.getY());
                if (dragMode == 1) {
                    downX = e.getX();
                    downY = e.getY();
                } else if (dragMode >= 2) {
                    downX = e.getX();
                    downY = e.getY();
                } else {
                    dragStartPoint.set(e.getX(), e.getY());
                }

            } else if (e.getAction() == MotionEvent.ACTION_MOVE) {
                isScreenShotMoved = true;
                if (dragMode == 1) {
                    // downX and downY advance after each move, so the deltas are per event. Moving
                    // from x 100 to 105 shifts the area by 5.
                    float dx = e.getX() - downX;
                    float dy = e.getY() - downY;
                    moveSelection(dx, dy);
                    downX = e.getX();
                    downY = e.getY();
                } else if (dragMode >= 2) {
                    float dx = e.getX() - downX;
                    float dy = e.getY() - downY;
                    resizeSelection(dx, dy);
                    downX = e.getX();
                    downY = e.getY();
                } else {
                    dragCurrentPoint.set(e.getX(), e.getY());
                }

                invalidate();
            } else if (e.getAction() == MotionEvent.ACTION_UP) {
                dragMode = 0;
                // The corners are normalised regardless of drag direction. A start of (200,50) and
                // a current point of (80,120) become (80,50) and (200,120).
                float minX = Math.min(dragStartPoint.x, dragCurrentPoint.x);
                float minY = Math.min(dragStartPoint.y, dragCurrentPoint.y);
                float maxX = Math.max(dragStartPoint.x, dragCurrentPoint.x);
                float maxY = Math.max(dragStartPoint.y, dragCurrentPoint.y);

                dragStartPoint.set(minX, minY);
                dragCurrentPoint.set(maxX, maxY);


                RectF rectF = ((ReaderView) super.parentView).getPageNoZoomSize(getPageNum());
                RectF screenShotRect = getScreenShotRectF();
                IContextMenuShowListener contextMenuShowListener = ((CPDFReaderView) super.parentView).getContextMenuShowListener();
                if (isScreenShotMoved) {
                    if (contextMenuShowListener != null) {
                        // Only top is mirrored against the unzoomed page height, so it is measured
                        // from the opposite edge. For example, a height of 800 and a top of 100
                        // gives 700. Bottom is left unchanged.
                        screenShotRect.top = Math.abs(rectF.height()) - screenShotRect.top;
                        contextMenuShowListener.showContextMenu(this, IContextMenuShowListener.ContextMenuType.ScreenShot, screenShotRect);
                    }
                } else {
                    if (contextMenuShowListener != null) {
                        contextMenuShowListener.dismissContextMenu();
                    }
                    // A tap without movement always dismisses the menu, and clears the area only
                    // when the tap lands outside it.
                    if (!screenShotArea.contains(e.getX(), e.getY())) {
                        clearScreenShotRect();
                    }
                }


                isScreenShotMoved = false;
            }

            // Screenshot mode consumes every event.
            return true;
        }


        boolean alreadyHandleTouch = false;

        if (((CPDFReaderView) super.parentView).getViewMode() == CPDFReaderView.ViewMode.ANNOT  //Annotation mode
                && touchMode == CPDFReaderView.TouchMode.ERASE_INK) { //Ink erasing mode
            // While erasing, every valid ink annotation receives the event. When annotations are
            // hidden, non-widget annotations are skipped. The event is consumed even before the
            // annotations are ready.
            if (annotsReady.get() && annotImpls != null) {
                for (int i = 0; i < annotImpls.size(); i++) {
                    CPDFBaseAnnotImpl annot = (CPDFBaseAnnotImpl) annotImpls.get(i);
                    if (annot == null) {
                        continue;
                    }
                    CPDFAnnotation cpdfAnnotation = annot.onGetAnnotation();
                    if (null == cpdfAnnotation || !cpdfAnnotation.isValid() ||
                            (!super.parentView.isAnnotationsVisible() &&
                                    cpdfAnnotation.getType() != CPDFAnnotation.Type.WIDGET)) {
                        continue;
                    }
                    if (cpdfAnnotation.getType() == CPDFAnnotation.Type.INK) {
                        annot.onTouchEvent(e);
                    }
                }
            }
            return true;
        }

        // The focused annotation gets the event first. If it declines, focus and the context menu
        // are dropped.
        if (focusedAnnot != null) {
            alreadyHandleTouch = focusedAnnot.onTouchEvent(e);
            if (!alreadyHandleTouch) {
                setFocusAnnot(null, false);
                IContextMenuShowListener contextMenuShowListener = ((CPDFReaderView) super.parentView).getContextMenuShowListener();
                if (contextMenuShowListener != null) {
                    contextMenuShowListener.dismissContextMenu();
                }
                invalidate();
            }
        }


        // attachedFlag selects the path: when false, text selection; when true, edit mode, where
        // the edit page helper runs only for an attached view with a valid document and page.
        if (!attachedFlag.get()) {
            ensurePageSelections();
            if (!alreadyHandleTouch && selectionHelper != null) {
                alreadyHandleTouch = selectionHelper.onTouchEvent(e);
            }
        } else {    //Edit mode
            EditPageHelper editPageHelper = getEditPageHelper();
            if (editPageHelper != null &&
                    isAttachedToWindow() &&
                    super.pdfDocument != null &&
                    super.pdfPage != null && super.pdfPage.isValid()) {
                alreadyHandleTouch = editPageHelper.handleTouchEvent(this, e);
            }
            ensureEditPageSelections();
            if (!alreadyHandleTouch && editSelectionHelper != null) {
                alreadyHandleTouch = editSelectionHelper.onTouchEvent(e);
            }
        }

        // new annot
        if (!alreadyHandleTouch && hasFocusedAnnotToAdd()) {
            alreadyHandleTouch = true;
            if (initInkHelper()) {
                if (e.getAction() == MotionEvent.ACTION_DOWN) {
                    lastTouchTime = System.currentTimeMillis();
                }
                boolean handle = dispatchTouchToHelper(e);
                if (handle) {
                    if (e.getAction() == MotionEvent.ACTION_DOWN) {
                        if (super.parentView != null) {
                            if (super.parentView instanceof CPDFReaderView) {
                                ((CPDFReaderView) super.parentView).removeAllAnnotFocus();
                            }
                        }
                    }
                }
                if (!handle && 1 == e.getAction()) {
                    handleTapUp(e.getX(), e.getY());
                }
            }
        }
        // The non-short-circuit | makes super.onTouchEvent run on every event that gets this far,
        // even when an earlier stage already handled it.
        boolean handleTouchEvent = alreadyHandleTouch | super.onTouchEvent(e);
        // autoFocusPending is set only by a handled DOWN and is cleared by UP or CANCEL.
        if (e.getAction() == MotionEvent.ACTION_DOWN && handleTouchEvent) {
            autoFocusPending = true;
        } else if (e.getAction() == MotionEvent.ACTION_UP || e.getAction() == MotionEvent.ACTION_CANCEL) {
            autoFocusPending = false;
        }
        return handleTouchEvent;
    }

}
