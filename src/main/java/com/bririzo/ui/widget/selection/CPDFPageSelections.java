/*
 * Manages text selection on one PDF page view: building it, drawing it, and letting the user
 * change it. A selection starts from a long press on a word, a drag across text, or rectangles
 * supplied from outside, optionally with page-space quad points. Text selections are turned into
 * view-space SelectionGeometry shapes and bounding rects. The three lists textSelections,
 * selectionGeometries and selections are appended together when built from text, but an outside
 * selection can carry a text list of a different length. Dragging a start or end handle keeps the
 * other end pinned by character index. The current range is saved to and restored from a per-page
 * snapshot on the reader view. The page itself loads in a background job on attach, and until it
 * arrives most operations return early.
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

import androidx.annotation.RestrictTo;

import com.bririzo.core.document.CPDFDocument;
import com.bririzo.core.edit.CPDFEditConfig;
import com.bririzo.core.edit.CPDFEditManager;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.core.page.CPDFTextPage;
import com.bririzo.core.page.CPDFTextRange;
import com.bririzo.core.page.CPDFTextSelection;
import com.bririzo.core.utils.TMathUtils;
import com.bririzo.ui.R;
import com.bririzo.ui.contextmenu.IContextMenuShowListener;
import com.bririzo.ui.reader.CPDFPageView;
import com.bririzo.ui.reader.CPDFReaderView;
import com.bririzo.ui.reader.PageView;
import com.bririzo.ui.reader.ReaderView;
import com.bririzo.ui.utils.CPDFWorker;

import java.util.ArrayList;
import java.util.List;

/**
 * Selection coordinates kept here are in the page view's zoomed pixel space. To reach page space,
 * a point is divided by the view's scale value and then passed through convertPointToPage. The
 * code casts the page view to PageView and its parent to CPDFReaderView in several places.
 */
public class CPDFPageSelections implements ISelectionHelper {
    private static final String TAG = "TPageSelections";
    /**
     * Null until the job queued in onAttach loads the page, and reset to null in onDetach. Nearly
     * every conversion returns early while it is null.
     */
    private CPDFPage tpdfPage;
    private CPDFDocument pdfDocument;
    private CPDFPageView pageView;
    /**
     * The pending page-load job. It is cancelled before a new one is queued and again on detach,
     * so a late result cannot land on a detached helper.
     */
    private CPDFWorker.Job<Boolean> getTextTask;
    /**
     * View-space bounding rectangles, one per selected segment, in the current zoom.
     * getSelectionsRect hands out this same list object, so callers see later changes.
     */
    private ArrayList<RectF> selections = new ArrayList<>();
    /**
     * Shapes that follow the page rotation. onDraw and getGeometry use them only when their count
     * equals the count of selections; otherwise plain rectangles are used.
     */
    private final ArrayList<SelectionGeometry> selectionGeometries = new ArrayList<>();
    /**
     * Page-space quad points copied from setSelections, exactly four per rectangle. Set to null
     * whenever the selection is rebuilt from text, because the points would no longer match.
     */
    private PointF[] externalPageQuadPoints;
    private Paint selectionPaint;
    private Paint bitmapPaint;
    /**
     * Layout rectangle of the start handle, filled from its anchor and direction by
     * updateHandleLayout. The draw and touch rectangles below are derived from it.
     */
    private RectF selectLeftRect = new RectF();
    private RectF selectRightRect = new RectF();
    private final RectF selectLeftDrawRect = new RectF();
    private final RectF selectRightDrawRect = new RectF();
    /**
     * Hit area of the start handle, widened to selectionTouchTargetSize on ACTION_DOWN so a small
     * handle is still easy to grab.
     */
    private RectF selectLeftTouchRect = new RectF();
    private RectF selectRightTouchRect = new RectF();
    private Bitmap selectLeftBitmap;
    private Bitmap selectRightBitmap;
    /**
     * True from an ACTION_DOWN that lands on a handle until the matching UP or CANCEL. While it is
     * set, moves drag that handle, and findSelections may swap the endpoints.
     */
    private boolean isReadySelect = false;
    /**
     * Which handle the finger is moving. It flips when a drag carries the moving end past the
     * fixed character.
     */
    private boolean isTouchLeftSelectBar = false;
    private final int selectionBarSize;
    private final int selectionTouchTargetSize;
    private RectF firstSelection = new RectF();
    private RectF lastSelection = new RectF();
    /**
     * View-space anchor points of the start and end handles, copied from the endpoint geometries
     * in resolveEndpointSelections.
     */
    private final PointF selectLeftAnchor = new PointF();
    private final PointF selectRightAnchor = new PointF();
    /**
     * Gap between the finger and the grabbed handle's anchor at ACTION_DOWN. It is subtracted on
     * every move so the handle does not jump under the finger.
     */
    private final PointF activeHandleTouchOffset = new PointF();
    private float startHandleDirection;
    private float endHandleDirection;
    /**
     * Page rotation the current geometry was built for. Integer.MIN_VALUE never matches a
     * normalized rotation, so it forces a rebuild on the next onDraw.
     */
    private int selectionRotation = Integer.MIN_VALUE;
    /**
     * True for a selection given through setSelections with quad points. Every text-driven path
     * sets it back to false.
     */
    private boolean isExternalSelection;
    /**
     * View-space ends of the drag. findSelections uses them when no fixed character index is
     * available, and after a swap firstPoint holds the earlier end.
     */
    private PointF firstPoint = new PointF();
    private PointF lastPoint = new PointF();
    /**
     * Character index of the handle that is not moving. -1 means no text range was known at
     * ACTION_DOWN, and moves then fall back to point-based findSelections.
     */
    private int fixedHandleCharIndex = -1;
    /**
     * Two page-space points of the fixed end's edge. They are written back into re-queried
     * selections so the pinned handle keeps its exact position.
     */
    private PointF[] fixedHandlePageEdge;
    /**
     * Whether the fixed handle was the start of the range when the drag began. The captured edge
     * is only reapplied while the fixed end is still on that side.
     */
    private boolean fixedHandleInitiallyAtStart;
    private ISelectionHelper.ISelectCallback selectCallback;
    private boolean isAttached = false;
    /**
     * Keeps onTouchEvent handling events after a long press even when no rectangle has been built
     * yet.
     */
    private boolean isLongpressProcess = false;
    /**
     * True during an onSelectTouchEvent drag. onTouchEvent returns false meanwhile, so handle
     * logic does not compete with it.
     */
    private boolean isSelectProcess = false;
    /**
     * Handles are hidden during a free drag selection and shown again on its UP or CANCEL.
     */
    private boolean isShowTouchBar = true;

    private ArrayList<CPDFTextSelection> textSelections = new ArrayList<>();

    /**
     * Reads handle and touch-target sizes from resources. When the parent reader view is a
     * CPDFReaderView whose edit manager offers a config builder, the highlight color and handle
     * drawables come from the built config. Otherwise a translucent black ARGB color and the
     * default drawables are used. A drawable resource id of 0 in the config counts as unset and
     * falls back to the default.
     */
    public CPDFPageSelections(Context context, CPDFPageView cpdfPageView) {
        this.pageView = cpdfPageView;
        selectionBarSize =
                context.getResources().getDimensionPixelSize(R.dimen.reader_text_selection_handle_size);
        selectionTouchTargetSize =
                context
                        .getResources()
                        .getDimensionPixelSize(R.dimen.reader_text_selection_touch_target_size);
        selectionPaint = new Paint();
        selectionPaint.setAntiAlias(true);
        bitmapPaint = new Paint();
        bitmapPaint.setAntiAlias(true);
        ReaderView readerView = ((PageView) pageView).getParentView();
        CPDFEditConfig editConfig = null;
        if (readerView != null && readerView instanceof CPDFReaderView) {
            CPDFReaderView cpdfReaderView = (CPDFReaderView) readerView;
            CPDFEditManager editManager = cpdfReaderView.getEditManager();
            CPDFEditConfig.Builder editConfigBuilder =
                    editManager == null ? null : editManager.getEditConfigBuilder();
            if (editConfigBuilder != null) {
                editConfig = editConfigBuilder.build();
            }
        }
        int selectLeftBitmapRes = R.drawable.ic_select_left;
        int selectRightBitmapRes = R.drawable.ic_select_right;
        if (editConfig == null) {
            selectionPaint.setColor(0x33000000);
        } else {
            selectionPaint.setColor(editConfig.getSelectTextColor());
            selectLeftBitmapRes = editConfig.getSelectLeftDrawableRes();
            selectRightBitmapRes = editConfig.getSelectRightDrawableRes();
            if (selectLeftBitmapRes == 0) selectLeftBitmapRes = R.drawable.ic_select_left;
            if (selectRightBitmapRes == 0) selectRightBitmapRes = R.drawable.ic_select_right;
        }
        selectLeftBitmap =
                BitmapFactory.decodeResource(context.getResources(), selectLeftBitmapRes);
        selectRightBitmap =
                BitmapFactory.decodeResource(context.getResources(), selectRightBitmapRes);
    }

    /**
     * Returns 0 before the page is loaded; otherwise the page's rotation is normalized by
     * SelectionHandleGeometry, so comparisons with selectionRotation use one form.
     */
    private int getPageRotation() {
        if (tpdfPage == null) {
            return 0;
        }
        return SelectionHandleGeometry.normalizeRotation(tpdfPage.getRotation());
    }

    /**
     * Finds the endpoint anchors first and then places both handle rectangles. If no endpoint can
     * be found, every handle rectangle and anchor is cleared, so stale handles are neither drawn
     * nor hit-tested.
     */
    private boolean updateHandleLayout() {
        if (!resolveEndpointSelections()) {
            clearHandleGeometry();
            return false;
        }
        SelectionHandleGeometry.setHandleRect(
                selectLeftAnchor, startHandleDirection, true, selectionBarSize, selectLeftRect);
        SelectionHandleGeometry.setHandleRect(
                selectRightAnchor, endHandleDirection, false, selectionBarSize, selectRightRect);
        return true;
    }

    /**
     * An internal selection can always be dragged. An outside selection can be dragged only if a
     * text range was recovered for it; otherwise ACTION_DOWN ignores the handles.
     */
    private boolean hasDraggableSelectionRange() {
        return !isExternalSelection || getCurrentTextSelectionRange() != null;
    }

    /**
     * By default the first and last list entries are the endpoints. When textSelections runs
     * parallel to selections, the entry with the smallest location becomes the start and the one
     * with the largest exclusive end becomes the end, because list order need not be text order.
     * Example: ranges (10,5), (0,4), (20,3) give start index 1 and end index 2, whose end is 23.
     * Invalid ranges are skipped and leave the defaults in place.
     */
    private boolean resolveEndpointSelections() {
        firstSelection.setEmpty();
        lastSelection.setEmpty();
        if (selections == null || selections.isEmpty()) {
            return false;
        }
        int startSelectionIndex = 0;
        int endSelectionIndex = selections.size() - 1;
        if (textSelections.size() == selections.size()) {
            int firstStart = Integer.MAX_VALUE;
            int lastEnd = Integer.MIN_VALUE;
            for (int index = 0; index < textSelections.size(); index++) {
                CPDFTextSelection selection = textSelections.get(index);
                CPDFTextRange range = selection == null ? null : selection.getTextRange();
                if (range == null || range.location < 0 || range.length <= 0) continue;
                if (range.location < firstStart) {
                    firstStart = range.location;
                    startSelectionIndex = index;
                }
                int end = range.location + range.length;
                if (end > lastEnd) {
                    lastEnd = end;
                    endSelectionIndex = index;
                }
            }
        }
        RectF firstRect = selections.get(startSelectionIndex);
        RectF lastRect = selections.get(endSelectionIndex);
        // A null rectangle at either endpoint leaves no handles.
        if (firstRect == null || lastRect == null) {
            return false;
        }
        firstSelection.set(firstRect);
        lastSelection.set(lastRect);

        // The start anchor and direction come from the start entry's geometry, and the end anchor
        // and direction from the end entry's geometry, so rotated or slanted lines get matching
        // handles.
        SelectionGeometry startGeometry =
                getGeometry(startSelectionIndex, firstRect);
        SelectionGeometry endGeometry = getGeometry(endSelectionIndex, lastRect);
        startGeometry.copyStartAnchor(selectLeftAnchor);
        endGeometry.copyEndAnchor(selectRightAnchor);
        startHandleDirection = startGeometry.getStartDirection();
        endHandleDirection = endGeometry.getEndDirection();
        return true;
    }

    /**
     * Uses the stored geometry only when both lists are parallel and the entry is non-empty.
     * Otherwise it builds a shape from the rectangle with the current rotation, so the handles
     * still have an anchor.
     */
    private SelectionGeometry getGeometry(int index, RectF fallbackBounds) {
        if (selectionGeometries.size() == selections.size()
                && selectionGeometries.get(index) != null
                && !selectionGeometries.get(index).isEmpty()) {
            return selectionGeometries.get(index);
        }
        return SelectionGeometry.fromBounds(fallbackBounds, getPageRotation());
    }

    /**
     * Resets all derived handle state. updateHandleLayout rebuilds it lazily on the next draw or
     * touch, which is why scale and rotation changes only need to call this.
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
        selectLeftAnchor.set(0, 0);
        selectRightAnchor.set(0, 0);
        startHandleDirection = 0;
        endHandleDirection = 0;
    }

    private CPDFTextPage getTextPage() {
        if (tpdfPage == null) {
            return null;
        }
        return tpdfPage.getTextPage();
    }

    /**
     * Converts a view touch to page space by dividing by the zoom and applying convertPointToPage
     * with the crop mode and unzoomed page size, then asks the text page for the word there.
     * Returns null when the page, text page, reader view or page size is unavailable, or when no
     * word is hit.
     */
    private CPDFTextSelection[] getTextSelection(float touchX, float touchY) {
        if (tpdfPage == null) {
            return null;
        }
        if (pageView == null) {
            return null;
        }

        CPDFTextPage textPage = getTextPage();
        if (textPage == null) {
            return null;
        }
        CPDFReaderView readerView = (CPDFReaderView) ((PageView) pageView).getParentView();
        if (readerView == null) {
            return null;
        }

        float scaleValue = ((PageView) pageView).getScaleValue();
        RectF pageNoZoomSize = readerView.getPageNoZoomSize(((PageView) pageView).getPageNum());
        if (pageNoZoomSize.isEmpty()) {
            return null;
        }
        PointF pagePoint = new PointF(touchX / scaleValue, touchY / scaleValue);
        PointF point =
                tpdfPage.convertPointToPage(
                        readerView.isCropMode(),
                        pageNoZoomSize.width(),
                        pageNoZoomSize.height(),
                        pagePoint);

        CPDFTextSelection[] selections = getTextPage().getSelectionForWordPos(point);
        if (selections == null || selections.length == 0) {
            return null;
        }
        return normalizeWordSelection(textPage, selections);
    }

    /**
     * Merges the word hits into one range, from the smallest location to the largest exclusive
     * end, and re-queries it line by line so one word gives one tidy set of segments. Example:
     * (5,3) and (8,4) give start 5 and end 12, so the range is (5,7). If nothing is valid or the
     * re-query is empty, the original array is returned.
     */
    private CPDFTextSelection[] normalizeWordSelection(
            CPDFTextPage textPage, CPDFTextSelection[] selections) {
        if (textPage == null || selections == null || selections.length == 0) {
            return selections;
        }
        int start = Integer.MAX_VALUE;
        int end = Integer.MIN_VALUE;
        for (CPDFTextSelection selection : selections) {
            if (selection == null || selection.getTextRange() == null) continue;
            int location = selection.getTextRange().location;
            int length = selection.getTextRange().length;
            if (location < 0 || length <= 0) continue;
            start = Math.min(start, location);
            end = Math.max(end, location + length);
        }
        if (start == Integer.MAX_VALUE || end <= start) {
            return selections;
        }
        CPDFTextSelection[] normalized = getSelectionsForRange(
                textPage, new CPDFTextRange(start, end - start));
        return normalized == null || normalized.length == 0
                ? selections
                : normalized;
    }
    /**
     * View-space bounds of one selection, or null when its geometry cannot be built.
     */
    private RectF convertRectFromTextSelection(CPDFTextSelection selection) {
        SelectionGeometry geometry = createSelectionGeometry(selection);
        if (geometry == null || geometry.isEmpty()) {
            return null;
        }
        return geometry.getBounds();
    }

    /**
     * Builds view-space geometry for one selection. The page rectangle is mapped with
     * convertRectFromPage to unzoomed view size and then scaled in place by the zoom. The quad
     * points are mapped separately, and both go to SelectionGeometry together with the current
     * rotation. Returns null when the page, view, reader or page size is missing, or when the
     * selection is invalid.
     */
    private SelectionGeometry createSelectionGeometry(CPDFTextSelection selection) {
        if (tpdfPage == null) {
            return null;
        }
        if (pageView == null) {
            return null;
        }
        if (selection == null || !selection.isValid()) {
            return null;
        }
        CPDFReaderView readerView = (CPDFReaderView) ((PageView) pageView).getParentView();
        if (readerView == null) {
            return null;
        }

        float scaleValue = ((PageView) pageView).getScaleValue();
        RectF pageNoZoomSize = readerView.getPageNoZoomSize(((PageView) pageView).getPageNum());
        if (pageNoZoomSize.isEmpty()) {
            return null;
        }
        RectF rectF =
                tpdfPage.convertRectFromPage(
                        readerView.isCropMode(),
                        pageNoZoomSize.width(),
                        pageNoZoomSize.height(),
                        selection.getRectF());
        TMathUtils.scaleRectF(rectF, rectF, scaleValue);
        PointF[] quadPoints =
                convertPageQuadPoints(
                        selection.getQuadPoints(), readerView, pageNoZoomSize, scaleValue);
        return SelectionGeometry.fromViewQuadPoints(
                quadPoints, rectF, getPageRotation());
    }

    /**
     * Maps page-space quad points to zoomed view space. The page's display matrix is built for the
     * unzoomed page size, all points are mapped in one batch, and each result is multiplied by the
     * zoom. Example: a point that maps to (100,50) becomes (200,100) at scale 2. Fewer than four
     * points, or any null point, gives null.
     */
    private PointF[] convertPageQuadPoints(
            PointF[] pageQuadPoints,
            CPDFReaderView readerView,
            RectF pageNoZoomSize,
            float scaleValue) {
        if (pageQuadPoints == null || pageQuadPoints.length < 4) {
            return null;
        }
        Matrix matrix = new Matrix();
        tpdfPage.getDisplayMatrix(
                matrix,
                readerView.isCropMode(),
                0,
                0,
                pageNoZoomSize.width(),
                pageNoZoomSize.height(),
                0);

        // mapPoints expects interleaved x,y values, so point i occupies slots 2i and 2i+1.
        float[] values = new float[pageQuadPoints.length * 2];
        for (int index = 0; index < pageQuadPoints.length; index++) {
            PointF point = pageQuadPoints[index];
            if (point == null) {
                return null;
            }
            values[index * 2] = point.x;
            values[index * 2 + 1] = point.y;
        }
        matrix.mapPoints(values);

        PointF[] converted = new PointF[pageQuadPoints.length];
        for (int index = 0; index < pageQuadPoints.length; index++) {
            converted[index] =
                    new PointF(
                            values[index * 2] * scaleValue,
                            values[index * 2 + 1] * scaleValue);
        }
        return converted;
    }

    /**
     * Tries line-based segments first and falls back to text-based ones if none come back. A null
     * range, a negative location or a non-positive length gives null.
     */
    private CPDFTextSelection[] getSelectionsForRange(
            CPDFTextPage textPage, CPDFTextRange textRange) {
        if (textPage == null || textRange == null || textRange.location < 0 || textRange.length <= 0) {
            return null;
        }
        CPDFTextSelection[] selections;
        selections = textPage.getSelectionsByLineForRange(textRange);
        if (selections != null && selections.length > 0) {
            return selections;
        }
        return textPage.getSelectionsByTextForRange(textRange);
    }

    /**
     * Appends to all three lists in one step, and only when the geometry is usable, so equal
     * indexes keep referring to the same segment.
     */
    private boolean addTextSelection(CPDFTextSelection selection) {
        SelectionGeometry geometry = createSelectionGeometry(selection);
        if (geometry == null || geometry.isEmpty()) {
            return false;
        }
        textSelections.add(selection);
        selectionGeometries.add(geometry);
        selections.add(geometry.getBounds());
        return true;
    }

    /**
     * Only the first entry of the list is used, to anchor the context menu.
     */
    private RectF convertRectFromTextSelection(List<CPDFTextSelection> textSelectionList) {
        if (textSelectionList == null || textSelectionList.isEmpty()) {
            return null;
        }
        CPDFTextSelection selection = textSelectionList.get(0);
        if (selection == null || !selection.isValid()) {
            return null;
        }
        return convertRectFromTextSelection(selection);
    }

    /**
     * Installs the default callback. Starting a selection hides the context menu, and ending one
     * shows the menu over the first segment. Every method returns false, because a true from
     * endSelecting would make the caller cancel the selection.
     */
    private void setISelectionCallback() {
        setISelectCallback(
                new ISelectCallback() {
                    @Override
                    public boolean startSelect(
                            CPDFPage tpdfPage, List<CPDFTextSelection> textSelectionList) {
                        dismissContentMenu();
                        return false;
                    }

                    @Override
                    public boolean selecting(
                            CPDFPage tpdfPage, List<CPDFTextSelection> textSelectionList) {
                        return false;
                    }

                    @Override
                    public boolean endSelecting(
                            CPDFPage tpdfPage, List<CPDFTextSelection> textSelectionList) {
                        RectF rectF = convertRectFromTextSelection(textSelectionList);
                        showEditMenu(rectF);
                        return false;
                    }
                });
    }

    /**
     * Opens the context menu at the rectangle's center. A null rectangle shows nothing.
     */
    private void showEditMenu(RectF rectF) {
        if (rectF == null) {
            return;
        }
        PointF point = new PointF((rectF.left + rectF.right) / 2, (rectF.top + rectF.bottom) / 2);
        showContextMenu(point.x, point.y);
    }

    /**
     * The fixed handle is the one not touched. Grabbing the start pins the last character,
     * location + length - 1; grabbing the end pins location. Example: range (10,5) pins 14 when
     * the start is grabbed and 10 when the end is grabbed. The fixed edge comes from the outside
     * quads if available, otherwise, for outside selections only, from the text selection's own
     * quads.
     */
    private void initializeTextHandleDrag() {
        resetTextHandleDrag();
        CPDFTextRange range = getCurrentTextSelectionRange();
        if (range == null) {
            return;
        }
        fixedHandleInitiallyAtStart = !isTouchLeftSelectBar;
        fixedHandleCharIndex =
                isTouchLeftSelectBar
                        ? range.location + range.length - 1
                        : range.location;
        fixedHandlePageEdge = copyExternalEndpointEdge(fixedHandleInitiallyAtStart);
        if (fixedHandlePageEdge == null && isExternalSelection) {
            fixedHandlePageEdge = copyTextSelectionEndpointEdge(fixedHandleInitiallyAtStart);
        }
    }

    /**
     * Returning to -1 makes the next move use point-based findSelections until a new drag is
     * initialized.
     */
    private void resetTextHandleDrag() {
        fixedHandleCharIndex = -1;
        fixedHandlePageEdge = null;
    }

    /**
     * The start edge is points 0 and 2 of the first quad; the end edge is points 1 and 3 of the
     * last quad. Example: with 8 points the end edge uses indexes 5 and 7. Copies are returned, so
     * later changes to the stored quads do not move the captured edge.
     */
    private PointF[] copyExternalEndpointEdge(boolean startHandle) {
        if (!isExternalSelection
                || externalPageQuadPoints == null
                || externalPageQuadPoints.length < 4
                || externalPageQuadPoints.length % 4 != 0) {
            return null;
        }
        int quadBase = startHandle ? 0 : externalPageQuadPoints.length - 4;
        int firstIndex = quadBase + (startHandle ? 0 : 1);
        int secondIndex = quadBase + (startHandle ? 2 : 3);
        PointF first = externalPageQuadPoints[firstIndex];
        PointF second = externalPageQuadPoints[secondIndex];
        if (!isFinite(first) || !isFinite(second)) {
            return null;
        }
        return new PointF[] {
            new PointF(first.x, first.y), new PointF(second.x, second.y)
        };
    }

    /**
     * Same edge choice as for the outside quads, but taken from the quads of the text selection
     * that holds the start or end character.
     */
    private PointF[] copyTextSelectionEndpointEdge(boolean startHandle) {
        CPDFTextSelection[] selectionArray = textSelections.toArray(new CPDFTextSelection[0]);
        int endpointIndex = findEndpointSelectionIndex(selectionArray, startHandle);
        if (endpointIndex < 0) {
            return null;
        }
        CPDFTextSelection endpointSelection = textSelections.get(endpointIndex);
        PointF[] quads = endpointSelection.getQuadPoints();
        if (quads == null || quads.length < 4 || quads.length % 4 != 0) {
            return null;
        }
        int quadBase = startHandle ? 0 : quads.length - 4;
        PointF first = quads[quadBase + (startHandle ? 0 : 1)];
        PointF second = quads[quadBase + (startHandle ? 2 : 3)];
        if (!isFinite(first) || !isFinite(second)) {
            return null;
        }
        return new PointF[] {
            new PointF(first.x, first.y), new PointF(second.x, second.y)
        };
    }

    /**
     * Combines all valid ranges into one, from the smallest location to the largest inclusive last
     * index. The last index is computed as a long, so a range whose last index would pass
     * Integer.MAX_VALUE is skipped. Example: (10,5) and (20,3) have last indexes 14 and 22, giving
     * (10,13). Null means there is no valid range.
     */
    private CPDFTextRange getCurrentTextSelectionRange() {
        int start = Integer.MAX_VALUE;
        int end = Integer.MIN_VALUE;
        for (CPDFTextSelection selection : textSelections) {
            CPDFTextRange range = selection == null ? null : selection.getTextRange();
            if (range == null || range.location < 0 || range.length <= 0) continue;
            long boundedEnd = (long) range.location + range.length - 1;
            if (boundedEnd > Integer.MAX_VALUE) continue;
            start = Math.min(start, range.location);
            end = Math.max(end, (int) boundedEnd);
        }
        if (start == Integer.MAX_VALUE || end < start) {
            return null;
        }
        return new CPDFTextRange(start, end - start + 1);
    }

    /**
     * Finds the character under the moved handle and selects inclusively between it and the fixed
     * character. The fixed end counts as the start when the touch lies after it, or on it while it
     * began as the start. If no character is hit, the range is null and nothing changes. Only
     * after a successful apply does the active handle flip: a touch before the fixed character
     * drags the start, after it the end, and on it keeps the current side.
     */
    private void updateTextSelectionForHandleDrag(float touchX, float touchY) {
        CPDFTextPage textPage = getTextPage();
        PointF pagePoint = convertViewPointToPage(touchX, touchY);
        if (textPage == null || pagePoint == null) {
            return;
        }
        int touchCharIndex = textPage.getCharIndexAtPos(pagePoint, 10, 10);
        CPDFTextRange range = rangeForCharIndices(fixedHandleCharIndex, touchCharIndex);
        boolean targetAtStart =
                touchCharIndex > fixedHandleCharIndex
                        || (touchCharIndex == fixedHandleCharIndex && fixedHandleInitiallyAtStart);
        if (range == null || !applyTextRange(textPage, range, targetAtStart)) {
            return;
        }
        if (touchCharIndex < fixedHandleCharIndex) {
            isTouchLeftSelectBar = true;
        } else if (touchCharIndex > fixedHandleCharIndex) {
            isTouchLeftSelectBar = false;
        }
    }

    /**
     * Divides by the zoom and maps to page space. Null when the page or reader is missing, the
     * scale is not positive, or the page size is empty.
     */
    private PointF convertViewPointToPage(float touchX, float touchY) {
        CPDFReaderView readerView = getReaderView();
        if (tpdfPage == null || readerView == null) {
            return null;
        }
        float scaleValue = pageView.getScaleValue();
        if (scaleValue <= 0) {
            return null;
        }
        RectF pageNoZoomSize =
                readerView.getPageNoZoomSize(pageView.getPageNum());
        if (pageNoZoomSize == null || pageNoZoomSize.isEmpty()) {
            return null;
        }
        PointF pagePoint = new PointF(touchX / scaleValue, touchY / scaleValue);
        return tpdfPage.convertPointToPage(
                readerView.isCropMode(),
                pageNoZoomSize.width(),
                pageNoZoomSize.height(),
                pagePoint);
    }

    /**
     * Builds complete new lists before touching the current ones, so an empty query or unusable
     * geometry leaves the old selection intact. The fixed edge is reapplied only while the fixed
     * end is still on its original side. On success the outside quads are dropped, the rotation is
     * recorded, and a snapshot is saved only for internal selections.
     */
    private boolean applyTextRange(
            CPDFTextPage textPage, CPDFTextRange range, boolean targetAtStart) {
        CPDFTextSelection[] selectionArray = getSelectionsForRange(textPage, range);
        if (selectionArray == null || selectionArray.length == 0) {
            return false;
        }
        if (targetAtStart == fixedHandleInitiallyAtStart) {
            preserveFixedEndpoint(selectionArray, targetAtStart);
        }

        ArrayList<CPDFTextSelection> newTextSelections = new ArrayList<>();
        ArrayList<SelectionGeometry> newGeometries = new ArrayList<>();
        ArrayList<RectF> newBounds = new ArrayList<>();
        for (CPDFTextSelection selection : selectionArray) {
            SelectionGeometry geometry = createSelectionGeometry(selection);
            if (geometry == null || geometry.isEmpty()) continue;
            newTextSelections.add(selection);
            newGeometries.add(geometry);
            newBounds.add(geometry.getBounds());
        }
        if (newTextSelections.isEmpty()) {
            return false;
        }

        textSelections.clear();
        textSelections.addAll(newTextSelections);
        selectionGeometries.clear();
        selectionGeometries.addAll(newGeometries);
        selections.clear();
        selections.addAll(newBounds);
        externalPageQuadPoints = null;
        selectionRotation = getPageRotation();
        if (!isExternalSelection) {
            saveSelectionSnapshot();
        }
        pageView.invalidate();
        return true;
    }

    /**
     * Overwrites the edge points of the endpoint segment's quads with the captured page-space edge
     * and sets them back on that selection, so the pinned handle does not shift while the range is
     * re-queried. Nothing happens without a two-point edge, a valid endpoint, or quads that come
     * in whole groups of four.
     */
    private void preserveFixedEndpoint(CPDFTextSelection[] selectionArray, boolean targetAtStart) {
        if (fixedHandlePageEdge == null || fixedHandlePageEdge.length != 2) {
            return;
        }
        int fixedSelectionIndex = findEndpointSelectionIndex(selectionArray, targetAtStart);
        if (fixedSelectionIndex < 0) {
            return;
        }
        CPDFTextSelection fixedSelection = selectionArray[fixedSelectionIndex];
        PointF[] quads = fixedSelection.getQuadPoints();
        if (quads == null || quads.length < 4 || quads.length % 4 != 0) {
            return;
        }
        int quadBase = targetAtStart ? 0 : quads.length - 4;
        int firstIndex = quadBase + (targetAtStart ? 0 : 1);
        int secondIndex = quadBase + (targetAtStart ? 2 : 3);
        quads[firstIndex] = new PointF(fixedHandlePageEdge[0].x, fixedHandlePageEdge[0].y);
        quads[secondIndex] = new PointF(fixedHandlePageEdge[1].x, fixedHandlePageEdge[1].y);
        fixedSelection.setQuadPoints(quads);
    }

    /**
     * Start picks the smallest location; end picks the largest exclusive end, location + length,
     * computed as a long so it cannot overflow. Returns -1 when no entry has a valid range.
     */
    private int findEndpointSelectionIndex(CPDFTextSelection[] selectionArray, boolean targetAtStart) {
        int selectedIndex = -1;
        long selectedCharIndex = targetAtStart ? Long.MAX_VALUE : Long.MIN_VALUE;
        for (int index = 0; index < selectionArray.length; index++) {
            CPDFTextSelection selection = selectionArray[index];
            CPDFTextRange range = selection == null ? null : selection.getTextRange();
            if (range == null || range.location < 0 || range.length <= 0) {
                continue;
            }
            long endpointCharIndex = targetAtStart
                    ? range.location
                    : (long) range.location + range.length;
            if ((targetAtStart && endpointCharIndex < selectedCharIndex)
                    || (!targetAtStart && endpointCharIndex > selectedCharIndex)) {
                selectedCharIndex = endpointCharIndex;
                selectedIndex = index;
            }
        }
        return selectedIndex;
    }

    /**
     * Exchanges the two drag ends and flips the active handle, so the finger keeps moving the
     * handle that is now on the other side.
     */
    private void swapActiveSelectionEndpoints() {
        float oldFirstX = firstPoint.x;
        float oldFirstY = firstPoint.y;
        firstPoint.set(lastPoint);
        lastPoint.set(oldFirstX, oldFirstY);
        isTouchLeftSelectBar = !isTouchLeftSelectBar;
    }

    /**
     * Returns an inclusive range between two indexes given in either order. Example: (14, 8) gives
     * (8,7). A negative index means no character was hit and gives null.
     */
    static CPDFTextRange rangeForCharIndices(int firstCharIndex, int secondCharIndex) {
        if (firstCharIndex < 0 || secondCharIndex < 0) {
            return null;
        }
        int start = Math.min(firstCharIndex, secondCharIndex);
        int end = Math.max(firstCharIndex, secondCharIndex);
        return new CPDFTextRange(start, end - start + 1);
    }

    /**
     * Adds the page view's left and top offsets so the magnifier gets a position in reader view
     * coordinates instead of page view coordinates.
     */
    private void updateMagnifier(float posX, float posY) {
        if (pageView == null) {
            return;
        }
        CPDFReaderView readerView = (CPDFReaderView) pageView.getParentView();
        if (readerView == null) {
            return;
        }
        readerView.updateMagnifier(
                posX + ((PageView) pageView).getLeft(), posY + ((PageView) pageView).getTop());
    }

    /**
     * Null when there is no page view or its parent is not a CPDFReaderView, so callers can skip
     * reader-only features.
     */
    private CPDFReaderView getReaderView() {
        if (pageView == null || !(((PageView) pageView).getParentView() instanceof CPDFReaderView)) {
            return null;
        }
        return (CPDFReaderView) ((PageView) pageView).getParentView();
    }

    /**
     * Stores the current selections under this page number on the reader view. An empty list is
     * not saved.
     */
    private void saveSelectionSnapshot() {
        CPDFReaderView readerView = getReaderView();
        if (readerView == null || textSelections.isEmpty()) {
            return;
        }
        readerView.saveTextSelectionSnapshot(((PageView) pageView).getPageNum(), textSelections);
    }

    /**
     * Runs after the page finishes loading. It re-queries the snapshot's range on the fresh text
     * page and rebuilds an internal selection with visible handles and the default callback. If
     * the range yields no segments, or none have usable geometry, the reader's snapshot is
     * cleared. No context menu is shown.
     */
    private void restoreSelectionSnapshot() {
        CPDFReaderView readerView = getReaderView();
        CPDFTextPage textPage = getTextPage();
        if (readerView == null || textPage == null) {
            return;
        }
        CPDFTextRange range =
                readerView.getTextSelectionSnapshot(((PageView) pageView).getPageNum());
        if (range == null) {
            return;
        }
        CPDFTextSelection[] restoredSelections = getSelectionsForRange(textPage, range);
        if (restoredSelections == null || restoredSelections.length == 0) {
            readerView.clearTextSelectionSnapshot();
            return;
        }
        isReadySelect = false;
        resetTextHandleDrag();
        selections.clear();
        selectionGeometries.clear();
        textSelections.clear();
        externalPageQuadPoints = null;
        isExternalSelection = false;
        for (CPDFTextSelection selection : restoredSelections) {
            addTextSelection(selection);
        }
        selectionRotation = getPageRotation();
        if (selections.isEmpty()) {
            readerView.clearTextSelectionSnapshot();
            return;
        }
        isLongpressProcess = true;
        isShowTouchBar = true;
        setISelectionCallback();
        pageView.invalidate();
    }

    /**
     * Ends any handle drag, releasing the parent's intercept only if one was in progress, and
     * keeps copies of the non-empty rectangles with bounds-based geometry. Quads are kept only if
     * every rectangle is non-empty and there are exactly four points per rectangle. They are then
     * used to rebuild geometry and, for outside selections, to recover text. The rotation is
     * recorded when there are no quads or the rebuild worked; otherwise it stays unknown so onDraw
     * retries, for example once the page has loaded.
     */
    private void setSelectionsInternal(
            ArrayList<RectF> selectionList, PointF[] pageQuadPoints, boolean externalSelection) {
        boolean readySelect = isReadySelect;
        isReadySelect = false;
        resetTextHandleDrag();
        isExternalSelection = externalSelection;
        activeHandleTouchOffset.set(0, 0);
        if (readySelect && pageView != null && pageView.getParent() != null) {
            pageView.getParent().requestDisallowInterceptTouchEvent(false);
        }
        selections.clear();
        selectionGeometries.clear();
        externalPageQuadPoints = copyExternalPageQuadPoints(pageQuadPoints, selectionList);
        if (selectionList != null) {
            for (RectF rect : selectionList) {
                if (rect == null || rect.isEmpty()) {
                    continue;
                }
                RectF copied = new RectF(rect);
                selections.add(copied);
                selectionGeometries.add(
                        SelectionGeometry.fromBounds(copied, getPageRotation()));
            }
        }
        // Cleared here, so an internal rectangle-only selection has no text; a later handle drag
        // then uses point-based findSelections.
        textSelections.clear();
        boolean geometryRebuilt = rebuildExternalSelectionGeometries();
        if (isExternalSelection) {
            restoreExternalTextSelections();
        }
        selectionRotation =
                externalPageQuadPoints == null || geometryRebuilt
                        ? getPageRotation()
                        : Integer.MIN_VALUE;
        clearHandleGeometry();
    }

    /**
     * Rebuilds the text behind an outside selection from its page-space quads and keeps only
     * segments with valid ranges. The resulting count can differ from the number of rectangles, in
     * which case resolveEndpointSelections falls back to the first and last rectangles.
     */
    private void restoreExternalTextSelections() {
        CPDFTextPage textPage = getTextPage();
        CPDFTextRange range =
                recoverTextRangeFromPageQuadPoints(textPage, externalPageQuadPoints);
        CPDFTextSelection[] restoredSelections = getSelectionsForRange(textPage, range);
        if (restoredSelections == null) {
            return;
        }
        for (CPDFTextSelection selection : restoredSelections) {
            CPDFTextRange selectionRange = selection == null ? null : selection.getTextRange();
            if (selectionRange == null || selectionRange.location < 0 || selectionRange.length <= 0) {
                continue;
            }
            textSelections.add(selection);
        }
    }

    /**
     * For each group of four points, takes its page-space bounds, asks the text page for the line
     * segments inside, and merges them into one range with an exclusive end. Example: hits (30,10)
     * and (40,6) give start 30 and end 46, so the range is (30,16). Quads that are unreadable or
     * degenerate are skipped; null means nothing was found.
     */
    private CPDFTextRange recoverTextRangeFromPageQuadPoints(
            CPDFTextPage textPage, PointF[] pageQuadPoints) {
        if (textPage == null
                || pageQuadPoints == null
                || pageQuadPoints.length < 4
                || pageQuadPoints.length % 4 != 0) {
            return null;
        }
        int start = Integer.MAX_VALUE;
        int end = Integer.MIN_VALUE;
        for (int quadIndex = 0; quadIndex < pageQuadPoints.length; quadIndex += 4) {
            RectF rect = buildPageQuadBounds(pageQuadPoints, quadIndex);
            if (rect == null) {
                continue;
            }
            CPDFTextSelection[] selectionArray =
                    textPage.getSelectionsByLineForRect(rect);
            if (selectionArray == null) {
                continue;
            }
            for (CPDFTextSelection selection : selectionArray) {
                CPDFTextRange range = selection == null ? null : selection.getTextRange();
                if (range == null || range.location < 0 || range.length <= 0) {
                    continue;
                }
                long rangeEnd = (long) range.location + range.length;
                if (rangeEnd > Integer.MAX_VALUE) {
                    continue;
                }
                start = Math.min(start, range.location);
                end = Math.max(end, (int) rangeEnd);
            }
        }
        if (start == Integer.MAX_VALUE || end <= start) {
            return null;
        }
        return new CPDFTextRange(start, end - start);
    }

    /**
     * The top side takes the largest y and the bottom side the smallest, so the resulting RectF
     * has top >= bottom; this rectangle is passed to getSelectionsByLineForRect. A non-finite
     * point, or a quad no wider or taller than 0.001, gives null.
     */
    private RectF buildPageQuadBounds(PointF[] pageQuadPoints, int quadBase) {
        if (!isFinite(pageQuadPoints[quadBase])) {
            return null;
        }
        float left = pageQuadPoints[quadBase].x;
        float right = pageQuadPoints[quadBase].x;
        float top = pageQuadPoints[quadBase].y;
        float bottom = pageQuadPoints[quadBase].y;
        for (int index = 1; index < 4; index++) {
            PointF point = pageQuadPoints[quadBase + index];
            if (!isFinite(point)) {
                return null;
            }
            left = Math.min(left, point.x);
            right = Math.max(right, point.x);
            top = Math.max(top, point.y);
            bottom = Math.min(bottom, point.y);
        }
        if (Math.abs(right - left) <= 0.001F || Math.abs(top - bottom) <= 0.001F) {
            return null;
        }
        return new RectF(left, top, right, bottom);
    }

    /**
     * Rejects null points and any NaN or infinite coordinate.
     */
    private boolean isFinite(PointF point) {
        return point != null
                && !Float.isNaN(point.x)
                && !Float.isInfinite(point.x)
                && !Float.isNaN(point.y)
                && !Float.isInfinite(point.y);
    }

    /**
     * Accepts quads only when every rectangle is non-empty, there are exactly four points per
     * rectangle and every point is finite; otherwise all quads are dropped. New PointF objects are
     * made, so the caller's array can change afterwards without affecting this selection.
     */
    private PointF[] copyExternalPageQuadPoints(
            PointF[] pageQuadPoints, ArrayList<RectF> selectionList) {
        if (pageQuadPoints == null
                || pageQuadPoints.length == 0
                || selectionList == null
                || selectionList.isEmpty()
                || pageQuadPoints.length != selectionList.size() * 4) {
            return null;
        }
        for (RectF rect : selectionList) {
            if (rect == null || rect.isEmpty()) {
                return null;
            }
        }
        PointF[] copied = new PointF[pageQuadPoints.length];
        for (int index = 0; index < pageQuadPoints.length; index++) {
            PointF point = pageQuadPoints[index];
            if (point == null
                    || Float.isNaN(point.x)
                    || Float.isInfinite(point.x)
                    || Float.isNaN(point.y)
                    || Float.isInfinite(point.y)) {
                return null;
            }
            copied[index] = new PointF(point.x, point.y);
        }
        return copied;
    }

    /**
     * Maps all stored quads to view space at the current zoom and rotation. Each rectangle then
     * gets geometry from its own four points, with its current rectangle passed as bounds. One
     * empty geometry aborts the whole rebuild and leaves both lists as they were. On success the
     * rectangles are replaced by the new geometry bounds.
     */
    private boolean rebuildExternalSelectionGeometries() {
        if (externalPageQuadPoints == null
                || externalPageQuadPoints.length != selections.size() * 4) {
            return false;
        }
        CPDFReaderView readerView = getReaderView();
        if (tpdfPage == null || readerView == null) {
            return false;
        }
        RectF pageNoZoomSize =
                readerView.getPageNoZoomSize(pageView.getPageNum());
        if (pageNoZoomSize == null || pageNoZoomSize.isEmpty()) {
            return false;
        }
        float scaleValue = pageView.getScaleValue();
        if (scaleValue <= 0) {
            return false;
        }
        PointF[] viewQuadPoints =
                convertPageQuadPoints(externalPageQuadPoints, readerView, pageNoZoomSize, scaleValue);
        if (viewQuadPoints == null || viewQuadPoints.length != externalPageQuadPoints.length) {
            return false;
        }
        ArrayList<SelectionGeometry> geometries = new ArrayList<>(selections.size());
        ArrayList<RectF> geometryBounds = new ArrayList<>(selections.size());
        for (int index = 0; index < selections.size(); index++) {
            PointF[] quadPoints = new PointF[4];
            System.arraycopy(viewQuadPoints, index * 4, quadPoints, 0, 4);
            SelectionGeometry geometry =
                    SelectionGeometry.fromViewQuadPoints(
                            quadPoints, selections.get(index), getPageRotation());
            if (geometry.isEmpty()) {
                return false;
            }
            geometries.add(geometry);
            geometryBounds.add(geometry.getBounds());
        }
        selectionGeometries.clear();
        selectionGeometries.addAll(geometries);
        selections.clear();
        selections.addAll(geometryBounds);
        return true;
    }

    /**
     * Runs on every onDraw and returns at once while the rotation is unchanged. The outside quads
     * are tried first. If quads exist but cannot be rebuilt, bounds-based shapes are used without
     * recording the rotation, so the next draw tries again. With no text, bounds-based shapes are
     * built and the rotation is recorded. Otherwise each text selection is rebuilt, and the lists
     * are replaced only if every one converted; the rotation is recorded either way.
     */
    private void refreshSelectionRectsIfRotationChanged() {
        int pageRotation = getPageRotation();
        if (selectionRotation == pageRotation) {
            return;
        }
        if (rebuildExternalSelectionGeometries()) {
            selectionRotation = pageRotation;
            clearHandleGeometry();
            return;
        }
        if (externalPageQuadPoints != null) {
            rebuildFallbackGeometries();
            clearHandleGeometry();
            return;
        }
        if (textSelections.isEmpty()) {
            rebuildFallbackGeometries();
            selectionRotation = pageRotation;
            clearHandleGeometry();
            return;
        }

        ArrayList<RectF> rebuiltBounds = new ArrayList<>();
        ArrayList<SelectionGeometry> rebuiltGeometries = new ArrayList<>();
        for (CPDFTextSelection selection : textSelections) {
            SelectionGeometry geometry =
                    selection == null ? null : createSelectionGeometry(selection);
            if (geometry == null || geometry.isEmpty()) {
                continue;
            }
            rebuiltGeometries.add(geometry);
            rebuiltBounds.add(geometry.getBounds());
        }
        if (rebuiltBounds.size() == textSelections.size()) {
            selections.clear();
            selections.addAll(rebuiltBounds);
            selectionGeometries.clear();
            selectionGeometries.addAll(rebuiltGeometries);
        }
        selectionRotation = pageRotation;
        clearHandleGeometry();
    }

    /**
     * Rebuilds shapes from the current rectangles, one per rectangle, so the two lists are
     * parallel again.
     */
    private void rebuildFallbackGeometries() {
        selectionGeometries.clear();
        for (RectF rect : selections) {
            selectionGeometries.add(SelectionGeometry.fromBounds(rect, getPageRotation()));
        }
    }

    /**
     * Unites all selection rectangles into one bounding box and divides it by the zoom before
     * passing it to the listener. Example: a union of (20,40,220,100) at scale 2 becomes
     * (10,20,110,50). The touch position is the given view-space point. Nothing is shown without a
     * listener or with empty bounds.
     */
    private void showContextMenu(float pagex, float pagey) {
        if (pageView == null) {
            return;
        }
        ReaderView readerView = ((PageView) pageView).getParentView();
        if (readerView == null || !(readerView instanceof CPDFReaderView)) {
            return;
        }
        IContextMenuShowListener contextMenuShowListener =
                ((CPDFReaderView) readerView).getContextMenuShowListener();
        if (contextMenuShowListener == null) {
            return;
        }
        if (selections != null && selections.size() > 0) {
            RectF bounds = null;
            for (RectF selection : selections) {
                if (bounds == null) {
                    bounds = new RectF(selection);
                    continue;
                }
                bounds.union(selection);
            }
            if (bounds != null && !bounds.isEmpty()) {
                pageView.setTouchPosition(new PointF(pagex, pagey));
                TMathUtils.scaleRectF(
                        bounds, bounds, 1f / ((PageView) pageView).getScaleValue());
                contextMenuShowListener.showContextMenu(
                        pageView, IContextMenuShowListener.ContextMenuType.SelectText, bounds);
            }
        }
    }

    /**
     * Hides the context menu only when a CPDFReaderView with a listener is present.
     */
    private void dismissContentMenu() {
        if (pageView == null) {
            return;
        }
        ReaderView readerView = ((PageView) pageView).getParentView();
        if (readerView == null || !(readerView instanceof CPDFReaderView)) {
            return;
        }
        IContextMenuShowListener contextMenuShowListener =
                ((CPDFReaderView) readerView).getContextMenuShowListener();
        if (contextMenuShowListener == null) {
            return;
        }
        contextMenuShowListener.dismissContextMenu();
    }

    /**
     * Shows the popup at the anchor's on-screen top-left, shifted down by 2 pixels. An anchor that
     * is null or not attached to a window is skipped, because the location would be meaningless.
     */
    private void showPopupwindow(PopupWindow popupWindow, View anchorView) {
        if (anchorView == null || !anchorView.isAttachedToWindow()) {
            return;
        }
        int[] location = new int[2];
        anchorView.getLocationOnScreen(location);
        popupWindow.showAtLocation(
                anchorView, Gravity.NO_GRAVITY, location[0], location[1] + 2);
    }

    /**
     * Must be set before onAttach; without a document the page is never loaded and the helper
     * stays inactive.
     */
    public void setPDFDocument(CPDFDocument document) {
        this.pdfDocument = document;
    }

    /**
     * Refreshes geometry for the page rotation before drawing, paints the highlight, and then lays
     * out and draws both handles on every frame while handles are shown. If no endpoint can be
     * found, the highlight is drawn without handles.
     */
    @Override
    public void onDraw(Canvas canvas) {
        refreshSelectionRectsIfRotationChanged();
        if (selections == null || selections.size() <= 0) {
            return;
        }

        if (selectionGeometries.size() == selections.size()) {
            for (SelectionGeometry geometry : selectionGeometries) {
                geometry.draw(canvas, selectionPaint);
            }
        } else {
            for (RectF selectionRect : selections) {
                canvas.drawRect(selectionRect, selectionPaint);
            }
        }
        if (isShowTouchBar) {
            if (!updateHandleLayout()) {
                return;
            }
            SelectionHandleGeometry.drawHandle(
                    canvas,
                    selectLeftBitmap,
                    bitmapPaint,
                    selectLeftAnchor,
                    startHandleDirection,
                    true,
                    selectionBarSize,
                    selectLeftDrawRect
            );
            SelectionHandleGeometry.drawHandle(
                    canvas,
                    selectRightBitmap,
                    bitmapPaint,
                    selectRightAnchor,
                    endHandleDirection,
                    false,
                    selectionBarSize,
                    selectRightDrawRect
            );
        }
    }

    /**
     * Anchors the menu on the first rectangle, not on the union; showContextMenu itself still
     * passes the union bounds to the listener.
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    public void showContextMenuForCurrentSelection() {
        if (selections == null || selections.isEmpty()) return;
        showEditMenu(selections.get(0));
    }

    /**
     * Selects the word under the touch and clears selections on other pages first, so only one
     * page shows a selection. The old selection is replaced by an internal one, the snapshot is
     * saved and the menu is shown. Returns true once a word was found, even if none of its
     * segments produced usable geometry.
     */
    @Override
    public boolean onLongPress(float pagex, float pagey) {
        CPDFTextSelection[] textSelection = getTextSelection(pagex, pagey);
        if (textSelection == null || textSelection.length == 0) {
            return false;
        }

        CPDFReaderView readerView = getReaderView();
        if (readerView != null) {
            readerView.clearOtherTextSelections(pageView);
        }
        isShowTouchBar = true;
        isLongpressProcess = true;
        isExternalSelection = false;
        setISelectionCallback();
        textSelections.clear();
        selections.clear();
        selectionGeometries.clear();
        externalPageQuadPoints = null;
        for (int i = 0; i < textSelection.length; i++) {
            addTextSelection(textSelection[i]);
        }
        selectionRotation = getPageRotation();

        if (pageView != null) {
            pageView.invalidate();
        }

        if (selections.size() > 0) {
            saveSelectionSnapshot();
            showEditMenu(selections.get(0));
        }

        return true;
    }

    /**
     * Does nothing when the page view or its reader view is missing.
     */
    public void dismissMagnifierWindow() {
        if (pageView == null) {
            return;
        }
        CPDFReaderView readerView = (CPDFReaderView) pageView.getParentView();
        if (readerView == null) {
            return;
        }
        readerView.dismissMagnifierWindow();
    }

    /**
     * Handles dragging of the selection handles. It is ignored during a free drag selection, and
     * it acts only when there is a selection, a long press in progress or a drag already under
     * way. ACTION_DOWN claims the gesture only when it lands inside a widened handle area, so
     * other touches pass through to the reader.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (isSelectProcess){
            return false;
        }
        if ((selections != null && selections.size() > 0) || isLongpressProcess || isReadySelect) {
            if (pageView == null) {
                return false;
            }
            CPDFReaderView readerView = (CPDFReaderView) pageView.getParentView();
            if (readerView == null) {
                return false;
            }

            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                     if (!hasDraggableSelectionRange()) {
                        return false;
                     }
                    if (!updateHandleLayout()) {
                        return false;
                    }
                    resetTextHandleDrag();
                    // Seeding both drag ends from the handle anchors gives point-based
                    // findSelections a complete pair when no fixed character index exists.
                    firstPoint.set(selectLeftAnchor);
                    lastPoint.set(selectRightAnchor);
                    float leftCenterX = selectLeftRect.centerX();
                    float leftCenterY = selectLeftRect.centerY();
                    float rightCenterX = selectRightRect.centerX();
                    float rightCenterY = selectRightRect.centerY();
                    SelectionHandleGeometry.setExpandedTouchRect(
                            selectLeftRect, selectionTouchTargetSize, selectLeftTouchRect);
                    SelectionHandleGeometry.setExpandedTouchRect(
                            selectRightRect, selectionTouchTargetSize, selectRightTouchRect);
                    boolean isTouchLeftBar = selectLeftTouchRect.contains(ev.getX(), ev.getY());
                    boolean isTouchRightBar =
                            selectRightTouchRect.contains(ev.getX(), ev.getY());
                    if (isTouchLeftBar || isTouchRightBar) {
                        isReadySelect = true;
                        // When the two widened areas overlap, the handle with the nearer center
                        // wins, compared by squared distance. Example: a touch at (100,100) with
                        // centers (96,100) and (110,100) gives 16 against 100, so the start handle
                        // is chosen. A tie also goes to the start handle.
                        if (isTouchLeftBar && isTouchRightBar) {
                            float leftDistance =
                                    (ev.getX() - leftCenterX) * (ev.getX() - leftCenterX)
                                            + (ev.getY() - leftCenterY) * (ev.getY() - leftCenterY);
                            float rightDistance =
                                    (ev.getX() - rightCenterX) * (ev.getX() - rightCenterX)
                                            + (ev.getY() - rightCenterY)
                                            * (ev.getY() - rightCenterY);
                            isTouchLeftSelectBar = leftDistance <= rightDistance;
                        } else {
                            isTouchLeftSelectBar = isTouchLeftBar;
                        }
                        PointF activeHandleAnchor =
                                isTouchLeftSelectBar ? selectLeftAnchor : selectRightAnchor;
                        activeHandleTouchOffset.set(
                                ev.getX() - activeHandleAnchor.x,
                                ev.getY() - activeHandleAnchor.y
                        );
                        initializeTextHandleDrag();
                        readerView.showMagnifierWindow();
                    } else {
                         isReadySelect = false;
                    }
                    if (selectCallback != null && isReadySelect) {
                        selectCallback.startSelect(tpdfPage, textSelections);
                    }
                    // Claiming the gesture stops the parent from scrolling while the handle
                    // follows the finger.
                    if (isReadySelect) {
                        // A selection handle touch is not a cursor tap.
                        readerView.cancelPendingTextSelectionTap();
                        pageView.getParent().requestDisallowInterceptTouchEvent(true);
                    }
                    return isReadySelect;
                case MotionEvent.ACTION_MOVE:
                    if (isReadySelect) {
                        // The handle position is the finger minus the offset recorded at
                        // ACTION_DOWN, and the magnifier follows that position too.
                        float newPosX = ev.getX() - activeHandleTouchOffset.x;
                        float newPosY = ev.getY() - activeHandleTouchOffset.y;
                        if (isTouchLeftSelectBar) {
                            firstPoint.set(newPosX, newPosY);
                            updateMagnifier(newPosX, newPosY);
                        } else {
                            lastPoint.set(newPosX, newPosY);
                            updateMagnifier(newPosX, newPosY);
                        }
                        // A character-index drag keeps the other end pinned; without one, the
                        // selection is recomputed from both drag points.
                        if (fixedHandleCharIndex >= 0) {
                            updateTextSelectionForHandleDrag(newPosX, newPosY);
                        } else {
                            findSelections(firstPoint, lastPoint);
                        }

                        if (selectCallback != null) {
                            selectCallback.selecting(tpdfPage, textSelections);
                        }
                        pageView.invalidate();
                        return true;
                    }
                    return false;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Releases the parent and the magnifier. The callback may return true to have
                    // the selection cancelled. The drag state is reset whether or not that
                    // happens.
                    if (isReadySelect) {
                        readerView.dismissMagnifierWindow();
                        pageView.getParent().requestDisallowInterceptTouchEvent(false);
                        if (selectCallback != null) {
                            if (selectCallback.endSelecting(tpdfPage, textSelections)) {
                                cancelSelections();
                            }
                        }
                        isReadySelect = false;
                        resetTextHandleDrag();
                        activeHandleTouchOffset.set(0, 0);
                        return true;
                    }
                    return false;
            }
        } else {
            return false;
        }
        return false;
    }

    @Override
    public void setISelectCallback(ISelectCallback selectCallback) {
        this.selectCallback = selectCallback;
    }

    /**
     * Free drag selection driven by the given callback, not the stored one. ACTION_DOWN starts
     * from a single point with handles hidden. A move within 100 ms of the recorded down time on
     * the tracked page only marks the gesture as not yet selecting. Moves on other pages are
     * consumed and ignored. UP or CANCEL recomputes, notifies, shows handles again, and returns
     * false when nothing ended up selected.
     */
    @Override
    public boolean onSelectTouchEvent(MotionEvent ev, ISelectCallback selectCallback) {
        if (pageView == null) {
            return false;
        }
        CPDFReaderView readerView = (CPDFReaderView) pageView.getParentView();
        if (readerView == null) {
            return false;
        }

        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                resetTextHandleDrag();
                isExternalSelection = false;
                // The down time is recorded only when no page is tracked yet or this page is the
                // tracked one, matching the check in ACTION_MOVE.
                if (pageView.getParentView().touchPageView1 == -1 || pageView.getPageNum() == pageView.getParentView().touchPageView1) {
                    pageView.getParentView().touchDownTimestampsSelectMark = System.currentTimeMillis();
                }
                isSelectProcess = true;
                isShowTouchBar = false;
                firstPoint.set(ev.getX(), ev.getY());
                lastPoint.set(ev.getX(), ev.getY());
                findSelections(firstPoint, lastPoint);
                readerView.showMagnifierWindow();
                updateMagnifier(ev.getX(), ev.getY());
                pageView.invalidate();
                if (selectCallback != null) {
                    selectCallback.startSelect(tpdfPage, textSelections);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (pageView.getParentView().touchPageView1 == -1 || pageView.getPageNum() == pageView.getParentView().touchPageView1) {
                    if (System.currentTimeMillis() - pageView.getParentView().touchDownTimestampsSelectMark < 100) {
                        pageView.getParentView().isSelectMark = false;
                        return true;
                    }
                    pageView.getParentView().isSelectMark = true;
                    lastPoint.set(ev.getX(), ev.getY());
                    findSelections(firstPoint, lastPoint);
                    updateMagnifier(ev.getX(), ev.getY());
                    if (selectCallback != null) {
                        selectCallback.selecting(tpdfPage, textSelections);
                    }
                    pageView.invalidate();
                    return true;
                }else {
                    return true;
                }

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                isSelectProcess = false;
                readerView.dismissMagnifierWindow();
                if (selectCallback != null) {
                    // The final recompute runs only when a callback is present, so the callback
                    // sees the same selection that remains.
                    findSelections(firstPoint, lastPoint);
                    if (selectCallback.endSelecting(tpdfPage, textSelections)) {
                        cancelSelections();
                    }
                }
                isShowTouchBar = true;
                if (selections.isEmpty()) {
                    return false;
                }
                return true;
            default:
                return false;
        }
    }

    /**
     * Clears every list and the outside state before anything else, so an early return after that
     * point leaves no selection. Both points are mapped to page space; points less than one unit
     * apart on both axes select nothing. The range between the two hit characters is used, falling
     * back to getCharsRangeAtPos in one order and then the other. During a handle drag, a first
     * index past the last swaps the ends so firstPoint stays the earlier one.
     */
    public void findSelections(PointF first, PointF last) {
        if (first == null || last == null) {
            return;
        }
        if (tpdfPage == null) {
            return;
        }
        if (pageView == null) {
            return;
        }
        if (getTextPage() == null) {
            return;
        }
        ReaderView readerView = ((PageView) pageView).getParentView();
        if (readerView == null) {
            return;
        }
        selections.clear();
        selectionGeometries.clear();
        textSelections.clear();
        externalPageQuadPoints = null;
        isExternalSelection = false;
        float scaleValue = ((PageView) pageView).getScaleValue();
        RectF pageNoZoomSize = readerView.getPageNoZoomSize(((PageView) pageView).getPageNum());
        if (pageNoZoomSize.isEmpty()) {
            return;
        }

        // These locals hide the fields of the same name; only the copies are scaled, so the
        // caller's points stay in view space.
        PointF firstPoint = new PointF();
        PointF lastPoint = new PointF();
        TMathUtils.scalePointF(first, firstPoint, 1 / scaleValue);
        TMathUtils.scalePointF(last, lastPoint, 1 / scaleValue);

        PointF firstPointPage =
                tpdfPage.convertPointToPage(
                        readerView.isCropMode(),
                        pageNoZoomSize.width(),
                        pageNoZoomSize.height(),
                        firstPoint);
        PointF lastPointPage =
                tpdfPage.convertPointToPage(
                        readerView.isCropMode(),
                        pageNoZoomSize.width(),
                        pageNoZoomSize.height(),
                        lastPoint);

        if (Math.abs(firstPointPage.x - lastPointPage.x) < 1.0f
                && Math.abs(firstPointPage.y - lastPointPage.y) < 1.0f) {
            return;
        }

        CPDFTextPage textPage = getTextPage();
        int firstCharIdx = textPage.getCharIndexAtPos(firstPointPage, 10, 10);
        int lastCharIdx = textPage.getCharIndexAtPos(lastPointPage, 10, 10);
        if (isReadySelect && firstCharIdx >= 0 && lastCharIdx >= 0 && firstCharIdx > lastCharIdx) {
            swapActiveSelectionEndpoints();
        }

        CPDFTextRange range = rangeForCharIndices(firstCharIdx, lastCharIdx);
        if (range == null || range.location < 0 || range.length <= 0) {
            range = textPage.getCharsRangeAtPos(firstPointPage, lastPointPage, 10, 10);
        }
        if (range == null || range.location < 0 || range.length <= 0) {
            range = textPage.getCharsRangeAtPos(lastPointPage, firstPointPage, 10, 10);
        }
        CPDFTextSelection[] selectionArray = getSelectionsForRange(textPage, range);
        if (selectionArray != null) {
            for (CPDFTextSelection selection : selectionArray) {
                if (selection != null) {
                    addTextSelection(selection);
                }
            }
        }
        selectionRotation = getPageRotation();
        // Saves the snapshot on each recompute; an empty result is not saved.
        saveSelectionSnapshot();
        if (pageView != null) {
            pageView.invalidate();
        }
    }

    /**
     * Marks the helper as attached and reloads its page in a worker job, cancelling any earlier
     * job first. onPostExecute restores the saved selection only if the page loaded and the helper
     * is still attached, so a detach in between drops the result.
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
        getTextTask =
                new CPDFWorker.Job<Boolean>() {
                    @Override
                    public Boolean doInBackground() {
                        tpdfPage = pdfDocument.pageAtIndex(pageView.getPageNum());
                        return tpdfPage != null;
                    }

                    @Override
                    public void onPostExecute(Boolean pageLoaded) {
                        if (Boolean.TRUE.equals(pageLoaded) && isAttached) {
                            restoreSelectionSnapshot();
                        }
                    }
                };
        readerView.equeueJob(getTextTask);
    }

    /**
     * Resets all selection and drag state and cancels the page load. The reader's snapshot is
     * kept, so reattaching can restore the selection.
     */
    @Override
    public void onDetach() {
        isAttached = false;
        isLongpressProcess = false;
        isSelectProcess = false;
        isReadySelect = false;
        resetTextHandleDrag();
        selectCallback = null;
        if (pageView != null && pageView.getParent() != null) {
            pageView.getParent().requestDisallowInterceptTouchEvent(false);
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
        externalPageQuadPoints = null;
        isExternalSelection = false;
        selectionRotation = Integer.MIN_VALUE;
        clearHandleGeometry();
        activeHandleTouchOffset.set(0, 0);
    }

    @Override
    public boolean isAttached() {
        return isAttached;
    }

    /**
     * Removes the selection, the drag state and the callback, hides the menu, and clears the
     * reader's snapshot, so the selection is not restored on a later attach.
     */
    @Override
    public void cancelSelections() {
        isLongpressProcess = false;
        isReadySelect = false;
        resetTextHandleDrag();
        if (pageView != null && pageView.getParent() != null) {
            pageView.getParent().requestDisallowInterceptTouchEvent(false);
        }
        if (selections != null && selections.size() > 0) {
            this.selections.clear();
            selectionGeometries.clear();
            pageView.invalidate();
        }
        selectCallback = null;
        textSelections.clear();
        externalPageQuadPoints = null;
        isExternalSelection = false;
        selectionRotation = Integer.MIN_VALUE;
        clearHandleGeometry();
        activeHandleTouchOffset.set(0, 0);
        dismissContentMenu();
        CPDFReaderView readerView = getReaderView();
        if (readerView != null) {
            readerView.clearTextSelectionSnapshot();
        }
    }

    /**
     * Rectangles only: the selection counts as internal, has no text, and handle drags fall back
     * to point-based selection.
     */
    @Override
    public void setSelections(ArrayList<RectF> selections) {
        setSelectionsInternal(selections, null, false);
    }

    /**
     * Rectangles with page-space quads, four per rectangle. The quads allow rotation-correct
     * geometry and recovery of the text behind the selection.
     */
    @Override
    public void setSelections(ArrayList<RectF> selections, PointF[] pageQuadPoints) {
        setSelectionsInternal(selections, pageQuadPoints, true);
    }

    /**
     * Returns the live list, not a copy.
     */
    @Override
    public List<RectF> getSelectionsRect() {
        return selections;
    }

    @Override
    public List<CPDFTextSelection> getSelections() {
        return textSelections;
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    public boolean isMarkupSelection() {
        return isExternalSelection;
    }

    /**
     * Rescales rectangles and shapes in place by the ratio of the new zoom to the old one.
     * Example: 1.0 to 1.5 multiplies everything by 1.5. Non-positive scales, changes under 0.0001
     * and empty selections are ignored. Handle layout is cleared so it is recomputed at the new
     * size.
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    public void onScaleChanged(float oldScaleValue, float newScaleValue) {
        if (oldScaleValue <= 0
                || newScaleValue <= 0
                || Math.abs(oldScaleValue - newScaleValue) < 0.0001F
                || selections.isEmpty()) {
            return;
        }
        float scaleFactor = newScaleValue / oldScaleValue;
        for (RectF selection : selections) {
            if (selection != null) {
                TMathUtils.scaleRectF(selection, selection, scaleFactor);
            }
        }
        for (SelectionGeometry geometry : selectionGeometries) {
            geometry.scale(scaleFactor);
        }
        clearHandleGeometry();
        if (pageView != null) {
            pageView.invalidate();
        }
    }

    /**
     * Aborts any handle drag and marks the rotation unknown, so the next onDraw rebuilds geometry
     * for the new orientation.
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    public void onPageRotationChanged() {
        isReadySelect = false;
        resetTextHandleDrag();
        if (pageView != null && pageView.getParent() != null) {
            pageView.getParent().requestDisallowInterceptTouchEvent(false);
        }
        selectionRotation = Integer.MIN_VALUE;
        clearHandleGeometry();
        activeHandleTouchOffset.set(0, 0);
        if (pageView != null) {
            pageView.invalidate();
        }
    }
}
