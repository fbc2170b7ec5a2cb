package com.bririzo.ui.reader;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Handler;
import android.os.MessageQueue;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import com.bririzo.core.annotation.CPDFFreetextAnnotation;
import com.bririzo.core.annotation.CPDFTextAttribute;
import com.bririzo.core.edit.CPDFEditArea;
import com.bririzo.core.edit.CPDFEditConfig;
import com.bririzo.core.edit.CPDFEditImageArea;
import com.bririzo.core.edit.CPDFEditManager;
import com.bririzo.core.edit.CPDFEditPage;
import com.bririzo.core.edit.CPDFEditPathArea;
import com.bririzo.core.edit.CPDFEditTextArea;
import com.bririzo.ui.attribute.CPDFEditorTextAttr;
import com.bririzo.ui.attribute.CPDFReaderAttribute;
import com.bririzo.ui.contextmenu.IContextMenuShowListener;
import com.bririzo.ui.proxy.CPDFAnnotationImplBuilder;
import com.bririzo.ui.proxy.CPDFBaseAnnotImpl;
import com.bririzo.ui.proxy.attach.IAnnotAttachHelper;
import com.bririzo.ui.utils.CPDFTextUtils;
import com.bririzo.ui.utils.CPDFWorker;
import com.bririzo.ui.widget.CPDFEditText;
import com.bririzo.ui.widget.selection.CPDFEditPageSelections;
import com.bririzo.ui.widget.selection.CPDFPageSelections;
import com.bririzo.ui.widget.selection.IEditSelectionHelper;
import com.bririzo.ui.widget.selection.ISelectionHelper;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Page view that adds content-editing operations on top of PageView: creating, pasting and
 * selecting text, image and path edit areas. It also receives undo/redo callbacks from
 * CPDFEditPage.
 */
public class CPDFPageView extends PageView implements CPDFEditPage.EditUndoRedoCallback {

    public enum PageRotateType {
        PAGE_ROTATE_0(0),
        PAGE_ROTATE_90(90),
        PAGE_ROTATE_180(180),
        PAGE_ROTATE_270(270)
        ;

        private int id;

        PageRotateType(int id) {
            this.id = id;
        }

        /**
         * Any angle that is not exactly 0, 90, 180 or 270 maps to PAGE_ROTATE_0, so a value such
         * as -90 or 450 is treated as unrotated.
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
     * Static, so this value is shared by every page view rather than kept per page.
     */
    private static volatile long lastUpdateTime = 0;
    private static volatile int pendingRefresh = 0;
    private PageAccessibilityManager accessibilityHelper;
    private AtomicBoolean annotsReady = new AtomicBoolean(false);
    private AtomicBoolean attachedFlag = new AtomicBoolean(false);
    private volatile CopyOnWriteArrayList annotImpls;
    private boolean annotsDirty;

    private int areaCount;

    private Paint backgroundPaint = new Paint();
    protected Paint fillPaint;
    protected Paint borderPaint;
    protected Paint handlePaint;
    final int pageIndex;
    float downX, downY;
    protected RectF screenShotRect;
    protected RectF dragCurrentRect;
    int dragMode;
    protected Paint highlightPaint;
    protected PointF dragStartPoint;
    protected PointF dragCurrentPoint;
    boolean isScreenShotMoved;
    protected RectF clipDrawRect;
    boolean fingerInkMode;
    boolean fingerUp;
    float handleRadius;

    private ISelectionHelper selectionHelper;
    private IEditSelectionHelper editSelectionHelper;

    private CPDFAnnotationImplBuilder annotImplBuilder;
    private volatile CopyOnWriteArrayList editAreas;

    private Paint displayPageRectFillPaint;
    private Paint displayPageRectBorderPaint;
    private CPDFBaseAnnotImpl focusedAnnot;

    private IAnnotAttachHelper annotAttachHelper;

    boolean autoFocusPending = false;

    private CPDFEditText editText;
    private InputMethodManager inputMethodManager;
    private TextWatcher textWatcher;

    private boolean freetextDraftActive;
    private CPDFTextAttribute draftAttribute;
    private CPDFFreetextAnnotation.Alignment draftAlignment;
    private int draftAlpha;

    private RectF scratchRect = new RectF();

    private float bookmarkWidthRatio = 0.05f;
    private float bookmarkMargin = 10f;

    private final Paint dashPaint;
    private final Paint focusStrokePaint;
    private RectF tempRect2 = new RectF();
    private TextPaint textPaint;
    private Rect tempRect;
    private CharSequence accessibilityAnnouncement;
    private String accessibilityNodeId;

    private int lastCursorX;
    private int lastCursorY;

    private Handler messageHandler;
    private MessageQueue.IdleHandler idleHandler;
    private Runnable refreshTask;
    private CPDFWorker.Job editJob;
    private CPDFWorker.Job annotJob;
    private CPDFWorker.Job editJob2;
    private volatile int editState = 0;

    private int pageIndexCache;

    private CPDFReaderAttribute readerAttribute = null;

    private long lastEventTime;

    /**
     * Until the edit config is reached, the highlight paint keeps its default translucent blue. If
     * the reader has no edit manager, builder or config, the method returns early, and the
     * screenshot and display-rect settings are never applied.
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

    void setSelectDrawableRes(int leftResId, int rightResId) {
        if (editSelectionHelper != null) {
            editSelectionHelper.updateSelectDrawableRes(leftResId, rightResId);
        }
    }

    protected boolean editEnabled = false;


    /**
     * Default size, in page units, of a text area created by a tap.
     */
    private int minTextWidth = 200;
    private int minTextHeight = 40;

    private PointF downPoint = null;

    private final int viewWidth;
    private final int viewHeight;
    private final long nativeHandle;

    private boolean haveRefreshHQ;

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
     * Returns null when there is no edit helper.
     */
    public CPDFEditArea getCurrentEditArea() {
        EditPageHelper editPageHelper = getEditPageHelper();
        if(editPageHelper == null) {
            return null;
        }
        return editPageHelper.getCurrentEditArea();
    }

    /**
     * The area is selected first and then given a context menu matching its class. An area of any
     * other type is selected without a menu.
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
     * Creates a minTextWidth by minTextHeight text area at the tapped point, styled from the
     * reader's editor text attributes, then opens it for editing.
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

        // On a page rotated 90 or 270 degrees, the horizontal extent in page coordinates is the
        // displayed height, so the two are swapped for the right-edge clamp.
        int width = (int) pageSize.width();
        if (pdfPage.getRotation() == PageRotateType.PAGE_ROTATE_90.toInt() || pdfPage.getRotation() == PageRotateType.PAGE_ROTATE_270.toInt()) {
            width = (int) pageSize.height();
        }

        RectF rect = new RectF(pointF.x, pointF.y, pointF.x, pointF.y);

        RectF selectRect = pdfPage.convertRectToPage(parentView.isCropMode(), pageSize.width(), pageSize.height(), rect);

        // Only the right edge is clamped. For example, with width 595 and a converted left of 500,
        // left becomes 395 and the area spans 395 to 595.
        if (selectRect.left + minTextWidth > width) {
            selectRect.left = width - minTextWidth;
        }

        // Page coordinates grow upward, so the area hangs below top. Keeping top at least
        // minTextHeight keeps the bottom at or above 0: a top of 20 becomes 40, giving bottom 0.
        if (selectRect.top - minTextHeight < 0) {
            selectRect.top = minTextHeight;
        }
        RectF rectF = new RectF(selectRect.left, selectRect.top, selectRect.left + minTextWidth, selectRect.top - minTextHeight);

        CPDFEditPage editPage = pdfPage.getEditPage(false);
        if(editPage == null || !editPage.isValid()) {
            return;
        }

        CPDFEditorTextAttr config = cpdfReaderView.getReaderAttribute().getAnnotAttribute().getEditorTextAttr();

        CPDFTextAttribute textAttribute = config.getTextAttribute();
        boolean isBold = CPDFTextAttribute.FontNameHelper.isBold(textAttribute.getFontName());
        boolean isItalic = CPDFTextAttribute.FontNameHelper.isItalic(textAttribute.getFontName());

        CPDFEditTextArea editTextArea = editPage.createNewTextArea(rectF,textAttribute.getFontName(),textAttribute.getFontSize(),textAttribute.getColor(),config.getAlpha(),isBold,isItalic,config.getAlignment());

        // The area list is reloaded before the long-press selection so that the new area is
        // already among the loaded areas when it is selected.
        loadEditAreas(false);

        EditPageHelper editPageHelper = getEditPageHelper();
        if(editPageHelper == null ){
            return;
        }
        editPageHelper.onAreaLongPress(this, editTextArea);
        operateEditTextArea(EditTextAreaFuncType.EDIT);
    }

    /**
     * Same placement as the tap variant, but the style comes from the arguments instead of the
     * reader's attributes.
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
     * Creates an unstyled text area holding insertText, sized viewWidth by viewHeight. Returns
     * null on any early exit.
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
        if (selectRect.left + viewWidth > width) {
            selectRect.left = width - viewWidth;
        }

        // The height is taken as an absolute value, so a negative viewHeight still yields a rect
        // whose top lies above its bottom.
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
     * Inserts the image from uri at the point. Returns false if the stream cannot be opened or
     * decoded, or if the area cannot be created.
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
        try {
            bitmap = BitmapFactory.decodeStream(cr.openInputStream(uri));
        } catch (Exception e) {
        }
        if(bitmap == null) {
            return false;
        }
        RectF rect = new RectF(pointF.x, pointF.y, pointF.x, pointF.y);
        RectF selectRect = pdfPage.convertRectToPage(parentView.isCropMode(), pageSize.width(), pageSize.height(),rect);
        // The shorter side starts at 200 and the longer side is scaled by the aspect ratio. A
        // 400x200 bitmap gives 400x200; a 100x300 bitmap gives 200x600.
        int width = 200, height = 200;
        float aspectRatio = bitmap.getWidth() * 1.0f / bitmap.getHeight();
        if(aspectRatio < 1){
            height = (int) (width / aspectRatio);
        }else{
            width = (int) (height * aspectRatio);
        }


        int pageWidth = (int) pageSize.width();
        int pageHeight = (int) pageSize.height();
        // Available width and height are swapped on pages rotated 90 or 270 degrees, matching the
        // text-area clamp.
        if (pdfPage.getRotation() == PageRotateType.PAGE_ROTATE_90.toInt() || pdfPage.getRotation() == PageRotateType.PAGE_ROTATE_270.toInt()) {
            pageWidth = (int) pageSize.height();
            pageHeight = (int) pageSize.width();
        }
        // Too wide: pin the area to the left edge at full page width and rederive the height from
        // the aspect ratio. Too tall: use full page height with top at the page top. The else
        // branch only shifts the area back inside the page.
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
        CPDFEditImageArea createImageArea = editPage.createNewImageArea(rectF, bitmap);
        if (createImageArea != null && createImageArea.isValid()) {
            loadEditAreas(false);
            // The area list is reloaded and a redraw is requested now. The edit refresh is queued
            // to run after the current message.
            invalidate();
            post(refreshEditTask);
        }else {
            return false;
        }
        return true;
    }

    /**
     * Same sizing and placement as the Uri variant, but the dimensions come from the file header.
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
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Bounds-only decoding reads outWidth and outHeight without allocating pixels, which is
        // enough to compute the aspect ratio.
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
                // If the file has no orientation tag, getAttribute returns null and parseInt
                // throws. The catch leaves the area unrotated, and the method still reports
                // success.
                int orientation = Integer.parseInt(exif.getAttribute(exif.TAG_ORIENTATION));

                // rotate the new area according to the EXIF orientation tag
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        createImageArea.rotate(90f);
                        break;
                    case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                        createImageArea.rotate(180f);
                        break;
                    case ExifInterface.ORIENTATION_TRANSPOSE:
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
     * Pastes at the point. Plain clipboard text wins unless the clipboard holds a valid copied
     * edit area; in that case the stored area is pasted with its style.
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

        // Native clipboard handle passed to pasteTextArea below.
        long lPaser = editPageHelper.getClipboardPtr();



        RectF pageSize = parentView.getPageNoZoomSize(getPageNum());
        if (pageSize.isEmpty()) {
            return;
        }

        RectF rect = new RectF(pointF.x, pointF.y, pointF.x, pointF.y);
        RectF selectRect = pdfPage.convertRectToPage(parentView.isCropMode(), pageSize.width(), pageSize.height(), rect);

        // Unlike the add methods, this clamp uses the unrotated page width.
        if (selectRect.left + viewWidth > pageSize.width()) {
            selectRect.left = pageSize.width() - viewWidth;
        }

        if (selectRect.top - Math.abs(viewHeight) < 0) {
            selectRect.top = Math.abs(viewHeight);
        }

        String textContent = CPDFTextUtils.filterEmoji(CPDFTextUtils.getClipData(((View)this).getContext()));

        CPDFEditTextArea textArea ;
        if(!TextUtils.isEmpty(textContent) && !isEditTextAreaInClipboardValid()){
            textArea = pastTextAreaNoStyle(pointF, viewWidth, viewHeight, textContent);
            if(textArea !=null)
                editPageHelper.setCurrentEditArea(textArea);
        }
        else {
            // A copied area is pasted only when the area info type is 1; otherwise nothing is
            // pasted and no refresh is queued.
            if(getAreaInfoType() != 1) {
                return;
            }
            // Flips y from bottom-up page space to top-down before converting back from page
            // coordinates. With height 842 and top 700, the rect sits at y 142.
            RectF clipRect = new RectF(selectRect.left,pageSize.height() - selectRect.top,selectRect.left,pageSize.height() - selectRect.top);

            textArea = editPage.pasteTextArea(lPaser,pdfPage.convertRectFromPage(parentView.isCropMode(), pageSize.width(), pageSize.height(),clipRect));
            if(textArea !=null)
                editPageHelper.setCurrentEditArea(textArea);
        }
        loadEditAreas(false);
        invalidate();
        // Removing any pending refresh first keeps at most one queued refresh after repeated
        // pastes.
        this.removeCallbacks(refreshEditTask);
        this.post(refreshEditTask);

    }

    public enum EditTextAreaFuncType{
        EDIT,
        DELETE,
        COPY,
        COPY_TEXT,
        COPY_WITHOUT_STYLE,
        CUT,
    }

    @Override
    protected void setPageNum(int pageNum) {
        // Accessibility is only told about the page change while the reader's accessibility mode
        // is active.
        super.setPageNum(pageNum);
        CPDFReaderView cpdfReaderView = getReaderView();
        if (cpdfReaderView != null){
            if (cpdfReaderView.isAccessibilityActive() && accessibilityHelper != null) {
                accessibilityHelper.onPageChanged();
            }
        }
    }

    @Override
    void setScaleValue(float scaleValue) {
        // The old scale must be read before super replaces it, because both selection helpers
        // rescale from the old value to the new one.
        float oldScaleValue = getScaleValue();
        super.setScaleValue(scaleValue);
        if (selectionHelper instanceof CPDFPageSelections) {
            ((CPDFPageSelections)selectionHelper).onScaleChanged(oldScaleValue, scaleValue);
        }
        if (editSelectionHelper instanceof CPDFEditPageSelections) {
            ((CPDFEditPageSelections) editSelectionHelper).onScaleChanged(oldScaleValue, scaleValue);
        }
    }
}
