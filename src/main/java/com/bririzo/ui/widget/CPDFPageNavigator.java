/*
 * A page scrubber view: a handle bitmap slides along one edge, its offset along that edge maps to
 * a page index, and while the user drags it a preview (thumbnail, page label, both, or a custom
 * renderer) follows the handle. onMeasure fixes the view size and perPageDistance. Handle and
 * preview positions then live in handleRect and thumbnailPosition, which all drawing reads. An
 * attached ReaderView pushes page and scroll changes in through its callback, and on release the
 * chosen page goes back out through setDisplayPageIndex. While isTouchSlideBar is set, reader page
 * and scroll updates, setPageIndex and animateToPage leave the handle alone.
 */
package com.bririzo.ui.widget;

import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bririzo.ui.R;
import com.bririzo.ui.reader.IReaderViewCallback;
import com.bririzo.ui.reader.ReaderView;
import com.bririzo.ui.utils.CPDFBitmapUtils;
import com.bririzo.ui.utils.CPDFScreenUtils;

import java.util.Locale;

/**
 * Placement uses the layout-direction-resolved position, so LEFT and RIGHT swap in right-to-left
 * layouts while TOP and BOTTOM stay. The handle travels along one axis, starting after
 * navigatorMarginStart and stopping before navigatorMarginEnd.
 */
public class CPDFPageNavigator extends View {

    /**
     * Duration in milliseconds of the handle animation used when the reader moves to a page
     * outside continuous mode.
     */
    private static final int DEFAULT_PAGE_ANIMATION_DURATION = 200;

    /**
     * Edge the navigator sits on; TOP and BOTTOM make the handle travel horizontally and use a
     * rotated handle bitmap, LEFT and RIGHT make it travel vertically.
     */
    public enum NavigatorPosition {
        LEFT,
        TOP,
        RIGHT,
        BOTTOM
    }

    /**
     * What follows the handle during a drag: NONE draws nothing, PAGE_LABEL only the formatted
     * label, THUMBNAIL the page bitmap, THUMBNAIL_LABEL the bitmap with the label as a strip along
     * its bottom, CUSTOM whatever the DragPreviewRenderer draws.
     */
    public enum DragPreviewMode {
        NONE,
        PAGE_LABEL,
        THUMBNAIL,
        THUMBNAIL_LABEL,
        CUSTOM
    }

    /**
     * Receives a loaded page bitmap; the result is posted to the UI thread before use and
     * discarded if the drag has ended or moved to another page, so it may be invoked from any
     * thread.
     */
    public interface ThumbnailCallback {
        void onThumbnailReady(@Nullable Bitmap bitmap);
    }

    /**
     * Supplies page thumbnails on request; widthPx and heightPx are the preview size from
     * setThumbnailPreviewSize, and a request is issued once per page while the handle stays on
     * that page.
     */
    public interface ThumbnailLoader {
        void loadThumbnail(int pageIndex, int widthPx, int heightPx, @NonNull ThumbnailCallback callback);
    }

    /**
     * Builds the label text from a zero-based page index and a page count of at least one; a null
     * result is drawn as an empty string.
     */
    public interface PageLabelFormatter {
        String formatPageLabel(int pageIndex, int pageCount);
    }

    /**
     * Drag notifications: onDragBegin on a down event that hits the handle, onDragging on each
     * move that shifts the handle even when the page is unchanged, onDragEnd on release or cancel.
     */
    public interface OnDragListener {
        default void onDragBegin(int pageIndex) {}

        default void onDragging(int pageIndex) {}

        default void onDragEnd(int pageIndex) {}
    }

    /**
     * Custom preview drawing for CUSTOM mode; thumbnails are loaded for it only when
     * needsThumbnail returns true, otherwise the bitmap argument stays null.
     */
    public interface DragPreviewRenderer {
        default boolean needsThumbnail() {
            return false;
        }

        /**
         * previewRect is a fresh copy of the preview bounds, so changing it does not move the
         * navigator's own preview.
         */
        void draw(@NonNull Canvas canvas, @NonNull RectF previewRect, int pageIndex, int pageCount, @Nullable Bitmap thumbnail, @NonNull NavigatorPosition position);
    }

    /**
     * Reader whose page state this view mirrors; set by attachReaderView and cleared by
     * detachReaderView.
     */
    private ReaderView attachedReaderView;
    /**
     * Listener installed on the attached reader; page and scroll-position updates move the handle
     * only when no drag is in progress.
     */
    private final IReaderViewCallback readerViewCallback = new IReaderViewCallback() {
        @Override
        public void onTapMainDocArea() {

        }

        @Override
        public void onMoveToChild(int pageIndex) {
            // A drag owns the handle, so page moves reported mid-drag are ignored.
            if (isTouchSlideBar) {
                return;
            }
            syncPageCountFromReaderView();
            // Single-page mode animates the handle to the new page; continuous mode stores the
            // index and lets the posted sync place the handle from the scroll offset.
            if (attachedReaderView != null && !attachedReaderView.isContinueMode()) {
                animateToPage(pageIndex, DEFAULT_PAGE_ANIMATION_DURATION);
            } else {
                CPDFPageNavigator.this.pageIndex = clampPageIndex(pageIndex);
                // Posted so the sync runs after the current callback has been handled.
                post(() -> syncReaderViewState());
            }
        }

        @Override
        public void onScrolling() {
            // Each scroll step re-reads the page count and maps the scroll offset to a handle
            // position.
            syncPageCountFromReaderView();
            syncReaderViewState();
        }

        @Override
        public void onEndScroll() {

        }

        @Override
        public void onRecordLastJumpPageNum(int pageNum) {

        }
    };

    private Paint bitmapPaint;
    /**
     * Handle bounds in view coordinates; drawing, hit testing, the animator and preview placement
     * all read or write this one rectangle.
     */
    private RectF handleRect = new RectF();
    /**
     * Handle size taken from the drawn (possibly rotated) handle bitmap; the source rect in
     * drawSlideBarHandle uses these, so they must match handleBitmap.
     */
    private int slideBarWidth;
    private int slideBarHeight;
    private Paint linePaint;
    private Paint whitePaint;
    private Paint textBgPaint;
    private TextPaint textPaint;
    private Paint pageLabelStrokePaint;

    /**
     * Latest thumbnail delivered for the dragged page; null until a load completes.
     */
    private Bitmap thumbnailBitmap;
    /**
     * The bitmap actually drawn; for horizontal navigators a rotated copy of sourceHandleBitmap,
     * otherwise the same object.
     */
    private Bitmap handleBitmap;
    private Bitmap sourceHandleBitmap;
    private ThumbnailLoader thumbnailLoader;
    /**
     * Default label, e.g. index 4 of 12 pages gives "5 / 12".
     */
    private PageLabelFormatter pageLabelFormatter = (index, count) -> String.format(Locale.getDefault(), "%d / %d", index + 1, count);
    private OnDragListener onDragListener;
    private DragPreviewMode dragPreviewMode = DragPreviewMode.THUMBNAIL_LABEL;
    private DragPreviewRenderer dragPreviewRenderer;

    private int lineWidth;
    private int lineColor = Color.parseColor("#B4B4B4");
    private int textColor = Color.parseColor("#ffffffff");
    private int textBgColor = Color.parseColor("#60000000");
    /**
     * A zero stroke color turns the label outline off even when a stroke width is set.
     */
    private int pageLabelStrokeColor = 0x00000000;

    /**
     * Preview size for thumbnail modes; zero until setThumbnailPreviewSize is called, which leaves
     * those modes with no preview area.
     */
    private int thumbnailWidth;
    private int thumbnailHeight;
    private int previewCornerRadius;
    private int pageLabelCornerRadius;
    private int pageLabelPaddingHorizontal;
    private int pageLabelPaddingVertical;
    private int pageLabelStrokeWidth;

    /**
     * Bitmap dimensions cached when a thumbnail arrives and used to centre it in the preview.
     */
    private int thumbnailBitmapWidth;
    private int thumbnailBitmapHeight;
    /**
     * Page of the last thumbnail request, -1 when none; it stops repeated loads while the handle
     * moves within one page and is reset at each drag start and end.
     */
    private int lastThumbnailPage = -1;

    /**
     * Preview bounds, recomputed from handleRect by changeThumbnailPosition.
     */
    private RectF thumbnailPosition = new RectF();
    /**
     * True from a down event on the handle until up or cancel; it blocks reader sync,
     * setPageIndex, setScrollFraction and animateToPage.
     */
    private boolean isTouchSlideBar = false;
    /**
     * Raw screen coordinates of the previous touch event, so each move applies only the delta
     * since the last one.
     */
    private float lastX;
    private float lastY;

    private int pageCount;
    private int pageIndex;
    /**
     * Pixels of handle travel per page; the dragged page is round((offset - navigatorMarginStart)
     * / perPageDistance).
     */
    private float perPageDistance;
    /**
     * This view's own size, set in onMeasure and onSizeChanged and used as the extent for handle
     * travel and preview clamping.
     */
    private int parentWidth;
    private int parentHeight;
    private NavigatorPosition navigatorPosition = NavigatorPosition.RIGHT;

    /**
     * Animates the handle offset along its axis; the update listener writes handleRect from the
     * animated value.
     */
    private ValueAnimator mScaleAnimator;
    /**
     * Property names keying the animated float for vertical and horizontal travel.
     */
    private final String animationTranX = "tranX";
    private final String animationTranY = "tranY";

    /**
     * Space between preview and handle, applied only when the preview has a size.
     */
    private int gapBetweenThumbnailAndSlideBar;
    private int textSize;
    /**
     * Space left free at the start and end of the travel axis; a drag never moves the handle into
     * it.
     */
    private int navigatorMarginStart;
    private int navigatorMarginEnd;


    public CPDFPageNavigator(Context context) {
        this(context, null);
    }

    public CPDFPageNavigator(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Reads styled attributes, builds paints, loads the handle bitmap and then places the handle.
     * initPaint must run before initBitmap because in PAGE_LABEL mode the preview size is measured
     * with textPaint.
     */
    public CPDFPageNavigator(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        int handleDrawable = 0;
        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CPDFPageNavigator);
            try {
                int positionValue = typedArray.getInt(
                        R.styleable.CPDFPageNavigator_navigatorPosition,
                        navigatorPosition.ordinal());
                // Out-of-range enum values from XML fall back to RIGHT instead of throwing.
                navigatorPosition = enumValueOrDefault(NavigatorPosition.values(), positionValue, NavigatorPosition.RIGHT);
                handleDrawable = typedArray.getResourceId(R.styleable.CPDFPageNavigator_navigatorHandleDrawable, 0);
                navigatorMarginStart = typedArray.getDimensionPixelSize(
                        R.styleable.CPDFPageNavigator_navigatorMarginStart, 0);
                navigatorMarginEnd = typedArray.getDimensionPixelSize(
                        R.styleable.CPDFPageNavigator_navigatorMarginEnd, 0);
                // An explicit preview mode wins; otherwise the boolean preview attribute picks
                // THUMBNAIL_LABEL or NONE.
                if (typedArray.hasValue(R.styleable.CPDFPageNavigator_navigatorDragPreviewMode)) {
                    int previewModeValue = typedArray.getInt(
                            R.styleable.CPDFPageNavigator_navigatorDragPreviewMode,
                            dragPreviewMode.ordinal());
                    dragPreviewMode = enumValueOrDefault(DragPreviewMode.values(), previewModeValue, DragPreviewMode.THUMBNAIL_LABEL);
                } else {
                    dragPreviewMode = typedArray.getBoolean(
                            R.styleable.CPDFPageNavigator_navigatorThumbnailPreview, true)
                            ? DragPreviewMode.THUMBNAIL_LABEL
                            : DragPreviewMode.NONE;
                }
                textColor = typedArray.getColor(
                        R.styleable.CPDFPageNavigator_navigatorPageLabelTextColor, textColor);
                textBgColor = typedArray.getColor(
                        R.styleable.CPDFPageNavigator_navigatorPageLabelBgColor, textBgColor);
                textSize = typedArray.getDimensionPixelSize(
                        R.styleable.CPDFPageNavigator_navigatorPageLabelTextSize,
                        CPDFScreenUtils.sp2px(getContext(), 12));
                pageLabelCornerRadius = typedArray.getDimensionPixelSize(
                        R.styleable.CPDFPageNavigator_navigatorPageLabelCornerRadius,
                        CPDFScreenUtils.dp2px(getContext(), 12));
                pageLabelPaddingHorizontal = typedArray.getDimensionPixelSize(
                        R.styleable.CPDFPageNavigator_navigatorPageLabelPaddingHorizontal,
                        CPDFScreenUtils.dp2px(getContext(), 12));
                pageLabelPaddingVertical = typedArray.getDimensionPixelSize(
                        R.styleable.CPDFPageNavigator_navigatorPageLabelPaddingVertical,
                        CPDFScreenUtils.dp2px(getContext(), 4));
                pageLabelStrokeColor = typedArray.getColor(
                        R.styleable.CPDFPageNavigator_navigatorPageLabelStrokeColor, pageLabelStrokeColor);
                pageLabelStrokeWidth = typedArray.getDimensionPixelSize(
                        R.styleable.CPDFPageNavigator_navigatorPageLabelStrokeWidth, 0);
            } finally {
                // Recycled in finally so the array is released even if an attribute read throws.
                typedArray.recycle();
            }
        }

        initPaint();

        // Zero means no handle drawable was given, so the bundled one is used.
        if (handleDrawable != 0) {
            sourceHandleBitmap = CPDFBitmapUtils.getBitmapFromDrawable(context, handleDrawable);
        } else {
            sourceHandleBitmap = CPDFBitmapUtils.getBitmapFromDrawable(context, R.drawable.cpdf_ic_page_navigator_handle);
        }
        initBitmap();
        initAnimation();
    }

    /**
     * Maps an ordinal to an enum value, e.g. index 7 for the four NavigatorPosition values returns
     * the default.
     */
    private static <T> T enumValueOrDefault(T[] values, int index, T defaultValue) {
        return index >= 0 && index < values.length ? values[index] : defaultValue;
    }

    @NonNull
    private NavigatorPosition getResolvedNavigatorPosition() {
        if (getLayoutDirection() != LAYOUT_DIRECTION_RTL) {
            return navigatorPosition;
        }
        if (navigatorPosition == NavigatorPosition.LEFT) {
            return NavigatorPosition.RIGHT;
        }
        if (navigatorPosition == NavigatorPosition.RIGHT) {
            return NavigatorPosition.LEFT;
        }
        return navigatorPosition;
    }

    /**
     * Uses the declared position; RTL resolution only swaps LEFT and RIGHT, so the axis is the
     * same either way.
     */
    private boolean isHorizontalNavigator() {
        return navigatorPosition == NavigatorPosition.TOP || navigatorPosition == NavigatorPosition.BOTTOM;
    }

    private void initAnimation() {
        // One animator is reused; animateToPage sets new values on it each time.
        mScaleAnimator = new ValueAnimator();
        mScaleAnimator.setInterpolator(new LinearInterpolator());
        mScaleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(@NonNull ValueAnimator animation) {
                // The animated value is the handle's leading edge on its travel axis; the other
                // axis keeps its earlier placement.
                switch (getResolvedNavigatorPosition()) {
                    case LEFT:
                    case RIGHT:
                        handleRect.top = (float) animation.getAnimatedValue(animationTranY);
                        handleRect.bottom = handleRect.top + slideBarHeight;
                        break;
                    case TOP:
                    case BOTTOM:
                        handleRect.left = (float) animation.getAnimatedValue(animationTranX);
                        handleRect.right = handleRect.left + slideBarWidth;
                        break;
                }
                // The preview tracks the handle on every animation frame.
                changeThumbnailPosition();
                invalidate();
            }
        });
    }

    private void initPaint() {
        bitmapPaint = new Paint();

        linePaint = new Paint();
        linePaint.setAntiAlias(true);
        linePaint.setStyle(Paint.Style.STROKE);
        lineWidth = CPDFScreenUtils.dp2px(getContext(), 1);
        linePaint.setStrokeWidth(lineWidth);
        linePaint.setColor(lineColor);

        whitePaint = new Paint();
        whitePaint.setAntiAlias(true);
        whitePaint.setStyle(Paint.Style.FILL);
        whitePaint.setColor(Color.parseColor("#ffffffff"));

        textBgPaint = new Paint();
        textBgPaint.setAntiAlias(true);
        textBgPaint.setStyle(Paint.Style.FILL);
        textBgPaint.setColor(textBgColor);

        textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(textColor);

        // Non-positive sizes mean no attribute value was read (the constructor without attributes
        // leaves them zero), so defaults apply.
        if (textSize <= 0) {
            textSize = CPDFScreenUtils.sp2px(getContext(), 12);
        }
        textPaint.setTextSize(textSize);

        pageLabelStrokePaint = new Paint();
        pageLabelStrokePaint.setAntiAlias(true);
        pageLabelStrokePaint.setStyle(Paint.Style.STROKE);
        pageLabelStrokePaint.setColor(pageLabelStrokeColor);
        pageLabelStrokePaint.setStrokeWidth(pageLabelStrokeWidth);

        if (pageLabelCornerRadius <= 0) {
            pageLabelCornerRadius = CPDFScreenUtils.dp2px(getContext(), 12);
        }
        previewCornerRadius = CPDFScreenUtils.dp2px(getContext(), 3);

        if (pageLabelPaddingHorizontal <= 0) {
            pageLabelPaddingHorizontal = CPDFScreenUtils.dp2px(getContext(), 12);
        }
        if (pageLabelPaddingVertical <= 0) {
            pageLabelPaddingVertical = CPDFScreenUtils.dp2px(getContext(), 4);
        }

        gapBetweenThumbnailAndSlideBar = CPDFScreenUtils.dp2px(getContext(), 14);
    }

    /**
     * Derives the drawn handle from sourceHandleBitmap, sets the handle size from it and places
     * the handle for the current page. A null or recycled source returns early and leaves the
     * previous handle untouched.
     */
    private void initBitmap() {
        if (sourceHandleBitmap == null || sourceHandleBitmap.isRecycled()) {
            return;
        }
        handleBitmap = sourceHandleBitmap;
        if (isHorizontalNavigator()) {
            // rotate the handle by -90 degrees for horizontal navigators
            Matrix matrix = new Matrix();
            matrix.postRotate(-90);
            // createBitmap with the matrix returns a rotated copy, so its width and height are
            // swapped relative to the source when read below.
            handleBitmap = Bitmap.createBitmap(sourceHandleBitmap, 0, 0,
                    sourceHandleBitmap.getWidth(), sourceHandleBitmap.getHeight(), matrix, true);
        }

        slideBarWidth = handleBitmap.getWidth();
        slideBarHeight = handleBitmap.getHeight();

        // Initial placement at offset zero on the travel axis; on RIGHT and BOTTOM the handle sits
        // past the preview area and gap so the preview fits between the view's edge and the
        // handle.
        switch (getResolvedNavigatorPosition()) {
            case LEFT:
            case TOP:
                handleRect = new RectF(0, 0, slideBarWidth, slideBarHeight);
                break;
            case RIGHT:
                handleRect = new RectF(getPreviewWidth() + getPreviewGap(), 0, getPreviewWidth() + getPreviewGap() + slideBarWidth, slideBarHeight);
                break;
            case BOTTOM:
                handleRect = new RectF(0, getPreviewHeight() + getPreviewGap(), slideBarWidth, getPreviewHeight() + getPreviewGap() + slideBarHeight);
                break;
        }
        // Uses the current measured size, which is zero before the first measure; onMeasure
        // recalculates it later.
        recalculatePerPageDistance(getMeasuredWidth(), getMeasuredHeight());
        updateHandlePositionForCurrentPage();
        changeThumbnailPosition();
        postInvalidate();
    }

    /**
     * Only a positive count that differs from the current one calls setPageCount, so repeated
     * scroll callbacks do not relayout.
     */
    private void syncPageCountFromReaderView() {
        if (attachedReaderView == null) {
            return;
        }
        int newPageCount = attachedReaderView.getPageCount();
        if (newPageCount > 0 && newPageCount != pageCount) {
            setPageCount(newPageCount);
        }
    }

    /**
     * Turns a scroll offset into a fraction of the scrollable range, e.g. offset 150 with content
     * 1300 and viewport 1000 gives 150 / 300 = 0.5; content no larger than the viewport pins the
     * handle at the start.
     */
    private void syncScroll(float offset, float contentSize, float size) {
        float maxOffset = contentSize - size;
        if (maxOffset > 0) {
            setScrollFraction(offset / maxOffset);
        } else {
            setScrollFraction(0);
        }
    }

    /**
     * Places the handle at progress along its travel range and derives the page from it, e.g.
     * progress 0.5 with 11 pages gives page round(0.5 × 10) = 5, and with height 1000, margins 20
     * and 20 and handle height 60 the top is 20 + 0.5 × 900 = 470.
     */
    private void setScrollFraction(float progress) {
        if (isTouchSlideBar) {
            return;
        }
        // A running page animation would overwrite the position on its next frame, so it is
        // stopped first.
        if (mScaleAnimator != null && mScaleAnimator.isRunning()) {
            mScaleAnimator.cancel();
        }
        progress = Math.max(0f, Math.min(1f, progress));
        // With one page the index is left as is, since there is nothing to map.
        if (pageCount > 1) {
            pageIndex = Math.round(progress * (pageCount - 1));
        }
        switch (getResolvedNavigatorPosition()) {
            case LEFT: {
                handleRect.left = 0;
                handleRect.right = slideBarWidth;
                float distance = navigatorMarginStart + progress * (parentHeight - navigatorMarginStart - navigatorMarginEnd - slideBarHeight);
                handleRect.top = distance;
                handleRect.bottom = distance + slideBarHeight;
                break;
            }
            case TOP: {
                handleRect.top = 0;
                handleRect.bottom = slideBarHeight;
                float distance = navigatorMarginStart + progress * (parentWidth - navigatorMarginStart - navigatorMarginEnd - slideBarWidth);
                handleRect.left = distance;
                handleRect.right = distance + slideBarWidth;
                break;
            }
            case RIGHT: {
                // On RIGHT the handle's cross-axis offset sits past the preview width and gap.
                handleRect.left = getPreviewWidth() + getPreviewGap();
                handleRect.right = handleRect.left + slideBarWidth;
                float distance = navigatorMarginStart + progress * (parentHeight - navigatorMarginStart - navigatorMarginEnd - slideBarHeight);
                handleRect.top = distance;
                handleRect.bottom = distance + slideBarHeight;
                break;
            }
            case BOTTOM: {
                handleRect.top = getPreviewHeight() + getPreviewGap();
                handleRect.bottom = handleRect.top + slideBarHeight;
                float distance = navigatorMarginStart + progress * (parentWidth - navigatorMarginStart - navigatorMarginEnd - slideBarWidth);
                handleRect.left = distance;
                handleRect.right = distance + slideBarWidth;
                break;
            }
        }
        changeThumbnailPosition();
        invalidate();
    }

    /**
     * Centres the preview on the handle along the travel axis and clamps it inside the view;
     * across the axis it sits after the handle on LEFT and TOP, before it on RIGHT and BOTTOM.
     * E.g. on RIGHT with handle top 470, handle height 60 and preview height 200 the preview spans
     * 400 to 600.
     */
    private void changeThumbnailPosition() {
        int previewWidth = getPreviewWidth();
        int previewHeight = getPreviewHeight();
        switch (getResolvedNavigatorPosition()) {
            case LEFT: {
                thumbnailPosition.left = slideBarWidth + gapBetweenThumbnailAndSlideBar;
                thumbnailPosition.right = thumbnailPosition.left + previewWidth;
                thumbnailPosition.top = (handleRect.top + handleRect.bottom) / 2 - previewHeight / 2f;
                thumbnailPosition.bottom = (handleRect.top + handleRect.bottom) / 2 + previewHeight / 2f;
                clampThumbnailVertical(previewHeight);
                break;
            }
            case TOP: {
                thumbnailPosition.top = slideBarHeight + gapBetweenThumbnailAndSlideBar;
                thumbnailPosition.bottom = thumbnailPosition.top + previewHeight;
                thumbnailPosition.left = (handleRect.left + handleRect.right) / 2 - previewWidth / 2f;
                thumbnailPosition.right = (handleRect.left + handleRect.right) / 2 + previewWidth / 2f;
                clampThumbnailHorizontal(previewWidth);
                break;
            }
            case RIGHT: {
                thumbnailPosition.left = 0;
                thumbnailPosition.right = previewWidth;
                thumbnailPosition.top = (handleRect.top + handleRect.bottom) / 2 - previewHeight / 2f;
                thumbnailPosition.bottom = (handleRect.top + handleRect.bottom) / 2 + previewHeight / 2f;
                clampThumbnailVertical(previewHeight);
                break;
            }
            case BOTTOM: {
                thumbnailPosition.top = 0;
                thumbnailPosition.bottom = previewHeight;
                thumbnailPosition.left = (handleRect.left + handleRect.right) / 2 - previewWidth / 2f;
                thumbnailPosition.right = (handleRect.left + handleRect.right) / 2 + previewWidth / 2f;
                clampThumbnailHorizontal(previewWidth);
                break;
            }
        }
    }

    /**
     * Shifts the preview back inside the view's height without resizing it; if the preview is
     * taller than the view, the bottom check runs last and aligns it to the bottom.
     */
    private void clampThumbnailVertical(int previewHeight) {
        if (thumbnailPosition.top < 0) {
            thumbnailPosition.top = 0;
            thumbnailPosition.bottom = previewHeight;
        }
        if (thumbnailPosition.bottom > parentHeight) {
            thumbnailPosition.top = parentHeight - previewHeight;
            thumbnailPosition.bottom = parentHeight;
        }
    }

    /**
     * Horizontal counterpart of clampThumbnailVertical: shifts without resizing, and the
     * right-edge check wins when the preview is wider than the view.
     */
    private void clampThumbnailHorizontal(int previewWidth) {
        if (thumbnailPosition.left < 0) {
            thumbnailPosition.left = 0;
            thumbnailPosition.right = previewWidth;
        }
        if (thumbnailPosition.right > parentWidth) {
            thumbnailPosition.left = parentWidth - previewWidth;
            thumbnailPosition.right = parentWidth;
        }
    }

    /**
     * Stores a delivered thumbnail and resets the handle's cross-axis bounds from the current
     * preview size before redrawing. A null bitmap keeps the old cached dimensions but draws
     * nothing.
     */
    private void setThumbnailBitmap(@Nullable Bitmap thumbnailBitmap) {
        this.thumbnailBitmap = thumbnailBitmap;
        if (thumbnailBitmap != null && !thumbnailBitmap.isRecycled()) {
            thumbnailBitmapWidth = thumbnailBitmap.getWidth();
            thumbnailBitmapHeight = thumbnailBitmap.getHeight();
        }
        switch (getResolvedNavigatorPosition()) {
            case LEFT:
                handleRect.left = 0;
                handleRect.right = slideBarWidth;
                break;
            case TOP:
                handleRect.top = 0;
                handleRect.bottom = slideBarHeight;
                break;
            case RIGHT:
                handleRect.left = getPreviewWidth() + getPreviewGap();
                handleRect.right = getPreviewWidth() + getPreviewGap() + slideBarWidth;
                break;
            case BOTTOM:
                handleRect.top = getPreviewHeight() + getPreviewGap();
                handleRect.bottom = getPreviewHeight() + getPreviewGap() + slideBarHeight;
                break;
        }
        changeThumbnailPosition();
        invalidate();
    }

    /**
     * Drops the reference only; the bitmap itself is not recycled here.
     */
    private void clearThumbnailBitmap() {
        thumbnailBitmap = null;
        thumbnailBitmapWidth = 0;
        thumbnailBitmapHeight = 0;
    }

    /**
     * Moves the handle by the touch delta along its axis only, clamped to the margins, and reports
     * the page under it. E.g. with perPageDistance 90 and start margin 20, a top of 290 gives
     * round(270 / 90) = 3. Math.max keeps the range valid when the view is shorter than margins
     * plus handle.
     */
    private void offsetHandleBy(float dx, float dy) {
        if (isHorizontalNavigator()) {
            float minOffset = navigatorMarginStart;
            float maxOffset = Math.max(navigatorMarginStart, parentWidth - navigatorMarginEnd - slideBarWidth);
            float left = clamp(handleRect.left + dx, minOffset, maxOffset);
            // Pinned at an end, the handle does not move and no onDragging call is made.
            if (left != handleRect.left) {
                handleRect.left = left;
                handleRect.right = left + slideBarWidth;
                // With one page perPageDistance is zero, so the page is 0 instead of a division by
                // zero.
                onDragPageChanged(perPageDistance > 0
                        ? Math.round((left - navigatorMarginStart) / perPageDistance)
                        : 0);
            }
        } else {
            float minOffset = navigatorMarginStart;
            float maxOffset = Math.max(navigatorMarginStart, parentHeight - navigatorMarginEnd - slideBarHeight);
            float top = clamp(handleRect.top + dy, minOffset, maxOffset);
            if (top != handleRect.top) {
                handleRect.top = top;
                handleRect.bottom = top + slideBarHeight;
                onDragPageChanged(perPageDistance > 0
                        ? Math.round((top - navigatorMarginStart) / perPageDistance)
                        : 0);
            }
        }
        changeThumbnailPosition();
    }

    /**
     * Notifies onDragging for every handle move, but requests a thumbnail only when the page
     * actually changes.
     */
    private void onDragPageChanged(int pageIndex) {
        int newPageIndex = clampPageIndex(pageIndex);
        if (onDragListener != null) {
            onDragListener.onDragging(newPageIndex);
        }
        if (this.pageIndex == newPageIndex) {
            return;
        }
        this.pageIndex = newPageIndex;
        requestThumbnail(this.pageIndex);
    }

    /**
     * Skips modes that show no bitmap, a missing loader, and repeats for the same page. The
     * loader's result is posted to the UI thread and applied only if the drag is still on that
     * page, so a slow load for a page already left is dropped.
     */
    private void requestThumbnail(final int targetPage) {
        if (!shouldLoadThumbnail() || thumbnailLoader == null) {
            return;
        }
        if (lastThumbnailPage == targetPage) {
            return;
        }
        lastThumbnailPage = targetPage;
        thumbnailLoader.loadThumbnail(targetPage, thumbnailWidth, thumbnailHeight, bitmap -> {
            post(() -> {
                if (isTouchSlideBar && targetPage == CPDFPageNavigator.this.pageIndex) {
                    setThumbnailBitmap(bitmap);
                }
            });
        });
    }

    /**
     * Hit test with extra slop around the handle: 12dp horizontally and 8dp vertically, widened to
     * 20dp along the travel axis, and clipped to the view bounds.
     */
    private boolean isTouchOnHandle(float x, float y) {
        float horizontalHitSlop = CPDFScreenUtils.dp2px(getContext(), 12);
        float verticalHitSlop = CPDFScreenUtils.dp2px(getContext(), 8);
        if (isHorizontalNavigator()) {
            horizontalHitSlop = CPDFScreenUtils.dp2px(getContext(), 20);
        } else {
            verticalHitSlop = CPDFScreenUtils.dp2px(getContext(), 20);
        }

        float left = Math.max(0, handleRect.left - horizontalHitSlop);
        float top = Math.max(0, handleRect.top - verticalHitSlop);
        float right = Math.min(getWidth(), handleRect.right + horizontalHitSlop);
        float bottom = Math.min(getHeight(), handleRect.bottom + verticalHitSlop);
        return x >= left && x <= right && y >= top && y <= bottom;
    }

    /**
     * Travel per page is the usable length minus the handle, split over pageCount - 1 gaps. E.g.
     * height 1000, margins 20 and 20, handle 60 and 11 pages give (960 - 60) / 10 = 90. One page,
     * or a handle longer than the usable length, gives 0.
     */
    private void recalculatePerPageDistance(int measuredWidth, int measuredHeight) {
        boolean horizontal = isHorizontalNavigator();
        if (pageCount > 1) {
            if (horizontal) {
                float availableLength = Math.max(0, measuredWidth - navigatorMarginStart - navigatorMarginEnd);
                perPageDistance = Math.max(0, (availableLength - slideBarWidth) / (pageCount - 1));
            } else {
                float availableLength = Math.max(0, measuredHeight - navigatorMarginStart - navigatorMarginEnd);
                perPageDistance = Math.max(0, (availableLength - slideBarHeight) / (pageCount - 1));
            }
        } else {
            perPageDistance = 0;
        }
    }

    /**
     * Asks for layout, then syncs from a posted task; that task does nothing if the view or its
     * window is no longer visible by then.
     */
    private void refreshReaderStateAfterLayout() {
        requestLayout();
        post(() -> {
            if (getVisibility() != VISIBLE || getWindowVisibility() != VISIBLE) {
                return;
            }
            syncReaderViewState();
            invalidate();
        });
    }

    /**
     * Draws the whole handle bitmap into handleRect, so moving the rect moves the handle without
     * rescaling it.
     */
    private void drawSlideBarHandle(@NonNull Canvas canvas) {
        if (handleBitmap == null) {
            return;
        }
        canvas.drawBitmap(handleBitmap,
                new Rect(0, 0, slideBarWidth, slideBarHeight),
                handleRect, bitmapPaint);
    }

    /**
     * Preview background, drawn before the bitmap so transparent thumbnail pixels show white.
     */
    private void drawThumbnailBackground(@NonNull Canvas canvas) {
        canvas.drawRoundRect(thumbnailPosition,
                previewCornerRadius, previewCornerRadius, whitePaint);
    }

    /**
     * Centres the bitmap at its own size: a 100 px wide bitmap in a 120 px preview gets 10 px on
     * each side.
     */
    private void drawThumbnailBitmap(@NonNull Canvas canvas) {
        if (thumbnailBitmap == null || thumbnailBitmap.isRecycled()) {
            return;
        }
        int marginLeft = (int) ((thumbnailPosition.width() - thumbnailBitmapWidth) / 2f);
        int marginTop = (int) ((thumbnailPosition.height() - thumbnailBitmapHeight) / 2f);

        canvas.drawBitmap(thumbnailBitmap,
                new Rect(0, 0, thumbnailBitmapWidth, thumbnailBitmapHeight),
                new RectF(thumbnailPosition.left + marginLeft,
                        thumbnailPosition.top + marginTop,
                        thumbnailPosition.right - marginLeft,
                        thumbnailPosition.bottom - marginTop),
                bitmapPaint);
    }

    /**
     * Insets the stroke by half its width so the whole line lies inside the preview bounds instead
     * of straddling their edge.
     */
    private void drawThumbnailBorder(@NonNull Canvas canvas) {
        float cL = lineWidth / 2f;
        canvas.drawRoundRect(
                new RectF(thumbnailPosition.left + cL,
                        thumbnailPosition.top + cL,
                        thumbnailPosition.right - cL,
                        thumbnailPosition.bottom - cL),
                previewCornerRadius, previewCornerRadius, linePaint);
    }

    /**
     * Empty rects are skipped. THUMBNAIL_LABEL gets a strip clipped to the preview's rounded
     * corners; the other modes get a rounded pill, inset by half the stroke width so the outline
     * stays inside labelRect.
     */
    private void drawPageLabel(@NonNull Canvas canvas, @NonNull RectF labelRect) {
        if (labelRect.width() <= 0 || labelRect.height() <= 0) {
            return;
        }
        if (dragPreviewMode == DragPreviewMode.THUMBNAIL_LABEL) {
            drawThumbnailLabelOverlay(canvas, labelRect);
            return;
        }

        float inset = pageLabelStrokeWidth > 0 ? pageLabelStrokeWidth / 2f : 0f;
        canvas.drawRoundRect(new RectF(labelRect.left + inset,
                        labelRect.top + inset,
                        labelRect.right - inset,
                        labelRect.bottom - inset),
                pageLabelCornerRadius, pageLabelCornerRadius, textBgPaint);

        if (pageLabelStrokeWidth > 0 && pageLabelStrokeColor != 0) {
            canvas.drawRoundRect(new RectF(labelRect.left + inset,
                            labelRect.top + inset,
                            labelRect.right - inset,
                            labelRect.bottom - inset),
                    pageLabelCornerRadius, pageLabelCornerRadius, pageLabelStrokePaint);
        }

        String text = getPageLabelText();
        // Baseline for vertical centring: the font top is negative, so (height - bottom - top) / 2
        // puts the text's middle at the rect's middle.
        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        float textWidth = textPaint.measureText(text);
        canvas.drawText(text,
                labelRect.left + (labelRect.width() - textWidth) / 2f,
                labelRect.top + (labelRect.height() - fontMetrics.bottom - fontMetrics.top) / 2f,
                textPaint);
    }

    /**
     * Clips to the preview's rounded shape so the square label strip follows its bottom corners;
     * save and restore keep the clip from affecting later drawing. The stroke here is one line
     * along the strip's top edge.
     */
    private void drawThumbnailLabelOverlay(@NonNull Canvas canvas, @NonNull RectF labelRect) {
        Path clipPath = new Path();
        clipPath.addRoundRect(thumbnailPosition, previewCornerRadius, previewCornerRadius, Path.Direction.CW);

        canvas.save();
        canvas.clipPath(clipPath);
        canvas.drawRect(labelRect, textBgPaint);
        if (pageLabelStrokeWidth > 0 && pageLabelStrokeColor != 0) {
            float inset = pageLabelStrokeWidth / 2f;
            canvas.drawLine(labelRect.left, labelRect.top + inset, labelRect.right, labelRect.top + inset, pageLabelStrokePaint);
        }

        String text = getPageLabelText();
        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        float textWidth = textPaint.measureText(text);
        canvas.drawText(text,
                labelRect.left + (labelRect.width() - textWidth) / 2f,
                labelRect.top + (labelRect.height() - fontMetrics.bottom - fontMetrics.top) / 2f,
                textPaint);
        canvas.restore();
    }

    /**
     * Keeps an index within 0 to pageCount - 1; a count of zero or less maps everything to 0.
     */
    private int clampPageIndex(int target) {
        if (pageCount <= 0) {
            return 0;
        }
        return Math.max(0, Math.min(target, pageCount - 1));
    }

    private float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(value, max));
    }

    /**
     * Puts the handle at the resting offset for pageIndex, e.g. page 3 with perPageDistance 90 and
     * start margin 20 gives 290, and resets its cross-axis bounds for the resolved position.
     */
    private void updateHandlePositionForCurrentPage() {
        float distance = navigatorMarginStart + pageIndex * perPageDistance;
        switch (getResolvedNavigatorPosition()) {
            case LEFT:
                handleRect.left = 0;
                handleRect.right = slideBarWidth;
                handleRect.top = distance;
                handleRect.bottom = distance + slideBarHeight;
                break;
            case TOP:
                handleRect.top = 0;
                handleRect.bottom = slideBarHeight;
                handleRect.left = distance;
                handleRect.right = distance + slideBarWidth;
                break;
            case RIGHT:
                handleRect.left = getPreviewWidth() + getPreviewGap();
                handleRect.right = handleRect.left + slideBarWidth;
                handleRect.top = distance;
                handleRect.bottom = distance + slideBarHeight;
                break;
            case BOTTOM:
                handleRect.left = distance;
                handleRect.right = distance + slideBarWidth;
                handleRect.top = getPreviewHeight() + getPreviewGap();
                handleRect.bottom = handleRect.top + slideBarHeight;
                break;
        }
    }

    /**
     * CUSTOM draws nothing without a renderer.
     */
    private boolean shouldDrawPreview() {
        if (dragPreviewMode == DragPreviewMode.NONE) {
            return false;
        }
        return dragPreviewMode != DragPreviewMode.CUSTOM || dragPreviewRenderer != null;
    }

    /**
     * Only modes that show a page bitmap trigger loader calls.
     */
    private boolean shouldLoadThumbnail() {
        switch (dragPreviewMode) {
            case THUMBNAIL:
            case THUMBNAIL_LABEL:
                return true;
            case CUSTOM:
                return dragPreviewRenderer != null && dragPreviewRenderer.needsThumbnail();
            case NONE:
            case PAGE_LABEL:
            default:
                return false;
        }
    }

    /**
     * Preview width for layout: the widest label text in PAGE_LABEL mode, the thumbnail width for
     * the thumbnail and custom modes, 0 for NONE. It feeds onMeasure, handle placement and the
     * preview rect.
     */
    private int getPreviewWidth() {
        switch (dragPreviewMode) {
            case NONE:
                return 0;
            case PAGE_LABEL:
                return getPageLabelWidth();
            case THUMBNAIL:
            case THUMBNAIL_LABEL:
                return Math.max(0, thumbnailWidth);
            case CUSTOM:
                return Math.max(0, thumbnailWidth);
            default:
                return Math.max(0, thumbnailWidth);
        }
    }

    private int getPreviewHeight() {
        switch (dragPreviewMode) {
            case NONE:
                return 0;
            case PAGE_LABEL:
                return getPageLabelHeight();
            case THUMBNAIL:
            case THUMBNAIL_LABEL:
                return Math.max(0, thumbnailHeight);
            case CUSTOM:
                return Math.max(0, thumbnailHeight);
            default:
                return Math.max(0, thumbnailHeight);
        }
    }

    /**
     * The gap exists only when there is a preview, so in NONE the handle sits against the edge.
     */
    private int getPreviewGap() {
        return getPreviewWidth() > 0 || getPreviewHeight() > 0 ? gapBetweenThumbnailAndSlideBar : 0;
    }

    /**
     * Sized from the last page's label plus both paddings, rounded up, so the pill keeps one width
     * while the page changes during a drag.
     */
    private int getPageLabelWidth() {
        return Math.max(1, (int) Math.ceil(textPaint.measureText(getMaxPageLabelText()) + pageLabelPaddingHorizontal * 2f));
    }

    /**
     * Font height from top to bottom plus both vertical paddings, rounded up and at least 1.
     */
    private int getPageLabelHeight() {
        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        return Math.max(1, (int) Math.ceil(fontMetrics.bottom - fontMetrics.top + pageLabelPaddingVertical * 2f));
    }

    @NonNull
    private String getPageLabelText() {
        // The count passed is at least 1, so formatters never see zero pages.
        int safePageCount = Math.max(1, pageCount);
        String text = pageLabelFormatter.formatPageLabel(clampPageIndex(pageIndex), safePageCount);
        return text != null ? text : "";
    }

    @NonNull
    private String getMaxPageLabelText() {
        int safePageCount = Math.max(1, pageCount);
        String text = pageLabelFormatter.formatPageLabel(safePageCount - 1, safePageCount);
        return text != null ? text : "";
    }

    /**
     * Bottom strip of the thumbnail one label-height tall; if the label is taller than the
     * thumbnail, the strip fills the whole thumbnail.
     */
    @NonNull
    private RectF createPageLabelOverlayRect() {
        float labelHeight = getPageLabelHeight();
        return new RectF(thumbnailPosition.left,
                Math.max(thumbnailPosition.top, thumbnailPosition.bottom - labelHeight),
                thumbnailPosition.right,
                thumbnailPosition.bottom);
    }

    /**
     * Ends a drag: on release (animateToTarget) the reader is told to show the chosen page, on
     * cancel it is not. Resetting lastThumbnailPage lets the next drag load a thumbnail even for
     * the same page.
     */
    private void finishDrag(boolean animateToTarget) {
        if (isTouchSlideBar) {
            if (animateToTarget && attachedReaderView != null) {
                attachedReaderView.setDisplayPageIndex(pageIndex);
            }
            if (onDragListener != null) {
                onDragListener.onDragEnd(pageIndex);
            }
            isTouchSlideBar = false;
            lastThumbnailPage = -1;
            invalidate();
        }
        // Touch anchors are cleared whether or not a drag was active.
        lastX = 0;
        lastY = 0;
    }

    /**
     * Sizes below 1 are raised to 1. Thumbnail modes have no preview area until this is called.
     */
    public void setThumbnailPreviewSize(int widthPx, int heightPx) {
        this.thumbnailWidth = Math.max(1, widthPx);
        this.thumbnailHeight = Math.max(1, heightPx);
        updateHandlePositionForCurrentPage();
        requestLayout();
        invalidate();
    }

    /**
     * Replaces the handle image; a null bitmap leaves the current handle as is because initBitmap
     * returns early.
     */
    public void setHandleBitmap(Bitmap bitmap) {
        this.sourceHandleBitmap = bitmap;
        initBitmap();
        requestLayout();
    }

    public void setHandleDrawable(int drawableId) {
        this.sourceHandleBitmap = CPDFBitmapUtils.getBitmapFromDrawable(getContext(), drawableId);
        initBitmap();
        requestLayout();
    }

    /**
     * Detaches any previous reader first so this view listens to one reader at a time, then posts
     * the first sync to run on a later pass.
     */
    public void attachReaderView(@Nullable ReaderView readerView) {
        detachReaderView();
        if (readerView == null) {
            return;
        }
        attachedReaderView = readerView;
        syncPageCountFromReaderView();
        readerView.setReaderViewCallback(readerViewCallback);
        requestLayout();
        post(this::syncReaderViewState);
    }

    public void detachReaderView() {
        if (attachedReaderView != null) {
            attachedReaderView.removeReaderViewCallback(readerViewCallback);
        }
        attachedReaderView = null;
    }

    public void setThumbnailLoader(@Nullable ThumbnailLoader loader) {
        this.thumbnailLoader = loader;
    }

    /**
     * A null mode falls back to THUMBNAIL_LABEL. Switching to a mode without bitmaps drops the
     * cached thumbnail, and layout, handle and preview are all redone since the preview size may
     * change.
     */
    public void setDragPreviewMode(@Nullable DragPreviewMode mode) {
        this.dragPreviewMode = mode != null ? mode : DragPreviewMode.THUMBNAIL_LABEL;
        if (!shouldLoadThumbnail()) {
            clearThumbnailBitmap();
        }
        requestLayout();
        updateHandlePositionForCurrentPage();
        changeThumbnailPosition();
        invalidate();
    }

    @NonNull
    public DragPreviewMode getDragPreviewMode() {
        return dragPreviewMode;
    }

    /**
     * Boolean shortcut: true maps to THUMBNAIL_LABEL, false to NONE.
     */
    public void setThumbnailPreviewEnabled(boolean enabled) {
        setDragPreviewMode(enabled ? DragPreviewMode.THUMBNAIL_LABEL : DragPreviewMode.NONE);
    }

    /**
     * True for any mode other than NONE, including PAGE_LABEL and CUSTOM.
     */
    public boolean isThumbnailPreviewEnabled() {
        return dragPreviewMode != DragPreviewMode.NONE;
    }

    /**
     * The renderer's needsThumbnail decides whether CUSTOM mode loads thumbnails, so the cached
     * bitmap is dropped when loading no longer applies.
     */
    public void setDragPreviewRenderer(@Nullable DragPreviewRenderer renderer) {
        this.dragPreviewRenderer = renderer;
        if (!shouldLoadThumbnail()) {
            clearThumbnailBitmap();
        }
        requestLayout();
        changeThumbnailPosition();
        invalidate();
    }

    /**
     * A null formatter restores the default. Layout is redone because the PAGE_LABEL width depends
     * on the label text.
     */
    public void setPageLabelFormatter(@Nullable PageLabelFormatter formatter) {
        this.pageLabelFormatter = formatter != null ? formatter : (index, count) -> String.format(Locale.getDefault(), "%d / %d", index + 1, count);
        requestLayout();
        changeThumbnailPosition();
        invalidate();
    }

    public void setPageLabelTextColor(@ColorInt int color) {
        setTextColor(color);
    }

    public void setPageLabelBackgroundColor(@ColorInt int color) {
        setTextBgColor(color);
    }

    /**
     * Converts sp to pixels and relayouts, since label width and height follow the text size.
     */
    public void setPageLabelTextSizeSp(float textSizeSp) {
        this.textSize = CPDFScreenUtils.sp2px(getContext(), textSizeSp);
        textPaint.setTextSize(this.textSize);
        requestLayout();
        changeThumbnailPosition();
        invalidate();
    }

    /**
     * Corner radius affects drawing only, so no relayout is requested.
     */
    public void setPageLabelCornerRadius(int radiusPx) {
        this.pageLabelCornerRadius = Math.max(0, radiusPx);
        invalidate();
    }

    /**
     * Negative paddings become 0; the label size, and with it the layout, changes.
     */
    public void setPageLabelPadding(int horizontalPx, int verticalPx) {
        this.pageLabelPaddingHorizontal = Math.max(0, horizontalPx);
        this.pageLabelPaddingVertical = Math.max(0, verticalPx);
        requestLayout();
        changeThumbnailPosition();
        invalidate();
    }

    /**
     * A width of 0 or a zero color turns the outline off.
     */
    public void setPageLabelStroke(@ColorInt int color, int strokeWidthPx) {
        this.pageLabelStrokeColor = color;
        this.pageLabelStrokeWidth = Math.max(0, strokeWidthPx);
        if (pageLabelStrokePaint != null) {
            pageLabelStrokePaint.setColor(pageLabelStrokeColor);
            pageLabelStrokePaint.setStrokeWidth(pageLabelStrokeWidth);
        }
        invalidate();
    }

    public void setOnDragListener(@Nullable OnDragListener listener) {
        this.onDragListener = listener;
    }

    @NonNull
    public NavigatorPosition getNavigatorPosition() {
        return navigatorPosition;
    }

    /**
     * Counts below 1 become 1. The current index is clamped into range before perPageDistance and
     * the handle position are recomputed.
     */
    public void setPageCount(int pageCount) {
        this.pageCount = Math.max(1, pageCount);
        this.pageIndex = clampPageIndex(this.pageIndex);
        recalculatePerPageDistance(getMeasuredWidth(), getMeasuredHeight());
        requestLayout();
        updateHandlePositionForCurrentPage();
        changeThumbnailPosition();
        invalidate();
    }

    /**
     * During a drag only the redraw happens, so page updates cannot pull the handle from under the
     * finger.
     */
    public void setPageIndex(int pageIndex) {
        if (!isTouchSlideBar) {
            this.pageIndex = clampPageIndex(pageIndex);
            updateHandlePositionForCurrentPage();
            changeThumbnailPosition();
        }
        invalidate();
    }

    /**
     * Animates the handle from its current offset to the resting offset for pageIndex. A running
     * animation is cancelled first; during a drag the method stops there and pageIndex is
     * unchanged.
     */
    public void animateToPage(int pageIndex, int duration) {
        if (mScaleAnimator == null) {
            initAnimation();
        }
        if (mScaleAnimator.isRunning()) {
            mScaleAnimator.cancel();
        }
        if (isTouchSlideBar) {
            return;
        }

        this.pageIndex = clampPageIndex(pageIndex);
        // Same offset formula as updateHandlePositionForCurrentPage, so the animation ends where a
        // direct jump would place the handle.
        float target = navigatorMarginStart + this.pageIndex * perPageDistance;
        switch (getResolvedNavigatorPosition()) {
            case LEFT:
            case RIGHT: {
                PropertyValuesHolder holder = PropertyValuesHolder.ofFloat(animationTranY,
                        handleRect.top, target);
                mScaleAnimator.setValues(holder);
                break;
            }
            case TOP:
            case BOTTOM: {
                PropertyValuesHolder holder = PropertyValuesHolder.ofFloat(animationTranX,
                        handleRect.left, target);
                mScaleAnimator.setValues(holder);
                break;
            }
        }
        mScaleAnimator.setDuration(duration);
        mScaleAnimator.start();
    }

    /**
     * Pulls state from the attached reader: single-page mode uses its page number directly,
     * continuous mode maps the scroll offset along the reader's scroll axis. Nothing happens
     * without a reader or during a drag.
     */
    public void syncReaderViewState() {
        if (attachedReaderView == null || isTouchSlideBar) {
            return;
        }
        syncPageCountFromReaderView();
        if (!attachedReaderView.isContinueMode()) {
            setPageIndex(attachedReaderView.getPageNum());
            return;
        }
        if (attachedReaderView.isVerticalMode()) {
            syncScroll(attachedReaderView.getOffsetVertical(), attachedReaderView.getContentHeight(), attachedReaderView.getHeight());
        } else {
            syncScroll(attachedReaderView.getOffsetHorizontal(), attachedReaderView.getContentWidth(), attachedReaderView.getWidth());
        }
    }

    /**
     * The line color is used only for the thumbnail border.
     */
    public void setLineColor(@ColorInt int lineColor) {
        this.lineColor = lineColor;
        if (linePaint != null) {
            linePaint.setColor(this.lineColor);
            invalidate();
        }
    }

    public void setTextColor(@ColorInt int textColor) {
        this.textColor = textColor;
        if (textPaint != null) {
            textPaint.setColor(this.textColor);
            invalidate();
        }
    }

    public void setTextBgColor(@ColorInt int textBgColor) {
        this.textBgColor = textBgColor;
        if (textBgPaint != null) {
            textBgPaint.setColor(this.textBgColor);
            invalidate();
        }
    }

    /**
     * Handles drags on the handle: a down on the handle starts a drag and claims the gesture,
     * moves shift the handle by the raw delta, and up or cancel ends the drag.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                //if the touch point is not on the handle, hand over the event to the parent for processing
                isTouchSlideBar = isTouchOnHandle(event.getX(), event.getY());
                if (!isTouchSlideBar) {
                    break;
                }
                lastX = event.getRawX();
                lastY = event.getRawY();
                // Resetting the page and bitmap forces a fresh load for the current page, so no
                // thumbnail from an earlier drag shows at the start.
                lastThumbnailPage = -1;
                clearThumbnailBitmap();
                requestThumbnail(pageIndex);
                if (onDragListener != null) {
                    onDragListener.onDragBegin(pageIndex);
                }
                // Returning true keeps the rest of this gesture's events coming to this view.
                return true;
            }
            case MotionEvent.ACTION_MOVE: {
                if (!isTouchSlideBar) {
                    break;
                }
                // Both deltas are passed; offsetHandleBy uses only the one on the travel axis.
                float dx = event.getRawX() - lastX;
                float dy = event.getRawY() - lastY;
                lastX = event.getRawX();
                lastY = event.getRawY();
                offsetHandleBy(dx, dy);
                invalidate();
                return true;
            }
            // Up and cancel end any drag and then still go to the superclass.
            case MotionEvent.ACTION_UP:
                finishDrag(true);
                break;
            case MotionEvent.ACTION_CANCEL:
                finishDrag(false);
                break;
            default:
                break;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Size follows the axis: a vertical navigator asks for handle + gap + preview in width and
     * handle + margins in height, a horizontal one the reverse. resolveSize lets the parent's spec
     * override this, and perPageDistance is recomputed from the result.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int previewWidth = getPreviewWidth();
        final int previewHeight = getPreviewHeight();
        final int previewGap = getPreviewGap();
        int specWidth = isHorizontalNavigator()
                ? slideBarWidth + navigatorMarginStart + navigatorMarginEnd
                : slideBarWidth + previewWidth + previewGap;
        int specHeight = isHorizontalNavigator()
                ? slideBarHeight + previewHeight + previewGap
                : slideBarHeight + navigatorMarginStart + navigatorMarginEnd;
        parentWidth = resolveSize(specWidth, widthMeasureSpec);
        parentHeight = resolveSize(specHeight, heightMeasureSpec);
        recalculatePerPageDistance(parentWidth, parentHeight);
        setMeasuredDimension(parentWidth, parentHeight);
    }

    /**
     * Stores the new size and re-places the handle: from the reader when one is attached,
     * otherwise from the stored page index.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        parentWidth = w;
        parentHeight = h;
        if (perPageDistance >= 0) {
            if (attachedReaderView != null) {
                syncReaderViewState();
            } else {
                setPageIndex(pageIndex);
            }
        }
    }

    /**
     * A layout direction change can swap LEFT and RIGHT, so layout, handle and preview are redone
     * unless a drag is active.
     */
    @Override
    public void onRtlPropertiesChanged(int layoutDirection) {
        super.onRtlPropertiesChanged(layoutDirection);
        if (isTouchSlideBar) {
            return;
        }
        requestLayout();
        updateHandlePositionForCurrentPage();
        changeThumbnailPosition();
        invalidate();
    }

    /**
     * Becoming visible again triggers a relayout and a fresh sync with the reader.
     */
    @Override
    protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (visibility == VISIBLE) {
            refreshReaderStateAfterLayout();
        }
    }

    /**
     * Same refresh when the window becomes visible.
     */
    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (visibility == VISIBLE) {
            refreshReaderStateAfterLayout();
        }
    }

    /**
     * The handle is drawn on every frame; the preview only while dragging and only in a mode with
     * something to show.
     */
    @Override
    public void draw(@NonNull Canvas canvas) {
        super.draw(canvas);
        drawSlideBarHandle(canvas);
        if (!isTouchSlideBar || !shouldDrawPreview()) {
            return;
        }
        switch (dragPreviewMode) {
            case THUMBNAIL:
                drawThumbnailBackground(canvas);
                drawThumbnailBitmap(canvas);
                drawThumbnailBorder(canvas);
                break;
            case THUMBNAIL_LABEL:
                drawThumbnailBackground(canvas);
                drawThumbnailBitmap(canvas);
                drawThumbnailBorder(canvas);
                // The label strip is drawn last so it lies over the bottom of the thumbnail and
                // its border.
                drawPageLabel(canvas, createPageLabelOverlayRect());
                break;
            case PAGE_LABEL:
                drawPageLabel(canvas, thumbnailPosition);
                break;
            case CUSTOM:
                if (dragPreviewRenderer != null) {
                    dragPreviewRenderer.draw(canvas, new RectF(thumbnailPosition), pageIndex, pageCount, thumbnailBitmap, getResolvedNavigatorPosition());
                }
                break;
            case NONE:
            default:
                break;
        }
    }

    /**
     * Stops the animator so it no longer writes to this view, and unhooks the reader callback.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mScaleAnimator != null && mScaleAnimator.isRunning()) {
            mScaleAnimator.cancel();
        }
        detachReaderView();
    }
}
