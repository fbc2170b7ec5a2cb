/*
 * Shows at most one context-menu popup at a time, anchored over a page view. Each show or
 * showDelayed first dismisses the current popup and builds a wrap-content, non-focusable
 * PopupWindow. It then asks the positioner for window coordinates using a 20 dp touch gap. The
 * popupWindow field is the single shared slot: dismiss clears it. A delayed show runs only if its
 * window still occupies that slot when the delay ends, so any later show or dismiss cancels it.
 */
package com.bririzo.ui.contextmenu.provider;

import android.graphics.Point;
import android.graphics.RectF;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.bririzo.ui.R;
import com.bririzo.ui.reader.CPDFPageView;
import com.bririzo.ui.reader.CPDFReaderView;
import com.bririzo.ui.utils.CPDFScreenUtils;

public final class CPDFPopupMenuPresenter {
    private final CPDFReaderView readerView;
    private final CPDFContextMenuPositioner positioner;
    private final float touchBoundsPx;
    private PopupWindow popupWindow;

    public CPDFPopupMenuPresenter(CPDFReaderView readerView) {
        this(readerView, new CPDFContextMenuPositioner.Default());
    }

    public CPDFPopupMenuPresenter(CPDFReaderView readerView, CPDFContextMenuPositioner positioner) {
        this.readerView = readerView;
        this.positioner = positioner == null ? new CPDFContextMenuPositioner.Default() : positioner;
        // Without a reader view there is no context for the dp conversion, so the gap is 0.
        this.touchBoundsPx = readerView == null ? 0 : CPDFScreenUtils.dp2px(readerView.getContext(), 20f);
    }

    public void show(CPDFPageView pageView, View contentView, RectF area) {
        // Missing inputs still close the current popup, so an incomplete request never leaves an
        // older menu on screen.
        if (pageView == null || contentView == null || area == null) {
            dismiss();
            return;
        }

        dismiss();
        popupWindow = createPopupWindow(contentView);
        showWindow(pageView, contentView, area, popupWindow);
    }

    public void showDelayed(CPDFPageView pageView, View contentView, RectF area, long delayMillis) {
        if (pageView == null || contentView == null || area == null) {
            dismiss();
            return;
        }

        dismiss();
        PopupWindow targetPopupWindow = createPopupWindow(contentView);
        // Stored before the delay so that dismiss or a newer show replaces it; the identity check
        // in the runnable detects that.
        popupWindow = targetPopupWindow;
        pageView.postDelayed(() -> {
            // Skips showing if this window was replaced or dismissed in the meantime, or if the
            // page was detached during the delay.
            if (targetPopupWindow == popupWindow && pageView.isAttachedToWindow()) {
                showWindow(pageView, contentView, area, targetPopupWindow);
            }
        }, delayMillis);
    }

    public void dismiss() {
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
    }

    private PopupWindow createPopupWindow(View contentView) {
        // The focusable flag passed here is overridden by setFocusable(false) below.
        PopupWindow result = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // PopupWindow.setElevation exists from API 21; on older versions the popup shows without
        // elevation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            float elevation = contentView.getContext().getResources().getDimension(R.dimen.reader_context_menu_window_elevation);
            result.setElevation(elevation);
        }
        result.setOutsideTouchable(false);
        result.setFocusable(false);
        return result;
    }

    private void showWindow(CPDFPageView pageView, View contentView, RectF area, PopupWindow targetPopupWindow) {
        // showAtLocation needs an anchor attached to a window, so a detached page shows nothing.
        if (targetPopupWindow == null || !pageView.isAttachedToWindow()) {
            return;
        }

        Point location = positioner.calculate(readerView, pageView, contentView, area, touchBoundsPx);
        // A null position leaves the window created but unshown; it stays in popupWindow until the
        // next dismiss or show.
        if (location != null) {
            targetPopupWindow.showAtLocation(pageView, Gravity.TOP | Gravity.LEFT, location.x, location.y);
        }
    }
}
