package com.bririzo.ui.reader;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.Layout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.accessibility.AccessibilityManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import com.bririzo.core.annotation.CPDFAnnotation;
import com.bririzo.core.annotation.CPDFAnnotationUndoAttr;
import com.bririzo.core.annotation.CPDFFreetextAnnotation;
import com.bririzo.core.annotation.CPDFTextAttribute;
import com.bririzo.core.edit.CPDFEditPage;
import com.bririzo.core.utils.TMathUtils;
import com.bririzo.ui.contextmenu.IContextMenuShowListener;
import com.bririzo.ui.proxy.CPDFBaseAnnotImpl;
import com.bririzo.ui.reader.accessibility.AccessibilityNodeSupport;
import com.bririzo.ui.reader.accessibility.AccessibilitySemanticNode;
import com.bririzo.ui.utils.CPDFEditTextUtils;
import com.bririzo.ui.utils.CPDFTextUtils;
import com.bririzo.ui.widget.CPDFEditText;
import com.bririzo.ui.widget.selection.IEditSelectionHelper;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The PageView is applied to render the PDF page, rendering annotations, forms.
 */
public class CPDFPageView extends PageView implements CPDFEditPage.EditUndoRedoCallback {

    public enum PageRotateType {
        PAGE_ROTATE_0(0),
        PAGE_ROTATE_90(90),
        PAGE_ROTATE_180(180),
        PAGE_ROTATE_270(270);
        private int id;

        PageRotateType(int id) {
            this.id = id;
        }

        /**
         * Any value other than 0, 90, 180 or 270 maps to PAGE_ROTATE_0, for example 45 or -90.
         */
        public static PageRotateType toEnum(int value) {
            for (PageRotateType type : values()) {
                if (type.id == value) {
                    return type;
                }
            }
            return PAGE_ROTATE_0;
        }

        public int toInt() {
            return id;
        }
    }

    private PageAccessibilityHelper accessibilityHelper;
    private AtomicBoolean annotsReady = new AtomicBoolean(false);
    /**
     * Copy-on-write lists let the for-each loops below iterate a snapshot while the list is
     * replaced or changed.
     */
    private volatile CopyOnWriteArrayList annotImpls;
    // text, image and path areas of the edit page
    private volatile CopyOnWriteArrayList editAreas;
    private CPDFEditText editText;
    private InputMethodManager inputMethodManager;
    private TextWatcher textWatcher;
    private boolean freetextDraftActive;
    private CPDFTextAttribute draftAttribute;
    private CPDFFreetextAnnotation.Alignment draftAlignment;
    private TextPaint textPaint;
    private IEditSelectionHelper editSelectionHelper;
    private RectF scratchRect = new RectF();
    private RectF tempRect2 = new RectF();
    private PointF downPoint = null;

    protected RectF clipDrawRect;

    private Rect nodeBounds;
    private CharSequence accessibilityAnnouncement;
    private String accessibilityNodeId;
    // page size at the time the node bounds were last computed
    private int lastCursorX;
    private int lastCursorY;
    private Handler messageHandler;

    public enum SelectFuncType {
        HIGHLIGHT,
        STRIKEOUT,
        UNDERLINE,
        SQUIGGLY,
        REDACTION,
        COPY,
        EDIT_TEXT_IMAGE,
        EDIT_TEXT,
        EDIT_IMAGE
    }

    public enum EditTextFuncType {
        SELECT,
        SELECT_ALL,
        PASTE,
    }

    public enum EditTextAreaFuncType {
        EDIT,
        DELETE,
        COPY,
        COPY_TEXT,
        COPY_WITHOUT_STYLE,
        CUT
    }

    public enum EditTextSelectFuncType {
        COPY,
        CUT,
        DELETE,
        INSERT_TEXT_RANGE,
        ATTR
    }

    public enum EditPathFuncType {
        DELETE,
    }

    public enum EditImageFuncType {
        DELETE,
        CROP,
        ENTER_CROP,
        EXIT_CROP,
        ROTATE,
        FLIP,
        HORIZENTAL_MIRROR,
        VERTICLE_MIRROR,
        REPLACE,
        UNZIP,
        EXTRACT_IMAGE,
        TRANCPARENCY,
        COPY,
        CUT
    }

    public interface CropRectChangedCallback {
        void onCropRectChange(RectF cropRect);
    }

    public interface CropStatusChangCallback {
        void onStartCrop();

        void onEndCrop();
    }

    /**
     * Returns the position in annotImpls, or -1 for a null list, a null target or no match. Null
     * impls are skipped but still take up a position.
     */
    private int indexOfAnnotation(CPDFAnnotation targetAnnot) {
        if (annotImpls == null || targetAnnot == null) {
            return -1;
        }
        int size = annotImpls.size();
        for (int i = 0; i < size; i++) {
            CPDFBaseAnnotImpl impl = (CPDFBaseAnnotImpl) annotImpls.get(i);
            if (impl == null) {
                continue;
            }
            CPDFAnnotation annotation = impl.onGetAnnotation();
            if (annotation == targetAnnot) {
                return i;
            }
            // Identity matches even for invalid annotations. The equal() comparison is used only
            // when both annotations are valid.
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
     * Returns the first valid annotation whose native index equals annotIndex. A negative index
     * always gives null.
     */
    private CPDFAnnotation findAnnotationByIndex(int annotIndex) {
        if (annotImpls == null || annotIndex < 0) {
            return null;
        }
        for (CPDFBaseAnnotImpl impl : (CopyOnWriteArrayList<CPDFBaseAnnotImpl>) annotImpls) {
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
     * Among valid annotations of the same type, picks the one with the smallest sum of absolute
     * edge differences to the stored rect.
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
        for (CPDFBaseAnnotImpl impl : (CopyOnWriteArrayList<CPDFBaseAnnotImpl>) annotImpls) {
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
        // The match must lie within 4 units, summed over all four edges. For example, each edge
        // off by 1 gives 4 and is accepted, while a single edge off by 5 is rejected and yields
        // null.
        if (offsetDistance <= 4f) {
            return nearest;
        }
        return null;
    }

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
        // The point is in view pixels and is divided by scale into the unzoomed page view size
        // before it reaches the listener.
        TMathUtils.scaleRectF(pageSizeRect, pageSizeRect, 1.0f / scale);
        if (contextMenuShowListener != null) {
            contextMenuShowListener.showContextMenu(this, IContextMenuShowListener.ContextMenuType.LongPress, pageSizeRect);
        }
    }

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
        TMathUtils.scaleRectF(pageSizeRect, pageSizeRect, 1.0f / scale);
        if (contextMenuShowListener != null) {
            contextMenuShowListener.showContextMenu(this, IContextMenuShowListener.ContextMenuType.EditLongPress, pageSizeRect);
        }
    }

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
        // Without a measured page size no menu is shown. The annotation rect is converted from
        // page coordinates into this unzoomed size.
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
        // Content and area are read before hideTextEditor, which hides the editor. The draft flag
        // is cleared first, so a second call returns at the guard and cannot add a second
        // annotation.
        String content = CPDFTextUtils.filterEmoji(editText.getText().toString());
        RectF editorRect = new RectF(editText.getArea());
        freetextDraftActive = false;
        draftAttribute = null;
        draftAlignment = null;
        hideTextEditor();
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

        // Widens the editor area by the width of three spaces at the current view font size. This
        // happens in view pixels, before the division by scale and the conversion to page
        // coordinates.
        editorRect.right += textPaint.measureText("   ");
        // Turns view pixels into the unzoomed page view size. For example, at scale 1.5 a width of
        // 300 becomes 200.
        TMathUtils.scaleRectF(editorRect, editorRect, 1.0f / scale);
        editorRect.set(pdfPage.convertRectToPage(parentView.isCropMode(), pageViewRect.width(), pageViewRect.height(),
                editorRect));
        CPDFFreetextAnnotation freetextAnnot = (CPDFFreetextAnnotation) (pdfPage.addAnnot(CPDFAnnotation.Type.FREETEXT));
        if (freetextAnnot == null || !freetextAnnot.isValid()) {
            finishFreetextCreation();
            return;
        }
        // The style setters run while attribute listening is disabled. updateAp then regenerates
        // the appearance once all values are set, and listening is re-enabled only after that.
        freetextAnnot.disableListenAttrChanged(false);
        freetextAnnot.setFreetextAlignment(alignment);
        freetextAnnot.setFreetextDa(textAttribute);
        freetextAnnot.setAlpha(opacity);
        freetextAnnot.setBorderWidth(0f);
        freetextAnnot.setContentAndRect(content, editorRect);
        freetextAnnot.updateAp();
        freetextAnnot.enableListenAttrChanged();

        CPDFBaseAnnotImpl annotImpl = addAnnotation(freetextAnnot, false);
        // If no view impl could be created, the new annotation is removed from the page again so
        // it does not remain without a view.
        if (annotImpl == null) {
            pdfPage.deleteAnnotation(freetextAnnot);
            finishFreetextCreation();
            return;
        }
        // Every exit path after the draft is cleared calls finishFreetextCreation, so the FREETEXT
        // focus is always reset.
        finishFreetextCreation();
        CPDFReaderView readerView = getReaderView();
        boolean shouldShowMenu = readerView != null && readerView.isAutoSelectCreatedAnnotation();
        // The new annotation is focused and its menu shown only when the reader auto-selects
        // created annotations.
        if (shouldShowMenu) {
            setFocusAnnot(annotImpl, true);
            showCreateContextMenu(annotImpl);
        }
    }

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
        // Font size is in unzoomed units and is multiplied by scale. For example, size 12 at scale
        // 2 gives 24 px, matching the edit text size set below.
        textPaint.setTextSize(textAttribute.getFontSize() * scale);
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
        editText.setBgColor(Color.WHITE, 0);
        editText.setBorderColor(Color.TRANSPARENT);
        // Opacity replaces the alpha byte and is expected in 0..255. For example, opacity 128 with
        // colour 0xFF0000 gives 0x80FF0000.
        editText.setTextColor((opacity << 24) | (textAttribute.getColor() & 0x00FFFFFF));
        editText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                textAttribute.getFontSize() * scale);
        editText.setTypeface(text_font);
        editText.setLineSpacing(0, 1.0f);
        editText.setIncludeFontPadding(true);
        editText.setFilters(new InputFilter[]{CPDFEditTextUtils.emojiFilter()});
    }

    private void hideTextEditor() {
        if (editText == null) {
            return;
        }
        // Listeners are detached before the editor is hidden, so clearing focus and hiding do not
        // trigger them. The keyboard is hidden before focus is cleared.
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


    private void updateTextEditorBounds(RectF annotRect) {
        if (editText != null) {
            // An annotation narrower than half the text size may grow up to the right edge of this
            // view. Otherwise the annotation width caps the editor.
            if (annotRect.width() < editText.getTextSize() / 2) {
                editText.setMaxWidth((int) (getWidth() - annotRect.left));
            } else {
                editText.setMaxWidth((int) (annotRect.width()));
            }
            // Measures unconstrained, since a spec of 0 means UNSPECIFIED. The area then only
            // grows to the measured size and never shrinks. A width under 1 is forced to 10.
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

    private void scheduleRefresh(int pageIndex, boolean isDelay) {
        ReaderView readerView = getReaderView();
        if (readerView == null) {
            return;
        }
        CPDFPageView pageView = (CPDFPageView) readerView.getChild(pageIndex);
        if (pageView == null) {
            return;
        }
        // Pending message 0 is removed first, so a burst of requests collapses into one. The
        // target page's handler receives pageIndex as the message object, either at once or after
        // 10 ms.
        pageView.messageHandler.removeMessages(0);
        Message message = pageView.messageHandler.obtainMessage(0, pageIndex);
        if (isDelay) {
            pageView.messageHandler.sendMessageDelayed(message, 10);
        } else {
            pageView.messageHandler.sendMessage(message);
        }
    }

    private void refreshChildEditPage(int pageIndex) {
        // Reloads annotations on this page, while edit areas and selections are reloaded on the
        // page at pageIndex.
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
        // Removing before posting keeps at most one refreshEditTask pending.
        pageView.removeCallbacks(pageView.refreshEditTask);
        pageView.post(pageView.refreshEditTask);
    }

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

        // The list is reused and cleared rather than replaced. Any early return above leaves the
        // previous areas in place.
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
     * Returns null when the parent is missing or is not a CPDFReaderView.
     */
    private CPDFReaderView getReaderView() {
        ReaderView parent = getParentView();
        if (!(parent instanceof CPDFReaderView)) {
            return null;
        }
        return (CPDFReaderView) parent;
    }

    private void updateAccessibilityFocus() {
        if (TextUtils.isEmpty(accessibilityNodeId) || accessibilityHelper == null) {
            return;
        }
        // Collects detailed nodes whenever the view size differs from the one recorded at the last
        // focus. After a reset to -1 this is always the case.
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
        // If no visible node has the stored id, focus state is dropped. Resetting the recorded
        // size to -1 makes the next call collect detailed nodes.
        nodeBounds = null;
        accessibilityAnnouncement = null;
        accessibilityNodeId = null;
        lastCursorX = -1;
        lastCursorY = -1;
    }

    /**
     * Records the view size that the current node bounds were computed for.
     */
    private void applyKeyboardFocus() {
        lastCursorX = getWidth();
        lastCursorY = getHeight();
    }

    private CharSequence buildNodeAnnouncement(AccessibilitySemanticNode node) {
        return AccessibilityNodeSupport.composeAnnouncement(node);
    }

    private void interruptAccessibility() {
        Context context = getContext();
        AccessibilityManager accessibilityManager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        // interrupt is only valid while accessibility is enabled, so it is skipped otherwise.
        if (accessibilityManager != null && accessibilityManager.isEnabled()) {
            accessibilityManager.interrupt();
        }
    }

}
