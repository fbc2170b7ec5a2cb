package com.bririzo.ui.reader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.MessageQueue;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.core.view.ViewCompat;

import com.bririzo.core.annotation.CPDFAnnotation;
import com.bririzo.core.annotation.CPDFAnnotation.Type;
import com.bririzo.core.annotation.CPDFAnnotationUndoAttr;
import com.bririzo.core.annotation.OnAnnotationChangedListener;
import com.bririzo.core.annotation.form.CPDFSignatureWidget;
import com.bririzo.core.annotation.form.CPDFWidget.WidgetType;
import com.bririzo.core.document.CPDFDocument;
import com.bririzo.core.edit.CPDFEditArea;
import com.bririzo.core.edit.CPDFEditFindSelection;
import com.bririzo.core.edit.CPDFEditManager;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.core.page.CPDFTextRange;
import com.bririzo.core.page.CPDFTextSelection;
import com.bririzo.core.undo.CPDFAnnotationChange;
import com.bririzo.core.undo.CPDFUndoManager;
import com.bririzo.ui.attribute.CPDFReaderAttribute;
import com.bririzo.ui.contextmenu.CPDFContextMenuShowHelper;
import com.bririzo.ui.contextmenu.IContextMenuShowListener;
import com.bririzo.ui.edit.CPDFEditTextSearchReplace;
import com.bririzo.ui.proxy.CPDFAnnotImplRegistry;
import com.bririzo.ui.proxy.CPDFBaseAnnotImpl;
import com.bririzo.ui.proxy.attach.IInkDrawCallback;
import com.bririzo.ui.reader.accessibility.CPDFAccessibilityConfig;
import com.bririzo.ui.textsearch.CPDFTextSearcher;
import com.bririzo.ui.textsearch.ITextSearcher;
import com.bririzo.ui.utils.CPDFBitmapUtils;
import com.bririzo.ui.utils.CPDFScreenUtils;
import com.bririzo.ui.widget.CustomScaleGesture;
import com.bririzo.ui.widget.selection.CPDFPageSelections;
import com.bririzo.ui.widget.selection.CPDFSelectionMagnifierView;
import com.bririzo.ui.widget.selection.ISelectionHelper;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Stack;

import unnamed.AnnotationUndoManager;
import unnamed.PdfEditController;

/**
 * This class extends ReaderView to provide additional functionality for handling
 * annotation, form field, and document editing within a PDF reader view.
 */
public class CPDFReaderView extends ReaderView implements OnAnnotationChangedListener {

    // --- State and Configuration Fields ---

    /** The currently focused annotation type, if any. */
    private Type currentFocusedType = Type.UNKNOWN;

    /** The currently focused form field type, if any. */
    private WidgetType currentFocusedFormType = WidgetType.Widget_Unknown;

    public enum TouchMode {
        BROWSE,
        ADD_ANNOT,
        EDIT,
        SCREENSHOT,
        ERASE_INK,
    }

    public enum ViewMode {
        UNKNOWN(0),
        VIEW(1),
        ANNOT(2),
        FORM(3),
        PDFEDIT(4),
        ALL(5),
        ;

        private int id;

        ViewMode(int id) {
            this.id = id;
        }

        /**
         * Ids with no matching constant give UNKNOWN, which setViewMode ignores.
         */
        public static ViewMode toEnum(int id) {
            for (ViewMode type : values()) {
                if (type.id == id) {
                    return type;
                }
            }
            return UNKNOWN;
        }

        public int toInt() {
            return id;
        }
    }

    private CPDFAnnotImplRegistry annotImplRegistry = new CPDFAnnotImplRegistry();

    /** Listener for context menu display. */
    private IContextMenuShowListener contextMenuListener;

    /** Helper for ink drawing. */
    private TInkDrawHelper inkDrawHelper;

    /** Whether link annotation is highlight */
    private boolean linkHighlight = true;

    /** Whether form field is highlight */
    private boolean formFieldHighlight = true;

    /** Stores and restores the reader attributes. */
    private CPDFReaderAttribute readerAttribute;

    /** Helper for searching text within the document. */
    private ITextSearcher textSearcher;

    /** Helper for search and replace in edit mode. */
    private CPDFEditTextSearchReplace editTextSearchReplace;

    /** Undo manager for annotation edits. */
    private CPDFUndoManager undoManager;

    /** Edit manager for content editing. */
    private CPDFEditManager editManager;

    /** Whether a keyword search is in progress. */
    private boolean searchingKeyword;

    /** Listener for changes in focused annotation/form type. */
    private OnFocusedTypeChangedListener focusedTypeListener;

    /** Listener for changes in touch mode. */
    private OnTouchModeChangedListener touchModeListener;

    /** Listener for changes in view mode. */
    private OnViewModeChangedListener viewModeListener;

    /** Callback for PDF error messages. */
    private IPDFErrorMessageCallback pdfErrorCallback;

    /** Callback when adding annotations. */
    private CPDFAddAnnotCallback addAnnotCallback;

    /** Callback when selecting annotations. */
    private CPDFSelectAnnotCallback selectAnnotCallback;

    /**
     * If true, stay in annotation-add mode after an annotation is created instead of returning to browse
     * (stamps always return to browse).
     */
    private boolean continuousCreation = true;

    /** Whether a newly created annotation is selected automatically. Default true. */
    private boolean autoSelectCreated = true;

    /** Whether annotations may be modified while adding annotations. */
    private boolean canModifyWhenAddAnnot = true;

    /** Magnifier popup window shown during text selection. */
    private PopupWindow magnifierPopup;

    /** View displaying the magnified selection. */
    private CPDFSelectionMagnifierView magnifierView;

    /** Size of the magnifier view (in pixels). */
    private int magnifierSize = 250;

    /** Horizontal offset for the magnifier view. */
    private int magnifierOffsetX = 0;

    /** Vertical offset for the magnifier view. */
    private int magnifierOffsetY = -150;

    /** Flag to automatically store the reader attributes when detached. */
    private boolean autoRestoreAttr = true;

    /** Loading type. */
    private int loadType = 0;

    /** Bitmap used for magnifier view drawing. */
    private Bitmap magnifierBitmap;

    /** Cropped bitmap used for magnifier view drawing. */
    private Bitmap magnifierCropBitmap;

    /** Receiver for input method changes. */
    private BroadcastReceiver screenReceiver = null;

    /** Whether a second finger takes the gesture away from the page views. */
    private boolean multiTouch = false;

    /** Set while a second finger's gesture is intercepted. */
    private boolean pointerTracking = false;

    /** Set on a press that may still end as a tap. */
    private boolean tapPending = false;

    /** Selection-mark state, reset with the other per-gesture fields. */
    private int selectMarkValue = -1;
    private int selectMarkIndex = 0;

    public void setContinuousCreation(boolean continuous) {
        this.continuousCreation = continuous;
    }

    public boolean isContinuousCreation() {
        return continuousCreation;
    }

    public CPDFReaderView(Context context) {
        super(context);
        initReaderView(context);
    }

    public CPDFReaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initReaderView(context);
    }

    public CPDFReaderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initReaderView(context);
    }

    @Override
    public void setPDFDocument(CPDFDocument pdfDocument) {
        // The snapshot holds page and text indices of the old document, so it is cleared before
        // the new one is set.
        clearTextSelectionSnapshot();
        super.setPDFDocument(pdfDocument);
    }

    /**
     * @param enabled when false, a new annotation is not auto-selected on creation. Default true.
     */
    public void setAutoSelectCreatedAnnotation(boolean enabled) {
        this.autoSelectCreated = enabled;
    }

    public boolean isAutoSelectCreatedAnnotation() {
        return autoSelectCreated;
    }

    /** Initializes the view, sets up context menu, ink helper, and attribute loader. */
    private void initReaderView(Context context) {
        contextMenuListener = new CPDFContextMenuShowHelper(this);
        inkDrawHelper = new TInkDrawHelper(this);
        textSearcher = new CPDFTextSearcher(context, this);
        editTextSearchReplace = new CPDFEditTextSearchReplace(context, this);
        readerAttribute = new CPDFReaderAttribute(context);
        readerAttribute.onload(); // Restore saved attributes
        keyboardHelper = new ReaderKeyboardNavigator(this);
        // Shared by both press paths as the limit between a tap and a move.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // enableAccessibility starts false, so a new view has no accessibility delegate until it
        // is enabled.
        updateAccessibilityDelegate();
    }

    /** Clears the current focus type after an action (e.g., adding an annotation). */
    void resetFocusForAnnotType(Type type) {
        // In continuous creation every type except STAMP keeps the add mode and focus. With it
        // off, every type returns to browse.
        if (continuousCreation && type != Type.STAMP) {
            return;
        }

        // stamps continue.
        if (type == Type.FREETEXT) {
            clearDrawState();
        }
        setTouchMode(TouchMode.BROWSE);
        // A created widget leaves WIDGET focused with no subtype, so form mode stays active; any
        // other type drops focus.
        if (type == Type.WIDGET) {
            setCurrentFocusedType(Type.WIDGET);
            setCurrentFocusedFormType(WidgetType.Widget_Unknown);
        } else {
            setCurrentFocusedType(Type.UNKNOWN);
        }
    }

    public void commitFreetextDrafts() {
        for (int i = 0; i < getChildCount(); i++) {
            CPDFPageView pageView = (CPDFPageView) getChildAt(i);
            if (pageView != null) {
                pageView.commitFreetextDraft();
            }
        }
    }

    private void clearDrawState() {
        // Clear draw state
        touchPageView1 = -1;
        // Resets every per-gesture field, including the multi-finger interception, so the next
        // touch starts from scratch.
        touchPageView2 = -1;
        pressFingerType = ReaderView.PressFingerType.PRESS0;
        touchIsPress = false;
        touchLastTimestams = 0;
        touchDownTimestampsSelectMark = 0;
        isSelectMark = false;
        selectMarkValue = -1;
        selectMarkIndex = 0;
        // Clear window interception
        interceptTouches = false;
        setDrawInk(false);
        setInkPageView(null);
    }

    private void cancelFreetextDrafts() {
        for (int i = 0; i < getChildCount(); i++) {
            CPDFPageView pageView = (CPDFPageView) getChildAt(i);
            if (pageView != null) {
                pageView.cancelFreetextDraft();
            }
        }
    }

    public static class TInkDrawHelper implements IInkDrawCallback {

        /**
         * dostack holds applied operations (undo pops from it), and undostack holds undone ones
         * (redo pops from it).
         */
        private Stack<IInkDrawCallback> undostack = new Stack<>();
        private Stack<IInkDrawCallback> dostack = new Stack<>();
        /**
         * Every operation registered since the last save or clean. Save, clean, mode and effect
         * changes are applied to all of them.
         */
        private HashSet<IInkDrawCallback> saveSet = new HashSet<>();

        private Mode mode = Mode.DRAW;
        private Effect effect = Effect.PENSTROKE;

        private InkUndoRedoCallback inkUndoRedoCallback;

        /**
         * Only the latest operation per page; a new one on the same page replaces the entry, but
         * both stay in saveSet.
         */
        private SparseArray<IInkDrawCallback> pageInkHelpers = new SparseArray<>();

        private CPDFReaderView readerView;

        public TInkDrawHelper(CPDFReaderView readerView) {
            this.readerView = readerView;
        }

        private void release() {
            saveSet.clear();
            undostack.clear();
            dostack.clear();
            pageInkHelpers.clear();
            if (inkUndoRedoCallback != null) {
                inkUndoRedoCallback.onUndoRedoCallback(canUndo(), canRedo());
            }
        }

        void updateInkOperation(int pageNum, IInkDrawCallback inkDrawCallback) {
            if (inkDrawCallback != null) {
                inkDrawCallback.setMode(mode);
                inkDrawCallback.setEffect(effect);
                dostack.push(inkDrawCallback);
                // A new operation drops the redo history.
                undostack.clear();
                saveSet.add(inkDrawCallback);
                pageInkHelpers.put(pageNum, inkDrawCallback);
                if (inkUndoRedoCallback != null) {
                    inkUndoRedoCallback.onUndoRedoCallback(canUndo(), canRedo());
                }
            }
        }

        public SparseArray<IInkDrawCallback> getInkDrawCallbacks() {
            return pageInkHelpers;
        }

        public IInkDrawCallback getInkDrawCallback(int pageNum) {
            return pageInkHelpers.get(pageNum);
        }

        public void clearInkOperation() {
            pageInkHelpers.clear();
        }

        @Override
        public void onUndo() {
            if (!canUndo()) {
                return;
            }
            // canUndo has already ruled out an empty stack, so pop cannot throw.
            IInkDrawCallback callback = dostack.pop();
            if (callback != null) {
                callback.onUndo();
                undostack.push(callback);
            }
            if (inkUndoRedoCallback != null) {
                inkUndoRedoCallback.onUndoRedoCallback(canUndo(), canRedo());
            }
        }

        @Override
        public void onRedo() {
            if (!canRedo()) {
                return;
            }

            // canRedo has already ruled out an empty stack, so pop cannot throw.
            IInkDrawCallback callback = undostack.pop();
            if (callback != null) {
                callback.onRedo();
                dostack.push(callback);
            }
            if (inkUndoRedoCallback != null) {
                inkUndoRedoCallback.onUndoRedoCallback(canUndo(), canRedo());
            }
        }

        @Override
        public void onClean() {
            for (IInkDrawCallback callback : saveSet) {
                if (callback != null) {
                    callback.onClean();
                }
            }
            // release empties all stacks, so after a clean or save neither undo nor redo is
            // possible; the listener is told so.
            release();
        }

        @Override
        public boolean canUndo() {
            return !dostack.empty();
        }

        @Override
        public boolean canRedo() {
            return !undostack.empty();
        }

        @Override
        public void onSave() {
            for (IInkDrawCallback callback : saveSet) {
                if (callback != null) {
                    callback.onSave();
                }
            }
            release();
        }

        @Override
        public void setMode(Mode mode) {
            this.mode = mode;
            // VIEW mode puts every page in ink view mode and returns the reader to browse, which
            // also clears the per-page ink entries.
            if (mode == Mode.VIEW) {
                for (int i = 0; i < readerView.getChildCount(); i++) {
                    CPDFPageView pageView = (CPDFPageView) readerView.getChildAt(i);
                    if (pageView != null) {
                        pageView.setInkMode(Mode.VIEW);
                    }
                }

                readerView.setTouchMode(TouchMode.BROWSE);
            } else {
                // Other modes re-enter ADD_ANNOT only while INK is focused, and setTouchMode can
                // still refuse it depending on the view mode.
                if (readerView.getCurrentFocusedType() == Type.INK) {
                    readerView.setTouchMode(TouchMode.ADD_ANNOT);
                }
            }
            for (IInkDrawCallback callback : saveSet) {
                if (callback != null) {
                    callback.setMode(mode);
                }
            }
        }

        @Override
        public void setEffect(Effect effect) {
            this.effect = effect;
            for (IInkDrawCallback callback : saveSet) {
                if (callback != null) {
                    callback.setEffect(effect);
                }
            }
        }

        public void setInkUndoRedoCallback(InkUndoRedoCallback inkUndoRedoCallback) {
            this.inkUndoRedoCallback = inkUndoRedoCallback;
        }
    }

    public void setLoadType(int type) {
        loadType = type;
    }

    public int getLoadType() {
        return loadType;
    }

    public CPDFAnnotImplRegistry getAnnotImplRegistry() {
        return annotImplRegistry;
    }


    /**
     * Sets the currently focused annotation type.
     *
     * @param currentFocusedType The annotation type to focus.
     */
    public void setCurrentFocusedType(Type currentFocusedType) {
        setFocusedTypeInternal(currentFocusedType, false);
    }

    /**
     * Notifies the listener of a changed focused annotation type; the stored type is only updated when not modifying
     * an annotation.
     */
    void setFocusedTypeInternal(Type currentFocusedType, boolean isModifingAnnot) {
        // The listener hears about any differing type, even while an annotation is being modified.
        if (currentFocusedType != this.currentFocusedType && focusedTypeListener != null) {
            focusedTypeListener.onTypeChanged(currentFocusedType);
        }
        // While modifying, the stored type stays the same, so a later call with that type notifies
        // again.
        if (!isModifingAnnot) {
            this.currentFocusedType = currentFocusedType;
        }
    }

    /**
     * Gets the currently focused annotation type.
     *
     * @return The current annotation type.
     */
    public Type getCurrentFocusedType() {
        return currentFocusedType;
    }

    /**
     * Gets the currently focused form field type.
     *
     * @return The current form field type.
     */
    public WidgetType getCurrentFocusedFormType() {
        return currentFocusedFormType;
    }

    /**
     * Sets the currently focused form field type.
     *
     * @param currentFocusedFormType The form field type to focus.
     */
    public void setCurrentFocusedFormType(WidgetType currentFocusedFormType) {
        this.currentFocusedFormType = currentFocusedFormType;
    }

    /**
     * Gets the current touch mode.
     *
     * @return The current touch mode.
     */
    public TouchMode getTouchMode() {
        return touchMode;
    }

    /**
     * Sets the touch mode (browse or annotate).
     *
     * @param touchMode The touch mode to set.
     */
    public void setTouchMode(TouchMode touchMode) {
        // The mode restrictions only apply to a change. ADD_ANNOT needs ANNOT, FORM or ALL view
        // mode, and EDIT needs PDFEDIT; a refused change keeps the old mode and notifies nobody.
        if (touchMode != this.touchMode) {
            if (touchMode == TouchMode.ADD_ANNOT && ((viewMode != ViewMode.ANNOT) && (viewMode != ViewMode.FORM) && (viewMode != ViewMode.ALL))) {
                return;
            } else if (touchMode == TouchMode.EDIT && viewMode != ViewMode.PDFEDIT) {
                return;
            }
        }
        this.touchMode = touchMode;
        // BROWSE and EDIT share the same cleanup. ADD_ANNOT, SCREENSHOT and ERASE_INK keep focus,
        // drafts and ink operations.
        if (touchMode == TouchMode.BROWSE) {
            cancelFreetextDrafts();
            removeAllAnnotFocus();
            clearInkOperation();
            dismissMagnifierWindow();
        } else if (touchMode == TouchMode.EDIT) {
            cancelFreetextDrafts();
            removeAllAnnotFocus();
            clearInkOperation();
            dismissMagnifierWindow();
        }
        // Also notified when the mode was set to its current value.
        if (touchModeListener != null) {
            touchModeListener.onTouchModeChanged(touchMode);
        }
    }

    /**
     * Gets the current view mode.
     *
     * @return The current view mode.
     */
    public ViewMode getViewMode() {
        return viewMode;
    }

    /**
     * Sets the view mode and updates the UI accordingly.
     *
     * @param viewMode The view mode to set.
     */
    public void setViewMode(ViewMode viewMode) {
        // Re-setting the same mode is a no-op, and UNKNOWN (also what ViewMode.toEnum returns for
        // an unmatched id) is ignored.
        if (this.viewMode == viewMode || viewMode == ViewMode.UNKNOWN) {
            return;
        }
        // Annotation undo history does not carry across view modes.
        getUndoManager().clearHistory();
        // Must run before viewMode is replaced: endPdfEditIfActive only acts while viewMode is
        // still PDFEDIT.
        endPdfEditIfActive();// Exit the editing state.
        this.viewMode = viewMode;
        if (viewModeListener != null) {
            viewModeListener.onViewModeChange(viewMode);
        }
        for (int i = 0; i < getChildCount(); i++) {
            CPDFPageView pageView = (CPDFPageView) getChildAt(i);
            if (pageView != null) {
                pageView.setTouchPosition(null);
            }
        }
        // BROWSE is never refused by setTouchMode. It cancels freetext drafts, focus, ink
        // operations and the magnifier for the new mode.
        setTouchMode(TouchMode.BROWSE);
        // FORM mode starts with WIDGET focused and no widget subtype; every other mode starts with
        // no focus.
        if (viewMode == ViewMode.FORM) {
            setCurrentFocusedType(Type.WIDGET);
        } else {
            setCurrentFocusedType(Type.UNKNOWN);
        }
        setCurrentFocusedFormType(WidgetType.Widget_Unknown);
    }

    /**
     * Converts a point from view coordinates to PDF page coordinates.
     *
     * @param x The x-coordinate in view space.
     * @param y The y-coordinate in view space.
     * @return The corresponding point in page coordinates, or null if not within a page.
     */
    public PointF convertPointToPage(float x, float y) {
        // Takes the first page view whose bounds hold the point; none gives null. The page-local
        // offset is divided by the page's zoom. Example: x 500, left 100, zoom 2 gives 200 in
        // unzoomed view units before the PDF conversion.
        CPDFPageView contain = null;
        for (int i = 0; i < getChildCount(); i++) {
            CPDFPageView pageView = (CPDFPageView) getChildAt(i);
            RectF childRcef = new RectF(pageView.getLeft(), pageView.getTop(), pageView.getRight(), pageView.getBottom());
            if (childRcef.contains(x, y)) {
                contain = pageView;
                break;
            }
        }
        if (contain == null) {
            return null;
        }
        CPDFPage pdfPage = getPDFDocument().pageAtIndex(contain.pageNum);
        RectF pageSize = getPageNoZoomSize(contain.getPageNum());
        float zoom = contain.getScaleValue();
        float viewX = x - contain.getLeft();
        float viewY = y - contain.getTop();

        float nodeZoomPageX = viewX / zoom;
        float nodeZoomPageY = viewY / zoom;
        PointF pagePoint = new PointF();
        pagePoint.set(pdfPage.convertPointToPage(isCropMode(), pageSize.width(), pageSize.height(), new PointF(nodeZoomPageX, nodeZoomPageY)));
        return pagePoint;
    }

    /**
     * Converts a point from PDF page coordinates to view coordinates.
     *
     * @param pdfPage The page containing the point.
     * @param x       The x-coordinate in page space.
     * @param y       The y-coordinate in page space.
     * @return The corresponding point in view space, or null if the page view is not found.
     */
    public PointF convertPointFromPage(CPDFPage pdfPage, float x, float y) {
        CPDFPageView contain = null;
        for (int i = 0; i < getChildCount(); i++) {
            CPDFPageView pageView = (CPDFPageView) getChildAt(i);
            if (pageView.pageNum == pdfPage.getPageNum()) {
                contain = pageView;
                break;
            }
        }
        if (contain == null) {
            return null;
        }
        // Inverse of convertPointToPage: PDF to unzoomed view units, then times zoom plus the
        // page's left and top. Only a page view that is currently a child is found; other pages
        // give null.
        PointF point = new PointF();
        RectF pageSize = getPageNoZoomSize(contain.getPageNum());
        point.set(pdfPage.convertPointFromPage(isCropMode(), pageSize.width(), pageSize.height(), new PointF(x, y)));
        float zoom = contain.getScaleValue();
        float viewX = point.x * zoom + contain.getLeft();
        float viewY = point.y * zoom + contain.getTop();
        PointF pointF = new PointF(viewX, viewY);
        return pointF;
    }

    /**
     * Sets whether to automatically store the reader's attributes when the view is detached.
     *
     * @param isAuto True to store attributes automatically.
     */
    public void setAutoRestoreAttr(boolean isAuto) {
        autoRestoreAttr = isAuto;
    }

    /**
     * Sets whether all pages have the same width.
     *
     * @param isSame True if all pages have the same width, false otherwise.
     */
    public void setPageSameWidth(boolean isSame) {
        fixedWidth = isSame;
    }

    /**
     * Sets whether the rendering is fixed by page. If set to true, pages will be rendered one at a time.
     *
     * @param isFixedScroll True to restrict scrolling to one page at a time, false for continuous scrolling.
     */
    public void setFixedScroll(boolean isFixedScroll) {
        this.fixedHeight = isFixedScroll;
    }

    /**
     * Sets the top margin for the reader view.
     *
     * @param top The desired top margin in pixels.
     */
    public void setReaderViewTopMargin(int top) {
        paddingTop = top;
    }

    /**
     * Sets the bottom margin for the reader view.
     *
     * @param bottom The desired bottom margin in pixels.
     */
    public void setReaderViewBottomMargin(int bottom) {
        paddingBottom = bottom;
    }

    /**
     * Sets the left and right margins for the reader view to the same value.
     *
     * @param value The desired margin value in pixels for both left and right.
     */
    public void setReaderViewHorizontalMargin(int value) {
        paddingLeft = value;
        paddingRight = value;
    }

    /**
     * Sets the left and right margins for the reader view individually.
     *
     * @param left  The desired left margin in pixels.
     * @param right The desired right margin in pixels.
     */
    public void setReaderViewHorizontalMargin(int left, int right) {
        paddingLeft = left;
        paddingRight = right;
    }

    /**
     * Sets whether the horizontal margin should be fixed.
     *
     * @param b Whether to fix the horizontal margin.
     */
    public void setFixReaderViewHorizontalMargin(boolean b) {
        fitCenter = b;
    }

    /**
     * used to set whether text selection is allowed in view mode
     *
     * @param selectTextInViewMode true if text selection is allowed
     */
    public void setCanSelectTextInViewMode(boolean selectTextInViewMode) {
        this.touchBrowseFlag = selectTextInViewMode;
    }

    /**
     * Loads the reader's attributes.
     */
    public void loadReaderAttribute() {
        readerAttribute.onload();
    }

    /**
     * Saves the reader's attributes.
     */
    public void saveReaderAttribute() {
        readerAttribute.onstore();
    }

    /**
     * Gets the context menu show listener.
     *
     * @return The IContextMenuShowListener instance.
     */
    public IContextMenuShowListener getContextMenuShowListener() {
        return contextMenuListener;
    }

    public void setContextMenuShowListener(IContextMenuShowListener contextMenuShowListener) {
        this.contextMenuListener = contextMenuShowListener;
    }

    /**
     * Gets the ink draw helper.
     *
     * @return The TInkDrawHelper instance.
     */
    public TInkDrawHelper getInkDrawHelper() {
        return inkDrawHelper;
    }

    public void updateInkOperation(int pageNum, IInkDrawCallback inkDrawCallback) {
        inkDrawHelper.updateInkOperation(pageNum, inkDrawCallback);
    }

    public IInkDrawCallback getInkDrawCallbackForPage(int pageNum) {
        return inkDrawHelper.getInkDrawCallback(pageNum);
    }

    public SparseArray<IInkDrawCallback> getInkDrawCallbacks() {
        return inkDrawHelper.getInkDrawCallbacks();
    }

    public void clearInkOperation() {
        inkDrawHelper.clearInkOperation();
    }

    /**
     * Sets whether the link annotation is highlighted
     *
     * @param isLinkHighlight true indicates highlighting
     */
    public void setLinkHighlight(boolean isLinkHighlight) {
        // Children are invalidated so the change shows without waiting for another redraw.
        this.linkHighlight = isLinkHighlight;
        invalidateAllChildren();
    }

    /**
     * Returns whether the link annotation is highlighted
     *
     * @return the flag
     */
    public boolean isLinkHighlight() {
        return linkHighlight;
    }

    /**
     * Returns whether the form field is highlighted
     *
     * @return the flag
     */
    public boolean isFormFieldHighlight() {
        return formFieldHighlight;
    }

    /**
     * Sets whether the form field is highlighted
     *
     * @param isFormFieldHighlight true indicates highlighting
     */
    public void setFormFieldHighlight(boolean isFormFieldHighlight) {
        this.formFieldHighlight = isFormFieldHighlight;
        invalidateAllChildren();
    }

    /**
     * Gets the reader attribute handler.
     *
     * @return The CPDFReaderAttribute instance.
     */
    public CPDFReaderAttribute getReaderAttribute() {
        return readerAttribute;
    }

    /**
     * Gets the text searcher.
     *
     * @return The ITextSearcher instance.
     */
    public ITextSearcher getTextSearcher() {
        return textSearcher;
    }

    /**
     * Gets the edit-mode text search/replace helper, or {@code null} if the view is not in {@link ViewMode#PDFEDIT}.
     *
     * @return the edit text search/replace helper, or {@code null} outside edit mode
     */
    public CPDFEditTextSearchReplace getEditTextSearchReplace() {
        // Outside PDFEDIT this returns null even though the helper exists.
        if (viewMode == ViewMode.PDFEDIT) {
            return editTextSearchReplace;
        } else {
            return null;
        }
    }

    /**
     * Gets the undo manager.
     *
     * @return The CPDFUndoManager instance.
     */
    public CPDFUndoManager getUndoManager() {
        // Created lazily on first use and kept for the life of the view.
        if (undoManager == null) {
            undoManager = new AnnotationUndoManager(this);
        }
        return undoManager;
    }

    /**
     * Gets the edit manager.
     *
     * @return The CPDFEditManager instance.
     */
    public CPDFEditManager getEditManager() {
        if (editManager == null) {
            editManager = new PdfEditController(this);
        }
        return editManager;
    }

    /**
     * Gets the PDF error message callback.
     *
     * @return The IPDFErrorMessageCallback instance.
     */
    public IPDFErrorMessageCallback getPdfErrorMessageCallback() {
        return pdfErrorCallback;
    }

    /**
     * Sets the PDF error message callback.
     *
     * @param pdfErrorMessageCallback The IPDFErrorMessageCallback instance.
     */
    public void setPdfErrorMessageCallback(IPDFErrorMessageCallback pdfErrorMessageCallback) {
        this.pdfErrorCallback = pdfErrorMessageCallback;
    }

    /**
     * Gets the add annotation callback.
     *
     * @return The CPDFAddAnnotCallback instance.
     */
    public CPDFAddAnnotCallback getPdfAddAnnotCallback() {
        return addAnnotCallback;
    }

    /**
     * Sets the add annotation callback.
     *
     * @param pdfAddAnnotCallback The CPDFAddAnnotCallback instance.
     */
    public void setPdfAddAnnotCallback(CPDFAddAnnotCallback pdfAddAnnotCallback) {
        this.addAnnotCallback = pdfAddAnnotCallback;
    }

    /**
     * Gets the select annotation callback.
     *
     * @return The CPDFSelectAnnotCallback instance.
     */
    public CPDFSelectAnnotCallback getSelectAnnotCallback() {
        return selectAnnotCallback;
    }

    /**
     * Sets the select annotation callback.
     *
     * @param selectAnnotCallback The CPDFSelectAnnotCallback instance.
     */
    public void setSelectAnnotCallback(CPDFSelectAnnotCallback selectAnnotCallback) {
        this.selectAnnotCallback = selectAnnotCallback;
    }

    /**
     * Placeholder for a behavior provider that handles clicks on annotations. Currently returns null and does nothing.
     *
     * @return always null.
     */
    public PageLayoutListener getAnnotationClickBehaviorProvider() {
        return null;
    }

    /**
     * Placeholder for setting a behavior provider for annotation clicks. Currently does nothing.
     *
     * @param annotationClickBehaviorProvider The provider, ignored.
     */
    public void setAnnotationClickBehaviorProvider(PageLayoutListener annotationClickBehaviorProvider) {
    }


    /**
     * Sets the text searcher.
     *
     * @param textSearcher The ITextSearcher instance.
     */
    public void setTextSearcher(ITextSearcher textSearcher) {
        this.textSearcher = textSearcher;
    }

    /** Returns whether a keyword search is in progress. */
    public boolean isSearchingKeyword() {
        return searchingKeyword;
    }

    /**
     * Sets the flag to indicate if a keyword search is in progress.
     *
     * @param searchingKeyword True if a keyword search is active.
     */
    public void setSearchingKeyword(boolean searchingKeyword) {
        this.searchingKeyword = searchingKeyword;
    }

    /**
     * Sets the listener for focused type changes.
     *
     * @param onFocusedTypeChangedListener The OnFocusedTypeChangedListener instance.
     */
    public void setOnFocusedTypeChangedListener(OnFocusedTypeChangedListener onFocusedTypeChangedListener) {
        this.focusedTypeListener = onFocusedTypeChangedListener;
    }

    /**
     * Sets the listener for touch mode changes.
     *
     * @param onTouchModeChangedListener The OnTouchModeChangedListener instance.
     */
    public void setOnTouchModeChangedListener(OnTouchModeChangedListener onTouchModeChangedListener) {
        this.touchModeListener = onTouchModeChangedListener;
    }

    /**
     * Sets the listener for view mode changes.
     *
     * @param onViewModeChangedListener The OnViewModeChangedListener instance.
     */
    public void setOnViewModeChangedListener(OnViewModeChangedListener onViewModeChangedListener) {
        this.viewModeListener = onViewModeChangedListener;
    }

    boolean canModifyWhenAddAnnot() {
        return canModifyWhenAddAnnot;
    }

    public void setCanModifyWhenAddAnnot(boolean canModifyWhenAddAnnot) {
        this.canModifyWhenAddAnnot = canModifyWhenAddAnnot;
    }

    public void removeAllAnnotFocus() {
        clearAllFocus(true);
    }

    /** Snapshot fields for the last committed simple browse-mode text selection. */
    private int snapshotPage = -1;
    private int snapshotStart = -1;
    private int snapshotLength = 0;

    /**
     * Returns whether there is an active (in-flight) text selection on any page or a committed selection snapshot.
     */
    boolean hasTextSelectionOrSnapshot() {
        // A committed snapshot alone counts, so a touch in browse mode still takes the first-press
        // path after the live selection is gone.
        if (snapshotPage >= 0 && snapshotLength > 0) {
            return true;
        }
        for (int i = 0; i < getChildCount(); i++) {
            CPDFPageView pageView = (CPDFPageView) getChildAt(i);
            if (hasSelections(pageView.getSelectionHelper())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Saves a committed text selection snapshot covering all given selections.
     *
     * @param pageNum page index (0-based) where the selection lives
     * @param textSelections live selection objects returned by the text selection helper
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    public void saveTextSelectionSnapshot(int pageNum, List<CPDFTextSelection> textSelections) {
        if (touchMode != TouchMode.BROWSE) return;
        if (textSelections == null || textSelections.isEmpty()) return;

        // The snapshot is the smallest range covering every usable selection. Example: ranges (10,
        // 5) and (30, 4) give minLoc 10 and maxEnd 34, so start 10 and length 24; the gap 15..29
        // is included.
        int minLoc = Integer.MAX_VALUE;
        int maxEnd = Integer.MIN_VALUE;
        for (CPDFTextSelection ts : textSelections) {
            CPDFTextRange r = (ts == null) ? null : ts.getTextRange();
            // Null selections, null ranges, negative locations and empty ranges are skipped, not
            // rejected.
            if (r == null || r.location < 0 || r.length <= 0) continue;
            minLoc = Math.min(minLoc, r.location);
            maxEnd = Math.max(maxEnd, r.location + r.length);
        }
        // If no range was usable, the previous snapshot is left as it was.
        if (minLoc == Integer.MAX_VALUE || maxEnd <= minLoc) return;

        // Only one snapshot exists; saving replaces any earlier one, even on another page.
        snapshotPage = pageNum;
        snapshotStart = minLoc;
        snapshotLength = maxEnd - minLoc;
    }

    /** Returns the saved text selection snapshot for {@code pageNum}, or null if none. */
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    @Nullable
    public CPDFTextRange getTextSelectionSnapshot(int pageNum) {
        // Only the page the snapshot was saved for gets a range; each call returns a new
        // CPDFTextRange.
        if (pageNum != snapshotPage || snapshotStart < 0 || snapshotLength <= 0) return null;
        return new CPDFTextRange(snapshotStart, snapshotLength);
    }

    /** Clears the committed text selection snapshot. */
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    public void clearTextSelectionSnapshot() {
        snapshotPage = -1;
        snapshotStart = -1;
        snapshotLength = 0;
    }

    /**
     * Clears in-flight text selections on every page except {@code selectedPage}, and clears the committed
     * selection snapshot.
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    public void clearOtherTextSelections(CPDFPageView selectedPage) {
        for (int i = 0; i < getChildCount(); i++) {
            CPDFPageView pageView = (CPDFPageView) getChildAt(i);
            // The snapshot is cleared even when only the selected page had it.
            if (pageView == selectedPage) continue;
            ISelectionHelper helper = pageView.getSelectionHelper();
            if (helper != null) helper.cancelSelections();
        }
        clearTextSelectionSnapshot();
    }

    /**
     * Clears text selections on all pages and the committed selection snapshot, and dismisses the context menu.
     */
    void clearAllSelections() {
        for (int i = 0; i < getChildCount(); i++) {
            CPDFPageView pv = (CPDFPageView) getChildAt(i);
            ISelectionHelper helper = pv.getSelectionHelper();
            if (helper != null) {
                helper.cancelSelections();
            }
        }
        clearTextSelectionSnapshot();
        // Dismissing the menu keeps it from outliving the selections it acted on.
        if (contextMenuListener != null) {
            contextMenuListener.dismissContextMenu();
        }
    }

    /**
     * Cancels any pending text selection tap state.
     */
    @androidx.annotation.RestrictTo(androidx.annotation.RestrictTo.Scope.LIBRARY_GROUP)
    public void cancelPendingTextSelectionTap() {
        resetPressStates();
    }

    /**
     * Sets the spacing between pages.
     *
     * @param pageSpacing The spacing.
     */
    @Override
    public void setPageSpacing(int pageSpacing) {
        super.setPageSpacing(pageSpacing);
    }

    /**
     * Sets the size of the magnifier view.
     *
     * @param magnifierSize The size in pixels.
     */
    public void setMagnifierSize(int magnifierSize) {
        this.magnifierSize = magnifierSize;
    }

    /**
     * Sets the horizontal offset for the magnifier view.
     *
     * @param magnifierOffsetX The offset in pixels.
     */
    public void setMagnifierOffsetX(int magnifierOffsetX) {
        this.magnifierOffsetX = magnifierOffsetX;
    }

    /**
     * Sets the vertical offset for the magnifier view.
     *
     * @param magnifierOffsetY The offset in pixels.
     */
    public void setMagnifierOffsetY(int magnifierOffsetY) {
        this.magnifierOffsetY = magnifierOffsetY;
    }

    /**
     * Shows the magnifier view for text selection. Creates the magnifier window if it doesn't exist.
     */
    public void showMagnifierWindow() {
        // Create a new magnifier popup if it's not initialized or its view is null.
        if (magnifierView == null || magnifierPopup == null) {
            createMagnifierWindow();
        }

        // Only show the popup if the reader view is attached to the window and the popup exists and is not already
        // showing.
        if (isAttachedToWindow() && magnifierPopup != null && !magnifierPopup.isShowing()) {
            int[] location = new int[2];
            getLocationOnScreen(location);

            // Shown only while the content view has no parent, so the same view is never added to
            // a second window.
            if (magnifierPopup.getContentView() != null && magnifierPopup.getContentView().getParent() == null) {
                // Show the popup in the desired location.
                magnifierPopup.showAtLocation(
                        this,
                        Gravity.NO_GRAVITY,
                        location[0],
                        location[1] + 2
                );
            }
        }
    }

    /**
     * Dismisses the magnifier view.
     */
    public void dismissMagnifierWindow() {
        if (magnifierPopup != null) {
            magnifierPopup.dismiss();
            // Nulled, so the next show or update builds a new popup.
            magnifierPopup = null;
        }
    }

    /** Undoes the last editing action. */
    public void onEditUndo() {
        // Undo runs even when the current page has no view; the returned area, possibly null,
        // becomes that page's focus.
        CPDFEditArea result = getEditManager().undo();
        CPDFPageView pv = (CPDFPageView) getChild(getPageNum());
        if (pv == null) {
            return;
        }
        pv.setCurrentFocusArea(result);
        pv.refreshEditState();
    }

    /** Redoes the last undone editing action. */
    public void onEditRedo() {
        CPDFEditArea result = getEditManager().redo();
        CPDFPageView pv = (CPDFPageView) getChild(getPageNum());
        if (pv == null) {
            return;
        }
        pv.setCurrentFocusArea(result);
        pv.refreshEditState();
    }

    /**
     * Gets the type of the currently selected edit area.
     *
     * @return The edit area type.
     */
    public int getSelectAreaType() {
        CPDFEditManager manager = getEditManager();
        if (manager != null) {
            // Any failure, including a manager that is not a PdfEditController, yields 0, the same
            // value as no selection.
            try {
                EditPageHelper pageEditor = ((PdfEditController) manager).getEditDelegate();
                if (pageEditor == null) {
                    return 0;
                }
                return pageEditor.getEditAreaType();
            } catch (Exception e) {
                return 0;
            }
        }
        return 0;
    }

    /**
     * Gets the currently selected edit area.
     *
     * @return The current CPDFEditArea or null if none is selected.
     */
    @Nullable
    public CPDFEditArea getSelectEditArea() {
        CPDFEditManager manager = getEditManager();
        if (manager != null) {
            try {
                EditPageHelper pageEditor = ((PdfEditController) manager).getEditDelegate();
                if (pageEditor == null) {
                    return null;
                }
                return pageEditor.getCurrentEditArea();
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Sets the vertical offset of the current page, or of the edit delegate when in PDF edit mode.
     *
     * @param height The offset in pixels.
     */
    public void setReadViewOffsetY(int height) {
        // Outside edit mode only the page view of the current page gets the offset; if it is not
        // laid out, nothing happens.
        if (!isEditMode()) {
            for (int i = 0; i < getChildCount(); i++) {
                CPDFPageView pv = (CPDFPageView) getChildAt(i);
                if (pv != null && pv.getPageNum() == getPageNum()) {
                    pv.setReadViewOffsetY(height);
                    return;
                }
            }
            return;
        }
        CPDFEditManager manager = getEditManager();
        EditPageHelper pageEditor;
        if (manager != null && (pageEditor = ((PdfEditController) manager).getEditDelegate()) != null) {
            pageEditor.adjustFocusAreaForKeyboard(height);
        }
    }

    public interface OnFocusedTypeChangedListener {
        void onTypeChanged(Type type);
    }

    public interface OnTouchModeChangedListener {
        void onTouchModeChanged(TouchMode touchMode);
    }

    public interface OnViewModeChangedListener {
        void onViewModeChange(ViewMode viewMode);
    }

    public interface InkUndoRedoCallback {
        void onUndoRedoCallback(boolean canUndo, boolean canRedo);
    }

    /** Whether a zoom animation is running. */
    boolean isAnimating() {
        return scaleAnimator != null && scaleAnimator.isRunning();
    }

    public interface SelectImageCallback {

        void openImageSelector();
    }

    private SelectImageCallback selectImageCallback = null;

    public void setSelectImageCallback(SelectImageCallback selectImageCallback) {
        this.selectImageCallback = selectImageCallback;
    }

    public SelectImageCallback getSelectImageCallback() {
        return selectImageCallback;
    }

    /**
     * Adds an image to the PDF edit area.
     *
     * @param look The file path of the image.
     * @return True if the image was added successfully, false otherwise.
     */
    public boolean addEditImage(String look) {
        // The target page comes from getAddImagePage; false when that page has no view.
        for (int i = 0; i < getChildCount(); i++) {
            CPDFPageView pv = (CPDFPageView) getChildAt(i);
            if (pv != null && pv.getPageNum() == getAddImagePage()) {
                return pv.addEditImageArea(getAddImagePoint(), look);
            }
        }
        return false;
    }

    /**
     * Adds an image to the PDF edit area from a URI.
     *
     * @param uri The URI of the image.
     * @return True if the image was added successfully, false otherwise.
     */
    public boolean addEditImage(Uri uri) {
        for (int i = 0; i < getChildCount(); i++) {
            CPDFPageView pv = (CPDFPageView) getChildAt(i);
            if (pv != null && pv.getPageNum() == getAddImagePage()) {
                return pv.addEditImageArea(getAddImagePoint(), uri);
            }
        }
        return false;
    }

    /**
     * Updates the magnifier view with a cropped bitmap based on touch coordinates.
     *
     * @param x          The x-coordinate in view space.
     * @param y          The y-coordinate in view space.
     * @param marginLeft Extra horizontal offset of the magnifier.
     * @param marginTop  Extra vertical offset of the magnifier.
     */
    public void updateMagnifier(float x, float y, float marginLeft, float marginTop) {
        if (magnifierView == null || magnifierPopup == null) {
            createMagnifierWindow();
        }

        // Allocated at the view's size on first use and after recycling. A configuration change
        // recycles it, so it follows the new view size.
        if (magnifierBitmap == null || magnifierBitmap.isRecycled()) {
            magnifierBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        }

        if (magnifierBitmap == null || magnifierBitmap.isRecycled()) {
            return;
        }

        CPDFBitmapUtils.getViewDrawingCache(this, magnifierBitmap);
        // A magnifierSize square centred on the touch in view coordinates. Example: x 400, y 300,
        // size 250 gives (275, 175, 525, 425); an odd size of 251 still gives a 250 square because
        // of integer division.
        Rect rect = new Rect(
                (int) x - magnifierSize / 2,
                (int) y - magnifierSize / 2,
                (int) x + magnifierSize / 2,
                (int) y + magnifierSize / 2
        );

        // Allocated once, at the magnifierSize current when it is created.
        if (magnifierCropBitmap == null || magnifierCropBitmap.isRecycled()) {
            magnifierCropBitmap = Bitmap.createBitmap(rect.width(), rect.height(), Bitmap.Config.ARGB_8888);
        }
        CPDFBitmapUtils.cropBitmap(magnifierBitmap, magnifierCropBitmap, rect);


        RectF rectF = new RectF(rect);
        float offsetX = magnifierOffsetX + marginLeft;
        float offsetY = magnifierOffsetY + marginTop;
        // Default offsets move the box 150 px up, so with y 300 and size 250 the top lands at 25.
        rectF.offset(offsetX, offsetY);

        float magnifierTop = rectF.top;
        float magnifierLeft = rectF.left;
        float magnifierRight = rectF.right;
        int screenWidth = CPDFScreenUtils.getScreenWidth(getContext());
        // set top offset
        if (magnifierTop < 0) {
            rectF.top = 0;
            rectF.bottom = magnifierSize;
        }

        // set left offset
        if (magnifierLeft < 0) {
            rectF.left = 0;
            rectF.right = magnifierSize;
        }

        // set right offset
        if (magnifierRight > screenWidth) {
            rectF.left = screenWidth - magnifierSize;
            rectF.right = screenWidth;
        }
        if (magnifierView != null) {
            // Update the magnifier view with the cropped bitmap and its new position.
            magnifierView.update(magnifierCropBitmap, rectF);
        }
    }

    public void updateMagnifier(float x, float y) {
        updateMagnifier(x, y, 0, 0);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (keyboardHelper != null && keyboardHelper.dispatchKeyEvent(event)) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While interceptTouches is set (multi-finger gesture), every event goes to this view, not
        // to the page views.
        if (interceptTouches) {
            return true;
        }
        // While any annotation type is focused, children keep the touch so page views can create
        // or edit annotations. Only with no focus does the base class decide whether to intercept
        // for scrolling.
        if (currentFocusedType == Type.UNKNOWN) {
            return super.onInterceptTouchEvent(ev);
        }
        return false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Runs before the children see the event, so the press state is set up before any page
        // view handles the DOWN. onTouchEvent skips its own call while dispatching is set, so each
        // event goes through this bookkeeping once.
        handleTouchBegin(ev);
        // With multiTouch on, a second finger makes onInterceptTouchEvent take the gesture away
        // from the page views. interceptTouches stays set until a pointer goes up, the gesture is
        // cancelled, or clearDrawState runs; a plain ACTION_UP does not reset it here.
        if (ev.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
            if (multiTouch) {
                pointerTracking = true;
                interceptTouches = true;
            } else {
                pointerTracking = false;
                interceptTouches = false;
            }
        } else if (ev.getActionMasked() == MotionEvent.ACTION_POINTER_UP || ev.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            interceptTouches = false;
        }

        // Suppress the manual touch-state logic in onTouchEvent when running inside the dispatch chain.
        dispatching = true;
        // onTouchEvent can run inside super.dispatchTouchEvent while dispatching is true. The
        // finally resets the flag even if dispatch throws; otherwise later direct onTouchEvent
        // calls would skip handleTouchBegin and handleTouchEnd.
        boolean result;
        try {
            result = super.dispatchTouchEvent(ev);
        } finally {
            dispatching = false;
        }
        handleTouchEnd(ev);
        return result;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        // Only when onTouchEvent is called outside dispatchTouchEvent; inside it, handleTouchBegin
        // already ran.
        if (!dispatching) {
            handleTouchBegin(event);
        }
        if (action == MotionEvent.ACTION_DOWN) {
            // With a first or second press pending, handleTouchBegin already dropped focus but
            // kept the text selections. removeAllAnnotFocus would also cancel the selections that
            // this press is about to decide on, so it runs only when no press is pending.
            if (!longPressPending && !secondPressPending) {
                resetLongPressState();
                removeAllAnnotFocus();
            }
            tapPending = true;
        }
        boolean result = super.onTouchEvent(event);
        if (!dispatching) {
            handleTouchEnd(event);
        }
        return result;
    }

    private boolean hasAnySelectionRect() {
        for (int i = 0; i < getChildCount(); i++) {
            CPDFPageView pv = (CPDFPageView) getChildAt(i);
            if (hasSelectionRect(pv.getSelectionHelper())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onScaleBegin(CustomScaleGesture detector) {
        // A pinch counts as movement, so a pending press cannot end as a tap.
        longPressMoved = true;
        SparseArray<IInkDrawCallback> inkCallBack = getInkDrawCallbacks();
        int size = inkCallBack.size();
        if (inkCallBack.size() > 0) {
            for (int i = 0; i < size; i++) {
                IInkDrawCallback callback = inkCallBack.valueAt(i);
            }
        }
        return super.onScaleBegin(detector);
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        // With zoom gestures off, taps are handled here at once. With them on, this returns false
        // and onSingleTapConfirmed handles the tap after the double-tap timeout.
        if (!doubleClickScaleEnabled) {
            if (handleLongPressTap(e)) {
                return true;
            }
            handleSingleTapEnd(e);
            boolean handleConsume = super.onSingleTapUp(e);

            // Set if any page view up to and including the hit one has editing enabled; the loop
            // stops at the hit page, so later pages are not checked.
            boolean pdfEditMode = false;
            for (int i = 0; i < getChildCount(); i++) {
                CPDFPageView pageView = (CPDFPageView) getChildAt(i);
                RectF bounds = new RectF(pageView.getLeft(), pageView.getTop(), pageView.getRight(), pageView.getBottom());
                if (pageView.editEnabled) {
                    pdfEditMode = true;
                }
                if (bounds.contains(e.getX(), e.getY())) {
                    handleConsume = pageView.handleTapUp(e.getX() - pageView.getLeft(), e.getY() - pageView.getTop());
                    break;
                }
            }

            // The document-area tap goes to callbacks only outside edit mode, when no page
            // consumed the tap, and when shouldNotifyTapMainDoc allows it.
            if (!isEditMode() && !pdfEditMode && !handleConsume && shouldNotifyTapMainDoc()) {
                for (IReaderViewCallback callback : callbacks) {
                    callback.onTapMainDocArea();
                }
            }

            // An unconsumed tap in PDF edit mode refreshes the edit controller and redraws every
            // page, so the previous selection disappears.
            if (isEditMode() && !handleConsume && !pdfEditMode) {
                //Canceling the selection event when the line is deselected.
                if (editManager != null) {
                    ((PdfEditController) editManager).refresh();
                }
                for (int i = 0; i < getChildCount(); i++) {
                    CPDFPageView pageView = (CPDFPageView) getChildAt(i);
                    pageView.invalidate();
                }
            }
            return handleConsume;
        }
        return false;
    }

    @Override
    public boolean onDoubleTap(@NonNull MotionEvent motionEvent) {
        if (!doubleClickScaleEnabled) {
            return false;
        }
        // A double tap must not also resolve a pending press as a tap on the selection.
        resetPressStates();

        int[] location = new int[2];
        getLocationOnScreen(location);
        setScaleFocus(motionEvent.getRawX() - location[0], motionEvent.getRawY() - location[1]);
        handleDoubleTapZoom();
        return true;
    }

    @Override
    public boolean onSingleTapConfirmed(@NonNull MotionEvent e) {
        // With zoom gestures off, onSingleTapUp already handled this tap, so it is consumed
        // without further work.
        if (!doubleClickScaleEnabled) {
            return true;
        }
        if (handleLongPressTap(e)) {
            return true;
        }
        handleSingleTapEnd(e);
        boolean handleConsume = super.onSingleTapConfirmed(e);
        boolean pdfEditMode = false;
        for (int i = 0; i < getChildCount(); i++) {
            CPDFPageView pageView = (CPDFPageView) getChildAt(i);
            RectF bounds = new RectF(pageView.getLeft(), pageView.getTop(), pageView.getRight(), pageView.getBottom());
            if (pageView.editEnabled) {
                pdfEditMode = true;
            }
            if (bounds.contains(e.getX(), e.getY())) {
                handleConsume = pageView.handleTapUp(e.getX() - pageView.getLeft(), e.getY() - pageView.getTop());
                break;
            }
        }

        if (!isEditMode() && !pdfEditMode && !handleConsume && shouldNotifyTapMainDoc()) {
            for (IReaderViewCallback callback : callbacks) {
                callback.onTapMainDocArea();
            }
        }

        if (isEditMode() && !handleConsume && !pdfEditMode) {
            //Canceling the selection event when the line is deselected.
            if (editManager != null) {
                ((PdfEditController) editManager).refresh();
            }
            for (int i = 0; i < getChildCount(); i++) {
                CPDFPageView pageView = (CPDFPageView) getChildAt(i);
                pageView.invalidate();
            }
        }
        return handleConsume;
    }

    /**
     * Handles the end of a scale gesture by refreshing the annotations of all pages.
     *
     * @param detector The gesture that provides details about the scale.
     */
    @Override
    public void onScaleEnd(CustomScaleGesture detector) {
        super.onScaleEnd(detector);

        for (int i = 0; i < getChildCount(); i++) {
            CPDFPageView pageView = (CPDFPageView) getChildAt(i);
            pageView.invalidateAnnotation();
            if (isAccessibilityActive()) {
                pageView.notifyAccessibilityNodesChanged();
            }
        }
        if (enableAccessibility && hoverHelper != null) {
            hoverHelper.announceZoom(getScale());
        }
    }

    @Override
    public void onLongPress(MotionEvent e) {
        // A long press ends any pending press, so it cannot also resolve as a tap when the finger
        // lifts.
        resetPressStates();
        super.onLongPress(e);
        int focusPage = -1;
        CPDFEditArea currentEditArea;
        // The focused edit area's page is read before the long press is dispatched, so that page
        // is redrawn afterwards even if the long press moves focus.
        if (getEditManager() != null && ((PdfEditController) getEditManager()).getEditDelegate() != null && (currentEditArea = ((PdfEditController) getEditManager()).getEditDelegate().getCurrentEditArea()) != null) {
            focusPage = currentEditArea.getPageNum();
        }

        for (int i = 0; i < getChildCount(); i++) {
            CPDFPageView pageView = (CPDFPageView) getChildAt(i);
            if (pageView != null) {
                RectF bounds = new RectF(pageView.getLeft(), pageView.getTop(), pageView.getRight(), pageView.getBottom());
                if (bounds.contains(e.getX(), e.getY())) {
                    pageView.handleLongPress(e.getX() - pageView.getLeft(), e.getY() - pageView.getTop());
                    // The long press already acted on this page, so the lifting finger is not
                    // taken as a tap.
                    tapPending = false;
                    break;
                }
            }
        }

        for (int i = 0; i < getChildCount(); i++) {
            CPDFPageView pageView = (CPDFPageView) getChildAt(i);
            if (pageView != null && pageView.getPageNum() == focusPage) {
                pageView.invalidate();
                break;
            }
        }

    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (contextMenuListener != null) {
            contextMenuListener.dismissContextMenu();
        }
        if (editManager != null && editManager.isEnabled()) {
            ((PdfEditController) editManager).onConfigurationChanged(newConfig);
        }
        // Posted, so the popup is rebuilt on a later pass of the UI thread, not in the middle of
        // the configuration change.
        post(postConfigRunnable);
    }

    private Runnable postConfigRunnable = () -> {
        recreateMagnifierPopup();
    };

    /** Dispatch plain hover events to page children (accessibility only). */
    @Override
    public boolean dispatchHoverEvent(MotionEvent event) {
        if (enableAccessibility && hoverHelper != null) {
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_HOVER_ENTER || action == MotionEvent.ACTION_HOVER_MOVE) {
                CPDFPageView pv = hoverHelper.findPageViewAt(event.getX(), event.getY());
                if (pv != null) {
                    // A copy of the event is moved into the page's coordinates and recycled
                    // afterwards; the original event goes on to super unchanged.
                    MotionEvent local = MotionEvent.obtain(event);
                    local.offsetLocation(-pv.getLeft(), -pv.getTop());

                    boolean handled = pv.onAccessibilityTouch(local);
                    local.recycle();
                    if (handled) {
                        return true;
                    }
                    // An unhandled hover still updates the page's accessibility focus before the
                    // default hover handling.
                    pv.notifyAccessibilityFocusChanged();
                }
            }

        }
        return super.dispatchHoverEvent(event);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A re-attached view can use accessibility again after an earlier detach set the shutdown
        // flag.
        accessibilityShuttingDown = false;
        if (keyboardHelper != null) {
            keyboardHelper.setKeyboardNavigationEnabled(accessibilityConfig.isKeyboardNavigationEnabled());
        }
        // Looper.getQueue needs API 23. Older versions post a runnable instead; either way the
        // magnifier window is created once, without blocking the attach.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getContext().getMainLooper().getQueue().addIdleHandler(idleHandler);
        } else {
            post(postIdleRunnable);
        }
        // Registered on every attach and unregistered on detach; the receiver reacts to input
        // method changes.
        screenReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                clearInputConnectionState();
            }
        };

        IntentFilter screenIntentFilter = new IntentFilter();
        screenIntentFilter.addAction(Intent.ACTION_INPUT_METHOD_CHANGED);
        getContext().registerReceiver(screenReceiver, screenIntentFilter);
        // The accessibility controller is created lazily here, because TalkBack may have been
        // enabled while the view was detached.
        if (enableAccessibility && hoverHelper == null) {
            hoverHelper = new ReaderAccessibilityController(this);
        }
        if (enableAccessibility && hoverHelper != null) {
            hoverHelper.register();
        }
        updateChildAccessibility();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Selection, press and accessibility state are released before super detaches the
        // children.
        clearTextSelectionSnapshot();
        resetPressStates();
        releaseAccessibilityForDocumentClose();
        super.onDetachedFromWindow();
        if (undoManager != null) {
            undoManager.clearHistory();
        }
        // Pairs with the registration in onAttachedToWindow.
        if (screenReceiver != null) {
            getContext().unregisterReceiver(screenReceiver);
        }
        // Attributes are stored on detach unless setAutoRestoreAttr(false) was called.
        if (autoRestoreAttr) {
            readerAttribute.onstore();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getContext().getMainLooper().getQueue().removeIdleHandler(idleHandler);
        } else {
            removeCallbacks(postIdleRunnable);
        }
        if (editManager != null) {
            ((PdfEditController) editManager).release();
        }

        if (magnifierBitmap != null && !magnifierBitmap.isRecycled()) {
            magnifierBitmap.recycle();
            magnifierBitmap = null;
        }
    }

    private void updateAccessibilityDelegate() {
        // The delegate is kept only while accessibility is on and not shutting down. Otherwise the
        // view is cleared of its delegate and marked not important for accessibility.
        if (enableAccessibility && !accessibilityShuttingDown) {
            return;
        }
        ViewCompat.setAccessibilityDelegate(this, null);
        ViewCompat.setImportantForAccessibility(this, ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    private void updateChildAccessibility() {
        boolean active = isAccessibilityActive();
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof CPDFPageView) {
                ((CPDFPageView) getChildAt(i)).setAccessibilityEnabled(active);
            }
        }
    }

    /** Ends the PDF edit session if the view is in edit mode and editing is active. */
    private boolean endPdfEditIfActive() {
        // Returns true only if it actually ended an edit session. getEditManager creates the
        // controller if none exists yet.
        if (viewMode != ViewMode.PDFEDIT) {
            return false;
        }
        CPDFEditManager manager = getEditManager();
        if (manager == null) {
            return false;
        }
        if (!manager.isEditMode()) {
            return false;
        }
        manager.endEdit();
        return true;
    }

    /** Removes the focus of all pages and cancels their input; optionally clears the text selections too. */
    private void clearAllFocus(boolean clearTextSelections) {
        for (int i = 0; i < getChildCount(); i++) {
            CPDFPageView pageView = (CPDFPageView) getChildAt(i);
            // Pages with focus locked keep their focus and selections, but pending input is
            // cancelled on every page.
            if (!pageView.focusLocked) {
                pageView.removeAllFocus();
                if (clearTextSelections) {
                    pageView.cancelSelections();
                }
            }
            pageView.cancelInput();
        }
        // The snapshot follows the text selections: it is cleared only together with them.
        if (clearTextSelections) {
            clearTextSelectionSnapshot();
        }
        if (contextMenuListener != null) {
            contextMenuListener.dismissContextMenu();
        }
    }

    private MessageQueue.IdleHandler idleHandler = new MessageQueue.IdleHandler() {
        @Override
        public boolean queueIdle() {
            createMagnifierWindow();
            // false removes the handler after its first run, so the window is created only once
            // per attach.
            return false;
        }
    };

    private Runnable postIdleRunnable = new Runnable() {
        @Override
        public void run() {
            createMagnifierWindow();
        }
    };

    /** Creates the magnifier window instance. */
    private void createMagnifierWindow() {
        magnifierView = new CPDFSelectionMagnifierView(getContext());
        ViewGroup.LayoutParams magniferParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        magnifierView.setLayoutParams(magniferParams);
        if (isAttachedToWindow()) {
            // Sized to the view once attached; before that the screen size is the only size known.
            magnifierPopup = new PopupWindow(magnifierView, getMeasuredWidth(), getMeasuredHeight());
        } else {
            magnifierPopup = new PopupWindow(magnifierView, CPDFScreenUtils.getScreenWidth(getContext()), CPDFScreenUtils.getScreenHeight(getContext()));
        }
        // Not touchable or focusable, so touches and key input keep going to the reader
        // underneath.
        magnifierPopup.setTouchable(false);
        magnifierPopup.setFocusable(false);
    }

    private void recreateMagnifierPopup() {
        // Recycled so the next updateMagnifier allocates it at the new view size.
        if (magnifierBitmap != null && !magnifierBitmap.isRecycled()) {
            magnifierBitmap.recycle();
            magnifierBitmap = null;
        }

        // The popup is rebuilt around the existing magnifier view at full screen size.
        magnifierPopup = new PopupWindow(magnifierView, CPDFScreenUtils.getScreenWidth(getContext()), CPDFScreenUtils.getScreenHeight(getContext()));
        magnifierPopup.setTouchable(false);
        magnifierPopup.setFocusable(false);
    }

    @Override
    public void reloadPages() {
        // Ink operations and undo history are dropped before the pages reload.
        clearInkOperation();
        if (undoManager != null) {
            undoManager.clearHistory();
        }
        super.reloadPages();
    }

    @Override
    public void reloadPages(List<Integer> dirtyPageList) {
        clearInkOperation();
        if (undoManager != null) {
            undoManager.clearHistory();
        }
        super.reloadPages(dirtyPageList);
    }

    /**
     * Records an attribute change of an annotation in the undo history.
     *
     * @param annot   the changed annotation
     * @param pageNum the page of the annotation
     */
    @Override
    public void onAnnotationChanged(CPDFAnnotation annot, int pageNum) {
        // Changes are recorded only after getUndoManager has created the manager, and only while
        // it is enabled.
        if (undoManager == null || !undoManager.isEnable()) {
            return;
        }
        if (annot == null) {
            return;
        }
        CPDFPageView pv = (CPDFPageView) getChild(pageNum);
        if (pv == null) {
            return;
        }
        CPDFBaseAnnotImpl imp = pv.findAnnotImplByPtr(annot.getAnnotPtr());
        // Only annotations whose implementation is found on a currently present page view are
        // recorded; others are dropped.
        if (imp != null) {
            CPDFAnnotationChange annotationChange = new CPDFAnnotationChange(CPDFAnnotationChange.Operation.ATTRIBUTE, pageNum, annot.getAnnotationAttr());
            ((AnnotationUndoManager) undoManager).recordChange(imp, annotationChange);
        }
    }

    @Override
    public void onAnnotationChanged(long annotId, CPDFAnnotationUndoAttr annot, int pageNum) {
        if (undoManager == null || !undoManager.isEnable()) {
            return;
        }
        CPDFPageView pv = (CPDFPageView) getChild(pageNum);
        if (pv == null) {
            return;
        }
        CPDFBaseAnnotImpl imp = pv.findAnnotImplByPtr(annotId);
        if (imp != null) {
            CPDFAnnotationChange annotationChange = new CPDFAnnotationChange(CPDFAnnotationChange.Operation.ATTRIBUTE, pageNum, annot);
            ((AnnotationUndoManager) undoManager).recordChange(imp, annotationChange);
        }
    }

    public boolean refreshSignatureWidget(CPDFSignatureWidget signatureWidget) {
        for (int i = 0; i < getChildCount(); i++) {
            CPDFPageView pv = (CPDFPageView) getChildAt(i);
            // Stops at the first page view that reports a refresh.
            if (pv != null && pv.refreshSignatureWidget(signatureWidget)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Forces the edit-mode search/replace context menu to be shown for the current search result.
     */
    public void showSearchReplaceContextMenu() {
        CPDFEditTextSearchReplace editTextSearchReplace = getEditTextSearchReplace();
        int pageIndex = editTextSearchReplace.getCurrentPageIndex();
        int selection = editTextSearchReplace.getCurrentSelectionIndex();
        boolean select = editTextSearchReplace.isSelectCurrent();
        if (!select) {
            return;
        }

        SparseArray<ArrayList<CPDFEditFindSelection>> currentSearchResult = editTextSearchReplace.getCurrentSearchResult();
        if (currentSearchResult == null) {
            return;
        }
        ArrayList<CPDFEditFindSelection> selections = currentSearchResult.get(pageIndex);
        if (selections == null || selection >= selections.size()) {
            return;
        }
        if (selection < 0 || selection >= selections.size()) {
            return;
        }
        CPDFEditManager editManager = this.getEditManager();
        if (editManager == null) {
            return;
        }
        PdfEditController controller = (PdfEditController) editManager;
        EditPageHelper delegate = controller.getEditDelegate();
        if (delegate == null) {
            return;
        }
        CPDFEditFindSelection editFindSelection = selections.get(selection);
        if (editFindSelection == null) {
            return;
        }
        if (editFindSelection.getTextArea() == null) {
            return;
        }
        List editAreaTextSelections = editFindSelection.getSelections();
        if (editAreaTextSelections == null) {
            return;
        }
        CPDFPageView pv = (CPDFPageView) getChild(pageIndex);
        delegate.setCurrentPageView(pv, true);
        delegate.showSearchReplaceMenu(editAreaTextSelections);
    }

    public boolean isEnableAutoTextInput() {
        return enableAutoTextInput;
    }

    public void setEnableAutoTextInput(boolean enableAutoTextInput) {
        this.enableAutoTextInput = enableAutoTextInput;
    }

    @Override
    public void setAnnotationsVisible(boolean visible) {
        // Focus is dropped so no hidden annotation stays focused.
        super.setAnnotationsVisible(visible);
        removeAllAnnotFocus();
    }

    private CPDFAccessibilityConfig accessibilityConfig = CPDFAccessibilityConfig.defaultConfig();
    private boolean enableAccessibility = false;
    private ReaderKeyboardNavigator keyboardHelper;

    private boolean enableAutoTextInput = true;

    private boolean accessibilityShuttingDown = false;
    private ReaderAccessibilityController hoverHelper;

    public void setKeyboardNavigationEnabled(boolean enabled) {
        setAccessibilityConfig(accessibilityConfig.toBuilder().setKeyboardNavigationEnabled(enabled).build());
    }

    public boolean isKeyboardNavigationEnabled() {
        return accessibilityConfig.isKeyboardNavigationEnabled();
    }

    /** Keyboard scroll step as fraction of viewport. */
    public void setKeyboardScrollStep(float ratio) {
        if (keyboardHelper != null) keyboardHelper.setScrollRatio(ratio);
    }

    public float getKeyboardScrollStep() {
        return keyboardHelper != null ? keyboardHelper.getScrollRatio() : 0f;
    }

    /** Page step count for Page Up/Down. */
    public void setKeyboardPageStep(int pages) {
        if (keyboardHelper != null) keyboardHelper.setPageStep(pages);
    }

    public int getKeyboardPageStep() {
        // Without a keyboard helper the step reads as 1 and setters are ignored.
        return keyboardHelper != null ? keyboardHelper.getPageStep() : 1;
    }

    /** When in DoublePage layout, whether Page Up/Down steps a full spread instead of one page. */
    public void setKeyboardDoublePageNavigationBySpread(boolean bySpread) {
        if (keyboardHelper != null) keyboardHelper.setBySpread(bySpread);
    }

    public boolean isKeyboardDoublePageNavigationBySpread() {
        // Without a keyboard helper this reads as true.
        return keyboardHelper == null || keyboardHelper.isBySpread();
    }

    /** TalkBack / screen reader enhancements. */
    public void setEnableAccessibility(boolean enable) {
        setAccessibilityConfig(accessibilityConfig.toBuilder().setTalkBackEnabled(enable).build());
    }

    /** Apply a structured accessibility configuration. */
    public void setAccessibilityConfig(CPDFAccessibilityConfig config) {
        // null falls back to the default configuration.
        if (config == null) {
            config = CPDFAccessibilityConfig.defaultConfig();
        }
        boolean wasEnabled = enableAccessibility;
        accessibilityConfig = config;
        enableAccessibility = config.isTalkBackEnabled();
        if (keyboardHelper != null) {
            keyboardHelper.setKeyboardNavigationEnabled(config.isKeyboardNavigationEnabled());
        }
        // The controller is created or destroyed only when TalkBack actually flips.
        if (wasEnabled != enableAccessibility) {
            if (enableAccessibility) {
                if (hoverHelper == null) {
                    hoverHelper = new ReaderAccessibilityController(this);
                }
                // If detached, registration is left to onAttachedToWindow.
                if (isAttachedToWindow()) {
                    hoverHelper.register();
                }
            } else {
                if (hoverHelper != null) {
                    hoverHelper.destroy();
                    hoverHelper = null;
                }
            }
        }
        updateAccessibilityDelegate();
        updateChildAccessibility();
    }

    public boolean isEnableAccessibility() {
        return enableAccessibility;
    }

    public boolean isAccessibilityShuttingDown() {
        return accessibilityShuttingDown;
    }

    boolean isAccessibilityActive() {
        // Active with TalkBack or keyboard navigation, but never while shutting down.
        return !accessibilityShuttingDown && (enableAccessibility || accessibilityConfig.isKeyboardNavigationEnabled());
    }

    public CPDFAccessibilityConfig getAccessibilityConfig() {
        return accessibilityConfig;
    }

    /** Detaches all page views from accessibility before the document closes. */
    public void releaseAccessibilityForDocumentClose() {
        // Set first, so the delegate and child updates below see accessibility as inactive.
        accessibilityShuttingDown = true;
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof CPDFPageView) {
                ((CPDFPageView) getChildAt(i)).releasePageResources();
            }
        }
        if (keyboardHelper != null) {
            keyboardHelper.reset();
        }
        if (hoverHelper != null) {
            hoverHelper.destroy();
            hoverHelper = null;
        }
        updateAccessibilityDelegate();
        updateChildAccessibility();
    }

    /**
     * Markup selection helpers never count as text selections.
     */
    private boolean hasSelections(ISelectionHelper selectionHelper) {
        return selectionHelper != null && !isMarkupHelper(selectionHelper) && selectionHelper.getSelections() != null && !selectionHelper.getSelections().isEmpty();
    }

    private boolean hasSelectionRect(ISelectionHelper selectionHelper) {
        // Rect-only state: a CPDFPageSelections that has rects and is either markup or has no text
        // selections. This is what the second-press path acts on.
        return selectionHelper instanceof CPDFPageSelections && (isMarkupHelper(selectionHelper) || !hasSelections(selectionHelper)) && selectionHelper.getSelectionsRect() != null && !selectionHelper.getSelectionsRect().isEmpty();
    }

    private boolean isMarkupHelper(ISelectionHelper selectionHelper) {
        return selectionHelper instanceof CPDFPageSelections && ((CPDFPageSelections) selectionHelper).isMarkupSelection();
    }

    // --- Unified dual-press selection state ---
    private int touchSlop;
    private float pressDownX, pressDownY;
    private boolean longPressPending, longPressMoved, pressOnSelection;
    private float secondDownX, secondDownY;
    private boolean secondPressPending, secondMoved, secondOnSelection;
    private boolean dispatching; // true while inside dispatchTouchEvent's super.dispatchTouchEvent()

    private void handleTouchBegin(MotionEvent event) {
        int action = event.getActionMasked();
        // A DOWN always discards an old second press. It then starts at most one press kind, and
        // only in BROWSE touch mode outside PDFEDIT.
        if (action == MotionEvent.ACTION_DOWN) {
            resetSecondPressState();
            // Order matters: live text selections or a committed snapshot take the first-press
            // path. Only if there are none can rect-only selections (markup, or rects without
            // text) take the second-press path.
            if (touchMode == TouchMode.BROWSE && viewMode != ViewMode.PDFEDIT && hasTextSelectionOrSnapshot()) {
                startLongPress(event);
                // false keeps the text selections; whether they are cleared or get a context menu
                // is decided when the finger lifts.
                clearAllFocus(false);
                tapPending = true;
            } else if (touchMode == TouchMode.BROWSE && viewMode != ViewMode.PDFEDIT && hasAnySelectionRect()) {
                resetLongPressState();
                startSecondPress(event);
                clearAllFocus(false);
                tapPending = true;
            } else {
                resetLongPressState();
            }
        } else if (longPressPending) {
            if (action == MotionEvent.ACTION_MOVE) {
                checkLongPressMove(event);
            } else if (action == MotionEvent.ACTION_POINTER_DOWN) {
                // A second finger means this press can no longer end as a tap.
                longPressMoved = true;
            } else if (action == MotionEvent.ACTION_CANCEL) {
                resetLongPressState();
            }
        }
        if (secondPressPending) {
            if (action == MotionEvent.ACTION_MOVE) {
                checkSecondMove(event);
            } else if (action == MotionEvent.ACTION_POINTER_DOWN) {
                secondMoved = true;
            } else if (action == MotionEvent.ACTION_CANCEL) {
                resetSecondPressState();
            }
        }
    }

    /** Handle post-super_dispatch logic shared by dispatchTouchEvent and onTouchEvent. */
    private void handleTouchEnd(MotionEvent event) {
        // Resolves a pending first press at ACTION_UP. A clean tap on a selection rect shows the
        // context menu, and a clean tap elsewhere clears every selection. A moved press does
        // neither.
        if (event.getActionMasked() == MotionEvent.ACTION_UP && longPressPending) {
            checkLongPressMove(event);
            // With zoom gestures on, the tap is resolved later in onSingleTapConfirmed, after the
            // double-tap timeout. So the pending state survives the UP unless the finger moved.
            if (super.doubleClickScaleEnabled) {
                if (longPressMoved) resetLongPressState();
            } else {
                boolean wasClean = !longPressMoved;
                boolean wasOnSelection = pressOnSelection;
                resetLongPressState();
                if (wasClean) {
                    if (wasOnSelection) {
                        // Uses the UP coordinates; handleLongPressTap uses the DOWN coordinates
                        // instead.
                        showContextMenuAtPoint(event.getX(), event.getY());
                    } else {
                        clearAllSelections();
                    }
                }
            }
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP && secondPressPending) {
            checkSecondMove(event);
            if (super.doubleClickScaleEnabled) {
                if (secondMoved) resetSecondPressState();
            } else {
                // A clean tap outside the rect-only selections clears them. A tap on one of the
                // rects, or a moved press, keeps them.
                boolean ok = !secondMoved && !secondOnSelection;
                resetSecondPressState();
                if (ok) {
                    clearAllSelections();
                }
            }
        }
    }

    // ===== First-press (long press) =====

    private void startLongPress(MotionEvent event) {
        longPressPending = true;
        longPressMoved = false;
        pressDownX = event.getX();
        pressDownY = event.getY();
        pressOnSelection = hitLongPressSelection(pressDownX, pressDownY);
    }

    private void checkLongPressMove(MotionEvent event) {
        float dx = event.getX() - pressDownX;
        float dy = event.getY() - pressDownY;
        // Compares squared distances, which avoids a square root. Example: touchSlop 8 gives a
        // limit of 64; a move of (6, 6) is 72, so it counts as moved.
        if (dx * dx + dy * dy > touchSlop * touchSlop) {
            longPressMoved = true;
        }
    }

    private void resetLongPressState() {
        longPressPending = false;
        longPressMoved = false;
        pressOnSelection = false;
    }

    // ===== Second-press (single tap) =====

    private void startSecondPress(MotionEvent event) {
        secondPressPending = true;
        secondMoved = false;
        secondDownX = event.getX();
        secondDownY = event.getY();
        secondOnSelection = hitSecondPressSelection(secondDownX, secondDownY);
    }

    private void checkSecondMove(MotionEvent event) {
        float dx = event.getX() - secondDownX;
        float dy = event.getY() - secondDownY;
        if (dx * dx + dy * dy > touchSlop * touchSlop) {
            secondMoved = true;
        }
    }

    private void resetSecondPressState() {
        secondPressPending = false;
        secondMoved = false;
        secondOnSelection = false;
    }

    // ===== Shared helpers =====

    private void resetPressStates() {
        resetLongPressState();
        resetSecondPressState();
    }

    /** Hit-test for first press: checks the rects of pages with text selections. */
    private boolean hitLongPressSelection(float x, float y) {
        // Only pages with text selections are tested; x and y are moved into each page's
        // coordinates first.
        for (int i = 0; i < getChildCount(); i++) {
            CPDFPageView pv = (CPDFPageView) getChildAt(i);
            ISelectionHelper sh = pv.getSelectionHelper();
            if (!hasSelections(sh)) continue;
            if (sh.getSelectionsRect() == null) continue;
            float lx = x - pv.getLeft();
            float ly = y - pv.getTop();
            for (RectF r : sh.getSelectionsRect()) {
                if (r != null && r.contains(lx, ly)) return true;
            }
        }
        return false;
    }

    /** Hit-test for second press: checks the selection rects of pages without text selections. */
    private boolean hitSecondPressSelection(float x, float y) {
        for (int i = 0; i < getChildCount(); i++) {
            CPDFPageView pv = (CPDFPageView) getChildAt(i);
            ISelectionHelper sh = pv.getSelectionHelper();
            if (!hasSelectionRect(sh)) continue;
            float lx = x - pv.getLeft();
            float ly = y - pv.getTop();
            for (RectF r : sh.getSelectionsRect()) {
                if (r != null && r.contains(lx, ly)) return true;
            }
        }
        return false;
    }

    /** Show the pre-built selection context menu at the given coordinates. */
    private void showContextMenuAtPoint(float x, float y) {
        // The menu opens for the first page whose selection rect contains the point; none means no
        // menu.
        for (int i = 0; i < getChildCount(); i++) {
            CPDFPageView pv = (CPDFPageView) getChildAt(i);
            ISelectionHelper sh = pv.getSelectionHelper();
            if (!(sh instanceof com.bririzo.ui.widget.selection.CPDFPageSelections)) continue;
            if (!hasSelections(sh)) continue;
            float lx = x - pv.getLeft();
            float ly = y - pv.getTop();
            for (RectF r : sh.getSelectionsRect()) {
                if (r != null && r.contains(lx, ly)) {
                    ((com.bririzo.ui.widget.selection.CPDFPageSelections) sh)
                            .showContextMenuForCurrentSelection();
                    return;
                }
            }
        }
    }

    /** Process long-press tap logic. Returns true if the selection context menu was shown. */
    private boolean handleLongPressTap(MotionEvent event) {
        // The menu is anchored at the DOWN point. A clean tap off the selection clears everything
        // and still returns false, so normal tap handling goes on.
        if (!longPressPending) return false;
        checkLongPressMove(event);
        boolean wasClean = !longPressMoved;
        boolean wasOnSelection = pressOnSelection;
        float evX = pressDownX;
        float evY = pressDownY;
        resetLongPressState();
        if (wasClean) {
            if (wasOnSelection) {
                showContextMenuAtPoint(evX, evY);
                return true;
            } else {
                clearAllSelections();
            }
        }
        return false;
    }

    /** Process second-press (single-tap) logic. Called before the super tap handling. */
    private void handleSingleTapEnd(MotionEvent event) {
        // Runs before the base tap handling, so selections are already cleared when pages see the
        // tap.
        if (!secondPressPending) return;
        checkSecondMove(event);
        boolean ok = !secondMoved && !secondOnSelection;
        resetSecondPressState();
        if (ok) {
            clearAllSelections();
        }
    }

    /** Zoom gesture for double-tap when doubleClickScaleEnabled is true. */
    private void handleDoubleTapZoom() {
        float scale = getScale();
        float scaleMax = getDoubleClickScale();
        float calcScale;
        // Any zoom away from 1 (beyond 0.01) resets to 1. At 1 it zooms in, capped at getScaleMax.
        // Example: double-click scale 2.5 with max 3 gives 2.5; with max 2 it gives 2.
        if (Math.abs(scale - 1.0f) > 0.01f) {
            calcScale = 1.0f;
            doubleClickScaleState = DoubleClickScaleState.UNKNOWN;
        } else {
            calcScale = Math.min(getScaleMax(), scale * scaleMax);
            doubleClickScaleState = DoubleClickScaleState.ZOOMED_IN;
        }
        setScaleWithAnimation(calcScale);
    }

    private boolean shouldNotifyTapMainDoc() {
        // Outside ANNOT view mode taps always notify. Inside it they are suppressed while erasing
        // ink or while one of the listed types is focused.
        if (viewMode != ViewMode.ANNOT) {
            return true;
        }
        if (touchMode == CPDFReaderView.TouchMode.ERASE_INK) {
            return false;
        }
        if (inkDrawHelper != null && inkDrawHelper.mode == IInkDrawCallback.Mode.ERASE) {
            return false;
        }
        // Do not notify while one of these annotation types is focused.
        return !EnumSet.of(
                Type.TEXT,
                Type.INK,
                Type.CIRCLE,
                Type.SQUARE,
                Type.LINE,
                Type.FREETEXT,
                Type.LINK,
                Type.SOUND).contains(currentFocusedType);
    }

    public enum CheckFocusType {
        NONE,
        FORM_FILL,
        FORM_EDIT,
        ANNOTATION_EDIT
    }
}
