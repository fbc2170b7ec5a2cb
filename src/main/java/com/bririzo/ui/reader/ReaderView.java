/*
 * Displays a PDF document as a ViewGroup of page views laid over a scrollable, zoomable content
 * area. Setting a document starts a worker job that collects every page's size. When that job
 * succeeds, onLayout passes the sizes, the mode flags, the scale, the viewport size and the
 * paddings to the active page layout, either continuous or paged. It then places a child view at
 * each page's bounds, shifted by the scroll offset, taking views from a pool and recycling those
 * outside a window around the current page. setScrollOffset, the pinch and animated scale paths
 * and size restoration change scale and scrollOffsetX/Y and request layout; currentPageIndex
 * follows the viewport and is reported to the registered callbacks. In edit mode the view also
 * supplies an input connection and forwards key and text input to a render keyboard listener.
 */
package com.bririzo.ui.reader;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Build;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.collection.ArraySet;

import com.bumptech.glide.Glide;
import com.bumptech.glide.MemoryCategory;
import com.bumptech.glide.load.engine.cache.ExternalPreferredCacheDiskCacheFactory;
import com.bririzo.core.document.CPDFDocument;
import com.bririzo.core.edit.KeyboardInputListener;
import com.bririzo.core.edit.OnSelectEditAreaChangeListener;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.ui.edit.CPDFEditPageRenderKeyboardInputListener;
import com.bririzo.ui.loader.CPDFUiLibraryGlideModule;
import com.bririzo.ui.utils.CPDFWorker;
import com.bririzo.ui.widget.CustomScaleGesture;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.TrackingInputConnection;

/**
 * ReaderView is a custom view for displaying and interacting with PDF pages.
 */
public class ReaderView extends ViewGroup implements CustomScaleGesture.OnScaleGestureListener,
        GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener, ReaderModeHandler.OnScrollListener, KeyboardInputListener, View.OnKeyListener {

    /**
     * The four mode flags feed LayoutOptions in refreshPageRequests and the spread arithmetic in
     * toSlideshowIndex, getSlideshowRect and getSpreadIndex. Each of their setters sets
     * layoutDirty, so the next onLayout rebuilds the page layout and drops all children.
     */
    private boolean verticalMode = true;
    private boolean continueMode = true;
    private boolean doublePageMode = true;
    private boolean coverPageMode = true;
    /**
     * One RectF per page, in page order, written by the load job on the worker and replaced on
     * every load. Every width or height under 0.1 is widened to 20 before it is stored.
     */
    private List pageSizes;
    private SparseArray pageSizeArray;

    /**
     * Assigned by the load job from the document, so it can change while a load is running.
     * setDisplayPageIndex bounds-checks against it, and onLayout's neighbour loops stop at it.
     */
    private int pageCount = 0;
    /**
     * Taken from the measure spec sizes in onMeasure and used as the viewport size.
     * getEffectiveReaderWidth and getEffectiveReaderHeight fall back to getWidth and getHeight
     * while these are still zero.
     */
    private int measuredWidth;
    private int measuredHeight;
    /**
     * False from the moment a load is enqueued until its job succeeds. While it is false,
     * onLayout, onSizeChanged and refreshPageRequests do nothing.
     */
    private boolean loaded = false;
    private CPDFWorker.Job loadJob;
    protected CPDFDocument pdfDocument;
    /**
     * layoutDirty marks a change of mode, spacing or document that needs a full rebuild of the
     * children. sizeChanged marks a resize, where the existing children are kept and the position
     * is restored from viewportState.
     */
    private boolean layoutDirty = false;
    private boolean sizeChanged = false;
    /**
     * Snapshot of the viewport taken by updateLayoutForSize at the old size. updateScrollOffsets
     * reads it after the layout has been rebuilt at the new size.
     */
    private final ViewportState viewportState = new ViewportState();
    /**
     * Refreshed in onConfigurationChanged and passed to the layout through LayoutOptions.
     */
    private boolean isPortrait = true;

    /**
     * Points at continuousLayout or pagedLayout. Both are built once in initView, and
     * setContinueMode only swaps which one this field holds.
     */
    private AbstractPageLayout pageLayout;
    private ContinuousLayout continuousLayout;
    private PagedLayout pagedLayout;
    /**
     * Reset to true on every finger down and cleared by each scale step, so the scroll handler
     * receives no further events of a pinch once zooming has begun.
     */
    protected boolean scrollTouchEnabled = true;

    /**
     * Points at continuousHandler or singleHandler and is swapped together with pageLayout by
     * setContinueMode.
     */
    private ReaderModeHandler scrollHandler;
    private ContinuousModeHandler continuousHandler;
    private SingleScrollHelper singleHandler;

    private CustomScaleGesture scaleGesture;
    private GestureDetector gestureDetector;
    /**
     * Held as a spread start index: setCurrentPage stores getSpreadIndex of the page it is given.
     */
    private int currentPageIndex = 0;
    /**
     * Top-left corner of the viewport in content pixels at the current scale. onLayout subtracts
     * it from each page's bounds to place the children.
     */
    private float scrollOffsetX = 0;
    private float scrollOffsetY = 0;

    /**
     * Current zoom. Every path that sets it clamps the value to the range from minScale to 50.
     */
    private float scale = 1f;
    private float minScale = 0.25f;
    /**
     * Set by onScaleEnd so that the next onLayout requests high-quality appearances once a pinch
     * has finished.
     */
    private boolean pendingRelayout = false;

    /**
     * Focus of the zoom in view coordinates, from the gesture, setScaleCenter or setScaleFocus.
     */
    private float scaleFocusX;
    private float scaleFocusY;
    /**
     * In paged mode, the focus point's fraction across the current slide, computed at scale begin.
     * It keeps that point of the slide under the focus while the size changes.
     */
    private float focusRatioX;
    private float focusRatioY;

    /**
     * Continuous-mode zoom anchor: a slide index and its top-left corner before the last scale
     * step. The offset inside that slide is rescaled and then reapplied to the slide's new corner.
     */
    private float anchorLeft = 0f;
    private float anchorTop = 0f;
    private int anchorPageIndex = 0;
    private PageViewPool pageViewPool;
    /**
     * Set by onConfigurationChanged. It forces a full rebuild, rather than a resize that keeps the
     * children, in the next onLayout.
     */
    private boolean configChanged = false;

    protected boolean interceptTouches = false;
    /**
     * Rebuilt by each onLayout and keyed by page index. False means the page needs a child view;
     * true means an existing child was already positioned for it.
     */
    private SparseBooleanArray visiblePageFlags = new SparseBooleanArray();
    private RectF tempRect = new RectF();
    private int backgroundColor = Color.WHITE;

    protected ArraySet<IReaderViewCallback> callbacks = new ArraySet<>();
    protected IDocumentStatusCallback documentStatusCallback;

    private boolean cropMode;

    protected boolean layoutReady = false;
    /**
     * Reused across layout passes to collect the children to recycle, so they are not removed
     * while the child list is being walked.
     */
    private ArrayList<PageView> recycleList = new ArrayList<>();
    /**
     * Set by onLongPress. Until the next finger down, onTouchEvent stops passing events to the
     * scroll handler.
     */
    private boolean longPressTriggered = false;
    protected boolean fixedWidth = false;
    /** Set by setFixedScroll: the scroll handlers then block the axis across the reading direction. */
    protected boolean fixedHeight = false;
    protected int paddingLeft = 0;
    protected int paddingTop = 0;
    protected int paddingRight = 0;
    protected int paddingBottom = 0;
    protected boolean fitCenter = false;
    /** Extra content height below the last page (the soft keyboard's height while it is shown). */
    protected int pageSpacing = 0;
    /** Top of the visible content area below the view's top edge, in pixels. */
    int topInset = 0;
    /** Whether a long press selects text in VIEW mode. */
    protected boolean touchBrowseFlag = false;
    protected boolean scrollEnabled = true;
    private final RectF viewportRect = new RectF();
    /**
     * Runs the load job and the other queued jobs. It is cleared of jobs on detach but stays
     * non-null, so isAlive keeps returning true.
     */
    CPDFWorker worker;
    private PointF addImagePoint;
    private int addImagePage;
    protected CPDFReaderView.TouchMode touchMode = CPDFReaderView.TouchMode.BROWSE;
    protected CPDFReaderView.ViewMode viewMode = CPDFReaderView.ViewMode.VIEW;
    OnSelectEditAreaChangeListener selectEditAreaChangeListener = null;
    /**
     * Pages whose children get setForceUpdateHQAp(true) in the refresh passes. It is set by
     * reloadPages(List) and shrunk by removeHQApListIndex.
     */
    List hqRefreshPages = null;
    protected boolean canScale = true;
    protected boolean editAreaMoving = false;
    /**
     * True for 200 ms after each ACTION_UP. During that time resolveCurrentIndex takes the page
     * from the viewport even in paged mode.
     */
    private boolean fromTouchUpEvent = false;
    /**
     * Two-finger state shared by the page views: the page under each finger (-1 = none), each
     * finger's down and current raw point, the gesture (0 undecided, 1 zoom, 2 scroll) and the
     * last finger distance (-1 = reset).
     */
    public int touchPageView1 = -1;
    protected int touchPageView2 = -1;
    protected PointF downPoint1=new PointF(0f,0f);
    protected PointF touchPoint1=new PointF(0f,0f);
    protected float lastFingerDistance=-1;
    protected int gestureType=0;
    protected PointF touchPoint2=new PointF(-1f,-1f);
    protected PointF downPoint2=new PointF(-1f,-1f);
    public long touchLastTimestams = 0;
    public boolean touchIsPress = false;
    public PressFingerType pressFingerType = PressFingerType.PRESS0;
    public long touchDownTimestampsSelectMark = 0;
    public boolean isSelectMark = false;
    /**
     * Fixed zoom centre set by setScaleCenter. onScaleBegin uses it only when both values are at
     * least 0; otherwise it uses the gesture focus.
     */
    int scaleCenterX = -1;
    int scaleCenterY = -1;
    /**
     * Set while a posted jump is pending. computeViewportIndex then returns currentPageIndex
     * unchanged, and onLayout clears the flag at its end.
     */
    boolean jumpingToPage = false;
    protected boolean annotationsVisible = true;
    protected boolean doubleClickScaleEnabled = false;
    protected float doubleClickScale = 2.3f;
    protected DoubleClickScaleState doubleClickScaleState = DoubleClickScaleState.UNKNOWN;
    protected long doubleClickDuration = 300;
    protected ValueAnimator scaleAnimator;
    protected Interpolator doubleClickInterpolator = new AccelerateDecelerateInterpolator();

    /**
     * Cancels and reposts refreshHqAPTask on every child. onJumping removes this runnable from the
     * queue.
     */
    private Runnable refreshHqRunnable = () -> {
        for (int i = 0; i < getChildCount(); i++) {
            PageView pageView = (PageView) getChildAt(i);
            pageView.removeCallbacks(pageView.refreshHqAPTask);
            pageView.post(pageView.refreshHqAPTask);
        }
    };

    public ReaderView(Context context) {
        super(context);
        initView(context);
    }

    public ReaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public ReaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    /**
     * Both scroll handlers and both layouts are created here, and the active pair is chosen from
     * continueMode. Switching modes later only swaps references, so each handler and layout keeps
     * its own state. setWillNotDraw(false) clears the flag ViewGroup sets by default, so the
     * group's own drawing runs.
     */
    private void initView(Context context) {
        pageViewPool = new PageViewPool(this);
        continuousHandler = new ContinuousModeHandler(this);
        singleHandler = new SingleScrollHelper(this);
        continuousHandler.setReaderView(this);
        singleHandler.setReaderView(this);
        scrollHandler = continueMode ? continuousHandler : singleHandler;
        continuousLayout = new ContinuousLayout();
        pagedLayout = new PagedLayout();
        pageLayout = continueMode ? continuousLayout : pagedLayout;
        scaleGesture = new CustomScaleGesture(context, this);
        gestureDetector = new GestureDetector(context, this);
        setOnKeyListener(this);

        worker = new CPDFWorker();
        setWillNotDraw(false);
        setBackground(null);
    }

    /**
     * In single-page mode the page index is returned unchanged. In double-page mode it is mapped
     * through PageSpread with the cover flag.
     */
    int getSpreadIndex(int pageIndex) {
        return doublePageMode ? PageSpread.pageToSpread(pageIndex, coverPageMode) : pageIndex;
    }

    /**
     * Always notifies the callbacks when the spread index changes.
     */
    private boolean updateCurrentPage(int pageIndex) {
        return setCurrentPage(pageIndex, true);
    }

    /**
     * In double-page mode currentPageIndex stores the first page of the spread. It returns false
     * and notifies nobody when the index does not change.
     */
    private boolean setCurrentPage(int pageIndex, boolean notifyPageChanged) {
        int nextPageIndex = getSpreadIndex(pageIndex);
        if (currentPageIndex == nextPageIndex) {
            return false;
        }

        currentPageIndex = nextPageIndex;

        if (notifyPageChanged) {
            for (Object callback : callbacks) {
                IReaderViewCallback readerViewCallback = (IReaderViewCallback) callback;
                if (readerViewCallback != null) {
                    readerViewCallback.onMoveToChild(currentPageIndex);
                }
            }
        }
        return true;
    }

    private void loadPages() {
        if (documentStatusCallback != null) {
            documentStatusCallback.onLoading();
        }
        // The old job is cancelled before a new job is built, so a load loop still running sees
        // its job cancelled and returns false. loaded stays false until onPostExecute, and layout
        // and size handling skip work until then.
        cancelJob(loadJob);

        loadJob = new CPDFWorker.Job<Boolean>() {
            @Override
            public void onPreExecute() {
                super.onPreExecute();
                // Drops Glide's memory cache before the sizes are read again.
                clearGlideMemory();
            }

            @Override
            public Boolean doInBackground() {
                // The disk cache and its external cache directory are also cleared before any size
                // is read.
                clearGlideDiskCache();

                if (pdfDocument == null) {
                    if (documentStatusCallback != null) {
                        documentStatusCallback.onLoadFailed();
                    }
                    return false;
                }

                pageCount = pdfDocument.getPageCount();
                pageSizes = Collections.synchronizedList(new ArrayList(pageCount));
                pageSizeArray = new SparseArray(pageCount);
                // All page objects held by the document are released before the pages are fetched
                // one by one below.
                pdfDocument.releaseAllPages();
                for (int i = 0; i < pageCount; i++) {
                    // A cancelled job stops between pages and returns false, which leaves loaded
                    // false.
                    if (isCancelled()) {
                        return false;
                    }

                    RectF pageSize;
                    CPDFPage page = pdfDocument.pageAtIndex(i);
                    if (page != null) {
                        // In crop mode the crop box is moved to the origin, so only its size is
                        // kept. For example, (30, 40, 530, 740) becomes (0, 0, 500, 700).
                        if (cropMode) {
                            pageSize = new RectF(page.getCropBounds());
                            pageSize.offset(-pageSize.left, -pageSize.top);
                        } else
                            pageSize = page.getSize();

                        // A page that exists but reports no size fails the whole load, and the
                        // listener's onLoadFailed runs.
                        if (pageSize == null) {
                            if (documentStatusCallback != null) {
                                documentStatusCallback.onLoadFailed();
                            }
                            return false;
                        }
                    } else {
                        // When the page object is missing, the size comes from the document. An
                        // absent size becomes an empty rect, which the block below widens to 20 by
                        // 20.
                        pageSize = pdfDocument.getPageSize(i);
                        if (pageSize == null) pageSize = new RectF();
                    }
                    synchronized (pageSizes) {
                        // A width or height under 0.1 is replaced by a span of 20 starting at 0,
                        // so no page has zero extent. For example, an empty rect becomes (0, 0,
                        // 20, 20).
                        if (Math.abs(pageSize.width()) < 0.1) {
                            pageSize.left = 0;
                            pageSize.right = 20;
                        }
                        if (Math.abs(pageSize.height()) < 0.1) {
                            pageSize.top = 0;
                            pageSize.bottom = 20;
                        }
                        pageSizes.add(i, pageSize);
                    }
                }
                return true;
            }

            public void onPostExecute(Boolean aBoolean) {
                // Only a successful result sets loaded. The flags and requestLayout then make
                // onLayout rebuild the pages from the new sizes.
                loaded = aBoolean;
                if (loaded) {
                    layoutDirty = true;
                    requestLayout();
                    invalidate();
                    if (documentStatusCallback != null) {
                        documentStatusCallback.onLoadComplete();
                    }
                }
            }
        };
        // loaded is cleared right after the job is queued, so layout passes stop using the
        // previous sizes until onPostExecute.
        equeueJob(loadJob);
        loaded = false;
    }

    /**
     * Posted so that it runs after the current layout pass. Each child whose page is in
     * hqRefreshPages is forced to a high-quality update, and each child reposts refreshFlinEndTask
     * once, the old posting being removed first.
     */
    private void refreshAllPagesAfterFling() {
        post(() -> {
            for (int i = 0; i < getChildCount(); i++) {
                PageView view = (PageView) getChildAt(i);

                if (hqRefreshPages != null && hqRefreshPages.contains(view.getPageNum())) {
                    view.setForceUpdateHQAp(true);
                } else {
                    view.setForceUpdateHQAp(false);
                }

                view.removeCallbacks(view.refreshFlinEndTask);
                view.post(view.refreshFlinEndTask);
            }
        });
    }

    /**
     * With refreshHQ true, every child reposts refreshHqAPTask after its pending high-quality
     * tasks are removed, and pages in hqRefreshPages are forced. With false, every child reposts
     * refershNormalApTask. Both paths are posted to run after the current pass.
     */
    private void refreshPageAppearances(boolean refreshHQ) {
        if (refreshHQ) {
            post(() -> {
                for (int i = 0; i < getChildCount(); i++) {
                    PageView view = (PageView) getChildAt(i);

                    if (hqRefreshPages != null && hqRefreshPages.contains(view.getPageNum())) {
                        view.setForceUpdateHQAp(true);
                    } else {
                        view.setForceUpdateHQAp(false);
                    }
                    view.removeCallbacks(view.refreshHqAPTask);
                    view.removeCallbacks(view.refreshViewportHqAPTask);
                    view.post(view.refreshHqAPTask);
                }
            });

        } else {
            post(() -> {
                for (int i = 0; i < getChildCount(); i++) {
                    PageView view = (PageView) getChildAt(i);
                    if (view != null) {
                        view.removeCallbacks(view.refershNormalApTask);
                        view.post(view.refershNormalApTask);
                    }
                }
            });
        }
    }

    /**
     * Like the high-quality branch of refreshPageAppearances, but posts refreshViewportHqAPTask.
     * onLayout uses it after a resize that kept the children.
     */
    private void refreshViewportAppearances() {
        post(() -> {
            for (int i = 0; i < getChildCount(); i++) {
                PageView view = (PageView) getChildAt(i);

                if (hqRefreshPages != null && hqRefreshPages.contains(view.getPageNum())) {
                    view.setForceUpdateHQAp(true);
                } else {
                    view.setForceUpdateHQAp(false);
                }
                view.removeCallbacks(view.refreshHqAPTask);
                view.removeCallbacks(view.refreshViewportHqAPTask);
                view.post(view.refreshViewportHqAPTask);
            }
        });
    }

    /**
     * Runs at every scale step and at scale begin, so no child keeps a high-quality appearance
     * rendered at the old scale.
     */
    private void releaseAllHqAppearances() {
        for (int i = 0; i < getChildCount(); i++) {
            PageView view = (PageView) getChildAt(i);
            if (view != null) {
                view.releaseHqAppearance();
            }
        }
    }

    /**
     * Deletes files depth-first and removes a directory only once it has been emptied. Any
     * exception is caught and printed, so a failing path stops only its own subtree.
     */
    private void deleteFiles(String dirPath, boolean deleteThisPath) {
        if (!TextUtils.isEmpty(dirPath)) {
            try {
                File file = new File(dirPath);
                if (file.isDirectory()) {
                    File[] files = file.listFiles();
                    for (File value : files) {
                        deleteFiles(value.getAbsolutePath(), true);
                    }
                }

                if (deleteThisPath) {
                    if (!file.isDirectory()) {
                        file.delete();
                    } else {
                        if (file.listFiles().length == 0) {
                            file.delete();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The view goes in at child index 0 through addViewInLayout, which does not request another
     * layout pass while onLayout is running.
     */
    private void addPageView(PageView view, RectF pagesize) {
        final ViewGroup.LayoutParams params = view.getLayoutParams();
        LayoutParams layoutParams = params == null ? new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT) : params;
        addViewInLayout(view, 0, layoutParams, true);
        measurePageView(view, pagesize);
    }

    /**
     * The page size is truncated to whole pixels, with at least 1 each way, so 612.7 by 792.3
     * becomes 612 by 792. An unchanged size returns early, so the high-quality snapshot is marked
     * stale only when the size really changes.
     */
    private void measurePageView(PageView view, RectF pagesize) {
        int measuredWidth = Math.max(1, (int) pagesize.width());
        int measuredHeight = Math.max(1, (int) pagesize.height());

        if (view.getMeasuredWidth() == measuredWidth && view.getMeasuredHeight() == measuredHeight) {
            return;
        }

        view.markHqSnapshotStale();
        view.measure(
                MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY)
        );

    }

    /**
     * The pool receives the view before it is detached. onViewRemoved then releases its document.
     */
    private void removePageView(int pageIndex) {
        View hideView = getChild(pageIndex);
        if (hideView != null) {
            pageViewPool.recycleView((PageView) hideView);
            removeViewInLayout(hideView);
        }
    }

    /**
     * The viewport decides the page in continuous mode, for 200 ms after a touch up, and during a
     * jump. Otherwise paged mode keeps its current page, since paging moves are made by the scroll
     * handler.
     */
    private int resolveCurrentIndex(int currentPageIndex) {
        int viewportIndex = computeViewportIndex();
        return (isContinueMode() || fromTouchUpEvent || jumpingToPage) ? viewportIndex : currentPageIndex;
    }

    /**
     * Finds the slide under the viewport centre along the reading axis. Scrolled to the start
     * gives page 0, and within one spacing of the end gives the last spread. If the current slide
     * still starts at the offset or holds the centre, it is kept. Otherwise a binary search over
     * the slides follows, with the nearest slide as a fallback. For example, with slides at
     * 0–1200, 1220–2420 and 2440–3640, a viewport of 1000 and scrollY 2500, the centre 3000 falls
     * in slide 2.
     */
    private int computeViewportIndex() {
        if (jumpingToPage || pageLayout == null || pageCount <= 0) {
            return currentPageIndex;
        }

        float scrollStart = verticalMode ? scrollOffsetY : scrollOffsetX;
        float viewportLength = verticalMode ? measuredHeight : measuredWidth;
        float contentLength = verticalMode ? pageLayout.getContentHeight() : pageLayout.getContentWidth();

        if (scrollStart <= 0) {
            return 0;
        }

        if (scrollStart + viewportLength + pageLayout.getSpacing() >= contentLength) {
            return getSpreadIndex(pageCount - 1);
        }

        RectF currentRect = getSlideshowRect(getCurrentSlideshowIndex());
        float viewportCenter = scrollStart + viewportLength / 2;
        if (rectStart(currentRect) == scrollStart || isPositionInRect(currentRect, viewportCenter)) {
            return currentPageIndex;
        }

        int low = 0;
        int high = getSlideshowCount() - 1;

        while (low <= high) {
            int mid = (low + high) >>> 1;
            RectF pageRect = getSlideshowRect(mid);
            if (isPositionInRect(pageRect, viewportCenter)) {
                return toPageIndex(mid);
            } else if (viewportCenter < rectStart(pageRect)) {
                high = mid - 1;
            } else {
                low = mid + 1;
            }
        }

        // When the loop ends without a hit, high is the slide just before the centre and low the
        // one just after, so the centre lies in a gap between two slides.
        return toPageIndex(findClosestSlideshowIndex(viewportCenter, high, low));
    }

    /**
     * Both indices are clamped into the slide range before their rects are read. On a tie the
     * earlier slide wins: with a centre at 1210 between 0–1200 and 1220–2420, both distances are
     * 10 and the high index is returned.
     */
    private int findClosestSlideshowIndex(float viewportCenter, int high, int low) {
        int boundedHigh = Math.max(0, Math.min(high, getSlideshowCount() - 1));
        int boundedLow = Math.max(0, Math.min(low, getSlideshowCount() - 1));

        RectF highPage = getSlideshowRect(boundedHigh);
        RectF lowPage = getSlideshowRect(boundedLow);

        float highDistance = distanceToRect(highPage, viewportCenter);
        float lowDistance = distanceToRect(lowPage, viewportCenter);

        return highDistance <= lowDistance ? boundedHigh : boundedLow;
    }

    /**
     * Both edges are included, so a centre lying exactly on a slide's edge counts as inside it.
     */
    private boolean isPositionInRect(RectF rect, float position) {
        return position >= rectStart(rect) && position <= rectEnd(rect);
    }

    private float distanceToRect(RectF rect, float position) {
        if (position < rectStart(rect)) {
            return rectStart(rect) - position;
        }
        if (position > rectEnd(rect)) {
            return position - rectEnd(rect);
        }
        return 0f;
    }

    /**
     * rectStart and rectEnd read the reading axis: top and bottom in vertical mode, left and right
     * otherwise.
     */
    private float rectStart(RectF rect) {
        return verticalMode ? rect.top : rect.left;
    }

    private float rectEnd(RectF rect) {
        return verticalMode ? rect.bottom : rect.right;
    }

    /**
     * The inverse of toSlideshowIndex: in double-page mode a slide index becomes a page index
     * through PageSpread.
     */
    private int toPageIndex(int slideshowIndex) {
        return doublePageMode ? PageSpread.spreadToPage(slideshowIndex, coverPageMode) : slideshowIndex;
    }


    /**
     * Records the viewport relative to the old size, before the layout is rebuilt at the new size.
     * The anchors are the viewport centre's fraction of the content, the positions are its
     * fraction of the current slide, and the at-end flags note scrolling to within one spacing of
     * the end. For example, offsetY 1500, height 1000 and content 10000 give a vertical anchor of
     * (1500 + 500) / 10000 = 0.2. Any running scroll is stopped first so the offsets hold still.
     */
    private void updateLayoutForSize(int oldWidth, int oldHeight) {
        if (scrollHandler != null) {
            scrollHandler.stopScroll();
        }

        viewportState.offsetX = scrollOffsetX;
        viewportState.offsetY = scrollOffsetY;

        // Without a layout, the neutral centre fractions of 0.5 are stored instead.
        if (pageLayout == null) {
            viewportState.reset(oldWidth, oldHeight);
            return;
        }

        viewportState.readerWidth = oldWidth;
        viewportState.readerHeight = oldHeight;
        viewportState.contentWidth = pageLayout.getContentWidth();
        viewportState.contentHeight = pageLayout.getContentHeight();

        viewportState.horizontalAnchor = centerOffset(viewportState.offsetX, viewportState.readerWidth, viewportState.contentWidth);
        viewportState.verticalAnchor = centerOffset(viewportState.offsetY, viewportState.readerHeight, viewportState.contentHeight);

        int slideshowIndex = getCurrentSlideshowIndex();
        RectF refreshSlide = getSlideshowRect(slideshowIndex);

        viewportState.horizontalPosition = centerOffsetInRect(
                viewportState.offsetX, viewportState.readerWidth, refreshSlide.left, refreshSlide.width());
        viewportState.verticalPosition = centerOffsetInRect(
                viewportState.offsetY, viewportState.readerHeight, refreshSlide.top, refreshSlide.height());
        viewportState.horizontalAtEnd = viewportState.offsetX + viewportState.readerWidth + pageLayout.getSpacing()
                >= viewportState.contentWidth;
        viewportState.verticalAtEnd = viewportState.offsetY + viewportState.readerHeight + pageLayout.getSpacing()
                >= viewportState.contentHeight;
    }

    /**
     * Restores the snapshot after the layout has been rebuilt at the new size. Continuous mode
     * restores by content fraction and paged mode by position within the current slide. The result
     * goes to the scroll handler.
     */
    private void updateScrollOffsets() {
        if (pageLayout == null || scrollHandler == null) {
            return;
        }
        if (!isContinueMode()) {
            updateScrollOffsetsPaged();
            return;
        }

        // A viewport that was at the end stays at the new end, so the last page stays flush with
        // the bottom or right edge after a resize.
        scrollOffsetX = clampOffsetToContent(pageLayout.getContentWidth(), getWidth(),
                viewportState.horizontalAnchor, viewportState.horizontalAtEnd);
        scrollOffsetY = clampOffsetToContent(pageLayout.getContentHeight(), getHeight(),
                viewportState.verticalAnchor, viewportState.verticalAtEnd);
        scrollHandler.scrollBy(scrollOffsetX, scrollOffsetY);
    }

    /**
     * Centres a slide that fits the viewport. A larger slide is placed by the centre fraction
     * recorded inside it.
     */
    private void updateScrollOffsetsPaged() {
        RectF currentAreaRect = getSlideshowRect(getCurrentSlideshowIndex());
        scrollOffsetX = clampToSlideshowRange(currentAreaRect.left, currentAreaRect.width(), getWidth(), pageLayout.getContentWidth(),
                viewportState.horizontalPosition);
        scrollOffsetY = clampToSlideshowRange(currentAreaRect.top, currentAreaRect.height(), getHeight(), pageLayout.getContentHeight(),
                viewportState.verticalPosition);
        scrollHandler.scrollBy(scrollOffsetX, scrollOffsetY);
    }

    /**
     * Returns the viewport centre as a fraction of the content, clamped to 0..1. Empty content
     * gives 0.5.
     */
    private float centerOffset(float offset, float viewportSize, float contentSize) {
        if (contentSize <= 0f) {
            return 0.5f;
        }
        return Math.max(0f, Math.min((offset + viewportSize / 2f) / contentSize, 1f));
    }

    /**
     * Same as centerOffset, but measured from the slide's start and over the slide's size.
     */
    private float centerOffsetInRect(float offset, float viewportSize, float rectStart, float rectSize) {
        if (rectSize <= 0f) {
            return 0.5f;
        }
        return Math.max(0f, Math.min((offset + viewportSize / 2f - rectStart) / rectSize, 1f));
    }

    /**
     * Converts a centre fraction back to an offset. For example, content 10000, viewport 800 and
     * fraction 0.2 give 2000 − 400 = 1600, within the maximum of 9200. With atContentEnd the
     * result is 9200.
     */
    private float clampOffsetToContent(float contentSize, float readerWidth, float centerRatio, boolean atContentEnd) {
        float maxOffset = Math.max(0, contentSize - readerWidth);
        if (atContentEnd) {
            return maxOffset;
        }
        return Math.max(0, Math.min((contentSize * centerRatio) - (readerWidth / 2), maxOffset));
    }

    /**
     * A slide that fits is centred: start 1000, size 600 and viewport 800 give 900. A larger slide
     * is placed by the fraction and kept within its own span. The result is then clamped to the
     * content, so it is never below 0.
     */
    private float clampToSlideshowRange(float slideshowStart, float slideshowSize, float viewportSize, float contentSize,
                                        float relativeCenterRatio) {
        float target;
        if (slideshowSize <= viewportSize) {
            target = slideshowStart + slideshowSize / 2f - viewportSize / 2f;
        } else {
            target = slideshowStart + slideshowSize * relativeCenterRatio - viewportSize / 2f;
            target = Math.max(slideshowStart, Math.min(target, slideshowStart + slideshowSize - viewportSize));
        }
        return Math.max(0, Math.min(target, Math.max(0, contentSize - viewportSize)));
    }

    /**
     * True while the worker that page jobs run on exists.
     */
    boolean isAlive() {
        return worker != null;
    }

    /**
     * Viewport size used for clamping: the size from onMeasure, or the laid-out size before the
     * first measure.
     */
    private int getEffectiveReaderWidth() {
        return measuredWidth > 0 ? measuredWidth : getWidth();
    }

    private int getEffectiveReaderHeight() {
        return measuredHeight > 0 ? measuredHeight : getHeight();
    }

    /**
     * A slide that fits the viewport is centred. Otherwise the current offset is kept inside the
     * slide's span, and the result is clamped to the content.
     */
    private float clampAndCenter(float current, float start, float size, float viewportSize, float contentSize) {
        float target = size <= viewportSize ? start + size / 2 - viewportSize / 2 : Math.max(start, Math.min(current, start + size - viewportSize));
        return clampToContent(target, contentSize, viewportSize);
    }

    /**
     * A viewport larger than the content gives a maximum of 0, so the offset becomes 0.
     */
    private float clampToContent(float target, float contentSize, float viewportSize) {
        return Math.max(0, Math.min(target, Math.max(0, contentSize - viewportSize)));
    }

    /**
     * Set to enable double tap display scaling
     */
    public void setEnableDoubleClickScale(boolean enable) {
        this.doubleClickScaleEnabled = enable;
    }

    /**
     * @return Double tap to zoom is enabled
     */
    public boolean isEnableDoubleClickScale() {
        return this.doubleClickScaleEnabled;
    }

    /**
     * Set the amplification scale when the user double clicks, the default value is 2.3
     */
    public void setDoubleClickScale(float doubleClickScale) {
        this.doubleClickScale = doubleClickScale;
    }

    /**
     * @return the amplification scale used when the user double clicks
     */
    public float getDoubleClickScale() {
        return this.doubleClickScale;
    }

    /**
     * Set the scaling animation time after the user double clicks, the unit is milliseconds, the default is 300
     */
    public void setDoubleClickScaleAnimationDuration(long duration) {
        this.doubleClickDuration = duration;
    }

    /**
     * Get the animation duration of double-click zooming
     */
    public long getDoubleClickScaleAnimationDuration() {
        return this.doubleClickDuration;
    }

    /**
     * Set whether annotations and widgets are displayed.
     */
    public void setAnnotationsVisible(boolean visible) {
        this.annotationsVisible = visible;
        invalidateAllChildren();
    }

    /**
     * @return Whether to display annotations
     */
    public boolean isAnnotationsVisible() {
        return this.annotationsVisible;
    }

    @Override
    public boolean onDoubleTap(@NonNull MotionEvent e) {
        return false;
    }

    @Override
    public boolean onDoubleTapEvent(@NonNull MotionEvent e) {
        return false;
    }

    @Override
    public boolean onSingleTapConfirmed(@NonNull MotionEvent e) {
        return false;
    }

    public void setEditAreaMoving(boolean editAreaMoving) {
        this.editAreaMoving = editAreaMoving;
    }

    /**
     * A job is dropped without running when there is no worker.
     */
    public void equeueJob(CPDFWorker.Job job) {
        if (worker != null) {
            worker.enqueue(job);
        }
    }

    public void cancelJob(CPDFWorker.Job job) {
        if (worker != null) {
            worker.clear(job);
        }
    }

    public void setSelectEditAreaChangeListener(OnSelectEditAreaChangeListener selectEditAreaChangeListener) {
        this.selectEditAreaChangeListener = selectEditAreaChangeListener;
    }

    public OnSelectEditAreaChangeListener getSelectEditAreaChangeListener() {
        return this.selectEditAreaChangeListener;
    }

    /**
     * Each child updates its background and re-renders both its normal and its high-quality
     * appearance.
     */
    public void setReadBackgroundColor(@ColorInt int backgroundColor) {
        this.backgroundColor = backgroundColor;
        invalidateChildrenAp();
    }


    /**
     * Callbacks live in an ArraySet, so adding the same callback twice keeps a single entry. Null
     * is ignored.
     */
    public void setReaderViewCallback(IReaderViewCallback callback) {
        if (callback != null) {
            callbacks.add(callback);
        }
    }

    public void removeReaderViewCallback(IReaderViewCallback callback) {
        if (callback != null) {
            callbacks.remove(callback);
        }
    }

    public void setDocumentStatusCallback(IDocumentStatusCallback documentStatusCallback) {
        this.documentStatusCallback = documentStatusCallback;
    }

    public int getReadBackgroundColor() {
        return backgroundColor;
    }

    public void setDisplayPageIndex(int pageIndex) {
        setDisplayPageIndex(pageIndex, true);
    }

    public void setDisplayPageIndex(int pageIndex, boolean isRecordLastJumpPageNum) {
        setDisplayPageIndex(pageIndex, isRecordLastJumpPageNum, null);
    }

    public void setDisplayPageIndex(int pageIndex, Point point) {
        setDisplayPageIndex(pageIndex, true, point);
    }

    /**
     * Indices outside 0 to pageCount − 1 are ignored. The page shown before the jump is captured
     * first, because updateCurrentPage changes it. jumpingToPage holds the current page through
     * layout passes until the posted scroll has run. Callbacks are told the previous page only
     * when recording is requested, and then updateCurrentPage reports the new page if its spread
     * changed.
     */
    public void setDisplayPageIndex(int pageIndex, boolean isRecordLastJumpPageNum, Point point) {
        if (pageIndex + 1 > pageCount || pageIndex < 0) {
            return;
        }
        int lastJumpPageNum = currentPageIndex;
        if (scrollHandler != null) {
            scrollHandler.stopScroll();
        }
        jumpingToPage = true;
        post(() -> {
            if (scrollHandler != null) {
                scrollHandler.scrollToPoint(pageIndex, point);
            }

            if (callbacks != null && isRecordLastJumpPageNum) {
                for (Object callback : callbacks) {
                    IReaderViewCallback readerViewCallback = (IReaderViewCallback) callback;
                    if (readerViewCallback != null) {
                        readerViewCallback.onRecordLastJumpPageNum(lastJumpPageNum);
                    }
                }
            }
            updateCurrentPage(pageIndex);
        });
    }

    /**
     * Same flow as the Point overload, except that the handler's onScrollChanged restores explicit
     * offsets. reloadPages2 relies on this to return to the place shown before a reload.
     */
    public void setDisplayPageIndex(int pageIndex, boolean isRecordLastJumpPageNum, float offsetX, float offsetY) {
        if (pageIndex + 1 > pageCount || pageIndex < 0) {
            return;
        }
        int lastJumpPageNum = currentPageIndex;
        if (scrollHandler != null) {
            scrollHandler.stopScroll();
        }
        jumpingToPage = true;
        post(() -> {
            if (scrollHandler != null) {
                scrollHandler.onScrollChanged(pageIndex, offsetX, offsetY);
            }

            if (callbacks != null && isRecordLastJumpPageNum) {
                for (Object callback : callbacks) {
                    IReaderViewCallback readerViewCallback = (IReaderViewCallback) callback;
                    if (readerViewCallback != null) {
                        readerViewCallback.onRecordLastJumpPageNum(lastJumpPageNum);
                    }
                }
            }
            updateCurrentPage(pageIndex);
        });
    }

    //display Pages specified area
    private Map displayPageRects = new HashMap();
    private boolean showDisplayPageRect = true;


    /**
     * Display the specified PDF page rectangular area
     *
     * @param rects Key:PDF page number；Value：The list of rectangular areas contained in the same PDF page in each entry
     */
    public void setDisplayPageRectangles(Map<Integer, List<RectF>> rects) {
        // A null or empty map clears every highlight and turns the display off. Otherwise the new
        // entries replace all old ones.
        if (rects == null || rects.isEmpty()) {
            displayPageRects.clear();
            setShowDisplayPageRect(false);
            return;
        }
        displayPageRects.clear();
        displayPageRects.putAll(rects);
        setShowDisplayPageRect(true);
    }

    /**
     * Returns null for a page without rects.
     */
    protected List getDisplayRects(int pageIndex) {
        return (List) displayPageRects.get(pageIndex);
    }


    /**
     * Whether to display the designated rectangular area
     */
    public void setShowDisplayPageRect(boolean show) {
        showDisplayPageRect = show;
        if (displayPageRects.isEmpty()) {
            invalidateAllChildren();
            return;
        }
        for (Object o : displayPageRects.entrySet()) {
            Map.Entry entry = (Map.Entry) o;
            CPDFPageView view = (CPDFPageView) getChild((Integer) entry.getKey());
            if (view != null) {
                view.invalidate();
            }
        }
    }

    public boolean getShowDisplayPageRect() {
        return this.showDisplayPageRect;
    }

    /**
     * The rects are divided by the current scale before storage. At scale 2, (200, 100, 400, 300)
     * becomes (100, 50, 200, 150). Rects of every other page are discarded, and the jump records
     * the previous page.
     */
    public void setDisplayPageIndex(int pageIndex, RectF... rectF) {
        displayPageRects.clear();
        List<RectF> rectFList = new ArrayList<>();
        for (RectF itemRect : rectF) {
            RectF newRectF = new RectF(itemRect.left / getScale(), itemRect.top / getScale(), itemRect.right / getScale(), itemRect.bottom / getScale());
            rectFList.add(newRectF);
        }
        displayPageRects.put(pageIndex, rectFList);
        invalidateAllChildren();
        setDisplayPageIndex(pageIndex, true);
    }

    public void setCanScale(boolean canScale) {
        this.canScale = canScale;
    }

    /**
     * Compares the child's laid-out bounds with the view. An edge exactly on the view's border
     * counts as on screen. A page without a child view gives false.
     */
    public boolean isPageInScreen(int pageIndex) {
        for (int i = 0; i < getChildCount(); i++) {
            PageView view = (PageView) getChildAt(i);
            if (view == null) {
                continue;
            }
            if (pageIndex == view.getPageNum()) {
                if (view.getTop() > getHeight() || view.getBottom() < 0 || view.getLeft() > getWidth() || view.getRight() < 0) {
                    return false;
                } else {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Redraws only the first child showing pageIndex. It does not re-render the page's appearance;
     * invalidateChildAp does that.
     */
    public void invalidateChild(int pageIndex) {
        for (int i = 0; i < getChildCount(); i++) {
            PageView view = (PageView) getChildAt(i);
            if (view == null) {
                return;
            }
            if (pageIndex == view.getPageNum()) {
                view.invalidate();
                return;
            }
        }
    }

    public void invalidateAllChildren() {
        for (int i = 0; i < this.getChildCount(); i++) {
            View view = this.getChildAt(i);
            if (view != null) {
                view.invalidate();
            }
        }
    }

    /**
     * Reposts both the normal and the high-quality render tasks of the matching child, each after
     * its earlier posting has been removed.
     */
    public void invalidateChildAp(int pageIndex) {
        for (int i = 0; i < getChildCount(); i++) {
            PageView view = (PageView) getChildAt(i);
            if (view == null) {
                return;
            }
            if (pageIndex == view.getPageNum()) {
                view.removeCallbacks(view.refershNormalApTask);
                view.post(view.refershNormalApTask);
                view.removeCallbacks(view.refreshHqAPTask);
                view.post(view.refreshHqAPTask);
                return;
            }
        }
    }

    public void invalidateChildrenAp() {
        for (int i = 0; i < getChildCount(); i++) {
            PageView view = (PageView) getChildAt(i);
            if (view != null) {
                view.updateBackgroundColor();
                view.removeCallbacks(view.refershNormalApTask);
                view.post(view.refershNormalApTask);
                view.removeCallbacks(view.refreshHqAPTask);
                view.post(view.refreshHqAPTask);
            }
        }
    }

    /**
     * Returns the layout's page height for the page, the same value obtainPageView and onLayout
     * hand to setScaleValue. Without a layout it returns 1.
     */
    public float getPDFScale(int pageNum) {
        if (pageLayout == null) {
            return 1f;
        }
        return pageLayout.getPageHeight(pageNum);
    }

    public float getScale() {
        return scale;
    }

    public float getContentWidth() {
        return pageLayout == null ? 0 : pageLayout.getContentWidth();
    }

    public float getContentHeight() {
        return pageLayout == null ? 0 : pageLayout.getContentHeight();
    }

    public int getPageCount() {
        return pageCount;
    }

    public boolean isVerticalMode() {
        return verticalMode;
    }

    public void setVerticalMode(boolean verticalMode) {
        this.verticalMode = verticalMode;
        layoutDirty = true;
        requestLayout();
        invalidate();
    }

    public boolean isContinueMode() {
        return continueMode;
    }

    public void setContinueMode(boolean continueMode) {
        this.continueMode = continueMode;
        scrollHandler = continueMode ? continuousHandler : singleHandler;
        pageLayout = continueMode ? continuousLayout : pagedLayout;
        layoutDirty = true;
        requestLayout();
        invalidate();
    }

    public boolean isDoublePageMode() {
        return doublePageMode;
    }

    /**
     * Moves currentPageIndex to the spread start under the new pairing before the layout is
     * rebuilt, and callbacks hear of it if the index changes.
     */
    public void setDoublePageMode(boolean doublePageMode) {
        this.doublePageMode = doublePageMode;
        updateCurrentPage(currentPageIndex);
        layoutDirty = true;
        requestLayout();
        invalidate();
    }

    public boolean isCoverPageMode() {
        return coverPageMode;
    }

    public void setCoverPageMode(boolean coverPageMode) {
        this.coverPageMode = coverPageMode;
        updateCurrentPage(currentPageIndex);
        layoutDirty = true;
        requestLayout();
        invalidate();
    }

    /**
     * Each call starts a fresh load, and any load still running is cancelled.
     */
    public void setPDFDocument(CPDFDocument pdfDocument) {
        this.pdfDocument = pdfDocument;
        loadPages();
    }

    public CPDFDocument getPDFDocument() {
        return this.pdfDocument;
    }

    public boolean isCropMode() {
        return cropMode;
    }

    /**
     * Reloads only on a real change, since crop mode changes every stored page size.
     */
    public void setCropMode(boolean cropMode) {
        if (cropMode != this.cropMode) {
            this.cropMode = cropMode;
            reloadPages();
        }
    }

    public int getPageNum() {
        return currentPageIndex;
    }

    RectF getPageRectAt(int pageIndex) {
        return pageLayout == null ? new RectF() : pageLayout.getPageBounds(pageIndex);
    }

    /**
     * The page's laid-out size at the current scale, moved to the origin.
     */
    public RectF getPageSize(int pageIndex) {
        if (pageLayout == null) {
            return new RectF();
        }
        RectF bounds = pageLayout.getPageBounds(pageIndex);
        return new RectF(0, 0, bounds.width(), bounds.height());
    }

    /**
     * Returns a copy, so callers can change it without touching the layout's bounds.
     */
    protected RectF getPageRectCopy(int pageIndex) {
        return pageLayout == null ? new RectF() : new RectF(pageLayout.getPageBounds(pageIndex));
    }

    public RectF getPageNoZoomSize(int pageIndex) {
        return pageLayout == null ? new RectF() : new RectF(pageLayout.getPageRect(pageIndex));
    }

    public void reloadPages() {
        loadPages();
    }

    /**
     * The listed pages are forced to a high-quality update by the following refresh passes until
     * removeHQApListIndex takes them out.
     */
    public void reloadPages(List<Integer> pageIndexList) {
        hqRefreshPages = pageIndexList;
        loadPages();
    }

    /**
     * Performs the same load as loadPages, but records the page and the offsets first. After a
     * successful load it jumps back to them through setDisplayPageIndex with explicit offsets, so
     * the reader stays at the same place.
     */
    public void reloadPages2() {
        float oldOffsetH = getOffsetHorizontal();
        float oldOffsetV = getOffsetVertical();
        int oldPageNum = getPageNum();

        if (documentStatusCallback != null) {
            documentStatusCallback.onLoading();
        }
        cancelJob(loadJob);

        loadJob = new CPDFWorker.Job<Boolean>() {
            @Override
            public void onPreExecute() {
                super.onPreExecute();
                clearGlideMemory();
            }

            @Override
            public Boolean doInBackground() {
                clearGlideDiskCache();
                if (pdfDocument == null) {
                    if (documentStatusCallback != null) {
                        documentStatusCallback.onLoadFailed();
                    }
                    return false;
                }

                pageCount = pdfDocument.getPageCount();
                pageSizes = Collections.synchronizedList(new ArrayList(pageCount));
                pageSizeArray = new SparseArray(pageCount);

                pdfDocument.releaseAllPages();
                for (int i = 0; i < pageCount; i++) {
                    if (isCancelled()) {
                        return false;
                    }

                    RectF pageSize;
                    CPDFPage page = pdfDocument.pageAtIndex(i);
                    if (page != null) {
                        if (cropMode) {
                            pageSize = new RectF(page.getCropBounds());
                            pageSize.offset(-pageSize.left, -pageSize.top);
                        } else
                            pageSize = page.getSize();

                        if (pageSize == null) {
                            if (documentStatusCallback != null) {
                                documentStatusCallback.onLoadFailed();
                            }
                            return false;
                        }
                    } else {
                        pageSize = pdfDocument.getPageSize(i);
                        if (pageSize == null) pageSize = new RectF();
                    }

                    synchronized (pageSizes) {
                        if (Math.abs(pageSize.width()) < 0.1) {
                            pageSize.left = 0;
                            pageSize.right = 20;
                        }
                        if (Math.abs(pageSize.height()) < 0.1) {
                            pageSize.top = 0;
                            pageSize.bottom = 20;
                        }
                        pageSizes.add(i, pageSize);
                    }
                }

                return true;
            }

            @Override
            public void onPostExecute(Boolean result) {
                loaded = result;
                if (loaded) {
                    layoutDirty = true;
                    requestLayout();
                    invalidate();
                    // The jump is posted, so it runs after the layout requested just above has
                    // been rebuilt from the new sizes.
                    setDisplayPageIndex(oldPageNum, true, oldOffsetH, oldOffsetV);
                    if (documentStatusCallback != null) {
                        documentStatusCallback.onLoadComplete();
                    }
                }
            }
        };
        equeueJob(loadJob);
        loaded = false;
    }


    /**
     * Rebuilds the page rects from the current sizes, modes, scale, view size and paddings. The
     * scale paths call it before reading any slide rect, so those rects already reflect the new
     * scale.
     */
    protected void refreshPageRequests() {
        if (!(loaded)) {
            return;
        }
        if (pageLayout == null) {
            return;
        }
        LayoutOptions request = new LayoutOptions(
                pageSizes,
                isPortrait,
                isVerticalMode(),
                isCoverPageMode(),
                isDoublePageMode(),
                fixedWidth,
                fitCenter,
                scale,
                getWidth(),
                getHeight(),
                pageLayout.getSpacing(),
                paddingTop,
                paddingBottom,
                paddingLeft,
                paddingRight,
                pageSpacing
        );
        pageLayout.setLayoutConfig(request).layoutPages();
    }

    void clearGlideMemory() {
        Glide glide = Glide.get(getContext());
        if (glide != null) {
            glide.clearMemory();
        }
    }

    /**
     * After clearing Glide's disk cache, it also deletes Glide's default cache directory under the
     * external cache directory.
     */
    void clearGlideDiskCache() {
        Glide glide = Glide.get(getContext());
        if (glide != null) {
            glide.clearDiskCache();
        }
        deleteFiles(getContext().getExternalCacheDir() + File.separator + ExternalPreferredCacheDiskCacheFactory.DEFAULT_DISK_CACHE_DIR, true);
    }

    /**
     * Detaching drops the input connection, so one is created again here. Glide registration and a
     * normal memory category are skipped in the layout editor.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (inputConnection == null) {
            inputConnection = new TrackingInputConnection(this, true, this);
        }

        if (!isInEditMode()) {
            Glide glide = Glide.get(getContext());
            if (glide != null) {
                CPDFUiLibraryGlideModule.ensureRegistration(glide);
                glide.setMemoryCategory(MemoryCategory.NORMAL);
            }
        }
    }

    /**
     * closeConnection exists only from API 24, so older versions just drop the reference.
     * Detaching also empties the view pool and cancels every queued worker job.
     */
    @Override
    protected void onDetachedFromWindow() {
        if (inputConnection != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                inputConnection.closeConnection();
            }
            inputConnection = null;
        }
        clearGlideMemory();
        super.onDetachedFromWindow();
        if (pageViewPool != null) {
            pageViewPool.clear();
        }
        if (worker != null) {
            worker.clearAll();
        }
    }


    /**
     * Sets up a full rebuild of the children in the next onLayout and updates the orientation sent
     * to the layout.
     */
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        configChanged = true;
        isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

        scrollHandler.onConfigurationChanged(newConfig);
    }

    /**
     * Records the spec sizes, not the resolved measured size, as the viewport size.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        this.measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        this.measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
        measureChildren(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * A resize is captured only after a load, and only when the previous size was positive and
     * differs, so the first size the view receives is not treated as a resize.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (loaded && pageLayout != null) {
            if (oldw > 0 && oldh > 0 && (w != oldw || h != oldh)) {
                updateLayoutForSize(oldw, oldh);
                sizeChanged = true;
            }
        }
    }


    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The page is read before the loaded check, so resolveCurrentIndex compares against the
        // page held before this pass.
        int nowPage = this.getPageNum();
        if (!loaded) {
            return;
        }
        if (pageLayout == null) {
            return;
        }
        // A layout built at a minimum size more than 1 px away from the measured size counts as a
        // resize. If onSizeChanged did not already capture the viewport, it is captured here using
        // the layout's minimum size as the old size.
        boolean customLayoutChanged = pageLayout != null
                && (Math.abs(pageLayout.getMinWidth() - getMeasuredWidth()) > 1f
                || Math.abs(pageLayout.getMinHeight() - getMeasuredHeight()) > 1f);
        if (customLayoutChanged) {
            if (!sizeChanged) {
                updateLayoutForSize((int) pageLayout.getMinWidth(), (int) pageLayout.getMinHeight());
            }
            sizeChanged = true;
        }
        // A pure resize keeps the children and restores the position from viewportState. A mode,
        // document or configuration change removes every child and jumps to the current page.
        boolean preserveChildren = sizeChanged && !layoutDirty && !configChanged;

        if (layoutDirty || sizeChanged || configChanged) {
            refreshPageRequests();
            if (!preserveChildren) {
                removeAllViewsInLayout();
            }
            if (preserveChildren) {
                updateScrollOffsets();
            } else {
                if (scrollHandler != null) {
                    scrollHandler.jumpToPage(currentPageIndex);
                }
            }
            layoutDirty = false;
            sizeChanged = false;
            configChanged = false;
            // After a full rebuild both appearance kinds are re-rendered. After a resize only the
            // viewport's high-quality appearances are refreshed.
            if (!preserveChildren) {
                refreshPageAppearances(false);
                refreshPageAppearances(true);
            } else {
                refreshViewportAppearances();
            }
        }

        if (pendingRelayout) {
            refreshPageAppearances(true);
            pendingRelayout = false;
        }

        int nowPageNum = resolveCurrentIndex(nowPage);
        int numPlusOne = nowPageNum + 1;
        int numMinusOne = nowPageNum - 1;

        // The viewport in content coordinates, for testing which page bounds it overlaps.
        viewportRect.set(scrollOffsetX, scrollOffsetY,
                scrollOffsetX + measuredWidth,
                scrollOffsetY + measuredHeight);
        // The current page gets a view only if it overlaps the viewport. It is marked false,
        // meaning a child is still needed, unless a child turns out to exist below.
        visiblePageFlags.clear();
        RectF nowPageRect = pageLayout.getPageBounds(nowPageNum);
        if (RectF.intersects(viewportRect, nowPageRect)) {
            visiblePageFlags.put(nowPageNum, false);
        }
        // A page outside the viewport is still taken while the page beyond it is visible.
        for (; numMinusOne >= 0; numMinusOne--) {
            RectF previousPageBox = pageLayout.getPageBounds(numMinusOne);
            if (!RectF.intersects(viewportRect, previousPageBox)) {
                int beforePrevious = numMinusOne - 1;
                if (beforePrevious < 0) {
                    break;
                }
                if (!RectF.intersects(viewportRect, pageLayout.getPageBounds(beforePrevious))) {
                    break;
                }
            }
            visiblePageFlags.put(numMinusOne, false);
        }

        for (; numPlusOne < pageCount; numPlusOne++) {
            RectF nextPageBox = pageLayout.getPageBounds(numPlusOne);
            if (!RectF.intersects(viewportRect, nextPageBox)) {
                int afterNext = numPlusOne + 1;
                if (afterNext >= pageCount) {
                    break;
                }
                if (!RectF.intersects(viewportRect, pageLayout.getPageBounds(afterNext))) {
                    break;
                }
            }
            visiblePageFlags.put(numPlusOne, false);
        }

        // Children whose pages lie outside numMinusOne to numPlusOne are recycled. Those inside
        // are re-measured and placed at their page bounds minus the scroll offset, so a child that
        // already exists for a bound page, such as page 3 above, is kept.
        recycleList.clear();
        for (int i = 0; i < this.getChildCount(); i++) {
            PageView view = (PageView) this.getChildAt(i);
            int viewPageNum = view.getPageNum();
            if (viewPageNum > (long) numPlusOne || viewPageNum < (long) numMinusOne) {
                recycleList.add(view);
            } else {
                float viewPageHeight = pageLayout.getPageHeight(viewPageNum);
                view.setScaleValue(viewPageHeight);
                tempRect.set(pageLayout.getPageBounds(viewPageNum));
                measurePageView(view, tempRect);
                tempRect.offset(-scrollOffsetX, -scrollOffsetY);
                view.layout((int) tempRect.left, (int) tempRect.top, (int) tempRect.right, (int) tempRect.bottom);
                visiblePageFlags.put(viewPageNum, true);
            }
        }

        // Removal waits until the loop above has ended, because removing a child shifts the
        // indices that loop walks.
        for (PageView v : recycleList) {
            pageViewPool.recycleView(v);
            removeViewInLayout(v);
        }

        // Each page still marked false gets a fresh pooled view. Any view already showing it is
        // removed first, so a page never has two children.
        for (int i = 0; i < visiblePageFlags.size(); i++) {
            if (!visiblePageFlags.valueAt(i)) {
                int j = visiblePageFlags.keyAt(i);
                removePageView(j);
                PageView pageView = obtainPageView(j);
                tempRect.set(pageLayout.getPageBounds(j));
                addPageView(pageView, tempRect);
                tempRect.offset(-scrollOffsetX, -scrollOffsetY);
                pageView.layout((int) tempRect.left, (int) tempRect.top, (int) tempRect.right, (int) tempRect.bottom);
            }
        }
        // The page is reported only after the children are in place. Clearing jumpingToPage ends
        // the hold that the pending jump placed on the viewport page.
        updateCurrentPage(nowPageNum);
        jumpingToPage = false;
    }

    public void setFromTouchUpEvent(boolean value) {
        this.fromTouchUpEvent = value;
    }

    /**
     * Runs for every removal, including removeAllViewsInLayout, so each page view drops its
     * document before it is reused.
     */
    @Override
    public void onViewRemoved(View child) {
        super.onViewRemoved(child);
        if (child != null && child instanceof PageView) {
            PageView pageView = (PageView) child;
            pageView.releaseDocument();
        }

    }

    /**
     * Every pooled view is rebound to this view, the current document and the page's scale value,
     * then reset before use.
     */
    protected PageView obtainPageView(int pageNum) {
        PageView pageView = pageViewPool.obtainView(pageNum);
        pageView.setParentView(this);
        pageView.setPDFDocument(pdfDocument);
        pageView.setScaleValue(pageLayout.getPageHeight(pageNum));
        pageView.onReset();
        return pageView;
    }

    /**
     * Returns the first child showing pageNum, or null if the page has no child.
     */
    public View getChild(int pageNum) {
        for (int i = 0; i < this.getChildCount(); i++) {
            PageView view = (PageView) this.getChildAt(i);
            if (view != null) {
                if (view.pageNum == pageNum) {
                    return view;
                }
            }
        }
        return null;
    }

    public void pauseAllRenderProcess() {
        for (int i = 0; i < getChildCount(); i++) {
            PageView pageView = (PageView) getChildAt(i);
            if (pageView != null) {
                pageView.resetAppearance();
            }
        }
    }

    int getCurrentSlideshowIndex() {
        return toSlideshowIndex(currentPageIndex);
    }

    void alignSlideshow() {
        if (scrollHandler != null && scrollHandler instanceof SingleScrollHelper) {
            ((SingleScrollHelper) scrollHandler).alignCurrentSlideshow();
        }
    }

    /**
     * With a cover page, pages 1 and 2 share slide 1 and pages 3 and 4 share slide 2: (3 + 1) / 2
     * = 2. Without a cover, pages 0 and 1 form slide 0 and pages 2 and 3 form slide 1.
     */
    int toSlideshowIndex(int pageIndex) {
        int slideshowIndex = pageIndex;
        if (doublePageMode) {
            if (coverPageMode) {
                slideshowIndex = (pageIndex + 1) / 2;
            } else {
                slideshowIndex = pageIndex / 2;
            }
        }
        return slideshowIndex;
    }

    int getSlideshowCount() {
        return !doublePageMode ? getPageCount() : PageSpread.spreadCount(getPageCount(), coverPageMode);
    }

    boolean hasPrevious() {
        return getPageCount() > 0 && toSlideshowIndex(getPageNum()) > 0;
    }

    boolean hasNext() {
        return getPageCount() > 0 && toSlideshowIndex(getPageNum()) < getSlideshowCount() - 1;
    }

    /**
     * delta counts slides, and the target is clamped to the slide range. With 5 slides at index 4,
     * delta +3 clamps to 4, which is the current slide, so nothing moves and false is returned.
     */
    boolean moveBy(int delta) {
        if (delta == 0 || getPageCount() <= 0) {
            return false;
        }

        int currentSlideshowIndex = toSlideshowIndex(getPageNum());
        int targetSlideshowIndex = Math.max(0, Math.min(currentSlideshowIndex + delta, getSlideshowCount() - 1));

        if (targetSlideshowIndex == currentSlideshowIndex) {
            return false;
        }

        setDisplayPageIndex(toPageIndex(targetSlideshowIndex));
        return true;
    }

    boolean goFirst() {
        if (!hasPrevious()) {
            return false;
        }

        setDisplayPageIndex(toPageIndex(0));
        return true;
    }

    boolean goLast() {
        if (!hasNext()) {
            return false;
        }

        setDisplayPageIndex(toPageIndex(getSlideshowCount() - 1));
        return true;
    }

    /**
     * With a cover, slide 0 is page 0 alone and slide k joins pages 2k − 1 and 2k, adding the
     * second only if it exists. For 6 pages, slide 3 holds page 5 alone. Without a cover, slide k
     * joins pages 2k and 2k + 1.
     */
    RectF getSlideshowRect(int slideshowIndex) {
        RectF slideshowRect = new RectF();
        if (!doublePageMode) {
            slideshowRect.set(getPageRectAt(slideshowIndex));
            return slideshowRect;
        }

        if (coverPageMode) {
            if (slideshowIndex == 0) {
                slideshowRect.set(getPageRectAt(0));
            } else {
                int firstPageIndex = slideshowIndex * 2;
                slideshowRect.set(getPageRectAt(firstPageIndex - 1));
                if (firstPageIndex < getPageCount()) {
                    slideshowRect.union(getPageRectAt(firstPageIndex));
                }
            }
        } else {
            int firstPageIndex = slideshowIndex * 2;
            slideshowRect.set(getPageRectAt(firstPageIndex));
            if (firstPageIndex + 1 < getPageCount()) {
                slideshowRect.union(getPageRectAt(firstPageIndex + 1));
            }
        }
        return slideshowRect;
    }

    boolean isValidSlideshowIndex(int slideshowIndex) {
        return slideshowIndex >= 0 && slideshowIndex < getSlideshowCount();
    }

    protected void flingTo(float x, float y) {
        if (scrollHandler == null) {
            return;
        }

        scrollHandler.fling(x, y);
    }

    /**
     * In edit mode only a layout is requested; otherwise the view is also invalidated.
     */
    public void setScrollOffset(float x, float y) {
        scrollOffsetX = x;
        scrollOffsetY = y;
        if (isEditMode()) {
            requestLayout();
        } else {
            invalidate();
            requestLayout();
        }
    }

    /**
     * Clamps a proposed offset to the content. In paged mode the axis across the reading direction
     * is also held to the current slide, which is centred when it fits the viewport. The reading
     * axis is left to the handler.
     */
    PointF clampScrollTarget(float x, float y) {
        if (pageLayout == null) {
            return new PointF(x, y);
        }

        float clampedX = clampToContent(x, pageLayout.getContentWidth(), getEffectiveReaderWidth());
        float clampedY = clampToContent(y, pageLayout.getContentHeight(), getEffectiveReaderHeight());

        if (isContinueMode()) {
            return new PointF(clampedX, clampedY);
        }

        RectF slideshowRect = getSlideshowRect(getCurrentSlideshowIndex());
        if (slideshowRect == null || slideshowRect.isEmpty()) {
            return new PointF(clampedX, clampedY);
        }

        int viewportWidth = getEffectiveReaderWidth();
        int viewportHeight = getEffectiveReaderHeight();

        if (viewportWidth > 0 && verticalMode) {
            clampedX = clampAndCenter(x, slideshowRect.left, slideshowRect.width(), viewportWidth, pageLayout.getContentWidth());
        }
        if (viewportHeight > 0 && !verticalMode) {
            clampedY = clampAndCenter(y, slideshowRect.top, slideshowRect.height(), viewportHeight, pageLayout.getContentHeight());
        }
        return new PointF(clampedX, clampedY);
    }

    public float getOffsetHorizontal() {
        return scrollOffsetX;
    }

    public float getOffsetVertical() {
        return scrollOffsetY;
    }

    /**
     * The argument goes to both layouts, so switching modes keeps the spacing. The pageSpacing
     * field is a different value: it becomes the last LayoutOptions argument.
     */
    protected void setPageSpacing(int pageSpacing) {
        if (continuousLayout != null) {
            continuousLayout.setSpacing(pageSpacing);
        }
        if (pagedLayout != null) {
            pagedLayout.setSpacing(pageSpacing);
        }
        layoutDirty = true;
        requestLayout();
        invalidate();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Children receive events unless interceptTouches is set and the default ViewGroup logic
        // also chooses to intercept.
        return interceptTouches && super.onInterceptTouchEvent(ev);
    }

    public void setDrawInk(boolean isDrawInk) {
        if (scrollHandler != null) {
            scrollHandler.setDrawing(isDrawInk);
        }
    }

    public void setInkPageView(CPDFPageView inkPageView) {
        if (scrollHandler != null) {
            scrollHandler.setPageView(inkPageView);
        }
    }

    /**
     * Events go first to the gesture detector, then to the scale gesture if the detector did not
     * consume them and scaling is allowed. They reach the scroll handler only while no scale step
     * has disabled scrolling and no long press has fired.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        // The flag lasts 200 ms, long enough for the layout passes that follow the release to take
        // the page from the viewport.
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            fromTouchUpEvent = true;
            postDelayed(() -> fromTouchUpEvent = false, 200);
        }

        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN || ev.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
            scrollTouchEnabled = true;
            longPressTriggered = false;
        }

        boolean scrollEventConsumed = false;
        boolean scaleEventConsumed = false;

        if (gestureDetector != null) {
            scrollEventConsumed = gestureDetector.onTouchEvent(ev);
        }

        if (!scrollEventConsumed && scaleGesture != null && canScale) {
            scaleEventConsumed = scaleGesture.onTouchEvent(ev);
        }

        if (scrollTouchEnabled && !scrollEventConsumed && !longPressTriggered && scrollHandler != null) {
            scrollEventConsumed = scrollHandler.onTouchEvent(ev);
        }
        return scaleEventConsumed || scrollEventConsumed || super.onTouchEvent(ev);
    }

    public void scrollTouch(MotionEvent ev) {
        scrollHandler.onTouchEvent(ev);
    }

    /**
     * Before the event is passed on, the single-page helper is told how many fingers touch.
     */
    public void scrollTouch(MotionEvent ev, int touchPointerCount) {
        if (scrollHandler instanceof SingleScrollHelper) {
            ((SingleScrollHelper) scrollHandler).setPendingScroll(touchPointerCount);
        }
        scrollHandler.onTouchEvent(ev);
    }

    @Override
    public void computeScroll() {
        if (scrollHandler != null) {
            scrollHandler.computeScroll();
        }
    }

    public void setScaleFocus(float x, float y) {
        scaleFocusX = x;
        scaleFocusY = y;
    }

    /**
     * The absolute counterpart of onScale. It relies on the anchors or focus fractions that
     * onScaleBegin or onScaleBeginDoubleClick recorded. The scale is clamped before the factor is
     * taken, so the factor never carries scale past its limits.
     */
    public void setScale(float newScale) {
        doubleClickScaleState = DoubleClickScaleState.UNKNOWN;
        releaseAllHqAppearances();
        scrollTouchEnabled = false;
        float oldScale = scale;
        scale = newScale;
        newScale = Math.max(minScale, Math.min(50f, newScale));
        scale = newScale;

        float scaleFactor = newScale / oldScale;
        // The layout must be rebuilt at the new scale before slide rects are read, or the offsets
        // would be computed from the old geometry.
        refreshPageRequests();
        if (continueMode) {
            RectF currentSlide = getSlideshowRect(anchorPageIndex);
            float slideLeft = currentSlide.left;
            float slideTop = currentSlide.top;

            float offsetInSlideX = scrollOffsetX - anchorLeft;
            float offsetInSlideY = scrollOffsetY - anchorTop;

            // The point under the focus stays fixed. For example, with offset 500 inside the
            // slide, focus 300 and factor 2, the result is (500 + 300) × 2 − 300 = 1300.
            offsetInSlideX = (offsetInSlideX + scaleFocusX) * scaleFactor - scaleFocusX;
            offsetInSlideY = (offsetInSlideY + scaleFocusY) * scaleFactor - scaleFocusY;

            scrollOffsetX = slideLeft + offsetInSlideX;
            scrollOffsetY = slideTop + offsetInSlideY;

            anchorLeft = slideLeft;
            anchorTop = slideTop;

            if (pageLayout != null) {
                scrollOffsetX = Math.max(0, Math.min(pageLayout.getContentWidth() - measuredWidth, scrollOffsetX));
                scrollOffsetY = Math.max(0, Math.min(pageLayout.getContentHeight() - measuredHeight, scrollOffsetY));
            }
        } else {
            RectF currentSlideRect = getSlideshowRect(getCurrentSlideshowIndex());

            // In paged mode a slide narrower than the viewport is centred on that axis. Along the
            // reading axis the offset is scaled around the focus. On the other axis it is placed
            // from the focus fraction and kept within the slide's span.
            if (currentSlideRect.width() < measuredWidth) {
                scrollOffsetX = currentSlideRect.centerX() - measuredWidth / 2;
            } else {
                if (verticalMode) {
                    scrollOffsetX = (scrollOffsetX + scaleFocusX) * scaleFactor - scaleFocusX;

                    if (pageLayout != null) {
                        scrollOffsetX = Math.max(0, Math.min(pageLayout.getContentWidth() - measuredWidth, scrollOffsetX));
                    }
                } else {
                    scrollOffsetX = currentSlideRect.left + currentSlideRect.width() * focusRatioX - scaleFocusX;
                    scrollOffsetX = Math.max(currentSlideRect.left, scrollOffsetX);
                    scrollOffsetX = Math.min(currentSlideRect.right - measuredWidth, scrollOffsetX);
                }
            }

            if (currentSlideRect.height() < measuredHeight) {
                scrollOffsetY = currentSlideRect.centerY() - measuredHeight / 2;
            } else {
                if (verticalMode) {
                    scrollOffsetY = currentSlideRect.top + currentSlideRect.height() * focusRatioY - scaleFocusY;
                    scrollOffsetY = Math.max(currentSlideRect.top, scrollOffsetY);
                    scrollOffsetY = Math.min(currentSlideRect.bottom - measuredHeight, scrollOffsetY);
                } else {
                    scrollOffsetY = (scrollOffsetY + scaleFocusY) * scaleFactor - scaleFocusY;
                    if (pageLayout != null) {
                        scrollOffsetY = Math.max(0, Math.min(pageLayout.getContentHeight() - measuredHeight, scrollOffsetY));
                    }
                }
            }
        }

        if (scrollHandler != null) {
            scrollHandler.scrollBy(scrollOffsetX, scrollOffsetY);
        }

        requestLayout();
        invalidate();
    }

    public Interpolator getDoubleClickScaleAnimationInterpolator() {
        return this.doubleClickInterpolator;
    }

    public void setDoubleClickScaleAnimationInterpolator(Interpolator interpolator) {
        this.doubleClickInterpolator = interpolator;
    }

    /**
     * A running animation is cancelled before the new one starts. Targets within 0.01 of the
     * current scale are skipped. Each frame calls setScale, and in paged mode it first stops any
     * scroll. The start listener computes the anchors from the focus set by setScaleFocus.
     */
    public void setScaleWithAnimation(float newScale) {
        if (scaleAnimator != null && scaleAnimator.isRunning()) {
            scaleAnimator.cancel();
        }

        float fromScale = getScale();
        float toScale = Math.max(minScale, Math.min(50f, newScale));
        if (Math.abs(fromScale - toScale) < 0.01f) {
            return;
        }
        scaleAnimator = ValueAnimator.ofFloat(fromScale, toScale);
        scaleAnimator.setDuration(doubleClickDuration);
        if (doubleClickInterpolator != null) {
            scaleAnimator.setInterpolator(doubleClickInterpolator);
        }
        scaleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(@NonNull ValueAnimator animation) {
                float animatedValue = (float) animation.getAnimatedValue();
                if (!isContinueMode()) {
                    if (scrollHandler != null) {
                        scrollHandler.stopScroll();
                    }
                }
                setScale(animatedValue);
            }
        });
        scaleAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
            }

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                onScaleBeginDoubleClick();
            }
        });
        scaleAnimator.start();
    }

    /**
     * Matches the upper bound used in every scale clamp.
     */
    public float getScaleMax() {
        return 50f;
    }

    public float getScaleMin() {
        return minScale;
    }

    /**
     * Sets the scale center point coordinate.
     * @param x X coordinate
     * @param y Y coordinate
     */
    public void setScaleCenter(int x, int y) {
        scaleCenterX = x;
        scaleCenterY = y;
    }

    /**
     * Multiplies the scale by the gesture's step factor, for example 1.5 × 1.2 = 1.8, before
     * clamping. The offsets then follow the same rules as setScale.
     */
    @Override
    public boolean onScale(CustomScaleGesture detector) {
        if (detector == null) {
            return true;
        }

        doubleClickScaleState = DoubleClickScaleState.UNKNOWN;
        releaseAllHqAppearances();
        scrollTouchEnabled = false;
        float oldScale = scale;
        scale = scale * detector.getScaleFactor();
        float newScale = Math.max(minScale, Math.min(50f, scale));
        scale = newScale;

        float scaleFactor = newScale / oldScale;
        refreshPageRequests();
        if (continueMode) {
            RectF currentSlide = getSlideshowRect(anchorPageIndex);
            float slideLeft = currentSlide.left;
            float slideTop = currentSlide.top;

            float offsetInSlideX = scrollOffsetX - anchorLeft;
            float offsetInSlideY = scrollOffsetY - anchorTop;

            offsetInSlideX = (offsetInSlideX + scaleFocusX) * scaleFactor - scaleFocusX;
            offsetInSlideY = (offsetInSlideY + scaleFocusY) * scaleFactor - scaleFocusY;

            scrollOffsetX = slideLeft + offsetInSlideX;
            scrollOffsetY = slideTop + offsetInSlideY;
            anchorLeft = slideLeft;
            anchorTop = slideTop;

            if (pageLayout != null) {
                scrollOffsetX = Math.max(0, Math.min(pageLayout.getContentWidth() - measuredWidth, scrollOffsetX));
                scrollOffsetY = Math.max(0, Math.min(pageLayout.getContentHeight() - measuredHeight, scrollOffsetY));
            }
        } else {
            RectF currentSlideRect = getSlideshowRect(getCurrentSlideshowIndex());

            if (currentSlideRect.width() < measuredWidth) {
                scrollOffsetX = currentSlideRect.centerX() - measuredWidth / 2;
            } else {
                if (verticalMode) {
                    scrollOffsetX = (scrollOffsetX + scaleFocusX) * scaleFactor - scaleFocusX;

                    if (pageLayout != null) {
                        scrollOffsetX = Math.max(0, Math.min(pageLayout.getContentWidth() - measuredWidth, scrollOffsetX));
                    }
                } else {
                    scrollOffsetX = currentSlideRect.left + currentSlideRect.width() * focusRatioX - scaleFocusX;
                    scrollOffsetX = Math.max(currentSlideRect.left, scrollOffsetX);
                    scrollOffsetX = Math.min(currentSlideRect.right - measuredWidth, scrollOffsetX);
                }
            }

            if (currentSlideRect.height() < measuredHeight) {
                scrollOffsetY = currentSlideRect.centerY() - measuredHeight / 2;
            } else {
                if (verticalMode) {
                    scrollOffsetY = currentSlideRect.top + currentSlideRect.height() * focusRatioY - scaleFocusY;
                    scrollOffsetY = Math.max(currentSlideRect.top, scrollOffsetY);
                    scrollOffsetY = Math.min(currentSlideRect.bottom - measuredHeight, scrollOffsetY);
                } else {
                    scrollOffsetY = (scrollOffsetY + scaleFocusY) * scaleFactor - scaleFocusY;
                    if (pageLayout != null) {
                        scrollOffsetY = Math.max(0, Math.min(pageLayout.getContentHeight() - measuredHeight, scrollOffsetY));
                    }
                }
            }
        }

        if (scrollHandler != null) {
            scrollHandler.scrollBy(scrollOffsetX, scrollOffsetY);
        }

        requestLayout();
        invalidate();
        return true;
    }

    /**
     * The focus comes from setScaleCenter when both of its values are at least 0, otherwise from
     * the gesture. In paged mode the focus fraction accounts for a slide that fits being centred:
     * with viewport 1000, slide 600 and focus 500, the margin is 200 and the fraction is (500 −
     * 200) / 600 = 0.5. Continuous mode records the current slide as the anchor.
     */
    @Override
    public boolean onScaleBegin(CustomScaleGesture detector) {
        if (detector == null) {
            return true;
        }

        releaseAllHqAppearances();
        if (scaleCenterX >= 0 && scaleCenterY >= 0) {
            scaleFocusX = scaleCenterX;
            scaleFocusY = scaleCenterY;
        } else {
            scaleFocusX = detector.getFocusX();
            scaleFocusY = detector.getFocusY();
        }
        if (!continueMode) {
            RectF slide = getSlideshowRect(getCurrentSlideshowIndex());
            if (slide.width() > measuredWidth) {
                focusRatioX = (scrollOffsetX - slide.left + scaleFocusX) / slide.width();
            } else {
                float offset = (measuredWidth - slide.width()) / 2;
                focusRatioX = (scaleFocusX - offset) / slide.width();
            }

            if (slide.height() > measuredHeight) {
                focusRatioY = (scrollOffsetY - slide.top + scaleFocusY) / slide.height();
            } else {
                float offset = (measuredHeight - slide.height()) / 2;
                focusRatioY = (scaleFocusY - offset) / slide.height();
            }
        }

        if (continueMode) {
            anchorPageIndex = getCurrentSlideshowIndex();
            RectF slide = getSlideshowRect(anchorPageIndex);
            anchorLeft = slide.left;
            anchorTop = slide.top;
        }

        return true;
    }

    /**
     * Same anchor and fraction setup as onScaleBegin, but it keeps the focus already stored by
     * setScaleFocus and releases no appearances.
     */
    public boolean onScaleBeginDoubleClick() {
        if (!continueMode) {
            RectF slide = getSlideshowRect(getCurrentSlideshowIndex());
            if (slide.width() > measuredWidth) {
                focusRatioX = (scrollOffsetX - slide.left + scaleFocusX) / slide.width();
            } else {
                float offset = (measuredWidth - slide.width()) / 2;
                focusRatioX = (scaleFocusX - offset) / slide.width();
            }

            if (slide.height() > measuredHeight) {
                focusRatioY = (scrollOffsetY - slide.top + scaleFocusY) / slide.height();
            } else {
                float offset = (measuredHeight - slide.height()) / 2;
                focusRatioY = (scaleFocusY - offset) / slide.height();
            }
        }

        if (continueMode) {
            anchorPageIndex = getCurrentSlideshowIndex();
            RectF slide = getSlideshowRect(anchorPageIndex);
            anchorLeft = slide.left;
            anchorTop = slide.top;
        }

        return true;
    }


    /**
     * High-quality rendering waits until the next layout after a pinch ends.
     */
    @Override
    public void onScaleEnd(CustomScaleGesture detector) {
        pendingRelayout = true;
        requestLayout();
    }

    /**
     * The Integer cast selects List.remove(Object), so the entry holding this page number is
     * removed, not the element at that position.
     */
    public void removeHQApListIndex(int pageNum) {
        if (hqRefreshPages != null) {
            synchronized (hqRefreshPages) {
                hqRefreshPages.remove((Integer) pageNum);
            }
        }
    }

    /**
     * Posted 500 ms after a drag, fling or idle end. Each scrolling notification removes it, so
     * onEndScroll fires only after 500 ms with no further activity.
     */
    private Runnable scrollEndRunnable = () -> {
        for (Object callback : callbacks) {
            IReaderViewCallback readerViewCallback = (IReaderViewCallback) callback;
            readerViewCallback.onEndScroll();
        }
    };

    private Runnable scrollingRunnable = () -> {
        removeCallbacks(scrollEndRunnable);
        for (Object callback : callbacks) {
            IReaderViewCallback readerViewCallback = (IReaderViewCallback) callback;
            readerViewCallback.onScrolling();
        }
    };

    @Override
    public void onDragging() {
        post(scrollingRunnable);
    }

    /**
     * High-quality appearances are requested as soon as the drag ends, and the pending scrolling
     * notice is removed.
     */
    @Override
    public void onDragEnd() {
        refreshPageAppearances(true);
        removeCallbacks(scrollingRunnable);
        postDelayed(scrollEndRunnable, 500);
    }

    @Override
    public void onFling() {
        post(scrollingRunnable);
    }

    @Override
    public void onFlingEnd() {
        refreshPageAppearances(true);
        removeCallbacks(scrollingRunnable);
        postDelayed(scrollEndRunnable, 500);
    }

    /**
     * No high-quality refresh runs during a jump; onJumpEnd requests one afterwards.
     */
    @Override
    public void onJumping() {
        removeCallbacks(refreshHqRunnable);
    }

    @Override
    public void onJumpEnd() {
        refreshPageAppearances(true);
    }

    @Override
    public void onNoScroll() {
        refreshAllPagesAfterFling();
        removeCallbacks(scrollingRunnable);
        postDelayed(scrollEndRunnable, 500);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    /**
     * Returns false so the event stays unconsumed and still reaches the scale gesture and the
     * scroll handler.
     */
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        post(scrollingRunnable);
        return false;
    }

    /**
     * Blocks the scroll handler until the next finger down.
     */
    @Override
    public void onLongPress(MotionEvent e) {
        longPressTriggered = true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        post(scrollingRunnable);
        return false;
    }

    protected boolean isEditMode() {
        return viewMode == CPDFReaderView.ViewMode.PDFEDIT && touchMode == CPDFReaderView.TouchMode.EDIT;
    }

    /**
     * Created here and again in onAttachedToWindow after a detach has dropped it. Callers receive
     * its state reset by getInputConnection.
     */
    private InputConnection inputConnection = new TrackingInputConnection(this, true, this);

    public InputConnection getInputConnection() {
        if (inputConnection != null) {
            ((TrackingInputConnection) inputConnection).reset();
        }
        return inputConnection;
    }

    protected void clearInputConnectionState() {
        if (inputConnection != null) {
            ((TrackingInputConnection) inputConnection).reset();
        }
    }

    /**
     * The soft keyboard is connected only in PDF edit mode with the edit touch mode. It is plain
     * text, without an enter action or full-screen extract UI.
     */
    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        if (isEditMode()) {
            outAttrs.inputType = InputType.TYPE_CLASS_TEXT;
            outAttrs.imeOptions |= EditorInfo.IME_FLAG_NO_ENTER_ACTION | EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_NONE;
            return inputConnection;
        } else {
            return super.onCreateInputConnection(outAttrs);
        }
    }

    /**
     * Only key-down events of these six keys are handled and consumed: delete, enter (forwarded as
     * a section), and the four arrows. Any other key is left to the default handling.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN) {
            onKeyboardDelete();
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
            onKeyboardSection();
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP && event.getAction() == KeyEvent.ACTION_DOWN) {
            onKeyboardUp();
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && event.getAction() == KeyEvent.ACTION_DOWN) {
            onKeyboardDown();
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && event.getAction() == KeyEvent.ACTION_DOWN) {
            onKeyboardLeft();
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && event.getAction() == KeyEvent.ACTION_DOWN) {
            onKeyboardRight();
            return true;
        }
        return false;
    }

    @Override
    public boolean onCheckIsTextEditor() {
        return true;
    }

    private CPDFEditPageRenderKeyboardInputListener renderKeyboardListener;

    /**
     * Every keyboard callback below does nothing while this listener is null.
     */
    protected void setRenderKeyboardInputListener(CPDFEditPageRenderKeyboardInputListener listener) {
        this.renderKeyboardListener = listener;
    }

    @Override
    public void onKeyboardComposingText(CharSequence text) {
        if (renderKeyboardListener != null) {
            renderKeyboardListener.onComposingText(text);
        }
    }

    @Override
    public void onKeyboardTextInput(CharSequence inputText, CharSequence restText) {
        if (renderKeyboardListener != null) {
            renderKeyboardListener.onTextInput(inputText, restText);
        }
    }

    @Override
    public void onKeyboardDelete() {
        if (renderKeyboardListener != null) {
            renderKeyboardListener.onDelete();
        }
    }

    @Override
    public void onKeyboardSection() {
        if (renderKeyboardListener != null) {
            renderKeyboardListener.onSection();
        }
    }

    @Override
    public void onKeyboardUp() {
        if (renderKeyboardListener != null) {
            renderKeyboardListener.onUp();
        }
    }

    @Override
    public void onKeyboardDown() {
        if (renderKeyboardListener != null) {
            renderKeyboardListener.onDown();
        }
    }

    @Override
    public void onKeyboardLeft() {
        if (renderKeyboardListener != null) {
            renderKeyboardListener.onLeft();
        }
    }

    @Override
    public void onKeyboardRight() {
        if (renderKeyboardListener != null) {
            renderKeyboardListener.onRight();
        }
    }

    public void setAddImagePoint(PointF addImagePoint) {
        this.addImagePoint = addImagePoint;
    }

    public PointF getAddImagePoint() {
        return addImagePoint;
    }

    public void setAddImagePage(int addImagePage) {
        this.addImagePage = addImagePage;
    }

    public int getAddImagePage() {
        return addImagePage;
    }

    /**
     * Only later clamps use the new floor. A current scale below 1 stays until the next scale
     * change.
     */
    public void setMinScaleEnable(boolean minScaleEnable) {
        if (minScaleEnable) {
            minScale = 0.25f;
        } else {
            minScale = 1f;
        }
    }


    /**
     * The viewport as it was before a resize. The anchors are centre fractions of the whole
     * content, the positions are centre fractions within the current slide, and the at-end flags
     * note a viewport within one spacing of the content's end.
     */
    private static class ViewportState {
        float offsetX;
        float offsetY;
        float contentWidth;
        float contentHeight;
        int readerWidth;
        int readerHeight;
        float horizontalAnchor = 0.5f;
        float verticalAnchor = 0.5f;
        float horizontalPosition = 0.5f;
        float verticalPosition = 0.5f;
        boolean horizontalAtEnd;
        boolean verticalAtEnd;

        /**
         * Used when there is no layout to measure against: the fractions return to the centre and
         * the end flags are cleared.
         */
        void reset(int width, int height) {
            offsetX = 0;
            offsetY = 0;
            contentWidth = 0;
            contentHeight = 0;
            readerWidth = width;
            readerHeight = height;
            horizontalAnchor = 0.5f;
            verticalAnchor = 0.5f;
            horizontalPosition = 0.5f;
            verticalPosition = 0.5f;
            horizontalAtEnd = false;
            verticalAtEnd = false;
        }
    }

    public enum PressFingerType {
        PRESS0(0),
        PRESS1(1),
        PRESS2(2);
        int id;

        PressFingerType(int id) {
            this.id = id;

        }

        /**
         * Steps down one level: PRESS2 gives PRESS1, while PRESS1 and PRESS0 both give PRESS0.
         */
        public PressFingerType Dec() {
            if (this.id <= 1) {
                return PressFingerType.PRESS0;
            } else {
                return PressFingerType.PRESS1;
            }
        }

    }


    /**
     * Every scale change, by pinch or by setScale, sets the state back to UNKNOWN.
     */
    public enum DoubleClickScaleState {
        UNKNOWN(-1, "Unknown state"),
        ZOOMED_IN(0, "Zoomed in"),
        ZOOMED_OUT_FROM_IN(1, "Restored from zoomed in"),
        ZOOMED_OUT(2, "Zoomed out"),
        ZOOMED_IN_FROM_OUT(3, "Restored from zoomed out");

        public final int value;
        public final String description;

        DoubleClickScaleState(int value, String description) {
            this.value = value;
            this.description = description;
        }

        /**
         * Any value without a matching state gives UNKNOWN.
         */
        public static DoubleClickScaleState fromValue(int value) {
            for (DoubleClickScaleState state : values()) {
                if (state.value == value) {
                    return state;
                }
            }
            return UNKNOWN;
        }
    }
}
