/*
 * Turns touches on one page view into a text selection inside the focused edit text area, draws
 * that selection and its two end handles, and shows a context menu for it. A long press picks a
 * word, onSelectTouchEvent selects by a free drag from the touch-down point, and onTouchEvent
 * moves one handle at a time. Each path ends in findSelections or updateSelections: touch points
 * are divided by the view scale and converted to page space, the text area returns edit
 * selections, and those are mapped back to view space and multiplied by the scale. textSelections,
 * selectionGeometries and selections are filled together so one index refers to the same selection
 * in each, and lastStartItem/lastEndItem keep the endpoints so the rects can be rebuilt after a
 * rotation. Most methods do nothing until onAttach's background job has loaded tpdfPage.
 */
package com.bririzo.ui.widget.selection;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

import com.bririzo.core.document.CPDFDocument;
import com.bririzo.core.edit.CPDFEditArea;
import com.bririzo.core.edit.CPDFEditCharItem;
import com.bririzo.core.edit.CPDFEditCharPlace;
import com.bririzo.core.edit.CPDFEditConfig;
import com.bririzo.core.edit.CPDFEditManager;
import com.bririzo.core.edit.CPDFEditSelection;
import com.bririzo.core.edit.CPDFEditTextArea;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.core.utils.TMathUtils;
import com.bririzo.ui.R;
import com.bririzo.ui.contextmenu.IContextMenuShowListener;
import com.bririzo.ui.edit.CPDFEditTextSelections;
import com.bririzo.ui.reader.CPDFPageView;
import com.bririzo.ui.reader.CPDFReaderView;
import com.bririzo.ui.reader.ReaderKeyboardHandler;
import com.bririzo.ui.reader.ReaderView;
import com.bririzo.ui.utils.CPDFWorker;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One helper exists per page view; its state covers only that view's page and the edit area set
 * through setCurrentFocusTextArea.
 */
public class CPDFEditPageSelections implements IEditSelectionHelper {

    private CPDFPage tpdfPage;
    private CPDFPageView pageView;
    private CPDFDocument pdfDocument;
    private IEditSelectCallback selectCallback;

    /**
     * View-space bounding rects at the current zoom, one per selection and drawn in list order;
     * the first and last entries carry the start and end handles.
     */
    private ArrayList<RectF> selections = new ArrayList<>();
    /**
     * View-space shape of each selection; {@link #selections} keeps their bounding boxes.
     */
    private final ArrayList<SelectionGeometry> selectionGeometries = new ArrayList<>();

    private Paint selectionPaint;
    private Paint bitmapPaint;

    /**
     * Handle size in pixels read from dimension resources; selectionTouchTargetSize is the size
     * the hit area around each handle is widened to on ACTION_DOWN.
     */
    private final int selectionBarSize;
    private final int selectionTouchTargetSize;

    private Bitmap selectLeftBitmap;
    private Bitmap selectRightBitmap;

    /**
     * isReadySelect is true only between an ACTION_DOWN that hit a handle and the matching UP or
     * CANCEL; isTouchLeftSelectBar picks which handle that drag moves.
     */
    private boolean isReadySelect = false;
    private boolean isTouchLeftSelectBar = false;
    /**
     * Handle rects that updateHandleLayout builds from the anchors; the draw rects are filled when
     * the handles are drawn, and the touch rects are widened copies used for hit tests.
     */
    private RectF selectLeftRect = new RectF();
    private RectF selectRightRect = new RectF();
    private final RectF selectLeftDrawRect = new RectF();
    private final RectF selectRightDrawRect = new RectF();
    private RectF selectLeftTouchRect = new RectF();
    private RectF selectRightTouchRect = new RectF();

    private RectF firstSelection = new RectF();
    private RectF lastSelection = new RectF();

    /**
     * Points where the handles attach to the selection's start and end edges;
     * activeHandleTouchOffset is the gap between the finger and the grabbed anchor.
     */
    private final PointF selectLeftAnchor = new PointF();
    private final PointF selectRightAnchor = new PointF();
    private final PointF activeHandleTouchOffset = new PointF();
    private float startHandleDirection;
    private float endHandleDirection;
    /**
     * Page rotation that the current geometry was built for; Integer.MIN_VALUE makes the next
     * onDraw treat the rotation as changed and rebuild.
     */
    private int selectionRotation = Integer.MIN_VALUE;

    /**
     * selection start and end points
     * */
    private PointF firstPoint = new PointF();
    private PointF lastPoint = new PointF();

    /**
     * Background job that loads tpdfPage; it is kept so a later onAttach or onDetach can cancel
     * it.
     */
    private CPDFWorker.Job<Boolean> getTextTask;

    private boolean isAttached = false;

    /**
     * isLongpressProcess lets onTouchEvent run even while no rects exist, isSelectProcess makes
     * onTouchEvent ignore events while onSelectTouchEvent is driving, and isShowTouchBar hides the
     * handles during a free drag.
     */
    private boolean isLongpressProcess = false;
    private boolean isSelectProcess = false;
    private boolean isShowTouchBar = true;

    /**
     * Edit selections from the text area in the same order as selections; getSelections returns
     * this list, and the callbacks receive it too.
     */
    private ArrayList<CPDFEditSelection> textSelections = new ArrayList<>();

    private CPDFEditArea currentFocusTextArea = null;

    /**
     * Only checked for null by getTextPage; the focused area is taken from currentFocusTextArea,
     * not looked up in this list.
     */
    private CopyOnWriteArrayList<CPDFEditArea> editAreas;

    /**
     * Endpoints of the last selection, in document order after updateSelections; they let
     * updateSelections() and a rotation refresh query the same span again.
     */
    private CPDFEditCharItem lastStartItem = null;
    private CPDFEditCharItem lastEndItem = null;

    /**
     * Reads the handle and touch sizes, then sets the highlight colour: translucent black by
     * default (alpha 0x33), replaced by the select-text colour from the edit config when the
     * parent reader has an edit manager with a config builder.
     */
    public CPDFEditPageSelections(Context context, CPDFPageView pageView) {
        this.pageView = pageView;

        selectionBarSize = context.getResources().getDimensionPixelSize(R.dimen.reader_text_selection_handle_size);
        selectionTouchTargetSize = context.getResources().getDimensionPixelSize(
                R.dimen.reader_text_selection_touch_target_size);

        selectionPaint = new Paint();
        selectionPaint.setAntiAlias(true);
        selectionPaint.setColor(0x33000000);

        bitmapPaint = new Paint();
        bitmapPaint.setAntiAlias(true);

        CPDFReaderView readerView = null;
        CPDFEditConfig config = null;
        if (pageView.getParentView() != null && pageView.getParentView() instanceof CPDFReaderView) {
            readerView = (CPDFReaderView) pageView.getParentView();
        }
        if (readerView != null) {
            CPDFEditManager editManager = readerView.getEditManager();
            if (editManager != null) {
                CPDFEditConfig.Builder builder = editManager.getEditConfigBuilder();
                if (builder != null) {
                    config = builder.build();
                }
            }
        }
        if (config != null) {
            selectionPaint.setColor(config.getSelectTextColor());
        }
    }

    /**
     * Falls back to 0 while no page is loaded, so geometry built before onAttach finishes assumes
     * an upright page.
     */
    private int getPageRotation() {
        return tpdfPage == null ? 0 : SelectionHandleGeometry.normalizeRotation(tpdfPage.getRotation());
    }

    /**
     * Recomputes both edge anchors and handle rects from the first and last selection.
     *
     * @return true when the current selection has valid endpoints and can receive handle interaction.
     */
    private boolean updateHandleLayout() {
        if (selections == null || selections.isEmpty()) {
            clearHandleGeometry();
            return false;
        }

        // The start handle comes from the first rect and the end handle from the last one, so the
        // handles follow list order and not position on screen.
        RectF stroke = selections.get(0);
        RectF end = selections.get(selections.size() - 1);
        if (stroke == null || end == null) {
            clearHandleGeometry();
            return false;
        }

        firstSelection.set(stroke);
        lastSelection.set(end);

        SelectionGeometry startGeometry = getGeometry(0, stroke);
        SelectionGeometry endGeometry = getGeometry(selections.size() - 1, end);

        startGeometry.copyStartAnchor(selectLeftAnchor);
        endGeometry.copyEndAnchor(selectRightAnchor);
        startHandleDirection = startGeometry.getStartDirection();
        endHandleDirection = endGeometry.getEndDirection();

        SelectionHandleGeometry.setHandleRect(selectLeftAnchor, startHandleDirection, true, selectionBarSize, selectLeftRect);
        SelectionHandleGeometry.setHandleRect(selectRightAnchor, endHandleDirection, false, selectionBarSize, selectRightRect);
        return true;
    }

    /**
     * Stored geometry is used only while both lists are the same length, since index counts
     * positions in selections; otherwise, or when the stored entry is empty, a shape is built from
     * the bounding rect at the page rotation.
     */
    private SelectionGeometry getGeometry(int index, RectF fallbackBounds) {
        if (selectionGeometries.size() == selections.size()) {
            SelectionGeometry geometry = selectionGeometries.get(index);
            if (geometry != null && !geometry.isEmpty()) {
                return geometry;
            }
        }
        return SelectionGeometry.fromBounds(fallbackBounds, getPageRotation());
    }

    /**
     * Resets every handle value to empty; callers do this after changing the selection so nothing
     * stale remains until onDraw or ACTION_DOWN runs updateHandleLayout again.
     */
    private void clearHandleGeometry() {
        firstSelection.setEmpty();
        lastSelection.setEmpty();
        selectLeftRect.setEmpty();
        selectRightRect.setEmpty();
        selectLeftDrawRect.setEmpty();
        selectRightDrawRect.setEmpty();
        selectLeftTouchRect.setEmpty();
        selectRightTouchRect.setEmpty();
        selectLeftAnchor.set(0f, 0f);
        selectRightAnchor.set(0f, 0f);
        startHandleDirection = 0f;
        endHandleDirection = 0f;
    }

    /**
     * Returns the focused area only when it is valid and is a CPDFEditTextArea; any other kind of
     * edit area gives null, and every selection method then does nothing.
     */
    private CPDFEditTextArea getTextPage() {
        if (editAreas == null) {
            return null;
        }
        if (currentFocusTextArea != null && currentFocusTextArea.isValid()) {
            if (currentFocusTextArea instanceof CPDFEditTextArea) {
                return (CPDFEditTextArea) currentFocusTextArea;
            } else {
                return null;
            }
        }
        return null;
    }

    /**
     * Converts one edit selection from page coordinates into view-space geometry.
     */
    private SelectionGeometry createSelectionGeometry(CPDFEditSelection editSelection) {
        // Returns null when there is no page, parent reader, page size or rect, and
        // addTextSelection then drops that selection.
        if (tpdfPage == null || pageView == null || editSelection == null || editSelection.getRectF() == null) {
            return null;
        }
        if (!(pageView.getParentView() instanceof CPDFReaderView)) {
            return null;
        }
        CPDFReaderView readerView = (CPDFReaderView) pageView.getParentView();
        RectF pageSize = readerView.getPageNoZoomSize(pageView.getPageNum());
        if (pageSize.isEmpty()) {
            return null;
        }
        // The bounding rect is converted from page space into the unzoomed page size and then
        // multiplied by the current zoom.
        float scale = pageView.getScaleValue();
        RectF viewRect = tpdfPage.convertRectFromPage(readerView.isCropMode(), pageSize.width(), pageSize.height(),
                editSelection.getRectF());
        TMathUtils.scaleRectF(viewRect, viewRect, scale);

        PointF[] viewQuadPoints = null;
        PointF[] pageQuadPoints = editSelection.getQuadPoints();
        // Quad points give the slanted shape of rotated text; they are used only when there are at
        // least four and none is null, otherwise null goes to fromViewQuadPoints together with
        // viewRect.
        if (pageQuadPoints != null && pageQuadPoints.length >= 4) {
            Matrix displayMatrix = new Matrix();
            tpdfPage.getDisplayMatrix(displayMatrix, readerView.isCropMode(), 0f, 0f, pageSize.width(),
                    pageSize.height(), 0);
            // Points are packed as x,y pairs for Matrix.mapPoints, so four corners take eight
            // floats; each mapped pair is then multiplied by scale, so at scale 2 a pair mapped to
            // (50, 80) becomes (100, 160).
            float[] mappedPoints = new float[pageQuadPoints.length * 2];
            boolean hasAllPoints = true;
            for (int i = 0; i < pageQuadPoints.length; i++) {
                PointF point = pageQuadPoints[i];
                if (point == null) {
                    hasAllPoints = false;
                    break;
                }
                mappedPoints[i * 2] = point.x;
                mappedPoints[i * 2 + 1] = point.y;
            }
            if (hasAllPoints) {
                displayMatrix.mapPoints(mappedPoints);
                viewQuadPoints = new PointF[pageQuadPoints.length];
                for (int i = 0; i < viewQuadPoints.length; i++) {
                    viewQuadPoints[i] = new PointF(mappedPoints[i * 2] * scale, mappedPoints[i * 2 + 1] * scale);
                }
            }
        }

        return SelectionGeometry.fromViewQuadPoints(viewQuadPoints, viewRect, getPageRotation());
    }

    /**
     * Adds to all three lists together, or to none, which keeps their indexes aligned; an empty or
     * missing geometry returns false.
     */
    private boolean addTextSelection(CPDFEditSelection editSelection) {
        SelectionGeometry geometry = createSelectionGeometry(editSelection);
        if (geometry == null || geometry.isEmpty()) {
            return false;
        }
        textSelections.add(editSelection);
        selectionGeometries.add(geometry);
        selections.add(geometry.getBounds());
        return true;
    }

    /**
     * Used when the dragged handle crosses the other one: the points trade places and the active
     * handle flips, so later moves keep updating whichever point now holds the finger.
     */
    private void swapActiveSelectionEndpoints() {
        float x = firstPoint.x;
        float y = firstPoint.y;
        firstPoint.set(lastPoint);
        lastPoint.set(x, y);
        isTouchLeftSelectBar = !isTouchLeftSelectBar;
    }

    /**
     * Compares two character places by section, line, run and char index; null sorts first.
     */
    static int compareCharPlaces(CPDFEditCharPlace firstPlace, CPDFEditCharPlace secondPlace) {
        if (firstPlace == secondPlace) {
            return 0;
        }
        if (firstPlace == null) {
            return -1;
        }
        if (secondPlace == null) {
            return 1;
        }

        int result = Integer.compare(firstPlace.section_index, secondPlace.section_index);
        if (result != 0) {
            return result;
        }
        result = Integer.compare(firstPlace.line_index, secondPlace.line_index);
        if (result != 0) {
            return result;
        }
        result = Integer.compare(firstPlace.run_index, secondPlace.run_index);
        if (result != 0) {
            return result;
        }
        return Integer.compare(firstPlace.char_index, secondPlace.char_index);
    }

    /**
     * Moves page-view coordinates into reader coordinates by adding the page view's left and top
     * offsets, and passes the negated keyboard shift as the vertical offset.
     */
    private void updateMagnifier(float x, float y) {
        if (pageView == null) {
            return;
        }
        CPDFReaderView readerView = (CPDFReaderView) pageView.getParentView();
        if ( readerView == null) {
            return;
        }
        readerView.updateMagnifier(x + pageView.getLeft(),
                y + pageView.getTop(),
                0,
                -ReaderKeyboardHandler.keyboardShift);
    }

    /**
     * Rebuilds the selection geometry once after the page rotation changes.
     */
    private void refreshSelectionRectsIfRotationChanged() {
        // Rects set through setSelections have no edit selections, so they are rebuilt from their
        // bounds. Without a text area or endpoints only the rotation is recorded, and otherwise
        // updateSelections queries the span again and records the rotation itself.
        int currentRotation = getPageRotation();
        if (selectionRotation == currentRotation) {
            return;
        }
        if (textSelections.isEmpty()) {
            rebuildFallbackGeometries();
            selectionRotation = currentRotation;
            clearHandleGeometry();
            return;
        }
        CPDFEditTextArea textPage = getTextPage();
        if (textPage == null || lastStartItem == null || lastEndItem == null) {
            selectionRotation = currentRotation;
            clearHandleGeometry();
            return;
        }
        updateSelections(textPage, lastStartItem, lastEndItem);
    }

    /**
     * Rebuilds every shape from its bounding rect at the current rotation, keeping the lists the
     * same length.
     */
    private void rebuildFallbackGeometries() {
        selectionGeometries.clear();
        for (RectF rect : selections) {
            selectionGeometries.add(SelectionGeometry.fromBounds(rect, getPageRotation()));
        }
    }

    /**
     * Dismiss the selected content menu
     */
    private void dismissContentMenu(boolean selectionCleared) {
        // The endpoints and rects are cleared only once a context-menu listener is found; with no
        // reader or listener the method returns before touching them.
        if (pageView == null) {
            return;
        }

        ReaderView readerView = pageView.getParentView();
        if (readerView == null || !(readerView instanceof CPDFReaderView)) {
            return;
        }

        IContextMenuShowListener listener = ((CPDFReaderView) readerView).getContextMenuShowListener();
        if (listener == null) {
            return;
        }
        if (selectionCleared) {
            lastStartItem = null;
            lastEndItem = null;
            if (selections != null && !selections.isEmpty()) {
                selections.clear();
                selectionGeometries.clear();
            }
        }
        listener.dismissContextMenu();
    }

    /**
     * Shows the popup at the anchor's on-screen position, 2 pixels lower, and does nothing when
     * the anchor is null or not attached to a window.
     */
    private void showPopupwindow(PopupWindow popupwindow, View anchorView) {
        if (anchorView != null && anchorView.isAttachedToWindow()) {
            int[] location = new int[2];
            anchorView.getLocationOnScreen(location);
            popupwindow.showAtLocation(anchorView, Gravity.NO_GRAVITY, location[0], location[1]+2);
        }
    }

    public void setPDFDocument(CPDFDocument pdfDocument) {
        this.pdfDocument = pdfDocument;
    }

    public void setEditArea(CopyOnWriteArrayList<CPDFEditArea> editAreas) {
        this.editAreas = editAreas;
    }

    /**
     * The rotation check runs first so the shapes drawn below match the page's current rotation.
     */
    @Override
    public void onDraw(Canvas canvas) {
        refreshSelectionRectsIfRotationChanged();
        if (selections == null || selections.size() <= 0) {
            return;
        }
        // Shapes are drawn only while they line up one to one with the rects; otherwise the plain
        // bounding rects are drawn.
        if (selectionGeometries.size() == selections.size()) {
            for (SelectionGeometry geometry : selectionGeometries) {
                geometry.draw(canvas, selectionPaint);
            }
        } else {
            for (RectF rectF : selections) {
                canvas.drawRect(rectF, selectionPaint);
            }
        }

        // The handles need both isShowTouchBar and a valid layout; drawHandle fills the draw rects
        // as it draws.
        if (isShowTouchBar && updateHandleLayout()) {
            SelectionHandleGeometry.drawHandle(canvas, selectLeftBitmap, bitmapPaint, selectLeftAnchor,
                    startHandleDirection, true, selectionBarSize, selectLeftDrawRect);
            SelectionHandleGeometry.drawHandle(canvas, selectRightBitmap, bitmapPaint, selectRightAnchor,
                    endHandleDirection, false, selectionBarSize, selectRightDrawRect);
        }
    }

    public CPDFEditArea getCurrentFocusTextArea() {
        return currentFocusTextArea;
    }

    public void setCurrentFocusTextArea(CPDFEditArea currentFocusTextArea) {
        this.currentFocusTextArea = currentFocusTextArea;
    }

    /**
     * Selects the word under a long press, shows the context menu and installs a callback that
     * hides the menu while a handle is dragged and shows it again on release.
     */
    @Override
    public boolean onLongPress(float x, float y) {
        if (pageView == null) {
            return false;
        }
        if (tpdfPage == null || !tpdfPage.isValid()) {
            return false;
        }
        CPDFEditTextArea textPage = getTextPage();
        if (textPage == null || !textPage.isValid()) {
            return false;
        }

        ReaderView readerView = pageView.getParentView();
        if (readerView == null) {
            return false;
        }

        isShowTouchBar = true;

        // The old rects are cleared before the page-size checks, so an early return below still
        // leaves nothing drawn.
        selections.clear();
        selectionGeometries.clear();
        float scale = pageView.getScaleValue();
        RectF pageSize = readerView.getPageNoZoomSize(pageView.getPageNum());
        if (pageSize.isEmpty()) {
            return false;
        }
        if (pageView.getParentView() == null || !(pageView.getParentView() instanceof CPDFReaderView)) {
            return false;
        }
        CPDFReaderView editorReaderView = (CPDFReaderView) pageView.getParentView();

        // The touch point is divided by the zoom and then converted to page space; for example, a
        // touch at (300, 400) at scale 2 becomes (150, 200) before conversion.
        PointF pdfPoint = tpdfPage.convertPointToPage(editorReaderView.isCropMode(),
                pageSize.width(), pageSize.height(),
                new PointF(x / scale, y / scale));
        CPDFEditSelection editSelection = textPage.getSelectionForWordPos(pdfPoint.x, pdfPoint.y);

        if (editSelection == null || editSelection.getRectF() == null) {
            return false;
        }

        // A word box narrower or shorter than one page unit is rejected, so tapping empty space
        // selects nothing.
        if (Math.abs(editSelection.getRectF().width()) < 1 ||  Math.abs(editSelection.getRectF().height()) < 1) {
            return false;
        }

        textSelections.clear();
        addTextSelection(editSelection);
        selectionRotation = getPageRotation();

        // The word's end places are stored as endpoints so a later handle drag or rotation can
        // rebuild this selection.
        lastStartItem = textPage.getEditCharItemFromPlace(editSelection.getBeginPlace());
        lastEndItem = textPage.getEditCharItemFromPlace(editSelection.getEndPlace());

        pageView.invalidate();

        showContextMenu();

        // endSelecting returns false, so releasing a handle keeps the selection; startSelect
        // clears the menu and the remembered endpoints when the drag begins.
        setISelectCallback(new IEditSelectCallback() {
            @Override
            public boolean startSelect(CPDFPage page, List<CPDFEditSelection> editSelections) {
                dismissContentMenu(true);
                return false;
            }

            @Override
            public boolean selecting(CPDFPage page, List<CPDFEditSelection> editSelections) {
                return false;
            }

            @Override
            public boolean endSelecting(CPDFPage page, List<CPDFEditSelection> editSelections) {
                showContextMenu();
                return false;
            }
        });
        // Lets onTouchEvent take the next ACTION_DOWN even if no rects exist at that moment.
        isLongpressProcess = true;
        return true;
    }


    /**
     * Moves a selection handle; it returns true only for events it used, so other gestures reach
     * the reader.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (isSelectProcess) {
            return false;
        }
        // With no rects this still runs during a long-press selection or an active handle drag.
        if (selections == null || selections.size() <= 0) {
            if (!isLongpressProcess && !isReadySelect) {
                return false;
            }
        }

        if (pageView == null) {
            return false;
        }
        CPDFReaderView readerView = (CPDFReaderView) pageView.getParentView();
        if (readerView == null) {
            return false;
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (!updateHandleLayout()) {
                    return false;
                }
                // Both points start at the anchors, so the endpoint that is not dragged stays
                // exactly where it was.
                firstPoint.set(selectLeftAnchor);
                lastPoint.set(selectRightAnchor);
                boolean isInteract = false;

                // Hit tests use the widened touch rects, while the distance tie-break below uses
                // the centres of the unwidened handle rects.
                SelectionHandleGeometry.setExpandedTouchRect(selectLeftRect, selectionTouchTargetSize, selectLeftTouchRect);
                SelectionHandleGeometry.setExpandedTouchRect(selectRightRect, selectionTouchTargetSize, selectRightTouchRect);
                boolean isLeftBar = selectLeftTouchRect.contains(event.getX(), event.getY());
                boolean isRightBar = selectRightTouchRect.contains(event.getX(), event.getY());

                if (isLeftBar || isRightBar) {
                    isReadySelect = true;
                    // When both widened areas contain the touch, the closer handle centre wins and
                    // a tie goes to the start handle; with centres at (100,100) and (120,100), a
                    // touch at (108,100) picks the start handle (64 against 144).
                    if (isLeftBar && isRightBar) {
                        float dx = event.getX() - selectLeftRect.centerX();
                        float dy = event.getY() - selectLeftRect.centerY();
                        float leftDistanceSquard = dx * dx + dy * dy;

                        dx = event.getX() - selectRightRect.centerX();
                        dy = event.getY() - selectRightRect.centerY();
                        float rightDistanceSquard = dx * dx + dy * dy;

                        if (leftDistanceSquard <= rightDistanceSquard) {
                            isTouchLeftSelectBar = true;
                        } else {
                            isTouchLeftSelectBar = false;
                        }
                    } else {
                        isTouchLeftSelectBar = isLeftBar;
                    }
                    PointF activeAnchor = isTouchLeftSelectBar ? selectLeftAnchor : selectRightAnchor;
                    // Keeps the handle from jumping under the finger: an anchor at (100, 200)
                    // grabbed at (110, 230) gives an offset of (10, 30), so a move to (150, 260)
                    // places the endpoint at (140, 230).
                    activeHandleTouchOffset.set(event.getX() - activeAnchor.x, event.getY() - activeAnchor.y);
                    readerView.showMagnifierWindow();
                    isInteract = true;
                } else {
                    isReadySelect = false;
                }
                if (this.selectCallback != null && isInteract) {
                    this.selectCallback.startSelect(tpdfPage, textSelections);
                }
                // Stops the parent from taking the gesture as a scroll while a handle is held; UP,
                // CANCEL, cancelSelections and onDetach release it.
                if (isInteract) {
                    ((View) pageView).getParent().requestDisallowInterceptTouchEvent(true);
                }
                return isReadySelect;
            case MotionEvent.ACTION_MOVE:
                // A move without a grabbed handle clears the selection and hands the gesture back.
                if (!isReadySelect) {
                    selections.clear();
                    selectionGeometries.clear();
                    pageView.invalidate();
                    return false;
                }
                float x = event.getX() - activeHandleTouchOffset.x;
                float y = event.getY() - activeHandleTouchOffset.y;

                if (isTouchLeftSelectBar) {
                    firstPoint.set(x, y);
                    updateMagnifier(x, y);
                } else {
                    lastPoint.set(x, y);
                    updateMagnifier(x,y);
                }

                // Both points go in every time, and findSelections may swap them if the dragged
                // handle crosses the other one.
                findSelections(firstPoint, lastPoint, true);

                if (this.selectCallback != null) {
                    this.selectCallback.selecting(tpdfPage, textSelections);
                }

                pageView.invalidate();

                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Releasing the parent and closing the magnifier happen only if a handle was
                // grabbed; the callback may return true to cancel the whole selection.
                if (!isReadySelect) {
                    selections.clear();
                    selectionGeometries.clear();
                    pageView.invalidate();
                    return false;
                }
                readerView.dismissMagnifierWindow();
                ((View) pageView).getParent().requestDisallowInterceptTouchEvent(false);

                if (this.selectCallback != null) {
                    boolean isCancelSelect = this.selectCallback.endSelecting(tpdfPage, textSelections);
                    if (isCancelSelect) {
                        cancelSelections(false);
                    }
                }
                isReadySelect = false;
                activeHandleTouchOffset.set(0f, 0f);
                return true;
            // Other actions, such as a second pointer, clear the selection without returning true.
            default:
                selections.clear();
                selectionGeometries.clear();
                pageView.invalidate();
                break;
        }
        return false;
    }

    @Override
    public void setISelectCallback(IEditSelectCallback selectCallback) {
        this.selectCallback = selectCallback;
    }

    /**
     * Selects by dragging freely: the down point stays fixed as the start, the handles stay hidden
     * until release, and the given callback is used instead of selectCallback.
     */
    @Override
    public boolean onSelectTouchEvent(MotionEvent event, IEditSelectCallback callback) {
        if (pageView == null) {
            return false;
        }

        CPDFReaderView readerView = (CPDFReaderView) pageView.getParentView();
        if (readerView == null) {
            return false;
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                isSelectProcess = true;
                isShowTouchBar = false;
                // Both points are equal here, so findSelections returns before querying, and the
                // down event only opens the magnifier and notifies the callback.
                firstPoint.set(event.getX(), event.getY());
                lastPoint.set(event.getX(), event.getY());
                findSelections(firstPoint, lastPoint, true);

                readerView.showMagnifierWindow();
                updateMagnifier(event.getX(), event.getY());

                pageView.invalidate();

                if (callback != null) {
                    callback.startSelect(tpdfPage, textSelections);
                }
                break;
            // The selection is computed from the final points before endSelecting sees it; an
            // empty result returns false.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                isSelectProcess = false;
                readerView.dismissMagnifierWindow();
                if (callback != null) {
                    findSelections(firstPoint, lastPoint, true);
                    boolean isCancelSelect = callback.endSelecting(tpdfPage, textSelections);
                    if (isCancelSelect) {
                        cancelSelections(false);
                    }
                }

                isShowTouchBar = true;

                if (selections.isEmpty()) {
                    return false;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Only the end point follows the finger; ordering is left to updateSelections,
                // since isReadySelect is false here and findSelections swaps nothing.
                lastPoint.set(event.getX(), event.getY());
                findSelections(firstPoint, lastPoint, true);

                updateMagnifier(event.getX(), event.getY());

                if (callback != null) {
                    callback.selecting(tpdfPage, textSelections);
                }

                pageView.invalidate();
                break;
            default:
                return false;
        }

        return true;
    }

    /**
     * Maps two points to characters and selects the span between them; needConvert says the points
     * are zoomed view coordinates, and false means they are already in page space.
     */
    public void findSelections(PointF first, PointF last, boolean needConvert) {
        if (pageView == null) {
            return;
        }
        if (tpdfPage == null || !tpdfPage.isValid()) {
            return;
        }
        if (first == null || last == null) {
            return;
        }
        CPDFEditTextArea textPage = getTextPage();
        if (textPage == null || !textPage.isValid()) {
            return;
        }

        ReaderView readerView = pageView.getParentView();
        if (readerView == null) {
            return;
        }

        float scale = pageView.getScaleValue();
        RectF pageSize = readerView.getPageNoZoomSize(pageView.getPageNum());
        if (pageSize.isEmpty()) {
            return;
        }

        PointF firstPointF = new PointF();
        PointF lastPointF = new PointF();
        if (needConvert) {
            TMathUtils.scalePointF(first, firstPointF, 1/scale);
            TMathUtils.scalePointF(last, lastPointF, 1/scale);
            firstPointF = tpdfPage.convertPointToPage(readerView.isCropMode(),
                    pageSize.width(), pageSize.height(), firstPointF);
            lastPointF = tpdfPage.convertPointToPage(readerView.isCropMode(),
                    pageSize.width(), pageSize.height(), lastPointF);
        } else {
            firstPointF.set(first);
            lastPointF.set(last);
        }

        // Points less than one page unit apart in both axes are ignored and the current selection
        // is kept.
        if (Math.abs(firstPointF.x - lastPointF.x) < 1 && Math.abs(firstPointF.y - lastPointF.y) < 1) {
            return;
        }

        CPDFEditCharItem firstItem = textPage.selectCharItemAtPos(firstPointF.x, firstPointF.y);
        CPDFEditCharItem lastItem = textPage.selectCharItemAtPos(lastPointF.x, lastPointF.y);
        // If either point misses a character, the selection and its handles are cleared.
        if (firstItem == null || lastItem == null) {
            textSelections.clear();
            selections.clear();
            selectionGeometries.clear();
            clearHandleGeometry();
            pageView.invalidate();
            return;
        }
        // Reordering here happens only during a handle drag, because the tracked points and the
        // active handle must swap as well; updateSelections reorders the items on every path
        // anyway.
        if (isReadySelect
                && compareCharPlaces(firstItem.getPlace(), lastItem.getPlace()) > 0) {
            CPDFEditCharItem item = lastItem;
            lastItem = firstItem;
            firstItem = item;
            swapActiveSelectionEndpoints();
        }
        updateSelections(textPage, firstItem, lastItem);
    }

    /**
     * Queries the remembered endpoints again, for example after the text area's content has
     * changed.
     */
    @Override
    public void updateSelections() {
        updateSelections(getTextPage(), lastStartItem, lastEndItem);
    }

    /**
     * Replaces the whole selection with the span between two characters, given in either order,
     * and rebuilds all three lists from the text area's result.
     */
    public void updateSelections(CPDFEditTextArea textPage, CPDFEditCharItem firstSelectItem, CPDFEditCharItem lastSelectItem) {
        if (pageView == null) {
            return;
        }
        if (tpdfPage == null || !tpdfPage.isValid()) {
            return;
        }
        if (firstSelectItem == null || lastSelectItem == null) {
            return;
        }
        if (textPage == null || !textPage.isValid()) {
            return;
        }
        if (compareCharPlaces(firstSelectItem.getPlace(), lastSelectItem.getPlace()) > 0) {
            CPDFEditCharItem item = lastSelectItem;
            lastSelectItem = firstSelectItem;
            firstSelectItem = item;
        }

        if (pageView.getParentView() == null) {
            return;
        }

        // The lists are cleared only after every check has passed, so an early return keeps the
        // previous selection.
        textSelections.clear();
        List<CPDFEditSelection> editSelections = textPage.getCurrentAreaSelections(firstSelectItem.getPlace(), lastSelectItem.getPlace());
        // Endpoints are looked up again by place rather than keeping the items passed in; a null
        // place stores null.
        lastStartItem = firstSelectItem.getPlace() == null ? null :
                textPage.getEditCharItemFromPlace(firstSelectItem.getPlace());
        lastEndItem = lastSelectItem.getPlace() == null ? null :
                textPage.getEditCharItemFromPlace(lastSelectItem.getPlace());

        selections.clear();
        selectionGeometries.clear();
        if (editSelections != null) {
            for (CPDFEditSelection editSelection : editSelections) {
                addTextSelection(editSelection);
            }
        }
        // Recording the rotation here stops the next onDraw from rebuilding what was just built.
        selectionRotation = getPageRotation();
        clearHandleGeometry();

        if (pageView != null) {
            pageView.invalidate();
        }
    }

    /**
     * Marks the helper as attached even when it returns early, then replaces any pending
     * page-loading job with a new one.
     */
    @Override
    public void onAttach() {
        isAttached = true;
        if (pdfDocument == null) {
            return;
        }
        if (pageView == null) {
            return;
        }
        ReaderView readerView = pageView.getParentView();
        if (readerView == null) {
            return;
        }

        readerView.cancelJob(getTextTask);

        getTextTask = new CPDFWorker.Job<Boolean>() {
            @Override
            public Boolean doInBackground() {
                // tpdfPage is set from the job and not in onAttach, so it stays null until the job
                // has run.
                tpdfPage = pdfDocument.pageAtIndex(pageView.getPageNum());
                return tpdfPage != null;
            }
        };
        readerView.equeueJob(getTextTask);
    }

    /**
     * Ends any gesture, releases the parent's touch interception, cancels page loading and drops
     * the page and all rects; lastStartItem, lastEndItem and selectCallback are left as they are.
     */
    @Override
    public void onDetach() {
        isAttached = false;
        isLongpressProcess = false;
        isSelectProcess = false;
        isReadySelect = false;
        if (pageView != null && pageView.getParent() != null) {
            ((View) pageView).getParent().requestDisallowInterceptTouchEvent(false);
        }

        if (pageView != null) {
            ReaderView readerView = pageView.getParentView();
            if (readerView != null) {
                readerView.cancelJob(getTextTask);
            }
        }

        tpdfPage = null;
        selections.clear();
        selectionGeometries.clear();
        textSelections.clear();
        selectionRotation = Integer.MIN_VALUE;
        clearHandleGeometry();
        activeHandleTouchOffset.set(0f, 0f);
    }

    @Override
    public boolean isAttached() {
        return this.isAttached;
    }

    /**
     * With saveTextSelection true only the gesture flags are reset and the menu hidden; with
     * false, the rects, edit selections, callback and handles are also dropped, and the endpoints
     * are cleared inside dismissContentMenu when a listener exists.
     */
    @Override
    public void cancelSelections(boolean saveTextSelection) {
        isLongpressProcess = false;
        isReadySelect = false;
        if (pageView != null && pageView.getParent() != null) {
            ((View) pageView).getParent().requestDisallowInterceptTouchEvent(false);
        }
        if (!saveTextSelection) {
            if (selections != null && selections.size() > 0) {
                selections.clear();
                selectionGeometries.clear();
                pageView.invalidate();
            }
            selectCallback = null;
            textSelections.clear();
            selectionRotation = Integer.MIN_VALUE;
            clearHandleGeometry();
            activeHandleTouchOffset.set(0f, 0f);
        }
        dismissContentMenu(!saveTextSelection);
    }

    /**
     * Recycles the old handle bitmaps before decoding the new ones; without a page view both stay
     * null afterwards.
     */
    @Override
    public void updateSelectDrawableRes(int startBarRes, int endBarRes) {
        if (selectLeftBitmap != null && !selectLeftBitmap.isRecycled()) {
            selectLeftBitmap.recycle();
            selectLeftBitmap = null;
        }

        if (selectRightBitmap != null && !selectRightBitmap.isRecycled()) {
            selectRightBitmap.recycle();
            selectRightBitmap = null;
        }
        if (pageView != null) {
            selectLeftBitmap = BitmapFactory.decodeResource(pageView.getResources(), startBarRes);
            selectRightBitmap = BitmapFactory.decodeResource(pageView.getResources(), endBarRes);
        }
    }

    /**
     * Takes view-space rects with no edit selections behind them: each non-empty rect is copied
     * and given a shape built from its bounds, and textSelections is emptied so a rotation refresh
     * rebuilds from these bounds.
     */
    @Override
    public void setSelections(ArrayList<RectF> selections) {
        this.selections.clear();
        selectionGeometries.clear();
        if (selections != null) {
            for (RectF selection : selections) {
                if (selection != null && !selection.isEmpty()) {
                    RectF rect = new RectF(selection);
                    this.selections.add(rect);
                    selectionGeometries.add(SelectionGeometry.fromBounds(rect, getPageRotation()));
                }
            }
        }
        textSelections.clear();
        selectionRotation = getPageRotation();
        clearHandleGeometry();
    }

    /**
     * Ends any handle drag and marks the rotation unknown, so the next onDraw rebuilds the
     * geometry for the new orientation.
     */
    public void onPageRotationChanged() {
        isReadySelect = false;
        if (pageView != null && pageView.getParent() != null) {
            ((View) pageView).getParent().requestDisallowInterceptTouchEvent(false);
        }
        selectionRotation = Integer.MIN_VALUE;
        clearHandleGeometry();
        activeHandleTouchOffset.set(0f, 0f);
        if (pageView != null) {
            pageView.invalidate();
        }
    }

    /**
     * Scales the existing rects and shapes in place rather than querying the text again; going
     * from 1.5 to 3 gives a factor of 2. Changes under 0.0001 and non-positive scales are ignored.
     */
    public void onScaleChanged(float previousScale, float currentScale) {
        if (previousScale <= 0f || currentScale <= 0f || Math.abs(previousScale - currentScale) < 0.0001f
                || selections.isEmpty()) {
            return;
        }
        float factor = currentScale / previousScale;
        for (RectF selection : selections) {
            if (selection != null) {
                TMathUtils.scaleRectF(selection, selection, factor);
            }
        }
        for (SelectionGeometry geometry : selectionGeometries) {
            geometry.scale(factor);
        }
        clearHandleGeometry();
        if (pageView != null) {
            pageView.invalidate();
        }
    }

    /**
     * Returns the live list, which the next selection update clears and refills.
     */
    @Override
    public List<CPDFEditSelection> getSelections() {
        return textSelections;
    }

    /**
     * Show selected content Menu
     */
    public void showContextMenu() {
        if (pageView == null) {
            return;
        }

        ReaderView readerView = pageView.getParentView();
        if (readerView == null || !(readerView instanceof CPDFReaderView)) {
            return;
        }

        IContextMenuShowListener listener = ((CPDFReaderView) readerView).getContextMenuShowListener();
        if (listener == null) {
            return;
        }

        if (selections != null && selections.size() > 0) {
            RectF createMenuRect = null;
            for (RectF rect : selections) {
                if (createMenuRect == null) {
                    createMenuRect = new RectF(rect);
                } else {
                    createMenuRect.union(rect);
                }
            }
            if (createMenuRect == null || createMenuRect.isEmpty()) {
                return;
            }

            CPDFEditTextArea textPage = getTextPage();
            if (textPage == null || !textPage.isValid()) {
                return;
            }

            TMathUtils.scaleRectF(createMenuRect, createMenuRect, 1/pageView.getScaleValue());

            CPDFEditTextSelections editSelections = new CPDFEditTextSelections(pageView, textPage, getSelections());
            listener.showContextMenu(pageView, IContextMenuShowListener.ContextMenuType.EditSelectText, createMenuRect, editSelections);
            pageView.setEditSelectMode();
        }
    }
}
