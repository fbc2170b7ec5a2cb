package com.bririzo.ui.reader;

import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import com.bririzo.core.annotation.CPDFAnnotation;
import com.bririzo.core.edit.CPDFEditImageArea;
import com.bririzo.core.edit.CPDFEditPage;
import com.bririzo.core.edit.CPDFEditPathArea;
import com.bririzo.core.edit.CPDFEditTextArea;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.ui.attribute.CPDFReaderAttribute;
import com.bririzo.ui.proxy.CPDFAnnotImplRegistry;
import com.bririzo.ui.proxy.CPDFAnnotationImplBuilder;
import com.bririzo.ui.proxy.CPDFBaseAnnotImpl;
import com.bririzo.ui.proxy.attach.CPDFAnnotAttachHelper;
import com.bririzo.ui.proxy.attach.IAnnotAttachHelper;
import com.bririzo.ui.utils.CPDFWorker;
import com.bririzo.ui.widget.CPDFEditText;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import unnamed.PdfEditController;

/**
 * This class is used to render a page in {@link CPDFPageView}.
 */
public class CPDFPageView extends PageView implements CPDFEditPage.EditUndoRedoCallback {

    /**
     * annotation list
     */
    private volatile CopyOnWriteArrayList<CPDFBaseAnnotImpl> annotImpls;
    /**
     * Set only after the edit areas have loaded successfully; an init or refresh job clears it
     * first, so it stays false while a reload is pending or after one fails.
     */
    private AtomicBoolean annotsReady = new AtomicBoolean(false);
    private AtomicBoolean attachedFlag = new AtomicBoolean(false);
    private IAnnotAttachHelper annotAttachHelper;

    private Paint backgroundPaint = new Paint();


    private CPDFWorker.Job annotJob;

    // --- edit jobs: generation-based cancellation ---
    private volatile int editState = 0;
    private CPDFWorker.Job editJob;

    private int pageIndexCache;

    private CPDFEditText editText;

    private CPDFReaderAttribute readerAttribute = null;

    /**
     * dirty mark for annotations that need recreation
     */
    private boolean annotsDirty;

    private int areaCount;

    /**
     * annotation implement builder
     */
    private CPDFAnnotationImplBuilder annotImplBuilder;

    /**
     * PDF PageRotate
     */
    public enum PageRotateType{
        PAGE_ROTATE_0(0),
        PAGE_ROTATE_90(90),
        PAGE_ROTATE_180(180),
        PAGE_ROTATE_270(270);

        private int id;
         PageRotateType(int id) {
            this.id = id;
        }

        /**
         * Any angle other than 0, 90, 180 or 270 maps to PAGE_ROTATE_0; for example, 45 yields
         * PAGE_ROTATE_0.
         */
        public static PageRotateType toEnum(int id){
            for (PageRotateType type : values()) {
                if (type.id == id){
                    return  type;
                }
            }
            return PAGE_ROTATE_0;
        }
        public int toInt(){
          return id;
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
        if (super.parentView == null || !super.parentView.isAlive()) {
            return;
        }

        // The previous job is removed from the queue before the new one is created, so only the
        // latest load reports back through onPostExecute.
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
                // A null result counts as failure, just like FALSE, so the runnable runs only
                // after a load that returned TRUE.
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
                    // The current edit area is reset before the caller's runnable, so that
                    // runnable never sees a selection from the areas that were just replaced.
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

    private void attachUndoRedoCallback() {
        // Registration is silently skipped when the page, the reader view or a valid edit page is
        // unavailable.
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
        // Bumping the generation makes every job that captured an older value fail isStaleJob,
        // even if it is already running.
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

    private boolean isStaleJob(int generation, CPDFWorker.Job job) {
        // A job is stale if a newer generation started, it was cancelled, the view or document is
        // gone or invalid, or accessibility is shutting down.
        if (generation != editState) return true;
        if (job != null && job.isCancelled()) return true;
        if (super.parentView == null || super.pdfDocument == null) return true;
        if (!super.pdfDocument.isValid()) return true;
        return super.parentView instanceof CPDFReaderView
                && ((CPDFReaderView) super.parentView).isAccessibilityShuttingDown();
    }

    /**
     * Releases each non-null entry and then empties the list; a null list is a no-op.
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

    private void loadAnnotations() {
        int generation = nextGeneration();
        // Reset annotsReady until the annotations are loaded
        annotsReady.set(false);

        // With no parent view there is nothing to load, so the page is marked ready at once.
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
            // Checked again after taking the page lock, because a newer load may have started
            // while this call waited for the lock.
            if (isStaleJob(generation, editJob))
                return;
            CPDFPage page = super.pdfDocument.pageAtIndex(getPageNum());
            if (page != null && page.isValid()) {

                int annotCount = page.getAnnotCount();
                List annotList = null;
                // areaCount holds the annotation count from the last full rebuild. A change in
                // count, or the dirty mark, forces every impl to be rebuilt. Otherwise only
                // highlight annotations are refreshed and the other impls are reused.
                if(annotsDirty || annotCount != areaCount) {
                    // Recreate when changed: recreate the entire annotation list
                    annotList = page.getAnnotationsRecreate();
                }else {
                    // Only highlight annotations are recreated; the other annotations are reused
                    annotList = page.updateHighlightAnnotations();
                }
                if (annotList != null) {

                    if(annotsDirty || annotCount != areaCount) {
                        // areaCount and the dirty mark change only on a full rebuild.
                        areaCount = annotCount;
                        annotsDirty = false;

                        // Release the old annotation impls
                        if (annotImpls != null) {
                            releaseAnnotImpls(annotImpls);
                        }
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
                        // Checked for each annotation so that a newer generation stops this load
                        // partway through. Returning here leaves annotsReady false.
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

    final boolean initInkHelper() {
        if (annotAttachHelper == null  && super.parentView != null) {
            // The helper is created once. If the reader view has none registered for this page, a
            // default CPDFAnnotAttachHelper is used.
            annotAttachHelper = (IAnnotAttachHelper) ((CPDFReaderView) super.parentView).getInkDrawCallbackForPage(super.pageNum);
            if(annotAttachHelper==null) annotAttachHelper=new CPDFAnnotAttachHelper(super.parentView);
            if(annotAttachHelper==null || super.parentView==null) return false;
            annotAttachHelper.onInit((CPDFReaderView) super.parentView, this);
        }
        if (annotAttachHelper != null) {
            // A missing or invalid page is fetched again from the document. If that also fails,
            // the method returns false and the helper keeps its old page.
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

    private boolean dispatchTouchToHelper(MotionEvent e) {
        if (annotAttachHelper == null) return false;
        // The counter is raised for the length of the helper's touch handling. The finally block
        // keeps it balanced even if onTouchEvent throws.
        pageIndexCache++;
        try {
            return annotAttachHelper.onTouchEvent(e);
        } finally {
            pageIndexCache--;
        }
    }


    /**
     * Returns null unless the parent is a CPDFReaderView with an edit manager.
     */
    private EditPageHelper getEditPageHelper() {
        if(super.parentView != null && super.parentView instanceof CPDFReaderView ){
            if(((CPDFReaderView)super.parentView).getEditManager()!=null){
                return ((PdfEditController)((CPDFReaderView)super.parentView).getEditManager()).getEditDelegate();
            }
        }
        return null;
    }


    private void updateTextAreaFrame(CPDFEditTextArea area, float l, float t, float r, float b, boolean isUpdate) {
        if(super.parentView == null) return;

        if(!ensurePageLoaded()) return;

        RectF rectF = super.parentView.getPageNoZoomSize(super.pageNum);
        int width = (int) rectF.width();
        int height = (int) rectF.height();
        // For 90 and 270 rotation, width and height are swapped so the clamp box matches the page
        // as rotated.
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
            RectF pageBoundsRectF =  super.pdfPage.getBounds();
            float left =  pageBoundsRectF.left;
            // The frame uses PDF coordinates with top greater than bottom. The limits run from
            // bounds.top - height up to bounds.top.
            float bottom = pageBoundsRectF.top - height;
            float right = pageBoundsRectF.left + width;
            float top = height + bottom;
            // l, t, r and b are offsets added to each edge. If both horizontal edges overshoot,
            // each edge is pinned to its bound. If only one edge overshoots, that edge is pinned
            // and the opposite edge moves by the same correction, so the area shifts instead of
            // shrinking. For example, with a bound of 0, area 10..110 and l = r = -30, l becomes
            // -10, r becomes -10, and the area ends at 0..100 with its width of 100 kept.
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
            RectF cropRectF = super.pdfPage.getCropBounds();
            // Top and bottom are swapped into pageCropRectF so its top holds the crop's bottom
            // value. The horizontal limits and the combined vertical check use this rectangle.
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

        // When isUpdate is set, the frame is committed: it is read back, the edit areas are
        // reloaded, the view is redrawn and a refresh task is posted. Otherwise only a redraw is
        // requested.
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

    private void updateImageAreaFrame(CPDFEditImageArea area, RectF frame, RectF clipRect, float l, float t, float r, float b, boolean isUpdate) {
        if(area==null || !area.isValid())  return ;
        if(frame==null || clipRect==null) return;
        // The frame is applied exactly as given; no bounds or minimum size are applied to image
        // areas.
        area.setFrame(frame, isUpdate);
        area.setDisplayFrame(frame);

        // Offset the clip rect without clamping it
        clipRect.set(  clipRect.left  + l,
                clipRect.top   + t,
                clipRect.right + r,
                clipRect.bottom+ b);

        // The offset clip rect is written back into the caller's clipRect object before it is
        // passed to the area.
        area.setDisplayClipFrame(clipRect);

        if(isUpdate){
            loadEditAreas(false);

            invalidate();
            post(super.refreshEditTask);
        }else{
            invalidate();
        }

    }

}
