/*
 * Displays one PDF page inside a reader view by layering two renderer bitmaps: a normal one
 * covering the whole page and a high-quality (HQ) one covering only the visible part plus margins.
 * The refresh methods size each renderer from the view or the parent's scale, adjust for crop
 * mode, and request a render, passing the current edit area when the edit mode calls for it.
 * Renderers report back through onLoadComplete, which records the HQ geometry and invalidates.
 * onDraw paints the normal bitmap outside the HQ rectangle and the HQ bitmap inside it. A per-page
 * background thread, started by setPageNum, holds queued refresh or invalidate requests until a
 * draw has cleared appearanceDirty.
 */
package com.bririzo.ui.reader;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.bririzo.core.document.CPDFDocument;
import com.bririzo.core.edit.CPDFEditArea;
import com.bririzo.core.page.CPDFPage;

import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import unnamed.PdfEditController;

public class PageView extends ViewGroup implements PageAppearanceTarget.AppearanceLoadListener {

    private PageAppearanceTarget normalRenderer;
    private PageAppearanceTarget hqRenderer;

    protected CPDFDocument pdfDocument;
    protected CPDFPage pdfPage;

    private final Rect srcRect = new Rect();
    private final Rect dstRect = new Rect();
    protected float scaleValue;
    private int backgroundColor = Color.WHITE;
    private int renderWidth = 540;
    /**
     * Set by refreshNormalAppearance: false only when the normal render width did not need
     * capping. refreshHqAppearance skips the HQ patch at low zoom only while this is false.
     */
    private boolean fitsScaleThreshold = false;
    /**
     * Upper bound on renderWidth * patchHeight * 4 in refreshNormalAppearance. Larger products
     * shrink renderWidth proportionally.
     */
    private float zoomThreshold = 1.65888E07F;
    protected int pageNum;
    private Rect tempRect = new Rect();
    private int parentHeight;
    private int parentWidth;
    /**
     * Extra pixels added on each side of the visible area when sizing the HQ patch, so short
     * scrolls stay covered.
     */
    private int horizontalMargin = 100;
    private int verticalMargin = 100;
    /**
     * Number of render requests still outstanding while loadCounting is set. Incremented per
     * request and decremented in onLoadComplete.
     */
    protected final AtomicInteger pendingLoadCount = new AtomicInteger(0);
    /**
     * While true, onLoadComplete invalidates only after every counted load has finished, so a full
     * refresh repaints once.
     */
    protected final AtomicBoolean loadCounting = new AtomicBoolean(false);

    protected volatile ReaderView parentView;
    /**
     * Set by invalidate and postInvalidate, and cleared at the end of onDraw. A refresh or
     * invalidate is deferred while a requested draw has not happened yet.
     */
    protected volatile AtomicBoolean appearanceDirty = new AtomicBoolean(false);
    /**
     * Capacity 1, so offer drops a request when one is already waiting. 1 asks for refreshAllAp, 2
     * for postInvalidate, and any other value is taken without action.
     */
    protected BlockingDeque validateQueue = new LinkedBlockingDeque<>(1);
    private Thread validateThread;
    private boolean validateRunning = false;
    private final Rect clipRect = new Rect();
    /** Snapshot of the HQ patch, taken when the HQ appearance finishes loading. */
    private int hqCropLeft;
    private int hqCropTop;
    private int hqCropWidth;
    private int hqCropHeight;
    /**
     * View size when the HQ snapshot was taken. onDraw uses it to rescale the snapshot rectangle
     * once it is stale.
     */
    private int snapshotViewWidth;
    private int snapshotViewHeight;
    /**
     * When true, onDraw scales the snapshot rectangle by the view's size change instead of using
     * it as is.
     */
    private boolean hqSnapshotStale = false;

    public PageView(Context context) {
        super(context);
        initRenderers(context);
    }

    public PageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initRenderers(context);
    }

    private void initRenderers(Context context) {
        normalRenderer = new PageAppearanceTarget(context, false, false,"normal");
        hqRenderer = new PageAppearanceTarget(context, false, true,"hq");
        setWillNotDraw(false);
        setBackground(null);
    }

    /**
     * Before layout the width is 0, so it is estimated as the unzoomed page width times the
     * parent's scale, truncated to int.
     */
    private int getExpectedWidth() {
        int expectedWidth = getWidth();
        if (expectedWidth == 0 && parentView != null) {
            expectedWidth = (int) (parentView.getPageNoZoomSize(pageNum).width() * parentView.getScale());
        }
        return expectedWidth;
    }

    private int getExpectedHeight() {
        int expectedHeight = getHeight();
        if (expectedHeight == 0 && parentView != null) {
            expectedHeight = (int) (parentView.getPageNoZoomSize(pageNum).height() * parentView.getScale());
        }
        return expectedHeight;
    }

    /**
     * Requests a full-page render sized from the parent's page size and scale. In crop mode the
     * renderer's full size is enlarged so the crop box fills the patch.
     */
    private void refreshNormalAppearance() {
        normalRenderer.clearAppearance(false);
        int expectedWidth = getExpectedWidth();
        int expectedHeight = getExpectedHeight();

        // Returns without rendering until a size is known, leaving the appearance cleared.
        if (expectedWidth == 0 || expectedHeight == 0) {
            return;
        }

        fitsScaleThreshold = true;
        if (parentView != null) {
            // Example of the cap: renderWidth 3000 with a 1000x1500 view gives patch height 4500
            // and product 3000*4500*4 = 54,000,000. That is above 16,588,800, so renderWidth
            // becomes 3000 / 3.255, about 921. The height in the test uses integer division.
            renderWidth = (int) (parentView.getPageSize(pageNum).width() / parentView.getScale());
            if (renderWidth == 0) {
                renderWidth = 540;
            } else if (renderWidth * (renderWidth * expectedHeight / expectedWidth) * 4 > zoomThreshold) {
                renderWidth = (int) (renderWidth /
                        ((renderWidth * (renderWidth * expectedHeight / expectedWidth) * 4) / zoomThreshold));
            } else {
                fitsScaleThreshold = false;
            }
        } else {
            renderWidth = 540;
        }
        normalRenderer.setPatchWidth(renderWidth);
        // Patch height keeps the view's aspect ratio. For example, width 921 with a 1000x1500 view
        // gives 1381.
        normalRenderer.setPatchHeight((int) (renderWidth * ((float) expectedHeight / (float) expectedWidth)));
        // Crop mode example: page 600 wide, crop box 300 wide at left 150, patch 500. The full
        // width becomes 1000 and patchX is 500/300*150 = 250, so only the crop box lands in the
        // patch.
        if (parentView != null && parentView.isCropMode()) {
            // The cached page may be missing or invalidated, for example after setPageNum. It is
            // reloaded, and rendering is abandoned if that fails.
            if (pdfPage == null || !pdfPage.isValid()) {
                pdfPage = pdfDocument.pageAtIndex(pageNum);
                if (pdfPage == null || !pdfPage.isValid()) {
                    return;
                }
            }
            RectF size = pdfPage.getSize();
            RectF cropBox = pdfPage.getCropBounds();
            normalRenderer.setWidth((int) (normalRenderer.getPatchWidth() *
                    size.width() / cropBox.width()));
            normalRenderer.setHeight((int) ((normalRenderer.getPatchHeight()) *
                    size.height() / cropBox.height()));
            normalRenderer.setPatchX((int) ((normalRenderer.getPatchWidth() / cropBox.width()) * cropBox.left));
            normalRenderer.setPatchY((int) ((normalRenderer.getPatchHeight() / cropBox.height()) * cropBox.top));
        } else {
            normalRenderer.setWidth(normalRenderer.getPatchWidth());
            normalRenderer.setHeight(normalRenderer.getPatchHeight());
            normalRenderer.setPatchX(0);
            normalRenderer.setPatchY(0);
        }

        normalRenderer.setPageIndex(pageNum);

        // Counted only during a refreshAllAp cycle, matching the decrement in onLoadComplete.
        if (loadCounting.get()) {
            pendingLoadCount.incrementAndGet();
        }

        PdfEditController editController = (PdfEditController)
                ((CPDFReaderView) parentView).getEditManager();
        int currentEditMode = 0;
        CPDFEditArea currentArea = null;
        if (editController != null) {
            EditPageHelper editPageHelper = editController.getEditDelegate();
            if (editPageHelper != null) {
                currentEditMode = editPageHelper.getEditMode();
                currentArea = editPageHelper.getCurrentEditArea();
            }
        }

        // edit modes 11 and 12 render with the current edit area
        if ((currentEditMode == 12 ||
                currentEditMode == 11) && currentArea != null) {
            normalRenderer.render(currentArea);
        } else {
            normalRenderer.render((CPDFEditArea) null);
        }
    }

    private void refreshHqAppearance(boolean isRelease) {
        refreshHqAppearanceRetain(isRelease, false);
    }

    /**
     * @param retainCurrentAppearance when true, the HQ renderer keeps its current appearance
     *     while the new one is rendered.
     */
    private void refreshHqAppearanceRetain(boolean isRelease, boolean retainCurrentAppearance) {
        if (isRelease) {
            hqRenderer.release();
        } else {
            hqRenderer.clearAppearance(!retainCurrentAppearance);
        }

        // At scale below 1.1 with an uncapped normal render, the normal bitmap is drawn alone,
        // unless forceUpdateHq demands a patch.
        if (parentView != null && parentView.getScale() < 1.1 && !fitsScaleThreshold && !forceUpdateHq) {
            hqRenderer.clearAppearance(true);
            return;
        }

        int width = getExpectedWidth();
        int height = getExpectedHeight();

        if (width == 0 || height == 0) {
            return;
        }

        // The patch spans the page's visible part within the parent, from the cached onMeasure
        // size, plus margins. Example: left -300, right 1500, parent width 1080 gives 1080 - 0 +
        // 200 = 1280.
        int actualRight = Math.min(getRight(), parentWidth);
        int actualLeft = Math.max(0, getLeft());
        int patchWidth = actualRight - actualLeft + horizontalMargin * 2;

        int actualTop = Math.min(getBottom(), parentHeight);
        int actualBottom = Math.max(0, getTop());
        int patchHeight = actualTop - actualBottom + verticalMargin * 2;
        if (parentView != null && parentView.isCropMode()) {
            if (pdfPage == null || !pdfPage.isValid()) {
                pdfPage = pdfDocument.pageAtIndex(pageNum);
                if (pdfPage == null || !pdfPage.isValid()) {
                    return;
                }
            }
            RectF size = pdfPage.getSize();
            RectF cropBox = pdfPage.getCropBounds();
            // Crop mode scales the full render size by page size over crop size and shifts the
            // patch origin by the crop box's scaled left/top, as in the normal render.
            int w = (int) (width * size.width() / cropBox.width());
            int h = (int) (height * size.height() / cropBox.height());
            // Skipped page pixels: with left -300 and margin 100, x = max(0, 200) = 200. A page
            // starting at or right of -100 gives 0.
            int x = (int) (Math.max(0, -(getLeft() + horizontalMargin)) +
                    w / size.width() * cropBox.left);
            int y = (int) (Math.max(0, -(getTop() + verticalMargin)) +
                    h / size.height() * cropBox.top);
            // A page entirely outside the parent yields a non-positive patch size, and then no
            // render is requested.
            if (patchWidth > 0 && patchHeight > 0) {
                hqRenderer.setWidth(w);
                hqRenderer.setHeight(h);
                hqRenderer.setPatchX(x);
                hqRenderer.setPatchY(y);
                hqRenderer.setPatchWidth(patchWidth);
                hqRenderer.setPatchHeight(patchHeight);
                hqRenderer.setPageIndex(pageNum);
                if (loadCounting.get()) {
                    pendingLoadCount.incrementAndGet();
                }
                PdfEditController editController = (PdfEditController) ((CPDFReaderView) parentView).getEditManager();
                int currentMode = 0;
                CPDFEditArea area = null;
                if (editController != null) {
                    EditPageHelper editPageHelper = editController.getEditDelegate();
                    if (editPageHelper != null) {
                        currentMode = editPageHelper.getEditMode();
                        area = editPageHelper.getCurrentEditArea();
                    }
                }
                if (currentMode == 12 && area != null) {
                    hqRenderer.render(area, retainCurrentAppearance);
                } else {
                    hqRenderer.render(null, retainCurrentAppearance);
                }
            }

            // The offset is where onDraw places the HQ patch inside this view. It is set even when
            // no render was requested.
            hqRenderer.setHqOffsetX(Math.max(0, -(getLeft() + horizontalMargin)));
            hqRenderer.setHqOffsetY(Math.max(0, -(getTop() + verticalMargin)));
        } else {
            int x = Math.max(0, -(getLeft() + horizontalMargin));
            int y = Math.max(0, -(getTop() + verticalMargin));
            if (patchWidth > 0 && patchHeight > 0) {
                hqRenderer.setWidth(width);
                hqRenderer.setHeight(height);
                hqRenderer.setPatchX(x);
                hqRenderer.setPatchY(y);
                hqRenderer.setPatchWidth(patchWidth);
                hqRenderer.setPatchHeight(patchHeight);
                hqRenderer.setPageIndex(pageNum);
                if (loadCounting.get()) {
                    pendingLoadCount.incrementAndGet();
                }
                PdfEditController editController = (PdfEditController) ((CPDFReaderView) parentView).getEditManager();
                int currentMode = 0;
                CPDFEditArea area = null;
                if (editController != null) {
                    EditPageHelper editPageHelper = editController.getEditDelegate();
                    if (editPageHelper != null) {
                        currentMode = editPageHelper.getEditMode();
                        area = editPageHelper.getCurrentEditArea();
                    }
                }
                if (currentMode == 12 && area != null) {
                    hqRenderer.render(area, retainCurrentAppearance);
                } else {
                    hqRenderer.render(null, retainCurrentAppearance);
                }
            }

            hqRenderer.setHqOffsetX(Math.max(0, -(getLeft() + horizontalMargin)));
            hqRenderer.setHqOffsetY(Math.max(0, -(getTop() + verticalMargin)));
        }
        // A forced HQ update is a one-shot flag: the parent's list entry for this page is removed
        // and the flag is cleared after one pass.
        if (forceUpdateHq) {
            parentView.removeHQApListIndex(getPageNum());
            forceUpdateHq = false;
        }
    }

    /**
     * A bitmap is usable only if it exists and has not been recycled. The srcRect check never
     * fails because the field is final and initialised.
     */
    private boolean hasValidBitmap(PageAppearanceTarget pdfApperenceTarget) {
        if (srcRect == null) {
            return false;
        }
        boolean ret = true;
        if (pdfApperenceTarget.getBitmap() == null || pdfApperenceTarget.getBitmap().isRecycled()) {
            ret = false;
        }
        return ret;
    }

    /** Marks the HQ snapshot as stale so it is scaled to the current view size until the next HQ load. */
    public void markHqSnapshotStale() {
        hqSnapshotStale = true;
    }

    void setReadBackgroundColor(int color) {
        if (normalRenderer != null) {
            normalRenderer.setBackgroundColor(color);
        }
        if (hqRenderer != null) {
            hqRenderer.setBackgroundColor(color);
        }

        // Also kept locally because onDraw fills with this color when no normal bitmap is
        // available.
        backgroundColor = color;
    }

    protected void setPDFDocument(CPDFDocument pdfDocument) {
        this.pdfDocument = pdfDocument;
        normalRenderer.setDocument(pdfDocument);
        hqRenderer.setDocument(pdfDocument);
        updateBackgroundColor();
        if (pdfDocument == null || !pdfDocument.isValid()) {
            pdfPage = null;
            return;
        }
        // Reloads the cached page when it is missing, invalid or belongs to another index. An
        // unloadable page leaves null, which the refresh methods retry.
        if (pdfPage == null || !pdfPage.isValid() || pdfPage.getPageNum() != pageNum) {
            pdfPage = pdfDocument.pageAtIndex(pageNum);
            if (pdfPage == null || !pdfPage.isValid()) {
                pdfPage = null;
            }
        }
    }

    void setScaleValue(float scaleValue) {
        this.scaleValue = scaleValue;
    }

    void setParentView(ReaderView readerView) {
        this.parentView = readerView;
        setReadBackgroundColor(this.parentView.getReadBackgroundColor());
    }

    public ReaderView getParentView() {
        return parentView;
    }

    public float getScaleValue() {
        return this.scaleValue;
    }

    public int getPageNum() {
        return pageNum;
    }

    protected void setPageNum(int pageNum) {
        // Dropping the cached page on an index change forces the refresh methods to load the new
        // one.
        if (this.pageNum != pageNum) {
            pdfPage = null;
        }
        this.pageNum = pageNum;
        normalRenderer.setPageIndex(pageNum);
        hqRenderer.setPageIndex(pageNum);

        // Each call replaces the validation thread. The interrupt ends the old one's blocking take
        // or sleep through the InterruptedException break.
        if (validateThread != null) {
            validateThread.interrupt();
        }
        validateRunning = true;
        validateThread = new Thread(() -> {
            while (validateRunning) {
                try {
                    Integer take = (Integer) validateQueue.take();
                    if (take != null) {
                        // Only the newest request matters. If a draw is still pending it is
                        // re-queued and checked again every 100 ms until onDraw clears the flag.
                        validateQueue.clear();
                        if (appearanceDirty.get()) {
                            validateQueue.offer(take);
                            TimeUnit.MILLISECONDS.sleep(100);
                        } else {
                            if (take == 1) {
                                // posted so refreshAllAp runs on the UI thread, not this worker.
                                post(this::refreshAllAp);
                            } else if (take == 2) {
                                postInvalidate();
                            }
                        }

                    }
                } catch (InterruptedException e) {
                    break;
                }
            }
        }, "validateThread-page-" + pageNum);
        validateThread.start();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Listeners are set on attach so renderer callbacks reach onLoadComplete only while
        // attached.
        normalRenderer.setLoadListener(this);
        hqRenderer.setLoadListener(this);
        post(refreshPageTask);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Listeners are cleared before release so no load completion invalidates a detached view.
        normalRenderer.clearLoadListener();
        hqRenderer.clearLoadListener();

        normalRenderer.clearAppearance(true);
        normalRenderer.release();
        hqRenderer.clearAppearance(true);
        hqRenderer.release();
        removeCallbacks(refreshPageTask);
        removeCallbacks(refreshHqAPTask);
        removeCallbacks(refreshViewportHqAPTask);
        removeCallbacks(refershNormalApTask);
        removeCallbacks(refreshEditTask);
        // Stops the loop. The offered 3 is not acted on, and the interrupt unblocks a take or
        // sleep in progress.
        validateRunning = false;
        appearanceDirty.set(false);
        if (validateThread != null) {
            validateQueue.offer(3);
            validateThread.interrupt();
        }

        validateThread = null;
    }

    protected void onReset() {

    }

    /**
     * Runs after attach: renders the normal page and a fresh HQ patch, releasing the old HQ
     * resources.
     */
    private Runnable refreshPageTask = () -> {
        refreshNormalAppearance();
        refreshHqAppearance(true);
    };
    public Runnable refershNormalApTask = () -> {
        refreshNormalAppearance();
    };

    public Runnable refreshHqAPTask = () -> {
        refreshHqAppearance(true);
    };

    /** Refreshes the HQ patch without releasing it, keeping the current appearance. */
    public Runnable refreshViewportHqAPTask = () -> {
        refreshHqAppearanceRetain(false, true);
    };
    /**
     * Re-renders both layers after an edit, clearing the HQ appearance rather than releasing it.
     */
    public Runnable refreshEditTask = () -> {
        refreshNormalAppearance();
        refreshHqAppearance(false);
    };

    public Runnable refreshFlinEndTask = () -> {
        refreshHqAppearance(false);
    };

    /**
     * If a draw is still pending, the request is queued for the validation thread. Otherwise a
     * counted refresh of both layers starts, so one invalidate follows all loads.
     */
    public void refreshAllAp() {
        if (appearanceDirty.get()) {
            validateQueue.offer(1);
        } else {
            appearanceDirty.set(true);
            loadCounting.set(true);
            pendingLoadCount.set(0);
            refreshNormalAppearance();
            refreshHqAppearance(true);
        }
    }

    void resetAppearance() {
        if (normalRenderer != null) {
           normalRenderer.clearAppearance(false);
        }
        if (hqRenderer != null) {
           hqRenderer.clearAppearance(false);
        }
    }

    /**
     * Read by refreshHqAppearance to bypass the low-zoom skip, and cleared there after use.
     */
    boolean forceUpdateHq = false;

    public void setForceUpdateHQAp(boolean update) {
        this.forceUpdateHq = update;
    }

    protected void releaseHqAppearance() {
        hqRenderer.clearAppearance(true);
        hqRenderer.release();
    }

    /**
     * The parent's measured size bounds the HQ patch in refreshHqAppearance. The cast assumes the
     * parent is a ReaderView.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        ReaderView parent = (ReaderView) getParent();
        parentWidth = parent.getMeasuredWidth();
        parentHeight = parent.getMeasuredHeight();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Example: a 1000x1500 view has area 1,500,000, the ratio is about 1.38, so renderWidth
        // becomes 1000. A zero-size view divides to infinity and sets renderWidth to 0.
        // refreshNormalAppearance recomputes renderWidth anyway.
        if (2.0736E06F / (getWidth() * getHeight()) >= 1) {
            renderWidth = getWidth();
        } else {
            renderWidth = 540;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        boolean hasClip = false;
        // The HQ rectangle is the snapshot from onLoadComplete. When stale it is scaled, for
        // example view width 1000 to 1200 makes scaleX 1.2 and left 200 becomes 240. Without a
        // recorded size no HQ is drawn.
        if (hasValidBitmap(hqRenderer)) {
            if (!hqSnapshotStale) {
                clipRect.set(hqCropLeft, hqCropTop,
                        hqCropLeft + hqCropWidth, hqCropTop + hqCropHeight);
                hasClip = true;
            } else if (snapshotViewWidth > 0 && snapshotViewHeight > 0 && getWidth() > 0 && getHeight() > 0) {
                float scaleX = (float) getWidth() / (float) snapshotViewWidth;
                float scaleY = (float) getHeight() / (float) snapshotViewHeight;
                clipRect.set(
                        Math.round(hqCropLeft * scaleX),
                        Math.round(hqCropTop * scaleY),
                        Math.round((hqCropLeft + hqCropWidth) * scaleX),
                        Math.round((hqCropTop + hqCropHeight) * scaleY));
                hasClip = true;
            }
        }

        boolean hasNormalBitmap = false;
        // The clip excludes the HQ rectangle so the normal bitmap is not drawn beneath it. Older
        // API levels use the DIFFERENCE region op.
        canvas.save();
        if (hasClip) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                canvas.clipOutRect(clipRect);
            } else {
                canvas.clipRect(clipRect, Region.Op.DIFFERENCE);
            }
        }
        if (hasValidBitmap(normalRenderer)) {
            hasNormalBitmap = true;
            dstRect.set(0, 0, this.getWidth(), this.getHeight());
            // The whole normal bitmap is stretched to the view size.
            srcRect.set(0, 0, this.normalRenderer.getBitmap().getWidth(), this.normalRenderer.getBitmap().getHeight());
            canvas.drawBitmap(this.normalRenderer.getBitmap(), srcRect, dstRect, null);
        }
        canvas.restore();

        // Fills with the reading background when there is no normal bitmap. It is drawn after the
        // clip is restored, so it also covers the HQ area before the HQ bitmap.
        if (!hasNormalBitmap) {
            canvas.drawColor(backgroundColor);
        }
        if (hasClip) {
            // The whole HQ bitmap is stretched into the HQ rectangle.
            srcRect.set(0, 0, this.hqRenderer.getBitmap().getWidth(), this.hqRenderer.getBitmap().getHeight());
            canvas.drawBitmap(this.hqRenderer.getBitmap(), srcRect, clipRect, null);
        }
        // Clearing these tells the validation thread that the pending draw happened and ends any
        // load counting cycle.
        appearanceDirty.set(false);
        pendingLoadCount.set(0);
    }

    /**
     * Both invalidate paths mark a draw as pending, which the validation thread waits on.
     */
    @Override
    public void invalidate() {
        appearanceDirty.set(true);
        super.invalidate();
    }

    @Override
    public void postInvalidate() {
        appearanceDirty.set(true);
        super.postInvalidate();
    }

    public void updateBackgroundColor() {
        if (parentView != null) {
            setReadBackgroundColor(parentView.getReadBackgroundColor());
        }
    }

    @Override
    public void onLoadComplete(boolean isUpdate, String name) {
        // Only an update records the HQ renderer's offset and patch size together with the current
        // view size, resetting staleness.
        if (isUpdate) {
            hqCropLeft = hqRenderer.getHqOffsetX();
            hqCropTop = hqRenderer.getHqOffsetY();
            hqCropWidth = hqRenderer.getPatchWidth();
            hqCropHeight = hqRenderer.getPatchHeight();
            snapshotViewWidth = getWidth();
            snapshotViewHeight = getHeight();
            hqSnapshotStale = false;
        }

        if (loadCounting.get()) {
            pendingLoadCount.decrementAndGet();
            // The last counted load triggers a single invalidate and ends counting. Without
            // counting, every load invalidates.
            if (pendingLoadCount.get() <= 0) {
                invalidate();
                loadCounting.set(false);
            }
        } else {
            invalidate();
        }
    }

    /**
     * Clears both appearances and detaches the document from the renderers. The page reference is
     * dropped so a later refresh reloads it.
     */
    protected void releaseDocument() {
        normalRenderer.clearAppearance(true);
        hqRenderer.clearAppearance(true);
        normalRenderer.setDocument(null);
        hqRenderer.setDocument(null);
        pdfPage = null;
    }

    /**
     * Compares in the HQ renderer's patch coordinates. RectF.intersect returns true on any overlap
     * and changes only the local copy.
     */
    public boolean containsInDisplay(RectF rectF) {
        if (rectF == null) {
            return false;
        }
        RectF hqRectF = new RectF(hqRenderer.getPatchX(), hqRenderer.getPatchY(),
                hqRenderer.getPatchX() + hqRenderer.getPatchWidth(),
                hqRenderer.getPatchY() + hqRenderer.getPatchHeight());
        return hqRectF.intersect(rectF);
    }

    /**
     * A new RectF each call, in the same patch coordinates as containsInDisplay.
     */
    public RectF getCurrentHqRect() {
        return new RectF(hqRenderer.getPatchX(), hqRenderer.getPatchY(),
                hqRenderer.getPatchX() + hqRenderer.getPatchWidth(),
                hqRenderer.getPatchY() + hqRenderer.getPatchHeight());
    }
}
