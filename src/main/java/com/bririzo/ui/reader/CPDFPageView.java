/*
 * Renders one PDF page in the reader and layers the interactive parts on top of it: annotation
 * proxies, content-edit areas, text selection, a screenshot rectangle, search highlights, a
 * bookmark badge and a keyboard accessibility focus box. Background jobs on the reader's worker
 * feed it. One job builds the annotation proxy list and publishes it on the UI thread under a
 * generation counter. Another loads the edit page and sets attachedFlag, which switches drawing
 * and touch routing between plain selection and edit mode. Touches go through onTouchEvent to the
 * screenshot logic, the focused annotation, the selection or edit helper and then the annotation
 * attach helper, with shared fields on the reader tracking fingers across page views. Public
 * operate and paste methods end by reloading the edit areas, invalidating and posting the base
 * class's refresh task, and native edit-page update callbacks are throttled through a timestamp
 * shared by all page views.
 */
package com.bririzo.ui.reader;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Layout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import androidx.annotation.IntRange;
import com.bririzo.core.annotation.CPDFAnnotation;
import com.bririzo.core.annotation.CPDFAnnotation.Type;
import com.bririzo.core.annotation.CPDFAnnotationUndoAttr;
import com.bririzo.core.annotation.CPDFFreetextAnnotation;
import com.bririzo.core.annotation.CPDFHighlightAnnotation;
import com.bririzo.core.annotation.CPDFRedactAnnotation;
import com.bririzo.core.annotation.CPDFSquigglyAnnotation;
import com.bririzo.core.annotation.CPDFStrikeoutAnnotation;
import com.bririzo.core.annotation.CPDFTextAlignment;
import com.bririzo.core.annotation.CPDFTextAttribute;
import com.bririzo.core.annotation.CPDFUnderlineAnnotation;
import com.bririzo.core.annotation.form.CPDFRadiobuttonWidget;
import com.bririzo.core.annotation.form.CPDFSignatureWidget;
import com.bririzo.core.annotation.form.CPDFTextWidget;
import com.bririzo.core.annotation.form.CPDFWidget;
import com.bririzo.core.document.CPDFDocument;
import com.bririzo.core.edit.CPDFEditArea;
import com.bririzo.core.edit.CPDFEditConfig;
import com.bririzo.core.edit.CPDFEditFindSelection;
import com.bririzo.core.edit.CPDFEditImageArea;
import com.bririzo.core.edit.CPDFEditManager;
import com.bririzo.core.edit.CPDFEditPage;
import com.bririzo.core.edit.CPDFEditPathArea;
import com.bririzo.core.edit.CPDFEditSelection;
import com.bririzo.core.edit.CPDFEditTextArea;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.core.page.CPDFTextPage;
import com.bririzo.core.page.CPDFTextSelection;
import com.bririzo.core.undo.CPDFAnnotationChange;
import com.bririzo.core.utils.TMathUtils;
import com.bririzo.core.utils.TTimeUtil;
import com.bririzo.ui.attribute.CPDFAnnotAttribute;
import com.bririzo.ui.attribute.CPDFEditorTextAttr;
import com.bririzo.ui.attribute.CPDFReaderAttribute;
import com.bririzo.ui.contextmenu.CPDFContextMenuShowHelper;
import com.bririzo.ui.contextmenu.IContextMenuShowListener;
import com.bririzo.ui.edit.CPDFEditPageDragHelper;
import com.bririzo.ui.edit.CPDFEditTextSearchReplace;
import com.bririzo.ui.proxy.CPDFAnnotImplRegistry;
import com.bririzo.ui.proxy.CPDFAnnotationImplBuilder;
import com.bririzo.ui.proxy.CPDFBaseAnnotImpl;
import com.bririzo.ui.proxy.CPDFInkAnnotImpl;
import com.bririzo.ui.proxy.attach.CPDFAnnotAttachHelper;
import com.bririzo.ui.proxy.attach.IAnnotAttachHelper;
import com.bririzo.ui.proxy.attach.IInkDrawCallback;
import com.bririzo.ui.proxy.form.CPDFSignatureWidgetImpl;
import com.bririzo.ui.proxy.form.CPDFTextWidgetImpl;
import com.bririzo.ui.reader.CPDFReaderView.ViewMode;
import com.bririzo.ui.reader.accessibility.AccessibilityNodeSupport;
import com.bririzo.ui.reader.accessibility.AccessibilitySemanticNode;
import com.bririzo.ui.textsearch.ITextSearcher;
import com.bririzo.ui.utils.CPDFEditTextUtils;
import com.bririzo.ui.utils.CPDFScreenUtils;
import com.bririzo.ui.utils.CPDFTextUtils;
import com.bririzo.ui.utils.CPDFWorker;
import com.bririzo.ui.widget.CPDFEditText;
import com.bririzo.ui.widget.selection.CPDFEditPageSelections;
import com.bririzo.ui.widget.selection.CPDFPageSelections;
import com.bririzo.ui.widget.selection.IEditSelectionHelper;
import com.bririzo.ui.widget.selection.ISelectionHelper;
import com.bririzo.ui.widget.selection.TextSelectionQuadPoints;
import com.bumptech.glide.Glide;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import unnamed.AnnotationUndoManager;
import unnamed.PdfEditController;

/**
 * This view draw one page of document.
 */
/**
 * Page view that owns the annotation impls and edit areas of one PDF page and routes taps, focus,
 * deletion and insertion for them.
 */
// Page view of the reader: handles text selections, annotations made from them, content editing
// and keyboard accessibility focus of one page.
/**
 * This class is used to render a page in {@link CPDFPageView}.
 */
/**
 * The PageView is applied to render the PDF page, rendering annotations, forms.
 */
public class CPDFPageView extends PageView implements CPDFEditPage.EditUndoRedoCallback {

    /**
     * PDF PageRotate
     */
    public enum PageRotateType {
        /**
         * Each constant carries its angle in degrees; toInt returns it and toEnum matches page
         * rotation values against it.
         */
        PAGE_ROTATE_0(0),
        PAGE_ROTATE_90(90),
        PAGE_ROTATE_180(180),
        PAGE_ROTATE_270(270)
        ;

        /**
         * Rotation in degrees, compared by toEnum and returned by toInt.
         */
        private int id;

        PageRotateType(int id) {
            this.id = id;
        }

        /**
         * Looks up the constant by degree value. Any value other than 0, 90, 180 or 270, such as
         * 45 or -90, falls back to PAGE_ROTATE_0 instead of failing.
         */
        public static PageRotateType toEnum(int i) {
            for (PageRotateType page : PageRotateType.values()) {
                if (page.id == i) {
                    return page;
                }
            }
            return PAGE_ROTATE_0;
        }

        public int toInt(){
            return id;
        }
    }

    /**
     * Static, so the throttle is shared by every page view. isUpdateDue compares against it and
     * restarts it, so a burst of native UI-update callbacks from any page refreshes at most once
     * per 10 ms.
     */
    private static volatile long lastUpdateTime = 0;
    /**
     * Counts onUpdateUI calls since the last refresh that went through; also static and shared.
     * isUpdateDue zeroes it, and the message handler keeps re-posting itself while it is non-zero.
     */
    private static volatile int pendingRefresh = 0;
    // accessibility helper
    private PageAccessibilityManager accessibilityHelper;
    /**
     * Gate for every read of annotImpls in drawing and hit testing. It is cleared when an
     * annotation load starts and set again when the load finishes, whether or not the load
     * succeeded.
     */
    private AtomicBoolean annotsReady = new AtomicBoolean(false);
    /**
     * True only after a worker job's loadEditAreas(true) succeeded. onDraw, onTouchEvent,
     * handleLongPress and the cancel methods use it to pick the edit selection helper over the
     * plain one.
     */
    private AtomicBoolean attachedFlag = new AtomicBoolean(false);
    /**
     * This list is built by the annotation load job on the worker thread and replaced as a whole
     * on the UI thread. Volatile plus copy-on-write lets readers iterate one stable list while it
     * is swapped.
     */
    /**
     * Copy-on-write, so iterators used by the lookup methods walk a snapshot and are not disturbed
     * by concurrent add or remove.
     */
    // Annotation implementations of the page.
    /**
     * annotation list
     */
    private volatile CopyOnWriteArrayList<CPDFBaseAnnotImpl> annotImpls;
    /**
     * dirty mark for annotations that need recreation
     */
    private boolean annotsDirty = false;

    /**
     * Annotation count seen at the last full rebuild in loadAnnotations. A different count forces
     * every proxy to be rebuilt instead of refreshing only the highlight proxies.
     */
    private int areaCount = 0;

    /**
     * Fill for replace-all search results in onDraw. setParentView makes it translucent and then,
     * when an edit config exists, replaces the colour with the config's replace colour.
     */
    private Paint backgroundPaint = new Paint();
    /**
     * Fills the four corner dots of the screenshot rectangle; applyScreenShotConfig makes it
     * opaque in the config's border colour.
     */
    protected Paint fillPaint = new Paint();
    /**
     * Screen shot
     */
    protected Paint borderPaint = new Paint();
    /**
     * Draws the dashed outline of the screenshot rectangle, with stroke width and dash pattern
     * taken from the edit config.
     */
    protected Paint handlePaint = new Paint();
    final int pageIndex = 100;
    /**
     * Last pointer position during a screenshot move or resize. Each MOVE turns the difference
     * into a delta and then stores the new position.
     */
    float downX = -1000f;
    float downY = -1000f;
    protected RectF screenShotRect = new RectF();
    protected RectF dragCurrentRect = new RectF();
    /**
     * Screenshot gesture kind chosen on ACTION_DOWN by getHandleAt: 0 draws a new rectangle, 1
     * moves the existing one, and 2 to 5 resize it from a corner.
     */
    int dragMode = 0;
    /**
     * Dims everything outside the screenshot rectangle; the dimming is skipped entirely when this
     * paint's colour is transparent.
     */
    protected Paint highlightPaint = new Paint();
    /**
     * The screenshot rectangle is kept as two corner points. After ACTION_UP the start point is
     * the top-left and the current point the bottom-right, which moveSelection and resizeSelection
     * rely on.
     */
    protected PointF dragStartPoint = new PointF();
    protected PointF dragCurrentPoint = new PointF();
    /**
     * Set by any MOVE in screenshot mode. Only a gesture that moved opens the screenshot context
     * menu on ACTION_UP.
     */
    boolean isScreenShotMoved;
    protected RectF clipDrawRect = new RectF();
    /**
     * Set when a second finger lands while the ink tool or a drawing ink proxy is active; read and
     * written through getIsFinglesInk and setIsFingesInk.
     */
    boolean fingerInkMode;
    boolean fingerUp;
    /**
     * Half the side of the square hit box around each screenshot corner. A touch within 50 px of a
     * corner on both axes grabs that handle.
     */
    float handleRadius = 50f;

    // Manages text selection in the view.
    private ISelectionHelper selectionHelper;
    // Manages text editing selection in the view.
    private IEditSelectionHelper editSelectionHelper;

    /**
     * annotation implement builder
     */
    private CPDFAnnotationImplBuilder annotImplBuilder;
    // Edit areas of the page, handed to the edit selection helper.
    // text, image and path areas of the edit page
    private volatile CopyOnWriteArrayList<CPDFEditArea> editAreas;

    /**
     * Paints for the reader's display page rectangles, configured from the edit config in
     * setParentView and used by drawDisplayPageRects.
     */
    private Paint displayPageRectFillPaint = new Paint();
    private Paint displayPageRectBorderPaint = new Paint();
    //input handler
    private CPDFBaseAnnotImpl focusedAnnot;

    // Helper for attaching annotations to the view.
    private IAnnotAttachHelper annotAttachHelper;

    /**
     * Set when a handled ACTION_DOWN reaches the end of onTouchEvent and cleared on UP or CANCEL,
     * so it is true only while a handled press is in progress.
     */
    boolean autoFocusPending = false;

    // Read by CPDFReaderView.clearAllFocus: a page with focus locked keeps its focus and selections.
    boolean focusLocked;

    /**
     * Single overlay editor reused for text-field widgets, existing freetext annotations and new
     * freetext drafts. ensureEditTextAttached creates it lazily; onMeasure and onLayout size it
     * from its own area.
     */
    private CPDFEditText editText;
    private InputMethodManager inputMethodManager;
    /**
     * The watcher currently registered on editText, kept so it can be removed before another is
     * added or when the editor is hidden.
     */
    private TextWatcher textWatcher;

    /**
     * True between createFreetextDraftInputBox and the commit or cancel of that draft; it guards
     * commitFreetextAnnotation against creating a second annotation.
     */
    private boolean freetextDraftActive;
    /**
     * Style of the open draft, kept so commitFreetextDraft can finish it from outside the focus
     * listener with the same settings.
     */
    private CPDFTextAttribute draftAttribute;
    private CPDFFreetextAnnotation.Alignment draftAlignment;
    private int draftAlpha;

    /**
     * Reused as the bookmark badge's destination rect so onDraw does not allocate one per frame.
     */
    private RectF scratchRect = new RectF();

    /**
     * Badge width as a fraction of the view width; bookmarkMargin is its gap, in pixels, from the
     * right edge.
     */
    private float bookmarkWidthRatio = 0.05f;
    private float bookmarkMargin = 10f;

    /**
     * Translucent fill of the keyboard focus box.
     */
    private final Paint dashPaint = new Paint();
    /**
     * Two-pixel outline of the keyboard focus box.
     */
    private final Paint focusStrokePaint = new Paint();
    /**
     * Scratch rect for scaled search highlights in onDraw.
     */
    private RectF tempRect2 = new RectF();
    /**
     * Created on first use by the input-box methods. applyTextStyle sets its face and size, and
     * commitFreetextAnnotation measures three spaces with it.
     */
    private TextPaint textPaint;
    private RectF tempRect = new RectF();
    /**
     * Spoken text for the node that holds keyboard focus; announced when focus moves to that node.
     */
    private CharSequence accessibilityAnnouncement;
    private String accessibilityNodeId;

    // page size at the time the node bounds were last computed
    private int lastCursorX = -1;
    /**
     * applyKeyboardFocus stores the view height here and the width in lastCursorX.
     * updateAccessibilityFocus does a detailed node collection whenever the size differs, and -1
     * forces one.
     */
    private int lastCursorY = -1;
    /**
     * Pending annotation-load job. nextGeneration removes it from the worker queue before a new
     * one is made.
     */
    private CPDFWorker.Job editJob;
    /**
     * Pending edit-area job from enqueueInitJob or enqueueRefreshJob. Each new one clears the
     * previous, so only the latest load sets attachedFlag.
     */
    private CPDFWorker.Job annotJob;
    /**
     * Background job queued by the idle handler that loads the page; the previous one is cleared
     * before it is replaced.
     */
    private CPDFWorker.Job editJob2;
    // --- edit jobs: generation-based cancellation ---
    private volatile int editState = 0;

    /**
     * Runs on the main looper, and the message object carries the page index. When the throttle
     * interval has passed it refreshes that page; otherwise it re-posts itself with a 10 ms delay
     * while refresh requests are still counted.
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
     * Runs once when the main thread goes idle after onReset. It makes sure both selection helpers
     * and the editor exist, then queues a worker job that loads the page. Returning false removes
     * the handler from the queue after this run.
     */
    private MessageQueue.IdleHandler idleHandler = () -> {
        ensurePageSelections();
        ensureEditPageSelections();
        ensureEditTextAttached();
        if (parentView != null) {
            parentView.worker.clear(editJob2);
            editJob2 = null;
            // The previous job was cleared just above, so repeated idle passes leave only one page
            // load queued.
            editJob2 = new CPDFWorker.Job<Boolean>() {
                @Override
                public Boolean doInBackground() {
                    return ensurePageLoaded();
                }
            };
            parentView.worker.enqueue(editJob2);
        }
        return false;
    };
    /**
     * Fallback that onReset posts on platforms before API 23, where the looper's queue cannot be
     * reached through getQueue. It does the same setup without the background page load.
     */
    private Runnable refreshTask = () -> {
        ensurePageSelections();
        ensureEditPageSelections();
        ensureEditTextAttached();
    };

    /**
     * Counter raised while dispatchTouchToHelper runs. addAnnotation reads a value above zero as
     * an annotation created by a touch on the attach helper.
     */
    private int pageIndexCache;

    /**
     * Reader attribute holding the search paints and the bookmark image; null until setParentView
     * receives a CPDFReaderView.
     */
    private CPDFReaderAttribute readerAttribute = null;

    private long lastEventTime;

    /**
     * Prepares the paints that depend on the reader. Without a CPDFReaderView, edit manager or
     * edit config, the replace-result paint keeps its translucent default and the screenshot and
     * display-rect paints stay unconfigured; with all of them, the three sets of paints come from
     * the config.
     */
    @Override
    void setParentView(ReaderView readerView) {
        super.setParentView(readerView);


        if(readerView == null) {
            return;
        }

        if(backgroundPaint == null) {
            backgroundPaint = new Paint();
        }
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setColor(0x400000FF);
        if (readerView instanceof CPDFReaderView) {
            CPDFReaderView cpdfParentView = (CPDFReaderView) readerView;
            this.readerAttribute = cpdfParentView.getReaderAttribute();
            CPDFEditManager editManager = cpdfParentView.getEditManager();
            if(editManager == null) {
                return;
            }
            CPDFEditConfig.Builder configBuilder = editManager.getEditConfigBuilder();
            if(configBuilder == null) {
                return;
            }
            CPDFEditConfig config = configBuilder.build();
            if(config == null) {
                return;
            }
            backgroundPaint.setColor(config.getReplaceColor());

            applyScreenShotConfig(config);

            applyDisplayPageRectConfig(config);
        }
    }

    /**
     * Passed through to the edit selection helper; nothing happens before ensureEditPageSelections
     * has created it.
     */
    void setSelectDrawableRes(int leftResId, int rightResId) {
        if (editSelectionHelper != null) {
            editSelectionHelper.updateSelectDrawableRes(leftResId, rightResId);
        }
    }

    protected boolean editEnabled = false;

    /**
     * Size in page units of a new text area from addEditTextArea. The tapped point is moved so
     * that a box of this size fits on the page.
     */
    private int minTextWidth = 200;
    private int minTextHeight = 40;

    /**
     * Tap point saved by setTouchPosition. beginEdit replays it as a tap, opens the text under it
     * for editing, and then forgets it.
     */
    private PointF downPoint = null;

    private final int viewWidth = 20;
    private final int viewHeight = 50;
    private long nativeHandle;

    /**
     * Only ever set to true, by setHaveRefreshHQ; nothing in this class clears it.
     */
    private boolean haveRefreshHQ;

    /**
     * Stores a point in view coordinates for beginEdit to replay once the edit areas are loaded.
     */
    public void setTouchPosition(PointF point) {
        this.downPoint = point;
    }

    public PointF getTouchPosition() {
        return downPoint;
    }

    public boolean isHaveRefreshHQ() {
        return haveRefreshHQ;
    }

    public void setHaveRefreshHQ() {
        haveRefreshHQ = true;
    }

    /**
     * Returns the edit delegate's current area, or null when the reader has no edit manager.
     */
    public CPDFEditArea getCurrentEditArea() {
        EditPageHelper editPageHelper = getEditPageHelper();
        if(editPageHelper == null) {
            return null;
        }
        return editPageHelper.getCurrentEditArea();
    }

    /**
     * Selects the area through the edit delegate and opens the context menu that matches its kind.
     * An area of any other kind is selected without a menu.
     */
    public void selectEditArea(CPDFEditArea editArea){
        EditPageHelper editPageHelper = getEditPageHelper();
        if(editPageHelper == null ){
            return;
        }
        editPageHelper.selectArea(this, editArea);
        if (editArea instanceof CPDFEditImageArea) {
            editPageHelper.showContextMenu(IContextMenuShowListener.ContextMenuType.EditImageArea, editArea);
        } else if (editArea instanceof CPDFEditTextArea) {
            editPageHelper.showContextMenu(IContextMenuShowListener.ContextMenuType.EditTextArea, editArea);
        } else if (editArea instanceof CPDFEditPathArea) {
            editPageHelper.showContextMenu(IContextMenuShowListener.ContextMenuType.EditPathArea, editArea);
        }
    }

    /**
     * Creates an empty text area at a tapped point in view coordinates, using the reader's editor
     * text style, and opens it for typing. Nothing happens without a parent, a loaded page, a
     * CPDFReaderView, a non-empty page size or a valid edit page, or when the reader's load type
     * is 2.
     */
    public void addEditTextArea(final PointF pointF) {
        if (pointF == null) {
            return;
        }

        if(parentView == null) {
            return;
        }
        if(!ensurePageLoaded()) {
            return;
        }

        CPDFReaderView cpdfReaderView = getReaderView();
        if(cpdfReaderView == null) {
            return;
        }

        if (cpdfReaderView.getLoadType() == 2) {
            return;
        }

        RectF pageSize = parentView.getPageNoZoomSize(getPageNum());
        if (pageSize.isEmpty()) {
            return;
        }

        // For pages rotated 90 or 270 degrees the unzoomed width and height are swapped, so the
        // horizontal limit uses the height.
        int width = (int) pageSize.width();
        if (pdfPage.getRotation() == PageRotateType.PAGE_ROTATE_90.toInt() || pdfPage.getRotation() == PageRotateType.PAGE_ROTATE_270.toInt()) {
            width = (int) pageSize.height();
        }

        RectF rect = new RectF(pointF.x, pointF.y, pointF.x, pointF.y);

        // The zero-size rectangle only carries the point through the view-to-page conversion. In
        // page space y grows upward.
        RectF selectRect = pdfPage.convertRectToPage(parentView.isCropMode(), pageSize.width(), pageSize.height(), rect);

        // Clamps the box so it ends on the page: with a page width of 600 and a converted left of
        // 500, the left becomes 400.
        if (selectRect.left + minTextWidth > width) {
            selectRect.left = width - minTextWidth;
        }

        // Keeps the box above the page bottom: a converted top of 30 becomes 40, the box height.
        if (selectRect.top - minTextHeight < 0) {
            selectRect.top = minTextHeight;
        }
        // Page-space rect whose bottom lies below its top; the example above gives (400, 40, 600,
        // 0).
        RectF rectF = new RectF(selectRect.left, selectRect.top, selectRect.left + minTextWidth, selectRect.top - minTextHeight);

        CPDFEditPage editPage = pdfPage.getEditPage(false);
        if(editPage == null || !editPage.isValid()) {
            return;
        }

        CPDFEditorTextAttr config = cpdfReaderView.getReaderAttribute().getAnnotAttribute().getEditorTextAttr();

        CPDFTextAttribute textAttribute = config.getTextAttribute();
        // Bold and italic are read from the font name rather than stored as separate flags.
        boolean isBold = CPDFTextAttribute.FontNameHelper.isBold(textAttribute.getFontName());
        boolean isItalic = CPDFTextAttribute.FontNameHelper.isItalic(textAttribute.getFontName());

        CPDFEditTextArea editTextArea = editPage.createNewTextArea(rectF,textAttribute.getFontName(),textAttribute.getFontSize(),textAttribute.getColor(),config.getAlpha(),isBold,isItalic,config.getAlignment());

        // Reloads the area list so the new area is in editAreas before it is selected and drawn.
        loadEditAreas(false);

        EditPageHelper editPageHelper = getEditPageHelper();
        if(editPageHelper == null ){
            return;
        }
        // A simulated long press selects the new area, and EDIT then places the text cursor
        // through selectTextAt(-1, -1).
        editPageHelper.onAreaLongPress(this, editTextArea);
        operateEditTextArea(EditTextAreaFuncType.EDIT);
    }

    /**
     * Same flow as the other overload, but the style comes from the caller instead of the reader's
     * editor text attribute.
     */
    public void addEditTextArea(final PointF pointF , String fontName, float fontSize, int fontColor, int alpha, boolean isBold, boolean isItalic, CPDFEditTextArea.PDFEditAlignType alignType) {
        if (pointF == null) {
            return;
        }

        if(parentView == null) {
            return;
        }

        if(!ensurePageLoaded()) {
            return;
        }

        CPDFReaderView cpdfReaderView = getReaderView();
        if(cpdfReaderView == null) {
            return;
        }

        if (cpdfReaderView.getLoadType() == 2) {
            return;
        }

        RectF pageSize = parentView.getPageNoZoomSize(getPageNum());
        if (pageSize.isEmpty()) {
            return;
        }

        int width = (int) pageSize.width();
        if (pdfPage.getRotation() == PageRotateType.PAGE_ROTATE_90.toInt() || pdfPage.getRotation() == PageRotateType.PAGE_ROTATE_270.toInt()) {
            width = (int) pageSize.height();
        }

        RectF rect = new RectF(pointF.x, pointF.y, pointF.x, pointF.y);

        RectF selectRect = pdfPage.convertRectToPage(parentView.isCropMode(), pageSize.width(), pageSize.height(), rect);

        if (selectRect.left + minTextWidth > width) {
            selectRect.left = width - minTextWidth;
        }

        if (selectRect.top - minTextHeight < 0) {
            selectRect.top = minTextHeight;
        }
        RectF rectF = new RectF(selectRect.left, selectRect.top, selectRect.left + minTextWidth, selectRect.top - minTextHeight);

        CPDFEditPage editPage = pdfPage.getEditPage(false);
        if(editPage == null || !editPage.isValid()) {
            return;
        }

        CPDFEditTextArea editTextArea = editPage.createNewTextArea(rectF,fontName, fontSize,fontColor,alpha,isBold,isItalic,alignType);

        loadEditAreas(false);

        EditPageHelper editPageHelper = getEditPageHelper();
        if(editPageHelper == null ){
            return;
        }
        editPageHelper.onAreaLongPress(this, editTextArea);
        operateEditTextArea(EditTextAreaFuncType.EDIT);
    }

    /**
     * Creates a text area holding the given plain text in the reader's editor font, size and
     * colour, and returns it, or null when a precondition fails. The box is viewWidth wide and the
     * absolute value of viewHeight tall, clamped onto the page as in addEditTextArea; unlike that
     * method, this one neither reloads the area list nor selects the result.
     */
    public CPDFEditTextArea pastTextAreaNoStyle(final PointF pointF, final int viewWidth , final int viewHeight , String insertText) {
        if (pointF == null) {
            return null;
        }

        if(parentView == null) {
            return null;
        }
        if(!ensurePageLoaded()) {
            return null;
        }

        CPDFReaderView cpdfReaderView = getReaderView();
        if(cpdfReaderView == null) {
            return null;
        }

        if (cpdfReaderView.getLoadType() == 2) {
            return null;
        }
        RectF pageSize = parentView.getPageNoZoomSize(getPageNum());
        if (pageSize.isEmpty()) {
            return null;
        }
        int width = (int) pageSize.width();
        if (pdfPage.getRotation() == PageRotateType.PAGE_ROTATE_90.toInt() || pdfPage.getRotation() == PageRotateType.PAGE_ROTATE_270.toInt()) {
            width = (int) pageSize.height();
        }
        RectF rect = new RectF(pointF.x, pointF.y, pointF.x, pointF.y);
        RectF selectRect = pdfPage.convertRectToPage(parentView.isCropMode(), pageSize.width(), pageSize.height(), rect);
        // Example: a page width of 600, a left of 480 and a viewWidth of 300 give a left of 300.
        if (selectRect.left + viewWidth > width) {
            selectRect.left = width - viewWidth;
        }

        if (selectRect.top - Math.abs(viewHeight) < 0) {
            selectRect.top = Math.abs(viewHeight);
        }
        RectF rectF = new RectF(selectRect.left, selectRect.top, selectRect.left + viewWidth, selectRect.top - Math.abs(viewHeight));
        CPDFEditPage editPage = pdfPage.getEditPage(false);
        if(editPage == null || !editPage.isValid()) {
            return null;
        }
        CPDFEditorTextAttr config = cpdfReaderView.getReaderAttribute().getAnnotAttribute().getEditorTextAttr();
        CPDFTextAttribute textAttribute = config.getTextAttribute();
        return editPage.PastTextAreaNoStyle(insertText,rectF,textAttribute.getFontName(),textAttribute.getFontSize(),textAttribute.getColor());

    }

    /**
     * Decodes the image behind the Uri fully into memory and places it as a new image area at the
     * tapped point. Returns false when the page, point, content resolver or decoded bitmap is
     * missing, or when the edit page cannot create the area.
     */
    public boolean addEditImageArea(final PointF pointF , Uri uri) {
        if(parentView == null) {
            return false;
        }
        if(!ensurePageLoaded()) {
            return false;
        }

        RectF pageSize = parentView.getPageNoZoomSize(getPageNum());
        if (pageSize.isEmpty()) {
            return false;
        }

        if (pointF == null) {
            return false;
        }
        ContentResolver cr = ((View)parentView).getContext().getContentResolver();
        if (cr == null) {
            return false;
        }
        Bitmap bitmap = null;
        // Any failure to open or decode is swallowed and shows up as the null bitmap checked
        // below.
        try (InputStream inputStream = cr.openInputStream(uri)) {
            bitmap = BitmapFactory.decodeStream(inputStream);
        } catch (Exception e) {
        }
        if(bitmap == null) {
            return false;
        }
        RectF rect = new RectF(pointF.x, pointF.y, pointF.x, pointF.y);
        RectF selectRect = pdfPage.convertRectToPage(parentView.isCropMode(), pageSize.width(), pageSize.height(),rect);
        // Starts from 200 units on the short side and derives the long side from the aspect ratio:
        // a 400 by 800 image (ratio 0.5) becomes 200 by 400, and a 1600 by 400 image (ratio 4)
        // becomes 800 by 200.
        int width = 200, height = 200;
        float aspectRatio = bitmap.getWidth() * 1.0f / bitmap.getHeight();
        if(aspectRatio < 1){
            height = (int) (width / aspectRatio);
        }else{
            width = (int) (height * aspectRatio);
        }


        int pageWidth = (int) pageSize.width();
        int pageHeight = (int) pageSize.height();
        if (pdfPage.getRotation() == PageRotateType.PAGE_ROTATE_90.toInt() || pdfPage.getRotation() == PageRotateType.PAGE_ROTATE_270.toInt()) {
            pageWidth = (int) pageSize.height();
            pageHeight = (int) pageSize.width();
        }
        // Too wide: the box is pinned to the left edge and takes the page width, the height is
        // recomputed from the ratio, and the box is pushed up if its bottom falls below the page.
        if(width > pageWidth){
            selectRect.left = 0;
            width = pageWidth;
            height = (int) (width / aspectRatio);
            if (selectRect.top - height < 0) {
                selectRect.top = height;
            }
        }else if(height > pageHeight){
            // Too tall: the box takes the full page height, the width is scaled to keep the ratio,
            // and the box starts at the page top, shifted left if it runs off the right edge.
            width = (int) (pageHeight * aspectRatio);
            height = pageHeight;
            selectRect.top = pageHeight;
            if (selectRect.left + width > pageWidth) {
                selectRect.left = pageWidth - width;
            }
        }else {
            // Fits: the box is only shifted back inside the right edge and above the bottom,
            // keeping its size.
            if (selectRect.left + width > pageWidth) {
                selectRect.left = pageWidth - width;
            }

            if (selectRect.top - height < 0) {
                selectRect.top = height;
            }
        }

        CPDFEditPage editPage = pdfPage.getEditPage(false);
        if(editPage == null || !editPage.isValid()) {
            return false;
        }
        // Page-space box; the bottom is the top minus the height because page y grows upward.
        RectF rectF = new RectF(selectRect.left, selectRect.top, selectRect.left + width , selectRect.top - height);
        CPDFEditImageArea createImageArea = editPage.createNewImageArea(rectF, bitmap);
        if (createImageArea != null && createImageArea.isValid()) {
            loadEditAreas(false);
            invalidate();
            // refreshEditTask comes from the base class; posting it runs the follow-up refresh
            // after this call returns.
            post(refreshEditTask);
        }else {
            return false;
        }
        return true;
    }

    /**
     * Variant for a file path. It reads only the image's dimensions, lets the edit page load the
     * file itself, and then corrects the new area's rotation from the EXIF orientation tag.
     */
    public boolean addEditImageArea(final PointF pointF , String filePath) {
        if(parentView == null) {
            return false;
        }
        if(!ensurePageLoaded()) {
            return false;
        }

        RectF pageSize = parentView.getPageNoZoomSize(getPageNum());
        if (pageSize.isEmpty()) {
            return false;
        }

        if (pointF == null) {
            return false;
        }

        RectF rect = new RectF(pointF.x, pointF.y, pointF.x, pointF.y);
        RectF selectRect = pdfPage.convertRectToPage(parentView.isCropMode(), pageSize.width(), pageSize.height(),rect);
        int width = 200, height = 200;
        // inJustDecodeBounds fills outWidth and outHeight without allocating any pixels.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        float aspectRatio = options.outWidth * 1.0f / options.outHeight;
        if(aspectRatio < 1){
            height = (int) (width / aspectRatio);
        }else{
            width = (int) (height * aspectRatio);
        }


        int pageWidth = (int) pageSize.width();
        int pageHeight = (int) pageSize.height();
        if (pdfPage.getRotation() == PageRotateType.PAGE_ROTATE_90.toInt() || pdfPage.getRotation() == PageRotateType.PAGE_ROTATE_270.toInt()) {
            pageWidth = (int) pageSize.height();
            pageHeight = (int) pageSize.width();
        }
        if(width > pageWidth){
            selectRect.left = 0;
            width = pageWidth;
            height = (int) (width / aspectRatio);
            if (selectRect.top - height < 0) {
                selectRect.top = height;
            }
        }else if(height > pageHeight){
            width = (int) (pageHeight * aspectRatio);
            height = pageHeight;
            selectRect.top = pageHeight;
            if (selectRect.left + width > pageWidth) {
                selectRect.left = pageWidth - width;
            }
        }else {
            if (selectRect.left + width > pageWidth) {
                selectRect.left = pageWidth - width;
            }

            if (selectRect.top - height < 0) {
                selectRect.top = height;
            }
        }

        CPDFEditPage editPage = pdfPage.getEditPage(false);

        if(editPage == null || !editPage.isValid()) {
            return false;
        }
        RectF rectF = new RectF(selectRect.left, selectRect.top, selectRect.left + width , selectRect.top - height);
        CPDFEditImageArea createImageArea = editPage.createNewImageArea(rectF,filePath,null);
        if (createImageArea != null && createImageArea.isValid()) {
            ExifInterface exif = null;
            try {
                exif = new ExifInterface(filePath);
                // A missing tag makes getAttribute return null and parseInt throw, and the catch
                // below then leaves the area unrotated. Orientation values other than the three
                // plain rotations are ignored.
                int orientation = Integer.parseInt(exif.getAttribute(exif.TAG_ORIENTATION));

                // rotate the new area according to the EXIF orientation tag
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        createImageArea.rotate(90f);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        createImageArea.rotate(180f);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        createImageArea.rotate(270f);
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            loadEditAreas(false);
            invalidate();
            post(refreshEditTask);
        }else {
            return false;
        }
        return true;
    }

    /**
     * Pastes at a tapped point. Plain system-clipboard text is used when the edit clipboard is
     * empty; otherwise the styled text area held by the edit delegate is pasted, but only when the
     * clipboard holds text (type 1). After either paste the new area becomes current and the area
     * list is reloaded.
     */
    public void pasteEditTextArea(final PointF pointF, final int viewWidth , final int viewHeight) {
        if(parentView == null) {
            return;
        }
        if (pointF == null) {
            return;
        }
        if(!ensurePageLoaded()) {
            return;
        }

        CPDFEditPage editPage = pdfPage.getEditPage(false);
        if(editPage == null || !editPage.isValid()) {
            return;
        }

        EditPageHelper editPageHelper = getEditPageHelper();
        if(editPageHelper == null ){
            return;
        }

        // Native pointer to the edit clipboard; 0 means it is empty, which is how
        // isEditTextAreaInClipboardValid reads it.
        long lPaser = editPageHelper.getClipboardPtr();



        RectF pageSize = parentView.getPageNoZoomSize(getPageNum());
        if (pageSize.isEmpty()) {
            return;
        }

        RectF rect = new RectF(pointF.x, pointF.y, pointF.x, pointF.y);
        RectF selectRect = pdfPage.convertRectToPage(parentView.isCropMode(), pageSize.width(), pageSize.height(), rect);

        if (selectRect.left + viewWidth > pageSize.width()) {
            selectRect.left = pageSize.width() - viewWidth;
        }

        if (selectRect.top - Math.abs(viewHeight) < 0) {
            selectRect.top = Math.abs(viewHeight);
        }

        // Emoji are filtered out before deciding, so clipboard text made only of emoji counts as
        // empty.
        String textContent = CPDFTextUtils.filterEmoji(CPDFTextUtils.getClipData(((View)this).getContext()));

        CPDFEditTextArea textArea ;
        if(!TextUtils.isEmpty(textContent) && !isEditTextAreaInClipboardValid()){
            textArea = pastTextAreaNoStyle(pointF, viewWidth, viewHeight, textContent);
            if(textArea !=null)
                editPageHelper.setCurrentEditArea(textArea);
        }
        else {
            if(getAreaInfoType() != 1) {
                return;
            }
            // Flips the converted top back into y-down coordinates before convertRectFromPage:
            // with a page height of 800 and a top of 700, the point sits at y 100.
            RectF clipRect = new RectF(selectRect.left,pageSize.height() - selectRect.top,selectRect.left,pageSize.height() - selectRect.top);

            textArea = editPage.pasteTextArea(lPaser,pdfPage.convertRectFromPage(parentView.isCropMode(), pageSize.width(), pageSize.height(),clipRect));
            if(textArea !=null)
                editPageHelper.setCurrentEditArea(textArea);
        }
        loadEditAreas(false);
        invalidate();
        // Removing any queued refresh first leaves only one pending after repeated pastes.
        this.removeCallbacks(refreshEditTask);
        this.post(refreshEditTask);

    }

    public enum EditTextAreaFuncType {
        /**
         * Edits the text content of the selected text area
         */
        EDIT,
        /**
         * Deletes the selected text area
         */
        DELETE,
        /**
         * Copies the selected text area to the clipboard
         */
        COPY,
        /**
         * Copies the text of the selected text area
         */
        COPY_TEXT,
        /**
         * Copies the selected text area without its style
         */
        COPY_WITHOUT_STYLE,
        /**
         * Cuts the selected text area to the clipboard
         */
        CUT
    }

    /**
     * When accessibility is active, the helper rebuilds its nodes for the new page number.
     */
    @Override
    protected void setPageNum(int pageNum) {
        super.setPageNum(pageNum);
        CPDFReaderView cpdfReaderView = getReaderView();
        if (cpdfReaderView != null){
            if (cpdfReaderView.isAccessibilityActive() && accessibilityHelper != null) {
                accessibilityHelper.onPageChanged();
            }
        }
    }

    /**
     * Reads the old scale before the base class changes it, so the selection helpers can rescale
     * their handles by the ratio of old to new scale.
     */
    @Override
    void setScaleValue(float scaleValue) {
        float oldScaleValue = getScaleValue();
        super.setScaleValue(scaleValue);
        if (selectionHelper instanceof CPDFPageSelections) {
            ((CPDFPageSelections)selectionHelper).onScaleChanged(oldScaleValue, scaleValue);
        }
        if (editSelectionHelper instanceof CPDFEditPageSelections) {
            ((CPDFEditPageSelections) editSelectionHelper).onScaleChanged(oldScaleValue, scaleValue);
        }
    }
    private PointF touchPoint = null;
    protected RectF areaRect;
    protected RectF areaClipRect;
    protected RectF focusDrawRect;

    /**
     * Three-way paste. Plain system-clipboard text wins when the edit clipboard is empty;
     * otherwise a styled paste runs only when pasteWithStyle is set and the edit clipboard holds
     * text; every other case pastes the filtered system-clipboard text unstyled. The result is
     * selected through selectArea, not only made current.
     */
    public void pasteEditTextArea(PointF pasteTextPoint, int maxWidthIfOverLimit, int StartYIfLessZero, boolean pasteWithStyle) {
        if (parentView == null || pasteTextPoint == null) {
            return;
        }
        if (!ensurePageLoaded()) {
            return;
        }
        CPDFEditPage page = pdfPage.getEditPage(false);
        if (page == null || !page.isValid()) {
            return;
        }
        EditPageHelper helper = getEditPageHelper();
        if (helper == null) {
            return;
        }
        long clipTextPtr = helper.getClipboardPtr();

        RectF pageOriginRect = parentView.getPageNoZoomSize(getPageNum());
        if (pageOriginRect.isEmpty()) {
            return;
        }

        RectF pagePasteRect = new RectF(pasteTextPoint.x, pasteTextPoint.y, pasteTextPoint.x, pasteTextPoint.y);

        pagePasteRect = pdfPage.convertRectToPage(parentView.isCropMode(), pageOriginRect.width(), pageOriginRect.height(), pagePasteRect);

        if (pagePasteRect.left + maxWidthIfOverLimit > pageOriginRect.width()) {
            pagePasteRect.left = pageOriginRect.width() - maxWidthIfOverLimit;
        }

        if (pagePasteRect.top - Math.abs(StartYIfLessZero) < 0) {
            pagePasteRect.top = Math.abs(StartYIfLessZero);
        }
        CPDFEditTextArea textArea = null;
        String text = CPDFTextUtils.getClipData(getContext());

        // The assignment filters emoji in place, so both unstyled branches below receive the
        // filtered text.
        if (!TextUtils.isEmpty(text = CPDFTextUtils.filterEmoji(text)) && !isEditTextAreaInClipboardValid()) {
            textArea = pastTextAreaNoStyle(pasteTextPoint, maxWidthIfOverLimit, StartYIfLessZero, text);
        } else if (pasteWithStyle && getAreaInfoType() == 1) {
            // Same y-down flip as in the three-argument overload.
            RectF pasteTextRect = new RectF(pagePasteRect.left, pageOriginRect.height() - pagePasteRect.top, pagePasteRect.left, pageOriginRect.height() - pagePasteRect.top);
            textArea = page.pasteTextArea(clipTextPtr, pdfPage.convertRectFromPage(parentView.isCropMode(), pageOriginRect.width(), pageOriginRect.height(), pasteTextRect));
        } else {
            textArea = pastTextAreaNoStyle(pasteTextPoint, maxWidthIfOverLimit, StartYIfLessZero, text);
        }
        if (textArea != null) {
            helper.selectArea(this, textArea);
        }
        loadEditAreas(false);
        invalidate();
        removeCallbacks(refreshEditTask);
        post(refreshEditTask);
    }

    /**
     * Pastes the image area held in the edit clipboard into the pdf page at the given point, kept within the given width and height
     */
    public void pasteEditImageArea(PointF pasteImagePoint, int maxWidthIfOverLimit, int StartYIfLessZero) {
        // Requires a non-empty edit clipboard that holds an image (type 2). Unlike text pastes,
        // there is no fallback to the system clipboard.
        if (parentView == null || pasteImagePoint == null) {
            return;
        }
        if (!ensurePageLoaded()) {
            return;
        }
        CPDFEditPage page = pdfPage.getEditPage(false);
        if (page == null || !page.isValid()) {
            return;
        }
        EditPageHelper helper = getEditPageHelper();
        if (helper == null) {
            return;
        }
        long clipTextPtr = helper.getClipboardPtr();
        if (!isEditTextAreaInClipboardValid()) {
            return;
        }
        if (getAreaInfoType() != 2) {
            return;
        }
        RectF pageOriginRect = parentView.getPageNoZoomSize(getPageNum());
        if (pageOriginRect.isEmpty()) {
            return;
        }

        RectF pagePasteRect = new RectF(pasteImagePoint.x, pasteImagePoint.y, pasteImagePoint.x, pasteImagePoint.y);

        pagePasteRect = pdfPage.convertRectToPage(parentView.isCropMode(), pageOriginRect.width(), pageOriginRect.height(), pagePasteRect);

        // Clamped with the same rules as text pastes, against the unrotated page width.
        if (pagePasteRect.left + maxWidthIfOverLimit > pageOriginRect.width()) {
            pagePasteRect.left = pageOriginRect.width() - maxWidthIfOverLimit;
        }

        if (pagePasteRect.top - Math.abs(StartYIfLessZero) < 0) {
            pagePasteRect.top = Math.abs(StartYIfLessZero);
        }
        RectF pasteImageArea = new RectF(pagePasteRect.left, pageOriginRect.height() - pagePasteRect.top, pagePasteRect.left, pageOriginRect.height() - pagePasteRect.top);
        CPDFEditImageArea imageArea = page.pasteImageArea(clipTextPtr, pdfPage.convertRectFromPage(parentView.isCropMode(), pageOriginRect.width(), pageOriginRect.height(), pasteImageArea));
        if (imageArea != null) {
            helper.setCurrentEditArea(imageArea);
        }
        loadEditAreas(false);
        invalidate();
        removeCallbacks(refreshEditTask);
        post(refreshEditTask);
    }

    /**
     * Retrieve the type of objects within the clipboard.
     *
     * @return (1 text, 2 image, 0 if unavailable)
     */
    public int getAreaInfoType() {
        // Returns 0 when there is no valid edit page or edit delegate, before any native query is
        // made.
        CPDFEditPage page = pdfPage.getEditPage(false);
        if (page == null || !page.isValid()) {
            return 0;
        }
        EditPageHelper helper = getEditPageHelper();
        if (helper == null) {
            return 0;
        }
        return page.getAreaInfoType(helper.getClipboardPtr());
    }

    /**
     * <p>
     * Sets the selection helper for the current object, used to handle selection-related operations.
     * </p>
     *
     * @param selectionHelper The object implementing the ISelectionHelper interface,
     *                        which provides methods for managing and manipulating text or object selections.
     */
    public void setISelectionHelper(ISelectionHelper selectionHelper) {
        this.selectionHelper = selectionHelper;
    }

    /**
     * <p>
     * Retrieves the current selection helper used by the object.
     * </p>
     *
     * @return The object implementing the ISelectionHelper interface, which provides
     * methods for managing and manipulating text or object selections.
     * <p>
     * This method returns the selection helper that was previously set via setISelectionHelper().
     * If no selection helper was set, this method may return null.
     * </p>
     */
    public ISelectionHelper getSelectionHelper() {
        return this.selectionHelper;
    }

    /**
     * A new document starts both background loads: the edit-area job, which also registers this
     * view for native edit-page callbacks, and the annotation proxy job.
     */
    @Override
    protected void setPDFDocument(CPDFDocument pdfDocument) {
        super.setPDFDocument(pdfDocument);
        enqueueInitJob(true, null);
        loadAnnotations2();
    }

    /**
     * Applies the mode to every ink proxy loaded right now; proxies built by a later reload are
     * not touched by this call.
     */
    public void setInkMode(IInkDrawCallback.Mode mode) {
        if (annotImpls != null) {
            for (Object o : annotImpls) {
                CPDFBaseAnnotImpl mAnnotImpl = (CPDFBaseAnnotImpl) o;
                if (mAnnotImpl.getAnnotType() == CPDFAnnotation.Type.INK) {
                    ((CPDFInkAnnotImpl) mAnnotImpl).setMode(mode);
                }
            }
        }
    }

    /**
     * Bumping the generation makes any running annotation load discard its result. Then the edit
     * state is dropped and accessibility is switched off.
     */
    void releasePageResources() {
        cancelPendingEdit();
        clearEditState();
        if (accessibilityHelper != null) {
            accessibilityHelper.deactivate();
        }
    }

    // Drops the loaded edit areas, their queued reload and the saved tap; edit drawing stays off
    // until the areas are loaded again.
    private void clearEditState() {
        if (parentView != null) {
            parentView.worker.clear(annotJob);
        }
        annotJob = null;
        endEdit();
    }

    /**
     * Builds annotation proxies for the page on the worker and publishes them on the UI thread.
     * The generation taken here is checked before the build, inside the page lock, for every
     * annotation and again before publishing. A mismatch means a newer load or a cancel happened,
     * and the partial list is released instead of shown.
     */
    protected void loadAnnotations2() {
        if (parentView == null) return;
        final int generation = nextGeneration();
        annotsReady.set(false);
        editJob = new CPDFWorker.Job<Boolean>() {
            @Override
            public Boolean doInBackground() {
                if (isStaleJob(generation, this)) return false;
                // The builder is created lazily from the reader's registry. Without a registry the
                // load fails, onPostExecute still sets annotsReady, and any earlier list stays in
                // place.
                if (annotImplBuilder == null) {
                    if (parentView == null) return false;
                    CPDFAnnotImplRegistry mAnnotImplRegistry = ((CPDFReaderView) parentView).getAnnotImplRegistry();
                    if (mAnnotImplRegistry == null) {
                        return false;
                    }
                    annotImplBuilder = new CPDFAnnotationImplBuilder(mAnnotImplRegistry);
                }
                CopyOnWriteArrayList ai = new CopyOnWriteArrayList();
                // CPDFPage.lockObj serialises native page access with any other code that locks on
                // the same object.
                synchronized (CPDFPage.lockObj) {
                    if (isStaleJob(generation, this)) return false;
                    CPDFPage cpdfPage = pdfDocument.pageAtIndex(getPageNum());
                    if (cpdfPage == null || !cpdfPage.isValid()) {
                        return false;
                    }
                    List<CPDFAnnotation> annotations = cpdfPage.getAnnotations();
                    if (annotations == null) {
                        return false;
                    }
                    for (CPDFAnnotation annotation : annotations) {
                        if (isStaleJob(generation, this)) {
                            releaseAnnotImpls(ai);
                            return false;
                        }
                        if (annotation == null) {
                            continue;
                        }
                        if (annotation.isValid() && cpdfPage.isValid()) {
                            CPDFBaseAnnotImpl build = annotImplBuilder.build(parentView, CPDFPageView.this, cpdfPage, annotation);
                            if (build != null) {
                                ai.add(build);
                            }
                        }
                    }
                    // If the job was cancelled while building, do not swap in the
                    // freshly built set; just release it and bail.
                    if (isStaleJob(generation, this)) {
                        releaseAnnotImpls(ai);
                        return false;
                    }
                }
                // Stored in a field of the job so that onPostExecute can publish it on the UI
                // thread.
                loaded = ai;
                return true;
            }

            private CopyOnWriteArrayList loaded;

            @Override
            public void onPostExecute(Boolean aBoolean) {
                // The new set is published here on the UI thread, so onDraw never sees the old
                // proxies released under it. A load that went stale meanwhile releases its set.
                if (aBoolean && isStaleJob(generation, this)) {
                    releaseAnnotImpls(loaded);
                } else if (aBoolean) {
                    // The old proxies are released only after the new list is complete, so the
                    // swap itself is a single field assignment.
                    if (annotImpls != null) {
                        releaseAnnotImpls(annotImpls);
                    }
                    annotImpls = loaded;
                    // When undo is enabled, the undo manager is resynced against the freshly
                    // published proxies.
                    if (((CPDFReaderView) parentView).getUndoManager() != null && ((CPDFReaderView) parentView).getUndoManager().isEnable()) {
                        ((AnnotationUndoManager) ((CPDFReaderView) parentView).getUndoManager()).syncDirtyAnnotations(CPDFPageView.this);
                    }
                    invalidate();
                }
                // Set even after a failed or stale load, so drawing and hit tests resume with
                // whatever list is current.
                annotsReady.set(true);
            }
        };
        parentView.worker.enqueue(editJob);
    }

    /**
     * Accessibility nodes are active only while attached; setAccessibilityEnabled does the same
     * when the view is already attached.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (accessibilityHelper != null) {
            accessibilityHelper.activate();
        }
    }

    /**
     * Node bounds depend on the view size, so they are rebuilt only for a real change to a
     * non-zero size.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (accessibilityHelper != null && w > 0 && h > 0 && (w != oldw || h != oldh)) {
            accessibilityHelper.refreshAccessibility();
        }
    }

    /**
     * Tears down everything that depends on the window. An open freetext draft is dropped without
     * creating an annotation, pending loads are cancelled, the edit page stops calling back into
     * this view, every proxy is released, both ready flags are cleared and the overlay editor is
     * removed. Annotations and edit areas show again only after a new load.
     */
    @Override
    protected void onDetachedFromWindow() {
        // Drop any in-progress freetext draft.
        cancelFreetextDraft();
        super.onDetachedFromWindow();
        if (parentView != null) {
            cancelPendingEdit();
            parentView.worker.clear(annotJob);
            annotJob = null;
            parentView.worker.clear(editJob2);
            editJob2 = null;
        }
        if (pdfPage != null) {
            CPDFEditPage editPage = pdfPage.getCachedEditPage();
            if (editPage != null && editPage.isValid()) {
                editPage.setEditUndoRedoCallback(null);
            }
        }
        if (annotImpls != null) {
            for (Object o : annotImpls) {
                CPDFBaseAnnotImpl mAnnotImpl = (CPDFBaseAnnotImpl) o;
                if (mAnnotImpl != null) {
                    mAnnotImpl.release();
                }
            }
            annotImpls.clear();
        }
        // With both flags off, neither annotations nor edit areas are drawn until a new load
        // finishes.
        annotsReady.set(false);
        attachedFlag.set(false);
        if (editText != null && editText.isAttachedToWindow()) {
            removeView(editText);
        }
    }

    /**
     * Measures the overlay editor at its area size times the current scale, reusing the measure
     * modes this view received; the editor is skipped while it is not attached.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (editText == null || !editText.isAttachedToWindow()) {
            return;
        }
        int width = MeasureSpec.getMode(widthMeasureSpec);
        int height = MeasureSpec.getMode(heightMeasureSpec);
        RectF rect = editText.getArea();
        editText.measure(MeasureSpec.makeMeasureSpec((int) (rect.width() * scaleValue), width), MeasureSpec.makeMeasureSpec((int) (rect.height() * scaleValue), height));
    }

    /**
     * Lays out only the overlay editor, and only while it is attached, across the bounds this view
     * was given.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (editText == null || !editText.isAttachedToWindow()) {
            return;
        }
        editText.layout(left, top, right, bottom);
    }

    /**
     * Retrieve the TextAreaInfo pointer of clipboard
     * <p>
     * Returns -1 if no edit helper is available
     * <p>
     * The pointer can be used for CPDFEditPage's paste; use it right away at the call site
     *
     * @return TextAreaInfo
     */
    @Deprecated
    public long getEditTextAreaInfo() {
        EditPageHelper helper = getEditPageHelper();
        if (helper == null) {
            return -1;
        }
        return helper.getClipboardPtr();
    }

    /**
     * Confirm whether there is valid content in the text clipboard
     */
    public boolean isEditTextAreaInClipboardValid() {
        EditPageHelper helper = getEditPageHelper();
        if (helper == null) {
            return false;
        }
        // The delegate's clipboard pointer is 0 when nothing has been copied or cut.
        return helper.getClipboardPtr() != 0;
    }

    /**
     * Obtain the content width of the operation rectangle within the clipboard
     */
    public int getCopyTextAreaWidth() {
        EditPageHelper helper = getEditPageHelper();
        if (helper == null) {
            return -1;
        }
        // Returns -1 when there is no edit delegate, otherwise the width the delegate recorded for
        // the copied area.
        return helper.getClipboardWidth();
    }

    /**
     * Obtain the content height of the operation rectangle within the clipboard
     */
    public int getCopyTextAreaHeight() {
        EditPageHelper helper = getEditPageHelper();
        if (helper == null) {
            return -1;
        }
        return helper.getClipboardHeight();
    }

    /**
     * Text edit area function operation
     */
    public void operateEditTextArea(EditTextAreaFuncType editTextFuncType) {
        // Dispatches a text-area action to the edit delegate. Only DELETE changes the page
        // structure here, so only it reloads the area list and posts a refresh. EDIT passes -1, -1
        // to selectTextAt rather than a point.
        EditPageHelper helper = getEditPageHelper();
        if (helper == null) {
            return;
        }
        if (!ensurePageLoaded()) {
            return;
        }
        CPDFEditPage page = pdfPage.getEditPage(false);
        if (page == null || !page.isValid()) {
            return;
        }
        if (editTextFuncType == EditTextAreaFuncType.EDIT) {
            helper.selectTextAt(this, -1, -1);
        } else if (editTextFuncType == EditTextAreaFuncType.DELETE) {
            helper.deleteEditArea(this, page);
            loadEditAreas(false);
            invalidate();
            removeCallbacks(refreshEditTask);
            post(refreshEditTask);
        } else if (editTextFuncType == EditTextAreaFuncType.COPY) {
            helper.copyTextAreaToClipboard(this, page);
        } else if (editTextFuncType == EditTextAreaFuncType.COPY_TEXT) {
            helper.copyAllText(this, page);
        } else if (editTextFuncType == EditTextAreaFuncType.COPY_WITHOUT_STYLE) {
            helper.copyTextAreaText(this, page);
        } else if (editTextFuncType == EditTextAreaFuncType.CUT) {
            helper.cutTextAreaToClipboard(this, page);
        }
    }

    /**
     * Both crop callbacks are stored on the edit delegate, so they are dropped silently while the
     * reader has no edit manager.
     */
    public void setCropRectChangeCallback(CropRectChangedCallback cropRectChangeCallback) {
        EditPageHelper helper = getEditPageHelper();
        if (helper != null) {
            helper.setCropRectChangedCallback(cropRectChangeCallback);
        }
    }

    public void setCropStatuesChangeCallback(CropStatusChangCallback cropStatuesChangedCallback) {
        EditPageHelper helper = getEditPageHelper();
        if (helper != null) {
            helper.setCropStatusChangCallback(cropStatuesChangedCallback);
        }
    }

    /**
     * Start the clipping operation for the image objects that are already selected.
     */
    public boolean enterImageAreaCrop() {
        // Starts cropping the selected image area at the current scale. Returns false when there
        // is no delegate or page, otherwise the delegate's answer.
        EditPageHelper helper = getEditPageHelper();
        if (helper == null) {
            return false;
        }
        if (!ensurePageLoaded()) {
            return false;
        }
        return helper.startCrop(this, pdfPage, scaleValue);
    }

    /**
     * Exit the clipping operation of the image object.
     */
    public boolean exitImageAreaCrop() {
        EditPageHelper helper = getEditPageHelper();
        if (helper == null) {
            return false;
        }
        // The current area is cleared before the delegate leaves crop mode.
        setCurrentFocusArea(null);
        return helper.endCrop();
    }

    /**
     * Image edit area function operation
     */
    public boolean operateEditImageArea(EditImageFuncType editImageFuncType, Object param) {
        // Runs an image-area action through the edit delegate. Actions that change the page reload
        // the area list, invalidate and post one refresh. ROTATE and TRANCPARENCY act only when
        // param is a Float; REPLACE needs a String path or a Uri; EXTRACT_IMAGE saves to a given
        // String path or passes null. The return value carries an outcome for REPLACE,
        // EXTRACT_IMAGE and a missing delegate or page.
        EditPageHelper helper = getEditPageHelper();
        if (helper == null) {
            return false;
        }
        if (editImageFuncType == EditImageFuncType.DELETE) {
            if (!ensurePageLoaded()) {
                return false;
            }
            // Deletion needs the page loaded; the delegate deletes its current area from the edit
            // page.
            helper.deleteEditArea(this, pdfPage.getEditPage(false));
            loadEditAreas(false);
            invalidate();
            removeCallbacks(refreshEditTask);
            post(refreshEditTask);
        } else if (editImageFuncType == EditImageFuncType.CROP) {
            // Applies the pending crop and reloads the areas so the cropped image is drawn.
            helper.applyCrop(this);
            loadEditAreas(false);
            invalidate();
            removeCallbacks(refreshEditTask);
            post(refreshEditTask);
        } else if (editImageFuncType == EditImageFuncType.ENTER_CROP) {
            enterImageAreaCrop();
            invalidate();
        } else if (editImageFuncType == EditImageFuncType.EXIT_CROP) {
            exitImageAreaCrop();
            invalidate();
        } else if (editImageFuncType == EditImageFuncType.ROTATE) {
            if (param != null && param instanceof Float) {
                helper.rotateImageArea(this, (float) param);
                loadEditAreas(false);
                invalidate();
                removeCallbacks(refreshEditTask);
                post(refreshEditTask);
            }
        } else if (editImageFuncType == EditImageFuncType.HORIZENTAL_MIRROR) {
            // The delegate receives 0 for the horizontal mirror and 1 for the vertical one.
            helper.mirrorImageArea(this, 0);
            loadEditAreas(false);
            invalidate();
            removeCallbacks(refreshEditTask);
            post(refreshEditTask);
        } else if (editImageFuncType == EditImageFuncType.VERTICLE_MIRROR) {
            helper.mirrorImageArea(this, 1);
            loadEditAreas(false);
            invalidate();
            removeCallbacks(refreshEditTask);
            post(refreshEditTask);
        } else if (editImageFuncType == EditImageFuncType.REPLACE) {
            if (param != null) {
                if (!ensurePageLoaded()) {
                    return false;
                }
                boolean replace;
                if (param instanceof String) {
                    // The area list is reloaded only when the replacement succeeded, and that
                    // result is returned.
                    replace = helper.replaceImageWithPath(this, pdfPage.getEditPage(false), (String) param);
                } else if (param instanceof Uri) {
                    replace = helper.replaceImageWithUri(this, pdfPage.getEditPage(false), (Uri) param);
                } else {
                    return false;
                }
                if (replace) {
                    loadEditAreas(false);
                    invalidate();
                    removeCallbacks(refreshEditTask);
                    post(refreshEditTask);
                }
                return replace;
            }
        } else if (editImageFuncType == EditImageFuncType.EXTRACT_IMAGE) {
            boolean save;
            if (param != null && param instanceof String) {
                save = helper.saveImage(this, (String) param);
            } else {
                save = helper.saveImage(this, null);
            }
            return save;
        } else if (editImageFuncType == EditImageFuncType.TRANCPARENCY) {
            if (param != null && param instanceof Float) {
                // Transparency changes only how the area looks, so the area list is not reloaded.
                helper.setImageTransparency(this, (float) param);
                invalidate();
                removeCallbacks(refreshEditTask);
                post(refreshEditTask);
            }
        } else if (editImageFuncType == EditImageFuncType.COPY) {
            helper.copyImageArea(this, pdfPage.getEditPage(false));
        } else if (editImageFuncType == EditImageFuncType.CUT) {
            helper.cutImageArea(this, pdfPage.getEditPage(false));
        }
        return true;
    }

    /**
     * Path edit area function operation
     */
    public boolean operateEditPathArea(EditPathFuncType editPathFuncType) {
        // Path areas support deletion only, which reloads the area list like the other deletes.
        EditPageHelper helper = getEditPageHelper();
        if (helper == null) {
            return false;
        }
        if (editPathFuncType == EditPathFuncType.DELETE) {
            if (!ensurePageLoaded()) {
                return false;
            }
            helper.deleteEditArea(this, pdfPage.getEditPage(false));
            loadEditAreas(false);
            invalidate();
            removeCallbacks(refreshEditTask);
            post(refreshEditTask);
        }
        return true;
    }

    /**
     * Image edit area function operation
     */
    public enum EditImageFuncType {
        DELETE,
        CROP,
        ENTER_CROP,
        EXIT_CROP,
        // When rotating, it is necessary to pass the rotation angle as a Float.
        ROTATE,
        FLIP,
        HORIZENTAL_MIRROR,
        VERTICLE_MIRROR,
        // When performing this operation, it is necessary to pass the image path String or Uri as a parameter.
        REPLACE,
        UNZIP,
        // When performing this operation, you can pass the image path String as a parameter; otherwise null is passed on.
        EXTRACT_IMAGE,
        // When conducting this operation, it is necessary to pass the transparency as a Float.
        TRANCPARENCY,
        COPY,
        CUT
    }

    /**
     * Path edit area function operation
     */
    public enum EditPathFuncType {
        DELETE
    }

    /**
     * Receives the new crop rectangle while the user drags an image crop.
     */
    public interface CropRectChangedCallback {
        void onCropRectChange(RectF rect);
    }

    /**
     * Notified when image cropping starts and when it ends.
     */
    public interface CropStatusChangCallback {
        void onStartCrop();

        void onEndCrop();
    }

    /**
     * Actions on a text selection inside an edit area, passed to operateEditTextSelect. ATTR is
     * handled locally by refreshing the focused area's frame.
     */
    public enum EditTextSelectFuncType {
        COPY,
        CUT,
        DELETE,
        INSERT_TEXT_RANGE,
        ATTR
    }

    /**
     * Actions on the edit cursor, handled by operateEditText.
     */
    public enum EditTextFuncType {
        SELECT,
        SELECT_ALL,
        PASTE,
    }

    /**
     * ATTR assumes the edit selection helper is a CPDFEditPageSelections: it maps the focused text
     * area to the instance in editAreas, recomputes its frame and schedules a redraw. Every other
     * action goes to the edit delegate together with the selection helper.
     */
    public void operateEditTextSelect(EditTextSelectFuncType funcType) {
        EditPageHelper editPageHelper = getEditPageHelper();
        if (editPageHelper == null) {
            return;
        }
        if (editSelectionHelper == null) {
            return;
        }
        if (funcType == EditTextSelectFuncType.ATTR){
            CPDFEditTextArea textArea = (CPDFEditTextArea) ((CPDFEditPageSelections)editSelectionHelper).getCurrentFocusTextArea();
            CPDFEditArea editArea = findEditArea(textArea);
            updateEditFrame(editArea);
            invalidate();
            removeCallbacks(refreshEditTask);
            post(refreshEditTask);
            return;
        }
        editPageHelper.applySelectionFunc(this, editSelectionHelper, funcType);
    }

    /**
     * SELECT_ALL and SELECT both open the selection menu and differ only in the select-all flag;
     * PASTE pastes from the delegate's clipboard.
     */
    public void operateEditText(EditTextFuncType funcType) {
        EditPageHelper editPageHelper = getEditPageHelper();
        if (editPageHelper == null) {
            return;
        }
        if (funcType == EditTextFuncType.SELECT_ALL) {
            editPageHelper.showSelectionMenu(this, editSelectionHelper, true);
        } else if (funcType == EditTextFuncType.SELECT) {
            editPageHelper.showSelectionMenu(this, editSelectionHelper, false);
        } else if (funcType == EditTextFuncType.PASTE) {
            editPageHelper.pasteFromClipboard();
        }
    }

    // Redraws at once when idle, otherwise queues a refresh request.
    protected void requestRefresh() {
        if (!appearanceDirty.get() && pendingLoadCount.get() == 0 && !loadCounting.get()) {
            invalidate();
            return;
        }
        validateQueue.offer(2);
    }

    /**
     * Maps an area object to the one held in editAreas by comparing native pointers, so two
     * wrappers of the same native area match. Invalid entries are skipped, and null is returned
     * when nothing matches.
     */
    protected CPDFEditArea findEditArea(CPDFEditArea textArea) {
        if (textArea == null){
            return null;
        }
        for (CPDFEditArea areaImpl : editAreas) {
            if (areaImpl != null) {
                CPDFEditArea currentArea = areaImpl;
                if (currentArea.isValid()) {
                    if (textArea.getPtr() == currentArea.getPtr()) {
                        return currentArea;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Rebuilds editAreas with only the valid, non-empty areas. Empty text areas are also removed
     * from the native edit page when it is valid; areas of other kinds are never treated as empty.
     */
    protected void removeEmptyEditAreas(){
        if (pdfPage == null){
            return;
        }
        List<CPDFEditArea> targets = new ArrayList<>();
        CPDFEditPage editPage = pdfPage.getEditPage(false);
        for (CPDFEditArea areaImpl : editAreas){
            if (areaImpl != null) {
                CPDFEditArea currentArea = areaImpl;
                if (currentArea.isValid()) {
                    if (currentArea instanceof CPDFEditTextArea){
                        CPDFEditTextArea textArea = (CPDFEditTextArea) currentArea;
                        if (textArea.isEmptyArea()){
                            if (editPage != null && editPage.isValid()) {
                                editPage.removeArea(textArea);
                            }
                            continue;
                        }
                    }
                    targets.add(currentArea);
                }
            }
        }
        // Clearing and refilling keeps the same list object, which the edit selection helper also
        // holds.
        editAreas.clear();
        editAreas.addAll(targets);
    }

    /**
     * getFrame(true) makes text and image areas recompute their frame; path areas are left as they
     * are.
     */
    public void updateEditFrame(CPDFEditArea editArea) {
        if (parentView == null) {
            return;
        }
        if (editArea == null || !editArea.isValid()) {return;}
        if (editArea instanceof CPDFEditTextArea){
            CPDFEditTextArea textArea = (CPDFEditTextArea) editArea;
            textArea.getFrame(true);
        } else if (editArea instanceof CPDFEditImageArea) {
            CPDFEditImageArea imageArea = (CPDFEditImageArea) editArea;
            imageArea.getFrame(true);
        }
    }

    /**
     * Ends cursor input on the edit delegate, taking the focused area from typing back to
     * selection.
     */
    public void setEditSelectMode() {
        EditPageHelper editPageHelper = getEditPageHelper();
        if (editPageHelper != null){
            editPageHelper.endCursorInput();
        }
    }

    /**
     * Forwards a drag to the handler for the area's kind. Text and path areas move or resize their
     * frame in page units; image areas go through dispatchImageAreaDrag with the drag mode. finish
     * commits the frame and reloads the area list.
     */
    protected void dragEditArea(CPDFEditArea editArea, float dir_x, float dir_y, float resize_w, float resize_h,
                                boolean finish, CPDFEditPageDragHelper.EditDragMode mode) {
        if (parentView == null) {
            return;
        }
        if (editArea == null || !editArea.isValid()) {return;}
        if (editArea instanceof CPDFEditTextArea){
            CPDFEditTextArea textArea = (CPDFEditTextArea) editArea;
            updateTextAreaFrame(textArea, dir_x, dir_y, resize_w, resize_h, finish);
        }
        if (editArea instanceof CPDFEditImageArea) {
            CPDFEditImageArea imageArea = (CPDFEditImageArea) editArea;
            dispatchImageAreaDrag(imageArea, dir_x, dir_y, resize_w, resize_h, finish, mode);
        }
        if (editArea instanceof CPDFEditPathArea){
            CPDFEditPathArea pathArea = (CPDFEditPathArea) editArea;
            updatePathAreaFrame(pathArea, dir_x, dir_y, resize_w, resize_h, finish);
        }
    }

    /**
     * Applies a drag to dst and keeps it inside focus, in y-down coordinates. In TAP_RECT mode the
     * rect moves and keeps its size: with focus (0,0,500,500), dst (100,100,200,200) and a dir_x
     * of -150, the left becomes 0 and the right 100. In other modes each edge is clamped
     * separately and kept at least 80 units from the opposite side of focus.
     */
    protected void clampRectToFocus(RectF focus, RectF dst, float dir_x, float dir_y, float resize_w, float resize_h, CPDFEditPageDragHelper.EditDragMode mode) {
        if (focus == null || dst == null) {
            return;
        }
        float left = dst.left + dir_x;
        // dir_y is subtracted from the top and resize_h from the bottom, the opposite sign to the
        // x values.
        float top = dst.top - dir_y;
        float right = dst.right + resize_w;
        float bottom = dst.bottom - resize_h;
        float minWidth = 80;
        float minHeight = 80;
        if (mode == CPDFEditPageDragHelper.EditDragMode.TAP_RECT) {
            if (left < focus.left) {
                left = focus.left;
                right = left + (dst.right - dst.left);
            } else if (left > focus.right - (dst.right - dst.left)) {
                left = focus.right - (dst.right - dst.left);
                right = left + (dst.right - dst.left);
            }

            if (top < focus.top) {
                top = focus.top;
                bottom = top + (dst.bottom - dst.top);
            } else if (top > focus.bottom - (dst.bottom - dst.top)) {
                top = focus.bottom - (dst.bottom - dst.top);
                bottom = top + (dst.bottom - dst.top);
            }
        } else {
            if (left < focus.left) {
                left = focus.left;
            } else if (left > focus.right - minWidth) {
                left = focus.right - minWidth;
            }

            if (top < focus.top) {
                top = focus.top;
            } else if (top > focus.bottom - minHeight) {
                top = focus.bottom - minHeight;
            }

            if (right > focus.right) {
                right = focus.right;
            }else if (right < focus.left + minWidth){
                right = focus.left + minWidth;
            }

            if (bottom > focus.bottom) {
                bottom = focus.bottom;
            }else if (bottom < focus.top + minHeight){
                bottom = focus.top + minHeight;
            }
        }
        dst.set(left, top, right, bottom);
        invalidate();
    }

    /**
     * Draws the layers in a fixed order over the rendered page: edit areas and cursor, annotations
     * with the focused one last, the attach helper's shape in progress, the active selection
     * helper, the keyboard focus box, the bookmark badge, search or replace highlights, the
     * screenshot rectangle and the display page rectangles. Early returns in the search branches
     * still draw the screenshot in screenshot mode but skip the display page rectangles.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        CPDFReaderView docView = getReaderView();
        if (attachedFlag.get()) {
            // A page that can no longer be loaded switches this view out of edit mode until an
            // edit-area job succeeds again.
            if (docView == null || !ensurePageLoaded()){
                attachedFlag.set(false);
            }else{
                CPDFPage currentPage = pdfPage;
                RectF rect = docView.getPageNoZoomSize(currentPage.getPageNum());
                Matrix displayMatrix = new Matrix();
                // Display matrix for the unzoomed page, handed to the delegate to map edit areas
                // out of page space.
                currentPage.getDisplayMatrix(displayMatrix, docView.isCropMode(),0 ,0 , rect.width(), rect.height(),0);
                EditPageHelper editPageHelper  = getEditPageHelper();
                if(editPageHelper != null){
                    editPageHelper.drawEditAreas(currentPage, canvas, editAreas, scaleValue, displayMatrix);
                    editPageHelper.drawCursor(canvas, this);
                }
            }
        }
        if (annotsReady.get() && docView != null) {
            if (annotImpls != null && annotImpls.size() > 0) {
                // Indexed loop over the copy-on-write list. The focused proxy is skipped here and
                // drawn after the rest so it sits on top.
                for (int i = 0, size = annotImpls.size(); i < size; i++) {
                    CPDFBaseAnnotImpl annotImpl = annotImpls.get(i);
                    if (annotImpl != null && annotImpl != focusedAnnot) {
                        CPDFAnnotation annotation = annotImpl.onGetAnnotation();
                        if (annotation != null && annotation.isValid()) {
                            // When the reader hides annotations, form widgets are still drawn.
                            if (docView.isAnnotationsVisible() || annotation.getType() == CPDFAnnotation.Type.WIDGET) {
                                if (annotImpl.isVisible() && !annotation.isHidden()) {
                                    annotImpl.onDraw(this.getContext(), canvas, scaleValue);
                                } else if (docView.getViewMode() == CPDFReaderView.ViewMode.FORM) {
                                    annotImpl.onDraw(this.getContext(), canvas, scaleValue);
                                }
                            }
                        }
                    }
                }

                CPDFReaderView.ViewMode mode = docView.getViewMode();
                // The focused proxy draws when visible, or when hidden while the view is in form
                // mode.
                if (focusedAnnot != null) {
                    CPDFAnnotation annotation = focusedAnnot.onGetAnnotation();
                    if (annotation != null && annotation.isValid()) {
                        if (focusedAnnot.isVisible() && !annotation.isHidden()) {
                            focusedAnnot.onDraw(this.getContext(), canvas, scaleValue);
                        } else if (annotation.isHidden() && (mode == CPDFReaderView.ViewMode.FORM)) {
                            focusedAnnot.onDraw(this.getContext(), canvas, scaleValue);
                        }
                    }
                }
            }
        }

        // Shows the shape the attach helper is creating while the add-annotation tool is active.
        if (docView != null && docView.getTouchMode() == CPDFReaderView.TouchMode.ADD_ANNOT) {
            if (annotAttachHelper != null) {
                annotAttachHelper.onDraw(canvas);
            }
        }

        //draw selection rect
        if (!attachedFlag.get()) {
            // Only one selection helper draws: the plain one outside edit mode and the edit one
            // while attachedFlag is set.
            if (selectionHelper != null && selectionHelper.isAttached()) {
                selectionHelper.onDraw(canvas);
            }
        }else {
            if (editSelectionHelper != null && editSelectionHelper.isAttached()) {
                editSelectionHelper.onDraw(canvas);
            }
        }

        // Draws the keyboard accessibility focus box after refreshing its bounds from the
        // accessibility nodes.
        drawScreenShotRect(canvas);

        if (pdfDocument != null
                && pdfDocument.isValid()
                && pdfDocument.hasBookmark(getPageNum()) && readerAttribute != null && readerAttribute.bookmarkImage != null &&
                !readerAttribute.bookmarkImage.isRecycled() && readerAttribute.bookmarkImageRect != null) {
            // The badge is 5% of the view width, placed 10 px from the top-right corner, with its
            // height keeping the source image's ratio: a 1000 px wide view gives a badge from x
            // 940 to 990, 50 px wide.
            float scale = getWidth() * bookmarkWidthRatio;
            float initialHeight = scale * readerAttribute.bookmarkImageRect.height() / readerAttribute.bookmarkImageRect.width();
            scratchRect.set(getWidth() * (1 - bookmarkWidthRatio) - bookmarkMargin, 0, getWidth() - bookmarkMargin, initialHeight);
            canvas.drawBitmap(readerAttribute.bookmarkImage, readerAttribute.bookmarkImageRect, scratchRect, null);
        }

        // In content-edit mode, while no keyword search runs, highlights the edit search results
        // of this page and then the pending replace-all ranges.
        if(docView != null
                && docView.getViewMode() == CPDFReaderView.ViewMode.PDFEDIT
                && !docView.isSearchingKeyword()
                && docView.getEditTextSearchReplace()!=null
                && docView.getEditTextSearchReplace().getCurrentSearchResult()!=null){
            List<CPDFEditFindSelection> replaceSelections = docView.getEditTextSearchReplace().getCurrentSearchResult().get(getPageNum());
            if(replaceSelections!=null){
                // A missing page ends drawing here; the screenshot is still drawn in screenshot
                // mode.
                CPDFPage currentPage = docView.getPDFDocument().pageAtIndex(getPageNum());
                if (currentPage == null || !currentPage.isValid()){
                    if (docView.getTouchMode() == CPDFReaderView.TouchMode.SCREENSHOT) {
                        drawScreenShot(canvas);
                    }
                    return;
                }
                int currentSearchPageIndex = docView.getEditTextSearchReplace().getCurrentPageIndex();
                int index = 0;
                int currentSearchCharIndex = docView.getEditTextSearchReplace().getCurrentSelectionIndex();
                boolean isSelectCurrent = docView.getEditTextSearchReplace().isSelectCurrent();
                RectF pageRect = docView.getPageNoZoomSize(getPageNum());
                // index counts every entry, null ones included, so it lines up with the search's
                // current selection index.
                for (CPDFEditFindSelection replaceSelection : replaceSelections) {
                    if (replaceSelection != null){
                        List<RectF> fixedCharRects = replaceSelection.getSelections();
                        if (fixedCharRects != null) {
                            for (RectF rectF : fixedCharRects) {
                                // Result rects are in page space; they are converted to unzoomed
                                // view space and then scaled to the current zoom.
                                RectF pdfRect = currentPage.convertRectFromPage(docView.isCropMode(), pageRect.width(), pageRect.height(), rectF);
                                TMathUtils.scaleRectF(pdfRect,
                                        tempRect2, scaleValue);
                                // Only the current result on the current search page gets the
                                // focused paints, and only while isSelectCurrent is true.
                                if (currentSearchPageIndex == getPageNum() && currentSearchCharIndex == index && isSelectCurrent) {
                                    canvas.drawRect(tempRect2, readerAttribute.searchtextfocusedPaint);
                                    canvas.drawRect(tempRect2, readerAttribute.searchtextFocusedStrikePaint);
                                } else {
                                    canvas.drawRect(tempRect2, readerAttribute.searchtextNormalPaint);
                                    canvas.drawRect(tempRect2, readerAttribute.searchTextNormalStrikePaint);
                                }
                            }
                        }
                    }
                    index++;
                }
            }

            CPDFEditTextSearchReplace textSearchReplace = docView.getEditTextSearchReplace();
            if (textSearchReplace != null) {
                SparseArray<ArrayList<CPDFEditFindSelection>> replaceAllSelections = textSearchReplace.getAllReplaceSelections();
                if (replaceAllSelections == null || replaceAllSelections.size() == 0) {
                    if (docView.getTouchMode() == CPDFReaderView.TouchMode.SCREENSHOT) {
                        drawScreenShot(canvas);
                    }
                    return;
                }
                ArrayList<CPDFEditFindSelection> pageReplaceSelections = replaceAllSelections.get(pageNum);
                if (pageReplaceSelections == null || pageReplaceSelections.size() == 0){
                    if (docView.getTouchMode() == CPDFReaderView.TouchMode.SCREENSHOT) {
                        drawScreenShot(canvas);
                    }
                    return;
                }
                for (CPDFEditFindSelection replaceSelection : pageReplaceSelections) {
                    if (replaceSelection == null) {
                        continue;
                    }
                    if (replaceSelection.getTextArea() == null || replaceSelection.getCharReplaceRange() == null) {
                        continue;
                    }
                    // Selections are fetched from the text area for just the replaced character
                    // range.
                    List<CPDFEditSelection> selections = replaceSelection.getTextArea().getCurrentAreaSelections(replaceSelection.getCharReplaceRange().getBegin(), replaceSelection.getCharReplaceRange().getEnd());

                    RectF pageRect = docView.getPageNoZoomSize(getPageNum());
                    if (selections == null) {
                        continue;
                    }
                    float scale = getScaleValue();
                    List<RectF> rectFS = new ArrayList<>();
                    if (!ensurePageLoaded()) {
                        if (docView.getTouchMode() == CPDFReaderView.TouchMode.SCREENSHOT) {
                            drawScreenShot(canvas);
                        }
                        return;
                    }
                    for (CPDFEditSelection selection : selections) {
                        if (selection == null) {
                            continue;
                        }
                        RectF rect = selection.getRectF();
                        RectF pdfRect = pdfPage.convertRectFromPage(docView.isCropMode(), pageRect.width(), pageRect.height(), rect);
                        TMathUtils.scaleRectF(pdfRect, pdfRect, scale);
                        rectFS.add(pdfRect);
                    }
                    for (RectF rectF : rectFS) {
                        // Replaced ranges are filled with backgroundPaint, which is the config's
                        // replace colour when one was set.
                        canvas.drawRect(rectF, backgroundPaint);
                    }
                }
            }
        }
        else if (parentView != null && parentView instanceof CPDFReaderView && readerAttribute != null
                && docView.isSearchingKeyword()){
            // Keyword search: the searcher's rects are already in unzoomed view space, so they are
            // only scaled.
            ITextSearcher textSearcher = docView.getTextSearcher();
            if (textSearcher == null) {
                if (docView.getTouchMode() == CPDFReaderView.TouchMode.SCREENSHOT) {
                    drawScreenShot(canvas);
                }
                return;
            }

            List<RectF> selections = textSearcher.getSelections(pageNum);
            if (selections == null) {
                if (docView.getTouchMode() == CPDFReaderView.TouchMode.SCREENSHOT) {
                    drawScreenShot(canvas);
                }
                return;
            }
            List<RectF> selectedSelections = textSearcher.getSelectedSelections();
            // Unselected matches are drawn first in the normal paints. Matches in the selected
            // list are skipped here and drawn afterwards in the focused paints, only on the
            // searcher's current page.
            for (RectF rect : selections) {
                if (rect != null) {
                    if (selectedSelections == null || !selectedSelections.contains(rect)) {
                        TMathUtils.scaleRectF(rect, tempRect2, scaleValue);
                        canvas.drawRect(this.tempRect2, readerAttribute.searchtextNormalPaint);
                        canvas.drawRect(this.tempRect2, readerAttribute.searchTextNormalStrikePaint);
                    }
                }
            }

            if (textSearcher.getCurrentPageIndex() == pageNum) {
                selectedSelections = textSearcher.getSelectedSelections();
                if (selectedSelections == null) {
                    if (docView.getTouchMode() == CPDFReaderView.TouchMode.SCREENSHOT) {
                        drawScreenShot(canvas);
                    }
                    return;
                }
                for (RectF rect : selectedSelections) {
                    if (rect == null) {
                        continue;
                    }
                    TMathUtils.scaleRectF(rect, tempRect2, scaleValue);
                    canvas.drawRect(this.tempRect2, readerAttribute.searchtextfocusedPaint);
                    canvas.drawRect(this.tempRect2, readerAttribute.searchtextFocusedStrikePaint);
                }
            }
        }

        if (docView != null && docView.getTouchMode() == CPDFReaderView.TouchMode.SCREENSHOT) {
            drawScreenShot(canvas);
        }
        // Drawn last, so the display page rectangles sit on top of every other layer.
        drawDisplayPageRects(canvas);
    }

    /**
     * Gives a long press to the annotation proxies first, from the end of the list backwards so
     * the proxy drawn last is asked first; once one handles it, the remaining proxies lose focus.
     * Outside edit mode and only in a browse touch mode, text selection or the long-press menu
     * follows. In edit mode the area under the point is focused and selected; failing that, the
     * edit state is dismissed and the edit menu opens unless an image crop is running.
     */
    protected void handleLongPress(float x, float y) {
        boolean handledFlag = false;
        if (annotsReady.get()) {
            if (annotImpls != null) {
                int size = annotImpls.size();
                if (size > 0) {
                    // Proxies work in unzoomed view units, so the touch point is divided by the
                    // scale.
                    float pdfX = x / scaleValue;
                    float pdfY = y / scaleValue;
                    for (int i = size - 1; i >= 0; i--) {
                        CPDFBaseAnnotImpl widgetProxy = annotImpls.get(i);
                        if (widgetProxy != null) {
                            if (parentView.isAnnotationsVisible() || widgetProxy.getAnnotType() == CPDFAnnotation.Type.WIDGET) {
                                if (handledFlag) {
                                    widgetProxy.setFocused(false);
                                    continue;
                                }

                                CPDFAnnotation annotation = widgetProxy.onGetAnnotation();
                                if (annotation == null || !annotation.isValid()) {
                                    continue;
                                }
                                // Read-only annotations ignore long presses.
                                if (annotation.isReadOnly()) {
                                    continue;
                                }
                                handledFlag |= widgetProxy.onLongPress(pdfX, pdfY);
                                if (handledFlag) {
                                    CPDFAnnotation currentAnnot = widgetProxy.onGetAnnotation();
                                    if (currentAnnot == null || !currentAnnot.isValid()) {
                                        continue;
                                    }
                                    // After a proxy handled the press, the page's focus follows
                                    // that proxy's own focus flag.
                                    setFocusAnnot(widgetProxy, widgetProxy.isFocused());
                                    if (widgetProxy.isFocused()) {
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        if (!attachedFlag.get()) {
            // Outside a browse touch mode nothing further happens, whatever the proxies did.
            if (!isBrowseTouchMode()) {
                return;
            }
            if (!handledFlag && selectionHelper != null) {
                handledFlag = selectionHelper.onLongPress(x, y);
            }
            if (!handledFlag) {
                showLongPressMenu(x, y);
            }
        }else {
            // In edit mode, a long press focuses the edit area under the point
            if (handledFlag || editSelectionHelper == null) {
                return;
            }
            EditPageHelper editPageHelper = getEditPageHelper();
            if (editPageHelper == null) {
                return;
            }
            CPDFEditArea findArea = editPageHelper.findAreaAt(x, y);
            // The delegate's hit is mapped to the instance in editAreas, so the selection helper
            // works on the same object it was given.
            CPDFEditArea editArea = findEditArea(findArea);
            if (editArea != null && editArea.isValid()){
                ((CPDFEditPageSelections)editSelectionHelper).setCurrentFocusTextArea(editArea);
                handledFlag = editSelectionHelper.onLongPress(x, y);
            }
            if (!handledFlag){
                editPageHelper.setCurrentEditArea(null);
                editPageHelper.dismissEditState();
                // During an image crop, a long press on empty space shows no menu.
                if (editPageHelper.isCropping()){
                    return;
                }
                showEditLongPressMenu(x, y);
            }
        }
    }

    /**
     * Cancels whichever selection helper is active for the current mode. The edit helper is
     * cancelled with false here and with true in cancelEditSelections.
     */
    public void cancelSelections() {
        if(!attachedFlag.get()){
            if (selectionHelper != null) {
                selectionHelper.cancelSelections();
            }
        }else {
            if (editSelectionHelper != null && editSelectionHelper.isAttached()) {
                editSelectionHelper.cancelSelections(false);
            }
        }
    }

    void cancelEditSelections(){
        if(attachedFlag.get()){
            if (editSelectionHelper != null && editSelectionHelper.isAttached()) {
                editSelectionHelper.cancelSelections(true);
            }
        }
    }

    /**
     * Scrolls the reader so the focused annotation's bottom edge stays visible above a band of
     * offsetY pixels at the bottom of the screen. With a screen height of 2000 and an offsetY of
     * 800 the limit is 1200; an annotation bottom at window y 1500 makes the reader fling by 300.
     */
    public void setReadViewOffsetY(int offsetY) {
        CPDFReaderView cpdfReaderView = getReaderView();
        if (cpdfReaderView == null || super.pdfPage == null) {
            return;
        }
        if (focusedAnnot != null) {
            RectF pageNoZoomSize = cpdfReaderView.getPageNoZoomSize(getPageNum());
            RectF annotationRect = focusedAnnot.getAnnotationRect();
            if (annotationRect == null || pageNoZoomSize == null) {
                return;
            }
            RectF rectF = new RectF();
            rectF.set(annotationRect.left, annotationRect.top, annotationRect.right, annotationRect.bottom);
            rectF.set(super.pdfPage.convertRectFromPage(cpdfReaderView.isCropMode(), pageNoZoomSize.width(), pageNoZoomSize.height(),
                    rectF));
            rectF.set(rectF.left * getScaleValue(), rectF.top * getScaleValue(), rectF.right * getScaleValue(),
                    rectF.bottom * getScaleValue());
            TMathUtils.scaleRectF(rectF, rectF, 1 / getScaleValue());
            // The annotation bottom in unzoomed view units, times the reader's PDF scale, plus
            // this view's window offset gives its window y.
            float scale = cpdfReaderView.getPDFScale(0);

            int[] location = new int[2];
            getLocationInWindow(location);

            int y = (int) (rectF.bottom * scale + location[1]);
            int viewHeight = CPDFScreenUtils.getScreenHeight(cpdfReaderView.getContext()) - offsetY;
            if (y > viewHeight) {
                cpdfReaderView.flingTo(0, y-viewHeight);
            }
        }
    }

    /**
     * Focuses the proxy; passing null clears the focus.
     */
    public void setFocusAnnot(CPDFBaseAnnotImpl annot) {
        setFocusAnnot(annot, true);
    }

    /**
     * Stores the focused proxy, sets its focus flag and reports the change to the reader's select
     * callback. A call that would change nothing returns early. Focusing a new proxy unfocuses the
     * old one and reports it as deselected; clearing focus reports the old proxy, or null when
     * there was none. The callback step is skipped when the reader or callback is missing, though
     * the field is already updated.
     */
    public void setFocusAnnot(CPDFBaseAnnotImpl<CPDFAnnotation> annot, boolean isFocus) {
        if (this.focusedAnnot == annot && (annot == null || annot.isFocused() == isFocus)) {
            return;
        }
        CPDFBaseAnnotImpl oldAnnot = this.focusedAnnot;
        this.focusedAnnot = annot;
        if (annot != null) {
            annot.setFocused(isFocus);
        }
        CPDFReaderView readerView = getReaderView();
        if (readerView == null) {
            return;
        }
        CPDFSelectAnnotCallback selectAnnotCallback = readerView.getSelectAnnotCallback();
        if (selectAnnotCallback == null) {
            return;
        }
        if (isFocus && annot != null) {
            selectAnnotCallback.onAnnotationSelected(this, annot);
            if (oldAnnot != null && oldAnnot != annot) {
                oldAnnot.setFocused(false);
                selectAnnotCallback.onAnnotationDeselected(this, oldAnnot);
            }
        } else {
            if (oldAnnot != null) {
                oldAnnot.setFocused(false);
                selectAnnotCallback.onAnnotationDeselected(this, oldAnnot);
            } else {
                selectAnnotCallback.onAnnotationDeselected(this, null);
            }
        }
    }

    /**
     * Normalises the two corner points into screenShotRect, clamps it to the view, dims the area
     * outside it, and draws the border, dashed outline and four corner dots. The border is inset
     * by half its stroke width, 2.5 px for a width of 5, and the dim cut-out is grown by the same
     * amount.
     */
    protected void drawScreenShot(Canvas canvas) {
        //initialize rectangle points
        if (dragStartPoint.x < dragCurrentPoint.x){
            screenShotRect.left = dragStartPoint.x;
            screenShotRect.right = dragCurrentPoint.x;
        } else {
            screenShotRect.left = dragCurrentPoint.x;
            screenShotRect.right = dragStartPoint.x;
        }
        if (dragStartPoint.y < dragCurrentPoint.y){
            screenShotRect.top = dragStartPoint.y;
            screenShotRect.bottom = dragCurrentPoint.y;
        } else {
            screenShotRect.top = dragCurrentPoint.y;
            screenShotRect.bottom = dragStartPoint.y;
        }

        // Clamped to the view, so dragging past an edge still draws within the page.
        if (screenShotRect.left <= 0){
            screenShotRect.left = 0;
        }
        if (screenShotRect.top <= 0){
            screenShotRect.top = 0;
        }
        if (screenShotRect.right >= getWidth()){
            screenShotRect.right = getWidth();
        }
        if (screenShotRect.bottom >= getHeight()){
            screenShotRect.bottom = getHeight();
        }

        float offset = borderPaint.getStrokeWidth() / 2f;
        int save = -1;

        if (highlightPaint.getColor() != Color.TRANSPARENT){
            save = canvas.save();

            clipDrawRect.set(screenShotRect.left - offset, screenShotRect.top - offset,screenShotRect.right + offset,screenShotRect.bottom + offset);
            // Clipping with DIFFERENCE excludes the rectangle, so the full-canvas fill dims only
            // what lies outside it.
            canvas.clipRect(clipDrawRect, Region.Op.DIFFERENCE);
            canvas.drawRect(0,0,canvas.getWidth(),canvas.getHeight(),highlightPaint);

            canvas.restoreToCount(save);
        }

        // A rectangle 1 px wide or less counts as no selection and shows only the dimming.
        if (screenShotRect.width() > 1)
        {
            dragCurrentRect.set(screenShotRect.left + offset, screenShotRect.top + offset, screenShotRect.right - offset, screenShotRect.bottom - offset);
            canvas.drawRect(dragCurrentRect, borderPaint);

            canvas.drawLine(screenShotRect.left, screenShotRect.top, screenShotRect.right, screenShotRect.top, handlePaint);
            canvas.drawLine(screenShotRect.left, screenShotRect.top, screenShotRect.left, screenShotRect.bottom, handlePaint);
            canvas.drawLine(screenShotRect.right, screenShotRect.top, screenShotRect.right, screenShotRect.bottom, handlePaint);
            canvas.drawLine(screenShotRect.left, screenShotRect.bottom, screenShotRect.right, screenShotRect.bottom, handlePaint);

            canvas.drawCircle(screenShotRect.left, screenShotRect.top, 15, fillPaint);
            canvas.drawCircle(screenShotRect.left, screenShotRect.bottom, 15, fillPaint);
            canvas.drawCircle(screenShotRect.right, screenShotRect.top, 15, fillPaint);
            canvas.drawCircle(screenShotRect.right, screenShotRect.bottom, 15, fillPaint);
        }
    }

    /**
     * Collapses both corner points to the origin; does nothing when no rectangle wider than 1 px
     * was drawn.
     */
    public void clearScreenShotRect(){
        if (screenShotRect.width() > 1)
        {
            dragStartPoint.set(0,0);
            dragCurrentPoint.set(0,0);
            invalidate();
        }
    }

    /**
     * Moves both corner points by the delta, keeping the size, and stops at the view edges.
     * Assumes the start point is the top-left corner, as after ACTION_UP: with a start x of 20 and
     * a delta of -50, the rectangle moves by only -20.
     */
    void moveSelection(float taps_dx, float taps_dy) {
        if (taps_dx < 0) {
            if (dragStartPoint.x < -taps_dx) {
                float shiftX = -dragStartPoint.x;
                dragStartPoint.offset(shiftX, 0);
                dragCurrentPoint.offset(shiftX, 0);
            } else {
                dragStartPoint.offset(taps_dx, 0);
                dragCurrentPoint.offset(taps_dx, 0);
            }
        } else {
            // Moving right stops once the current point, the right edge, reaches the view width.
            if (dragCurrentPoint.x + taps_dx > getWidth()) {
                dragStartPoint.offset(getWidth() - dragCurrentPoint.x, 0);
                dragCurrentPoint.offset(getWidth() - dragCurrentPoint.x, 0);
            } else {
                dragStartPoint.offset(taps_dx, 0);
                dragCurrentPoint.offset(taps_dx, 0);
            }
        }

        if (taps_dy < 0) {
            if (dragStartPoint.y < -taps_dy) {
                float shiftY = -dragStartPoint.y;
                dragStartPoint.offset(0, shiftY);
                dragCurrentPoint.offset(0, shiftY);
            } else {
                dragStartPoint.offset(0, taps_dy);
                dragCurrentPoint.offset(0, taps_dy);
            }
        } else {
            if (dragCurrentPoint.y + taps_dy > getHeight()) {
                dragStartPoint.offset(0, getHeight() - dragCurrentPoint.y);
                dragCurrentPoint.offset(0, getHeight() - dragCurrentPoint.y);
            } else {
                dragStartPoint.offset(0, taps_dy);
                dragCurrentPoint.offset(0, taps_dy);
            }
        }
    }

    // dragMode: 2 top-left, 3 bottom-left, 4 top-right, 5 bottom-right handle
    void resizeSelection(float taps_dx, float taps_dy) {
        // Smallest width and height in pixels that a corner drag may leave.
        int minResolution = 100;

        // Top-left handle: the start point moves, clamped at 0 and to 100 px before the current
        // point. Example: a start x of 100, a current x of 350 and a delta of 200 give a start x
        // of 250.
        if (dragMode == 2) {
            if (taps_dx < 0) {
                if (dragStartPoint.x < -taps_dx) {
                    dragStartPoint.offset(-dragStartPoint.x, 0);

                } else {
                    dragStartPoint.offset(taps_dx, 0);

                }
            } else {
                if ((dragStartPoint.x + taps_dx) >= (dragCurrentPoint.x - minResolution)) {
                    dragStartPoint.x = dragCurrentPoint.x - minResolution;
                } else {
                    dragStartPoint.offset(taps_dx, 0);
                }
            }
            if (taps_dy < 0) {
                if (dragStartPoint.y < -taps_dy) {
                    dragStartPoint.offset(0, -dragStartPoint.y);

                } else {
                    dragStartPoint.offset(0, taps_dy);

                }
            } else {
                if ((dragStartPoint.y + taps_dy) > (dragCurrentPoint.y - minResolution)) {
                    dragStartPoint.y = dragCurrentPoint.y - minResolution;
                } else {
                    dragStartPoint.offset(0, taps_dy);
                }
            }
        } else if (dragMode == 3) {

            // Bottom-left handle: start x and current y move.
            if (taps_dx < 0) {
                if (dragStartPoint.x < -taps_dx) {
                    dragStartPoint.offset(-dragStartPoint.x, 0);

                } else {
                    dragStartPoint.offset(taps_dx, 0);

                }
            } else {
                if ((dragStartPoint.x + taps_dx) >= (dragCurrentPoint.x - minResolution)) {
                    dragStartPoint.x = dragCurrentPoint.x - minResolution;
                } else {
                    dragStartPoint.offset(taps_dx, 0);
                }
            }

            if (taps_dy < 0) {
                // The current y may not come within 100 px of the start y, and moving down stops
                // at the view height.
                if (dragCurrentPoint.y < (dragStartPoint.y + minResolution)) {
                    dragCurrentPoint.y = dragStartPoint.y + minResolution;
                } else {
                    dragCurrentPoint.offset(0, taps_dy);
                }
            } else {
                if (dragCurrentPoint.y + taps_dy > getHeight()) {
                    dragCurrentPoint.offset(0, getHeight() - dragCurrentPoint.y);

                } else {
                    dragCurrentPoint.offset(0, taps_dy);

                }
            }

        } else if (dragMode == 4) {

            // Top-right handle: current x and start y move.
            if (taps_dx < 0) {
                if (dragCurrentPoint.x < (dragStartPoint.x + minResolution)) {
                    dragCurrentPoint.x = dragStartPoint.x + minResolution;
                } else {
                    dragCurrentPoint.offset(taps_dx, 0);
                }
            } else {
                if ((dragCurrentPoint.x + taps_dx) >= getWidth()) {
                    dragCurrentPoint.offset(getWidth() - dragCurrentPoint.x, 0);
                } else {
                    dragCurrentPoint.offset(taps_dx, 0);
                }
            }

            if (taps_dy < 0) {
                if (dragStartPoint.y < -taps_dy) {
                    dragStartPoint.offset(0, -dragStartPoint.y);

                } else {
                    dragStartPoint.offset(0, taps_dy);

                }
            } else {
                if ((dragStartPoint.y + taps_dy) > (dragCurrentPoint.y - minResolution)) {
                    dragStartPoint.y = dragCurrentPoint.y - minResolution;
                } else {
                    dragStartPoint.offset(0, taps_dy);
                }
            }
        } else if (dragMode == 5) {
            // Bottom-right handle: the current point moves, clamped to the view and to 100 px past
            // the start point.
            if (taps_dx < 0) {
                if (dragCurrentPoint.x < (dragStartPoint.x + minResolution)) {
                    dragCurrentPoint.x = dragStartPoint.x + minResolution;
                } else {
                    dragCurrentPoint.offset(taps_dx, 0);
                }
            } else {
                if ((dragCurrentPoint.x + taps_dx) >= getWidth()) {
                    dragCurrentPoint.offset(getWidth() - dragCurrentPoint.x, 0);
                } else {
                    dragCurrentPoint.offset(taps_dx, 0);
                }
            }

            if (taps_dy < 0) {
                if (dragCurrentPoint.y < (dragStartPoint.y + minResolution)) {
                    dragCurrentPoint.y = dragStartPoint.y + minResolution;
                } else {
                    dragCurrentPoint.offset(0, taps_dy);
                }
            } else {
                if (dragCurrentPoint.y + taps_dy > getHeight()) {
                    dragCurrentPoint.offset(0, getHeight() - dragCurrentPoint.y);

                } else {
                    dragCurrentPoint.offset(0, taps_dy);
                }
            }
        }
    }

    // returns 2..5 for a corner handle, 1 inside the selection, 0 elsewhere or while there is no selection
    int getHandleAt(float px, float py) {
        // A rectangle that is flat on either axis counts as no selection, so any touch starts a
        // new one.
        if (dragStartPoint.x == dragCurrentPoint.x || dragStartPoint.y == dragCurrentPoint.y) {
            return 0;
        }
        // Hit boxes are 100 px squares centred on the four corners, tested in the order top-left,
        // bottom-left, top-right, bottom-right, so on a small rectangle with overlapping boxes the
        // earlier one wins.
        RectF startrect = new RectF(dragStartPoint.x - handleRadius, dragStartPoint.y - handleRadius, dragStartPoint.x + handleRadius, dragStartPoint.y + handleRadius);
        RectF startTorect = new RectF(dragStartPoint.x - handleRadius, dragCurrentPoint.y - handleRadius, dragStartPoint.x + handleRadius, dragCurrentPoint.y + handleRadius);
        RectF currectTorect = new RectF(dragCurrentPoint.x - handleRadius, dragStartPoint.y - handleRadius, dragCurrentPoint.x + handleRadius, dragStartPoint.y + handleRadius);
        RectF currectrect = new RectF(dragCurrentPoint.x - handleRadius, dragCurrentPoint.y - handleRadius, dragCurrentPoint.x + handleRadius, dragCurrentPoint.y + handleRadius);
        if (startrect.contains(px, py)) {
            return 2;
        } else if (startTorect.contains(px, py)) {
            return 3;
        } else if (currectTorect.contains(px, py)) {
            return 4;
        } else if (currectrect.contains(px, py)) {
            return 5;
        } else if (screenShotRect.contains(px, py)) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Converts the screenshot rectangle from zoomed view pixels to page space: first divide by the
     * scale, then convert with the unzoomed page size. Returns null without a parent or page size.
     */
    protected RectF getScreenShotRectF() {

        if (super.parentView == null) {
            return null;
        }

        CPDFReaderView reaederView = (CPDFReaderView) super.parentView;
        RectF rectF = new RectF();
        TMathUtils.scaleRectF(screenShotRect, rectF, 1 / this.getScaleValue());
        // page size without zoom
        RectF sizeF = reaederView.getPageNoZoomSize(this.getPageNum());
        if (sizeF.isEmpty()){
            return null;
        }

        // The conversion uses the reader's crop mode, so the same view rect maps differently when
        // pages are shown cropped.
        rectF.set(pdfPage.convertRectToPage(reaederView.isCropMode(), sizeF.width(), sizeF.height(), rectF));
        return rectF;
    }

    /**
     * Renders at three times the unzoomed page size.
     */
    public Bitmap getScreenshotBitmap(){
        return getScreenshotBitmap(3);
    }

    /**
     * Renders only the screenshot region of the page, at zoomFactor times the unzoomed size, into
     * a bitmap taken from Glide's bitmap pool. Example: an unzoomed page of 600 by 800 at
     * zoomFactor 3 is laid out as 1800 by 2400; a rectangle of (200,300,400,500) at scale 2
     * becomes (100,150,200,250) unzoomed and (300,450,600,750) zoomed, so a 300 by 300 bitmap is
     * rendered from offset (300,450).
     */
    public Bitmap getScreenshotBitmap(@IntRange(from = 1, to = 6) int zoomFactor){
        if (super.parentView == null) {
            return null;
        }
        if (screenShotRect.width() == 0 || screenShotRect.height() == 0){
            return null;
        }
        float scale = 1 / this.getScaleValue();
        CPDFReaderView readerView = (CPDFReaderView)super.parentView;
        RectF sizeF = readerView.getPageNoZoomSize(this.getPageNum());
        RectF rectFShot = new RectF();
        TMathUtils.scaleRectF(screenShotRect, rectFShot, scale);

        float width = sizeF.width() * zoomFactor;
        float height = sizeF.height() * zoomFactor;

        RectF rectF = new RectF();
        TMathUtils.scaleRectF(rectFShot, rectF, (float) zoomFactor);

        CPDFPage page = readerView.getPDFDocument().pageAtIndex(this.getPageNum());
            Bitmap pdfBitmap = Glide.get(getContext()).getBitmapPool().get(Math.abs((int)rectF.width()), Math.abs((int)rectF.height()), Bitmap.Config.ARGB_8888);
            RectF cropRect = new RectF();
            // In crop mode the region offset is shifted by the page's crop bounds, scaled by the
            // same zoomFactor, before rendering.
            TMathUtils.scaleRectF(page.getCropBounds(), cropRect, zoomFactor);
            if (readerView.isCropMode()){
                readerView.getPDFDocument().renderPageScreenShotAtIndex(pdfBitmap, zoomFactor, this.getPageNum(), (int)width, (int)height,
                        (int)(rectF.left + cropRect.left), (int) (rectF.top + cropRect.top), Math.abs((int)rectF.width()), Math.abs((int)rectF.height()),
                        readerView.getReadBackgroundColor(),255,0,true,true);
            } else {
                // Without crop mode the zoomed region offset is used as it is.
                readerView.getPDFDocument().renderPageAtIndex(pdfBitmap, this.getPageNum(), (int) width, (int) height,
                        (int) (rectF.left), (int) (rectF.top), Math.abs((int)rectF.width()), Math.abs((int)rectF.height()),
                        readerView.getReadBackgroundColor(),255,0,true,true);
            }

            return pdfBitmap;
    }

    public boolean getIsFinglesInk() {
        return fingerInkMode;
    }

    public void setIsFingesInk(boolean fingesmode) {
        this.fingerInkMode = fingesmode;
    }

    public void setFingerUp(boolean up) {
        fingerUp = up;
    }

    public boolean getFingerUp() {
        return fingerUp;
    }

    /**
     * Euclidean distance between two points, used for finger spans and finger travel.
     */
    float distance(PointF p1, PointF p2) {
        return (float) Math.sqrt((p1.x - p2.x) * (p1.x - p2.x) + (p1.y - p2.y) * (p1.y - p2.y));
    }

    /**
     * Computes the cosine of the angle between the two fingers' movement vectors; a negative value
     * means they move against each other. Example: (10,0) and (-10,0) give -1 and true; (10,0) and
     * (5,5) give about 0.71 and false. A zero-length vector gives NaN, which compares false.
     */
    boolean isOppositeDirection(PointF d1, PointF c1, PointF d2, PointF c2) {

        PointF v1 = new PointF(c1.x - d1.x, c1.y - d1.y);
        PointF v2 = new PointF(c2.x - d2.x, c2.y - d2.y);

        float deot = (v1.x * v2.x + v1.y * v2.y) / ((float) Math.sqrt(v1.x * v1.x + v1.y * v1.y) * (float) Math.sqrt(v2.x * v2.x + v2.y * v2.y));

        // opposite direction
        if (deot < 0) {
            return true;
        } else {
            return false;
        }
    }
    private boolean isDrawing = false;
    private long lastTouchTime;

    protected RectF screenShotDrawRect;
    protected RectF screenShotClipRect;
    protected Paint screenShotPaint;

    /**
     * Routes a touch through several stages in order. With an add-annotation or erase tool, or
     * while a focused ink proxy draws or erases, it first tracks up to two fingers across page
     * views through shared fields on the reader, classifies two-finger moves as zoom or scroll and
     * finishes page turns. Then the screenshot tool, ink erasing, the focused proxy, the selection
     * or edit helper and the annotation attach helper each get the event, and the base class sees
     * it last.
     */
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        CPDFReaderView readerView = getReaderView();
        // True while an annotation tool or the ink eraser is active; together with isInkMode it
        // turns on two-finger tracking.
        boolean isInkUndoSelect = false;
        // Adding annotations or erasing ink
        if (readerView.getTouchMode() == CPDFReaderView.TouchMode.ADD_ANNOT || readerView.getTouchMode() == CPDFReaderView.TouchMode.ERASE_INK) {
            isInkUndoSelect = true;
        }
        boolean isInkMode = false;
        // Two-finger tracking also runs while the focused ink proxy is in draw or erase mode.
        if (focusedAnnot != null && focusedAnnot instanceof CPDFInkAnnotImpl && (((CPDFInkAnnotImpl) focusedAnnot).getMode() == IInkDrawCallback.Mode.DRAW || ((CPDFInkAnnotImpl) focusedAnnot).getMode() == IInkDrawCallback.Mode.ERASE)) {
            isInkMode = true;
        }
        if (isInkUndoSelect || isInkMode) {
            if (e.getAction() == MotionEvent.ACTION_DOWN) {
                //Touch point on page record
                boolean isSelectTap = false;
                // Slot 1 takes the first finger down on any page view and slot 2 the next. Each
                // slot stores a page number and raw screen points, and -1 means empty.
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
                    // One slot filled starts timing a single press; both filled, handled below, is
                    // a two-finger press, and magnifiers are then hidden on both pages involved.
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
                // For the text markup tools, a second finger that lands late during annotation
                // adding is consumed here.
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
                // The finger on this page leaves its slot; isLastPageView and isLastPageView1
                // record which slot that was.
                if (readerView.touchPageView1 == this.getPageNum()) {
                    readerView.touchPageView1 = -1;
                    isLastPageView = true;
                } else {
                    readerView.touchPageView2 = -1;
                    isLastPageView1 = true;
                }
                readerView.touchIsPress = false;
                //Determine whether one or two fingers are planted
                if ((readerView.touchPageView1 == -1 && readerView.touchPageView2 != -1) || (readerView.touchPageView1 != -1 && readerView.touchPageView2 == -1)) {
                    readerView.touchLastTimestams = System.currentTimeMillis();
                } else if (readerView.touchPageView1 == -1 && readerView.touchPageView2 == -1) {
                    readerView.touchLastTimestams = 0;
                }
                // The stored finger distance and press timestamp are reset on every lift.
                readerView.lastFingerDistance = -1;
                readerView.touchLastTimestams = 0;
                autoFocusPending = false;
                if (isLastPageView1) {//Second finger lifted: leave the selection mark once the first finger is up too
                    boolean isSelectTap = readerView.isSelectMark;
                    if (readerView.touchPageView1 == -1) {
                        readerView.isSelectMark = false;
                        readerView.touchDownTimestampsSelectMark = 0;
                    }
                    // After the second finger lifts during a selection mark the event is consumed;
                    // the mark itself ends only once the first finger is up too.
                    if (isSelectTap) {
                        return true;
                    }
                }
                // When the first finger lifts during a selection mark, the attach helper receives
                // the UP to finish the mark, which ends once slot 2 is also empty.
                if (isLastPageView) {
                    if (annotAttachHelper != null) {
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
                // While a selection mark runs, moves of a lone slot-2 finger on this page are
                // consumed.
                if (readerView.isSelectMark && readerView.touchPageView1 == -1 && readerView.touchPageView2 == this.getPageNum()) {
                    return true;
                }
                //Two fingers on different pages
                if (readerView.touchPageView1 != -1 && readerView.touchPageView2 != -1 && readerView.touchPageView1 != readerView.touchPageView2) {
                    // The view that owns slot 2 does the gesture maths; the other view only
                    // updates slot 1's point and feeds the attach helper during a selection mark.
                    if (readerView.touchPageView2 == this.getPageNum()) {
                        if (readerView.isSelectMark) {
                            return true;
                        }
                        readerView.touchPoint2.x = e.getRawX();
                        readerView.touchPoint2.y = e.getRawY();
                        if (readerView.lastFingerDistance > 0) {
                            if (readerView.gestureType == 1) {//Zoom
                                // Zooms by the ratio of the new finger span to the last one,
                                // around the fingers' midpoint: a span growing from 200 px to 220
                                // px multiplies the scale by 1.1.
                                float span = distance(readerView.touchPoint1, readerView.touchPoint2);
                                readerView.setScaleFocus((readerView.touchPoint1.x + readerView.touchPoint2.x) / 2, (readerView.touchPoint1.y + readerView.touchPoint2.y) / 2);
                                float scale = span / readerView.lastFingerDistance;
                                //Zoom in and out
                                readerView.setScale(readerView.getScale() * scale);
                            } else if (readerView.gestureType == 2) {//Move
                                readerView.scrollTouch(e);
                            } else {
                                // Undecided gesture: its type is fixed only after the fingers
                                // moved more than 15 px combined and more than 4 px each, so small
                                // jitter never picks zoom or scroll.
                                float targetMoveLength = 15;
                                float differenceX = 4;
                                float differenceY = 4;
                                if (distance(readerView.downPoint1, readerView.touchPoint1) + distance(readerView.downPoint2, readerView.touchPoint2) > targetMoveLength && distance(readerView.downPoint1, readerView.touchPoint1) > differenceX && distance(readerView.downPoint2, readerView.touchPoint2) > differenceY) {
                                    boolean isSameWay = isOppositeDirection(readerView.downPoint1, readerView.touchPoint1, readerView.downPoint2, readerView.touchPoint2);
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
                // Same slot and timestamp bookkeeping as ACTION_UP, without the selection-mark
                // handling.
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
            // Marks ink drawing active on the reader for this page view; a lifted pointer clears
            // it below.
            if (e.getAction() == MotionEvent.ACTION_DOWN) {
                ((ReaderView) getReaderView()).setDrawInk(true);
                ((ReaderView) getReaderView()).setInkPageView(this);
            } else if (e.getActionMasked() == MotionEvent.ACTION_POINTER_UP) {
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

                // With the ink tool a lifted pointer counts as a finger-up and is treated as a tap
                // at the event's first pointer.
                boolean isInk = getReaderView().getCurrentFocusedType() == CPDFAnnotation.Type.INK;
                if (isInk) {
                    fingerUp = true;
                    handleTapUp(e.getX(), e.getY());
                }
                return false;
            }

            // Two or more pointers: the magnifier is hidden, finger ink is flagged, scaling is
            // centred on the midpoint in screen coordinates, and the reader gets the event unless
            // a selection mark is in progress.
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
                // getLocationOnScreen fills the array with this view's screen offset, which turns
                // the midpoint into screen coordinates.
                getLocationOnScreen(views);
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

                // The scale centre is reset after the reader handled the event.
                readerView.setScaleCenter(-1, -1);
                return false;
            }
        }
        CPDFAnnotation.Type annotType = getReaderView().getCurrentFocusedType();
        if (!readerView.isSelectMark) {
            // For shape and markup tools, downs and moves are swallowed while a one- or two-finger
            // press is active, and ACTION_UP counts one finger off.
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
                            // After the last finger lifts from a horizontal scroll in
                            // non-continuous, non-vertical double-page mode, the page turns by how
                            // far the first finger moved: on a 1080 px screen, less than -270 px
                            // passes 0 to scrollTouch, more than 270 px passes 2, and anything
                            // between passes 1.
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
                        return true;
                    }
                }
            }
        }

        if (!readerView.isSelectMark) {
            // The same finger counting and page-turn logic for the ink tool and for a focused ink
            // proxy in draw or erase mode.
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
        // Once no finger is tracked, the gesture classification and the finger count start over
        // (after the page turn above has read them), and a final UP also ends any selection mark.
        if (readerView.touchPageView1 == -1 && readerView.touchPageView2 == -1) {
            readerView.gestureType = 0;
            readerView.pressFingerType = ReaderView.PressFingerType.PRESS0;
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

        // editEnabled follows whether a proxy holds focus at this point.
        editEnabled = focusedAnnot != null;

        CPDFReaderView.TouchMode touchMode = ((CPDFReaderView) super.parentView).getTouchMode();
        //Handle screenshots
        if (touchMode == CPDFReaderView.TouchMode.SCREENSHOT) {
            // ACTION_DOWN clears the other pages' screenshots, so only one page holds a rectangle,
            // and then picks the gesture with getHandleAt; a new rectangle starts at the touch
            // point.
            if (e.getAction() == MotionEvent.ACTION_DOWN) {
                isScreenShotMoved = false;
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
                // Moves and resizes use the delta since the last event; a new rectangle just
                // follows the finger.
                isScreenShotMoved = true;
                if (dragMode == 1) {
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
                // Normalises the corners so later moves and resizes can treat the start point as
                // the top-left.
                float minX = Math.min(dragStartPoint.x, dragCurrentPoint.x);
                float minY = Math.min(dragStartPoint.y, dragCurrentPoint.y);
                float maxX = Math.max(dragStartPoint.x, dragCurrentPoint.x);
                float maxY = Math.max(dragStartPoint.y, dragCurrentPoint.y);

                dragStartPoint.set(minX, minY);
                dragCurrentPoint.set(maxX, maxY);


                RectF rectF = super.parentView.getPageNoZoomSize(getPageNum());
                RectF screenShotRect = getScreenShotRectF();
                IContextMenuShowListener contextMenuShowListener = ((CPDFReaderView) super.parentView).getContextMenuShowListener();
                // Only a real drag that encloses an area opens the screenshot menu. A plain tap
                // dismisses the menu, and a tap outside the rectangle also clears it.
                if (isScreenShotMoved && minX < maxX && minY < maxY) {
                    if (contextMenuShowListener != null) {
                        // Top and bottom are mirrored against the unzoomed page height, back to the
                        // page view's y-down space. For example, a height of 800 and a top of 700
                        // gives 100.
                        screenShotRect.top = Math.abs(rectF.height()) - screenShotRect.top;
                        screenShotRect.bottom = Math.abs(rectF.height()) - screenShotRect.bottom;
                        contextMenuShowListener.showContextMenu(this, IContextMenuShowListener.ContextMenuType.ScreenShot, screenShotRect);
                    }
                } else {
                    if (contextMenuShowListener != null) {
                        contextMenuShowListener.dismissContextMenu();
                    }
                    if (!this.screenShotRect.contains(e.getX(), e.getY())) {
                        clearScreenShotRect();
                    }
                }


                isScreenShotMoved = false;
            }

            // Screenshot mode consumes every event.
            return true;
        }


        boolean alreadyHandleTouch = false;

        // Ink erasing offers the event to each visible ink proxy and then consumes it.
        if (((CPDFReaderView) super.parentView).getViewMode() == CPDFReaderView.ViewMode.ANNOT  //Annotation mode
                && touchMode == CPDFReaderView.TouchMode.ERASE_INK) { //Ink erasing mode
            if (annotsReady.get() && annotImpls != null) {
                for (int i = 0; i < annotImpls.size(); i++) {
                    CPDFBaseAnnotImpl annot = annotImpls.get(i);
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

        // The focused proxy gets the first chance. When it declines, focus is dropped and any
        // annotation menu is dismissed.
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


        // Outside edit mode the plain selection helper, created if needed, gets the event. In edit
        // mode the delegate gets it first and then the edit selection helper.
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
            // The edit selection helper is created or refreshed on each edit-mode touch.
            ensureEditPageSelections();
            if (!alreadyHandleTouch && editSelectionHelper != null) {
                alreadyHandleTouch = editSelectionHelper.onTouchEvent(e);
            }
        }

        // new annot
        if (!alreadyHandleTouch && hasFocusedAnnotToAdd()) {
            // With an add tool active the attach helper owns the event, so it counts as handled
            // even if the helper declines it.
            alreadyHandleTouch = true;
            if (initInkHelper()) {
                if (e.getAction() == MotionEvent.ACTION_DOWN) {
                    lastTouchTime = System.currentTimeMillis();
                }
                boolean handle = dispatchTouchToHelper(e);
                if (handle) {
                    // A handled DOWN clears focus from annotations on every page before the new
                    // one is drawn.
                    if (e.getAction() == MotionEvent.ACTION_DOWN) {
                        if (super.parentView != null) {
                            if (super.parentView instanceof CPDFReaderView) {
                                ((CPDFReaderView) super.parentView).removeAllAnnotFocus();
                            }
                        }
                    }
                }
                // An UP the helper did not take becomes a tap; 1 is MotionEvent.ACTION_UP.
                if (!handle && 1 == e.getAction()) {
                    handleTapUp(e.getX(), e.getY());
                }
            }
        }
        // Non-short-circuit OR: the base class sees the event even when an earlier stage handled
        // it.
        boolean handleTouchEvent = alreadyHandleTouch | super.onTouchEvent(e);
        if (e.getAction() == MotionEvent.ACTION_DOWN && handleTouchEvent) {
            autoFocusPending = true;
        } else if (e.getAction() == MotionEvent.ACTION_UP || e.getAction() == MotionEvent.ACTION_CANCEL) {
            autoFocusPending = false;
        }
        return handleTouchEvent;
    }

    /**
     * Unfocuses every loaded proxy, clears the focused field and reports the deselection.
     */
    public void removeAllFocus() {
        int size;
        if (annotsReady.get() && annotImpls != null && (size = annotImpls.size()) > 0) {
            int i = 0;
            while (i < size) {
                CPDFBaseAnnotImpl impl = annotImpls.get(i);
                if (impl != null) {
                    impl.setFocused(false);
                }
                i++;
            }

        }
        setFocusAnnot(null, false);
        invalidate();
    }

    /**
     * Rebuilds the appearance of every radio button on this page whose field name matches, so the
     * rest of a group redraws after one button changes. An empty name or a list that is not ready
     * does nothing, and the view invalidates only when something matched.
     */
    public void refreshRadioGroupWidgets(String fieldName){
        if (annotsReady.get() && annotImpls != null) {
            if(!TextUtils.isEmpty(fieldName)){
                boolean need = false;
                for(Object obj:annotImpls){
                    CPDFBaseAnnotImpl impl = (CPDFBaseAnnotImpl) obj;
                    if(impl != null
                            && impl.onGetAnnotation() instanceof CPDFRadiobuttonWidget) {
                        CPDFRadiobuttonWidget widget = (CPDFRadiobuttonWidget) impl.onGetAnnotation();
                        if(widget.isValid() && fieldName.equals(widget.getFieldName())){
                            // updateAp rebuilds the native appearance; isDirty marks the proxy
                            // dirty so its next draw picks up the change.
                            widget.updateAp();
                            impl.isDirty = true;
                            need = true;
                        }
                    }
                }
                if(need){
                    invalidate();
                }
            }
        }
    }

    /**
     * Handles a tap at view coordinates. Outside edit mode the proxies, from last to first, get
     * onSingleTapUp in unzoomed units; the first to take it becomes focused and the rest lose
     * focus. In edit mode the delegate tests the edit areas. Returns whether something took the
     * tap.
     */
    protected boolean handleTapUp(float x, float y) {
        // True when the tap comes no more than 100 ms after the last ACTION_DOWN recorded by
        // onTouchEvent's add-annotation branch.
        boolean isDoubleTap = System.currentTimeMillis()-lastTouchTime <= 100;
        float dx, dy;
        int size;
        boolean result = false;

        CPDFReaderView cpdfReaderView = null;
        if (super.parentView == null || !(super.parentView instanceof CPDFReaderView)) {
            cpdfReaderView = null;
        }else {
            cpdfReaderView = (CPDFReaderView) super.parentView;
        }
        Type currentFocusedType = cpdfReaderView.getCurrentFocusedType();
        // With an annotation tool other than link selected, taps reach existing annotations only
        // when the reader allows modifying them while adding.
        if(!cpdfReaderView.canModifyWhenAddAnnot() && currentFocusedType != Type.UNKNOWN && currentFocusedType != Type.LINK){
            return false;
        }

        dx = x / scaleValue;
        dy = y / scaleValue;
        if (annotsReady.get() && !super.parentView.isEditMode()) {
            if (annotImpls != null && (size = annotImpls.size()) > 0) {
                for (int i = size - 1; i >= 0; i--) {
                    CPDFBaseAnnotImpl annot = annotImpls.get(i);
                    if (annot == null) {
                        continue;
                    }
                    if (result) {
                        annot.setFocused(false);
                        continue;
                    }
                    CPDFAnnotation annotation = annot.onGetAnnotation();
                    if(annotation == null || !annotation.isValid()) {
                        continue;
                    }
                    if (!super.parentView.isAnnotationsVisible() && annotation.getType() != Type.WIDGET) continue;

                    Type type = annotation.getType();
                    if(currentFocusedType!=Type.UNKNOWN) {
                        if (currentFocusedType == type && type == Type.WIDGET) {
                            ((CPDFWidget) annotation).getWidgetType();
                            cpdfReaderView.getCurrentFocusedFormType();
                        }
                    }
                    //只读模式
                    if (type == Type.WIDGET && (annotation.isReadOnly() || annotation.isHidden()) && ((CPDFReaderView) super.parentView).getViewMode() != CPDFReaderView.ViewMode.FORM) {
                        continue;
                    }
                    //只读或者隐藏
                    if (type == Type.STAMP && (annotation.isReadOnly() || annotation.isHidden())){
                        continue;
                    }

                    // With the link tool only link proxies are asked; other kinds are passed over.
                    if(currentFocusedType==Type.LINK && type!=Type.LINK){
                        result = false;
                    }else{
                        result |= annot.onSingleTapUp(dx, dy);
                    }

                    CPDFAnnotation tempAnnotation = annot.onGetAnnotation();
                    // Focus moves to a proxy only when it took the tap and reports itself focused.
                    if (result && tempAnnotation != null && tempAnnotation.isValid() && annot.isFocused()) {
                        setFocusAnnot(annot, annot.isFocused());
                    }
                }
            }
            ViewMode viewMode = cpdfReaderView.getViewMode();
            boolean isMarkupAnnot = (currentFocusedType==Type.HIGHLIGHT ||
                    currentFocusedType==Type.UNDERLINE ||
                    currentFocusedType==Type.STRIKEOUT ||
                    currentFocusedType==Type.SQUIGGLY);
            // A quick tap that hit nothing while a text markup tool is active in annotation mode
            // is reported to the reader callbacks as a tap on the document area.
            if(viewMode==ViewMode.ANNOT && isMarkupAnnot && !result && isDoubleTap){
                for(IReaderViewCallback viewCallback:((ReaderView)cpdfReaderView).callbacks){
                    viewCallback.onTapMainDocArea();
                }
            }
        } else if (super.parentView.isEditMode()) {
            result = true;
            EditPageHelper editPageHelperImpl = getEditPageHelper();
            if (editPageHelperImpl != null) {
                int mode = editPageHelperImpl.getEditMode();
                boolean handle = editPageHelperImpl.handleTapOnAreas(x, y, this, editAreas);
                // A tap on no area clears the current area, focus and state, except while the
                // delegate's edit mode is 12.
                if (mode != 12 && !handle) {
                    editPageHelperImpl.setCurrentEditArea(null);
                    editPageHelperImpl.clearFocus();
                    editPageHelperImpl.resetState();
                }
            }
        }
        invalidate();
        return result;
    }

    /**
     * Finds the signature proxy that wraps exactly this widget object and refreshes it. Returns
     * false when the widget is invalid, the list is not ready or no proxy wraps it.
     */
    public boolean refreshSignatureWidget(CPDFSignatureWidget widget) {
        if (widget != null && widget.isValid()) {
            int size;
            if (annotsReady.get() && annotImpls != null && (size = annotImpls.size()) > 0) {
                int i = 0;
                while (i < size) {
                    CPDFBaseAnnotImpl annot = annotImpls.get(i);
                    if (annot == null
                            || !(annot instanceof CPDFSignatureWidgetImpl)
                            || ((CPDFSignatureWidgetImpl)annot).onGetAnnotation()!=widget) {
                        i++;
                        continue;
                    }
                    ((CPDFSignatureWidgetImpl)annot).refresh();
                    return true;
                }

            }
            return false;
        }
        return false;
    }

    /**
     * After one second, marks every loaded proxy dirty and redraws; nothing happens if the list is
     * not ready by then.
     */
    public void invalidateAnnotation(){
        postDelayed(new Runnable() {
            @Override
            public void run() {
                int size;
                if (annotsReady.get() && annotImpls != null && (size = annotImpls.size()) > 0) {

                    for (int i = 0; i < size; i++) {
                        CPDFBaseAnnotImpl annot = annotImpls.get(i);
                        if (annot == null) {
                            continue;
                        }
                        annot.isDirty = true;
                    }
                    invalidate();
                }
            }
        }, 1000);
    }

    /**
     * 刷新页面文档元素
     */
    public void refreshAnnotationsAfterPageRotation(){
        // Relayouts, lets both selection helpers recompute for the new rotation, and has each
        // proxy re-read its attributes before redrawing.
        requestLayout();
        if (selectionHelper instanceof CPDFPageSelections) {
            ((CPDFPageSelections) selectionHelper).onPageRotationChanged();
        }
        if(editSelectionHelper instanceof CPDFEditPageSelections){
            ((CPDFEditPageSelections) editSelectionHelper).onPageRotationChanged();
        }
        int size;
        if (annotsReady.get() && annotImpls != null && (size = annotImpls.size()) > 0) {

            for (int i = 0; i < size; i++) {
                CPDFBaseAnnotImpl annot = annotImpls.get(i);
                if (annot == null) {
                    continue;
                }
                annot.onAnnotAttrChange();
            }
            invalidate();
        }else{
            invalidate();
        }
    }

    /**
     * 移除文档元素
     */
    public void deleteAnnotation(CPDFBaseAnnotImpl annotation) {
        // Deletes through the proxy's annotation and, when undo is enabled, records a REMOVE
        // change. The native index and attributes are read before the delete, while the annotation
        // is still intact, and the change is recorded after it.
        if (annotation == null) {
            return;
        }
        com.bririzo.core.annotation.CPDFAnnotation annotation2 = annotation.onGetAnnotation();
        if (annotation2 == null) {
            return;
        }
        int annotIndex = annotation2.getAnnotIndexFromNative();
        CPDFAnnotationChange change = null;
        if (super.parentView != null && ((CPDFReaderView) super.parentView).getUndoManager() != null && ((CPDFReaderView) super.parentView).getUndoManager().isEnable()) {
            change = new CPDFAnnotationChange(com.bririzo.core.undo.CPDFAnnotationChange.Operation.REMOVE, ((PageView) this).getPageNum(), annotation2.getAnnotationAttr());
            change.setAnnotIndex(annotIndex);
        }
        deleteAnnotation(annotation2);
        if (change != null) {
            ((AnnotationUndoManager) ((CPDFReaderView) super.parentView).getUndoManager()).recordChange(annotation, change);
        }
    }

    /**
     * Removes the annotation from the page and, on success, its proxy from the list, clearing
     * focus first. The proxy index is looked up before deleting because indexOfAnnotation's
     * equal() match needs both annotations valid; afterwards only an identity match can find it.
     * Text selections are cancelled in every case.
     */
    public void deleteAnnotation(CPDFAnnotation annotation) {
        if (annotation == null || !annotation.isValid()) {
            return;
        }
        // Loads the page on demand; a missing page ends the call.
        if (super.pdfPage == null && (super.pdfPage = super.pdfDocument.pageAtIndex(super.pageNum)) == null) {
            return;
        }
        int index = indexOfAnnotation(annotation);
        if (super.pdfPage.deleteAnnotation(annotation)) {
            if (annotImpls != null) {
                setFocusAnnot(null, false);
                if (index < 0) {
                    index = indexOfAnnotation(annotation);
                }
                if (index >= 0 && index < annotImpls.size()) {
                    try {
                        // Removal by index; any exception is printed and the list left as it is.
                        annotImpls.remove(index);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                invalidate();
            }

        }
        if (selectionHelper != null) {
            selectionHelper.cancelSelections();
        }
    }

    /**
     * Undo of an insert tries three ways to find what to delete and stops as soon as the proxy
     * list shrinks: the annotation object itself, then the proxy whose native index equals
     * annotIndex, then the nearest annotation of the same type whose rect lies within 4 units
     * summed over its four edges.
     */
    public void deleteAnnotationForUndo(CPDFAnnotation annotation, int annotIndex, CPDFAnnotationUndoAttr annotationAttr) {
        int originalSize = annotImpls != null ? annotImpls.size() : -1;
        if (annotation != null && annotation.isValid()) {
            deleteAnnotation(annotation);
        }
        int currentSize = annotImpls != null ? annotImpls.size() : -1;
        if (originalSize >= 0 && currentSize < originalSize) {
            return;
        }
        CPDFAnnotation annot = findAnnotationByIndex(annotIndex);
        if (annot != null && annot.isValid()) {
            deleteAnnotation(annot);
            currentSize = annotImpls != null ? annotImpls.size() : -1;
            if (originalSize >= 0 && currentSize < originalSize) {
                return;
            }
        }
        annot = findNearestAnnotation(annotationAttr);
        if (annot != null && annot.isValid()) {
            deleteAnnotation(annot);
            currentSize = annotImpls != null ? annotImpls.size() : -1;
        }
    }

    /**
     * add annotation
     */
    public CPDFBaseAnnotImpl addAnnotation(CPDFAnnotation annotation, boolean selected) {
        // Defaults: an undo entry is recorded and the list keeps insertion order.
        return addAnnotation(annotation, selected, true, false);
    }

    /**
     * Wraps a new native annotation in a proxy and appends it, fills missing creation and
     * modification dates, optionally re-sorts by annotIndex, records an INSERT for undo, notifies
     * the add callback and, if asked, focuses it and opens the create menu. Returns null and adds
     * nothing when the reader, document, proxy list, page or builder is missing or the builder
     * returns null.
     */
    public CPDFBaseAnnotImpl addAnnotation(CPDFAnnotation annotation, boolean selected, boolean saveUndo, boolean fixAnnotIndex) {
        if (super.parentView == null) {
            return null;
        }
        if (super.pdfDocument == null) {
            return null;
        }
        // A null list means no annotation load has published a list yet, so nothing can be added.
        if (annotImpls == null) {
            return null;
        }
        if (annotation == null || !annotation.isValid()) {
            return null;
        }
        CPDFReaderView readerView = ((CPDFReaderView) super.parentView);
        CPDFPage page = super.pdfDocument.pageAtIndex(((PageView) this).getPageNum());
        if (page == null || !page.isValid()) {
            return null;
        }
        if (null == annotImplBuilder) {
            CPDFAnnotImplRegistry annotImplRegistry = readerView.getAnnotImplRegistry();
            if (null == annotImplRegistry) {
                return null;
            }
            annotImplBuilder = new CPDFAnnotationImplBuilder(annotImplRegistry);
        }
        CPDFBaseAnnotImpl annot = annotImplBuilder.build(readerView, this, page, annotation);
        if (annot == null) {
            return null;
        }

        // Dates are filled only when missing, so annotations that already carry them keep theirs.
        if (annotation.getCreationDate() == null) {
            annotation.setCreationDate(TTimeUtil.getCurrentDate());
        }
        if (annotation.getRecentlyModifyDate() == null) {
            annotation.setRecentlyModifyDate(TTimeUtil.getCurrentDate());
        }

        annotImpls.add(annot);

        if (fixAnnotIndex) {
            try {
                // Sorts by each proxy's annotIndex, so drawing and hit testing follow that order;
                // any exception leaves the list in insertion order.
                Collections.sort(annotImpls, (Comparator<CPDFBaseAnnotImpl>) (o1, o2) -> o1.annotIndex - o2.annotIndex);
            } catch (Exception e) {
            }
        }

        if (saveUndo && readerView.getUndoManager() != null && readerView.getUndoManager().isEnable()) {
            CPDFAnnotationChange change =
                    new CPDFAnnotationChange(CPDFAnnotationChange.Operation.INSERT, (this).getPageNum(), annotation.getAnnotationAttr());
            change.setAnnotIndex(annotation.getAnnotIndexFromNative());
            ((AnnotationUndoManager) readerView.getUndoManager()).recordChange(annot, change);
        }

        CPDFAddAnnotCallback addAnnotCallback = readerView.getPdfAddAnnotCallback();
        if (addAnnotCallback != null) {
            addAnnotCallback.onAddAnnotation(this, annot);
        }
        // Above zero only while a touch is dispatched to the attach helper, which means the user
        // just drew this annotation. The tool is then reset, and selection depends on the reader's
        // auto-select setting.
        boolean oneTime = pageIndexCache>0;

        if(oneTime){
            readerView.resetFocusForAnnotType(annotation.getType());
        }

        if (selected) {
            // Annotations added outside a helper touch are focused whenever selected is true.
            if(!oneTime || readerView.isAutoSelectCreatedAnnotation()) {
                setFocusAnnot(annot, true);
                showCreateContextMenu(annot);
            }
        }
        invalidate();
        return annot;
    }

    /**
     * Returns another proxy in the list that wraps an annotation equal to the given one's but has
     * a different hash code, or null when there is none.
     */
    public CPDFBaseAnnotImpl judgeDirtyAnnotation(CPDFBaseAnnotImpl annotImpl){
        if(annotImpl==null || annotImpl.onGetAnnotation()==null || annotImpls==null){
            return null;
        }
        Iterator<CPDFBaseAnnotImpl> iterator = annotImpls.iterator();
        while (iterator.hasNext()) {
            CPDFBaseAnnotImpl impl = iterator.next();
            if(impl!=null && impl.onGetAnnotation()!=null && impl.onGetAnnotation().isValid()){
                if(annotImpl.onGetAnnotation().equal(impl.onGetAnnotation())){
                    if(annotImpl.hashCode()!=impl.hashCode()){
                        return impl;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Finds the first proxy whose valid annotation matches the given one through equal(), not by
     * reference.
     */
    public CPDFBaseAnnotImpl getAnnotImpl(CPDFAnnotation annotation){
        if(annotation==null || annotImpls==null){
            return null;
        }
        Iterator<CPDFBaseAnnotImpl> iterator = annotImpls.iterator();
        while (iterator.hasNext()) {
            CPDFBaseAnnotImpl impl = iterator.next();
            if(impl!=null && impl.onGetAnnotation()!=null && impl.onGetAnnotation().isValid()){
                if(annotation.equal(impl.onGetAnnotation())){
                    return impl;
                }
            }
        }
        return null;
    }

    /**
     * Same search as getAnnotImpl, but matched on the native annotation pointer.
     */
    protected CPDFBaseAnnotImpl findAnnotImplByPtr(long annotPtr) {
        if (annotImpls == null) return null;
        Iterator iterator = annotImpls.iterator();

        while (iterator.hasNext()) {
            CPDFBaseAnnotImpl impl = (CPDFBaseAnnotImpl) iterator.next();
            if (impl != null && impl.onGetAnnotation() != null && impl.onGetAnnotation().isValid() && impl.onGetAnnotation().equal(annotPtr)) {
                return impl;
            }
        }
        return null;
    }

    /**
     * Opens the editor with the Create type, which shows no freetext context menu.
     */
    public void createInputBox(CPDFBaseAnnotImpl annot) {
        createInputBox(annot, IContextMenuShowListener.ContextMenuType.Create);
    }

    /**
     * Places the overlay editor over an existing text-field widget or freetext annotation, hides
     * the proxy while editing, and writes the text back when the editor loses focus. The
     * annotation rect is mapped to unzoomed view space and scaled, so the editor sits over it at
     * the current zoom. Other annotation kinds get nothing beyond the editor being attached.
     */
    public void createInputBox(CPDFBaseAnnotImpl baseAnnot, IContextMenuShowListener.ContextMenuType type) {
        if (parentView == null) {
            return;
        }
        if (baseAnnot == null) {
            return;
        }
        CPDFAnnotation annotation = baseAnnot.onGetAnnotation();
        if (annotation == null) {
            return;
        }

        if (textPaint == null) {
            textPaint = new TextPaint();
            textPaint.setAntiAlias(true);
        }

        if (pdfPage == null) {
            pdfPage = pdfDocument.pageAtIndex(pageNum);
            if (pdfPage == null) {
                return;
            }
        }
        RectF pageSize = parentView.getPageNoZoomSize(getPageNum());
        if (pageSize.isEmpty()) {
            return;
        }
        RectF rect = new RectF();
        rect.set(pdfPage.convertRectFromPage(parentView.isCropMode(), pageSize.width(), pageSize.height(), annotation.getRect()));
        TMathUtils.scaleRectF(rect, rect, scaleValue);

        ensureEditTextAttached();

        if (annotation instanceof CPDFTextWidget) {
            baseAnnot.setVisible(false);
            RectF area = rect;
            CPDFTextWidget tf = (CPDFTextWidget) annotation;


            // The editor covers the widget's area at the current zoom.
            editText.setArea(area);
            int mFillColor = tf.getFillColor();
            // A fill colour of 0 is replaced by a fixed default colour so the field stays visible
            // while edited.
            if(mFillColor == 0) {
                mFillColor = Color.parseColor("#FFE9EAFC");
            }
            editText.setBgColor(mFillColor, 0xFF);
            editText.setBorderColor(tf.getBorderColor());
            editText.setBorderWidth(tf.getBorderWidth());
            // Alpha is forced to opaque, so a colour stored without alpha still shows.
            editText.setTextColor(tf.getFontColor() | 0xFF000000);
            editText.setTypeface(CPDFTextAttribute.FontNameHelper.getTypeface(getReaderView().getContext(), tf.getFontName()));
            if (! tf.isMultiLine()) {
                float realHeight = ((CPDFTextWidgetImpl)baseAnnot).getstaticLayoutHeight();
                // Centres a single line vertically: an area height of 60 and a layout height of 20
                // at scale 2 give a top padding of 10.
                int padding = (int)((area.bottom - area.top - realHeight * scaleValue) / 2);
                editText.setPadding(0, padding, 0, 0);
            }
            CPDFTextAlignment textAlignment = tf.getTextAlignment();
            Layout.Alignment align;
            switch (textAlignment) {
                case LEFT:
                    align = Layout.Alignment.ALIGN_NORMAL;
                    break;
                case CENTER:
                    align = Layout.Alignment.ALIGN_CENTER;
                    break;
                case RIGHT:
                    align = Layout.Alignment.ALIGN_OPPOSITE;
                    break;
                default:
                    align = Layout.Alignment.ALIGN_NORMAL;
                    break;
            }

            editText.setSingleLine(! tf.isMultiLine());
            editText.setAlign(align);
            editText.setText(tf.getText());
            int inputType = editText.getInputType();
            // Password fields add the password variation to the editor's current input type.
            if (tf.isPassword()) {
                editText.setInputType(inputType | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            }
            if (! tf.isMultiLine()) {
                editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
            }
            editText.setVisibility(View.VISIBLE);
            float fontSize = tf.getFontSize();
            // A near-zero font size becomes 12, and the widget itself is updated to match.
            if (Math.abs(fontSize) < 0.5) {
                fontSize = 12;
                tf.setFontSize(12);
            }
            editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize * scaleValue);

            // Read-only widgets still show the editor but get no watcher; this watcher's callbacks
            // are empty.
            if (! baseAnnot.onGetAnnotation().isReadOnly()) {
                textWatcher = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void afterTextChanged(Editable editable) {

                    }
                };
                editText.addTextChangedListener(textWatcher);
            }
            // Losing focus commits: the proxy shows again, the typed text is stored, the
            // appearance is rebuilt and the proxy is told its attributes changed.
            editText.setOnFocusChangeListener((view, hasFocus) -> {
                showOrHideSoftKeyboard(hasFocus);
                if (! hasFocus) {
                    baseAnnot.setVisible(true);
                    tf.setText(editText.getText().toString());
                    baseAnnot.isDirty = true;
                    tf.updateAp();
                    baseAnnot.onAnnotAttrChange();
                    CPDFPageView.this.invalidate();
                }
            });
            // Done clears annotation focus on all pages; returning false lets the editor also run
            // its default action handling.
            editText.setOnEditorActionListener((textView, action, event) -> {
                if (action == EditorInfo.IME_ACTION_DONE) {
                    if (parentView instanceof CPDFReaderView) {
                        ((CPDFReaderView) parentView).removeAllAnnotFocus();
                    }
                }
                return false;
            });
            editText.setFocusable(true);
            editText.setFocusableInTouchMode(true);
            CPDFPageView.this.requestLayout();
            CPDFPageView.this.invalidate();
            // Focus is requested after the layout pass, so the editor is placed before the
            // keyboard opens, and the cursor goes to the end.
            post(() -> {
                editText.requestFocus();
                editText.setSelection(editText.getText().toString().length());
            });
        } else if (annotation instanceof CPDFFreetextAnnotation) {
            // Editing an existing freetext annotation is not a draft, so the draft flag is
            // cleared.
            freetextDraftActive = false;
            baseAnnot.setVisible(false);
            CPDFFreetextAnnotation textAnnot = (CPDFFreetextAnnotation) annotation;
            applyTextStyle(textAnnot.getFreetextDa(), textAnnot.getFreetextAlignment(), textAnnot.getAlpha());
            editText.setVisibility(View.VISIBLE);
            editText.setText(textAnnot.getContent());
            editText.setSelection(editText.getText().toString().length());
            updateTextEditorBounds(rect);

            // The editor area grows with the text, starting from the annotation's rect.
            textWatcher = new TextWatcher() {

                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    updateTextEditorBounds(rect);
                }
            };
            editText.addTextChangedListener(textWatcher);
            editText.setOnFocusChangeListener((view, hasFocus) -> {
                showOrHideSoftKeyboard(hasFocus);
                if (!hasFocus) {
                    if (parentView == null) {
                        return;
                    }
                    baseAnnot.setVisible(true);
                    CPDFAnnotation annot = baseAnnot.onGetAnnotation();
                    if (annot == null) {
                        return;
                    }
                    if (!annot.isValid()) {
                        return;
                    }
                    String rawText = editText.getText().toString();
                    String text = CPDFTextUtils.filterEmoji(rawText);
                    // Text that is empty after removing emoji deletes the annotation instead of
                    // leaving an empty box.
                    if (TextUtils.isEmpty(text)) {
                        deleteAnnotation(baseAnnot);
                        return;
                    }
                    RectF pageNoZoomSize = parentView.getPageNoZoomSize(getPageNum());
                    if (pageNoZoomSize.isEmpty()) {
                        return;
                    }
                    if (pdfPage == null) {
                        pdfPage = pdfDocument.pageAtIndex(pageNum);
                        if (pdfPage == null) {
                            return;
                        }
                    }
                    // Trailing spaces give the measured editor area some slack before it is mapped back to the page.
                    editText.setText(rawText + "   ");
                    updateTextEditorBounds(rect);
                    RectF pageRect = new RectF();
                    pageRect.set(editText.getArea());
                    TMathUtils.scaleRectF(pageRect, pageRect, 1 / scaleValue);
                    // The grown editor area is scaled back to unzoomed units and converted to page
                    // space to become the new annotation rect.
                    pageRect.set(pdfPage.convertRectToPage(parentView.isCropMode(), pageNoZoomSize.width(), pageNoZoomSize.height(), pageRect));

                    textAnnot.setContentAndRect(text, pageRect);
                    // The appearance is rebuilt after the rect change, then attribute listening is
                    // switched back on.
                    annot.updateAp();
                    baseAnnot.onAnnotAttrChange();
                    annot.enableListenAttrChanged();
                }
                CPDFPageView.this.invalidate();
            });
            editText.setFocusable(true);
            editText.setFocusableInTouchMode(true);
            CPDFPageView.this.requestLayout();
            CPDFPageView.this.invalidate();
            post(() -> {
                editText.requestFocus();
            });
            // Only the FreeTextEdit type shows the annotation menu again while editing.
            if (type == IContextMenuShowListener.ContextMenuType.FreeTextEdit) {
                showAnnotContextMenu(baseAnnot, IContextMenuShowListener.ContextMenuType.FreeTextEdit);
            }
        }
    }

    /**
     * Opens an empty editor for a new freetext annotation. The given point is used as is for the
     * editor's zero-size starting area, which grows as text is typed. The style is cloned and the
     * alpha clamped to 0..255 (300 becomes 255, -5 becomes 0) and kept for the commit, which
     * happens when the editor loses focus.
     */
    public void createFreetextDraftInputBox(float pdfX, float pdfY, CPDFTextAttribute attribute,
            CPDFFreetextAnnotation.Alignment alignment, int alpha) {
        if (parentView == null || attribute == null || alignment == null) {
            return;
        }
        ensureEditTextAttached();
        if (textPaint == null) {
            textPaint = new TextPaint();
            textPaint.setAntiAlias(true);
        }
        // Listeners from any earlier use of the editor are removed first, so they cannot commit
        // into another annotation.
        editText.removeTextChangedListener(textWatcher);
        textWatcher = null;
        editText.setOnFocusChangeListener(null);

        RectF area = new RectF(pdfX, pdfY, pdfX, pdfY);
        // A clone, so later changes to the caller's attribute do not alter the draft.
        CPDFTextAttribute draftTextAttribute = attribute.clone();
        int draftAlphaValue = Math.max(0, Math.min(255, alpha));
        draftAttribute = draftTextAttribute;
        draftAlignment = alignment;
        draftAlpha = draftAlphaValue;

        applyTextStyle(draftTextAttribute, alignment, draftAlphaValue);
        editText.setOnEditorActionListener((textView, action, event) -> {
            if (action == EditorInfo.IME_ACTION_DONE) {
                if (parentView instanceof CPDFReaderView) {
                    ((CPDFReaderView) parentView).removeAllAnnotFocus();
                }
            }
            return false;
        });
        editText.setText("");
        editText.setVisibility(View.VISIBLE);
        updateTextEditorBounds(area);
        freetextDraftActive = true;

        textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                updateTextEditorBounds(area);
            }
        };
        editText.addTextChangedListener(textWatcher);
        // Losing focus commits the draft with the style captured when it opened.
        editText.setOnFocusChangeListener((view, hasFocus) -> {
            showOrHideSoftKeyboard(hasFocus);
            if (!hasFocus) {
                commitFreetextAnnotation(draftTextAttribute, alignment, draftAlphaValue);
            }
            CPDFPageView.this.invalidate();
        });
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        CPDFPageView.this.requestLayout();
        CPDFPageView.this.invalidate();
        // Focus is requested now and again after layout, in case the first request did not take.
        editText.requestFocus();
        post(() -> {
            if (editText.getVisibility() == View.VISIBLE && !editText.hasFocus()) {
                editText.requestFocus();
            }
        });
    }

    /**
     * Finishes the open draft with the style stored when it opened; does nothing when no draft is
     * active.
     */
    public void commitFreetextDraft() {
        CPDFTextAttribute attribute = draftAttribute;
        CPDFFreetextAnnotation.Alignment alignment = draftAlignment;
        if (!freetextDraftActive || attribute == null || alignment == null) {
            return;
        }
        commitFreetextAnnotation(attribute, alignment, draftAlpha);
    }

    /**
     * Discards the open draft and hides the editor without creating an annotation.
     */
    public void cancelFreetextDraft() {
        if (!freetextDraftActive) {
            return;
        }
        freetextDraftActive = false;
        draftAttribute = null;
        draftAlignment = null;
        hideTextEditor();
    }

    /**
     * Hides the editor and stops text tracking. The focus listener is not removed here, so if the
     * editor had focus, clearFocus still runs it.
     */
    public void cancelInput() {
        if (editText != null) {
            editText.removeTextChangedListener(textWatcher);
            editText.clearFocus();
            editText.setFocusable(false);
            editText.setFocusableInTouchMode(false);
            editText.setVisibility(View.GONE);
        }
    }

    /**
     * SHOW_FORCED opens the keyboard; hiding goes through this view's window token. Nothing
     * happens before the editor, and with it the input method manager, exists.
     */
    public void showOrHideSoftKeyboard(boolean show) {
        if (inputMethodManager != null) {
            if(show) {
                inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
            } else {
                inputMethodManager.hideSoftInputFromWindow(CPDFPageView.this.getWindowToken(), 0);
            }
        }
    }

    /**
     * When an area is selected while none was current, the context-menu helper is pointed at this
     * page first, so its menu acts on the right page.
     */
    protected void setCurrentFocusArea(CPDFEditArea editArea) {
        EditPageHelper editPageHelper = getEditPageHelper();
        if (editPageHelper == null) {
            return;
        }
        if (editPageHelper.getCurrentEditArea() == null) {
            if (editArea != null) {
                // This cast assumes the parent is a CPDFReaderView whenever an edit page helper
                // exists. Other listeners, such as the provider controller, get the page view with each request.
                IContextMenuShowListener contextMenuShowListener = ((CPDFReaderView) parentView).getContextMenuShowListener();
                if (contextMenuShowListener instanceof CPDFContextMenuShowHelper) {
                    ((CPDFContextMenuShowHelper) contextMenuShowListener).setPageView(this);
                }
            }
        }
        editPageHelper.setCurrentEditArea(editArea);
    }

    /**
     * Resets and refreshes the delegate, switches it to edit mode 11 when an area is still
     * current, reloads the areas, updates the edit selections and schedules one refresh.
     */
    protected void refreshEditState() {
        EditPageHelper editPageHelper = getEditPageHelper();
        if (editPageHelper != null) {
            editPageHelper.resetState();
            editPageHelper.refresh();
            if (editPageHelper.getCurrentEditArea() != null) {
                editPageHelper.setEditMode(11);
            }
        }
        loadEditAreas(false);
        if (editSelectionHelper != null) {
            editSelectionHelper.updateSelections();
        }
        invalidate();
        CPDFPageView.this.removeCallbacks(refreshEditTask);
        CPDFPageView.this.post(refreshEditTask);
    }

    /**
     * Native edit-page callback; forwards undo and redo availability to the edit manager.
     */
    @Override
    public void onUndoRedoCallback(int pageIndex, boolean canUndo, boolean canRedo) {
        CPDFReaderView cpdfReaderView = getReaderView();
        if (cpdfReaderView == null) {
            return;
        }
        cpdfReaderView.getEditManager().onUndoRedoCallback(pageIndex, canUndo, canRedo);
    }

    /**
     * Native edit-page callback that can arrive in bursts. It counts the request and refreshes at
     * once if 10 ms have passed since the last refresh of any page; otherwise it posts a refresh
     * message to the target page view.
     */
    @Override
    public void onUpdateUI(int pageIndex) {
        pendingRefresh ++;
        if (isUpdateDue(10L, true)) {
            refreshChildEditPage(pageIndex);
        } else {
            scheduleRefresh(pageIndex, false);
        }
    }

    /**
     * Marks the affected page view's annotations dirty, so its next loadAnnotations rebuilds every
     * proxy, then runs the update path on it. Falls back to this view when no child holds that
     * page.
     */
    @Override
    public void onUpdateMarkUp(int pageIndex) {
        ReaderView readerView = getReaderView();
        CPDFPageView pageView = null;
        if (readerView != null) {
            pageView = (CPDFPageView) readerView.getChild(pageIndex);
        }
        if (pageView != null) {
            pageView.annotsDirty = true;
            pageView.onUpdateUI(pageIndex);
        } else {
            annotsDirty = true;
            onUpdateUI(pageIndex);
        }
    }

    /**
     * Package-private access to the live list; once created the list object is reused, so callers
     * see later reloads.
     */
    CopyOnWriteArrayList<CPDFEditArea> getEditAreas() {
        return editAreas;
    }

    /**
     * Reloads the area list and schedules one redraw and one refresh.
     */
    public void refreshEditAreas() {
        loadEditAreas(false);
        invalidate();
        CPDFPageView.this.removeCallbacks(refreshEditTask);
        CPDFPageView.this.post(refreshEditTask);
    }

    /**
     * Turns the current text selection into a markup or redaction annotation, copies its text, or
     * starts content editing. For markups, each selection's quad bounds are mapped to view space
     * and united, and the union is mapped back to page space for the annotation rect, while the
     * selected texts are concatenated as the marked text.
     */
    public void operateSelections(SelectFuncType selectFuncType) {
        CPDFReaderView readerView = getReaderView();
        if (readerView == null) {
            return;
        }
        CPDFDocument pdfDocument = readerView.getPDFDocument();
        if (pdfDocument == null) {
            return;
        }
        // The page comes from the reader's document, not from the cached field.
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
        // Every action, the edit ones included, needs a non-empty selection.
        if (selections == null || selections.size() <= 0) {
            return;
        }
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
            RectF viewRect = pdfPage.convertRectFromPage(readerView.isCropMode(),
                    pdfSize.width(), pdfSize.height(), textRect);
            if (rectPage.isEmpty()) {
                rectPage.set(viewRect);
            } else {
                rectPage.union(viewRect);
            }
            // Texts are appended without a separator between selections.
            String selectText = textPage.getText(textSelection.getTextRange());
            if (!TextUtils.isEmpty(selectText)) {
                text.append(selectText);
            }
        }

        RectF annotRect = pdfPage.convertRectToPage(readerView.isCropMode(),
                pdfSize.width(), pdfSize.height(), rectPage);
        // Quad points come from all selections, so a multi-line selection marks each line rather
        // than the whole union box.
        PointF[] quadPoints = TextSelectionQuadPoints.collect(selections);

        if (selectFuncType == SelectFuncType.HIGHLIGHT) {
            CPDFHighlightAnnotation annotHigh = (CPDFHighlightAnnotation) pdfPage.addAnnot(
                    CPDFAnnotation.Type.HIGHLIGHT);
            if (annotHigh == null || !annotHigh.isValid()) {
                return;
            }
            annotHigh.setColor(annotAttribute.getHighlightAttr().getColor());
            annotHigh.setAlpha(annotAttribute.getHighlightAttr().getAlpha());
            annotHigh.setMarkedText(text.toString());
            annotHigh.setRect(annotRect);
            annotHigh.setQuadPoints(quadPoints);
            annotHigh.updateAp();
            // Added with an undo record but not selected; the selection is then cancelled.
            addAnnotation(annotHigh, false);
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
            // Redaction takes fill, text and outline settings instead of a colour and alpha, and
            // gets no marked text.
            annotRedact.setFillColor(annotAttribute.getRedactionAttr().getFillColor());
            annotRedact.setTextDa(annotAttribute.getRedactionAttr().getTextAttribute());
            annotRedact.setOutlineColor(annotAttribute.getRedactionAttr().getOutlineColor());
            annotRedact.setRect(annotRect);
            annotRedact.setQuadPoints(quadPoints);
            annotRedact.updateAp();
            addAnnotation(annotRedact, false);
            selectionHelper.cancelSelections();
            // Redaction also requests a new layout after adding.
            requestLayout();
        } else if (selectFuncType == SelectFuncType.EDIT_TEXT_IMAGE) {
            // The edit actions pass 3, 1 and 2 to beginEdit for text-and-image, text and image
            // editing; the selection is kept.
            readerView.getEditManager().beginEdit(3);
        } else if (selectFuncType == SelectFuncType.EDIT_TEXT) {
            readerView.getEditManager().beginEdit(1);
        } else if (selectFuncType == SelectFuncType.EDIT_IMAGE) {
            readerView.getEditManager().beginEdit(2);
        } else if (selectFuncType == SelectFuncType.COPY) {
            if (!TextUtils.isEmpty(text.toString())) {
                // Copies to the system clipboard; an empty selection text copies nothing but still
                // cancels the selection.
                CPDFTextUtils.setClipData(getContext(), "BririZo", text.toString());
            }
            selectionHelper.cancelSelections();
        }
    }

    /**
     * Re-enables accessibility when the reader needs it, takes the attach helper the reader keeps
     * for this page, and schedules the one-time setup through the idle handler, or through a
     * posted task before API 23.
     */
    @Override
    protected void onReset() {
        super.onReset();
        CPDFReaderView readerView = getReaderView();
        if (readerView != null && readerView.isAccessibilityActive()) {
            setAccessibilityEnabled(true);
        }
        // The attach helper is replaced only when the reader has one for this page number.
        IAnnotAttachHelper loadAnnotAttachHelper =
                (IAnnotAttachHelper) ((CPDFReaderView) parentView).getInkDrawCallbackForPage(pageNum);
        if (loadAnnotAttachHelper != null) {
            annotAttachHelper = loadAnnotAttachHelper;
            if (parentView != null) {
                annotAttachHelper.onInit((CPDFReaderView) parentView, this);
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getContext().getMainLooper().getQueue().addIdleHandler(idleHandler);
        } else {
            post(refreshTask);
        }
    }

    /**
     * Undoes everything tied to the document: accessibility, the attach helper, pending jobs, the
     * idle setup, both selection helpers, all proxies and edit areas, and finally edit mode.
     */
    @Override
    protected void releaseDocument() {
        super.releaseDocument();
        if (accessibilityHelper != null) {
            accessibilityHelper.deactivate();
        }
        annotAttachHelper = null;
        if (parentView != null) {
            cancelPendingEdit();
            parentView.worker.clear(annotJob);
            annotJob = null;
            parentView.worker.clear(editJob2);
            editJob2 = null;
        }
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
            for (CPDFBaseAnnotImpl annotImpl : annotImpls) {
                if (annotImpl != null) {
                    annotImpl.release();
                }
            }
        }
        if (editAreas != null) {
            editAreas.clear();
        }
        attachedFlag.set(false);
    }

    // Returns whether more than delayMilli passed since the last update; with updateTimeFlag set
    // it also starts a new interval.
    private boolean isUpdateDue(long delayMilli, boolean updateTimeFlag) {
        // Example: with the last update at 1000 ms, a call at 1005 returns false, and one at 1011
        // returns true and restarts the interval.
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

    /**
     * Paints for the keyboard focus box: a translucent fill and a 2 px outline.
     */
    private void initPaints() {
        dashPaint.setAntiAlias(true);
        dashPaint.setStyle(Paint.Style.FILL);
        dashPaint.setColor(0x333D8BFF);
        focusStrokePaint.setAntiAlias(true);
        focusStrokePaint.setStyle(Paint.Style.STROKE);
        focusStrokePaint.setStrokeWidth(2f);
        focusStrokePaint.setColor(0xCC1A73E8);
    }

    // Creates the hidden edit text once and keeps it attached to this page.
    private void ensureEditTextAttached() {
        // The input method manager is fetched together with the editor.
        if (editText == null) {
            inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            editText = new CPDFEditText(getContext());
            editText.setVisibility(View.GONE);
        }
        // Re-adds the editor after a detach removed it.
        if (!editText.isAttachedToWindow()) {
            if (editText.getParent() != null) {
                removeView(editText);
            }
            addView(editText);
        }
    }

    /**
     * Creates the plain selection helper on first use and gives it the current document; the
     * finally block attaches it even if setting the document throws.
     */
    private void ensurePageSelections() {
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

    /**
     * Same for the edit selection helper, which also gets the edit config's handle drawables and
     * the live editAreas list. A disabled reader skips all of it; a missing edit manager still
     * attaches the helper but skips the drawables and the areas.
     */
    private void ensureEditPageSelections() {
        if (parentView == null) {
            return;
        }
        CPDFReaderView readerView = (CPDFReaderView) parentView;
        if (!readerView.isEnabled())return;
        try {
            if (editSelectionHelper == null) {
                editSelectionHelper = new CPDFEditPageSelections(getContext(), this);
            }
            ((CPDFEditPageSelections) editSelectionHelper).setPDFDocument(pdfDocument);
            CPDFEditManager editManager = readerView.getEditManager();
            if (editManager == null) {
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
        // Refetches the cached page when it is missing, invalid or belongs to another page number.
        // Returns false and clears the cache when the document or the page is unusable.
        boolean pageLoaded = true;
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
     * Actions for operateSelections on a plain text selection.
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

    /**
     * Both constructors set up the focus box paints.
     */
    public CPDFPageView(Context context) {
        super(context);
        initPaints();
    }

    public CPDFPageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }
    private CPDFBaseAnnotImpl currentAnnotImpl;
    private final long refreshDelay = 0xAL;
    private Rect focusRect;

    /**
     * Starts content editing on this page: annotations are marked for a full rebuild and edit
     * areas load in the background. When that load succeeds, a tap saved with setTouchPosition is
     * replayed and its text area opened for typing.
     */
    public void beginEdit(int type) {
        annotsDirty = true;
        enqueueInitJob(true, () -> {
            if (downPoint != null) {
                handleTapUp(downPoint.x, downPoint.y);
                operateEditTextArea(EditTextAreaFuncType.EDIT);
                downPoint = null;
            }
            invalidate();
        });
    }

    /**
     * Reloads the edit areas after the edit kind changes, clears the current area and redraws.
     */
    public void changeEditType() {
        enqueueRefreshJob((Runnable) () -> invalidate());
    }

    /**
     * Leaves edit mode for this view: drops the saved tap and the area list and redraws.
     */
    public void endEdit() {
        downPoint = null;
        attachedFlag.set(false);
        if (editAreas != null) {
            editAreas.clear();
        }
        invalidate();
    }

    /**
     * Rebuilds the accessibility nodes after page content changed, only while accessibility is
     * active.
     */
    void notifyAccessibilityNodesChanged() {
        CPDFReaderView readerView = getReaderView();
        if (readerView != null
                && readerView.isAccessibilityActive()
                && accessibilityHelper != null) {
            accessibilityHelper.refreshAccessibility();
        }
    }

    /**
     * Text items for keyboard navigation; empty when accessibility was never enabled.
     */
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

    /**
     * Moves the keyboard focus box to the node's bounds, keeps its id so the box can follow the
     * node after layout changes, and announces it after interrupting any speech in progress. A
     * null node clears focus.
     */
    void setKeyboardAccessibilityFocus(AccessibilitySemanticNode node) {
        if (node == null) {
            clearKeyboardFocus();
            return;
        }
        Rect semanticFocusRect = new Rect();
        // roundOut grows the float bounds to whole pixels, so the box never cuts into the node.
        node.getBoundsInPageView().roundOut(semanticFocusRect);
        focusRect = semanticFocusRect;
        accessibilityAnnouncement = buildNodeAnnouncement(node);
        accessibilityNodeId = node.getNodeId();
        applyKeyboardFocus();
        invalidate();
        if (!TextUtils.isEmpty(accessibilityAnnouncement)) {
            interruptAccessibility();
            announceForAccessibility(accessibilityAnnouncement);
        }
    }

    /**
     * Same for a text item, whose text is announced as it is.
     */
    void setKeyboardTextFocus(PageAccessibilityProvider.NodeSnapshot item) {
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

    /**
     * Returns early when nothing is focused, avoiding a needless redraw.
     */
    void clearKeyboardFocus() {
        if (focusRect == null && TextUtils.isEmpty(accessibilityAnnouncement)) {
            return;
        }
        focusRect = null;
        accessibilityAnnouncement = null;
        accessibilityNodeId = null;
        // -1 forces a detailed node collection on the next focus refresh.
        lastCursorX = -1;
        lastCursorY = -1;
        invalidate();
    }

    /**
     * Asks the helper to move the screen reader's focus; requires accessibility to be enabled on
     * the reader.
     */
    void notifyAccessibilityFocusChanged() {
        CPDFReaderView readerView = getReaderView();
        if (readerView != null
                && readerView.isEnableAccessibility()
                && accessibilityHelper != null) {
            accessibilityHelper.requestAccessibilityFocus();
        }
    }

    /**
     * Hover events reach the accessibility helper only while the reader has accessibility enabled;
     * returns whether the helper consumed the event.
     */
    boolean onAccessibilityTouch(MotionEvent event) {
        CPDFReaderView readerView = getReaderView();
        return readerView != null
                && readerView.isEnableAccessibility()
                && accessibilityHelper != null
                && accessibilityHelper.dispatchHoverEvent(event);
    }

    /**
     * Creates the helper or updates its state, and activates it at once when already attached;
     * otherwise onAttachedToWindow activates it. Disabling destroys it, so later node queries
     * return empty lists.
     */
    void setAccessibilityEnabled(boolean enabled) {
        if (enabled) {
            if (accessibilityHelper == null) {
                accessibilityHelper = new PageAccessibilityManager(this);
            } else {
                accessibilityHelper.updateAccessibilityState();
            }
            if (isAttachedToWindow()) {
                accessibilityHelper.activate();
            }
        } else if (accessibilityHelper != null) {
            accessibilityHelper.destroy();
            accessibilityHelper = null;
        }
    }

    /**
     * Shared init-job entry point. Handles both initial page load
     * ({@code isInitCallBack == true}) and refresh ({@code isInitCallBack == false}).
     *
     * <p>Initial-load path: attaches undo/redo callback, then loads edit areas.
     * Refresh path: only loads edit areas (callback is already attached).
     * Both paths clear {@link #attachedFlag} until {@code loadEditAreas(true)} succeeds.
     */
    private void enqueueInitJob(boolean isInitCallBack, final Runnable runnable) {
        // Skipped when the reader is gone or no longer alive.
        if (super.parentView == null || !super.parentView.isAlive()) {
            return;
        }

        // Only one edit-area job is kept: the previous one is cleared, and attachedFlag stays
        // false until this one succeeds.
        super.parentView.worker.clear(annotJob);
        annotJob = null;
        attachedFlag.set(false);
        annotJob = new CPDFWorker.Job<Boolean>() {
            @Override
            public Boolean doInBackground() {
                if (isInitCallBack) {
                    attachUndoRedoCallback();
                }
                return loadEditAreas(true);
            }

            @Override
            public void onPostExecute(Boolean aBoolean) {
                super.onPostExecute(aBoolean);
                // A failed load leaves edit mode off and skips the runnable.
                attachedFlag.set(Boolean.TRUE.equals(aBoolean));
                if (Boolean.TRUE.equals(aBoolean) && runnable != null) {
                    runnable.run();
                }
            }
        };
        super.parentView.worker.enqueue(annotJob);
    }

    /**
     * Refresh entry point: reloads the edit areas and, on success,
     * clears the current edit area before running {@code runnable}.
     */
    private void enqueueRefreshJob(final Runnable runnable) {
        if (super.parentView == null || !super.parentView.isAlive()) {
            return;
        }

        super.parentView.worker.clear(annotJob);
        annotJob = null;
        attachedFlag.set(false);
        annotJob = new CPDFWorker.Job<Boolean>() {
            @Override
            public Boolean doInBackground() {
                return loadEditAreas(true);
            }

            @Override
            public void onPostExecute(Boolean aBoolean) {
                super.onPostExecute(aBoolean);
                attachedFlag.set(Boolean.TRUE.equals(aBoolean));
                if (Boolean.TRUE.equals(aBoolean)) {
                    // On success the current edit area is cleared before the runnable runs.
                    if (getEditPageHelper() != null) {
                        getEditPageHelper().setCurrentEditArea(null);
                    }
                }
                if (Boolean.TRUE.equals(aBoolean) && runnable != null) {
                    runnable.run();
                }
            }
        };
        super.parentView.worker.enqueue(annotJob);
    }

    /**
     * Registers this view on the page's edit page so native undo, redo and update events arrive
     * here; onDetachedFromWindow unregisters it.
     */
    private void attachUndoRedoCallback() {
        if(!ensurePageLoaded()) return;
        CPDFReaderView readerView = getReaderView();
        if (readerView == null) {
            return;
        }
        CPDFEditPage editPage = super.pdfPage.getEditPage(false, readerView.getLoadType());
        if (editPage == null || !editPage.isValid()) {
            return;
        }
        editPage.setEditUndoRedoCallback(this);
    }

    /**
     * Allocate a new generation number to invalidate all pending edit jobs.
     */
    private int nextGeneration() {
        // Incrementing editState makes every job that holds an older generation stale at its next
        // check.
        editState++;
        // Clear any pending edit job from the worker queue
        if (super.parentView != null)
            super.parentView.worker.clear(editJob);
        editJob = null;
        return editState;
    }

    private void cancelPendingEdit() {
        nextGeneration();
    }

    /**
     * A job is stale when a newer generation exists, the worker cancelled it, the parent or
     * document is gone or invalid, or the reader is shutting down accessibility.
     */
    private boolean isStaleJob(int generation, CPDFWorker.Job job) {
        if (generation != editState) return true;
        if (job != null && job.isCancelled()) return true;
        if (super.parentView == null || super.pdfDocument == null) return true;
        if (!super.pdfDocument.isValid()) return true;
        return super.parentView instanceof CPDFReaderView
                && ((CPDFReaderView) super.parentView).isAccessibilityShuttingDown();
    }

    /**
     * Releases each proxy and empties the list, whether it is the published list or a partial one.
     */
    private void releaseAnnotImpls(List list) {
        if (list==null) return;
        for (Object o : list) {
            CPDFBaseAnnotImpl annotImpl = (CPDFBaseAnnotImpl) o;
            if (annotImpl != null)
                annotImpl.release();
        }
        list.clear();
    }

    /**
     * Synchronous rebuild on the calling thread, used by the edit refresh path. A full rebuild
     * happens when annotations are marked dirty, the count changed since the last full rebuild, or
     * no list exists; otherwise only highlight proxies are removed and recreated from the page's
     * refreshed highlights, and the others are kept.
     */
    private void loadAnnotations() {
        int generation = nextGeneration();
        // Reset annotsReady until the annotations are loaded
        annotsReady.set(false);

        // Without a parent there is nothing to load, but drawing is re-enabled.
        if (super.parentView == null) {
            annotsReady.set(true);
            return;
        }

        if (annotImplBuilder == null) {
            CPDFAnnotImplRegistry registry = ((CPDFReaderView) super.parentView).getAnnotImplRegistry();
            if (registry != null) {
                annotImplBuilder = new CPDFAnnotationImplBuilder(registry);
            }
        }

        synchronized (CPDFPage.lockObj) {
            // nextGeneration just cleared editJob, so this check covers the generation and the
            // document state.
            if (isStaleJob(generation, editJob))
                return;
            CPDFPage page = super.pdfDocument.pageAtIndex(getPageNum());
            if (page != null && page.isValid()) {

                int annotCount = page.getAnnotCount();
                List annotList = null;
                // areaCount holds the annotation count from the last full rebuild. A change in
                // count, the dirty mark, or no list yet forces every impl to be rebuilt. Otherwise
                // only highlight annotations are refreshed and the other impls are reused.
                if(annotsDirty || annotCount != areaCount || annotImpls == null) {
                    // Recreate when changed: recreate the entire annotation list
                    annotList = page.getAnnotationsRecreate();
                }else {
                    // Only highlight annotations are recreated; the other annotations are reused
                    annotList = page.updateHighlightAnnotations();
                }
                if (annotList != null) {

                    if(annotsDirty || annotCount != areaCount || annotImpls == null) {
                        // The stored count and the dirty mark change only on a full rebuild.
                        areaCount = annotCount;
                        annotsDirty = false;

                        // Release the old annotation impls
                        if (annotImpls != null) {
                            releaseAnnotImpls(annotImpls);
                        }
                        // A new list object replaces the released one.
                        annotImpls = new CopyOnWriteArrayList<>();
                    }else {
                        // Only remove highlight annotations from the list, keeping the other annotations
                        for (int index = annotImpls.size() - 1; index >= 0; index--) {
                            CPDFBaseAnnotImpl annotImpl = annotImpls.get(index);
                            if (annotImpl != null && annotImpl.getAnnotType() == CPDFAnnotation.Type.HIGHLIGHT) {
                                annotImpls.remove(index);
                            }
                        }
                    }

                    // Create new annotations and place them in the list
                    for (Object value : annotList) {
                        // A newer load stops this one midway; annotsReady then stays false until
                        // that load finishes.
                        if (isStaleJob(generation, editJob))
                            return;
                        CPDFAnnotation annotation = (CPDFAnnotation) value;
                        if (annotation == null || !annotation.isValid() || !page.isValid())
                            continue;

                        CPDFBaseAnnotImpl annotImpl = annotImplBuilder.build(super.parentView, this, page, annotation);
                        if (annotImpl != null)
                            annotImpls.add(annotImpl);
                    }
                }
            }
        }
        annotsReady.set(true);
    }

    /**
     * Takes the attach helper the reader keeps for this page or creates a default one, initialises
     * it once, and hands it the current page, loading the page if needed. Returns false only when
     * the page cannot be loaded or the parent vanished.
     */
    final boolean initInkHelper() {
        if (annotAttachHelper == null  && super.parentView != null) {
            annotAttachHelper = (IAnnotAttachHelper) ((CPDFReaderView) super.parentView).getInkDrawCallbackForPage(super.pageNum);
            // A default helper is made when the reader has none for this page.
            if(annotAttachHelper==null) annotAttachHelper=new CPDFAnnotAttachHelper(super.parentView);
            if(annotAttachHelper==null || super.parentView==null) return false;
            annotAttachHelper.onInit((CPDFReaderView) super.parentView, this);
        }
        if (annotAttachHelper != null) {
            if (super.pdfPage == null || !super.pdfPage.isValid()) {
                super.pdfPage = super.pdfDocument.pageAtIndex(super.pageNum);
                if (super.pdfPage == null || !super.pdfPage.isValid()) return false;
            }
            if (super.pdfPage != null) {
                annotAttachHelper.setPDFPage(super.pdfPage);
            }
        }
        return true;
    }

    /**
     * Raises pageIndexCache for the duration of the helper's touch handling, so addAnnotation
     * calls made inside it know they come from drawing; the finally block restores the count even
     * if the helper throws.
     */
    private boolean dispatchTouchToHelper(MotionEvent e) {
        if (annotAttachHelper == null) return false;
        pageIndexCache++;
        try {
            return annotAttachHelper.onTouchEvent(e);
        } finally {
            pageIndexCache--;
        }
    }

    /**
     * The edit delegate is reached through the reader's edit manager, cast to PdfEditController;
     * null without a CPDFReaderView or edit manager.
     */
    private EditPageHelper getEditPageHelper() {
        if(super.parentView != null && super.parentView instanceof CPDFReaderView ){
            if(((CPDFReaderView)super.parentView).getEditManager()!=null){
                return ((PdfEditController)((CPDFReaderView)super.parentView).getEditManager()).getEditDelegate();
            }
        }
        return null;
    }

    /**
     * Moves or resizes a text area by deltas in page units and keeps it on the page. l, t, r and b
     * are added to the left, top, right and bottom of the current frame; page y grows upward, so
     * the top is the larger value. isUpdate commits the frame and reloads the areas; otherwise
     * only the view redraws.
     */
    private void updateTextAreaFrame(CPDFEditTextArea area, float l, float t, float r, float b, boolean isUpdate) {
        if(super.parentView == null) return;

        if(!ensurePageLoaded()) return;

        RectF rectF = super.parentView.getPageNoZoomSize(super.pageNum);
        int width = (int) rectF.width();
        int height = (int) rectF.height();
        if (super.pdfPage.getRotation() == CPDFPageView.PageRotateType.PAGE_ROTATE_90.toInt()
                ||super.pdfPage.getRotation() == CPDFPageView.PageRotateType.PAGE_ROTATE_270.toInt()) {
            width = (int) rectF.height();
            height = (int) rectF.width();
        }
        if(area==null || !area.isValid())  return ;
        RectF areaRectF = area.getFrame(false);
        if(areaRectF==null) return ;
        //Prevent area from exceeding the displayable area
        if(!((ReaderView)getReaderView()).isCropMode()){
            // Page limits in page space: for bounds with left 0 and top 792 and an unzoomed size
            // of 612 by 792, the left is 0, right 612, bottom 0 and top 792.
            RectF pageBoundsRectF =  super.pdfPage.getBounds();
            float left =  pageBoundsRectF.left;
            float bottom = pageBoundsRectF.top - height;
            float right = pageBoundsRectF.left + width;
            float top = height + bottom;
            // An edge that crosses a limit is pinned to it, and the other edge's delta gets the
            // same correction so a move keeps the width: a frame at left 10 moved by -20 on both
            // edges ends with left 0 and both deltas at -10.
            if(areaRectF.left + l<left && areaRectF.right + r >right){
                l = left - areaRectF.left;
                r = right - areaRectF.right;
            }else if(areaRectF.left + l < left){
                float tempL = l;
                l = left - areaRectF.left;
                r += (l - tempL);
            }else if(areaRectF.right +r > right){
                float tempR = r;
                r = right - areaRectF.right;
                l += (r - tempR);
            }
            // Vertical limits work the same way against the top and bottom.
            if(areaRectF.top + t>top && areaRectF.bottom + b<bottom){
                t = top - areaRectF.top;
                b = -areaRectF.bottom;
            }else if(areaRectF.top +t>top){
                float tempT = t;
                t = top - areaRectF.top;
                b += (t - tempT);
            }else if(areaRectF.bottom + b< bottom){
                float tempB = b;
                b = bottom - areaRectF.bottom;
                t += (b - tempB);
            }

            //The minimum length and width of the area is guaranteed not to be smaller than a certain value
            if((areaRectF.right +r) - (areaRectF.left +l) < 20){
                areaRectF.set(areaRectF.left + l, areaRectF.top + t, areaRectF.left+l+20, areaRectF.bottom + b);
            }else{
                areaRectF.set(areaRectF.left + l, areaRectF.top + t, areaRectF.right +r, areaRectF.bottom + b);
            }
        }else{
            // In crop mode the limits come from the crop box; its top and bottom are swapped into
            // a RectF that reads as y-up.
            RectF cropRectF = super.pdfPage.getCropBounds();
            RectF pageCropRectF = new RectF(cropRectF.left,cropRectF.bottom,cropRectF.right,cropRectF.top);
            float left =  pageCropRectF.left;
            float bottom = pageCropRectF.top - height;
            float right = pageCropRectF.left + width;
            float top = height + bottom;
            if(areaRectF.left + l<left && areaRectF.right + r >right){
                l = left - areaRectF.left;
                r = right - areaRectF.right;
            }else if(areaRectF.left + l < left){
                float tempL = l;
                l = left - areaRectF.left;
                r += (l - tempL);
            }else if(areaRectF.right +r > right){
                float tempR = r;
                r = right - areaRectF.right;
                l += (r - tempR);
            }
            if(areaRectF.top + t > top && areaRectF.bottom + b < bottom ){
                t = top - areaRectF.top;
                b = -areaRectF.bottom;
            }else if(areaRectF.top +t > super.pdfPage.getBounds().top-cropRectF.top){
                float tempT = t;
                t = super.pdfPage.getBounds().top-cropRectF.top - areaRectF.top;
                b += (t - tempT);
            }else if(areaRectF.bottom + b < super.pdfPage.getBounds().top-cropRectF.bottom){
                float tempB = b;
                b = super.pdfPage.getBounds().top-cropRectF.bottom - areaRectF.bottom;
                t += (b - tempB);
            }

            //The minimum length and width of the area is guaranteed not to be smaller than a certain value
            if((areaRectF.right +r) - (areaRectF.left +l) < 20){
                areaRectF.set(areaRectF.left + l, areaRectF.top + t, areaRectF.left+l+20, areaRectF.bottom + b);
            }else{
                areaRectF.set(areaRectF.left + l, areaRectF.top + t, areaRectF.right +r, areaRectF.bottom + b);
            }
        }

        area.setFrame(areaRectF,isUpdate);
        if(isUpdate){
            area.getFrame(true);
            loadEditAreas(false);
            invalidate();
            post(super.refreshEditTask);
        }else{
            invalidate();
        }
    }

    /**
     * Same clamping and commit as updateTextAreaFrame, applied to a path area.
     */
    private void updatePathAreaFrame(CPDFEditPathArea area, float l, float t, float r, float b, boolean isUpdate) {
        if(super.parentView == null) return;
        if(!ensurePageLoaded()) return;
        RectF rectFNoZoom = super.parentView.getPageNoZoomSize(super.pageNum);
        int width = (int) rectFNoZoom.width();
        int height = (int) rectFNoZoom.height();
        if (super.pdfPage.getRotation() == CPDFPageView.PageRotateType.PAGE_ROTATE_90.toInt()
                ||super.pdfPage.getRotation() == CPDFPageView.PageRotateType.PAGE_ROTATE_270.toInt()) {
            width = (int) rectFNoZoom.height();
            height = (int) rectFNoZoom.width();
        }
        if(area==null || !area.isValid())  return ;
        RectF areaRectF = area.getFrame(false);
        if(areaRectF==null) return ;
        //Prevent area from exceeding the displayable area
        if(!((ReaderView)getReaderView()).isCropMode()) {
            RectF pageBoundsRectF = super.pdfPage.getBounds();
            float left = pageBoundsRectF.left;
            float bottom = pageBoundsRectF.top - height;
            float right = pageBoundsRectF.left + width;
            float top = height + bottom;

            if (areaRectF.left + l < left && areaRectF.right + r > right) {
                l = left - areaRectF.left;
                r = right - areaRectF.right;
            } else if (areaRectF.left + l < left) {
                float tempL = l;
                l = left - areaRectF.left;
                r += (l - tempL);
            } else if (areaRectF.right + r > right) {
                float tempR = r;
                r = right - areaRectF.right;
                l += (r - tempR);
            }
            if (areaRectF.top + t > top && areaRectF.bottom + b < bottom) {
                t = top - areaRectF.top;
                b = -areaRectF.bottom;
            } else if (areaRectF.top + t > top) {
                float tempT = t;
                t = top - areaRectF.top;
                b += (t - tempT);
            } else if (areaRectF.bottom + b < bottom) {
                float tempB = b;
                b = bottom - areaRectF.bottom;
                t += (b - tempB);
            }
            //The minimum length and width of the area is guaranteed not to be smaller than a certain value
            if ((areaRectF.right + r) - (areaRectF.left + l) < 20) {
                areaRectF.set(areaRectF.left + l, areaRectF.top + t, areaRectF.left + l + 20, areaRectF.bottom + b);
            } else {
                areaRectF.set(areaRectF.left + l, areaRectF.top + t, areaRectF.right + r, areaRectF.bottom + b);
            }
        }else{
            RectF cropRectF = super.pdfPage.getCropBounds();
            RectF pageCropRectF = new RectF(cropRectF.left,cropRectF.bottom,cropRectF.right,cropRectF.top);
            float left =  pageCropRectF.left;
            float bottom = pageCropRectF.top - height;
            float right = pageCropRectF.left + width;
            float top = height + bottom;
            if(areaRectF.left + l<left && areaRectF.right + r >right){
                l = left - areaRectF.left;
                r = right - areaRectF.right;
            }else if(areaRectF.left + l < left){
                float tempL = l;
                l = left - areaRectF.left;
                r += (l - tempL);
            }else if(areaRectF.right +r > right){
                float tempR = r;
                r = right - areaRectF.right;
                l += (r - tempR);
            }
            if(areaRectF.top + t > top && areaRectF.bottom + b < bottom ){
                t = top - areaRectF.top;
                b = -areaRectF.bottom;
            }else if(areaRectF.top +t > super.pdfPage.getBounds().top-cropRectF.top){
                float tempT = t;
                t = super.pdfPage.getBounds().top-cropRectF.top - areaRectF.top;
                b += (t - tempT);
            }else if(areaRectF.bottom + b < super.pdfPage.getBounds().top-cropRectF.bottom){
                float tempB = b;
                b = super.pdfPage.getBounds().top-cropRectF.bottom - areaRectF.bottom;
                t += (b - tempB);
            }

            //The minimum length and width of the area is guaranteed not to be smaller than a certain value
            if((areaRectF.right +r) - (areaRectF.left +l) < 20){
                areaRectF.set(areaRectF.left + l, areaRectF.top + t, areaRectF.left+l+20, areaRectF.bottom + b);
            }else{
                areaRectF.set(areaRectF.left + l, areaRectF.top + t, areaRectF.right +r, areaRectF.bottom + b);
            }
        }

        area.setFrame(areaRectF,isUpdate);
        if(isUpdate){
            area.getFrame(true);
            loadEditAreas(false);
            invalidate();
            post(super.refreshEditTask);
        }else{
            invalidate();
        }
    }

    /**
     * Sets both the stored and the displayed frame and shifts the displayed clip rect by the
     * deltas; a commit reloads the area list.
     */
    private void updateImageAreaFrame(CPDFEditImageArea area, RectF frame, RectF clipRect, float l, float t, float r, float b, boolean isUpdate) {
        if(area==null || !area.isValid())  return ;
        if(frame==null || clipRect==null) return;
        area.setFrame(frame, isUpdate);
        area.setDisplayFrame(frame);

        // Offset the clip rect without clamping it
        clipRect.set(  clipRect.left  + l,
                clipRect.top   + t,
                clipRect.right + r,
                clipRect.bottom+ b);

        area.setDisplayClipFrame(clipRect);

        if(isUpdate){
            loadEditAreas(false);

            invalidate();
            post(super.refreshEditTask);
        }else{
            invalidate();
        }

    }

    /**
     * Resizes a cropped image area from one corner. The corner delta on the clip rect is limited
     * by the page edges and a 50-unit minimum, with the other axis derived from the delegate's
     * aspect ratio. The delta is then mapped onto the full image frame in proportion to the
     * clip-to-frame sizes, and the frame is shifted by an amount that depends on where the clip
     * sits inside it.
     */
    private void applyImageAreaDragWithMode(CPDFEditImageArea editImageArea, final RectF rect, RectF clipRect, float l, float t, float r, float b, boolean isUpdate, CPDFEditPageDragHelper.EditDragMode mode) {
        if (editImageArea == null){
            return;
        }
        if (!editImageArea.isValid()){
            return;
        }
        if (rect == null){
            return;
        }
        if (clipRect == null){
            return;
        }

        if (getEditPageHelper() == null){
            return;
        }
        RectF pageNoZoomSize = parentView.getPageNoZoomSize(parentView.getPageNum());
        int pageWidth = (int) pageNoZoomSize.width();
        int pageHeight = (int) pageNoZoomSize.height();
        if (pdfPage.getRotation() == PageRotateType.PAGE_ROTATE_90.toInt() || pdfPage.getRotation() == PageRotateType.PAGE_ROTATE_270.toInt()){
            pageWidth = (int) pageNoZoomSize.height();
            pageHeight = (int) pageNoZoomSize.width();
        }
        float aspectRatio = getEditPageHelper().getAspectRatio();
        if (mode == CPDFEditPageDragHelper.EditDragMode.LEFT_TOP){
            if ((clipRect.left) + l < 0){
                l = -clipRect.left;
                t = -l / aspectRatio;
            }else if (clipRect.top + t > pageNoZoomSize.height()){
                t = pageNoZoomSize.height() - clipRect.top;
                l = t * aspectRatio;
            }else if (clipRect.left + l + 50 > clipRect.right){
                l = clipRect.right - clipRect.left - 50;
                t = clipRect.bottom - clipRect.top + 50 / aspectRatio;
            }else if (clipRect.top + t - 50 < clipRect.bottom){
                t = clipRect.bottom - clipRect.top + 50;
                l = clipRect.right - clipRect.left - 50 * aspectRatio;
            }
            // Example: a clip 100 wide inside a frame 200 wide turns a clip delta l of 10 into a
            // frame delta of 20.
            float mappingL = l / (clipRect.right - clipRect.left) * (rect.right - rect.left);
            float tl = 1 - (clipRect.right - rect.left) / (rect.right - rect.left);
            float rl = - mappingL * tl;
            float mappingT = t / (clipRect.top - clipRect.bottom) * (rect.top - rect.bottom);
            float tt = (clipRect.bottom - rect.bottom) / (rect.top - rect.bottom);
            float rt = - mappingT * tt;
            // The mapped delta is limited again so the clip stays on the page.
            if (clipRect.left + mappingL < 0){
                mappingL = -clipRect.left;
                rl = -mappingL * tl;
            }
            if (clipRect.top + mappingT > pageHeight){
                mappingT = pageHeight - clipRect.top;
                rt = -mappingT * tt;
            }
            rect.set(rect.left + mappingL, rect.top + mappingT, rect.right + r, rect.bottom + b);
            rect.set(rect.left + rl, rect.top + rt, rect.right + rl, rect.bottom + rt);
            updateImageAreaFrame(editImageArea, rect, clipRect, l, t, 0, 0, isUpdate);
        } else if (mode == CPDFEditPageDragHelper.EditDragMode.LEFT_BOTTOM){
            if ((clipRect.left) + l < 0){
                l = -clipRect.left;
                b = -l / aspectRatio;
            }else if (clipRect.bottom + b < 0){
                b = -clipRect.bottom;
                l = b * aspectRatio;
            }else if (clipRect.left + l + 50 > clipRect.right){
                l = clipRect.right - clipRect.left - 50;
                b = clipRect.top - clipRect.bottom - 50 / aspectRatio;
            }else if (clipRect.bottom + b + 50 > clipRect.top){
                b = clipRect.top - clipRect.bottom - 50;
                l = clipRect.right - clipRect.left - 50 * aspectRatio;
            }
            float mappingL = l / (clipRect.right - clipRect.left) * (rect.right - rect.left);
            float tl = 1 - (clipRect.right - rect.left) / (rect.right - rect.left);
            float rl = - mappingL * tl;
            float mappingB = b / (clipRect.top - clipRect.bottom) * (rect.top - rect.bottom);
            float tb = (clipRect.top - rect.top) / (rect.top - rect.bottom);
            float rb = mappingB * tb;
            if (clipRect.left + mappingL < 0){
                mappingL = -clipRect.left;
                rl = -mappingL * tl;
            }
            if (clipRect.bottom + mappingB < 0){
                mappingB = -clipRect.bottom;
                rb = mappingB * tb;
            }
            rect.set(rect.left + mappingL, rect.top, rect.right + r, rect.bottom + mappingB);
            rect.set(rect.left + rl, rect.top + rb, rect.right + rl, rect.bottom + rb);
            updateImageAreaFrame(editImageArea, rect, clipRect, l, 0, 0, b, isUpdate);
        } else if (mode == CPDFEditPageDragHelper.EditDragMode.RIGHT_TOP){
            if (clipRect.right + r > pageNoZoomSize.width()){
                r = pageNoZoomSize.width() - clipRect.right;
                t = -r / aspectRatio;
            }else if (clipRect.top + t > pageNoZoomSize.height()){
                t = pageNoZoomSize.height() - clipRect.top;
                r = t * aspectRatio;
            }else if (clipRect.right + r - 50 < clipRect.left){
                r = clipRect.left - clipRect.right + 50;
                t = clipRect.bottom - clipRect.top + 50 / aspectRatio;
            }else if (clipRect.top + t - 50 < clipRect.bottom){
                t = clipRect.bottom - clipRect.top + 50;
                r = clipRect.left - clipRect.right + 50 * aspectRatio;
            }
            float mappingR = r / (clipRect.right - clipRect.left) * (rect.right - rect.left);
            float tr = (clipRect.left - rect.left) / (rect.right - rect.left);
            float rr = - mappingR * tr;
            float mappingT = t / (clipRect.top - clipRect.bottom) * (rect.top - rect.bottom);
            float tt = (clipRect.bottom - rect.bottom) / (rect.top - rect.bottom);
            float rt = - mappingT * tt;
            if (clipRect.right + mappingR > pageWidth){
                mappingR = pageWidth - clipRect.right;
                rr = -mappingR * tr;
            }
            if (clipRect.top + mappingT > pageHeight){
                mappingT = pageHeight - clipRect.top;
                rt = -mappingT * tt;
            }
            rect.set(rect.left, rect.top + mappingT, rect.right + mappingR, rect.bottom + b);
            rect.set(rect.left + rr, rect.top + rt, rect.right + rr, rect.bottom + rt);
            updateImageAreaFrame(editImageArea, rect, clipRect, 0, t, r, 0, isUpdate);
        } else if (mode == CPDFEditPageDragHelper.EditDragMode.RIGHT_BOTTOM){
            if (clipRect.right + r > pageNoZoomSize.width()){
                r = pageNoZoomSize.width() - clipRect.right;
                b = r / aspectRatio;
            }else if (clipRect.bottom + b < 0){
                b = -clipRect.bottom;
                r = b * aspectRatio;
            }else if (clipRect.right + r - 50 < clipRect.left){
                r = clipRect.left - clipRect.right + 50;
                b = clipRect.top - clipRect.bottom - 50 / aspectRatio;
            }else if (clipRect.bottom + b + 50 > clipRect.top){
                b = clipRect.top - clipRect.bottom - 50;
                r = clipRect.left - clipRect.right + 50 * aspectRatio;
            }
            float mappingR = r / (clipRect.right - clipRect.left) * (rect.right - rect.left);
            float tr = (clipRect.left - rect.left) / (rect.right - rect.left);
            float rr = - mappingR * tr;
            float mappingB = b / (clipRect.top - clipRect.bottom) * (rect.top - rect.bottom);
            float tb = (clipRect.top - rect.top) / (rect.top - rect.bottom);
            float rb = mappingB * tb;
            if (clipRect.right + mappingR > pageWidth){
                mappingR = pageWidth - clipRect.right;
                rr = -mappingR * tr;
            }
            if (clipRect.bottom + mappingB < 0){
                mappingB = -clipRect.bottom;
                rb = mappingB * tb;
            }
            rect.set(rect.left, rect.top, rect.right + mappingR, rect.bottom + mappingB);
            rect.set(rect.left + rr, rect.top + rb, rect.right + rr, rect.bottom + rb);
            updateImageAreaFrame(editImageArea, rect, clipRect, 0, 0, r, b, isUpdate);
        }
    }

    /**
     * Moves an image area together with its clip rect by the deltas, stopping the clip rect at the
     * page or crop box edges, then applies the same deltas to the frame and the clip and commits
     * when isUpdate is set.
     */
    private void moveImageAreaFrame(CPDFEditImageArea editImageArea, final RectF rect, RectF clipRect, float l, float t, float r, float b, boolean isUpdate) {
        if (editImageArea == null){
            return;
        }
        if (!editImageArea.isValid()){
            return;
        }
        if (rect == null){
            return;
        }
        if (clipRect == null){
            return;
        }

        RectF pageNoZoomSize = parentView.getPageNoZoomSize(pageNum);
        int pageWidth = (int) pageNoZoomSize.width();
        int pageHeight = (int) pageNoZoomSize.height();
        if (pdfPage.getRotation() == PageRotateType.PAGE_ROTATE_90.toInt() || pdfPage.getRotation() == PageRotateType.PAGE_ROTATE_270.toInt()){
            pageWidth = (int) pageNoZoomSize.height();
            pageHeight = (int) pageNoZoomSize.width();
        }

        if (!((ReaderView) getReaderView()).isCropMode()) {
            RectF pageRect = pdfPage.getBounds();
            // When both horizontal edges would cross, the deltas pin the clip to both sides; when
            // only one crosses, both deltas get the same correction so the clip keeps its width.
            if (clipRect.left + l < pageRect.left) {
                if (clipRect.right + r > pageRect.left + pageWidth) {
                    l = -clipRect.left;
                    r = pageWidth - clipRect.right;
                } else {
                    r += (pageRect.left - clipRect.left - l);
                    l = pageRect.left - clipRect.left;
                }
            } else if (clipRect.right + r > pageRect.left + pageWidth) {
                l += (pageRect.left + pageWidth - clipRect.right - r);
                r = pageRect.left + pageWidth - clipRect.right;
            }
            // Vertical limits in y-up page space: the top at the bounds' top and the bottom one
            // page height below it.
            if (clipRect.top + t > pageRect.top && clipRect.bottom + b < pageRect.top - pageHeight) {
                t = pageRect.top - clipRect.top;
                b = -clipRect.bottom;
            } else if (clipRect.top + t > pageRect.top) {
                b += (pageRect.top - clipRect.top - t);
                t = pageRect.top - clipRect.top;
            } else if (clipRect.bottom + b < pageRect.top - pageHeight) {
                t += (pageRect.top - pageHeight - clipRect.bottom - b);
                b = pageRect.top - pageHeight - clipRect.bottom;
            }
            rect.set(rect.left + l, rect.top + t, rect.right + r, rect.bottom + b);
            editImageArea.setDisplayFrame(rect);
            clipRect.set(clipRect.left + l, clipRect.top + t, clipRect.right + r, clipRect.bottom + b);
            editImageArea.setDisplayClipFrame(clipRect);
            editImageArea.setFrame(rect, isUpdate);
            if (isUpdate) {
                loadEditAreas(false);
                invalidate();
                post(refreshEditTask);
            } else {
                invalidate();
            }
        } else {
            RectF cropBox = pdfPage.getCropBounds();
            RectF cropRect = new RectF(cropBox.left,cropBox.bottom,cropBox.right,cropBox.top);
            if (clipRect.left + l < cropRect.left) {
                if (clipRect.right + r > cropRect.left + pageWidth) {
                    l = -clipRect.left;
                    r = pageWidth - clipRect.right;
                } else {
                    r += (cropRect.left - clipRect.left - l);
                    l = cropRect.left - clipRect.left;
                }
            } else if (clipRect.right + r > cropRect.left + pageWidth) {
                l += (cropRect.left + pageWidth - clipRect.right - r);
                r = cropRect.left + pageWidth - clipRect.right;
            }
            if (clipRect.top + t > cropRect.top && clipRect.bottom + b < cropRect.top - pageHeight) {
                t = cropRect.top - clipRect.top;
                b = -clipRect.bottom;
            } else if (clipRect.top + t > pdfPage.getBounds().top - cropBox.top) {
                b += (pdfPage.getBounds().top - cropBox.top - clipRect.top - t);
                t = pdfPage.getBounds().top - cropBox.top - clipRect.top;
            } else if (clipRect.bottom + b < pdfPage.getBounds().top - cropBox.bottom) {
                t += (pdfPage.getBounds().top - cropBox.bottom - clipRect.bottom - b);
                b = pdfPage.getBounds().top - cropBox.bottom - clipRect.bottom;
            }
            rect.set(rect.left + l, rect.top + t, rect.right + r, rect.bottom + b);
            editImageArea.setDisplayFrame(rect);
            clipRect.set(clipRect.left + l, clipRect.top + t, clipRect.right + r, clipRect.bottom + b);
            editImageArea.setDisplayClipFrame(clipRect);
            editImageArea.setFrame(rect, isUpdate);
            if (isUpdate) {
                loadEditAreas(false);
                invalidate();
                post(refreshEditTask);
            } else {
                invalidate();
            }
        }
    }

    /**
     * Uses the display frame and display clip from an earlier drag step when present, otherwise
     * the stored frame and clip rect. TAP_RECT moves the area; any other mode resizes it from a
     * corner.
     */
    private void dispatchImageAreaDrag(CPDFEditImageArea editArea, float l, float t, float r, float b, boolean isUpdate, CPDFEditPageDragHelper.EditDragMode editDragMode) {
        if (editArea == null){
            return;
        }
        if (!editArea.isValid()){
            return;
        }
        RectF areaFrame = editArea.getDisplayFrame();
        RectF clipRect = editArea.getDisplayClipFrame();
        if (areaFrame == null) {
            areaFrame = editArea.getFrame(false);
            clipRect = editArea.getClipRect();
        }
        if (areaFrame == null){
            return;
        }
        if (clipRect == null){
            return;
        }
        if (CPDFEditPageDragHelper.EditDragMode.TAP_RECT != editDragMode){
            applyImageAreaDragWithMode(editArea, areaFrame, clipRect, l, t, r, b, isUpdate, editDragMode);
        }else {
            moveImageAreaFrame(editArea, areaFrame, clipRect, l, t, r, b, isUpdate);
        }
    }

    /**
     * Refreshes the focused node's bounds and draws the focus box grown by 4 px sideways and 3 px
     * vertically, filled and then outlined.
     */
    private void drawScreenShotRect(Canvas canvas) {
        updateAccessibilityFocus();
        if (focusRect != null && !focusRect.isEmpty()) {
            RectF focusRectF = new RectF(focusRect);
            focusRectF.inset(-4f, -3f);
            canvas.drawRect(focusRectF, dashPaint);
            canvas.drawRect(focusRectF, focusStrokePaint);
        }
    }

    /**
     * True when touches should select text: view mode with browsing enabled, annotation or all
     * mode with the browse tool, or content-edit mode with any touch mode except EDIT.
     */
    private boolean isBrowseTouchMode(){
        CPDFReaderView readerView = getReaderView();
        if (readerView == null) {
            return false;
        }
        CPDFReaderView.ViewMode viewMode = readerView.getViewMode();
        if (viewMode == CPDFReaderView.ViewMode.VIEW && ((ReaderView) readerView).touchBrowseFlag) {
            return true;
        }
        if (viewMode == CPDFReaderView.ViewMode.ANNOT
                && readerView.getTouchMode() == CPDFReaderView.TouchMode.BROWSE){
            return true;
        }
        if (viewMode == CPDFReaderView.ViewMode.ALL
                && readerView.getTouchMode() == CPDFReaderView.TouchMode.BROWSE){
            return true;
        }
        if (viewMode == CPDFReaderView.ViewMode.PDFEDIT){
            boolean b = !(readerView.getTouchMode() == CPDFReaderView.TouchMode.EDIT);
            return b;
        }
        return false;
    }

    /**
     * True when the add-annotation tool is active and the chosen tool fits the view mode:
     * annotation mode needs a type other than unknown or widget, form mode a widget with a known
     * form type, and all mode either of those.
     */
    private boolean hasFocusedAnnotToAdd(){
        CPDFReaderView readerView = (CPDFReaderView) parentView;
        if (readerView == null) {
            return false;
        }
        if (readerView.getTouchMode() != CPDFReaderView.TouchMode.ADD_ANNOT){
            return false;
        }
        CPDFReaderView.ViewMode viewMode = readerView.getViewMode();
        CPDFAnnotation.Type currentFocusedType = readerView.getCurrentFocusedType();
        CPDFWidget.WidgetType currentFocusedFormType = readerView.getCurrentFocusedFormType();
        if (viewMode == CPDFReaderView.ViewMode.ANNOT){
            return !(currentFocusedType == CPDFAnnotation.Type.UNKNOWN
                    || currentFocusedType == CPDFAnnotation.Type.WIDGET);
        }else if (viewMode == CPDFReaderView.ViewMode.FORM) {
            return currentFocusedType == CPDFAnnotation.Type.WIDGET && CPDFWidget.WidgetType.Widget_Unknown != currentFocusedFormType;
        }else if (viewMode == CPDFReaderView.ViewMode.ALL) {
            if (!(currentFocusedType == CPDFAnnotation.Type.UNKNOWN
                    || currentFocusedType == CPDFAnnotation.Type.WIDGET)){
                return true;
            }

            return currentFocusedType == CPDFAnnotation.Type.WIDGET && CPDFWidget.WidgetType.Widget_Unknown != currentFocusedFormType;
        }

        return false;
    }

    /**
     * The border paint's last setStyle call wins, so the screenshot border is filled with the
     * config's rectangle colour and alpha. The dots and dashed outline use the border colour, and
     * the outside dimming uses the outside colour.
     */
    private void applyScreenShotConfig(CPDFEditConfig editConfig) {
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setAntiAlias(true);
        borderPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        borderPaint.setColor(editConfig.getScreenshotRectColor());
        borderPaint.setStrokeWidth(5);
        borderPaint.setStyle(Paint.Style.FILL);
        borderPaint.setAlpha(Color.alpha(editConfig.getScreenshotRectColor()));

        fillPaint.setColor(editConfig.getScreenshotBorderColor());
        fillPaint.setAlpha(255);

        handlePaint.setColor(editConfig.getScreenshotBorderColor());
        handlePaint.setStrokeWidth(editConfig.getScreenshotBorderWidth());
        handlePaint.setPathEffect(new DashPathEffect(editConfig.getScreenshotBorderDashArr(), 0));
        highlightPaint.setColor(editConfig.getScreenshotOutsideColor());
        highlightPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * Paints for the display page rectangles; a dash pattern is applied only when the config
     * provides one.
     */
    private void applyDisplayPageRectConfig(CPDFEditConfig editConfig) {
        displayPageRectBorderPaint.setStyle(Paint.Style.STROKE);
        displayPageRectBorderPaint.setAntiAlias(true);
        displayPageRectBorderPaint.setColor(editConfig.getDisplayPageRectBorderColor());
        displayPageRectBorderPaint.setStrokeWidth(editConfig.getDisplayPageRectBorderWidth());
        displayPageRectBorderPaint.setAlpha(editConfig.getDisplayPageRectBorderAlpha());
        if (editConfig.getDisplayPageRectDashArr() != null) {
            displayPageRectBorderPaint.setPathEffect(new DashPathEffect(editConfig.getDisplayPageRectDashArr(), 0));
        }
        displayPageRectFillPaint.setColor(editConfig.getDisplayPageRectFillColor());
        displayPageRectFillPaint.setStyle(Paint.Style.FILL);
        displayPageRectFillPaint.setAlpha(editConfig.getDisplayPageRectFillAlpha());
    }

    /**
     * Draws the reader's display rectangles for this page, scaled by the reader's current scale,
     * when the reader has them switched on.
     */
    private void drawDisplayPageRects(Canvas canvas) {
        if (getReaderView() == null || !((ReaderView) getReaderView()).getShowDisplayPageRect()) {
            return;
        }
        List<RectF> displayRects = ((ReaderView) getReaderView()).getDisplayRects(pageNum);
        if (displayRects == null || displayRects.isEmpty()) {
            return;
        }
        float scale = ((ReaderView) getReaderView()).getScale();
        for (RectF rect : displayRects) {
            RectF scaledRect = new RectF(rect.left * scale, rect.top * scale, rect.right * scale, rect.bottom * scale);
            canvas.drawRect(scaledRect, displayPageRectFillPaint);
            canvas.drawRect(scaledRect, displayPageRectBorderPaint);
        }
    }
    /**
     * Keeps a single screenshot rectangle across the reader by clearing it on every other child
     * page view.
     */
    private void clearOtherPagesScreenShotRect() {
        if (parentView == null) {
            return;
        }
        CPDFReaderView reader = (CPDFReaderView) parentView;
        for (int i = 0; i < reader.getChildCount(); i++) {
            CPDFPageView pageView = (CPDFPageView) reader.getChild(i);
            if (pageView != null && pageView.getPageNum() != this.getPageNum()) {
                pageView.clearScreenShotRect();
            }
        }
    }

    /**
     * Bounds of the focused accessibility node after the last refresh; null when the node was not
     * found.
     */
    private Rect nodeBounds;

    /**
     * Finds the proxy position by reference first, then by equal() when both annotations are
     * valid; -1 when not found.
     */
    private int indexOfAnnotation(CPDFAnnotation targetAnnot) {
        if (annotImpls == null || targetAnnot == null) {
            return -1;
        }
        int size = annotImpls.size();
        for (int i = 0; i < size; i++) {
            CPDFBaseAnnotImpl impl = annotImpls.get(i);
            if (impl == null) {
                continue;
            }
            CPDFAnnotation annotation = impl.onGetAnnotation();
            if (annotation == targetAnnot) {
                return i;
            }
            if (annotation != null
                    && annotation.isValid()
                    && targetAnnot.isValid()
                    && annotation.equal(targetAnnot)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Matches the native annotation index; a negative index never matches.
     */
    private CPDFAnnotation findAnnotationByIndex(int annotIndex) {
        if (annotImpls == null || annotIndex < 0) {
            return null;
        }
        for (CPDFBaseAnnotImpl impl : annotImpls) {
            if (impl == null) {
                continue;
            }
            CPDFAnnotation annotation = impl.onGetAnnotation();
            if (annotation != null && annotation.isValid()
                    && annotation.getAnnotIndexFromNative() == annotIndex) {
                return annotation;
            }
        }
        return null;
    }

    /**
     * Picks the same-type annotation whose rect is closest by the summed difference of its four
     * edges, accepting it only within 4 units: edges each 1 off give 4 and match, edges each 1.5
     * off give 6 and do not.
     */
    private CPDFAnnotation findNearestAnnotation(CPDFAnnotationUndoAttr targetAttr) {
        if (annotImpls == null || targetAttr == null) {
            return null;
        }
        RectF targetRect = targetAttr.getRect();
        if (targetRect == null) {
            return null;
        }
        CPDFAnnotation nearest = null;
        float offsetDistance = Float.MAX_VALUE;
        for (CPDFBaseAnnotImpl impl : annotImpls) {
            if (impl == null) {
                continue;
            }
            CPDFAnnotation annotation = impl.onGetAnnotation();
            if (annotation == null || !annotation.isValid()) {
                continue;
            }
            if (annotation.getType() != targetAttr.getType()) {
                continue;
            }
            RectF annotRect = annotation.getRect();
            if (annotRect == null) {
                continue;
            }
            float distance = Math.abs(annotRect.left - targetRect.left)
                    + Math.abs(annotRect.top - targetRect.top)
                    + Math.abs(annotRect.right - targetRect.right)
                    + Math.abs(annotRect.bottom - targetRect.bottom);
            if (distance < offsetDistance) {
                offsetDistance = distance;
                nearest = annotation;
            }
        }
        if (offsetDistance <= 4f) {
            return nearest;
        }
        return null;
    }

    /**
     * Opens the long-press menu at the touch point converted to unzoomed view units.
     */
    private void showLongPressMenu(float x, float y) {
        if (pdfPage == null) {
            pdfPage = pdfDocument.pageAtIndex(pageNum);
            if (pdfPage == null) {
                return;
            }
        }
        if (parentView == null || pdfPage == null) {
            return;
        }
        IContextMenuShowListener contextMenuShowListener = ((CPDFReaderView) this.parentView).getContextMenuShowListener();
        RectF pageSizeRect = new RectF(x, y, x, y);
        TMathUtils.scaleRectF(pageSizeRect, pageSizeRect, 1.0f / scaleValue);
        if (contextMenuShowListener != null) {
            contextMenuShowListener.showContextMenu(this, IContextMenuShowListener.ContextMenuType.LongPress, pageSizeRect);
        }
    }

    /**
     * Same for the edit-mode long-press menu.
     */
    private void showEditLongPressMenu(float x, float y) {
        if (pdfPage == null) {
            pdfPage = pdfDocument.pageAtIndex(pageNum);
            if (pdfPage == null) {
                return;
            }
        }
        if (parentView == null || pdfPage == null) {
            return;
        }
        IContextMenuShowListener contextMenuShowListener = ((CPDFReaderView) this.parentView).getContextMenuShowListener();
        RectF pageSizeRect = new RectF(x, y, x, y);
        TMathUtils.scaleRectF(pageSizeRect, pageSizeRect, 1.0f / scaleValue);
        if (contextMenuShowListener != null) {
            contextMenuShowListener.showContextMenu(this, IContextMenuShowListener.ContextMenuType.EditLongPress, pageSizeRect);
        }
    }

    /**
     * Opens an annotation menu anchored at the annotation's rect mapped to unzoomed view space.
     */
    private void showAnnotContextMenu(CPDFBaseAnnotImpl impl, IContextMenuShowListener.ContextMenuType type) {
        if (pdfPage == null) {
            pdfPage = pdfDocument.pageAtIndex(pageNum);
            if (pdfPage == null) {
                return;
            }
        }
        if (parentView == null || pdfPage == null || impl == null) {
            return;
        }
        CPDFReaderView cpdfReaderView = (CPDFReaderView) this.parentView;
        IContextMenuShowListener contextMenuShowListener = cpdfReaderView.getContextMenuShowListener();
        if (contextMenuShowListener == null) {
            return;
        }

        CPDFAnnotation annotation = impl.onGetAnnotation();
        if (annotation == null) {
            return;
        }
        RectF pageSize = parentView.getPageNoZoomSize(getPageNum());
        if (pageSize.isEmpty()) {
            return;
        }
        contextMenuShowListener.showContextMenu(this, impl, pdfPage.convertRectFromPage(
                parentView.isCropMode(), pageSize.width(), pageSize.height(),
                annotation.getRect()), type);
    }

    private void showCreateContextMenu(CPDFBaseAnnotImpl impl) {
        showAnnotContextMenu(impl, IContextMenuShowListener.ContextMenuType.Create);
    }

    /**
     * Creates a freetext annotation from the text typed into the editor.
     */
    private void commitFreetextAnnotation(CPDFTextAttribute textAttribute,
                                          CPDFFreetextAnnotation.Alignment alignment, int opacity) {
        if (!freetextDraftActive || parentView == null || editText == null) {
            return;
        }
        String content = CPDFTextUtils.filterEmoji(editText.getText().toString());
        RectF editorRect = new RectF(editText.getArea());
        // Draft state is cleared before any early return, so a failed commit still ends the draft.
        freetextDraftActive = false;
        draftAttribute = null;
        draftAlignment = null;
        hideTextEditor();
        // Text that is empty after removing emoji creates nothing, but the tool is still reset.
        if (TextUtils.isEmpty(content)) {
            finishFreetextCreation();
            return;
        }
        RectF pageViewRect = parentView.getPageNoZoomSize(getPageNum());
        if (pageViewRect.isEmpty()) {
            finishFreetextCreation();
            return;
        }
        if (pdfDocument == null || !pdfDocument.isValid()) {
            finishFreetextCreation();
            return;
        }
        if (pdfPage == null || !pdfPage.isValid()) {
            pdfPage = pdfDocument.pageAtIndex(pageNum);
        }
        if (pdfPage == null || !pdfPage.isValid() || textPaint == null) {
            finishFreetextCreation();
            return;
        }

        // The rect is widened by the width of three spaces before scaling back, giving the text
        // some room.
        editorRect.right += textPaint.measureText("   ");
        TMathUtils.scaleRectF(editorRect, editorRect, 1.0f / scaleValue);
        editorRect.set(pdfPage.convertRectToPage(parentView.isCropMode(), pageViewRect.width(), pageViewRect.height(),
                editorRect));
        CPDFFreetextAnnotation freetextAnnot = (CPDFFreetextAnnotation) (pdfPage.addAnnot(CPDFAnnotation.Type.FREETEXT));
        if (freetextAnnot == null || !freetextAnnot.isValid()) {
            finishFreetextCreation();
            return;
        }
        // Attribute listening is paused while the new annotation is set up and turned back on
        // after its appearance is built.
        freetextAnnot.disableListenAttrChanged(false);
        freetextAnnot.setFreetextAlignment(alignment);
        freetextAnnot.setFreetextDa(textAttribute);
        freetextAnnot.setAlpha(opacity);
        freetextAnnot.setBorderWidth(0f);
        freetextAnnot.setContentAndRect(content, editorRect);
        freetextAnnot.updateAp();
        freetextAnnot.enableListenAttrChanged();

        CPDFBaseAnnotImpl annotImpl = addAnnotation(freetextAnnot, false);
        // When no proxy could be made, the native annotation is removed so the page keeps no
        // annotation without a proxy.
        if (annotImpl == null) {
            pdfPage.deleteAnnotation(freetextAnnot);
            finishFreetextCreation();
            return;
        }
        finishFreetextCreation();
        CPDFReaderView readerView = getReaderView();
        // The new annotation is focused and its menu shown only when the reader auto-selects
        // created annotations.
        boolean shouldShowMenu = readerView != null && readerView.isAutoSelectCreatedAnnotation();
        if (shouldShowMenu) {
            setFocusAnnot(annotImpl, true);
            showCreateContextMenu(annotImpl);
        }
    }

    /**
     * Resets the reader's freetext tool after a creation attempt, successful or not.
     */
    private void finishFreetextCreation() {
        CPDFReaderView readerView = getReaderView();
        if (readerView != null) {
            readerView.resetFocusForAnnotType(CPDFAnnotation.Type.FREETEXT);
        }
    }

    /**
     * set text paint and edit text style by textAttribute
     *
     * @param textAttribute
     * @param alignment
     * @param opacity
     */
    private void applyTextStyle(CPDFTextAttribute textAttribute,
                                CPDFFreetextAnnotation.Alignment alignment,
                                int opacity) {
        Typeface text_font = CPDFTextAttribute.FontNameHelper.getTypeface(getContext(),
                textAttribute.getFontName());
        textPaint.setTypeface(text_font);
        textPaint.setTextSize(textAttribute.getFontSize() * scaleValue);
        editText.setPadding(0, 0, 0, 0);
        switch (alignment) {
            case CENTER:
                editText.setAlign(Layout.Alignment.ALIGN_CENTER);
                break;
            case RIGHT:
                editText.setAlign(Layout.Alignment.ALIGN_OPPOSITE);
                break;
            default:
                editText.setAlign(Layout.Alignment.ALIGN_NORMAL);
                break;
        }
        editText.setSingleLine(false);
        editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // A white background at alpha 0 and a transparent border leave only the text visible.
        editText.setBgColor(Color.WHITE, 0);
        editText.setBorderColor(Color.TRANSPARENT);
        // Opacity replaces the colour's alpha: opacity 128 with colour 0xFF112233 gives
        // 0x80112233.
        editText.setTextColor((opacity << 24) | (textAttribute.getColor() & 0x00FFFFFF));
        editText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                textAttribute.getFontSize() * scaleValue);
        editText.setTypeface(text_font);
        editText.setLineSpacing(0, 1.0f);
        editText.setIncludeFontPadding(true);
        // An emoji filter keeps typed emoji out of the text.
        editText.setFilters(new InputFilter[]{CPDFEditTextUtils.emojiFilter()});
    }

    /**
     * Detaches all editor listeners before clearing focus, so hiding never triggers a commit, then
     * hides the keyboard and the editor.
     */
    private void hideTextEditor() {
        if (editText == null) {
            return;
        }
        editText.removeTextChangedListener(textWatcher);
        textWatcher = null;
        editText.setOnFocusChangeListener(null);
        editText.setOnEditorActionListener(null);
        showOrHideSoftKeyboard(false);
        editText.clearFocus();
        editText.setFocusable(false);
        editText.setFocusableInTouchMode(false);
        editText.setVisibility(GONE);
    }

    /**
     * Sizes the editor to its text, starting from annotRect. The width is capped at the rect's
     * width, or at the space to the right edge when the rect is narrower than half the text size,
     * as with a zero-width draft. The measured size then grows the rect to the right and downward,
     * and a width under 1 px becomes 10.
     */
    private void updateTextEditorBounds(RectF annotRect) {
        if (editText != null) {
            if (annotRect.width() < editText.getTextSize() / 2) {
                editText.setMaxWidth((int) (getWidth() - annotRect.left));
            } else {
                editText.setMaxWidth((int) (annotRect.width()));
            }
            // measure(0, 0) passes UNSPECIFIED specs, so the editor reports the size its text
            // wants within the max width.
            editText.measure(0, 0);
            RectF rect = new RectF(annotRect);
            if (Math.abs(rect.width()) < editText.getMeasuredWidth()) {
                rect.right = annotRect.left + editText.getMeasuredWidth();
            }

            if (Math.abs(rect.height()) < editText.getMeasuredHeight()) {
                rect.bottom = annotRect.top + editText.getMeasuredHeight();
            }
            if (Math.abs(rect.width()) < 1.f) {
                rect.right = rect.left + 10.f;
            }
            editText.setArea(rect);
            editText.requestLayout();
        }
    }

    /**
     * Posts the refresh on the target page view's handler, first removing any queued one so a
     * burst leaves a single message; the delayed form waits 10 ms.
     */
    private void scheduleRefresh(int pageIndex, boolean isDelay) {
        ReaderView readerView = getReaderView();
        if (readerView == null) {
            return;
        }
        CPDFPageView pageView = (CPDFPageView) readerView.getChild(pageIndex);
        if (pageView == null) {
            return;
        }
        pageView.messageHandler.removeMessages(0);
        // Message code 0 with the page index as its object, which the handler casts back to an
        // int.
        Message message = pageView.messageHandler.obtainMessage(0, pageIndex);
        if (isDelay) {
            pageView.messageHandler.sendMessageDelayed(message, 10);
        } else {
            pageView.messageHandler.sendMessage(message);
        }
    }

    /**
     * Rebuilds this view's annotation proxies synchronously, then reloads the target page view's
     * edit areas, updates its edit selections and schedules one redraw and one refresh.
     */
    private void refreshChildEditPage(int pageIndex) {
        loadAnnotations();
        ReaderView readerView = getReaderView();
        if (readerView == null) {
            return;
        }
        CPDFPageView pageView = (CPDFPageView) readerView.getChild(pageIndex);
        if (pageView == null) {
            return;
        }
        pageView.loadEditAreas(false);
        if (pageView.editSelectionHelper != null) {
            pageView.editSelectionHelper.updateSelections();
        }
        pageView.invalidate();
        pageView.removeCallbacks(pageView.refreshEditTask);
        pageView.post(pageView.refreshEditTask);
    }

    /**
     * Fills editAreas from the page's edit page, choosing area kinds by the bits of the reader's
     * load type: 1 text, 2 image, 4 path. isNative is passed through to getEditPage. Returns false
     * and leaves the list untouched when the page, the reader or the edit page is unavailable.
     */
    private boolean loadEditAreas(boolean isNative) {
        if (!ensurePageLoaded()) {
            return false;
        }
        CPDFReaderView readerView = getReaderView();
        if (readerView == null) {
            return false;
        }
        if (pdfPage == null || !pdfPage.isValid()) {
            return false;
        }
        int loadType = readerView.getLoadType();
        CPDFEditPage editPage = pdfPage.getEditPage(isNative, loadType);
        if (editPage == null || !editPage.isValid()) {
            return false;
        }

        // The list is created once and cleared on later loads, so everything holding it sees the
        // new areas.
        if (editAreas == null) {
            editAreas = new CopyOnWriteArrayList();
        } else {
            editAreas.clear();
        }

        // text areas
        if ((loadType & 1) != 0) {
            List textAreas = editPage.getEditTextAreas();
            if (textAreas != null && !textAreas.isEmpty()) {
                this.editAreas.addAll(textAreas);
            }
        }

        // image areas
        if ((loadType & 2) != 0) {
            List imageAreas = editPage.getEditImageAreas();
            if (imageAreas != null && !imageAreas.isEmpty()) {
                this.editAreas.addAll(imageAreas);
            }
        }

        // path areas
        if ((loadType & 4) != 0) {
            List pathAreas = editPage.getEditPathAreas();
            if (pathAreas != null && !pathAreas.isEmpty()) {
                this.editAreas.addAll(pathAreas);
            }
        }
        return true;
    }

    /**
     * The parent as a CPDFReaderView, or null for any other parent.
     */
    private CPDFReaderView getReaderView() {
        ReaderView parent = getParentView();
        if (!(parent instanceof CPDFReaderView)) {
            return null;
        }
        return (CPDFReaderView) parent;
    }

    /**
     * Re-finds the focused node by id in the current node set, using a detailed collection when
     * the view size changed since focus was applied. When the node is gone, its id, bounds and
     * announcement are cleared.
     */
    private void updateAccessibilityFocus() {
        if (TextUtils.isEmpty(accessibilityNodeId) || accessibilityHelper == null) {
            return;
        }
        boolean detailed = lastCursorX != getWidth() || lastCursorY != getHeight();
        List<AccessibilitySemanticNode> nodes = accessibilityHelper.collectVisibleNodes(detailed);
        for (AccessibilitySemanticNode node : nodes) {
            if (node == null) {
                continue;
            }
            if (TextUtils.equals(accessibilityNodeId, node.getNodeId())) {
                Rect bounds = new Rect();
                node.getBoundsInPageView().roundOut(bounds);
                nodeBounds = bounds;
                accessibilityAnnouncement = buildNodeAnnouncement(node);
                applyKeyboardFocus();
                return;
            }
        }
        nodeBounds = null;
        accessibilityAnnouncement = null;
        accessibilityNodeId = null;
        lastCursorX = -1;
        lastCursorY = -1;
    }

    /**
     * Records the view size at which focus was applied.
     */
    private void applyKeyboardFocus() {
        lastCursorX = getWidth();
        lastCursorY = getHeight();
    }

    private CharSequence buildNodeAnnouncement(AccessibilitySemanticNode node) {
        return AccessibilityNodeSupport.composeAnnouncement(node);
    }

    /**
     * Stops any speech in progress so the next announcement is heard at once.
     */
    private void interruptAccessibility() {
        Context context = getContext();
        AccessibilityManager accessibilityManager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        if (accessibilityManager != null && accessibilityManager.isEnabled()) {
            accessibilityManager.interrupt();
        }
    }
}
