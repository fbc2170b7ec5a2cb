package com.bririzo.ui.reader;
import android.graphics.PointF;
import android.graphics.RectF;
import android.net.Uri;
import android.text.TextUtils;
import com.bririzo.core.annotation.CPDFAnnotation;
import com.bririzo.core.document.CPDFDocument;
import com.bririzo.core.edit.CPDFEditImageArea;
import com.bririzo.core.edit.CPDFEditPage;
import com.bririzo.core.edit.CPDFEditTextArea;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.ui.attribute.CPDFReaderAttribute;
import com.bririzo.ui.proxy.CPDFAnnotImplRegistry;
import com.bririzo.ui.proxy.CPDFAnnotationImplBuilder;
import com.bririzo.ui.proxy.CPDFBaseAnnotImpl;
import com.bririzo.ui.proxy.CPDFInkAnnotImpl;
import com.bririzo.ui.proxy.attach.IAnnotAttachHelper;
import com.bririzo.ui.proxy.attach.IInkDrawCallback;
import com.bririzo.ui.utils.CPDFTextUtils;
import com.bririzo.ui.utils.CPDFWorker;
import com.bririzo.ui.widget.CPDFEditText;
import com.bririzo.ui.widget.selection.ISelectionHelper;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import unnamed.AnnotationUndoManager;

/**
 * Page view that layers annotation proxies and content-edit areas over a rendered PDF page, and
 * receives undo/redo notifications from the page's edit layer.
 */
public class CPDFPageView extends PageView implements CPDFEditPage.EditUndoRedoCallback {

    /**
     * This list is replaced as a whole by the annotation load job on the worker thread and read
     * from the UI thread. Volatile plus copy-on-write lets readers iterate one stable list while
     * it is swapped.
     */
    private volatile CopyOnWriteArrayList annotImpls;
    private CPDFAnnotationImplBuilder annotImplBuilder;
    private IAnnotAttachHelper annotAttachHelper;
    private CPDFEditText editText;

    private ISelectionHelper selectionHelper;
    private AtomicBoolean annotsReady = new AtomicBoolean(false);
    private AtomicBoolean attachedFlag = new AtomicBoolean(false);
    private RectF tempRect = new RectF();
    private CPDFWorker.Job editJob;
    private CPDFWorker.Job annotJob;
    private CPDFWorker.Job editJob2;

    private volatile int editState = 0;
    private CPDFReaderAttribute readerAttribute = null;
    private PointF touchPoint = null;
    protected RectF areaRect;
    protected RectF areaClipRect;
    protected RectF focusDrawRect;

    // accessibility helper
    private PageAccessibilityManager accessibilityHelper;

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

        // Keeps the pasted block inside the page width, e.g. page width 600, max width 200, left
        // 500 → left 400.
        if (pagePasteRect.left + maxWidthIfOverLimit > pageOriginRect.width()) {
            pagePasteRect.left = pageOriginRect.width() - maxWidthIfOverLimit;
        }

        // Keeps the start at least |StartYIfLessZero| from the top edge, e.g. StartY -30 and top
        // 10 → top becomes 30.
        if (pagePasteRect.top - Math.abs(StartYIfLessZero) < 0) {
            pagePasteRect.top = Math.abs(StartYIfLessZero);
        }
        CPDFEditTextArea textArea = null;
        String text = CPDFTextUtils.getClipData(getContext());

        // Plain system-clipboard text wins only when the edit clipboard is empty. Otherwise a
        // styled paste is used for a text clipboard (type 1) when asked for. Every other case
        // falls back to an unstyled paste of the filtered text.
        if (!TextUtils.isEmpty(text = CPDFTextUtils.filterEmoji(text)) && !isEditTextAreaInClipboardValid()) {
            textArea = pastTextAreaNoStyle(pasteTextPoint, maxWidthIfOverLimit, StartYIfLessZero, text);
        } else if (pasteWithStyle && getAreaInfoType() == 1) {
            // The y value is mirrored against the unzoomed page height before converting back,
            // e.g. height 800 and top 30 → 770. The rect has zero size; only its corner marks
            // where the paste goes.
            RectF pasteTextRect = new RectF(pagePasteRect.left, pageOriginRect.height() - pagePasteRect.top, pagePasteRect.left, pageOriginRect.height() - pagePasteRect.top);
            textArea = page.pasteTextArea(clipTextPtr, pdfPage.convertRectFromPage(parentView.isCropMode(), pageOriginRect.width(), pageOriginRect.height(), pasteTextRect));
        } else {
            textArea = pastTextAreaNoStyle(pasteTextPoint, maxWidthIfOverLimit, StartYIfLessZero, text);
        }
        if (textArea != null) {
            helper.selectArea(this, textArea);
        }
        // Pasting changes the page's edit areas, so they are reloaded. The refresh task is removed
        // before being posted, so repeated edits queue at most one pending refresh.
        loadEditAreas(false);
        invalidate();
        removeCallbacks(refreshEditTask);
        post(refreshEditTask);
    }

    /**
     * Pastes the image area held in the edit clipboard into the pdf page at the given point, kept within the given width and height
     */
    public void pasteEditImageArea(PointF pasteImagePoint, int maxWidthIfOverLimit, int StartYIfLessZero) {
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
        // An image paste needs a non-zero edit-clipboard pointer that holds an image (type 2).
        // Otherwise nothing changes and no refresh is queued.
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

        if (pagePasteRect.left + maxWidthIfOverLimit > pageOriginRect.width()) {
            pagePasteRect.left = pageOriginRect.width() - maxWidthIfOverLimit;
        }

        if (pagePasteRect.top - Math.abs(StartYIfLessZero) < 0) {
            pagePasteRect.top = Math.abs(StartYIfLessZero);
        }
        // Same height mirroring as for a styled text paste: the clamped top is measured from the
        // bottom of the unzoomed page.
        RectF pasteImageArea = new RectF(pagePasteRect.left, pageOriginRect.height() - pagePasteRect.top, pagePasteRect.left, pageOriginRect.height() - pagePasteRect.top);
        CPDFEditImageArea imageArea = page.pasteImageArea(clipTextPtr, pdfPage.convertRectFromPage(parentView.isCropMode(), pageOriginRect.width(), pageOriginRect.height(), pasteImageArea));
        if (imageArea != null) {
            // Unlike a text paste, the new image area becomes the current edit area without going
            // through selection.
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
        CPDFEditPage page = pdfPage.getEditPage(false);
        if (page == null || !page.isValid()) {
            return 0;
        }
        EditPageHelper helper = getEditPageHelper();
        if (helper == null) {
            return 0;
        }
        // Returns 0 when no valid edit page or no edit helper exists, so callers can treat 0 as
        // "nothing pasteable".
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


    @Override
    protected void setPDFDocument(CPDFDocument pdfDocument) {
        super.setPDFDocument(pdfDocument);
        enqueueInitJob(true, null);
        // Every new document triggers a fresh annotation load, which supersedes any earlier load
        // through the generation counter.
        loadAnnotations2();
    }

    public void setInkMode(IInkDrawCallback.Mode mode) {
        if (annotImpls != null) {
            // Each entry is cast without a check, so the list must hold only CPDFBaseAnnotImpl.
            // Only ink proxies receive the mode.
            for (Object o : annotImpls) {
                CPDFBaseAnnotImpl mAnnotImpl = (CPDFBaseAnnotImpl) o;
                if (mAnnotImpl.getAnnotType() == CPDFAnnotation.Type.INK) {
                    ((CPDFInkAnnotImpl) mAnnotImpl).setMode(mode);
                }
            }
        }
    }

    /**
     * Drops pending edit work and edit state, and turns accessibility off. Annotation proxies are
     * not released here.
     */
    void releasePageResources() {
        cancelPendingEdit();
        clearEditState();
        if (accessibilityHelper != null) {
            accessibilityHelper.deactivate();
        }
    }

    protected void loadAnnotations2() {
        if (parentView == null) return;
        // Each load takes a fresh generation. Any older job still queued or running sees itself as
        // stale and gives up, so only the latest load may publish its list.
        final int generation = nextGeneration();
        // Cleared before the job is queued; it is set again in onPostExecute whether or not the
        // load succeeded.
        annotsReady.set(false);
        // Builds a complete new proxy list off the UI thread, then swaps it in. Readers never see
        // a half-filled list.
        editJob = new CPDFWorker.Job<Boolean>() {
            @Override
            public Boolean doInBackground() {
                if (isStaleJob(generation, this)) return false;
                // The builder is created lazily, once, from the reader view's registry. If no
                // registry exists yet, the load fails and the old list is kept.
                if (annotImplBuilder == null) {
                    if (parentView == null) return false;
                    CPDFAnnotImplRegistry mAnnotImplRegistry = ((CPDFReaderView) parentView).getAnnotImplRegistry();
                    if (mAnnotImplRegistry == null) {
                        return false;
                    }
                    annotImplBuilder = new CPDFAnnotationImplBuilder(mAnnotImplRegistry);
                }
                CopyOnWriteArrayList ai = new CopyOnWriteArrayList();
                // Reading the page and its annotations is serialized with other users of
                // CPDFPage.lockObj. Staleness is checked again after the lock is taken, because
                // waiting for it can outlast a newer load request.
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
                        // Checked on every annotation so a superseded load stops early. Proxies
                        // already built are released rather than leaked.
                        if (isStaleJob(generation, this)) {
                            releaseAnnotImpls(ai);
                            return false;
                        }
                        if (annotation == null) {
                            continue;
                        }
                        // Invalid annotations are skipped silently, as are annotations for which
                        // the builder returns null. An empty page therefore publishes an empty
                        // list, not null.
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
                // The previous proxies are released only after the new set is complete, and just
                // before the field is replaced.
                if (annotImpls != null) {
                    releaseAnnotImpls(annotImpls);
                }
                annotImpls = ai;
                // When undo is enabled, the undo manager is resynced against the freshly published
                // proxies. This still runs on the worker thread.
                if (((CPDFReaderView) parentView).getUndoManager() != null && ((CPDFReaderView) parentView).getUndoManager().isEnable()) {
                    ((AnnotationUndoManager) ((CPDFReaderView) parentView).getUndoManager()).syncDirtyAnnotations(CPDFPageView.this);
                }
                return true;
            }

            @Override
            public void onPostExecute(Boolean aBoolean) {
                // The view is redrawn only when a new list was published. Stale or failed loads
                // leave the current drawing alone.
                if (aBoolean) {
                    invalidate();
                }
                annotsReady.set(true);
            }
        };
        parentView.worker.enqueue(editJob);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (accessibilityHelper != null) {
            accessibilityHelper.activate();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Accessibility is refreshed only for a real, non-empty size change. Zero-size passes
        // during layout are skipped.
        if (accessibilityHelper != null && w > 0 && h > 0 && (w != oldw || h != oldh)) {
            accessibilityHelper.refreshAccessibility();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Drop any in-progress freetext draft.
        cancelFreetextDraft();
        // The freetext draft is cancelled before the superclass detaches.
        super.onDetachedFromWindow();
        if (parentView != null) {
            // Pending edit, annotation and secondary edit jobs are cleared from the worker. Their
            // fields are nulled so a later attach starts clean.
            cancelPendingEdit();
            parentView.worker.clear(annotJob);
            annotJob = null;
            parentView.worker.clear(editJob2);
            editJob2 = null;
        }
        if (pdfPage != null) {
            CPDFEditPage editPage = pdfPage.getCachedEditPage();
            if (editPage != null && editPage.isValid()) {
                // The page's cached edit layer must stop calling back into this detached view.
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
            // Proxies are released and the list is emptied in place, not set to null. A later load
            // sees a non-null, empty list.
            annotImpls.clear();
        }
        // Both flags go back to false, so a reattached view waits for a new load before treating
        // annotations as ready.
        annotsReady.set(false);
        attachedFlag.set(false);
        if (editText != null && editText.isAttachedToWindow()) {
            removeView(editText);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (editText == null || !editText.isAttachedToWindow()) {
            return;
        }
        // Only the measure modes of this view's specs are reused. The edit text's size comes from
        // its area scaled by the current zoom, e.g. width 100 at scale 1.5 → 150 px.
        int width = MeasureSpec.getMode(widthMeasureSpec);
        int height = MeasureSpec.getMode(heightMeasureSpec);
        RectF rect = editText.getArea();
        editText.measure(MeasureSpec.makeMeasureSpec((int) (rect.width() * scaleValue), width), MeasureSpec.makeMeasureSpec((int) (rect.height() * scaleValue), height));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Layout does nothing unless the edit text is attached. In that case the edit text gets
        // this view's full bounds.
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
        // The pointer may be 0 when the clipboard is empty; -1 means no helper.
        // isEditTextAreaInClipboardValid treats only non-zero as content.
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
            // -1, -1 passes no touch position when entering text editing.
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
        setCurrentFocusArea(null);
        return helper.endCrop();
    }

    /**
     * Image edit area function operation
     */
    public boolean operateEditImageArea(EditImageFuncType editImageFuncType, Object param) {
        EditPageHelper helper = getEditPageHelper();
        if (helper == null) {
            return false;
        }
        if (editImageFuncType == EditImageFuncType.DELETE) {
            if (!ensurePageLoaded()) {
                return false;
            }
            helper.deleteEditArea(this, pdfPage.getEditPage(false));
            loadEditAreas(false);
            invalidate();
            removeCallbacks(refreshEditTask);
            post(refreshEditTask);
        } else if (editImageFuncType == EditImageFuncType.CROP) {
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
            // Rotation runs only when param is a Float. Any other param skips the operation, yet
            // the method still returns true.
            if (param != null && param instanceof Float) {
                helper.rotateImageArea(this, (float) param);
                loadEditAreas(false);
                invalidate();
                removeCallbacks(refreshEditTask);
                post(refreshEditTask);
            }
        } else if (editImageFuncType == EditImageFuncType.HORIZENTAL_MIRROR) {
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
                    // A String is taken as a file path and a Uri as a content reference. Any other
                    // type returns false without touching the page.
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
            // A transparency change redraws and queues a refresh but does not reload edit areas,
            // unlike rotate or mirror.
            if (param != null && param instanceof Float) {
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
        // True here means the operation was dispatched, not that it changed the page. Only
        // REPLACE, EXTRACT_IMAGE and the early exits report a real result.
        return true;
    }

    /**
     * Path edit area function operation
     */
    public boolean operateEditPathArea(EditPathFuncType editPathFuncType) {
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

    public interface CropRectChangedCallback {
        void onCropRectChange(RectF rect);
    }

    public interface CropStatusChangCallback {
        void onStartCrop();

        void onEndCrop();
    }
}
