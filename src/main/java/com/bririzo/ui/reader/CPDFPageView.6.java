package com.bririzo.ui.reader;

import android.graphics.RectF;
import android.text.TextUtils;
import com.bririzo.core.annotation.CPDFAnnotation;
import com.bririzo.core.annotation.CPDFAnnotation.Type;
import com.bririzo.core.annotation.CPDFAnnotationUndoAttr;
import com.bririzo.core.annotation.form.CPDFRadiobuttonWidget;
import com.bririzo.core.annotation.form.CPDFSignatureWidget;
import com.bririzo.core.annotation.form.CPDFWidget;
import com.bririzo.core.edit.CPDFEditPage;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.core.undo.CPDFAnnotationChange;
import com.bririzo.core.utils.TTimeUtil;
import com.bririzo.ui.contextmenu.IContextMenuShowListener;
import com.bririzo.ui.proxy.CPDFAnnotImplRegistry;
import com.bririzo.ui.proxy.CPDFAnnotationImplBuilder;
import com.bririzo.ui.proxy.CPDFBaseAnnotImpl;
import com.bririzo.ui.proxy.form.CPDFSignatureWidgetImpl;
import com.bririzo.ui.reader.CPDFReaderView.ViewMode;
import com.bririzo.ui.widget.selection.CPDFEditPageSelections;
import com.bririzo.ui.widget.selection.CPDFPageSelections;
import com.bririzo.ui.widget.selection.IEditSelectionHelper;
import com.bririzo.ui.widget.selection.ISelectionHelper;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import unnamed.AnnotationUndoManager;

/**
 * Page view that owns the annotation impls and edit areas of one PDF page and routes taps, focus,
 * deletion and insertion for them.
 */
public class CPDFPageView extends PageView implements CPDFEditPage.EditUndoRedoCallback {

    private CPDFAnnotationImplBuilder annotImplBuilder;
    /**
     * Gates every pass over annotImpls. Until it is true, loops over the list are skipped even
     * when the list is non-null.
     */
    private AtomicBoolean annotsReady = new AtomicBoolean(false);
    /**
     * Copy-on-write, so iterators used by the lookup methods walk a snapshot and are not disturbed
     * by concurrent add or remove.
     */
    private volatile CopyOnWriteArrayList annotImpls;
    private volatile CopyOnWriteArrayList editAreas;
    boolean autoFocusPending = false;

    private ISelectionHelper selectionHelper;
    private IEditSelectionHelper editSelectionHelper;
    private RectF tempRect2 = new RectF();

    private long lastTouchTime;

    private int pageIndexCache;


    public void removeAllFocus() {
        int size;
        // Every impl loses focus before the page-level focus is cleared. The page is redrawn even
        // when the list is absent or empty.
        if (annotsReady.get() && annotImpls != null && (size = annotImpls.size()) > 0) {
            int i = 0;
            while (i < size) {
                CPDFBaseAnnotImpl impl = ((CPDFBaseAnnotImpl) annotImpls.get(i));
                if (impl != null) {
                    impl.setFocused(false);
                }
                i++;
            }

        }
        setFocusAnnot(null, false);
        invalidate();
    }

    public void refreshRadioGroupWidgets(String fieldName){
        if (annotsReady.get() && annotImpls != null) {
            // A null or empty field name does nothing. Only valid radio widgets with exactly this
            // field name get their appearance regenerated and marked dirty.
            if(!TextUtils.isEmpty(fieldName)){
                boolean need = false;
                for(Object obj:annotImpls){
                    CPDFBaseAnnotImpl impl = (CPDFBaseAnnotImpl) obj;
                    if(impl != null
                            && impl.onGetAnnotation() instanceof CPDFRadiobuttonWidget) {
                        CPDFRadiobuttonWidget widget = (CPDFRadiobuttonWidget) impl.onGetAnnotation();
                        if(widget.isValid() && fieldName.equals(widget.getFieldName())){
                            widget.updateAp();
                            impl.isDirty = true;
                            need = true;
                        }
                    }
                }
                // Redraws only when at least one radio widget matched.
                if(need){
                    invalidate();
                }
            }
        }
    }

    protected boolean handleTapUp(float x, float y) {
        // Taps no more than 100 ms after lastTouchTime count as a double tap. This flag is used
        // only by the markup branch below.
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
        if(!cpdfReaderView.canModifyWhenAddAnnot() && currentFocusedType != Type.UNKNOWN && currentFocusedType != Type.LINK){
            return false;
        }

        // Converts view coordinates to page coordinates. For example, x = 300 at scale 1.5 gives
        // 200. Edit mode below receives the unscaled x and y.
        dx = x / scaleValue;
        dy = y / scaleValue;
        if (annotsReady.get() && !super.parentView.isEditMode()) {
            if (annotImpls != null && (size = annotImpls.size()) > 0) {
                // Walks the list from the end. Once one impl accepts the tap, every impl before it
                // in the list is unfocused, so at most one keeps focus.
                for (int i = size - 1; i >= 0; i--) {
                    CPDFBaseAnnotImpl annot = ((CPDFBaseAnnotImpl) annotImpls.get(i));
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
                    // With annotations hidden, form widgets still receive taps.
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

                    // While the link tool is focused, non-link annotations never receive the tap.
                    if(currentFocusedType==Type.LINK && type!=Type.LINK){
                        result = false;
                    }else{
                        result |= annot.onSingleTapUp(dx, dy);
                    }

                    CPDFAnnotation tempAnnotation = annot.onGetAnnotation();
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
            // In annotation mode with a markup tool active, a quick second tap that hits nothing
            // is reported to every reader callback as a tap on the document area.
            if(viewMode==ViewMode.ANNOT && isMarkupAnnot && !result && isDoubleTap){
                for(IReaderViewCallback viewCallback:((ReaderView)cpdfReaderView).readerViewCallbacks){
                    viewCallback.onTapMainDocArea();
                }
            }
        } else if (super.parentView.isEditMode()) {
            // In edit mode the tap is always reported as consumed, whether or not the helper
            // handles it.
            result = true;
            EditPageHelper editPageHelperImpl = getEditPageHelper();
            if (editPageHelperImpl != null) {
                int mode = editPageHelperImpl.getEditMode();
                boolean handle = editPageHelperImpl.handleSingleTap(x, y, this, editAreas);
                // In any edit mode other than 12, a tap the helper does not handle clears the
                // focused edit area and resets its state.
                if (mode != 12 && !handle) {
                    editPageHelperImpl.setFocusedEditArea(null);
                    editPageHelperImpl.clearFocus();
                    editPageHelperImpl.resetState();
                }
            }
        }
        invalidate();
        return result;
    }

    public boolean refreshSignatureWidget(CPDFSignatureWidget widget) {
        if (widget != null && widget.isValid()) {
            int size;
            if (annotsReady.get() && annotImpls != null && (size = annotImpls.size()) > 0) {
                int i = 0;
                while (i < size) {
                    CPDFBaseAnnotImpl annot = ((CPDFBaseAnnotImpl) annotImpls.get(i));
                    // Matches by reference identity with the given widget, so only its own impl is
                    // refreshed. The search stops at the first match.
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

    public void invalidateAnnotation(){
        // Deferred by 1000 ms. Every impl is then marked dirty so it redraws, but only if the list
        // is ready and non-empty.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                int size;
                if (annotsReady.get() && annotImpls != null && (size = annotImpls.size()) > 0) {

                    for (int i = 0; i < size; i++) {
                        CPDFBaseAnnotImpl annot = ((CPDFBaseAnnotImpl) annotImpls.get(i));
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
        // Selection helpers recompute for the new rotation before each impl re-reads its
        // attributes. The page is redrawn on both branches.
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
                CPDFBaseAnnotImpl annot = ((CPDFBaseAnnotImpl) annotImpls.get(i));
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
        if (annotation == null) {
            return;
        }
        com.bririzo.core.annotation.CPDFAnnotation annotation2 = annotation.onGetAnnotation();
        if (annotation2 == null) {
            return;
        }
        // The index and attributes are captured before the native delete, so the undo record holds
        // the state from before removal.
        int annotIndex = annotation2.getAnnotIndexFromNative();
        CPDFAnnotationChange change = null;
        // A change is recorded only when an undo manager exists and is enabled. It is recorded
        // after the delete runs.
        if (super.parentView != null && ((CPDFReaderView) super.parentView).getUndoManager() != null && ((CPDFReaderView) super.parentView).getUndoManager().isEnable()) {
            change = new CPDFAnnotationChange(com.bririzo.core.undo.CPDFAnnotationChange.Operation.REMOVE, ((PageView) this).getPageNum(), annotation2.getAnnotationAttr());
            change.setAnnotIndex(annotIndex);
        }
        deleteAnnotation(annotation2);
        if (change != null) {
            ((AnnotationUndoManager) ((CPDFReaderView) super.parentView).getUndoManager()).recordChange(annotation, change);
        }
    }

    public void deleteAnnotation(CPDFAnnotation annotation) {
        if (annotation == null || !annotation.isValid()) {
            return;
        }
        // Lazily fetches and caches the page. If it cannot be obtained, nothing is deleted.
        if (super.pdfPage == null && (super.pdfPage = super.pdfDocument.pageAtIndex(super.pageNum)) == null) {
            return;
        }
        // The index is taken before the native delete. If that lookup missed, it is retried once
        // the annotation is gone.
        int index = indexOfAnnotation(annotation);
        if (super.pdfPage.deleteAnnotation(annotation)) {
            if (annotImpls != null) {
                setFocusAnnot(null, false);
                if (index < 0) {
                    index = indexOfAnnotation(annotation);
                }
                if (index >= 0 && index < annotImpls.size()) {
                    // A failed removal is only logged. The native annotation stays deleted either
                    // way.
                    try {
                        annotImpls.remove(index);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                invalidate();
            }

        }
        // Selections are cancelled whether or not the delete succeeded.
        if (selectionHelper != null) {
            selectionHelper.cancelSelections();
        }
    }

    public void deleteAnnotationForUndo(CPDFAnnotation annotation, int annotIndex, CPDFAnnotationUndoAttr annotationAttr) {
        // A size of -1 stands for "no list". Success is judged only by the list shrinking, trying
        // the object first, then the stored index, then the nearest match to the saved attributes.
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
        return addAnnotation(annotation, selected, true, false);
    }

    public CPDFBaseAnnotImpl addAnnotation(CPDFAnnotation annotation, boolean selected, boolean saveUndo, boolean fixAnnotIndex) {
        if (super.parentView == null) {
            return null;
        }
        if (super.pdfDocument == null) {
            return null;
        }
        // A null list means the page's annotations are not loaded, and the add is refused.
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
        // The builder is created once and cached. A missing registry returns null without caching
        // anything.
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

        // Dates are filled only when absent, so existing timestamps are kept.
        if (annotation.getCreationDate() == null) {
            annotation.setCreationDate(TTimeUtil.getCurrentDate());
        }
        if (annotation.getRecentlyModifyDate() == null) {
            annotation.setRecentlyModifyDate(TTimeUtil.getCurrentDate());
        }

        annotImpls.add(annot);

        // Sorts ascending by annotIndex using subtraction. Any exception is ignored, which leaves
        // insertion order.
        if (fixAnnotIndex) {
            try {
                Collections.sort(annotImpls, (Comparator<CPDFBaseAnnotImpl>) (o1, o2) -> o1.annotIndex - o2.annotIndex);
            } catch (Exception e) {
            }
        }

        // The insert is recorded only when saveUndo is set and an enabled undo manager exists.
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
        // A positive pageIndexCache resets the tool for this annotation type. In that case,
        // selecting the new annotation also requires auto-select. With 0, selected alone decides.
        boolean oneTime = pageIndexCache>0;

        if(oneTime){
            readerView.resetFocusForAnnotType(annotation.getType());
        }

        if (selected) {
            if(!oneTime || readerView.isAutoSelectCreatedAnnotation()) {
                setFocusAnnot(annot, true);
                showCreateContextMenu(annot);
            }
        }
        invalidate();
        return annot;
    }

    public CPDFBaseAnnotImpl judgeDirtyAnnotation(CPDFBaseAnnotImpl annotImpl){
        if(annotImpl==null || annotImpl.onGetAnnotation()==null || annotImpls==null){
            return null;
        }
        Iterator<CPDFBaseAnnotImpl> iterator = annotImpls.iterator();
        while (iterator.hasNext()) {
            CPDFBaseAnnotImpl impl = iterator.next();
            if(impl!=null && impl.onGetAnnotation()!=null && impl.onGetAnnotation().isValid()){
                if(annotImpl.onGetAnnotation().equal(impl.onGetAnnotation())){
                    // Returns a different impl wrapping an annotation equal to the given one, told
                    // apart by hashCode. It returns null if only the given impl matches.
                    if(annotImpl.hashCode()!=impl.hashCode()){
                        return impl;
                    }
                }
            }
        }
        return null;
    }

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

    protected CPDFBaseAnnotImpl findAnnotImplByPtr(long annotPtr) {
        if (annotImpls == null) return null;
        Iterator iterator = annotImpls.iterator();

        while (iterator.hasNext()) {
            CPDFBaseAnnotImpl impl = (CPDFBaseAnnotImpl) iterator.next();
            // Matches on the native pointer, skipping impls whose annotation is missing or
            // invalid.
            if (impl != null && impl.onGetAnnotation() != null && impl.onGetAnnotation().isValid() && impl.onGetAnnotation().equal(annotPtr)) {
                return impl;
            }
        }
        return null;
    }

    public void createInputBox(CPDFBaseAnnotImpl annot) {
        createInputBox(annot, IContextMenuShowListener.ContextMenuType.Create);
    }

}
