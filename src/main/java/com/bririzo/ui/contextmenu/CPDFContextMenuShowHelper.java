/*
 * Builds a context menu for a page of the reader and shows it in a PopupWindow placed just above
 * an area of the page, or just below it when there is no room above. Each showContextMenu overload
 * picks a content view through an overridable hook, chosen by annotation type, widget type or menu
 * type. Every hook returns null here, and a null view means no popup, so menus appear only where a
 * subclass override supplies a view. All overloads share one current popupWindow, dismissing it
 * before building the next, and record the page view they were called for. A FreeText create or
 * edit menu is shown after a delay, tracked through pendingPopup so that dismissContextMenu or a
 * newer popup cancels it.
 */
package com.bririzo.ui.contextmenu;

import android.content.Context;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.bririzo.core.annotation.CPDFAnnotation;
import com.bririzo.core.annotation.form.CPDFWidget;
import com.bririzo.ui.R;
import com.bririzo.ui.edit.CPDFEditSelections;
import com.bririzo.ui.proxy.CPDFBaseAnnotImpl;
import com.bririzo.ui.reader.CPDFPageView;
import com.bririzo.ui.reader.CPDFReaderView;
import com.bririzo.ui.reader.ReaderView;
import com.bririzo.ui.utils.CPDFScreenUtils;

@Deprecated
public class CPDFContextMenuShowHelper implements IContextMenuShowListener, CPDFEditSelectionAware {
    private static final String TAG = "ContextMenuShowHelper";
    public static final int AddEditImageArea = 100;
    public static final int ReplaceEditImageArea = 101;
    protected Context context;
    protected PopupWindow popupWindow;
    protected CPDFReaderView readerView;
    protected CPDFPageView pageView;
    protected CPDFEditSelections cpdfEditSelections;
    /**
     * Gap in pixels between the area and the menu, converted once from 20 dp in the constructor;
     * it also sets how much room above the area the menu needs.
     */
    private float TOUCHBOUNDS;
    /**
     * The popup waiting for its delayed show, or null when none is waiting.
     */
    private PopupWindow pendingPopup;

    /**
     * readerView must also be a View, since the context and the touch gap come from casting it;
     * the same object is cast to ReaderView when positions are computed.
     */
    public CPDFContextMenuShowHelper(CPDFReaderView readerView) {
        this.readerView = readerView;
        context = ((View) readerView).getContext();
        TOUCHBOUNDS = CPDFScreenUtils.dp2px(((View) readerView).getContext(), 20);
    }

    /**
     * Returns window coordinates for the menu's top-left corner, centered horizontally on
     * annotRectF and placed TOUCHBOUNDS above it, or null if any input or the reader is missing.
     * annotRectF is scaled by the page's PDF scale, then offset by root's position in the window.
     * Example with scale 2, root at window (0, 200), rect left 50, top 100, width 100, popup 300
     * by 80 and a 40 px gap: x = 100 + 0 - 150 + 100 = 50 and y = 200 + 200 - 80 - 40 = 280.
     */
    private Point calculateContextMenuShowPosition(View root, View contentView, RectF annotRectF) {
        if (root == null) {
            return null;
        }
        if (contentView == null) {
            return null;
        }
        if (annotRectF == null) {
            return null;
        }
        if (readerView == null) {
            return null;
        }
        int pageNum = ((ReaderView) readerView).getPageNum();
        // A page view's own page number takes priority over the reader's current page, so the
        // scale matches the page the rectangle belongs to.
        if (root instanceof CPDFPageView) {
            pageNum = ((CPDFPageView) root).getPageNum();
        }
        float mScale = ((ReaderView) readerView).getPDFScale(pageNum);
        int[] annotationView = new int[2];
        Point showPoint = null;
        root.getLocationInWindow(annotationView);
        // Measuring with a zero spec, which is MeasureSpec.UNSPECIFIED, lets the not yet shown
        // content view report its natural size, which is needed before reading the measured width
        // and height.
        contentView.measure(0, 0);
        int popupWidth = contentView.getMeasuredWidth();
        int popupHeight = contentView.getMeasuredHeight();
        float width = annotRectF.width() * mScale;

        showPoint = new Point();
        showPoint.x = (int) ((annotRectF.left * mScale + annotationView[0]) - popupWidth / 2 + (width / 2));
        showPoint.y = (int) ((annotRectF.top * mScale + annotationView[1]) - popupHeight - TOUCHBOUNDS);
        // Not enough room above the area: show the menu below it instead
        if ((int) ((annotRectF.top * mScale + annotationView[1])) < popupHeight + TOUCHBOUNDS) {
            // Example: with scale 2 and no root offset, a rect top of 30 gives 60 on screen, which
            // is less than 80 + 40, so y becomes the scaled bottom plus 40; for a bottom of 60
            // that is 160.
            showPoint.y = (int) ((annotRectF.bottom * mScale + annotationView[1]) + TOUCHBOUNDS);
        }
        return showPoint;
    }

    public CPDFEditSelections getEditSelection() {
        return cpdfEditSelections;
    }

    @Override
    public void setEditSelection(CPDFEditSelections selection) {
        this.cpdfEditSelections = selection;
    }

    /**
     * Each showContextMenu overload records the page view here: the annotation and edit overloads
     * do so before building the view, the menu-type overload only once a view exists.
     */
    public void setPageView(CPDFPageView pageView) {
        this.pageView = pageView;
    }

    public CPDFPageView getPageView() {
        return pageView;
    }

    @Override
    public void showContextMenu(CPDFPageView root, CPDFBaseAnnotImpl annotImpl, RectF annotRectF, ContextMenuType contextMenuType) {
        if (root == null) {
            return;
        }
        if (annotImpl == null) {
            return;
        }
        CPDFAnnotation annotation = annotImpl.onGetAnnotation();
        if (annotation == null) {
            return;
        }
        if (!annotation.isValid()) {
            return;
        }
        setPageView(root);
        View contentView = null;
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        // Annotation types not listed leave contentView null, as do widget types not listed and a
        // WIDGET that is not a CPDFWidget.
        switch (annotation.getType()) {
            case CIRCLE:
            case SQUARE:
            case LINE:
                contentView = getShapeContentView(root, annotImpl, layoutInflater);
                break;
            case HIGHLIGHT:
            case UNDERLINE:
            case SQUIGGLY:
            case STRIKEOUT:
                contentView = getMarkupContentView(root, annotImpl, layoutInflater);
                break;
            case INK:
                contentView = getInkContentView(root, annotImpl, layoutInflater);
                break;
            case STAMP:
                contentView = getStampContentView(root, annotImpl, layoutInflater);
                break;
            case FREETEXT:
                contentView = getFreetextContentView(root, annotImpl, layoutInflater, contextMenuType);
                break;
            case LINK:
                contentView = getLinkContentView(root, annotImpl, layoutInflater);
                break;
            case TEXT:
                contentView = getNoteContentView(root, annotImpl, layoutInflater);
                break;
            case SOUND:
                contentView = getSoundContentView(root, annotImpl, layoutInflater);
                break;
            case WIDGET:
                if (annotation instanceof CPDFWidget) {
                    CPDFWidget widget = (CPDFWidget) annotation;
                    switch (widget.getWidgetType()) {
                        case Widget_CheckBox:
                            contentView = getCheckboxContentView(root, annotImpl, layoutInflater);
                            break;
                        case Widget_ComboBox:
                            contentView = getComboboxContentView(root, annotImpl, layoutInflater);
                            break;
                        case Widget_ListBox:
                            contentView = getListboxContentView(root, annotImpl, layoutInflater);
                            break;
                        case Widget_PushButton:
                            contentView = getPushbuttonContentView(root, annotImpl, layoutInflater);
                            break;
                        case Widget_RadioButton:
                            contentView = getRadiobuttonContentView(root, annotImpl, layoutInflater);
                            break;
                        case Widget_SignatureFields:
                            contentView = getSignatureContentView(root, annotImpl, layoutInflater);
                            break;
                        case Widget_TextField:
                            contentView = getTextfieldContentView(root, annotImpl, layoutInflater);
                            break;
                    }
                }
                break;
            case REDACT:
                contentView = getRedactContentView(root, annotImpl, layoutInflater);
                break;
        }
        // The current popup is dismissed even when no new view was built, so a call that finds no
        // menu still closes the old one.
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
        View finalContentView = contentView;
        if (finalContentView != null) {
            // setFocusable(false) below overrides the true passed here, because the window uses
            // the flag set last before it is shown.
            popupWindow = new PopupWindow(finalContentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            // setElevation exists only from API 21, hence the version check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                popupWindow.setElevation(context.getResources().getDimension(R.dimen.reader_context_menu_window_elevation));
            }
            popupWindow.setOutsideTouchable(false);
            popupWindow.setFocusable(false);
            // If root is detached no popup is shown, though popupWindow already holds the new,
            // unshown window.
            if (((ViewGroup) root).isAttachedToWindow()) {
                // Creating or editing a FreeText shows its menu 300 ms later, and the position is
                // computed at that time rather than now.
                if (annotation.getType() == CPDFAnnotation.Type.FREETEXT
                        && (contextMenuType == ContextMenuType.Create || contextMenuType == ContextMenuType.FreeTextEdit)) {
                    PopupWindow window = popupWindow;
                    pendingPopup = window;
                    ((View) root).postDelayed(() -> {
                        // The delayed show is dropped if dismissContextMenu cleared pendingPopup,
                        // if another delayed show replaced it, or if root has been detached in the
                        // meantime. It is also dropped if any later call replaced popupWindow,
                        // which catches immediate shows that leave pendingPopup untouched.
                        if (pendingPopup != window || popupWindow != window || !((View) root).isAttachedToWindow()) {
                            return;
                        }
                        pendingPopup = null;
                        Point popupWindowPoint = calculateContextMenuShowPosition(root, finalContentView, annotRectF);
                        if (popupWindowPoint != null) {
                            window.showAtLocation(root, Gravity.TOP | Gravity.LEFT, popupWindowPoint.x, popupWindowPoint.y);
                        }
                    }, 300);
                    // Returning here skips the immediate show below, so the window is shown only
                    // by the posted task.
                    return;
                }
                Point popupWindowPoint = calculateContextMenuShowPosition(root, finalContentView, annotRectF);
                if (popupWindowPoint != null) {
                    popupWindow.showAtLocation(root, Gravity.TOP | Gravity.LEFT, popupWindowPoint.x, popupWindowPoint.y);
                }
            }
        }
    }

    @Override
    public void showContextMenu(CPDFPageView root, ContextMenuType type, RectF screenShotRectF) {
        if (root == null) {
            return;
        }
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        // getContentViewByType handles SelectText, LongPress, EditLongPress and ScreenShot; any
        // other type yields null, and only the dismissal below takes effect.
        View contentView = getContentViewByType(root, type, screenShotRectF, layoutInflater);
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
        if (contentView != null) {
            setPageView(root);
            popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                popupWindow.setElevation(context.getResources().getDimension(R.dimen.reader_context_menu_window_elevation));
            }
            popupWindow.setOutsideTouchable(false);
            popupWindow.setFocusable(false);
            Point popupWindowPoint = calculateContextMenuShowPosition(root, contentView, screenShotRectF);
            // Here the position is computed before the attach check; a null position, such as one
            // from a null screenShotRectF, also stops the popup from showing.
            if (((ViewGroup) root).isAttachedToWindow() && popupWindowPoint != null) {
                popupWindow.showAtLocation(root, Gravity.TOP | Gravity.LEFT, popupWindowPoint.x, popupWindowPoint.y);
            }
        }
    }

    @Override
    public void showContextMenu(CPDFPageView root, ContextMenuType type, RectF screenShotRectF, CPDFEditSelections selections) {
        if (root == null) {
            return;
        }
        View contentView = null;
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        // Page view and selections are stored before the view is chosen, even when the type has no
        // menu.
        setPageView(root);
        setEditSelection(selections);
        // Only the seven edit types below build a view; the selections are passed to the text-area
        // and select-text hooks, and the rectangle to the image-area hook.
        if (type == ContextMenuType.EditTextArea) {
            contentView = getEditTextAreaContentView(root, layoutInflater, selections);
        } else if (type == ContextMenuType.EditImageArea) {
            contentView = getEditImageAreaContentView(root, layoutInflater, screenShotRectF);
        } else if (type == ContextMenuType.EditSelectText) {
            contentView = getEditSelectTextContentView(root, layoutInflater, selections);
        } else if (type == ContextMenuType.EditText) {
            contentView = getEditTextContentView(root, layoutInflater);
        } else if (type == ContextMenuType.CropImageArea) {
            contentView = getCropImageAreaContentView(root, layoutInflater);
        } else if (type == ContextMenuType.SearchReplace) {
            contentView = getSearchReplaceContentView(root, layoutInflater);
        } else if (type == ContextMenuType.EditPathArea) {
            contentView = getEditPathAreaContentView(root, layoutInflater);
        }
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
        if (contentView != null) {
            popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                popupWindow.setElevation(context.getResources().getDimension(R.dimen.reader_context_menu_window_elevation));
            }
            popupWindow.setOutsideTouchable(false);
            popupWindow.setFocusable(false);
            // screenShotRectF is used for placement for every edit type, so a null rectangle
            // leaves the menu unshown.
            Point popupWindowPoint = calculateContextMenuShowPosition(root, contentView, screenShotRectF);
            if (((ViewGroup) root).isAttachedToWindow() && popupWindowPoint != null) {
                popupWindow.showAtLocation(root, Gravity.TOP | Gravity.LEFT, popupWindowPoint.x, popupWindowPoint.y);
            }
        }
    }

    /**
     * LongPress and EditLongPress take the rectangle's top-left corner as the hit point and return
     * null without a rectangle; ScreenShot passes the rectangle through, null included.
     */
    public View getContentViewByType(CPDFPageView root, ContextMenuType type, RectF screenShotRectF, LayoutInflater layoutInflater) {
        switch (type) {
            case SelectText:
                return getSelectTextContentView(root, layoutInflater);
            case LongPress:
                if (screenShotRectF != null) {
                    return getLongPressContentView(root, new PointF(screenShotRectF.left, screenShotRectF.top), layoutInflater);
                }
                return null;
            case EditLongPress:
                if (screenShotRectF != null) {
                    return getEditLongPressContentView(root, new PointF(screenShotRectF.left, screenShotRectF.top), layoutInflater);
                }
                return null;
            case ScreenShot:
                return getScreenShotContentView(root, layoutInflater, screenShotRectF);
        }
        return null;
    }

    @Override
    public void dismissContextMenu() {
        // Clearing pendingPopup first cancels a delayed FreeText show; that window is not yet
        // showing, so the isShowing check alone would not stop it.
        pendingPopup = null;
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    /**
     * Hooks for content views, one per annotation, widget or menu type; each returns null here,
     * which shows no menu, and an override returns the inflated view for its type.
     */
    public View getShapeContentView(CPDFPageView rootView, CPDFBaseAnnotImpl annotImpl, LayoutInflater layoutInflater) {
        return null;
    }

    /**
     * Only the FreeText hook receives contextMenuType, the same value that decides whether its
     * menu is delayed.
     */
    public View getFreetextContentView(CPDFPageView rootView, CPDFBaseAnnotImpl annotImpl, LayoutInflater layoutInflater, ContextMenuType contextMenuType) {
        return null;
    }

    public View getMarkupContentView(CPDFPageView rootView, CPDFBaseAnnotImpl annotImpl, LayoutInflater layoutInflater) {
        return null;
    }

    public View getInkContentView(CPDFPageView rootView, CPDFBaseAnnotImpl annotImpl, LayoutInflater layoutInflater) {
        return null;
    }

    public View getStampContentView(CPDFPageView rootView, CPDFBaseAnnotImpl annotImpl, LayoutInflater layoutInflater) {
        return null;
    }

    public View getLinkContentView(CPDFPageView rootView, CPDFBaseAnnotImpl annotImpl, LayoutInflater layoutInflater) {
        return null;
    }

    public View getNoteContentView(CPDFPageView rootView, CPDFBaseAnnotImpl annotImpl, LayoutInflater layoutInflater) {
        return null;
    }

    public View getSoundContentView(CPDFPageView rootView, CPDFBaseAnnotImpl annotImpl, LayoutInflater layoutInflater) {
        return null;
    }

    public View getCheckboxContentView(CPDFPageView rootView, CPDFBaseAnnotImpl annotImpl, LayoutInflater layoutInflater) {
        return null;
    }

    public View getComboboxContentView(CPDFPageView rootView, CPDFBaseAnnotImpl annotImpl, LayoutInflater layoutInflater) {
        return null;
    }

    public View getListboxContentView(CPDFPageView rootView, CPDFBaseAnnotImpl annotImpl, LayoutInflater layoutInflater) {
        return null;
    }

    public View getPushbuttonContentView(CPDFPageView rootView, CPDFBaseAnnotImpl annotImpl, LayoutInflater layoutInflater) {
        return null;
    }

    public View getRadiobuttonContentView(CPDFPageView rootView, CPDFBaseAnnotImpl annotImpl, LayoutInflater layoutInflater) {
        return null;
    }

    public View getSignatureContentView(CPDFPageView rootView, CPDFBaseAnnotImpl annotImpl, LayoutInflater layoutInflater) {
        return null;
    }

    public View getTextfieldContentView(CPDFPageView rootView, CPDFBaseAnnotImpl annotImpl, LayoutInflater layoutInflater) {
        return null;
    }


    public View getSelectTextContentView(CPDFPageView rootView, LayoutInflater layoutInflater) {
        return null;
    }

    public View getEditImageAreaContentView(CPDFPageView rootView, LayoutInflater layoutInflater, RectF rectF) {
        return null;
    }

    /**
     * hitPoint is the top-left corner of the rectangle given to showContextMenu, in the same units
     * as that rectangle.
     */
    public View getLongPressContentView(CPDFPageView rootView, PointF hitPoint, LayoutInflater layoutInflater) {
        return null;
    }

    public View getEditLongPressContentView(CPDFPageView rootView, PointF hitPoint, LayoutInflater layoutInflater) {
        return null;
    }

    public View getEditTextAreaContentView(CPDFPageView rootView, LayoutInflater layoutInflater, CPDFEditSelections editSelection) {
        return null;
    }

    public View getEditSelectTextContentView(CPDFPageView rootView, LayoutInflater layoutInflater, CPDFEditSelections editSelection) {
        return null;
    }

    public View getEditTextContentView(CPDFPageView rootView, LayoutInflater layoutInflater) {
        return null;
    }

    public View getRedactContentView(CPDFPageView rootView, CPDFBaseAnnotImpl annotImpl, LayoutInflater layoutInflater) {
        return null;
    }

    public View getCropImageAreaContentView(CPDFPageView rootView, LayoutInflater layoutInflater) {
        return null;
    }

    public View getSearchReplaceContentView(CPDFPageView rootView, LayoutInflater layoutInflater) {
        return null;
    }

    public View getEditPathAreaContentView(CPDFPageView rootView, LayoutInflater layoutInflater) {
        return null;
    }

    /**
     * screenShotRectF may be null here; showContextMenu passes it through unchecked, and a null
     * rectangle then also prevents placement.
     */
    public View getScreenShotContentView(CPDFPageView rootView, LayoutInflater layoutInflater, RectF screenShotRectF) {
        return null;
    }

    /**
     * Sets one listener on each listed view id in contentView; an empty list does nothing, and an
     * id not found in contentView makes findViewById return null and the call throw
     * NullPointerException.
     */
    protected void invokeOnClickListener(View contentView, View.OnClickListener clickListener, int... viewId) {
        for (int i : viewId) {
            contentView.findViewById(i).setOnClickListener(clickListener);
        }
    }

    /**
     * Same as invokeOnClickListener but for long clicks, with the same null behavior for unknown
     * ids.
     */
    protected void invokeOnLongClickListener(View contentView, View.OnLongClickListener clickListener, int... viewId) {
        for (int i : viewId) {
            contentView.findViewById(i).setOnLongClickListener(clickListener);
        }
    }
}
