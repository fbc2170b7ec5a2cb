/*
 * Hit-tests a touch point against the handles of a selection rectangle during page editing and
 * reports the handle as an EditDragMode. touchNode tries, in order, an optional cursor touch bar,
 * four edge-midpoint handles, four corner handles and then the rectangle body, and returns the
 * first match. Earlier checks therefore win wherever areas overlap. Outside crop mode, corner
 * areas are widened when both the rectangle and the touch are near the same page edge.
 */
package com.bririzo.ui.edit;

import android.graphics.RectF;

public class CPDFEditPageDragHelper {

    /**
     * rectF, x and y must share one coordinate space, because the page-edge tests compare them
     * with 0 and with pageRectF's size times zoom. cursorTouchBar is read only when
     * showCursorTouchBar is true.
     */
    public static EditDragMode touchNode(float x, float y, RectF rectF, float bindSize,
                                         int touchBarAreaHeight, boolean showCursorTouchBar, RectF cursorTouchBar,
                                         int rotate, RectF pageRectF, float zoom, boolean isCropMode) {
        if (showCursorTouchBar && cursorTouchBar.contains(x, y)) {
            return EditDragMode.TAP_CURSOR;
        }
        // Rotation changes only the order of the edge checks: at 90 or 270, top and bottom are
        // tried before left and right. That order decides the result where edge areas overlap on a
        // small rectangle.
        if (rotate == 90 || rotate == 270) {
            // Each edge handle is a square centred on that edge's midpoint with half-side bindSize
            // / 2 + touchBarAreaHeight. For example, bindSize 20 and touchBarAreaHeight 10 give a
            // top handle spanning centerX ± 20 and top ± 20.
            RectF top = new RectF(rectF.centerX() - bindSize / 2 - touchBarAreaHeight,
                    rectF.top - bindSize / 2 - touchBarAreaHeight,
                    rectF.centerX() + bindSize / 2 + touchBarAreaHeight,
                    rectF.top + bindSize / 2 + touchBarAreaHeight);
            if (top.contains(x, y)) {
                return EditDragMode.TOP;
            }
            RectF bottom = new RectF(rectF.centerX() - bindSize / 2 - touchBarAreaHeight,
                    rectF.bottom - bindSize / 2 - touchBarAreaHeight,
                    rectF.centerX() + bindSize / 2 + touchBarAreaHeight,
                    rectF.bottom + bindSize / 2 + touchBarAreaHeight);
            if (bottom.contains(x, y)) {
                return EditDragMode.BOTTOM;
            }
            RectF left = new RectF(rectF.left - bindSize / 2 - touchBarAreaHeight,
                    rectF.centerY() - bindSize / 2 - touchBarAreaHeight,
                    rectF.left + bindSize / 2 + touchBarAreaHeight,
                    rectF.centerY() + bindSize / 2 + touchBarAreaHeight);
            if (left.contains(x, y)) {
                return EditDragMode.LEFT;
            }
            RectF right = new RectF(rectF.right - bindSize / 2 - touchBarAreaHeight,
                    rectF.centerY() - bindSize / 2 - touchBarAreaHeight,
                    rectF.right + bindSize / 2 + touchBarAreaHeight,
                    rectF.centerY() + bindSize / 2 + touchBarAreaHeight);
            if (right.contains(x, y)) {
                return EditDragMode.RIGHT;
            }
        } else {
            // Any other rotation value, including 0 and 180, uses the same squares tried left,
            // right, top, bottom.
            RectF left = new RectF(rectF.left - bindSize / 2 - touchBarAreaHeight,
                    rectF.centerY() - bindSize / 2 - touchBarAreaHeight,
                    rectF.left + bindSize / 2 + touchBarAreaHeight,
                    rectF.centerY() + bindSize / 2 + touchBarAreaHeight);
            if (left.contains(x, y)) {
                return EditDragMode.LEFT;
            }
            RectF right = new RectF(rectF.right - bindSize / 2 - touchBarAreaHeight,
                    rectF.centerY() - bindSize / 2 - touchBarAreaHeight,
                    rectF.right + bindSize / 2 + touchBarAreaHeight,
                    rectF.centerY() + bindSize / 2 + touchBarAreaHeight);
            if (right.contains(x, y)) {
                return EditDragMode.RIGHT;
            }
            RectF top = new RectF(rectF.centerX() - bindSize / 2 - touchBarAreaHeight,
                    rectF.top - bindSize / 2 - touchBarAreaHeight,
                    rectF.centerX() + bindSize / 2 + touchBarAreaHeight,
                    rectF.top + bindSize / 2 + touchBarAreaHeight);
            if (top.contains(x, y)) {
                return EditDragMode.TOP;
            }
            RectF bottom = new RectF(rectF.centerX() - bindSize / 2 - touchBarAreaHeight,
                    rectF.bottom - bindSize / 2 - touchBarAreaHeight,
                    rectF.centerX() + bindSize / 2 + touchBarAreaHeight,
                    rectF.bottom + bindSize / 2 + touchBarAreaHeight);
            if (bottom.contains(x, y)) {
                return EditDragMode.BOTTOM;
            }
        }
        // These are the per-side reaches of every corner box from its corner point. They stay
        // bindSize / 2 in crop mode or when pageRectF is null.
        float leftSize = bindSize / 2;
        float topSize = bindSize / 2;
        float rightSize = bindSize / 2;
        float bottomSize = bindSize / 2;
        if (!isCropMode) {
            boolean leftSideOut = false;
            boolean topSideOut = false;
            boolean rightSideOut = false;
            boolean bottomSideOut = false;


            if (pageRectF != null) {
                int pageWidth = (int) (pageRectF.width() * zoom);
                int pageHeight = (int) (pageRectF.height() * zoom);
                // A side is out when the rectangle lies within 50 units of that page edge. Page
                // size is scaled by zoom, and the int casts truncate it.
                leftSideOut = rectF.left < 50;
                topSideOut = rectF.top < 50;
                rightSideOut = rectF.right > pageWidth - 50;
                bottomSideOut = rectF.bottom > pageHeight - 50;
            }

            boolean leftSideTouch = false;
            boolean topSideTouch = false;
            boolean rightSideTouch = false;
            boolean bottomSideTouch = false;

            if (pageRectF != null) {
                int pageWidth = (int) (pageRectF.width() * zoom);
                int pageHeight = (int) (pageRectF.height() * zoom);
                // A side is touched when the point is within 100 units of the same edge, so
                // widening needs both the rectangle and the touch near one edge.
                leftSideTouch = x < 100;
                topSideTouch = y < 100;
                rightSideTouch = x > pageWidth - 100;
                bottomSideTouch = y > pageHeight - 100;
            }


            // A corner near a page edge gets a larger touch area on its opposite side
            float clickAreaRate = 6f;
            // With bindSize 20, leftSize grows from 10 to 60, so every corner box reaches 60 +
            // touchBarAreaHeight to the left of its corner instead of 10 + touchBarAreaHeight.
            if (rightSideOut && rightSideTouch) {
                leftSize = bindSize / 2 * clickAreaRate;
            }
            if (bottomSideOut && bottomSideTouch) {
                topSize = bindSize / 2 * clickAreaRate;
            }
            if (leftSideOut && leftSideTouch) {
                rightSize = bindSize / 2 * clickAreaRate;
            }
            if (topSideOut && topSideTouch) {
                bottomSize = bindSize / 2 * clickAreaRate;
            }
        }
        // Corners are tested only after all edge handles, so an edge hit takes priority. The four
        // corner boxes share the same reaches and differ only in the corner they surround.
        RectF lt = new RectF(rectF.left - leftSize - touchBarAreaHeight,
                rectF.top - topSize - touchBarAreaHeight,
                rectF.left + rightSize + touchBarAreaHeight,
                rectF.top + bottomSize + touchBarAreaHeight);
        if (lt.contains(x, y)) {
            return EditDragMode.LEFT_TOP;
        }
        RectF rt = new RectF(rectF.right - leftSize - touchBarAreaHeight,
                rectF.top - topSize - touchBarAreaHeight,
                rectF.right + rightSize + touchBarAreaHeight,
                rectF.top + bottomSize + touchBarAreaHeight);
        if (rt.contains(x, y)) {
            return EditDragMode.RIGHT_TOP;
        }
        RectF lb = new RectF(rectF.left - leftSize - touchBarAreaHeight,
                rectF.bottom - topSize - touchBarAreaHeight,
                rectF.left + rightSize + touchBarAreaHeight,
                rectF.bottom + bottomSize + touchBarAreaHeight);
        if (lb.contains(x, y)) {
            return EditDragMode.LEFT_BOTTOM;
        }
        RectF rb = new RectF(rectF.right - leftSize - touchBarAreaHeight,
                rectF.bottom - topSize - touchBarAreaHeight,
                rectF.right + rightSize + touchBarAreaHeight,
                rectF.bottom + bottomSize + touchBarAreaHeight);
        if (rb.contains(x, y)) {
            return EditDragMode.RIGHT_BOTTOM;
        }

        // RectF.contains treats the right and bottom edges as outside and is false for an empty
        // rectangle, so such points fall through to NONE.
        if (rectF.contains(x, y)) {
            return EditDragMode.TAP_RECT;
        }
        return EditDragMode.NONE;
    }

    /**
     * These are touchNode's results: the rectangle body, four edge and four corner handles, the
     * cursor touch bar, or no hit.
     */
    public enum EditDragMode {
        TAP_RECT,
        LEFT,
        TOP,
        RIGHT,
        BOTTOM,
        LEFT_TOP,
        RIGHT_TOP,
        LEFT_BOTTOM,
        RIGHT_BOTTOM,
        TAP_CURSOR,
        NONE
    }
}
