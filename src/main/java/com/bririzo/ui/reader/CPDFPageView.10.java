package com.bririzo.ui.reader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.inputmethod.InputMethodManager;
import com.bririzo.core.annotation.CPDFAnnotation;
import com.bririzo.core.annotation.form.CPDFWidget;
import com.bririzo.core.edit.CPDFEditConfig;
import com.bririzo.core.edit.CPDFEditImageArea;
import com.bririzo.core.edit.CPDFEditPage;
import com.bririzo.ui.edit.CPDFEditPageDragHelper;
import java.util.List;

/**
 * Reader page view that drags and crops image areas, draws the screenshot focus rect and display
 * page rects, and receives edit undo/redo callbacks.
 */
public class CPDFPageView extends PageView implements CPDFEditPage.EditUndoRedoCallback {
    private RectF scratchRect = new RectF();
    private RectF tempRect2 = new RectF();

    /**
     * Screen shot
     */
    protected Paint borderPaint;
    protected Paint fillPaint;
    protected Paint highlightPaint;
    protected Paint handlePaint;

    private Paint displayPageRectBorderPaint;
    private Paint displayPageRectFillPaint;

    private InputMethodManager inputMethodManager;

    private final Paint dashPaint;
    private final Paint focusStrokePaint;
    private Rect focusRect;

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
         * Only exact 0, 90, 180 or 270 match. Any other value, such as -90 or 360, yields
         * PAGE_ROTATE_0.
         */
        public static PageRotateType toEnum(int id) {
            for (PageRotateType type : values()) {
                if (type.id == id) {
                    return type;
                }
            }
            // default rotate 0
            return PAGE_ROTATE_0;
        }

        public int toInt() {
            return id;
        }
    }

    /**
     * Resizes an image area by dragging one corner while its clip rect follows. Both rects use
     * y-up page space, so top is greater than bottom and height is top - bottom. Drag modes other
     * than the four corners leave both rects unchanged.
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
        // Limits are in unzoomed page units. For pages rotated 90 or 270 degrees, width and height
        // are swapped below.
        RectF pageNoZoomSize = parentView.getPageNoZoomSize(parentView.getPageNum());
        int pageWidth = (int) pageNoZoomSize.width();
        int pageHeight = (int) pageNoZoomSize.height();
        if (pdfPage.getRotation() == PageRotateType.PAGE_ROTATE_90.toInt() || pdfPage.getRotation() == PageRotateType.PAGE_ROTATE_270.toInt()){
            pageWidth = (int) pageNoZoomSize.height();
            pageHeight = (int) pageNoZoomSize.width();
        }
        float aspectRatio = getEditPageHelper().getAspectRatio();
        // Only the first matching clamp applies per call: the page's left edge, then its top edge,
        // then a 50-unit minimum clip size.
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
            // Maps the clip delta onto the image by their width ratio. For example, clip width
            // 100, image width 200 and l = 10 give mappingL = 20. tl is the share of the image
            // width lying right of the clip's right edge, and rl shifts the image back by that
            // share of mappingL.
            float mappingL = l / (clipRect.right - clipRect.left) * (rect.right - rect.left);
            float tl = 1 - (clipRect.right - rect.left) / (rect.right - rect.left);
            float rl = - mappingL * tl;
            // tt is the share of the image height lying below the clip's bottom edge, and rt
            // shifts the image back by that share of mappingT.
            float mappingT = t / (clipRect.top - clipRect.bottom) * (rect.top - rect.bottom);
            float tt = (clipRect.bottom - rect.bottom) / (rect.top - rect.bottom);
            float rt = - mappingT * tt;
            // The clip's left edge, moved by the mapped delta, must not pass 0. The counter-shift
            // is recomputed from the clamped value.
            if (clipRect.left + mappingL < 0){
                mappingL = -clipRect.left;
                rl = -mappingL * tl;
            }
            // pageHeight here has width and height swapped for pages rotated 90 or 270 degrees.
            if (clipRect.top + mappingT > pageHeight){
                mappingT = pageHeight - clipRect.top;
                rt = -mappingT * tt;
            }
            // The first set moves the dragged edges. The second adds the same (rl, rt) to all four
            // edges, so it translates the image without resizing it.
            rect.set(rect.left + mappingL, rect.top + mappingT, rect.right + r, rect.bottom + b);
            rect.set(rect.left + rl, rect.top + rt, rect.right + rl, rect.bottom + rt);
            // The clip rect gets only the dragged corner's two deltas. The other two are passed as
            // 0.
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
     * Moves the image and its clip rect by the same deltas, so the crop stays aligned with the
     * image. The clip is kept inside the page, or inside the crop box in crop mode, without
     * changing its size.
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
            // If the move would push the clip past the left edge, the same correction is added to
            // r so the width is kept. For example, with a clip left of 10 and l = r = -15, both l
            // and r become -10.
            if (clipRect.left + l < pageRect.left) {
                // A clip wider than the page is pinned to 0..pageWidth, which changes its width.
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
            // y grows upward. The top must stay at or below pageRect.top, and the bottom at or
            // above pageRect.top - pageHeight. Single-side corrections keep the height.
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
            // With isUpdate true, edit areas are reloaded and refreshEditTask is posted. With
            // false, the view is only redrawn.
            if (isUpdate) {
                loadEditAreas(false);
                invalidate();
                post(refreshEditTask);
            } else {
                invalidate();
            }
        } else {
            RectF cropBox = pdfPage.getCropBounds();
            // The box's bottom and top are swapped here, so cropRect.top holds cropBox.bottom.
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
     * Uses the display frames when present. It falls back to the stored frame and clip rect only
     * when no display frame exists; a missing clip rect then ends the call. TAP_RECT moves the
     * area, and every other mode resizes from a corner.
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
     * Focus is refreshed before drawing. The rect grows by 4 units left and right and 3 up and
     * down, so 100x50 becomes 108x56. A null or empty rect draws nothing.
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
     * PDFEDIT counts every touch mode except EDIT as browsing. VIEW also needs touchBrowseFlag.
     * FORM and any unlisted mode never count.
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
     * True only in ADD_ANNOT touch mode. ANNOT needs a focused type other than UNKNOWN or WIDGET.
     * FORM needs a WIDGET with a known form type. ALL accepts either case.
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

    private void applyScreenShotConfig(CPDFEditConfig editConfig) {
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setAntiAlias(true);
        borderPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        borderPaint.setColor(editConfig.getScreenshotRectColor());
        borderPaint.setStrokeWidth(5);
        borderPaint.setStyle(Paint.Style.FILL);
        borderPaint.setAlpha(Color.alpha(editConfig.getScreenshotRectColor()));

        fillPaint.setColor(editConfig.getScreenshotBorderColor());
        // Alpha is forced to 255 after setColor, so any alpha in the border color is dropped for
        // the fill.
        fillPaint.setAlpha(255);

        handlePaint.setColor(editConfig.getScreenshotBorderColor());
        handlePaint.setStrokeWidth(editConfig.getScreenshotBorderWidth());
        handlePaint.setPathEffect(new DashPathEffect(editConfig.getScreenshotBorderDashArr(), 0));
        highlightPaint.setColor(editConfig.getScreenshotOutsideColor());
        highlightPaint.setStyle(Paint.Style.FILL);
    }

    private void applyDisplayPageRectConfig(CPDFEditConfig editConfig) {
        displayPageRectBorderPaint.setStyle(Paint.Style.STROKE);
        displayPageRectBorderPaint.setAntiAlias(true);
        displayPageRectBorderPaint.setColor(editConfig.getDisplayPageRectBorderColor());
        displayPageRectBorderPaint.setStrokeWidth(editConfig.getDisplayPageRectBorderWidth());
        // setAlpha must run after setColor, because setColor also replaces the alpha.
        displayPageRectBorderPaint.setAlpha(editConfig.getDisplayPageRectBorderAlpha());
        // Without a dash array, the paint keeps whatever path effect it already had.
        if (editConfig.getDisplayPageRectDashArr() != null) {
            displayPageRectBorderPaint.setPathEffect(new DashPathEffect(editConfig.getDisplayPageRectDashArr(), 0));
        }
        displayPageRectFillPaint.setColor(editConfig.getDisplayPageRectFillColor());
        displayPageRectFillPaint.setStyle(Paint.Style.FILL);
        displayPageRectFillPaint.setAlpha(editConfig.getDisplayPageRectFillAlpha());
    }

    private void drawDisplayPageRects(Canvas canvas) {
        if (getReaderView() == null || !((ReaderView) getReaderView()).getShowDisplayPageRect()) {
            return;
        }
        List<RectF> displayRects = ((ReaderView) getReaderView()).getDisplayPageRects(pageNum);
        if (displayRects == null || displayRects.isEmpty()) {
            return;
        }
        // Display rects are in unscaled page units. For example, scale 2 maps (10, 20, 30, 40) to
        // (20, 40, 60, 80). Fill is drawn before the border so the border stays on top.
        float scale = ((ReaderView) getReaderView()).getScale();
        for (RectF rect : displayRects) {
            RectF scaledRect = new RectF(rect.left * scale, rect.top * scale, rect.right * scale, rect.bottom * scale);
            canvas.drawRect(scaledRect, displayPageRectFillPaint);
            canvas.drawRect(scaledRect, displayPageRectBorderPaint);
        }
    }
    /**
     * Leaves at most this page's screenshot rect among the reader's children. Pages are matched by
     * page number, and null children are skipped.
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

}
