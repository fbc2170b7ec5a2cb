/*
 * Draws edit-area frames, touch nodes, image crop masks and a blinking text cursor onto page
 * views, and turns touches, context-menu commands and soft-keyboard callbacks into changes on the
 * focused text, image or path area. A tap goes from handleTapOnAreas through hitTestArea to
 * handleAreaTap, which sets the focused area, moves editMode through 10, 11, 12 and 13, and posts
 * a context menu. Drawing records the focused area's on-screen rectangle in focusFrame, and
 * handleTouchEvent later hit-tests that rectangle for node, move and cursor drags, so a draw pass
 * must come before drags work. Shared state (currentEditArea, currentPageView, cursorItem,
 * dragMode, cropRect) is written by many methods and read both in draw calls and in posted tasks.
 * Text edits always go through performEditAction, which needs a cursor character and a focused
 * text area.
 */
package com.bririzo.ui.reader;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;

import com.bririzo.core.document.CPDFDocument;
import com.bririzo.core.edit.CPDFEditArea;
import com.bririzo.core.edit.CPDFEditCharItem;
import com.bririzo.core.edit.CPDFEditConfig;
import com.bririzo.core.edit.CPDFEditImageArea;
import com.bririzo.core.edit.CPDFEditPage;
import com.bririzo.core.edit.CPDFEditPathArea;
import com.bririzo.core.edit.CPDFEditSelection;
import com.bririzo.core.edit.CPDFEditTextArea;
import com.bririzo.core.edit.OnSelectEditAreaChangeListener;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.core.utils.TMathUtils;
import com.bririzo.ui.contextmenu.CPDFEditSelectionAware;
import com.bririzo.ui.contextmenu.IContextMenuShowListener;
import com.bririzo.ui.edit.CPDFEditPageDragHelper;
import com.bririzo.ui.edit.CPDFEditPageRenderKeyboardInputListener;
import com.bririzo.ui.edit.CPDFEditTextSelections;
import com.bririzo.ui.utils.CPDFBitmapUtils;
import com.bririzo.ui.utils.CPDFScreenUtils;
import com.bririzo.ui.utils.CPDFTextUtils;
import com.bririzo.ui.widget.selection.CPDFEditPageSelections;
import com.bririzo.ui.widget.selection.IEditSelectionHelper;

import java.io.InputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Registers itself as the reader's keyboard input listener in the constructor, so IME callbacks
 * land in onTextInput, onDelete and the arrow methods below. One instance holds the focus, cursor,
 * drag and crop state for every page view of the reader.
 */
public class EditPageHelper implements CPDFEditPageRenderKeyboardInputListener {
    private final float epsilon = 0.0001F;

    /**
     * Stroke paint for unfocused frames. This paint, focusBorderPaint and cropBorderPaint get
     * color, width and dash only in applyConfig, so they draw with Paint defaults until a non-null
     * config arrives.
     */
    private Paint borderPaint;
    private Paint focusBorderPaint;
    private Paint cropBorderPaint;
    private Paint dimPaint;
    /**
     * Semi-transparent gray fill for the four bands between the image frame and the crop rectangle
     * while cropping.
     */
    private Paint cropMaskPaint;
    /**
     * Color and stroke width come from the config; drawCursor flips its alpha between 255 and 0 on
     * each frame to make the cursor blink.
     */
    private Paint cursorPaint;
    /**
     * Half of this width shifts the cursor line and the handle rectangle to the right; it is
     * separate from the stroke width set on cursorPaint.
     */
    private float cursorWidth = 4f;
    /**
     * Milliseconds between cursor visibility toggles, so one full on-off cycle lasts twice this
     * value (1000 ms by default).
     */
    private long cursorBlinkInterval = 500;
    /**
     * Extra pixels scrolled past the exact distance when moveCursorTo brings the cursor into view;
     * applyConfig overwrites it.
     */
    private int keyboardMarginBottom = 100;

    /**
     * Handle image drawn under the cursor while magnifierShown is true; applyConfig recycles the
     * previous bitmap before decoding a new one.
     */
    private Bitmap selectBitmap;

    /**
     * Fill paint for the circular resize nodes and for the eight bars of the crop corner handles.
     */
    protected Paint touchNodePaint;
    /**
     * Node radius in page-view pixels when drawing; handleTouchEvent multiplies it by the page
     * scale, and doubles it outside cursor mode, to get the touch radius.
     */
    private float touchNodeRadius;

    /**
     * Values returned by getEditAreaType; a path area returns 3 and no focus returns 0.
     */
    private final int textAreaType = 0x01;
    private final int imageAreaType = 0x02;
    private Context context;
    private ReaderView readerView;
    /**
     * Toggled by the blink handler and read by drawCursor; true means the next draw paints the
     * cursor opaque.
     */
    private boolean cursorVisible = true;
    /**
     * Scratch rectangle shared by the draw methods and hitTestArea; findAreaAt reads whatever the
     * last of those left in it.
     */
    RectF tempRect = new RectF();
    /**
     * Screen height and navigation bar height feed the fallback bottom edge in moveCursorTo when
     * the keyboard top is not known.
     */
    private int screenHeight = 0;
    private int navigationBarHeight = 0;

    /**
     * Blinking runs only while this is true; setCurrentPageView with isOnlySet false sets it,
     * cancelEditSelections and endCursorInput clear it.
     */
    private boolean cursorEnabled = false;
    /**
     * Cursor bottom point in page-view pixels at the current scale; it is handed to the keyboard
     * helper and used as the long-press point in showSelectionMenu.
     */
    private final PointF cursorPoint = new PointF();
    /**
     * Character place used as the insertion point by every text action; null means no cursor, and
     * performEditActionOnView then does nothing.
     */
    private volatile CPDFEditCharItem cursorItem;

    private CPDFPageView currentPageView = null;
    /**
     * Focused area. Identity checks here compare getPtr values rather than object references,
     * because page views can hold a different wrapper object for the same native area.
     */
    private volatile CPDFEditArea currentEditArea = null;
    /**
     * Mode 10 means nothing focused, 11 an area selected with its nodes, 12 cursor input with
     * blinking, and 13 the state endCursorInput leaves behind after input, in which typing or
     * delete first removes the text selection.
     */
    private int editMode = 10;
    /**
     * Chosen on ACTION_DOWN by CPDFEditPageDragHelper.touchNode and read on every ACTION_MOVE to
     * decide whether a drag moves, resizes, crops or moves the cursor.
     */
    CPDFEditPageDragHelper.EditDragMode dragMode = CPDFEditPageDragHelper.EditDragMode.NONE;
    private Handler cursorBlinkHandler;
    private Handler magnifierHandler;
    private ReaderKeyboardHandler keyboardHelper;

    /**
     * downRawX and downRawY are moved to the latest finger position after each ACTION_MOVE, so
     * move deltas are incremental; downX and downY keep the ACTION_DOWN point so ACTION_UP can
     * tell whether the finger moved at all.
     */
    private float downRawX, downX;
    private float downRawY, downY;

    // 聚焦边框与触摸节点相关
    private RectF focusFrame = new RectF();
    /**
     * Set true through setMagnifierShown, which schedules message 2 to clear it after 3000 ms;
     * drawCursor paints the handle only while it is true, and touchNode also receives it.
     */
    private boolean magnifierShown = false;
    /**
     * Height in pixels of the handle rectangle drawn just below the cursor's bottom point.
     */
    private final int magnifierHeight = 40;
    
    /**
     * Bounds of the handle as last drawn, 40 px wide and centered on the cursor; touch hit tests
     * use it to start cursor drags.
     */
    private final RectF magnifierRect = new RectF();
    
    /**
     * Handle returned by the page's native copy or cut; 0 means nothing is held, and plain-text
     * copies reset it to 0.
     */
    private long clipboardPtr = 0;
    /**
     * Width and height of the copied frame in page units, truncated to int; selection copies set
     * both to 0.
     */
    private int clipboardWidth = 0;
    private int clipboardHeight = 0;
    /**
     * Non-null exactly while an image crop runs; isCropping and isCropTarget read it.
     */
    private CPDFEditImageArea cropImageArea = null;
    /**
     * Page-view scale at which cropRect is currently expressed; drawImageArea rescales cropRect
     * when the page scale changes.
     */
    private float cropScale = 1f;
    /**
     * Crop rectangle in page-view pixels at cropScale; startCrop fills it, handle drags change it
     * through applyCropRect, and applyCrop turns it back into page coordinates.
     */
    private RectF cropRect = new RectF();
    /**
     * Each crop corner handle is two bars, each reaching 25 px along one edge and 5 px on either
     * side of it.
     */
    private final int cropHandleLength = 25;
    private final int cropHandleThickness = 5;
    private CPDFPageView.CropRectChangedCallback cropRectChangedCallback = null;
    private CPDFPageView.CropStatusChangCallback cropStatusChangCallback = null;
    /**
     * Width-to-height ratio of the image clip rect, taken on each ACTION_DOWN over an image area;
     * dragCorner uses it to keep proportions.
     */
    private float aspectRatio = 1f;
    
    // 文本端点显示配置
    private boolean showLeftNodes = true;
    private boolean showRightNodes = true;
    private boolean showTopNodes = true;
    private boolean showBottomNodes = true;
    
    /**
     * Paints are created before applyConfig runs at the end, because applyConfig only sets their
     * properties and also walks the reader's child views, so readerView must already hold children
     * that are CPDFPageView instances.
     */
    public EditPageHelper(Context context, ReaderView readerView, CPDFEditConfig editConfig) {
        this.context = context;
        this.readerView = readerView;
        this.readerView.setRenderKeyboardInputListener(this);
        this.keyboardHelper = new ReaderKeyboardHandler(readerView);

        borderPaint = new Paint();
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setAntiAlias(true);

        focusBorderPaint = new Paint();
        focusBorderPaint.setStyle(Paint.Style.STROKE);
        focusBorderPaint.setAntiAlias(true);
        
        cropBorderPaint = new Paint();
        cropBorderPaint.setStyle(Paint.Style.STROKE);
        cropBorderPaint.setAntiAlias(true);

        dimPaint = new Paint();
        dimPaint.setAlpha(100);
        
        cropMaskPaint = new Paint();
        cropMaskPaint.setColor(Color.argb(125, 80, 80, 80));
        cropMaskPaint.setStyle(Paint.Style.FILL);

        cursorPaint = new Paint();
        cursorPaint.setAntiAlias(true);

        // Both handlers bind to the looper of the thread running this constructor, so it must run
        // on a looper thread such as the UI thread.
        initCursorHandler();

        initMagnifierHandler();

        // The navigation bar height counts only in portrait; onConfigurationChanged recomputes
        // both values when the orientation changes.
        screenHeight = context.getResources().getDisplayMetrics().heightPixels;


        touchNodePaint = new Paint();
        touchNodePaint.setAntiAlias(true);
        touchNodePaint.setStyle(Paint.Style.FILL);

        if (readerView.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            navigationBarHeight = CPDFScreenUtils.getNavigationBarHeight(readerView.getContext());
        } else { // 横屏
            navigationBarHeight = 0;
        }
        applyConfig(editConfig);
    }



    /**
     * Binds the reader and registers this helper as its render keyboard listener, so IME text and
     * key events reach the focused text area.
     */
    public void attachReaderView(ReaderView readerView) {
        this.readerView = readerView;
        readerView.setRenderKeyboardInputListener(this);
    }

    /**
     * Message 1 toggles cursorVisible, redraws the page view and posts itself again after
     * cursorBlinkInterval, so one message keeps a chain going; the chain ends once cursorEnabled
     * is false or the message is removed.
     */
    private void initCursorHandler() {
        if (cursorBlinkHandler == null) {
            cursorBlinkHandler = new Handler((Handler.Callback) msg -> {
                if (cursorEnabled) {
                    cursorVisible = !cursorVisible;
                    cursorBlinkHandler.sendEmptyMessageDelayed(1, cursorBlinkInterval);
                    if (currentPageView != null) {
                        currentPageView.requestRefresh();
                    }
                }
                return true;
            });
        }
    }

    /**
     * Message 2 clears magnifierShown without redrawing, so the handle disappears on the next draw
     * of the page view.
     */
    private void initMagnifierHandler() {
        if (magnifierHandler == null) {
            magnifierHandler = new Handler(msg -> {
                magnifierShown = false;
                return false;
            });
        }
    }

    /**
     * Always stores charItem as the cursor, even null. Only when jumpToHead is true does it
     * measure where the character sits on screen and fling the reader so it is visible: x is
     * corrected with 200 px slack, y with keyboardMarginBottom beyond the top inset or the
     * keyboard top. Example: lowX of -50 flings by -250; with screen width 1080 and lowX 1110 it
     * flings by 230.
     */
    private void moveCursorTo(CPDFEditCharItem charItem, boolean jumpToHead) {
        cursorItem = charItem;
        if (null == charItem)
            return;
        if (!jumpToHead) return;
        if (null == readerView) return;
        if (null == currentPageView) return;
        Context context = currentPageView.getContext();
        if (null == context) return;

        // The page view must be a PageView; its pdfPage and scale are used to place the character.
        CPDFPage page = ((PageView)currentPageView).pdfPage;
        if (null == page || !page.isValid()) return;

        int pageNum = ((PageView)currentPageView).getPageNum();

        PointF point = new PointF();
        PointF point1 = new PointF();
        // The character's low and high points are converted from page coordinates to unzoomed view
        // coordinates, then multiplied by the page-view scale to give pixels inside the page view.
        RectF pageRectSize = readerView.getPageNoZoomSize(pageNum);
        point.set(page.convertPointFromPage(readerView.isCropMode(),pageRectSize.width(), pageRectSize.height(), charItem.getLowPoint()));
        point1.set(page.convertPointFromPage(readerView.isCropMode(),pageRectSize.width(), pageRectSize.height(), charItem.getHighPoint()));
        TMathUtils.scalePointF(point, point, ((PageView)currentPageView).getScaleValue());
        TMathUtils.scalePointF(point1, point1, ((PageView)currentPageView).getScaleValue());

        float moveX = 0;
        float moveY = 0;
        float lowX = currentPageView.getLeft() + point.x;

        int[] locationInWindow = new int[2];
        readerView.getLocationInWindow(locationInWindow);
        int[] rawLocation = new int[2];
        readerView.getLocationOnScreen(rawLocation);
        
        // 获取ReaderView当前可见的区域坐标，该坐标系基于整个页面内容
        Rect visibleRect = new Rect();
        readerView.getLocalVisibleRect(visibleRect);

        // 左右移动
        if (lowX < 0) moveX = lowX - 200;
        int screenWidth = CPDFScreenUtils.getScreenWidth(context);
        if (lowX > screenWidth){
            moveX =  lowX - screenWidth + 200;
        }

        // 上下移动
        float highY = point1.y + readerView.getPageRectCopy(pageNum).top;
        float lowY = point.y + currentPageView.getTop() + rawLocation[1];
        float containerTop= readerView.topInset + readerView.getOffsetVertical();
        // A keyboard top of 0 falls back to screen height plus navigation bar minus keyboard
        // height. Example: 2000 + 0 - 800 = 1200, so a low point at 1300 with a margin of 100
        // scrolls down by 200.
        float containerBottom = keyboardHelper.getKeyboardYTop();
        if (0 == containerBottom)
            containerBottom = screenHeight + navigationBarHeight - keyboardHelper.getKeyboardHeight();
        if (highY < containerTop) {
            moveY = highY - containerTop - keyboardMarginBottom;
        } else if (lowY > containerBottom) {
            moveY = lowY - containerBottom + keyboardMarginBottom;
        }
        // No fling is issued when the character is already inside both ranges.
        if (moveX != 0 || moveY != 0) {
            readerView.flingTo(moveX, moveY);
        }
    }



    /**
     * Maps the area frame through matrix and scales it by scaleValue into tempRect. The focused
     * area gets the focus border, and in mode 11 its rectangle becomes focusFrame for touch hit
     * tests plus up to four edge-midpoint nodes chosen by the show flags; other text areas get the
     * plain border.
     */
    private void drawTextArea(CPDFPage page, Canvas canvas, float scaleValue, CPDFEditTextArea editArea, Matrix matrix) {
        if (null == page || !page.isValid()) return;
        if (null == editArea || !editArea.isValid()) return;

        RectF matrixRect = page.convertRectFromPage(editArea.getFrame(false), matrix);
        tempRect.set(matrixRect);
        tempRect.set(tempRect.left * scaleValue, tempRect.top * scaleValue, tempRect.right * scaleValue, tempRect.bottom * scaleValue);

        if (isCurrentArea(editArea)) {
            canvas.drawRect(tempRect, focusBorderPaint);

            if (editMode == 11) {
                focusFrame.set(tempRect);
                
                // 根据页面旋转角度绘制触摸节点
                if (page.getRotation() == CPDFPageView.PageRotateType.PAGE_ROTATE_90.toInt() ||
                    page.getRotation() == CPDFPageView.PageRotateType.PAGE_ROTATE_270.toInt()) {
                    if (showTopNodes) {
                        canvas.drawCircle(tempRect.centerX(), tempRect.top, touchNodeRadius, touchNodePaint);
                    }
                    if (showBottomNodes) {
                        canvas.drawCircle(tempRect.centerX(), tempRect.bottom, touchNodeRadius, touchNodePaint);
                    }
                    if (showLeftNodes) {
                        canvas.drawCircle(tempRect.left, tempRect.centerY(), touchNodeRadius, touchNodePaint);
                    }
                    if (showRightNodes) {
                        canvas.drawCircle(tempRect.right, tempRect.centerY(), touchNodeRadius, touchNodePaint);
                    }
                } else {
                    // 正常旋转（0度或180度）
                    if (showLeftNodes) {
                        canvas.drawCircle(tempRect.left, tempRect.centerY(), touchNodeRadius, touchNodePaint);
                    }
                    if (showRightNodes) {
                        canvas.drawCircle(tempRect.right, tempRect.centerY(), touchNodeRadius, touchNodePaint);
                    }
                    if (showTopNodes) {
                        canvas.drawCircle(tempRect.centerX(), tempRect.top, touchNodeRadius, touchNodePaint);
                    }
                    if (showBottomNodes) {
                        canvas.drawCircle(tempRect.centerX(), tempRect.bottom, touchNodeRadius, touchNodePaint);
                    }
                }
            }
        } else {
            canvas.drawRect(tempRect, borderPaint);
        }
    }

    /**
     * Uses the display clip frame while the area has a display frame (ACTION_UP clears both),
     * otherwise the clip rect. For the crop target it draws the crop rectangle, gray bands and
     * corner handles; for a focused image the border and four corner circles; for others the plain
     * border.
     */
    private void drawImageArea(CPDFPage page, Canvas canvas, float scaleValue, CPDFEditImageArea editArea, Matrix matrix) {
        if (null == page || !page.isValid()) return;
        if (null == editArea || !editArea.isValid()) return;

        RectF clipRect = editArea.getDisplayFrame();
        if (clipRect == null) {
            clipRect = editArea.getClipRect();
            tempRect.set(page.convertRectFromPage(clipRect, matrix));
        } else {
            tempRect.set(page.convertRectFromPage(editArea.getDisplayClipFrame(), matrix));
        }
        tempRect.set(tempRect.left * scaleValue, tempRect.top * scaleValue, tempRect.right * scaleValue, tempRect.bottom * scaleValue);
        
        if (isCropTarget(editArea)) {
            focusFrame.set(tempRect);

            // Brings cropRect to the new scale by dividing out the old one and multiplying by the
            // new. Example: a left of 100 at cropScale 2 becomes 100 / 2 * 3 = 150 at scale 3.
            if (Math.abs(cropScale - scaleValue) > 0.0001f) {
                // 缩放变化时，更新裁剪裁剪框的位置和尺寸
                cropRect.set(cropRect.left / cropScale, cropRect.top / cropScale, cropRect.right / cropScale, cropRect.bottom / cropScale);
                cropRect.set(cropRect.left * scaleValue, cropRect.top * scaleValue, cropRect.right * scaleValue, cropRect.bottom * scaleValue);
                cropScale = scaleValue;
            }

            // The top and bottom bands span the full frame width, while the left and right bands
            // fill only the height between them, so the four bands never overlap.
            canvas.drawRect(cropRect, cropBorderPaint);
            
            // 外部区域填充灰色蒙层
            // 上方区域
            canvas.drawRect(new RectF(tempRect.left, tempRect.top, tempRect.right, cropRect.top), cropMaskPaint);
            // 下方区域
            canvas.drawRect(new RectF(tempRect.left, cropRect.bottom, tempRect.right, tempRect.bottom), cropMaskPaint);
            // 左侧区域
            canvas.drawRect(new RectF(tempRect.left, cropRect.top, cropRect.left, cropRect.bottom), cropMaskPaint);
            // 右侧区域
            canvas.drawRect(new RectF(cropRect.right, cropRect.top, tempRect.right, cropRect.bottom), cropMaskPaint);
            
            // 四个角的开放式矩形控制点
            // 左上角 - 开放式
            RectF cropTopLeftHorControl = new RectF(cropRect.left - cropHandleThickness, cropRect.top - cropHandleThickness,
                                                   cropRect.left + cropHandleThickness, cropRect.top + cropHandleLength);
            // At each corner one bar runs along the vertical edge and one along the horizontal
            // edge, both starting 5 px outside the corner. Example: a top-left corner at (100,
            // 100) gives bars (95, 95, 105, 125) and (95, 95, 125, 105).
            RectF cropTopLeftVerControl = new RectF(cropRect.left - cropHandleThickness, cropRect.top - cropHandleThickness,
                                 cropRect.left + cropHandleLength, cropRect.top + cropHandleThickness);
            // 左下角 - 开放式
            RectF cropBottomLeftHorControl = new RectF(cropRect.left - cropHandleThickness, cropRect.bottom - cropHandleLength,
                                                    cropRect.left + cropHandleThickness, cropRect.bottom + cropHandleThickness);
            RectF cropBottomLeftVerControl = new RectF(cropRect.left - cropHandleThickness, cropRect.bottom - cropHandleThickness,
                                     cropRect.left + cropHandleLength, cropRect.bottom + cropHandleThickness);
            
            // 右上角 - 开放式
            RectF cropTopRightHorControl = new RectF(cropRect.right - cropHandleThickness, cropRect.top - cropHandleThickness,
                                    cropRect.right + cropHandleThickness, cropRect.top + cropHandleLength);
            RectF cropTopRightVerControl = new RectF(cropRect.right - cropHandleLength, cropRect.top - cropHandleThickness,
                                    cropRect.right + cropHandleThickness, cropRect.top + cropHandleThickness);
            // 右下角 - 开放式
            RectF cropBottomRightHorControl = new RectF(cropRect.right - cropHandleThickness, cropRect.bottom - cropHandleLength,
                                                        cropRect.right + cropHandleThickness, cropRect.bottom + cropHandleThickness);
            RectF cropBottomRightVerControl = new RectF(cropRect.right - cropHandleLength, cropRect.bottom - cropHandleThickness,
                                                        cropRect.right + cropHandleThickness, cropRect.bottom + cropHandleThickness);
            
            // 绘制控制点
            canvas.drawRect(cropTopLeftHorControl, touchNodePaint);
            canvas.drawRect(cropTopLeftVerControl, touchNodePaint);
            canvas.drawRect(cropBottomLeftHorControl, touchNodePaint);
            canvas.drawRect(cropBottomLeftVerControl, touchNodePaint);
            canvas.drawRect(cropTopRightHorControl, touchNodePaint);
            canvas.drawRect(cropTopRightVerControl, touchNodePaint);
            canvas.drawRect(cropBottomRightHorControl, touchNodePaint);
            canvas.drawRect(cropBottomRightVerControl, touchNodePaint);

        } else if (isCurrentArea(editArea)) {
            focusFrame.set(tempRect);
            canvas.drawRect(tempRect, focusBorderPaint);

            // 四个圆形控制点
            canvas.drawCircle(tempRect.left, tempRect.top, touchNodeRadius, touchNodePaint);
            canvas.drawCircle(tempRect.right, tempRect.top, touchNodeRadius, touchNodePaint);
            canvas.drawCircle(tempRect.left, tempRect.bottom, touchNodeRadius, touchNodePaint);
            canvas.drawCircle(tempRect.right, tempRect.bottom, touchNodeRadius, touchNodePaint);
        } else {
            canvas.drawRect(tempRect, borderPaint);
        }
    }

    /**
     * Path areas get only the focus border when focused, and focusFrame is recorded in mode 11;
     * unfocused path areas draw nothing.
     */
    private void drawPathArea(CPDFPage page, Canvas canvas, float scaleValue, CPDFEditPathArea editArea, Matrix matrix) {
        if (null == page || !page.isValid()) return;
        if (null == editArea || !editArea.isValid()) return;

        RectF matrixRect = page.convertRectFromPage(editArea.getFrame(false), matrix);
        tempRect.set(matrixRect);
        tempRect.set(tempRect.left * scaleValue, tempRect.top * scaleValue, tempRect.right * scaleValue, tempRect.bottom * scaleValue);
        
        if (isCurrentArea(editArea)) {
            canvas.drawRect(tempRect, focusBorderPaint);
            
            if (editMode == 11) {
                // 路径区域不绘制触摸节点
                focusFrame.set(tempRect);
            }
        }
    }

    /**
     * Stops the blink chain, clears the cursor and drops any pending refreshEditTask. Leaving mode
     * 12 also asks the page view to remove empty edit areas. The mode always ends at 10, even when
     * no page view is set.
     */
    private void cancelEditSelections() {
        cursorItem = null;
        cursorEnabled = false;
        cursorBlinkHandler.removeMessages(1);
        moveCursorTo(null,  false);
        if (currentPageView == null) {
            editMode = 10;
            return;
        }
        currentPageView.removeCallbacks(currentPageView.refreshEditTask);
        if (editMode == 12) {
            currentPageView.removeEmptyEditAreas();
        }
        editMode = 10;
        ((PageView)currentPageView).invalidate();
    }

    /**
     * Handles an edge drag for the rotations where touchNode's edge does not match the page's
     * edge: left and right at 0 or 180 degrees, top and bottom at 90 or 270. Each case becomes a
     * LEFT or RIGHT drag with a signed delta in one slot. Example: rotation 0, RIGHT and dx 12
     * call dragEditArea(area, 0, 0, 12, 0, false, RIGHT); at 180 the same drag passes -12 in the
     * other slot.
     */
    private void dragTapRectAlt(CPDFPageView pageView, CPDFEditArea editArea, float dx, float dy) {
        if (dragMode == CPDFEditPageDragHelper.EditDragMode.LEFT) {
            if (((PageView)pageView).pdfPage.getRotation() == CPDFPageView.PageRotateType.PAGE_ROTATE_180.toInt()) {
                pageView.dragEditArea(editArea, 0, 0, -dx, 0, false, CPDFEditPageDragHelper.EditDragMode.LEFT);
            } else {
                pageView.dragEditArea(editArea, dx, 0, 0, 0, false, CPDFEditPageDragHelper.EditDragMode.LEFT);
            }
        } else if (dragMode == CPDFEditPageDragHelper.EditDragMode.RIGHT) {
            if (((PageView)pageView).pdfPage.getRotation() == CPDFPageView.PageRotateType.PAGE_ROTATE_180.toInt()) {
                pageView.dragEditArea(editArea, -dx, 0, 0, 0, false, CPDFEditPageDragHelper.EditDragMode.RIGHT);
            } else {
                pageView.dragEditArea(editArea, 0, 0, dx, 0, false, CPDFEditPageDragHelper.EditDragMode.RIGHT);
            }
        } else if (dragMode == CPDFEditPageDragHelper.EditDragMode.TOP) {
            if (((PageView)pageView).pdfPage.getRotation() == CPDFPageView.PageRotateType.PAGE_ROTATE_90.toInt()) {
                pageView.dragEditArea(editArea, dy, 0, 0, 0, false, CPDFEditPageDragHelper.EditDragMode.LEFT);
            } else {
                pageView.dragEditArea(editArea, 0, 0, -dy, 0, false, CPDFEditPageDragHelper.EditDragMode.LEFT);
            }
        } else if (dragMode == CPDFEditPageDragHelper.EditDragMode.BOTTOM) {
            if (((PageView)pageView).pdfPage.getRotation() == CPDFPageView.PageRotateType.PAGE_ROTATE_90.toInt()) {
                pageView.dragEditArea(editArea, 0, 0, dy, 0, false, CPDFEditPageDragHelper.EditDragMode.RIGHT);
            } else {
                pageView.dragEditArea(editArea, -dy, 0, 0, 0, false, CPDFEditPageDragHelper.EditDragMode.RIGHT);
            }
        }
    }

    /**
     * Moves the whole area by writing the same delta into both slot pairs, with the screen delta
     * rotated into page axes. Example at 0 degrees: dx 5 and dy 3 give (5, -3, 5, -3), since
     * screen y grows down; at 90 degrees they give (3, 5, 3, 5).
     */
    private void dragTapRect(CPDFPageView pageView, CPDFEditArea editArea, float dx, float dy) {
        CPDFPageView.PageRotateType rotateType = CPDFPageView.PageRotateType.toEnum(((PageView)pageView).pdfPage.getRotation());
        switch (rotateType) {
            case PAGE_ROTATE_90:
                pageView.dragEditArea(editArea, dy, dx, dy, dx, false, CPDFEditPageDragHelper.EditDragMode.TAP_RECT);
                break;
            case PAGE_ROTATE_180:
                pageView.dragEditArea(editArea, -dx, dy, -dx, dy, false, CPDFEditPageDragHelper.EditDragMode.TAP_RECT);
                break;
            case PAGE_ROTATE_270:
                pageView.dragEditArea(editArea, -dy, -dx, -dy, -dx, false, CPDFEditPageDragHelper.EditDragMode.TAP_RECT);
                break;
            case PAGE_ROTATE_0:
            default:
                pageView.dragEditArea(editArea, dx, -dy, dx, -dy, false, CPDFEditPageDragHelper.EditDragMode.TAP_RECT);
                break;
        }
    }

    /**
     * The deltas arrive in page-view pixels; the page view clamps cropFrame against focusFrame,
     * then the listener gets the same cropFrame object.
     */
    private void applyCropRect(CPDFPageView pageView, RectF focusFrame, RectF cropFrame, float dxLeft, float dyTop, float dxRight, float dyBottom, CPDFEditPageDragHelper.EditDragMode dragMode) {
        pageView.clampRectToFocus(focusFrame, cropFrame, dxLeft, dyTop, dxRight, dyBottom, dragMode);
        if (cropRectChangedCallback != null) {
            cropRectChangedCallback.onCropRectChange(cropFrame);
        }
    }

    /**
     * Resizes an image from a corner while keeping its ratio. The drag length is split between the
     * axes, and it applies only when the drag lies in the quadrant that grows or shrinks that
     * corner; drags in the other two quadrants are ignored.
     */
    private void dragCorner(CPDFPageView pageView, CPDFEditArea editArea, float dx, float dy) {
        if (null == pageView) return;
        // 计算拖动的长度（对角线距离）
        float dragLength = (float) Math.sqrt(dx * dx + dy * dy);
        
        // 根据长宽比计算在X轴和Y轴上的位移量
        float dxAdjusted = dragLength * aspectRatio / (aspectRatio + 1);
        float dyAdjusted = dragLength * 1 / (aspectRatio + 1);
        
        CPDFPageView.PageRotateType rotateType = CPDFPageView.PageRotateType.toEnum(((PageView)pageView).pdfPage.getRotation());
        // The length is never negative, so the quadrant sets the sign. At 0 degrees a top-left
        // drag down and right shrinks by (3.33, -1.67, 0, 0), and a drag up and left grows by the
        // opposite signs. The rotation cases pass the corner that lies under the finger in page
        // space, such as RIGHT_BOTTOM for LEFT_TOP at 180 degrees.
        if (dragMode == CPDFEditPageDragHelper.EditDragMode.LEFT_TOP) {
            switch (rotateType) {
                case PAGE_ROTATE_90:
                    if (dx >= 0) {
                        if (dy >= 0) {
                            pageView.dragEditArea(editArea, dxAdjusted, 0, 0, dyAdjusted, false, CPDFEditPageDragHelper.EditDragMode.LEFT_BOTTOM);
                        }
                    } else {
                        if (dy < 0) {
                            pageView.dragEditArea(editArea, -dxAdjusted, 0, 0, -dyAdjusted, false, CPDFEditPageDragHelper.EditDragMode.LEFT_BOTTOM);
                        }
                    }
                    break;
                case PAGE_ROTATE_180:
                    if (dx >= 0) {
                        if (dy >= 0) {
                            pageView.dragEditArea(editArea, 0, 0, -dxAdjusted, dyAdjusted, false, CPDFEditPageDragHelper.EditDragMode.RIGHT_BOTTOM);
                        }
                    } else {
                        if (dy <= 0) {
                            pageView.dragEditArea(editArea, 0, 0, dxAdjusted, -dyAdjusted, false, CPDFEditPageDragHelper.EditDragMode.RIGHT_BOTTOM);
                        }
                    }
                    break;
                case PAGE_ROTATE_270:
                    if (dx >= 0) {
                        if (dy >= 0) {
                            pageView.dragEditArea(editArea, 0, -dyAdjusted, -dxAdjusted, 0, false, CPDFEditPageDragHelper.EditDragMode.RIGHT_TOP);
                        }
                    } else {
                        if (dy <= 0) {
                            pageView.dragEditArea(editArea, 0, dyAdjusted, dxAdjusted, 0, false, CPDFEditPageDragHelper.EditDragMode.RIGHT_TOP);
                        }
                    }
                    break;
                case PAGE_ROTATE_0:
                default:
                    if (dx >= 0) {
                        if (dy >= 0) {
                            pageView.dragEditArea(editArea, dxAdjusted, -dyAdjusted, 0, 0, false, CPDFEditPageDragHelper.EditDragMode.LEFT_TOP);
                        }
                    } else {
                        if (dy <= 0) {
                            pageView.dragEditArea(editArea, -dxAdjusted, dyAdjusted, 0, 0, false, CPDFEditPageDragHelper.EditDragMode.LEFT_TOP);
                        }
                    }
                    break;
            }
        } else if (dragMode == CPDFEditPageDragHelper.EditDragMode.LEFT_BOTTOM) {
            switch (rotateType) {
                case PAGE_ROTATE_90:
                    if (dx >= 0) {
                        if (dy <= 0) {
                            pageView.dragEditArea(editArea, 0, 0, -dxAdjusted, dyAdjusted, false, CPDFEditPageDragHelper.EditDragMode.RIGHT_BOTTOM);
                        }
                    } else {
                        if (dy >= 0) {
                            pageView.dragEditArea(editArea, 0, 0, dxAdjusted, -dyAdjusted, false, CPDFEditPageDragHelper.EditDragMode.RIGHT_BOTTOM);
                        }
                    }
                    break;
                case PAGE_ROTATE_180:
                    if (dx >= 0) {
                        if (dy <= 0) {
                            pageView.dragEditArea(editArea, 0, -dyAdjusted, -dxAdjusted, 0, false, CPDFEditPageDragHelper.EditDragMode.RIGHT_TOP);
                        }
                    } else {
                        if (dy >= 0) {
                            pageView.dragEditArea(editArea, 0, dyAdjusted, dxAdjusted, 0, false, CPDFEditPageDragHelper.EditDragMode.RIGHT_TOP);
                        }
                    }
                    break;
                case PAGE_ROTATE_270:
                    if (dx >= 0) {
                        if (dy <= 0) {
                            pageView.dragEditArea(editArea, dxAdjusted, -dyAdjusted, 0, 0, false, CPDFEditPageDragHelper.EditDragMode.LEFT_TOP);
                        }
                    } else {
                        if (dy >= 0) {
                            pageView.dragEditArea(editArea, -dxAdjusted, dyAdjusted, 0, 0, false, CPDFEditPageDragHelper.EditDragMode.LEFT_TOP);
                        }
                    }
                    break;
                case PAGE_ROTATE_0:
                default:
                    if (dx >= 0) {
                        if (dy <= 0) {
                            pageView.dragEditArea(editArea, dxAdjusted, 0, 0, dyAdjusted, false, CPDFEditPageDragHelper.EditDragMode.LEFT_BOTTOM);
                        }
                    } else {
                        if (dy >= 0) {
                            pageView.dragEditArea(editArea, -dxAdjusted, 0, 0, -dyAdjusted, false, CPDFEditPageDragHelper.EditDragMode.LEFT_BOTTOM);
                        }
                    }
                    break;
            }
        } else if (dragMode == CPDFEditPageDragHelper.EditDragMode.RIGHT_TOP) {
            switch (rotateType) {
                case PAGE_ROTATE_90:
                    if (dx >= 0) {
                        if (dy <= 0) {
                            pageView.dragEditArea(editArea, -dxAdjusted, dyAdjusted, 0, 0, false, CPDFEditPageDragHelper.EditDragMode.LEFT_TOP);
                        }
                    } else {
                        if (dy >= 0) {
                            pageView.dragEditArea(editArea, dxAdjusted, -dyAdjusted, 0, 0, false, CPDFEditPageDragHelper.EditDragMode.LEFT_TOP);
                        }
                    }
                    break;
                case PAGE_ROTATE_180:
                    if (dx >= 0) {
                        if (dy <= 0) {
                            pageView.dragEditArea(editArea, -dxAdjusted, 0, 0, -dyAdjusted, false, CPDFEditPageDragHelper.EditDragMode.LEFT_BOTTOM);
                        }
                    } else {
                        if (dy >= 0) {
                            pageView.dragEditArea(editArea, dxAdjusted, 0, 0, dyAdjusted, false, CPDFEditPageDragHelper.EditDragMode.LEFT_BOTTOM);
                        }
                    }
                    break;
                case PAGE_ROTATE_270:
                    if (dx >= 0) {
                        if (dy <= 0) {
                            pageView.dragEditArea(editArea, 0, 0, dxAdjusted, -dyAdjusted, false, CPDFEditPageDragHelper.EditDragMode.RIGHT_BOTTOM);
                        }
                    } else {
                        if (dy >= 0) {
                            pageView.dragEditArea(editArea, 0, 0, -dxAdjusted, dyAdjusted, false, CPDFEditPageDragHelper.EditDragMode.RIGHT_BOTTOM);
                        }
                    }
                    break;
                case PAGE_ROTATE_0:
                default:
                    if (dx >= 0) {
                        if (dy <= 0) {
                            pageView.dragEditArea(editArea, 0, dyAdjusted, dxAdjusted, 0, false, CPDFEditPageDragHelper.EditDragMode.RIGHT_TOP);
                        }
                    } else {
                        if (dy >= 0) {
                            pageView.dragEditArea(editArea, 0, -dyAdjusted, -dxAdjusted, 0, false, CPDFEditPageDragHelper.EditDragMode.RIGHT_TOP);
                        }
                    }
                    break;
            }
        } else if (dragMode == CPDFEditPageDragHelper.EditDragMode.RIGHT_BOTTOM) {
            switch (rotateType) {
                case PAGE_ROTATE_90:
                    if (dx >= 0) {
                        if (dy >= 0) {
                            pageView.dragEditArea(editArea, 0, dyAdjusted, dxAdjusted, 0, false, CPDFEditPageDragHelper.EditDragMode.RIGHT_TOP);
                        }
                    } else {
                        if (dy <= 0) {
                            pageView.dragEditArea(editArea, 0, -dyAdjusted, -dxAdjusted, 0, false, CPDFEditPageDragHelper.EditDragMode.RIGHT_TOP);
                        }
                    }
                    break;
                case PAGE_ROTATE_180:
                    if (dx >= 0) {
                        if (dy >= 0) {
                            pageView.dragEditArea(editArea, -dxAdjusted, dyAdjusted, 0, 0, false, CPDFEditPageDragHelper.EditDragMode.LEFT_TOP);
                        }
                    } else {
                        if (dy <= 0) {
                            pageView.dragEditArea(editArea, dxAdjusted, -dyAdjusted, 0, 0, false, CPDFEditPageDragHelper.EditDragMode.LEFT_TOP);
                        }
                    }
                    break;
                case PAGE_ROTATE_270:
                    if (dx >= 0) {
                        if (dy >= 0) {
                            pageView.dragEditArea(editArea, -dxAdjusted, 0, 0, -dyAdjusted, false, CPDFEditPageDragHelper.EditDragMode.LEFT_BOTTOM);
                        }
                    } else {
                        if (dy <= 0) {
                            pageView.dragEditArea(editArea, dxAdjusted, 0, 0, dyAdjusted, false, CPDFEditPageDragHelper.EditDragMode.LEFT_BOTTOM);
                        }
                    }
                    break;
                case PAGE_ROTATE_0:
                default:
                    if (dx >= 0) {
                        if (dy >= 0) {
                            pageView.dragEditArea(editArea, 0, 0, dxAdjusted, -dyAdjusted, false, CPDFEditPageDragHelper.EditDragMode.RIGHT_BOTTOM);
                        }
                    } else {
                        if (dy <= 0) {
                            pageView.dragEditArea(editArea, 0, 0, -dxAdjusted, dyAdjusted, false, CPDFEditPageDragHelper.EditDragMode.RIGHT_BOTTOM);
                        }
                    }
                    break;
            }
        }

    }

    /**
     * Image move, using the same rotation mapping of screen deltas as dragTapRect, with both slot
     * pairs given the same delta.
     */
    private void dragEditArea(CPDFPageView pageView, CPDFEditArea editArea, float dx, float dy) {
        CPDFPageView.PageRotateType rotateType = CPDFPageView.PageRotateType.toEnum(((PageView)pageView).pdfPage.getRotation());
        switch (rotateType) {
            case PAGE_ROTATE_90:
                pageView.dragEditArea(editArea, dy, dx, dy, dx, false, CPDFEditPageDragHelper.EditDragMode.TAP_RECT);
                break;
            case PAGE_ROTATE_180:
                pageView.dragEditArea(editArea, -dx, dy, -dx, dy, false, CPDFEditPageDragHelper.EditDragMode.TAP_RECT);
                break;
            case PAGE_ROTATE_270:
                pageView.dragEditArea(editArea, -dy, -dx, -dy, -dx, false, CPDFEditPageDragHelper.EditDragMode.TAP_RECT);
                break;
            case PAGE_ROTATE_0:
            default:
                pageView.dragEditArea(editArea, dx, -dy, dx, -dy, false, CPDFEditPageDragHelper.EditDragMode.TAP_RECT);
                break;
        }
    }

    /**
     * Touch handling needs an attached page view with a valid PDF page and a reader that has a
     * document; otherwise touches are declined and dragMode is reset.
     */
    private boolean isPageReady(CPDFPageView pageView) {
        if (pageView == null || readerView == null || !pageView.isAttachedToWindow()) {
            return false;
        }
        CPDFPage pdfPage = ((PageView)pageView).pdfPage;
        if (null == pdfPage || !pdfPage.isValid()) return false;
        if (null == readerView.getPDFDocument()) return false;
        return true;
    }

    private void clearClipboardPtr() {
        clipboardPtr = 0;
    }

    /**
     * The native copy and cut calls return 0 on failure, so a nonzero handle means an area is held
     * for pasting.
     */
    private boolean hasClipboardPtr() {
        return clipboardPtr != 0;
    }

    /**
     * Moves the focus state machine for a tap that hit editArea, with charItem as the hit
     * character or null. From mode 10 or on a different area in mode 11 it selects the area and
     * posts a menu for its kind. A tap on the focused area in modes 11 to 13 enters input mode 12.
     * Returns true whenever the area is valid.
     */
    private boolean handleAreaTap(CPDFPageView pageView, CPDFEditCharItem charItem, CPDFEditArea editArea) {
        if (null == pageView)
            return false;

        if (editArea == null || !editArea.isValid())
            return false;
        // Areas are matched by native pointer, so a new wrapper for the same area still counts as
        // the current one.
        boolean isCurArea = currentEditArea != null && currentEditArea.getPtr() == editArea.getPtr();

        if (editMode == 10) {
            dismissEditState();
            setCurrentEditArea(editArea);
            setEditMode(11);
            setCurrentPageView(pageView, true);
            ((PageView)pageView).invalidate();

            if (charItem != null) {
                // A text tap from mode 10 posts the text-area menu only when the page view reports
                // no touch position and no crop is running.
                if (pageView.getTouchPosition() == null && !isCropping()) {
                    showContextMenu(IContextMenuShowListener.ContextMenuType.EditTextArea, editArea);
                }
            } else {
                if (isCropTarget(editArea)) {
                    showContextMenu(IContextMenuShowListener.ContextMenuType.CropImageArea, editArea);
                } else {
                    if (editArea instanceof CPDFEditTextArea) {
                        showContextMenu(IContextMenuShowListener.ContextMenuType.EditTextArea, editArea);
                    } else if (editArea instanceof CPDFEditPathArea) {
                        showContextMenu(IContextMenuShowListener.ContextMenuType.EditPathArea, editArea);
                    } else {
                        showContextMenu(IContextMenuShowListener.ContextMenuType.EditImageArea, editArea);
                    }
                }
            }
        } else if ((editMode == 11 || editMode == 12 || editMode == 13) && isCurArea) {
            // 进入输入模式
            setEditMode(12);

            if (keyboardHelper.getKeyboardHeight() == 0) {
                unbindKeyboardView(readerView);
            }

            setCurrentEditArea(editArea);
            // isOnlySet false starts the blink chain and enables the cursor.
            setCurrentPageView(pageView, false);
            setMagnifierShown(true);
            // When called from hitTestArea, cursorItem was just set to the same hit character, so
            // this succeeds whenever a character was hit outside cropping, and the text-editing
            // menu is posted.
            if (cursorItem != null && cursorItem.equals(charItem)) {
                if (!isCropping()) {
                    showContextMenu(IContextMenuShowListener.ContextMenuType.EditText, editArea);
                }
            }
            moveCursorTo(charItem, false);
        } else if (editMode == 11) {
            dismissEditState();
            setEditMode(11);
            setCurrentEditArea(editArea);
            setCurrentPageView(pageView, true);
            ((PageView)pageView).invalidate();
            if (!isCropping()) {
                if (editArea instanceof CPDFEditPathArea) {
                    showContextMenu(IContextMenuShowListener.ContextMenuType.EditPathArea, editArea);
                } else {
                    IContextMenuShowListener.ContextMenuType type = charItem == null ? IContextMenuShowListener.ContextMenuType.EditImageArea : IContextMenuShowListener.ContextMenuType.EditTextArea;
                    showContextMenu(type, editArea);
                }
            }
        } else if (editMode == 12) {
            dismissEditState();
            setCurrentEditArea(editArea);
            setEditMode(11);
            setCurrentPageView(pageView, true);
            if (!isCropping()) {
                if (editArea instanceof CPDFEditImageArea) {
                    showContextMenu(IContextMenuShowListener.ContextMenuType.EditImageArea, editArea);
                } else if (editArea instanceof CPDFEditTextArea) {
                    showContextMenu(IContextMenuShowListener.ContextMenuType.EditTextArea, editArea);
                }
            }
        } else {
            dismissEditState();
        }
        return true;
    }

    private void performEditAction(int actionType, String inputText) {
        if (currentPageView == null) return;
        performEditActionOnView(actionType, inputText, currentPageView);
    }

    /**
     * Applies a text action at the cursor: 0 inserts inputText, 1 backspaces under the document's
     * native lock, 2 inserts a newline, 3 to 6 move left, right, up and down, and 7 backspaces
     * without the lock and without updating the frame. Then the cursor moves to the character the
     * native call returned. The focused area must be a text area, because of the cast.
     */
    private void performEditActionOnView(int actionType, String inputText, CPDFPageView pageView) {
        if (readerView == null) return;
        if (pageView == null || cursorItem == null || cursorItem.getPlace() == null) return;

        // The area is looked up again in this page view's list by the focused area, so the action
        // works on the page view's own object.
        CPDFEditArea editArea = pageView.findEditArea(currentEditArea);
        if (editArea == null || !editArea.isValid()) return;

        boolean needRefresh = false;
        CPDFEditCharItem newCharItem = null;
        CPDFEditTextArea textArea = (CPDFEditTextArea) editArea;
        switch (actionType) {
            case 0:
                newCharItem = textArea.insertText(cursorItem.getPlace(), inputText);
                pageView.updateEditFrame(textArea);
                needRefresh = true;
                break;
            case 1: {
                // Only the keyboard backspace holds the native access lock; action 7, used for
                // composing deletions, runs unlocked.
                synchronized (readerView.getPDFDocument().getNativeAccessLock()) {
                    newCharItem = textArea.onAction(cursorItem.getPlace(), CPDFEditTextArea.Action.DO_BACK);
                    pageView.updateEditFrame(textArea);
                    needRefresh = true;
                }
                break;
            }
            case 2:
                newCharItem = textArea.insertText(cursorItem.getPlace(), "\n");
                pageView.updateEditFrame(textArea);
                needRefresh = true;
                break;
            case 3:
                newCharItem = textArea.onAction(cursorItem.getPlace(), CPDFEditTextArea.Action.DO_LEFT);
                break;
            case 4:
                newCharItem = textArea.onAction(cursorItem.getPlace(), CPDFEditTextArea.Action.DO_RIGHT);
                break;
            case 5:
                newCharItem = textArea.onAction(cursorItem.getPlace(), CPDFEditTextArea.Action.DO_UP);
                break;
            case 6:
                newCharItem = textArea.onAction(cursorItem.getPlace(), CPDFEditTextArea.Action.DO_DOWN);
                break;
            case 7:
                newCharItem = textArea.onAction(cursorItem.getPlace(), CPDFEditTextArea.Action.DO_BACK);
                needRefresh = true;
                break;
        }
        // Only edits re-layout the areas; cursor moves skip the refresh.
        if (needRefresh) {
            pageView.refreshEditAreas();
        }
        updateCursor(newCharItem);
    }

    /**
     * Recomputes cursorPoint from the new character's low point in page-view pixels, but only for
     * a non-null item and a set page view. It always hides the menu and the handle flag, then
     * scrolls to the character, and a null item clears the cursor.
     */
    private void updateCursor(CPDFEditCharItem charItem) {
        if (charItem != null && currentPageView != null) {
            PointF point = new PointF();
            RectF pageRectSize = readerView.getPageNoZoomSize(((PageView)currentPageView).getPageNum());
            CPDFPage page = readerView.getPDFDocument().pageAtIndex(((PageView)currentPageView).getPageNum());
            point.set(page.convertPointFromPage(readerView.isCropMode(),pageRectSize.width(), pageRectSize.height(), charItem.getLowPoint()));
            TMathUtils.scalePointF(point, point, ((PageView)currentPageView).getScaleValue());
            cursorPoint.set(point);
            cursorItem = charItem;
        }
        hideContextMenu();
        setMagnifierShown(false);
        moveCursorTo(charItem, true);
    }

    /**
     * x and y are inside the page view; adding the view's left and top turns them into reader
     * coordinates for the magnifier. Nothing happens unless the reader is a CPDFReaderView.
     */
    private void showMagnifierAt(float x, float y) {
        if (readerView == null || !(readerView instanceof CPDFReaderView)) {
            return;
        }
        if (currentPageView == null) {
            return;
        }

        ((CPDFReaderView) readerView).updateMagnifier(x + currentPageView.getLeft(), y + currentPageView.getTop(), 0, 0);
    }

    /**
     * Stores the new focus first, then notifies the reader's listener with the new type code when
     * the native area or its type changed. Example: moving from one text area to another calls
     * onSelectEditAreaChange(1), re-setting the same native area sends nothing, and null to null
     * sends nothing.
     */
    public void setCurrentEditArea(CPDFEditArea curArea) {
        int originAreaType = getEditAreaType();
        CPDFEditArea lastEditArea = currentEditArea;
        currentEditArea = curArea;
        if (null == readerView)
            return;

        int currentAreaType = getEditAreaType();
        OnSelectEditAreaChangeListener changeListener = readerView.getSelectEditAreaChangeListener();
        if (null == changeListener)
            return;
        if (lastEditArea != curArea) {
            if (lastEditArea == null || curArea == null || lastEditArea.getPtr() != curArea.getPtr() || originAreaType != currentAreaType) {
                changeListener.onSelectEditAreaChange(currentAreaType);
            }
        }
    }

    public CPDFEditArea getCurrentEditArea() {
        return currentEditArea;
    }

    public void adjustFocusAreaForKeyboard(int keyboardHeight) {
        // Scrolls up by however far the focused area's bottom falls below the screen height minus
        // the keyboard. Example: page view at y 500 and a bottom of 250 at scale 4 give 1500; a
        // 2000 px screen with an 800 px keyboard gives a limit of 1200, so it scrolls by 300. Path
        // areas are read as path areas, and any other non-text area as an image area here.
        if (readerView != null && currentEditArea != null && currentPageView != null) {
            RectF focusRect = new RectF();
            RectF pageRectSize = readerView.getPageNoZoomSize(((PageView)currentPageView).getPageNum());
            if (currentEditArea instanceof CPDFEditTextArea) {
                focusRect.set(((PageView)currentPageView).pdfPage.convertRectFromPage(readerView.isCropMode(), pageRectSize.width(), pageRectSize.height(),((CPDFEditTextArea)currentEditArea).getFrame(true)));
            } else if (currentEditArea instanceof CPDFEditPathArea) {
                focusRect.set(((PageView)currentPageView).pdfPage.convertRectFromPage(readerView.isCropMode(), pageRectSize.width(), pageRectSize.height(),((CPDFEditPathArea)currentEditArea).getFrame(true)));
            } else {
                focusRect.set(((PageView)currentPageView).pdfPage.convertRectFromPage(readerView.isCropMode(), pageRectSize.width(), pageRectSize.height(),((CPDFEditImageArea)currentEditArea).getFrame(true)));
            }
            // Multiplying and then dividing by the page-view scale leaves the rect in unzoomed
            // view units; the reader's own scale is applied below.
            focusRect.set(focusRect.left * ((PageView)currentPageView).getScaleValue(), focusRect.top * ((PageView)currentPageView).getScaleValue(), focusRect.right * ((PageView)currentPageView).getScaleValue(), focusRect.bottom * ((PageView)currentPageView).getScaleValue());
            TMathUtils.scaleRectF(focusRect, focusRect, 1 / ((PageView)currentPageView).getScaleValue());
            //进行缩放
            float scaleValue = readerView.getPDFScale(0);
            //获取在屏幕上的位置
            int[] locationInWindow = new int[2];
            currentPageView.getLocationInWindow(locationInWindow);
            int focusY = (int) (locationInWindow[1]+focusRect.bottom*scaleValue);
            int containerBottom = CPDFScreenUtils.getScreenHeight(readerView.getContext()) - keyboardHeight;
            if (focusY > containerBottom){
                readerView.flingTo(0,focusY-containerBottom);
            }
        }
    }

    /**
     * Returns 1 for text, 2 for image, 3 for path, and 0 for no focus or any other type.
     */
    public int getEditAreaType() {
        if (currentEditArea == null)
            return 0;

        if (currentEditArea instanceof CPDFEditTextArea) {
            return textAreaType;
        } else if (currentEditArea instanceof CPDFEditImageArea) {
            return imageAreaType;
        } else if (currentEditArea instanceof CPDFEditPathArea) {
            return 0x03; // pathAreaType
        }
        return 0;
    }

    /**
     * Only stores the value; callers do any cursor, menu or redraw work that goes with a mode
     * change.
     */
    void setEditMode(int mode) {
        this.editMode = mode;
    }

    int getEditMode() {
        return this.editMode;
    }

    /**
     * Null readers or page views are ignored. isOnlySet false enables the cursor and starts
     * blinking, and a message is posted only when blinking was off, so repeated calls do not start
     * parallel chains that would toggle faster.
     */
    public void setCurrentPageView(CPDFPageView pageView, boolean isOnlySet) {
        if (readerView == null) {
            return;
        }
        if (pageView == null) {
            return;
        }
        if (!isOnlySet) {
            if (!cursorEnabled) {
                cursorBlinkHandler.sendEmptyMessageDelayed(1, cursorBlinkInterval);
            }
            cursorEnabled = true;
        }
        currentPageView = pageView;
    }

    public boolean isCropping() {
        return cropImageArea != null;
    }

    /**
     * Copies the config into the paints, node flags, handle bitmap and keyboard margin; a null
     * config changes nothing. A dash pattern is applied only when the config has one, so an
     * earlier dash effect stays in place otherwise. Every reader child is cast to CPDFPageView to
     * pass on the selection handle images.
     */
    public void applyConfig(CPDFEditConfig editConfig) {
        if (editConfig == null) {
            return;
        }
        borderPaint.setStrokeWidth(editConfig.getDefaultBoardWidth());
        if (editConfig.getDefaultBorderDashArr()!=null) {
            borderPaint.setPathEffect(new DashPathEffect(editConfig.getDefaultBorderDashArr(),0));
        }
        borderPaint.setColor(editConfig.getDefaultBoardColor());

        focusBorderPaint.setColor(editConfig.getFocusBorderColor());
        focusBorderPaint.setStrokeWidth(editConfig.getFocusBorderWidth());
        if (editConfig.getFocusBorderDashArr()!=null) {
            focusBorderPaint.setPathEffect(new DashPathEffect(editConfig.getFocusBorderDashArr(),0));
        }
        
        cropBorderPaint.setColor(editConfig.getCropImageBorderColor());
        cropBorderPaint.setStrokeWidth(editConfig.getCropImageBorderWidth());
        if (editConfig.getImageCropBorderDashArr()!=null) {
            cropBorderPaint.setPathEffect(new DashPathEffect(editConfig.getImageCropBorderDashArr(),0));
        }

        cursorPaint.setStrokeWidth(editConfig.getCursorWidth());
        cursorPaint.setColor(editConfig.getCursorColor());

        // Touch node configuration
        touchNodeRadius = editConfig.getTouchNodeRadius();
        touchNodePaint.setColor(editConfig.getTouchNodeColor());
        
        // Text area endpoint configuration
        showLeftNodes = editConfig.isVisibleEditTextAreaLeftNodes();
        showRightNodes = editConfig.isVisibleEditTextAreaRightNodes();
        showTopNodes = editConfig.isVisibleEditTextAreaTopNodes();
        showBottomNodes = editConfig.isVisibleEditTextAreaBottomNodes();

        
        if (selectBitmap != null && !selectBitmap.isRecycled()) {
            selectBitmap.recycle();
            selectBitmap = null;
        }
        selectBitmap = BitmapFactory.decodeResource(context.getResources(), editConfig.getSelectDrawableRes());

        for (int i = 0; i < readerView.getChildCount(); i++) {
            ((CPDFPageView)readerView.getChildAt(i)).setSelectDrawableRes(editConfig.getSelectLeftDrawableRes(), editConfig.getSelectRightDrawableRes());
        }
        keyboardMarginBottom = editConfig.getWhenKeyboardShownMarginBottom();
    }

    /**
     * Clears the keyboard-handled flag and hides the keyboard, then recomputes the navigation bar
     * height (portrait with a bar only) and the screen height for the new configuration.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        keyboardHelper.setKeyboardHandled(false);
        bindKeyboardView(readerView);
        if (newConfig != null) {
            if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                if (CPDFScreenUtils.isHasNavigationBar(readerView.getContext())) {
                    navigationBarHeight = CPDFScreenUtils.getNavigationBarHeight(readerView.getContext());
                } else {
                    navigationBarHeight = 0;
                }
            } else {
                navigationBarHeight = 0;
            }
        }
        if (context != null) {
            screenHeight = context.getResources().getDisplayMetrics().heightPixels;
        }
    }

    /**
     * Matches by native pointer; an invalid or null area never counts as current.
     */
    protected boolean isCurrentArea(CPDFEditArea editArea) {
        if (null == currentEditArea)
            return false;

        if (null == editArea || !editArea.isValid())
            return false;
        if (currentEditArea.getPtr() == editArea.getPtr()) {
            return true;
        }
        return false;
    }

    /**
     * Only an image area whose native pointer equals the crop area's counts, so text and path
     * areas are never crop targets.
     */
    protected boolean isCropTarget(CPDFEditArea editArea) {
        if (null == cropImageArea)
            return false;

        if (null == editArea || !editArea.isValid())
            return false;
        if (editArea instanceof CPDFEditImageArea) {
            return cropImageArea.getPtr() == editArea.getPtr();
        }
        return false;
    }

    /**
     * Each area is drawn by the method for its type; the type checks are independent, and invalid
     * entries are skipped.
     */
    protected void drawEditAreas(CPDFPage page, Canvas canvas, CopyOnWriteArrayList<CPDFEditArea> editAreas, float scaleValue, Matrix matrix) {
        if (null == page || !page.isValid()) return;
        if (editAreas == null || editAreas.isEmpty()) return;

        for (CPDFEditArea editArea:editAreas) {
            if (editArea == null || !editArea.isValid()) continue;
            if (editArea instanceof CPDFEditTextArea) {
                drawTextArea(page, canvas, scaleValue, (CPDFEditTextArea)editArea, matrix);
            }
            if (editArea instanceof CPDFEditImageArea) {
                drawImageArea(page, canvas, scaleValue, (CPDFEditImageArea)editArea, matrix);
            }
            if (editArea instanceof CPDFEditPathArea) {
                drawPathArea(page, canvas, scaleValue, (CPDFEditPathArea)editArea, matrix);
            }
        }
    }

    /**
     * Returns the focused area when the point lies inside focusFrame. Outside modes 12 and 13 it
     * returns null as soon as tempRect, left by the last draw or hit test, is non-empty.
     */
    CPDFEditArea findAreaAt(float x, float y) {
        if (editMode != 12 && editMode != 13 && tempRect != null && !tempRect.isEmpty()) return null;
        
        if (focusFrame != null && focusFrame.contains(x, y)) {
            return currentEditArea;
        }

        return null;
    }

    /**
     * Only mode 12 moves to 13: the cursor is cleared and blinking stops, while the focused area
     * stays.
     */
    void endCursorInput() {
        if (editMode == 12) {
            setEditMode(13);
            moveCursorTo(null, false);
            cursorBlinkHandler.removeMessages(1);
            cursorEnabled = false;
        }
    }

    /**
     * Draws the cursor only on the page view holding the focused area and only with both character
     * points. The line runs from the low to the high point shifted right by half cursorWidth, and
     * the handle hangs below it while magnifierShown is true. Example: low point (100, 200) with
     * width 4 gives a handle rect of (82, 200, 122, 240).
     */
    void drawCursor(Canvas canvas, CPDFPageView pageView) {
        if (null == pageView) return;
        if (null == currentEditArea) return;
        int pageNum = ((PageView)pageView).getPageNum();
        if (currentEditArea.getPageNum() != pageNum) return;
        if (null == cursorPaint) return;
        if (cursorItem == null) {
            return;
        }
        if (cursorItem.getHighPoint() == null || cursorItem.getLowPoint() == null) {
            return;
        }
        if (cursorVisible) {
            cursorPaint.setAlpha(255);
        } else {
            cursorPaint.setAlpha(0);
        }

        PointF point = new PointF();
        PointF point1 = new PointF();
        CPDFPage page = readerView.getPDFDocument().pageAtIndex(pageNum);
        if (page == null || !page.isValid()) return;
        RectF pageRectSize = readerView.getPageNoZoomSize(((PageView)pageView).getPageNum());
        point.set(page.convertPointFromPage(readerView.isCropMode(),pageRectSize.width(), pageRectSize.height(), cursorItem.getLowPoint()));
        TMathUtils.scalePointF(point, point, ((PageView)pageView).getScaleValue());

        point1.set(page.convertPointFromPage(readerView.isCropMode(),pageRectSize.width(), pageRectSize.height(), cursorItem.getHighPoint()));
        TMathUtils.scalePointF(point1, point1, ((PageView)pageView).getScaleValue());
        // Drawing refreshes cursorPoint, so the keyboard helper and long-press lookups follow the
        // last painted position.
        this.cursorPoint.set(point);
        canvas.drawLine(point.x + cursorWidth / 2, point.y, point1.x + cursorWidth / 2, point1.y, cursorPaint);

        if (magnifierShown) {
            magnifierRect.set(point.x + cursorWidth / 2 - 20, point.y, point.x + cursorWidth / 2 + 20, point.y + magnifierHeight);
            if (null != selectBitmap) {
                canvas.drawBitmap(selectBitmap, null, magnifierRect, null);
            }
        }
    }

    /**
     * Returns true when the edit helper consumes the event. Cursor-handle grabs are checked first
     * in input mode; then, in mode 11 on the focused page or during a cursor drag, DOWN picks
     * dragMode, MOVE applies deltas for the area type, and UP commits and posts a menu.
     */
    boolean handleTouchEvent(CPDFPageView pageView, MotionEvent e) {
        if (e == null || !isPageReady(pageView)) {
            dragMode = CPDFEditPageDragHelper.EditDragMode.NONE;
            return false;
        }
        CPDFPage pdfPage = ((PageView)pageView).pdfPage;
        int pageNum = ((PageView)pageView).getPageNum();
        int rotation = pdfPage.getRotation();
        CPDFEditArea focusArea = currentEditArea;
        // In mode 12 a down is consumed only when it grabs the cursor handle; any other down
        // returns false so taps and selection handling can run.
        if (e.getAction() == MotionEvent.ACTION_DOWN && focusArea != null) {
            if (editMode == 12) {
                // Here the node radius is scaled but not doubled, the tolerance is 20, no page
                // size is passed and the scale is 1, unlike the hit test in mode 11 below.
                CPDFEditPageDragHelper.EditDragMode editDragMode = CPDFEditPageDragHelper.touchNode(e.getX(), e.getY(),
                        focusFrame,
                        touchNodeRadius * ((PageView)pageView).getScaleValue(),
                        20, magnifierShown, magnifierRect, rotation,
                        null,
                        1,
                        readerView.isCropMode());
                if (editDragMode == CPDFEditPageDragHelper.EditDragMode.TAP_CURSOR) {
                    if (null != readerView) {
                        ((CPDFReaderView) readerView).showMagnifierWindow();
                    }
                    magnifierHandler.removeMessages(2);
                    magnifierShown = true;
                    dragMode = editDragMode;
                } else {
                    return false;
                }
                return true;
            }
        }

        // The drag branch runs only in mode 11 on the page of the current page view, or while a
        // cursor drag started above is in progress.
        if (((currentPageView == null ? -1 : currentPageView.getPageNum()) == pageNum && editMode == 11) || dragMode == CPDFEditPageDragHelper.EditDragMode.TAP_CURSOR) {
            // 在矩形内的拖动逻辑
            CPDFEditArea editArea = pageView.findEditArea(focusArea);
            if (editArea == null || !editArea.isValid()) return false;

            switch (e.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    CPDFDocument document = readerView.getPDFDocument();
                    if (null == document) return true;
                    CPDFPage page = document.pageAtIndex(pageNum);
                    if (null == page || !page.isValid()) return false;
                    
                    RectF pageRectSize = readerView.getPageNoZoomSize(pageNum);
                    float x = e.getX();
                    float y = e.getY();

                    // While cropping, hits are tested against the crop rectangle instead of the
                    // image frame.
                    RectF checkFrame = isCropping() ? cropRect : focusFrame;
                    dragMode = CPDFEditPageDragHelper.touchNode(x, y,
                            checkFrame,
                            touchNodeRadius * 2 * ((PageView)pageView).getScaleValue(),
                            10, magnifierShown, magnifierRect, rotation,
                            pageRectSize,
                            ((PageView)pageView).getScaleValue(),
                            readerView.isCropMode());
                    if (dragMode != CPDFEditPageDragHelper.EditDragMode.NONE) {
                        hideContextMenu();
                        // Both pairs start at the down point; the raw pair moves with each MOVE,
                        // and the other pair stays for the check on UP.
                        downRawX = e.getRawX();
                        downX = e.getRawX();
                        downRawY = e.getRawY();
                        downY = e.getRawY();
                        // Math.abs keeps the ratio positive when the clip rect height is negative.
                        // Example: a 200 by -100 clip rect gives 2.
                        if (editArea instanceof CPDFEditImageArea) {
                            RectF clipRect = ((CPDFEditImageArea)editArea).getClipRect();
                            aspectRatio = Math.abs(clipRect.width() / clipRect.height());
                        }
                        return true;
                    } else {
                        return false;
                    }
                }
                case MotionEvent.ACTION_MOVE: {
                    // A move without a grabbed node is declined and flags the area as moving in
                    // the reader.
                    if (dragMode == CPDFEditPageDragHelper.EditDragMode.NONE) {
                        if (null != readerView) {
                            ((CPDFReaderView) readerView).setEditAreaMoving(true);
                        }
                        return false;
                    }

                    if (null != readerView) {
                        ((CPDFReaderView) readerView).setEditAreaMoving(false);
                    }
                    // Screen pixels since the last move, divided by the page-view scale. Example:
                    // 12 px at scale 2 give a delta of 6.
                    float dx = (e.getRawX() - downRawX) / ((PageView)pageView).getScaleValue();
                    float dy = (e.getRawY() - downRawY) / ((PageView)pageView).getScaleValue();
                    if (editArea instanceof CPDFEditTextArea) {
                        // 节点拖动与矩形拖动
                        if (dragMode == CPDFEditPageDragHelper.EditDragMode.LEFT ||
                                dragMode == CPDFEditPageDragHelper.EditDragMode.RIGHT ||
                                dragMode == CPDFEditPageDragHelper.EditDragMode.TOP ||
                                dragMode == CPDFEditPageDragHelper.EditDragMode.BOTTOM) {
                            // At 0 or 180 degrees the top and bottom nodes move the whole text
                            // area vertically, and at 90 or 270 the left and right nodes move it
                            // horizontally; a hidden node does nothing. Other edge drags resize
                            // through dragTapRectAlt.
                            if ((rotation == 0 || rotation == 180) &&
                                    (dragMode == CPDFEditPageDragHelper.EditDragMode.TOP ||
                                    dragMode == CPDFEditPageDragHelper.EditDragMode.BOTTOM)) {
                                if (dragMode == CPDFEditPageDragHelper.EditDragMode.TOP) {
                                    if (showTopNodes) {
                                        dragTapRect(pageView, editArea, 0, dy);
                                    }
                                } else if (dragMode == CPDFEditPageDragHelper.EditDragMode.BOTTOM) {
                                    if (showBottomNodes) {
                                        dragTapRect(pageView, editArea, 0, dy);
                                    }
                                }
                            } else if ((rotation == 90 || rotation == 270) &&
                                    (dragMode == CPDFEditPageDragHelper.EditDragMode.LEFT ||
                                    dragMode == CPDFEditPageDragHelper.EditDragMode.RIGHT)) {
                                if (dragMode == CPDFEditPageDragHelper.EditDragMode.LEFT) {
                                    if (showLeftNodes) {
                                        dragTapRect(pageView, editArea, dx, 0);
                                    }
                                } else if (dragMode == CPDFEditPageDragHelper.EditDragMode.RIGHT) {
                                    if (showRightNodes) {
                                        dragTapRect(pageView, editArea, dx, 0);
                                    }
                                }
                            } else {
                                dragTapRectAlt(pageView, editArea, dx, dy);
                            }
                        } else if (dragMode == CPDFEditPageDragHelper.EditDragMode.TAP_RECT) {
                            dragTapRect(pageView, editArea, dx, dy);
                        } else if (dragMode == CPDFEditPageDragHelper.EditDragMode.TAP_CURSOR && null != readerView) { // 需要在文本区域游标移动
                            PointF point = new PointF();
                            RectF pageRect = readerView.getPageNoZoomSize(pageNum);
                            CPDFPage page = readerView.getPDFDocument().pageAtIndex(pageNum);
                            if (null == page || !page.isValid()) return false;
                            TMathUtils.scalePointF(new PointF(e.getX(), e.getY() - 40), point, 1 / ((PageView)pageView).getScaleValue());
                            PointF pageP = page.convertPointToPage(readerView.isCropMode(),pageRect.width(), pageRect.height(), point);
                            CPDFEditCharItem editCharItem = ((CPDFEditTextArea) editArea).selectCharItemAtPos(pageP.x, pageP.y);
                            if (editCharItem != null) {
                                moveCursorTo(editCharItem, false);
                            }
                            pageView.requestRefresh();

                            showMagnifierAt(e.getX(), e.getY()-20);
                        }
                    }
                    if (editArea instanceof CPDFEditImageArea) {
                        // Crop drags multiply the deltas back into page-view pixels, because
                        // cropRect is kept in pixels, and negate y to undo the page-axis flip.
                        // Example: dy of 6 at scale 2 moves a top edge by -12 in the dyTop slot.
                        if (isCropping()) {
                            if (dragMode == CPDFEditPageDragHelper.EditDragMode.LEFT_TOP) { // TOP_LEFT
                                applyCropRect(pageView, focusFrame, cropRect, dx * ((PageView)pageView).getScaleValue(), -dy * ((PageView)pageView).getScaleValue(), 0, 0, dragMode);
                            } else if (dragMode == CPDFEditPageDragHelper.EditDragMode.LEFT_BOTTOM) { // BOTTOM_LEFT
                                applyCropRect(pageView, focusFrame, cropRect, dx * ((PageView)pageView).getScaleValue(), 0, 0, -dy * ((PageView)pageView).getScaleValue(), dragMode);
                            } else if (dragMode == CPDFEditPageDragHelper.EditDragMode.RIGHT_TOP) { // TOP_RIGHT
                                applyCropRect(pageView, focusFrame, cropRect, 0, -dy * ((PageView)pageView).getScaleValue(), dx * ((PageView)pageView).getScaleValue(), 0, dragMode);
                            } else if (dragMode == CPDFEditPageDragHelper.EditDragMode.RIGHT_BOTTOM) { // BOTTOM_RIGHT
                                applyCropRect(pageView, focusFrame, cropRect, 0, 0, dx * ((PageView)pageView).getScaleValue(), -dy * ((PageView)pageView).getScaleValue(), dragMode);
                            } else if (dragMode == CPDFEditPageDragHelper.EditDragMode.TAP_RECT) {
                                applyCropRect(pageView, focusFrame, cropRect, dx * ((PageView)pageView).getScaleValue(), -dy * ((PageView)pageView).getScaleValue(), dx * ((PageView)pageView).getScaleValue(), -dy * ((PageView)pageView).getScaleValue(), dragMode);
                            }
                        } else {
                            if (dragMode == CPDFEditPageDragHelper.EditDragMode.LEFT_TOP ||
                                    dragMode == CPDFEditPageDragHelper.EditDragMode.LEFT_BOTTOM ||
                                    dragMode == CPDFEditPageDragHelper.EditDragMode.RIGHT_TOP ||
                                    dragMode == CPDFEditPageDragHelper.EditDragMode.RIGHT_BOTTOM) {
                                dragCorner(pageView, editArea, dx, dy);
                            } else if (dragMode == CPDFEditPageDragHelper.EditDragMode.TAP_RECT) {
                                dragEditArea(pageView, editArea, dx, dy);
                            }
                        }
                    }
                    if (editArea instanceof CPDFEditPathArea && dragMode == CPDFEditPageDragHelper.EditDragMode.TAP_RECT) {
                        dragTapRect(pageView, editArea, dx, dy);
                    }
                    // Moving the reference point makes the next move's deltas relative to this
                    // event, not to the down point.
                    downRawX = e.getRawX();
                    downRawY = e.getRawY();
                    return true;
                }
                case MotionEvent.ACTION_UP: {
                    if (null != readerView) {
                        ((CPDFReaderView) readerView).setEditAreaMoving(true);
                    }
                    
                    // Ending a cursor drag closes the magnifier window but keeps the handle
                    // visible for 3000 ms, and returns false so the tap is not taken as consumed.
                    if (dragMode == CPDFEditPageDragHelper.EditDragMode.TAP_CURSOR) {
                        if (null != readerView) {
                            ((CPDFReaderView) readerView).dismissMagnifierWindow();
                        }
                        setMagnifierShown(true);
                        return false;
                    }
                    if (editArea instanceof CPDFEditTextArea) {
                        CPDFEditTextArea textArea = (CPDFEditTextArea) editArea;
                        showContextMenu(IContextMenuShowListener.ContextMenuType.EditTextArea, textArea);
                    }
                    if (editArea instanceof CPDFEditImageArea) {
                        CPDFEditImageArea imageArea = (CPDFEditImageArea) editArea;
                        if (isCropping()) {
                            showContextMenu(IContextMenuShowListener.ContextMenuType.CropImageArea, imageArea);
                        } else {
                            showContextMenu(IContextMenuShowListener.ContextMenuType.EditImageArea, imageArea);
                        }
                        // Clearing the display frames makes drawImageArea go back to the clip
                        // rect.
                        imageArea.setDisplayFrame(null);
                        imageArea.setDisplayClipFrame(null);
                    }
                    if (editArea instanceof CPDFEditPathArea) {
                        CPDFEditPathArea pathArea = (CPDFEditPathArea) editArea;
                        showContextMenu(IContextMenuShowListener.ContextMenuType.EditPathArea, pathArea);
                    }
                    // The final zero-delta call with true is made only when the finger left its
                    // down point, so a plain tap does not commit a drag. dragMode is left as it is
                    // until the next down or cancel.
                    if (e.getRawX() != downX || e.getRawY() != downY) {
                        pageView.dragEditArea(editArea, 0, 0, 0, 0, true, dragMode);
                    }
                    setCurrentEditArea(editArea);
                    return false;
                }
                case MotionEvent.ACTION_CANCEL: {
                    dragMode = CPDFEditPageDragHelper.EditDragMode.NONE;
                    return true;
                }
                default: return true;
            }
        }
        // Events outside the drag branch reset dragMode so a later move cannot resume an old drag.
        dragMode = CPDFEditPageDragHelper.EditDragMode.NONE;
        return false;
    }

    /**
     * Copies the text area natively into clipboardPtr and puts its plain text on the system
     * clipboard. Its frame size is recorded for a later paste, and mode goes to 10 directly. A
     * zero native handle stops before the system clipboard changes.
     */
    void copyTextAreaToClipboard(CPDFPageView pageView, CPDFEditPage pdfPage) {
        if (readerView == null) {
            return;
        }
        if (pageView == null) {
            return;
        }
        if (pdfPage == null || !pdfPage.isValid()) return;
        CPDFEditArea editArea = pageView.findEditArea(currentEditArea);
        if (editArea == null || !editArea.isValid()) return;
        if (!(editArea instanceof CPDFEditTextArea)) return;

        CPDFEditTextArea textArea = (CPDFEditTextArea) editArea;
        clipboardPtr = pdfPage.copyTextArea(textArea);
        if (!hasClipboardPtr()) return;

        CPDFTextUtils.setClipData(pageView.getContext(), null, textArea.getAllText());

        RectF textRect = textArea.getFrame(false);
        if (textRect == null) return;

        this.clipboardWidth = (int) textRect.width();
        this.clipboardHeight = (int) textRect.height();

        editMode = 10;
        ((PageView)pageView).invalidate();
    }
    /**
     * Puts only plain text on the system clipboard and clears the native handle; the stored width
     * and height keep their old values.
     */
    void copyAllText(CPDFPageView pageView, CPDFEditPage pdfPage) {
        if (readerView == null) {
            return;
        }
        if (pageView == null) {
            return;
        }
        if (pdfPage == null || !pdfPage.isValid()) return;
        CPDFEditArea editArea = pageView.findEditArea(currentEditArea);
        if (editArea == null || !editArea.isValid()) return;
        if (!(editArea instanceof CPDFEditTextArea)) return;

        clearClipboardPtr();
        CPDFEditTextArea textArea = (CPDFEditTextArea) editArea;
        CPDFTextUtils.setClipData(pageView.getContext(), null, textArea.getAllText());

        editMode = 10;
        ((PageView)pageView).invalidate();
    }

    /**
     * Like copyAllText, but it also records the frame size and does not redraw the page view.
     */
    void copyTextAreaText(CPDFPageView pageView, CPDFEditPage pdfPage) {
        if (readerView == null) {
            return;
        }
        if (pageView == null) {
            return;
        }
        if (pdfPage == null || !pdfPage.isValid()) return;
        CPDFEditArea editArea = pageView.findEditArea(currentEditArea);
        if (editArea == null || !editArea.isValid()) return;
        if (!(editArea instanceof CPDFEditTextArea)) return;

        clearClipboardPtr();
        CPDFEditTextArea textArea = (CPDFEditTextArea) editArea;
        String text = textArea.getAllText();
        CPDFTextUtils.setClipData(pageView.getContext(), null, text);
        RectF textRect = textArea.getFrame(false);
        this.clipboardWidth = (int) textRect.width();
        this.clipboardHeight = (int) textRect.height();
        editMode = 10;
    }

    /**
     * Cuts the text area natively, with the same clipboard and size bookkeeping as
     * copyTextAreaToClipboard.
     */
    void cutTextAreaToClipboard(CPDFPageView pageView, CPDFEditPage pdfPage) {
        if (readerView == null) {
            return;
        }
        if (pageView == null) {
            return;
        }
        if (pdfPage == null || !pdfPage.isValid()) return;
        CPDFEditArea editArea = pageView.findEditArea(currentEditArea);
        if (editArea == null || !editArea.isValid()) return;
        if (!(editArea instanceof CPDFEditTextArea)) return;

        CPDFEditTextArea textArea = (CPDFEditTextArea) editArea;
        clipboardPtr = pdfPage.cutTextArea(textArea);
        if (!hasClipboardPtr()) return;

        CPDFTextUtils.setClipData(pageView.getContext(), null, textArea.getAllText());

        RectF textRect = textArea.getFrame(false);
        if (textRect == null) return;
        this.clipboardWidth = (int) textRect.width();
        this.clipboardHeight = (int) textRect.height();
        editMode = 10;
        ((PageView)pageView).invalidate();
    }

    /**
     * Places the cursor in the focused text area at page point (x, y), or at the end of its text
     * for (-1, -1), then enters mode 12, scrolls to the cursor, starts blinking and shows the
     * keyboard. A visible keyboard is first hidden and the work delayed 400 ms.
     */
    void selectTextAt(CPDFPageView pageView, float x, float y) {
        if (readerView == null) {
            return;
        }
        if (pageView == null) {
            return;
        }
        int delaySelect = 0;
        if (keyboardHelper.getKeyboardHeight() > 0) {
            bindKeyboardView(readerView);
            delaySelect = 400;
        }

        readerView.postDelayed(() -> {
            // The area is looked up when the task runs, so a focus change during the delay is
            // followed.
            CPDFEditArea editArea = pageView.findEditArea(currentEditArea);
            if (editArea == null || !editArea.isValid()) return;
            if (!(editArea instanceof CPDFEditTextArea)) return;

            CPDFEditTextArea textArea = (CPDFEditTextArea) editArea;
            setEditMode(12);
            CPDFEditCharItem areaItem;
            if (x == -1 && y == -1) {
                areaItem = textArea.getEndCharPlace();
            } else {
                areaItem = textArea.selectCharItemAtPos(x, y);
            }
            if (areaItem == null) {
                return;
            }
            moveCursorTo(areaItem, true);
            setCurrentPageView(pageView, false);
            hideContextMenu();
            PointF point = new PointF();
            RectF pageRectSize = readerView.getPageNoZoomSize(((PageView)pageView).getPageNum());
            point.set(readerView.getPDFDocument().pageAtIndex(((PageView)pageView).getPageNum()).convertPointFromPage(readerView.isCropMode(), pageRectSize.width(), pageRectSize.height(),areaItem.getLowPoint()));
            TMathUtils.scalePointF(point, point, ((PageView)pageView).getScaleValue());
            cursorPoint.set(point);
            unbindKeyboardView(readerView);
        }, delaySelect);
    }

    float getAspectRatio() {
        return aspectRatio;
    }

    /**
     * Inserts the system clipboard text with emoji filtered out at the cursor; with no cursor,
     * performEditActionOnView still does nothing.
     */
    void pasteFromClipboard() {
        if (readerView == null) {
            return;
        }
        if (currentEditArea == null && cursorItem == null) return;
        performEditAction(0, CPDFTextUtils.filterEmoji(CPDFTextUtils.getClipData(readerView.getContext())));
    }

    /**
     * Re-resolves and re-sets the focus, then either selects the whole text or runs a long press
     * at cursorPoint, and shows the selection menu. Empty text (begin equals end) or a failed long
     * press only hides the menu. On success the cursor input ends with mode 13.
     */
    void showSelectionMenu(CPDFPageView pageView, IEditSelectionHelper editSelectionHelper, boolean isSelectAll) {
        if (editSelectionHelper == null) {
            return;
        }
        if (readerView == null) {
            return;
        }
        if (pageView == null) {
            return;
        }
        CPDFEditArea editArea = pageView.findEditArea(currentEditArea);
        setCurrentEditArea(editArea);

        if (currentEditArea == null || !currentEditArea.isValid()) return;
        if (!(currentEditArea instanceof CPDFEditTextArea)) return;
        CPDFEditTextArea textArea = (CPDFEditTextArea) currentEditArea;
        if (!(editSelectionHelper instanceof CPDFEditPageSelections)) return;
        CPDFEditPageSelections pageSelections = (CPDFEditPageSelections) editSelectionHelper;
        pageSelections.setCurrentFocusTextArea(textArea);

        if (isSelectAll) {
            CPDFEditCharItem start = textArea.getBeginCharPlace();
            CPDFEditCharItem end = textArea.getEndCharPlace();
            if (start == null || end == null) {
                hideContextMenu();
                return;
            }
            if (start.equals(end)) {
                hideContextMenu();
                return;
            }
            pageSelections.updateSelections(textArea, start, end);
        } else {
            if (!pageSelections.onLongPress(cursorPoint.x, cursorPoint.y)) {
                hideContextMenu();
                return;
            }
        }
        hideContextMenu();
        pageSelections.showContextMenu();
        endCursorInput();
    }

    /**
     * Finds the selection with the smallest top and the one with the largest bottom, in page-view
     * pixels, and applies the function to the text from the first one's begin to the last one's
     * end. Example: tops 10, 30, 50 with bottoms 20, 40, 60 pick indices 0 and 2. Every branch
     * ends in mode 12 with blinking and selections cleared.
     */
    void applySelectionFunc(CPDFPageView pageView, IEditSelectionHelper selectionHelper, CPDFPageView.EditTextSelectFuncType selectFuncType) {
        if (selectionHelper == null) {
            return;
        }
        if (readerView == null) {
            return;
        }
        if (pageView == null) {
            return;
        }
        CPDFEditArea editArea = pageView.findEditArea(currentEditArea);
        if (editArea == null || !editArea.isValid()) return;
        if (!(editArea instanceof CPDFEditTextArea)) return;

        CPDFEditTextArea textArea = (CPDFEditTextArea) editArea;

        List<CPDFEditSelection> selections = selectionHelper.getSelections();
        if (selections == null || selections.isEmpty()) return;
        RectF selectionCombineRF = new RectF();
        RectF leastRF = new RectF();
        RectF currentRF ;
        float scaleValue = ((PageView)pageView).getScaleValue();
        CPDFDocument document = readerView.getPDFDocument();
        if (null == document) return;
        CPDFPage page = document.pageAtIndex(((PageView)pageView).getPageNum());
        RectF pageRectSize = readerView.getPageNoZoomSize(((PageView)pageView).getPageNum());
        int leastUpIndex = 0;
        int leastDownIndex = 0;
        for (int i = 0; i < selections.size(); i++) {
            // 获得描述矩形
            RectF frame = selections.get(i).getRectF();
            // 转换坐标系
            currentRF = page.convertRectFromPage(readerView.isCropMode(), pageRectSize.width(), pageRectSize.height(), frame);
            // 进行缩放
            TMathUtils.scaleRectF(currentRF, currentRF, scaleValue);
            // 判断当前文本实体的高度范围，即判断计是当前文本实体中最高还是最低
            if (leastRF.isEmpty()) { // 第一个默认为最高 .最低
                leastRF.set(currentRF);
            } else {
                if (leastRF.top > currentRF.top) {
                    leastRF.set(currentRF);
                    leastUpIndex = i;
                }
            }
            if (selectionCombineRF.isEmpty()) { // 第一个默认为最高 .最低
                selectionCombineRF.set(currentRF);
            } else {
                if (selectionCombineRF.bottom < currentRF.bottom) {
                    selectionCombineRF.set(currentRF);
                    leastDownIndex = i;
                }
            }
        }
        CPDFEditSelection selection = selections.get(leastUpIndex);
        CPDFEditSelection endSelection = selections.get(leastDownIndex);
        if (null == selection || null == endSelection) return;

        // CUT copies the range to the system clipboard first when it is not empty; then DELETE and
        // CUT both delete it and put the cursor where the deletion left off.
        if (selectFuncType == CPDFPageView.EditTextSelectFuncType.DELETE || selectFuncType == CPDFPageView.EditTextSelectFuncType.CUT) {
            if (selectFuncType == CPDFPageView.EditTextSelectFuncType.CUT) {
                String cutText = textArea.getText(selection.getBeginPlace(), endSelection.getEndPlace());
                if (!TextUtils.isEmpty(cutText)) {
                    CPDFTextUtils.setClipData(pageView.getContext(), null, cutText);
                    clearClipboardPtr();
                    this.clipboardWidth = 0;
                    this.clipboardHeight = 0;
                }
            }
            CPDFEditCharItem deleteCharItem = textArea.deleteText(selection.getBeginPlace(), endSelection.getEndPlace());
            if (null == deleteCharItem) return;
            pageView.updateEditFrame(textArea);
            moveCursorTo(deleteCharItem, true);
            cursorItem = deleteCharItem;
            setCurrentPageView(pageView, false);
            selectionHelper.cancelSelections(false);
            setEditMode(12);
        } else if (selectFuncType == CPDFPageView.EditTextSelectFuncType.COPY) {
            String text = textArea.getText(selection.getBeginPlace(), endSelection.getEndPlace());
            if (!TextUtils.isEmpty(text)) {
                CPDFTextUtils.setClipData(pageView.getContext(), null, text);
                clearClipboardPtr();
                this.clipboardWidth = 0;
                this.clipboardHeight = 0;
            }
            // After a copy, the cursor goes to the character at the right-center of the bottom
            // selection's rectangle in page coordinates.
            cursorItem = textArea.selectCharItemAtPos(selections.get(leastDownIndex).getRectF().right, selections.get(leastDownIndex).getRectF().centerY());
            if (null != cursorItem) {
                moveCursorTo(cursorItem, true);
            }
            setEditMode(12);
            setCurrentPageView(pageView, false);
            selectionHelper.cancelSelections(false);
        } else if (selectFuncType == CPDFPageView.EditTextSelectFuncType.INSERT_TEXT_RANGE) {
            // Replaces the selected range with the system clipboard text.
            CPDFEditCharItem insertTextRangeCharItem = textArea.insertTextRange(selection.getBeginPlace(), endSelection.getEndPlace(), CPDFTextUtils.getClipData(pageView.getContext()));
            pageView.updateEditFrame(textArea);
            moveCursorTo(insertTextRangeCharItem, true);
            cursorItem = insertTextRangeCharItem;
            setCurrentPageView(pageView, false);
            selectionHelper.cancelSelections(false);
            setEditMode(12);
        }
    }

    public void setCropRectChangedCallback(CPDFPageView.CropRectChangedCallback cropRectChangedCallback) {
        this.cropRectChangedCallback = cropRectChangedCallback;
    }

    public void setCropStatusChangCallback(CPDFPageView.CropStatusChangCallback cropStatusChangCallback) {
        this.cropStatusChangCallback = cropStatusChangCallback;
    }

    /**
     * Starts cropping the focused area, which must be an image area because of the cast. Its clip
     * rect becomes cropRect in page-view pixels at scale. Example: a clip rect left of 50 unzoomed
     * at scale 2 gives a crop left of 100. The listener is told cropping started.
     */
    protected boolean startCrop(CPDFPageView pageView, CPDFPage page, float scale) {
        if (pageView == null) {
            return false;
        }
        if (readerView == null) {
            return false;
        }
        if (page == null || !page.isValid()) return false;
        if (currentEditArea == null) return false;
        cropScale = scale;
        cropImageArea = (CPDFEditImageArea) currentEditArea;
        RectF pageRectSize = readerView.getPageNoZoomSize(page.getPageNum());
        cropRect.set(page.convertRectFromPage(readerView.isCropMode(),pageRectSize.width(), pageRectSize.height(), ((CPDFEditImageArea)currentEditArea).getClipRect()));
        cropRect.set(cropRect.left * scale, cropRect.top * scale, cropRect.right * scale, cropRect.bottom * scale);
        if (null != cropStatusChangCallback) {
            cropStatusChangCallback.onStartCrop();
        }
        return true;
    }

    /**
     * Always clears the crop state and tells the listener, even when no crop was running; returns
     * true.
     */
    public boolean endCrop() {
        cropImageArea = null;
        cropScale = 1;
        if (null != cropStatusChangCallback) {
            cropStatusChangCallback.onEndCrop();
        }
        return true;
    }

    /**
     * Divides cropRect by the page-view scale into unzoomed units, converts it in place to page
     * coordinates (initR is the same object as cropR), and cuts the image to it. Then the page
     * view leaves crop mode and the mode goes to 10.
     */
    void applyCrop(CPDFPageView pageView) {
        if (readerView == null) {
            return;
        }
        if (pageView == null) {
            return;
        }
        CPDFEditArea editArea = pageView.findEditArea(currentEditArea);
        if (editArea == null || !editArea.isValid()) return;
        if (!(editArea instanceof CPDFEditImageArea)) return;

        CPDFEditImageArea imageArea = (CPDFEditImageArea)editArea;
        RectF cropR = new RectF();
        RectF initR = cropR;
        RectF pageRectSize = readerView.getPageNoZoomSize(((PageView)pageView).pdfPage.getPageNum());
        cropR.set(cropRect.left / ((PageView)pageView).getScaleValue(), cropRect.top / ((PageView)pageView).getScaleValue(), cropRect.right / ((PageView)pageView).getScaleValue(), cropRect.bottom / ((PageView)pageView).getScaleValue());

        // 转换为PDF页面坐标系
        cropR.set(((PageView)pageView).pdfPage.convertRectToPage(readerView.isCropMode(),pageRectSize.width(), pageRectSize.height(), initR));
        imageArea.cutWithRect(cropR.left, cropR.top, cropR.right, cropR.bottom);
        pageView.exitImageAreaCrop();
        pageView.updateEditFrame(imageArea);
        setEditMode(10);
    }

    /**
     * After rotating, currentEditArea is pointed at the list entry with the same native pointer,
     * so later lookups use the object the page view now holds.
     */
    void rotateImageArea(CPDFPageView pageView, float rotation) {
        if (readerView == null) {
            return;
        }
        if (pageView == null) {
            return;
        }
        CPDFEditArea editArea = pageView.findEditArea(currentEditArea);
        if (editArea == null || !editArea.isValid()) return;
        if (!(editArea instanceof CPDFEditImageArea)) return;

        CPDFEditImageArea imageArea = (CPDFEditImageArea) editArea;
        imageArea.rotate(rotation);
        pageView.updateEditFrame(imageArea);
        CopyOnWriteArrayList<CPDFEditArea> editAreaList = pageView.getEditAreas();
        if (editAreaList == null) return;
        for (CPDFEditArea area:editAreaList) {
            if (area == null) continue;
            if (area.getPtr() == imageArea.getPtr()) {
                currentEditArea = area;
            }
        }
    }

    /**
     * Type 0 mirrors horizontally; any other value mirrors vertically.
     */
    void mirrorImageArea(CPDFPageView pageView, int type) {
        if (readerView == null) {
            return;
        }
        if (pageView == null) {
            return;
        }
        CPDFEditArea editArea = pageView.findEditArea(currentEditArea);
        if (editArea == null || !editArea.isValid()) return;
        if (!(editArea instanceof CPDFEditImageArea)) return;
        CPDFEditImageArea imageArea = (CPDFEditImageArea) editArea;

        if (type == 0) {
            imageArea.horizontalMirror();
        } else {
            imageArea.verticleMirror();
        }
        pageView.updateEditFrame(imageArea);
    }

    /**
     * An empty path saves the image to the gallery; otherwise the image is written to the given
     * path. Returns false when there is no focused image area.
     */
    boolean saveImage(CPDFPageView pageView, String imagePath) {
        if (readerView == null) {
            return false;
        }
        if (pageView == null) {
            return false;
        }
        CPDFEditArea editArea = pageView.findEditArea(currentEditArea);
        if (editArea == null || !editArea.isValid()) return false;

        if (!(editArea instanceof CPDFEditImageArea)) return false;

        CPDFEditImageArea imageArea = (CPDFEditImageArea) editArea;
        if (TextUtils.isEmpty(imagePath)) {
            return CPDFBitmapUtils.saveImageToGallery2(context, imageArea.getImage());
        } else {
            return imageArea.extractImage(imagePath);
        }
    }

    /**
     * Sets the transparency without updating the frame or redrawing.
     */
    void setImageTransparency(CPDFPageView pageView, float tranceparancy) {
        if (readerView == null) {
            return;
        }
        if (pageView == null) {
            return;
        }
        CPDFEditArea editArea = pageView.findEditArea(currentEditArea);
        if (editArea == null || !editArea.isValid()) return;
        if (!(editArea instanceof CPDFEditImageArea)) return;
        CPDFEditImageArea imageArea = (CPDFEditImageArea) editArea;

        imageArea.setTransparency(tranceparancy);
    }

    /**
     * Removes the focused area from the edit page by its type, then clears focus, menu and edit
     * state.
     */
    void deleteEditArea(CPDFPageView pageView, CPDFEditPage pdfPage) {
        if (readerView == null) {
            return;
        }
        if (pageView == null) {
            return;
        }
        if (pdfPage == null || !pdfPage.isValid()) return;
        CPDFEditArea editArea = pageView.findEditArea(currentEditArea);
        if (editArea == null || !editArea.isValid()) return;

        if (editArea instanceof CPDFEditTextArea) {
            pdfPage.removeArea((CPDFEditTextArea) editArea);
        } else if (editArea instanceof CPDFEditImageArea) {
            pdfPage.removeArea((CPDFEditImageArea) editArea);
        } else if (editArea instanceof CPDFEditPathArea) {
            pdfPage.removeArea((CPDFEditPathArea) editArea);
        }
        setCurrentEditArea(null);
        hideContextMenu();
        dismissEditState();
    }

    /**
     * Decodes the picture at imageUri and fits it into the current clip rect's width, shrinking to
     * its height if needed, anchored at the top-left in page coordinates where y grows upward.
     * Decode errors leave bitmap null and return false. Focus is cleared whether or not the
     * replacement succeeds.
     */
    boolean replaceImageWithUri(CPDFPageView pageView, CPDFEditPage pdfPage, Uri imageUri) {
        if (imageUri == null) {
            return false;
        }
        if (readerView == null) {
            return false;
        }
        if (pageView == null){
            return false;
        }
        if (pdfPage == null || !pdfPage.isValid()) return false;
        CPDFEditArea editArea = pageView.findEditArea(currentEditArea);
        if (editArea == null || !editArea.isValid()) return false;

        if (!(editArea instanceof CPDFEditImageArea)) return false;

        CPDFEditImageArea imageArea = (CPDFEditImageArea) editArea;
        ContentResolver resolver = readerView.getContext().getContentResolver();
        if (resolver == null) return false;
        Bitmap bitmap = null;
        try (InputStream inputStream = resolver.openInputStream(imageUri)) {
            bitmap = BitmapFactory.decodeStream(inputStream);
        } catch (Exception ignored) {
        }

        if (bitmap == null) return false;

        RectF cropRect = imageArea.getClipRect();
        RectF imageR = cropRect;
        // Example: a 200-wide, 150-tall clip rect with a 400 by 100 bitmap (ratio 4) gives 200 by
        // 50; a 100 by 200 bitmap (ratio 0.5) first gives a height of 400, which is cut to 150
        // with a width of 75.
        float aspectRatio = bitmap.getWidth() * 1.0f / bitmap.getHeight();
        float maxW = imageR.width();
        float maxH = maxW / aspectRatio;
        if (maxH > Math.abs(imageR.height())) {
            maxH = Math.abs(imageR.height());
            maxW = maxH * aspectRatio;
        }
        imageR.right = imageR.left + maxW;
        imageR.bottom = imageR.top - maxH;
        RectF pageRectSize = ((PageView)pageView).parentView.getPageNoZoomSize(((PageView)pageView).getPageNum());
        if (tempRect.left + maxW > pageRectSize.width()) {
            tempRect.left = pageRectSize.width() - maxW;
        }
        if (tempRect.top - maxH < 0) {
            tempRect.top = maxH;
        }
        CPDFEditImageArea replaceImageArea = pdfPage.replaceEditImageAreaWithBitmap(imageArea, imageR, bitmap);
        setCurrentEditArea(null);
        hideContextMenu();
        dismissEditState();
        return replaceImageArea != null;
    }

    /**
     * Like replaceImageWithUri, but only the file's bounds are decoded to get the ratio, and the
     * edit page loads the picture from the path itself.
     */
    boolean replaceImageWithPath(CPDFPageView pageView, CPDFEditPage pdfPage, String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        if (readerView == null) {
            return false;
        }
        if (pageView == null){
            return false;
        }
        if (pdfPage == null || !pdfPage.isValid()) return false;

        CPDFEditArea editArea = pageView.findEditArea(currentEditArea);
        if (editArea == null || !editArea.isValid()) return false;
        if (!(editArea instanceof CPDFEditImageArea)) return false;

        CPDFEditImageArea imageArea = (CPDFEditImageArea) editArea;
        RectF cropRect = imageArea.getClipRect();

        RectF imageR = cropRect;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        float aspectRatio = options.outWidth * 1.f / options.outHeight;
        float maxW = imageR.width();
        float maxH = maxW / aspectRatio;
        if (maxH > Math.abs(imageR.height())) {
            maxH = Math.abs(imageR.height());
            maxW = maxH * aspectRatio;
        }
        imageR.right = imageR.left + maxW;
        imageR.bottom = imageR.top - maxH;
        RectF pageRectSize = ((PageView)pageView).parentView.getPageNoZoomSize(((PageView)pageView).getPageNum());
        if (tempRect.left + maxW > pageRectSize.width()) {
            tempRect.left = pageRectSize.width() - maxW;
        }
        if (tempRect.top - maxH < 0) {
            tempRect.top = maxH;
        }
        CPDFEditImageArea replaceImageArea = pdfPage.replaceEditImageAreaWithBitmap(imageArea, imageR, path, null);
        setCurrentEditArea(null);
        hideContextMenu();
        dismissEditState();
        return replaceImageArea != null;
    }

    /**
     * Copies the image area natively and empties the system clipboard text, so a later paste has
     * no plain text. Mode is not changed, unlike the cut.
     */
    void copyImageArea(CPDFPageView pageView, CPDFEditPage pdfPage) {
        if (readerView == null) {
            return;
        }
        if (pageView == null) {
            return;
        }
        if (pdfPage == null || !pdfPage.isValid()) return;
        CPDFEditArea editArea = pageView.findEditArea(currentEditArea);
        if (editArea == null || !editArea.isValid()) return;
        if (!(editArea instanceof CPDFEditImageArea)) return;

        CPDFEditImageArea imageArea = (CPDFEditImageArea) editArea;
        clipboardPtr = pdfPage.copyImageArea(imageArea);
        if (!hasClipboardPtr()) return;
        CPDFTextUtils.setClipData(pageView.getContext(), null, "");

        RectF imageRect = imageArea.getFrame(false);
        if (imageRect == null) return;

        this.clipboardWidth = (int) imageRect.width();
        this.clipboardHeight = (int) imageRect.height();

        ((PageView)pageView).invalidate();
    }

    /**
     * Cuts the image area natively, with the same bookkeeping as copyImageArea, and returns to
     * mode 10.
     */
    void cutImageArea(CPDFPageView pageView, CPDFEditPage pdfPage) {
        if (readerView == null) {
            return;
        }
        if (pageView == null) {
            return;
        }
        if (pdfPage == null || !pdfPage.isValid()) return;
        CPDFEditArea editArea = pageView.findEditArea(currentEditArea);
        if (editArea == null || !editArea.isValid()) return;
        if (!(editArea instanceof CPDFEditImageArea)) return;

        CPDFEditImageArea imageArea = (CPDFEditImageArea) editArea;
        clipboardPtr = pdfPage.cutImageArea(imageArea);
        if (!hasClipboardPtr()) return;
        CPDFTextUtils.setClipData(pageView.getContext(), null, "");

        RectF imageRect = imageArea.getFrame(false);
        if (imageRect == null) return;

        this.clipboardWidth = (int) imageRect.width();
        this.clipboardHeight = (int) imageRect.height();

        editMode = 10;
        ((PageView)pageView).invalidate();
    }

    /**
     * Showing restarts the 3000 ms hide timer; hiding only clears the flag and leaves any pending
     * message, which sets it false again.
     */
    void setMagnifierShown(boolean isShow) {
        magnifierShown = isShow;
        if (isShow) {
            magnifierHandler.removeMessages(2);
            magnifierHandler.sendEmptyMessageDelayed(2, 3000);
        }
    }

    long getClipboardPtr() {
        return clipboardPtr;
    }

    int getClipboardWidth() {
        return clipboardWidth;
    }

    int getClipboardHeight() {
        return clipboardHeight;
    }

    /**
     * Divides the tap point by the page-view scale and tests it against the area's rectangle in
     * unzoomed view units: the clip rect for images, the frame otherwise. A text hit also stores
     * the character under the tap as cursorItem. Hits go on to handleAreaTap; misses return false.
     * tempRect is overwritten either way.
     */
    boolean hitTestArea(CPDFPageView pageView, CPDFEditArea editArea, float rawClickX, float rawClickY) {
        if (readerView == null) {
            return false;
        }
        if (editArea == null || !editArea.isValid()) return false;
        CPDFDocument document = readerView.getPDFDocument();
        if (null == document) return false;
        if (pageView == null) return false;

        int pageNum = ((PageView)pageView).getPageNum();
        CPDFPage page = document.pageAtIndex(pageNum);
        float scale = ((PageView)pageView).getScaleValue();
        RectF pageRectSize = readerView.getPageNoZoomSize(pageNum);
        if (pageRectSize.isEmpty()) return false;

        PointF rawClickEvent = new PointF(rawClickX, rawClickY);
        TMathUtils.scalePointF(rawClickEvent, rawClickEvent, 1 / scale);
        if (editArea instanceof CPDFEditTextArea) {
            CPDFEditTextArea area1 = (CPDFEditTextArea)editArea;
            RectF matrixRect = page.convertRectFromPage(readerView.isCropMode(), pageRectSize.width(), pageRectSize.height(), area1.getFrame(false));
            tempRect.set(matrixRect);
            if (!tempRect.contains(rawClickX / scale, rawClickY / scale)) return false;

            PointF point = page.convertPointToPage(readerView.isCropMode(), pageRectSize.width(), pageRectSize.height(), rawClickEvent);
            cursorItem = area1.selectCharItemAtPos(point.x, point.y);
            // While cropping, the text hit passes no character, so no text-input menu is posted.
            return handleAreaTap(pageView, isCropping() ? null : cursorItem, editArea);
        } else if (editArea instanceof CPDFEditImageArea) {
            CPDFEditImageArea area1 = (CPDFEditImageArea)editArea;
            RectF matrixRect = page.convertRectFromPage(readerView.isCropMode(), pageRectSize.width(), pageRectSize.height(), area1.getClipRect());
            tempRect.set(matrixRect);
            if (!tempRect.contains(rawClickX / scale, rawClickY / scale)) return false;
            return handleAreaTap(pageView, null, editArea);
        } else if (editArea instanceof CPDFEditPathArea) {
            CPDFEditPathArea area1 = (CPDFEditPathArea)editArea;
            RectF matrixRect = page.convertRectFromPage(readerView.isCropMode(), pageRectSize.width(), pageRectSize.height(), area1.getFrame(false));
            tempRect.set(matrixRect);
            if (!tempRect.contains(rawClickX / scale, rawClickY / scale)) return false;
            return handleAreaTap(pageView, null, editArea);
        }
        return false;
    }

    /**
     * Like handleAreaTap, but in mode 11 or 12 it always posts the text-area menu, from mode 10 it
     * selects without a menu, and any other mode only clears the edit state.
     */
    void onAreaLongPress(CPDFPageView pageView, CPDFEditArea editArea) {
        if (readerView == null) {
            return;
        }
        if (pageView == null) {
            return;
        }
        if (editArea == null || !editArea.isValid()) return;
        if (editMode == 10) {
            dismissEditState();
            setCurrentEditArea(editArea);
            setEditMode(11);
            setCurrentPageView(pageView, true);
            ((PageView)pageView).invalidate();
        } else if (editMode == 11) {
            dismissEditState();
            setEditMode(11);
            setCurrentEditArea(editArea);
            setCurrentPageView(pageView, true);
            ((PageView)pageView).invalidate();
            showContextMenu(IContextMenuShowListener.ContextMenuType.EditTextArea, editArea);
        } else if (editMode == 12) {
            dismissEditState();
            setCurrentEditArea(editArea);
            setEditMode(11);
            setCurrentPageView(pageView, true);
            showContextMenu(IContextMenuShowListener.ContextMenuType.EditTextArea, editArea);
        } else {
            dismissEditState();
        }
    }

    /**
     * Tests the areas in list order and stops at the first hit; a hit text or path area has its
     * frame set again, and a crop on another image ends. With no hit, focus and edit state are
     * cleared, any crop ends, and false is returned.
     */
    boolean handleTapOnAreas(float rawClickX, float rawClickY, CPDFPageView pageView, CopyOnWriteArrayList<CPDFEditArea> editAreas) {
        if (readerView == null) {
            return false;
        }
        if(pageView == null){
            return false;
        }
        if (editAreas == null || editAreas.isEmpty()) return false;

        for (int i = 0; i < editAreas.size(); i ++) {
            CPDFEditArea editArea = editAreas.get(i);
            boolean hit = hitTestArea(pageView, editArea, rawClickX, rawClickY);
            if (hit) {
                if (editArea != null && editArea instanceof CPDFEditTextArea) {
                    CPDFEditTextArea textArea = (CPDFEditTextArea)editArea;
                    textArea.setFrame(textArea.getFrame(false), true, false);
                }
                if (editArea != null && editArea instanceof CPDFEditPathArea) {
                    CPDFEditPathArea pathArea = (CPDFEditPathArea)editArea;
                    pathArea.setFrame(pathArea.getFrame(false), true);
                }
                setCurrentEditArea(editArea);
                if (!isCropTarget(editArea)) {
                    endCrop();
                }
                return true;
            }
        }
        setCurrentEditArea(null);
        dismissEditState();
        if (isCropping()) {
            endCrop();
        }
        return false;
    }

    /**
     * Selects an area without a tap: mode 11, the blinking stays off, and for text areas that
     * report selections the menu adapter receives them.
     */
    public void selectArea(CPDFPageView pageView, CPDFEditArea editArea) {
        if(pageView == null){
            return;
        }
        dismissEditState();
        setEditMode(11);
        setCurrentEditArea(editArea);
        setCurrentPageView(pageView, true);
        ((PageView)pageView).invalidate();
        if (null != editArea && editArea instanceof CPDFEditTextArea) {
            CPDFEditTextArea area = (CPDFEditTextArea)editArea;
            List selections = area.getCurrentAreaSelections();
            if (null == selections) return;
            CPDFEditTextSelections textSelections = new CPDFEditTextSelections(currentPageView, area, selections);
            IContextMenuShowListener contextMenuAdapter = ((CPDFReaderView)readerView).getContextMenuShowListener();
            if (contextMenuAdapter instanceof CPDFEditSelectionAware) {
                ((CPDFEditSelectionAware)contextMenuAdapter).setEditSelection(textSelections);
            }
        }
    }

    /**
     * The page view is cleared first, so the cancel below skips the invalidate and only resets the
     * mode. The crop listener's end callback fires even when no crop was running, and the keyboard
     * is hidden.
     */
    public void release() {
        currentPageView = null;
        setCurrentEditArea(null);
        dismissEditState();
        clearClipboardPtr();
        endCrop();
        if (readerView != null) {
            bindKeyboardView(readerView);
        }
    }

    /**
     * Hides the keyboard, then stops the cursor and returns to mode 10.
     */
    public void dismissEditState() {
        if (readerView != null) {
            bindKeyboardView(readerView);
        }
        cancelEditSelections();
    }

    /**
     * Hides the context menu and the keyboard. The focused area itself is set by the caller.
     */
    void clearFocus() {
        hideContextMenu();
        if (readerView != null) {
            bindKeyboardView(readerView);
        }
    }

    /**
     * Stops the cursor and any image crop; the mode returns to 10.
     */
    void resetState() {
        cancelEditSelections();
        if (isCropping()) {
            endCrop();
        }
    }

    void refresh() {
        if (currentPageView != null) {
            currentPageView.requestRefresh();
        }
    }

    @Override
    public void onComposingText(CharSequence text) {
        // The input strategy has already sent the composing text as onTextInput deltas before
        // this call, so inserting it here would type it twice.
    }

    /**
     * In mode 13 the selected text is deleted first. Then the new text is compared with the
     * composing text: shared leading characters stay, the rest of the composing text is
     * backspaced, and only the new tail is inserted.
     */
    @Override
    public void onTextInput(CharSequence text, CharSequence currentComposingText) {
        if (text == null) return;

        if (editMode == 13) {
            if (currentPageView != null) currentPageView.operateEditTextSelect(CPDFPageView.EditTextSelectFuncType.DELETE);
        }
        // 找公共前缀(有composingText情况可能有公共前缀)
        int commonPrefixIndex = -1;
        // commonPrefixIndex ends as the index of the last character that the composing text and the
        // new text share from the start. It stays -1 when they share nothing. Example: composing
        // "abc" and text "abd" give 1.
        if (currentComposingText != null) {
            for (int i = 0; i < currentComposingText.length(); i ++) {
                if (i < text.length() && currentComposingText.charAt(i) == text.charAt(i)) {
                    commonPrefixIndex = i;
                } else {
                    break;
                }
            }
        }
        // Example: composing "abc" and text "abd" give index 1, so 3 - 1 - 1 = 1 backspace removes
        // "c" and "d" is inserted; text "ab" with composing "ab" deletes and inserts nothing.
        if (commonPrefixIndex >= 0) {
            int deleteCharCount = currentComposingText.length() - commonPrefixIndex - 1;
            for (int i = 0; i < deleteCharCount; i ++) {
                performEditAction(7, "");
            }

            if (commonPrefixIndex < text.length() - 1) {
                performEditAction(0, text.subSequence(commonPrefixIndex + 1, text.length()).toString());
            }
        } else {
            // With nothing shared, every composing character is backspaced and the full text
            // inserted. Example: composing "xy" and text "ab" give two backspaces, then "ab".
            if (currentComposingText != null) {
                for (int i = 0; i < currentComposingText.length(); i ++) {
                    performEditAction(7, "");
                }
            }

            performEditAction(0, text.toString());
        }
    }

    @Override
    public void onDelete() {
        // In mode 13 delete removes the selected text; otherwise it backspaces at the cursor under
        // the native lock.
        if (editMode == 13) {
            if (currentPageView != null) currentPageView.operateEditTextSelect(CPDFPageView.EditTextSelectFuncType.DELETE);
        } else {
            performEditAction(1, null);
        }
    }

    @Override
    public void onSection() {
        // Inserts a newline at the cursor.
        performEditAction(2, null);
    }

    @Override
    public void onUp() {
        // Arrow keys move the cursor without editing: up is action 5, down 6, left 3, right 4.
        performEditAction(5, null);
    }

    @Override
    public void onDown() {
        performEditAction(6, null);
    }

    @Override
    public void onLeft() {
        performEditAction(3, null);
    }

    @Override
    public void onRight() {
        performEditAction(4, null);
    }

    /**
     * Hands the helper the current cursor point, page view and margin before it adjusts the
     * layout, so it scrolls relative to the latest cursor.
     */
    public void updateKeyboard(int keyboardHeight, int bottomControllerHeight) {
        if (null != keyboardHelper) {
            keyboardHelper.setFocusPoint(cursorPoint);
            keyboardHelper.setFocusedPage(currentPageView);
            keyboardHelper.setKeyboardMargin(keyboardMarginBottom);
            keyboardHelper.adjustForKeyboard(keyboardHeight, bottomControllerHeight);
        }
    }

    /**
     * Asks the keyboard helper to hide the soft keyboard for view.
     */
    public void bindKeyboardView(View view) {
        if (null != keyboardHelper) {
            keyboardHelper.hideKeyboard(view);
        }
    }

    /**
     * Asks the keyboard helper to show the soft keyboard for view.
     */
    public void unbindKeyboardView(View view) {
        if (null != keyboardHelper) {
            keyboardHelper.showKeyboard(view);
        }
    }

    /**
     * Posts a menu anchored at the area's rectangle in unzoomed view units: the frame for text and
     * path areas, and the clip rect, or the frame when it is null, for images. Text menus of type
     * EditTextArea also get the area's current selections. Only CPDFReaderView readers show menus.
     */
    void showContextMenu(IContextMenuShowListener.ContextMenuType type, CPDFEditArea area) {
        if (null != readerView && readerView instanceof CPDFReaderView) {
            if (null == area || !area.isValid()) return;
            CPDFReaderView pdfReadView = (CPDFReaderView) readerView;
            if (currentPageView == null) return;
            // The menu is posted after 100 ms. currentPageView is read when the task runs, so the
            // menu anchors to whichever page view is current at that time (none once editing ended).
            currentPageView.postDelayed(() -> {
                IContextMenuShowListener adapter = pdfReadView.getContextMenuShowListener();
                if (null == adapter || null == currentPageView) return;
                if (area instanceof CPDFEditTextArea) {
                    CPDFEditTextArea area1 = (CPDFEditTextArea)area;
                    RectF frameR = new RectF();
                    RectF pageRectSize = readerView.getPageNoZoomSize(((PageView)currentPageView).getPageNum());
                    if (null == ((PageView)currentPageView).pdfPage)
                        return;
                    frameR.set(((PageView)currentPageView).pdfPage.convertRectFromPage(readerView.isCropMode(),pageRectSize.width(), pageRectSize.height(), area1.getFrame(false)));
                    frameR.set(frameR.left * ((PageView)currentPageView).getScaleValue(), frameR.top * ((PageView)currentPageView).getScaleValue(), frameR.right * ((PageView)currentPageView).getScaleValue(), frameR.bottom * ((PageView)currentPageView).getScaleValue());
                    TMathUtils.scaleRectF(frameR, frameR, 1 / ((PageView)currentPageView).getScaleValue());
                    CPDFEditTextSelections textSelections = null;
                    if (type == IContextMenuShowListener.ContextMenuType.EditTextArea) {
                        List selections = area1.getCurrentAreaSelections();
                        if (null != selections) {
                            textSelections = new CPDFEditTextSelections(currentPageView, area1, selections);
                        }
                    }
                    adapter.showContextMenu(currentPageView, type, frameR, textSelections);
                }
                if (area instanceof CPDFEditImageArea) {
                    CPDFEditImageArea area1 = (CPDFEditImageArea)area;
                    RectF frameR = new RectF();
                    RectF pageRectSize = readerView.getPageNoZoomSize(((PageView)currentPageView).getPageNum());
                    RectF clipR = area1.getClipRect();
                    clipR = clipR == null ? area1.getFrame(false) : clipR;
                    frameR.set(((PageView)currentPageView).pdfPage.convertRectFromPage(readerView.isCropMode(),pageRectSize.width(), pageRectSize.height(), clipR));
                    frameR.set(frameR.left * ((PageView)currentPageView).getScaleValue(), frameR.top * ((PageView)currentPageView).getScaleValue(), frameR.right * ((PageView)currentPageView).getScaleValue(), frameR.bottom * ((PageView)currentPageView).getScaleValue());
                    TMathUtils.scaleRectF(frameR, frameR, 1 / ((PageView)currentPageView).getScaleValue());
                    adapter.showContextMenu(currentPageView, type, frameR, null);
                }
                if (area instanceof CPDFEditPathArea) {
                    CPDFEditPathArea area1 = (CPDFEditPathArea)area;
                    RectF frameR = new RectF();
                    RectF pageRectSize = readerView.getPageNoZoomSize(((PageView)currentPageView).getPageNum());
                    if (null == ((PageView)currentPageView).pdfPage)
                        return;
                    frameR.set(((PageView)currentPageView).pdfPage.convertRectFromPage(readerView.isCropMode(),pageRectSize.width(), pageRectSize.height(), area1.getFrame(false)));
                    frameR.set(frameR.left * ((PageView)currentPageView).getScaleValue(), frameR.top * ((PageView)currentPageView).getScaleValue(), frameR.right * ((PageView)currentPageView).getScaleValue(), frameR.bottom * ((PageView)currentPageView).getScaleValue());
                    TMathUtils.scaleRectF(frameR, frameR, 1 / ((PageView)currentPageView).getScaleValue());
                    adapter.showContextMenu(currentPageView, type, frameR, null);
                }
            }, 100);
        }
    }

    /**
     * After 100 ms, converts each found rectangle to view coordinates and unions them into one
     * anchor for the search-replace menu. The loop variable is local and does not touch the
     * tempRect field; union on the empty start rect takes the first rectangle as is.
     */
    void showSearchReplaceMenu(List<RectF> findRects) {
        if (null != readerView && readerView instanceof CPDFReaderView) {
            CPDFReaderView pdfReadView = (CPDFReaderView) readerView;
            if (currentPageView == null) return;
            currentPageView.postDelayed(() -> {
                RectF frameR = new RectF();
                RectF pageRectSize = readerView.getPageNoZoomSize(((PageView) currentPageView).getPageNum());
                if (null == ((PageView) currentPageView).pdfPage)
                    return;
                IContextMenuShowListener adapter = pdfReadView.getContextMenuShowListener();
                if (null == adapter) return;
                for (RectF tempRect:findRects) {
                    tempRect = ((PageView) currentPageView).pdfPage.convertRectFromPage(readerView.isCropMode(), pageRectSize.width(), pageRectSize.height(), tempRect);
                    if (frameR == null) {
                        frameR = tempRect;
                    } else {
                        frameR.union(tempRect);
                    }
                }
                frameR.set(frameR.left * ((PageView) currentPageView).getScaleValue(), frameR.top * ((PageView) currentPageView).getScaleValue(), frameR.right * ((PageView) currentPageView).getScaleValue(), frameR.bottom * ((PageView) currentPageView).getScaleValue());
                TMathUtils.scaleRectF(frameR, frameR, 1 / ((PageView) currentPageView).getScaleValue());
                adapter.showContextMenu(currentPageView, IContextMenuShowListener.ContextMenuType.SearchReplace, frameR, null);
            }, 100);
        }
    }

    /**
     * Dismisses the menu at once; menus posted earlier with a delay can still appear after this
     * call.
     */
    public void hideContextMenu() {
        if (null != readerView && readerView instanceof CPDFReaderView) {
            IContextMenuShowListener adapter = ((CPDFReaderView) readerView).getContextMenuShowListener();
            if (null == adapter) return;
            adapter.dismissContextMenu();
        }
    }
}
