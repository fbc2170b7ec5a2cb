package com.bririzo.ui.reader;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.MessageQueue;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import com.bririzo.core.annotation.CPDFAnnotation;
import com.bririzo.core.annotation.CPDFHighlightAnnotation;
import com.bririzo.core.annotation.CPDFRedactAnnotation;
import com.bririzo.core.annotation.CPDFSquigglyAnnotation;
import com.bririzo.core.annotation.CPDFStrikeoutAnnotation;
import com.bririzo.core.annotation.CPDFUnderlineAnnotation;
import com.bririzo.core.document.CPDFDocument;
import com.bririzo.core.edit.CPDFEditConfig;
import com.bririzo.core.edit.CPDFEditManager;
import com.bririzo.core.edit.CPDFEditPage;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.core.page.CPDFTextPage;
import com.bririzo.core.page.CPDFTextSelection;
import com.bririzo.ui.attribute.CPDFAnnotAttribute;
import com.bririzo.ui.attribute.CPDFReaderAttribute;
import com.bririzo.ui.proxy.CPDFBaseAnnotImpl;
import com.bririzo.ui.proxy.attach.IAnnotAttachHelper;
import com.bririzo.ui.reader.accessibility.AccessibilitySemanticNode;
import com.bririzo.ui.utils.CPDFTextUtils;
import com.bririzo.ui.utils.CPDFWorker;
import com.bririzo.ui.widget.CPDFEditText;
import com.bririzo.ui.widget.selection.CPDFEditPageSelections;
import com.bririzo.ui.widget.selection.CPDFPageSelections;
import com.bririzo.ui.widget.selection.IEditSelectionHelper;
import com.bririzo.ui.widget.selection.ISelectionHelper;
import com.bririzo.ui.widget.selection.TextSelectionQuadPoints;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

// Page view of the reader: handles text selections, annotations made from them, content editing
// and keyboard accessibility focus of one page.
public class CPDFPageView extends PageView implements CPDFEditPage.EditUndoRedoCallback {

    public void operateSelections(SelectFuncType selectFuncType) {
        CPDFReaderView readerView = getReaderView();
        if (readerView == null) {
            return;
        }
        CPDFDocument pdfDocument = readerView.getPDFDocument();
        if (pdfDocument == null) {
            return;
        }
        CPDFPage pdfPage = pdfDocument.pageAtIndex(getPageNum());
        if (pdfPage == null) {
            return;
        }
        CPDFTextPage textPage = pdfPage.getTextPage();
        if (textPage == null || !textPage.isValid()) {
            return;
        }
        CPDFReaderAttribute readerAttribute = readerView.getReaderAttribute();
        if (readerAttribute == null) {
            return;
        }
        CPDFAnnotAttribute annotAttribute = readerAttribute.getAnnotAttribute();
        if (annotAttribute == null) {
            return;
        }
        ISelectionHelper selectionHelper = getSelectionHelper();
        if (selectionHelper == null) {
            return;
        }
        List<CPDFTextSelection> selections = selectionHelper.getSelections();
        if (selections == null || selections.size() <= 0) {
            return;
        }
        // An empty unzoomed page size stops here, before any coordinate conversion uses its width
        // and height.
        RectF pdfSize = readerView.getPageNoZoomSize(getPageNum());
        if (pdfSize.isEmpty()) {
            return;
        }

        int selectSize = selections.size();
        RectF rectPage = new RectF();
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < selectSize; i++) {
            CPDFTextSelection textSelection = selections.get(i);
            if (textSelection == null) {
                continue;
            }
            RectF textRect = textSelection.getQuadBounds();
            // The bounds are merged in view space and converted back to page space once, at 113.
            RectF viewRect = pdfPage.convertRectFromPage(readerView.isCropMode(),
                    pdfSize.width(), pdfSize.height(), textRect);
            // The first converted rectangle seeds the box, and later ones widen it. The resulting
            // rectangle covers every selected line.
            if (rectPage.isEmpty()) {
                rectPage.set(viewRect);
            } else {
                rectPage.union(viewRect);
            }
            // Text from separate selections is joined with no separator.
            String selectText = textPage.getText(textSelection.getTextRange());
            if (!TextUtils.isEmpty(selectText)) {
                text.append(selectText);
            }
        }

        RectF annotRect = pdfPage.convertRectToPage(readerView.isCropMode(),
                pdfSize.width(), pdfSize.height(), rectPage);
        // One set of quad points covers all selections, so a single annotation marks the whole
        // selection.
        PointF[] quadPoints = TextSelectionQuadPoints.collect(selections);

        if (selectFuncType == SelectFuncType.HIGHLIGHT) {
            CPDFHighlightAnnotation annotHigh = (CPDFHighlightAnnotation) pdfPage.addAnnot(
                    CPDFAnnotation.Type.HIGHLIGHT);
            // If the annotation cannot be created, the method returns and the selection stays, so
            // the user can try again.
            if (annotHigh == null || !annotHigh.isValid()) {
                return;
            }
            annotHigh.setColor(annotAttribute.getHighlightAttr().getColor());
            annotHigh.setAlpha(annotAttribute.getHighlightAttr().getAlpha());
            annotHigh.setMarkedText(text.toString());
            annotHigh.setRect(annotRect);
            annotHigh.setQuadPoints(quadPoints);
            // The appearance is rebuilt after rect and quad points are set, and before the
            // annotation is handed to the view.
            annotHigh.updateAp();
            addAnnotation(annotHigh, false);
            // Selections are cancelled only after the annotation has been added.
            selectionHelper.cancelSelections();
        } else if (selectFuncType == SelectFuncType.UNDERLINE) {
            CPDFUnderlineAnnotation annotUnder = (CPDFUnderlineAnnotation) pdfPage.addAnnot(
                    CPDFAnnotation.Type.UNDERLINE);
            if (annotUnder == null || !annotUnder.isValid()) {
                return;
            }
            annotUnder.setColor(annotAttribute.getUnderlineAttr().getColor());
            annotUnder.setAlpha(annotAttribute.getUnderlineAttr().getAlpha());
            annotUnder.setMarkedText(text.toString());
            annotUnder.setRect(annotRect);
            annotUnder.setQuadPoints(quadPoints);
            annotUnder.updateAp();
            addAnnotation(annotUnder, false);
            selectionHelper.cancelSelections();
        } else if (selectFuncType == SelectFuncType.STRIKEOUT) {
            CPDFStrikeoutAnnotation annotStrike = (CPDFStrikeoutAnnotation) pdfPage.addAnnot(
                    CPDFAnnotation.Type.STRIKEOUT);
            if (annotStrike == null || !annotStrike.isValid()) {
                return;
            }
            annotStrike.setColor(annotAttribute.getStrikeoutAttr().getColor());
            annotStrike.setAlpha(annotAttribute.getStrikeoutAttr().getAlpha());
            annotStrike.setMarkedText(text.toString());
            annotStrike.setRect(annotRect);
            annotStrike.setQuadPoints(quadPoints);
            annotStrike.updateAp();
            addAnnotation(annotStrike, false);
            selectionHelper.cancelSelections();
        } else if (selectFuncType == SelectFuncType.SQUIGGLY) {
            CPDFSquigglyAnnotation annotSquiggly = (CPDFSquigglyAnnotation) pdfPage.addAnnot(
                    CPDFAnnotation.Type.SQUIGGLY);
            if (annotSquiggly == null || !annotSquiggly.isValid()) {
                return;
            }
            annotSquiggly.setColor(annotAttribute.getSquigglyAttr().getColor());
            annotSquiggly.setAlpha(annotAttribute.getSquigglyAttr().getAlpha());
            annotSquiggly.setMarkedText(text.toString());
            annotSquiggly.setRect(annotRect);
            annotSquiggly.setQuadPoints(quadPoints);
            annotSquiggly.updateAp();
            addAnnotation(annotSquiggly, false);
            selectionHelper.cancelSelections();
        } else if (selectFuncType == SelectFuncType.REDACTION) {
            CPDFRedactAnnotation annotRedact =
                    (CPDFRedactAnnotation) pdfPage.addAnnot(CPDFAnnotation.Type.REDACT);
            if (annotRedact == null || !annotRedact.isValid()) {
                return;
            }
            // Redaction takes fill, text and outline settings instead of color and alpha, and
            // stores no marked text.
            annotRedact.setFillColor(annotAttribute.getRedactionAttr().getFillColor());
            annotRedact.setTextDa(annotAttribute.getRedactionAttr().getTextAttribute());
            annotRedact.setOutlineColor(annotAttribute.getRedactionAttr().getOutlineColor());
            annotRedact.setRect(annotRect);
            annotRedact.setQuadPoints(quadPoints);
            annotRedact.updateAp();
            addAnnotation(annotRedact, false);
            selectionHelper.cancelSelections();
            // The page is laid out again after a redaction is added.
            requestLayout();
        } else if (selectFuncType == SelectFuncType.EDIT_TEXT_IMAGE) {
            // The edit modes leave the selection in place. Like every branch, they run only with a
            // non-empty selection on a valid text page.
            readerView.getEditManager().beginEdit(3);
        } else if (selectFuncType == SelectFuncType.EDIT_TEXT) {
            readerView.getEditManager().beginEdit(1);
        } else if (selectFuncType == SelectFuncType.EDIT_IMAGE) {
            readerView.getEditManager().beginEdit(2);
        } else if (selectFuncType == SelectFuncType.COPY) {
            // Nothing is copied when the selection yields no text, but the selection is still
            // cancelled.
            if (!TextUtils.isEmpty(text.toString())) {
                CPDFTextUtils.setClipData(getContext(), "BririZo", text.toString());
            }
            selectionHelper.cancelSelections();
        }
    }

    @Override
    protected void onReset() {
        super.onReset();
        CPDFReaderView readerView = getReaderView();
        // A page reset while the reader's accessibility is active gets its accessibility helper
        // back.
        if (readerView != null && readerView.isAccessibilityActive()) {
            setAccessibilityEnabled(true);
        }
        IAnnotAttachHelper loadAnnotAttachHelper =
                (IAnnotAttachHelper) ((CPDFReaderView) parentView).getInkDrawCallbackForPage(pageNum);
        // Without a helper from the reader, the previous annotAttachHelper is kept.
        if (loadAnnotAttachHelper != null) {
            annotAttachHelper = loadAnnotAttachHelper;
            if (parentView != null) {
                annotAttachHelper.onInit((CPDFReaderView) parentView, this);
            }
        }
        // Looper.getQueue() exists only from API 23. Older devices post the same setup steps as a
        // plain runnable, without the worker page load.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getContext().getMainLooper().getQueue().addIdleHandler(idleHandler);
        } else {
            post(refreshTask);
        }
    }

    @Override
    protected void releaseDocument() {
        super.releaseDocument();
        if (accessibilityHelper != null) {
            accessibilityHelper.deactivate();
        }
        annotAttachHelper = null;
        if (parentView != null) {
            // Pending edit work and queued jobs are dropped before the selection helpers are
            // detached and the annotations released.
            cancelPendingEdit();
            parentView.worker.clear(annotJob);
            annotJob = null;
            parentView.worker.clear(editJob2);
            editJob2 = null;
        }
        // Mirrors the registration in onReset, so a released page does no setup on the next idle.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getContext().getMainLooper().getQueue().removeIdleHandler(idleHandler);
        } else {
            removeCallbacks(refreshTask);
        }
        if (selectionHelper != null && selectionHelper.isAttached()) {
            selectionHelper.onDetach();
        }
        if (editSelectionHelper != null && editSelectionHelper.isAttached()) {
            editSelectionHelper.onDetach();
        }
        if (annotImpls != null) {
            for (CPDFBaseAnnotImpl annotImpl : (CopyOnWriteArrayList<CPDFBaseAnnotImpl>) annotImpls) {
                if (annotImpl != null) {
                    annotImpl.release();
                }
            }
        }
        if (editAreas != null) {
            editAreas.clear();
        }
        // After release the page counts as not attached until it is set up again.
        attachedFlag.set(false);
    }

    /**
     * Static, so the throttle and the pending counter are shared by every page view, not kept per
     * page. A refresh on one page delays refreshes on all the others.
     */
    private static volatile long lastUpdateTime = 0;
    private static volatile int pendingRefresh = 0;

    // Returns whether more than delayMilli passed since the last update; with updateTimeFlag set
    // it also starts a new interval.
    private boolean isUpdateDue(long delayMilli, boolean updateTimeFlag) {
        long currTime = System.currentTimeMillis();
        if (currTime - lastUpdateTime > delayMilli) {
            if (updateTimeFlag) {
                lastUpdateTime = System.currentTimeMillis();
                pendingRefresh = 0;
            }
            return true;
        }
        return false;
    }

    private void initPaints() {
        dashPaint.setAntiAlias(true);
        dashPaint.setStyle(Paint.Style.FILL);
        // ARGB colors: the selection fill is at alpha 0x33, about 20 percent opaque, and the focus
        // stroke at 0xCC, about 80 percent.
        dashPaint.setColor(0x333D8BFF);
        focusStrokePaint.setAntiAlias(true);
        focusStrokePaint.setStyle(Paint.Style.STROKE);
        focusStrokePaint.setStrokeWidth(2f);
        focusStrokePaint.setColor(0xCC1A73E8);
    }

    // Creates the hidden edit text once and keeps it attached to this page.
    private void ensureEditTextAttached() {
        // The edit text is created once and kept hidden. It is re-added whenever it has been
        // detached from the window.
        if (editText == null) {
            inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            editText = new CPDFEditText(getContext());
            editText.setVisibility(View.GONE);
        }
        if (!editText.isAttachedToWindow()) {
            if (editText.getParent() != null) {
                removeView(editText);
            }
            addView(editText);
        }
    }

    private void ensurePageSelections() {
        // Attaching happens in finally, so the helper is attached even when handing it the
        // document throws.
        try {
            if (selectionHelper == null) {
                selectionHelper = new CPDFPageSelections(getContext(), this);
            }
            ((CPDFPageSelections) selectionHelper).setPDFDocument(pdfDocument);
        } finally {
            if (!selectionHelper.isAttached()) {
                selectionHelper.onAttach();
            }
        }
    }

    private void ensureEditPageSelections() {
        if (parentView == null) {
            return;
        }
        CPDFReaderView readerView = (CPDFReaderView) parentView;
        // A disabled reader skips the whole setup, including attaching the edit selection helper.
        if (!readerView.isEnabled())return;
        try {
            if (editSelectionHelper == null) {
                editSelectionHelper = new CPDFEditPageSelections(getContext(), this);
            }
            ((CPDFEditPageSelections) editSelectionHelper).setPDFDocument(pdfDocument);
            CPDFEditManager editManager = readerView.getEditManager();
            if (editManager == null) {
                // Returning here still attaches the helper through finally, but the edit areas
                // below are not handed over.
                return;
            }
            CPDFEditConfig.Builder builder = editManager.getEditConfigBuilder();
            if (builder != null) {
                CPDFEditConfig editConfig = builder.build();
                if (editConfig != null) {
                    setSelectDrawableRes(editConfig.getSelectLeftDrawableRes(), editConfig.getSelectRightDrawableRes());
                }
            }
        } finally {
            if (!editSelectionHelper.isAttached()) {
                editSelectionHelper.onAttach();
            }
        }
        ((CPDFEditPageSelections) editSelectionHelper).setEditArea(editAreas);
    }

    // Makes sure the cached page is valid and is the one at pageNum.
    private boolean ensurePageLoaded() {
        boolean pageLoaded = true;
        // Reloads when the cached page is missing, no longer valid, or belongs to another index,
        // as after the view is reused for a new page number.
        if (pdfPage == null || (pdfPage != null && (!pdfPage.isValid() || pdfPage.getPageNum() != pageNum))) {
            if (pdfDocument == null || !pdfDocument.isValid()) {
                pdfPage = null;
                pageLoaded = false;
            } else {
                pdfPage = pdfDocument.pageAtIndex(pageNum);
                if (pdfPage == null || !pdfPage.isValid()) {
                    pdfPage = null;
                    pageLoaded = false;
                }
            }
        }
        return pageLoaded;
    }

    /**
     * Actions that operateSelections applies to the current text selection.
     */
    public enum SelectFuncType {
        HIGHLIGHT,
        STRIKEOUT,
        UNDERLINE,
        SQUIGGLY,
        REDACTION,
        COPY,
        EDIT_TEXT_IMAGE,
        EDIT_TEXT,
        EDIT_IMAGE;
    }

    public enum EditTextAreaFuncType {
        EDIT,
        DELETE,
        COPY,
        COPY_TEXT,
        COPY_WITHOUT_STYLE,
        CUT
    }

    public CPDFPageView(Context context) {
        super(context);
        initPaints();
    }

    public CPDFPageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    // Edit areas of the page, handed to the edit selection helper.
    private volatile CopyOnWriteArrayList editAreas;
    // Annotation implementations of the page.
    private volatile CopyOnWriteArrayList annotImpls;
    private CPDFBaseAnnotImpl currentAnnotImpl;
    private volatile int editState = 0;
    // Manages text selection in the view.
    private ISelectionHelper selectionHelper;
    // Manages text editing selection in the view.
    private IEditSelectionHelper editSelectionHelper;

    // Helper for attaching annotations to the view.
    private IAnnotAttachHelper annotAttachHelper;
    private RectF scratchRect = new RectF();
    private RectF tempRect2 = new RectF();
    private PointF downPoint = null;
    private CPDFWorker.Job annotJob;
    private CPDFWorker.Job editJob2;
    private AtomicBoolean attachedFlag = new AtomicBoolean(false);
    boolean isScreenShotMoved;
    boolean fingerInkMode;
    boolean fingerUp;

    /**
     * msg.obj must hold a boxed page number. A null obj is ignored, and any other type makes the
     * cast throw. Updates less than 10 ms apart are not run. They are rescheduled only while
     * pendingRefresh is non-zero, and otherwise dropped.
     */
    private Handler messageHandler = new Handler(Looper.getMainLooper(), msg -> {
        if (msg.obj == null) return false;
        int pageNum = (int) msg.obj;
        if (isUpdateDue(10, true)) {
            refreshChildEditPage(pageNum);
        } else {
            if (pendingRefresh != 0) {
                scheduleRefresh(pageNum, true);
            }
        }
        return false;
    });

    /**
     * Returning false removes this handler from the queue after one run, so each onReset sets
     * things up once when the main thread goes idle.
     */
    private MessageQueue.IdleHandler idleHandler = () -> {
        ensurePageSelections();
        ensureEditPageSelections();
        ensureEditTextAttached();
        if (parentView != null) {
            // Any earlier page-load job is cleared before a new one is queued, so at most one such
            // job per page waits on the worker.
            parentView.worker.clear(editJob2);
            editJob2 = null;
            editJob2 = new CPDFWorker.Job() {
                @Override
                public void run() {
                    // Runs on the worker, not the main thread. A false result leaves pdfPage null.
                    ensurePageLoaded();
                }
            };
            parentView.worker.enqueue(editJob2);
        }
        return false;
    };

    private Runnable refreshTask = () -> {
        ensurePageSelections();
        ensureEditPageSelections();
        ensureEditTextAttached();
    };

    private final int viewWidth = 20;
    private final int viewHeight = 50;
    private final long refreshDelay = 0xAL;

    private boolean isDrawing = false;
    protected RectF screenShotRect = new RectF();
    protected RectF dragCurrentRect = new RectF();
    protected RectF clipDrawRect = new RectF();
    protected PointF dragStartPoint = new PointF();
    protected PointF dragCurrentPoint = new PointF();
    protected Paint borderPaint = new Paint();
    protected Paint fillPaint = new Paint();
    protected Paint handlePaint = new Paint();
    protected Paint highlightPaint = new Paint();

    final int pageIndex = 100;

    int dragMode = 0;

    float downX = -1000f;
    float downY = -1000f;

    float handleRadius = 50f;

    private boolean annotsDirty = false;

    private int areaCount = 0;

    private Paint displayPageRectBorderPaint = new Paint();
    private Paint displayPageRectFillPaint = new Paint();

    private final Paint dashPaint = new Paint();
    private final Paint focusStrokePaint = new Paint();
    private Rect focusRect;
    private CharSequence accessibilityAnnouncement;
    private String accessibilityNodeId;
    private int lastCursorX = -1;
    private int lastCursorY = -1;

    private CPDFEditText editText;
    private TextWatcher textWatcher;
    private InputMethodManager inputMethodManager;
    private PageAccessibilityManager accessibilityHelper;

    public void beginEdit(int type) {
        annotsDirty = true;
        // A tap saved in downPoint is replayed once the init job runs: the edit area under it is
        // hit-tested and opened for editing. The point is then consumed.
        enqueueInitJob(true, () -> {
            if (downPoint != null) {
                handleTapUp(downPoint.x, downPoint.y);
                operateEditTextArea(EditTextAreaFuncType.EDIT);
                downPoint = null;
            }
            invalidate();
        });
    }

    public void changeEditType() {
        enqueueRefreshJob((Runnable) () -> invalidate());
    }

    public void endEdit() {
        // The saved tap is dropped so that a later beginEdit does not replay it.
        downPoint = null;
        attachedFlag.set(false);
        if (editAreas != null) {
            editAreas.clear();
        }
        invalidate();
    }

    void notifyAccessibilityNodesChanged() {
        CPDFReaderView readerView = getReaderView();
        if (readerView != null
                && readerView.isAccessibilityActive()
                && accessibilityHelper != null) {
            accessibilityHelper.refreshAccessibility();
        }
    }

    List<PageAccessibilityProvider.NodeSnapshot> getKeyboardTextFocusItems() {
        if (accessibilityHelper == null) {
            return Collections.emptyList();
        }
        return accessibilityHelper.getProviderNodes();
    }

    List<AccessibilitySemanticNode> getKeyboardAccessibilityNodes() {
        if (accessibilityHelper == null) {
            return Collections.emptyList();
        }
        return accessibilityHelper.getVisibleNodes();
    }

    /**
     * Returns the page's visible accessibility nodes.
     */
    public List<AccessibilitySemanticNode> getVisibleAccessibilityNodes() {
        if (accessibilityHelper == null) {
            return Collections.emptyList();
        }
        return accessibilityHelper.getCoordinatorVisibleNodes();
    }

    void setKeyboardAccessibilityFocus(AccessibilitySemanticNode node) {
        if (node == null) {
            clearKeyboardFocus();
            return;
        }
        Rect semanticFocusRect = new Rect();
        // roundOut grows the float bounds to the enclosing integer rectangle. For example, 10.2,
        // 5.7, 20.1, 30.0 becomes 10, 5, 21, 30.
        node.getBoundsInPageView().roundOut(semanticFocusRect);
        focusRect = semanticFocusRect;
        accessibilityAnnouncement = buildNodeAnnouncement(node);
        accessibilityNodeId = node.getNodeId();
        applyKeyboardFocus();
        invalidate();
        if (!TextUtils.isEmpty(accessibilityAnnouncement)) {
            // Speech already in progress is interrupted so the new focus target is announced right
            // away.
            interruptAccessibility();
            announceForAccessibility(accessibilityAnnouncement);
        }
    }

    void setKeyboardTextFocus(PageAccessibilityProvider.NodeSnapshot item) {
        // Items without bounds clear the focus instead of drawing an empty frame.
        if (item == null || item.bounds == null) {
            clearKeyboardFocus();
            return;
        }
        focusRect = new Rect(item.bounds);
        accessibilityAnnouncement = item.text;
        accessibilityNodeId = item.semanticNodeId;
        applyKeyboardFocus();
        invalidate();
        if (!TextUtils.isEmpty(accessibilityAnnouncement)) {
            interruptAccessibility();
            announceForAccessibility(accessibilityAnnouncement);
        }
    }

    void clearKeyboardFocus() {
        // Nothing is focused or pending announcement, so the redraw is skipped.
        if (focusRect == null && TextUtils.isEmpty(accessibilityAnnouncement)) {
            return;
        }
        focusRect = null;
        accessibilityAnnouncement = null;
        accessibilityNodeId = null;
        // Resetting the cursor to -1 marks that no cursor position is known.
        lastCursorX = -1;
        lastCursorY = -1;
        invalidate();
    }

    void notifyAccessibilityFocusChanged() {
        CPDFReaderView readerView = getReaderView();
        if (readerView != null
                && readerView.isEnableAccessibility()
                && accessibilityHelper != null) {
            accessibilityHelper.requestAccessibilityFocus();
        }
    }

    boolean onAccessibilityTouch(MotionEvent event) {
        CPDFReaderView readerView = getReaderView();
        return readerView != null
                && readerView.isEnableAccessibility()
                && accessibilityHelper != null
                && accessibilityHelper.handleTouchEvent(event);
    }

    void setAccessibilityEnabled(boolean enabled) {
        if (enabled) {
            // An existing helper is reused and only has its state updated.
            if (accessibilityHelper == null) {
                accessibilityHelper = new PageAccessibilityManager(this);
            } else {
                accessibilityHelper.updateAccessibilityState();
            }
            // A helper is activated only while the view is attached to a window. A detached page
            // gets the helper but stays inactive.
            if (isAttachedToWindow()) {
                accessibilityHelper.activate();
            }
        } else if (accessibilityHelper != null) {
            // Disabling destroys the helper, so enabling again builds a new one.
            accessibilityHelper.destroy();
            accessibilityHelper = null;
        }
    }
}
