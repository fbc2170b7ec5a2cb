/*
 * Keeps a focused point on a page visible when the soft keyboard rises and restores the layout
 * when it hides. adjustForKeyboard compares the point's screen y with the keyboard's top edge,
 * adds the keyboard height to readerView.pageSpacing and scrolls by the overlap. A later call with
 * height 0 removes exactly that added spacing. showKeyboard and hideKeyboard post the focus and
 * input-method calls to the view's message queue.
 */
package com.bririzo.ui.reader;

import android.content.Context;
import android.graphics.PointF;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import unnamed.TrackingInputConnection;

public class ReaderKeyboardHandler {

    private ReaderView readerView;

    /**
     * Static, so one value is shared by all instances; it holds the last scroll amount computed
     * for the keyboard.
     */
    public static float keyboardShift = 0.0f;
    private CPDFPageView focusedPage = null;
    private PointF focusPoint = new PointF();
    private int keyboardMargin = 100;
    /**
     * When false, the next adjustForKeyboard undoes any shift as if the keyboard closed, whatever
     * height it receives.
     */
    private boolean keyboardHandled = true;
    private float appliedShift;
    private int keyboardHeight = 0;
    private int keyboardYTop;

    public ReaderKeyboardHandler(ReaderView readerView) {
        this.readerView = readerView;
    }

    void setKeyboardHandled(boolean keyboardHandled) {
        this.keyboardHandled = keyboardHandled;
    }

    void setFocusPoint(PointF focusPoint) {
        this.focusPoint = focusPoint;
    }

    void setFocusedPage(CPDFPageView focusedPage) {
        this.focusedPage = focusedPage;
    }

    void setKeyboardMargin(int marginKeyboard) {
        keyboardMargin = marginKeyboard;
    }

    int getKeyboardHeight() {
        return keyboardHeight;
    }

    int getKeyboardYTop() {
        return keyboardYTop;
    }

    void adjustForKeyboard(int height, int keyboard_y_top) {
        if (readerView == null || !(readerView instanceof CPDFReaderView)) {
            return;
        }

        if (!keyboardHandled) {
            keyboardHandled = true;
            // A keyboard top of 100000 lies below any focus point, so needed stays 0 on this
            // closing pass.
            adjustForKeyboard(0, 100000);
            return;
        }

        int[] loc = new int[2];
        ((View) readerView).getLocationOnScreen(loc);
        float pointY = focusPoint.y;
        float bottom = 0;
        if (focusedPage != null) {
            // The focus point's screen y is the point within the page plus the page top plus this
            // view's screen y: 400 + 1200 + 80 = 1680.
            bottom = pointY + focusedPage.getTop() + loc[1];
            focusedPage.cancelEditSelections();
        } else if (height != 0) {
            // With no focused page, a rising keyboard is ignored; only a closing one goes on.
            return;
        }
        float needed = 0;
        // Overlap plus margin: with bottom 1680, keyboard top 1500 and margin 100, needed is 280.
        if (bottom + keyboardMargin > keyboard_y_top)
            needed = bottom - keyboard_y_top + keyboardMargin;
        if (height == 0) {
            // Keyboard going down
            if (appliedShift != 0) {
                readerView.pageSpacing -= appliedShift;
                appliedShift = 0;
                readerView.refreshPageRequests();
                readerView.flingTo(0, 1);
                if (readerView.isVerticalMode()) {
                    readerView.alignSlideshow();
                }
            }
        } else {
            // appliedShift is the amount the height-0 path later subtracts from the extra content
            // height below the last page.
            readerView.pageSpacing -= appliedShift;
            appliedShift = height;
            readerView.pageSpacing += appliedShift;
            // Scroll so the focused point stays above the keyboard
            readerView.refreshPageRequests();
            readerView.flingTo(0, needed);
        }
        keyboardShift = needed;
        keyboardHeight = height;
        keyboardYTop = keyboard_y_top;
    }

    public void showKeyboard(View view) {
        if (readerView == null || !(readerView instanceof CPDFReaderView)) {
            return;
        }

        TrackingInputConnection conn = (TrackingInputConnection) ((CPDFReaderView) readerView).getInputConnection();
        if (conn != null) {
            conn.setClearBeforeEdit(true);
        }

        // Focus and showSoftInput run 300 ms later on the view's thread; SHOW_FORCED keeps the
        // keyboard open until it is hidden explicitly.
        view.postDelayed(
                () -> {
                    Context context = view.getContext();
                    // 显示键盘是异步操作
                    view.setFocusable(true);
                    view.setFocusableInTouchMode(true);
                    view.requestFocus();
                    InputMethodManager imm =
                            (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.showSoftInput(view, InputMethodManager.SHOW_FORCED);
                    }
                },
                300);
    }

    public void hideKeyboard(View view) {
        if (view == null) {
            return;
        }
        // Runs on the view's thread and undoes the focus settings made by showKeyboard before
        // hiding the input method.
        view.post(() -> {
                    Context context = view.getContext();
                    if (null == context) {
                        return;
                    }
                    view.setFocusable(false);
                    view.setFocusableInTouchMode(false);
                    view.clearFocus();
                    InputMethodManager imm =
                            (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (null != imm) {
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                }
        );
    }

}
