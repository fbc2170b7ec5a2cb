package com.bririzo.ui.reader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.SparseArray;
import com.bririzo.core.annotation.CPDFAnnotation;
import com.bririzo.core.edit.CPDFEditArea;
import com.bririzo.core.edit.CPDFEditFindSelection;
import com.bririzo.core.edit.CPDFEditImageArea;
import com.bririzo.core.edit.CPDFEditPage;
import com.bririzo.core.edit.CPDFEditPathArea;
import com.bririzo.core.edit.CPDFEditSelection;
import com.bririzo.core.edit.CPDFEditTextArea;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.core.utils.TMathUtils;
import com.bririzo.ui.attribute.CPDFReaderAttribute;
import com.bririzo.ui.edit.CPDFEditPageDragHelper;
import com.bririzo.ui.edit.CPDFEditTextSearchReplace;
import com.bririzo.ui.proxy.CPDFBaseAnnotImpl;
import com.bririzo.ui.proxy.attach.IAnnotAttachHelper;
import com.bririzo.ui.textsearch.ITextSearcher;
import com.bririzo.ui.widget.selection.CPDFEditPageSelections;
import com.bririzo.ui.widget.selection.IEditSelectionHelper;
import com.bririzo.ui.widget.selection.ISelectionHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This view draw one page of document.
 */
public class CPDFPageView extends PageView implements CPDFEditPage.EditUndoRedoCallback {

    public enum EditTextSelectFuncType {
        COPY,CUT,DELETE,INSERT_TEXT_RANGE,ATTR
    }

    public enum EditTextFuncType {
        SELECT, SELECT_ALL, PASTE
    }

    private ISelectionHelper selectionHelper;
    private IEditSelectionHelper editSelectionHelper;

    private RectF scratchRect = new RectF();
    private float bookmarkWidthRatio = 0.05f;
    private float bookmarkMargin = 10f;
    private RectF tempRect2 = new RectF();
    private Paint backgroundPaint = new Paint();
    private CPDFReaderAttribute readerAttribute = null;
    private AtomicBoolean annotsReady = new AtomicBoolean(false);
    private AtomicBoolean attachedFlag = new AtomicBoolean(false);
    private CPDFBaseAnnotImpl focusedAnnot;
    private IAnnotAttachHelper annotAttachHelper;
    private volatile CopyOnWriteArrayList<CPDFBaseAnnotImpl> annotImpls;
    private volatile CopyOnWriteArrayList<CPDFEditArea> editAreas;

    public void operateEditTextSelect(EditTextSelectFuncType funcType) {
        EditPageHelper editPageHelper = getEditPageHelper();
        if (editPageHelper == null) {
            return;
        }
        if (editSelectionHelper == null) {
            return;
        }
        // ATTR changes no text through the helper. It only refreshes the focused area's frame and
        // redraws.
        if (funcType == EditTextSelectFuncType.ATTR){
            CPDFEditTextArea textArea = ((CPDFEditPageSelections)editSelectionHelper).getCurrentFocusTextArea();
            CPDFEditArea editArea = findEditArea(textArea);
            updateEditFrame(editArea);
            invalidate();
            // Removing before posting leaves at most one refresh task queued.
            removeCallbacks(refreshEditTask);
            post(refreshEditTask);
            return;
        }
        editPageHelper.applySelectionFunc(this, editSelectionHelper, funcType);
    }

    /**
     * SELECT and SELECT_ALL pass editSelectionHelper even when it is null. PASTE does not use it.
     */
    public void operateEditText(EditTextFuncType funcType) {
        EditPageHelper editPageHelper = getEditPageHelper();
        if (editPageHelper == null) {
            return;
        }
        if (funcType == EditTextFuncType.SELECT_ALL) {
            editPageHelper.selectEditText(this, editSelectionHelper, true);
        } else if (funcType == EditTextFuncType.SELECT) {
            editPageHelper.selectEditText(this, editSelectionHelper, false);
        } else if (funcType == EditTextFuncType.PASTE) {
            editPageHelper.pasteEditText();
        }
    }

    // Redraws at once when idle, otherwise queues a refresh request.
    protected void requestRefresh() {
        if (!drawingFlag.get() && drawTaskCount.get() == 0 && !loadingFlag.get()) {
            invalidate();
            return;
        }
        refreshRequests.offer(2);
    }

    /**
     * Matches on the native pointer rather than object identity, so any wrapper of the same native
     * area maps to the instance held in editAreas. Returns null for null input, no match, or only
     * invalid entries.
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
     * Keeps only valid, non-null, non-empty areas. Empty text areas are also removed from the
     * native edit page when it is valid. Without a loaded page the list is left unchanged.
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
        // The list is rebuilt only after the loop, so the snapshot being iterated never changes
        // mid-walk.
        editAreas.clear();
        editAreas.addAll(targets);
    }

    public void updateEditFrame(CPDFEditArea editArea) {
        if (parentView == null) {
            return;
        }
        // Text and image areas are refreshed. Path areas and invalid areas are left untouched.
        // Nothing happens until the view has a parent.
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
     * Ends any text selection so the page goes back to area selection. Nothing happens without an
     * edit helper.
     */
    public void setEditSelectMode() {
        EditPageHelper editPageHelper = getEditPageHelper();
        if (editPageHelper != null){
            editPageHelper.endTextSelection();
        }
    }

    protected void dragEditArea(CPDFEditArea editArea, float dir_x, float dir_y, float resize_w, float resize_h,
                                boolean finish, CPDFEditPageDragHelper.EditDragMode mode) {
        if (parentView == null) {
            return;
        }
        if (editArea == null || !editArea.isValid()) {return;}
        // Each area kind goes to its own handler. An area of none of these kinds is ignored.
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
     * Moves or resizes dst by the drag deltas while keeping it inside focus, then redraws.
     * Horizontal deltas are added and vertical deltas are subtracted. Null rects are ignored.
     */
    protected void clampRectToFocus(RectF focus, RectF dst, float dir_x, float dir_y, float resize_w, float resize_h, CPDFEditPageDragHelper.EditDragMode mode) {
        if (focus == null || dst == null) {
            return;
        }
        float left = dst.left + dir_x;
        float top = dst.top - dir_y;
        float right = dst.right + resize_w;
        float bottom = dst.bottom - resize_h;
        float minWidth = 80;
        float minHeight = 80;
        // TAP_RECT moves the rect without resizing it, sliding it back inside focus. Example:
        // focus 0..500, dst left 450, width 100, dir_x 20 gives left 470, which is past 400, so
        // the result is 400..500.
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

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        CPDFReaderView docView = getReaderView();
        if (attachedFlag.get()) {
            // A page that cannot load turns off edit drawing for this view, so the plain selection
            // helper is drawn below instead.
            if (docView == null || !ensurePageLoaded()){
                attachedFlag.set(false);
            }else{
                CPDFPage currentPage = pdfPage;
                RectF rect = docView.getPageNoZoomSize(currentPage.getPageNum());
                // The matrix is built from the unzoomed page size. Zoom is applied separately
                // through scaleValue.
                Matrix displayMatrix = new Matrix();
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
                for (int i = 0, size = annotImpls.size(); i < size; i++) {
                    CPDFBaseAnnotImpl annotImpl = annotImpls.get(i);
                    // The focused annotation is skipped here and drawn after the loop, so it
                    // appears above all others.
                    if (annotImpl != null && annotImpl != focusedAnnot) {
                        CPDFAnnotation annotation = annotImpl.onGetAnnotation();
                        if (annotation != null && annotation.isValid()) {
                            // Form widgets are drawn even while annotations are hidden. Hidden
                            // ones still draw in FORM mode.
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

        if (docView != null && docView.getTouchMode() == CPDFReaderView.TouchMode.ADD_ANNOT) {
            if (annotAttachHelper != null) {
                annotAttachHelper.onDraw(canvas);
            }
        }

        //draw selection rect
        if (!attachedFlag.get()) {
            if (selectionHelper != null && selectionHelper.isAttached()) {
                selectionHelper.onDraw(canvas);
            }
        }else {
            if (editSelectionHelper != null && editSelectionHelper.isAttached()) {
                editSelectionHelper.onDraw(canvas);
            }
        }

        drawScreenShotRect(canvas);

        if (pdfDocument != null
                && pdfDocument.isValid()
                && pdfDocument.hasBookmark(getPageNum()) && readerAttribute != null && readerAttribute.bookmarkImage != null &&
                !readerAttribute.bookmarkImage.isRecycled() && readerAttribute.bookmarkImageRect != null) {
            // The bookmark icon is 5 percent of the view width, keeps the aspect ratio of
            // bookmarkImageRect, and sits bookmarkMargin from the right edge. Example: width 1000
            // and a 40x60 source gives x 940..990 and height 75.
            float scale = getWidth() * bookmarkWidthRatio;
            float initialHeight = scale * readerAttribute.bookmarkImageRect.height() / readerAttribute.bookmarkImageRect.width();
            scratchRect.set(getWidth() * (1 - bookmarkWidthRatio) - bookmarkMargin, 0, getWidth() - bookmarkMargin, initialHeight);
            canvas.drawBitmap(readerAttribute.bookmarkImage, readerAttribute.bookmarkImageRect, scratchRect, null);
        }

        // Replace-mode highlights are drawn in PDFEDIT only while no keyword search is running.
        // Otherwise the keyword branch below may run.
        if(docView != null
                && docView.getViewMode() == CPDFReaderView.ViewMode.PDFEDIT
                && !docView.isSearchingKeyword()
                && docView.getEditTextSearchReplace()!=null
                && docView.getEditTextSearchReplace().getCurrentSearchResult()!=null){
            List<CPDFEditFindSelection> replaceSelections = docView.getEditTextSearchReplace().getCurrentSearchResult().get(getPageNum());
            if(replaceSelections!=null){
                CPDFPage currentPage = docView.getPDFDocument().pageAtIndex(getPageNum());
                if (currentPage == null || !currentPage.isValid()){
                    if (docView.getTouchMode() == CPDFReaderView.TouchMode.SCREENSHOT) {
                        drawScreenShot(canvas);
                    }
                    // Early returns here skip the screenshot draw at the end, so it is drawn
                    // before returning.
                    return;
                }
                int currentSearchPageIndex = docView.getEditTextSearchReplace().getCurrentPageIndex();
                int index = 0;
                int currentSearchCharIndex = docView.getEditTextSearchReplace().getCurrentSelectionIndex();
                boolean isSelectCurrent = docView.getEditTextSearchReplace().isSelectCurrent();
                RectF pageRect = docView.getPageNoZoomSize(getPageNum());
                for (CPDFEditFindSelection replaceSelection : replaceSelections) {
                    if (replaceSelection != null){
                        List<RectF> fixedCharRects = replaceSelection.getSelections();
                        if (fixedCharRects != null) {
                            for (RectF rectF : fixedCharRects) {
                                RectF pdfRect = currentPage.convertRectFromPage(docView.isCropMode(), pageRect.width(), pageRect.height(), rectF);
                                TMathUtils.scaleRectF(pdfRect,
                                        tempRect2, scaleValue);
                                // Only the current hit on the current search page gets the focused
                                // paints, and only when the searcher reports it as selected.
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
                    // Null results still advance the index, so it stays aligned with
                    // getCurrentSelectionIndex.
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
                    // The rects come from the text area's current layout for the replaced
                    // character range, so they follow later edits.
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
                        // Scales in place. Each converted rect is a fresh object added to rectFS.
                        TMathUtils.scaleRectF(pdfRect, pdfRect, scale);
                        rectFS.add(pdfRect);
                    }
                    for (RectF rectF : rectFS) {
                        canvas.drawRect(rectF, backgroundPaint);
                    }
                }
            }
        }
        else if (parentView != null && parentView instanceof CPDFReaderView && readerAttribute != null
                && docView.isSearchingKeyword()){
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
            // Rects the searcher marks as selected are skipped here and drawn with the focused
            // paints afterwards.
            for (RectF rect : selections) {
                if (rect != null) {
                    if (selectedSelections == null || !selectedSelections.contains(rect)) {
                        // Search rects are in unscaled page units and are scaled into the shared
                        // tempRect2 before each draw.
                        TMathUtils.scaleRectF(rect, tempRect2, scaleValue);
                        canvas.drawRect(this.tempRect2, readerAttribute.searchtextNormalPaint);
                        canvas.drawRect(this.tempRect2, readerAttribute.searchTextNormalStrikePaint);
                    }
                }
            }

            // Focused highlights are drawn only on the page the searcher currently points at.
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

        // Runs last, except after drawDisplayPageRects, so the screenshot overlay covers
        // annotations, selections and highlights.
        if (docView != null && docView.getTouchMode() == CPDFReaderView.TouchMode.SCREENSHOT) {
            drawScreenShot(canvas);
        }
        drawDisplayPageRects(canvas);
    }

    protected void handleLongPress(float x, float y) {
        boolean handledFlag = false;
        if (annotsReady.get()) {
            if (annotImpls != null) {
                int size = annotImpls.size();
                if (size > 0) {
                    // Touch points are in view pixels and annotations hit-test in unscaled page
                    // units. Example: x 300 at scale 1.5 gives 200.
                    float pdfX = x / scaleValue;
                    float pdfY = y / scaleValue;
                    // Walks the list backwards, so the last-drawn (topmost) annotation gets the
                    // press first.
                    for (int i = size - 1; i >= 0; i--) {
                        CPDFBaseAnnotImpl widgetProxy = annotImpls.get(i);
                        if (widgetProxy != null) {
                            if (parentView.isAnnotationsVisible() || widgetProxy.getAnnotType() == CPDFAnnotation.Type.WIDGET) {
                                // Once one annotation has taken the press, every annotation below
                                // it is unfocused instead of tested.
                                if (handledFlag) {
                                    widgetProxy.setFocused(false);
                                    continue;
                                }

                                CPDFAnnotation annotation = widgetProxy.onGetAnnotation();
                                if (annotation == null || !annotation.isValid()) {
                                    continue;
                                }
                                // Read-only annotations never take a long press and never lose
                                // focus here.
                                if (annotation.isReadOnly()) {
                                    continue;
                                }
                                handledFlag |= widgetProxy.onLongPress(pdfX, pdfY);
                                if (handledFlag) {
                                    CPDFAnnotation currentAnnot = widgetProxy.onGetAnnotation();
                                    if (currentAnnot == null || !currentAnnot.isValid()) {
                                        continue;
                                    }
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

        // Attach state picks the handler. Outside edit mode, a long press goes to annotations,
        // then text selection, then the menu.
        if (!attachedFlag.get()) {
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
            CPDFEditArea editArea = findEditArea(findArea);
            if (editArea != null && editArea.isValid()){
                ((CPDFEditPageSelections)editSelectionHelper).setCurrentFocusTextArea(editArea);
                handledFlag = editSelectionHelper.onLongPress(x, y);
            }
            // Nothing took the press, so the current edit area is cleared before the menu shows.
            // No menu appears while cropping.
            if (!handledFlag){
                editPageHelper.setCurrentEditArea(null);
                editPageHelper.dismissEditState();
                if (editPageHelper.isCropping()){
                    return;
                }
                showEditLongPressMenu(x, y);
            }
        }
    }

    /**
     * Cancels only the helper that matches the current mode. In edit mode the edit helper must
     * also be attached.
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

    /**
     * Does nothing outside edit mode or when the edit helper is not attached.
     */
    void cancelEditSelections(){
        if(attachedFlag.get()){
            if (editSelectionHelper != null && editSelectionHelper.isAttached()) {
                editSelectionHelper.cancelSelections(true);
            }
        }
    }
}
