/*
 * Turns touch drags on annotation handles into in-place edits of annotation geometry, with page
 * bounds of pageWidth/scale by pageHeight/scale. A caller first maps a touch point to a DragMode
 * with one of the touch...OnNode methods. It then passes that mode and the drag offsets to
 * translateAnnotation, translateLineAnnotation or the stamp methods, which change the supplied
 * RectF or PointF objects instead of returning new ones. translateStampsAnnotation also returns
 * the offset it actually applied. Corner and whole-box edits go through
 * checkAndTranslateRectFWithRange, which enforces a minimum size and keeps moved edges on the
 * page. GetCross and isPointInRect give a separate point-in-quadrilateral test.
 */
package com.bririzo.ui.proxy;

import android.graphics.PointF;
import android.graphics.RectF;

import com.bririzo.core.annotation.CPDFAnnotation;
import com.bririzo.core.annotation.form.CPDFWidget;

public class CPDFAnnotationDragHelper {

    /**
     * Identifies which handle a touch landed on: four corners for boxes, START_NODE and END_NODE
     * for line ends, four edge-centre nodes for free text, and TAP_RECT for a touch on none of
     * them, which the translate methods treat as moving the whole shape.
     */
    public enum DragMode {
        LEFT_TOP,
        RIGHT_TOP,
        LEFT_BOTTOM,
        RIGHT_BOTTOM,
        START_NODE,
        END_NODE,
        LEFT_CENTER_NODE,
        RIGHT_CENTER_NODE,
        TOP_CENTER_NODE,
        BOTTOM_CENTER_NODE,
        TAP_RECT,
    }

    /**
     * Overload without a page size: passing 0 for both dimensions makes
     * checkAndTranslateRectFWithRange skip its page-edge clamping, so only the minimum-size check
     * applies.
     */
    public static void translateAnnotation(CPDFAnnotation annot, RectF area, DragMode dragMode,
                                           float offset_left, float offset_top, float scale) {
        translateAnnotation(annot,area,dragMode,offset_left,offset_top,scale,0,0);
    }

    /**
     * Moves a stamp as a whole by the same offset on opposite sides, ignoring dragMode, and shifts
     * vertices with it, reading four entries. Returns null for a missing or invalid annotation.
     * Otherwise it returns the offset actually applied after the rect is pushed back inside the
     * page.
     */
    public static RectF translateStampsAnnotation(CPDFAnnotation annot, RectF area, DragMode dragMode,
                                                  float offset_left, float offset_top, float scale, int pageWidth,
                                                  int pageHeight, PointF[] vertices) {
        if (annot == null || !annot.isValid()) {
            return null;
        }
        return translateStampRectF(area, offset_left, offset_top, offset_left, offset_top, scale, pageWidth, pageHeight, vertices);
    }

    public static void scaleStampsAnnotation(CPDFAnnotation annot, RectF area, DragMode dragMode,
                                           float offset_left, float offset_top, float scale, int pageWidth,
                                             int pageHeight) {

        if (annot == null || !annot.isValid()) {
            return;
        }
        // Any non-stamp annotation is left untouched.
        if (annot.getType() != CPDFAnnotation.Type.STAMP) {
            return;
        }

        // keep the aspect ratio while scaling
        float scaleY = area.height() / area.width();
        // The passed offset_top is discarded, so vertical change is derived from the horizontal
        // drag. Example: a 100x50 area gives scaleY 0.5, so offset_left 10 becomes offset_top 5.
        offset_top = offset_left*scaleY;

        if (dragMode == null) return;
        // Each corner applies the pair so width and height change by the same ratio. For RIGHT_TOP
        // and LEFT_BOTTOM the vertical term is negated because the moved horizontal and vertical
        // edges grow in opposite directions. With offset_left 10 on the 100x50 area, RIGHT_TOP
        // moves right by +10 and top by -5, giving 110x55. TAP_RECT and the node modes do nothing
        // here.
        switch (dragMode) {

            case LEFT_TOP:
                checkAndTranslateRectFWithRange(area, offset_left, offset_top, 0, 0, scale, pageWidth, pageHeight, dragMode);
                break;

            case RIGHT_TOP:
                checkAndTranslateRectFWithRange(area, 0, -offset_top, offset_left, 0, scale, pageWidth, pageHeight, dragMode);
                break;

            case LEFT_BOTTOM:
                checkAndTranslateRectFWithRange(area, offset_left, 0, 0, -offset_top, scale, pageWidth, pageHeight, dragMode);
                break;

            case RIGHT_BOTTOM:
                checkAndTranslateRectFWithRange(area, 0, 0, offset_left, offset_top, scale, pageWidth, pageHeight, dragMode);
                break;
        }
    }


    public static void translateAnnotation(CPDFAnnotation annot, RectF area, DragMode dragMode,
                                           float offset_left, float offset_top, float scale, int pageWidth, int pageHeight) {

        if (annot == null || !annot.isValid()) {
            return;
        }
        // Annotation types not listed in the switch below, such as LINE, pass through without
        // change; lines are edited by translateLineAnnotation.
        if (dragMode == null) return;

        CPDFAnnotation.Type type = annot.getType();
        switch (type) {
            case WIDGET:
                // Only the listed widget kinds react. For them each corner moves its two adjacent
                // edges by the raw offsets, and TAP_RECT moves all four edges together.
                if (annot instanceof CPDFWidget) {
                    CPDFWidget widget = (CPDFWidget) annot;
                    switch (widget.getWidgetType()) {
                        case Widget_CheckBox:
                        case Widget_RadioButton:
                        case Widget_SignatureFields:
                        case Widget_ListBox:
                        case Widget_ComboBox:
                        case Widget_TextField:
                        case Widget_PushButton:
                            switch (dragMode) {

                                case LEFT_TOP:
                                    checkAndTranslateRectFWithRange(area, offset_left, offset_top, 0, 0, scale, pageWidth, pageHeight, dragMode);
                                    break;

                                case RIGHT_TOP:
                                    checkAndTranslateRectFWithRange(area, 0, offset_top, offset_left, 0, scale, pageWidth, pageHeight, dragMode);
                                    break;

                                case LEFT_BOTTOM:
                                    checkAndTranslateRectFWithRange(area, offset_left, 0, 0, offset_top, scale, pageWidth, pageHeight, dragMode);
                                    break;

                                case RIGHT_BOTTOM:
                                    checkAndTranslateRectFWithRange(area, 0, 0, offset_left, offset_top, scale, pageWidth, pageHeight, dragMode);
                                    break;

                                case TAP_RECT:
                                    checkAndTranslateRectFWithRange(area, offset_left, offset_top, offset_left, offset_top, scale, pageWidth, pageHeight, dragMode);
                                    break;
                            }

                            break;
                    }
                }

                break;
            case INK:
            case STAMP:
                // corner drags keep the aspect ratio
                float scaleY = area.height() / area.width();
                // Vertical movement is tied to the horizontal drag through the current
                // height/width ratio, using the same corner sign pattern as scaleStampsAnnotation.
                // TAP_RECT still uses both raw offsets, since a move needs no ratio.
                float scaledOffset = offset_left*scaleY;
                switch (dragMode) {


                    case LEFT_TOP:
                        checkAndTranslateRectFWithRange(area, offset_left, scaledOffset, 0, 0, scale, pageWidth, pageHeight, dragMode);
                        break;

                    case RIGHT_TOP:
                        checkAndTranslateRectFWithRange(area, 0, -scaledOffset, offset_left, 0, scale, pageWidth, pageHeight, dragMode);
                        break;

                    case LEFT_BOTTOM:
                        checkAndTranslateRectFWithRange(area, offset_left, 0, 0, -scaledOffset, scale, pageWidth, pageHeight, dragMode);
                        break;

                    case RIGHT_BOTTOM:
                        checkAndTranslateRectFWithRange(area, 0, 0, offset_left, scaledOffset, scale, pageWidth, pageHeight, dragMode);
                        break;

                    case TAP_RECT:
                        checkAndTranslateRectFWithRange(area, offset_left, offset_top, offset_left, offset_top, scale, pageWidth, pageHeight, dragMode);
                        break;
                }
                break;

            case SQUARE:
            case CIRCLE:
            case REDACT:
            case LINK:
            case SOUND:
            case TEXT:
                // Free-form boxes: each corner moves its own two edges by independent x and y
                // offsets, so the aspect ratio is not kept.
                switch (dragMode) {


                    case LEFT_TOP:
                        checkAndTranslateRectFWithRange(area, offset_left, offset_top, 0, 0, scale, pageWidth, pageHeight, dragMode);
                        break;

                    case RIGHT_TOP:
                        checkAndTranslateRectFWithRange(area, 0, offset_top, offset_left, 0, scale, pageWidth, pageHeight, dragMode);
                        break;

                    case LEFT_BOTTOM:
                        checkAndTranslateRectFWithRange(area, offset_left, 0, 0, offset_top, scale, pageWidth, pageHeight, dragMode);
                        break;

                    case RIGHT_BOTTOM:
                        checkAndTranslateRectFWithRange(area, 0, 0, offset_left, offset_top, scale, pageWidth, pageHeight, dragMode);
                        break;

                    case TAP_RECT:
                        checkAndTranslateRectFWithRange(area, offset_left, offset_top, offset_left, offset_top, scale, pageWidth, pageHeight, dragMode);
                        break;
                }
                break;
            case FREETEXT:
                // for freetext
                if (dragMode == DragMode.LEFT_CENTER_NODE) {
                    // right edge stays put
                    float new_left = area.left + offset_left;
                    // Offsets are added, so a negative offset_left widens the box from the left.
                    // If the new width would be ANNOT_MIN_WIDTH or less, the left edge is pinned
                    // at right minus that minimum; for example, right 100 gives left 80. These
                    // edge drags are not clamped to the page.
                    if ((area.right - new_left > ANNOT_MIN_WIDTH)) {
                        area.left = new_left;
                    } else {
                        area.left = area.right - ANNOT_MIN_WIDTH;

                    }
                } else if (dragMode == DragMode.RIGHT_CENTER_NODE) {

                    // Mirror of the left-node case, with the left edge fixed.
                    float new_right = area.right + offset_left;
                    if ((new_right - area.left > ANNOT_MIN_WIDTH)) {
                        area.right = new_right;
                    } else {
                        area.right = area.left + ANNOT_MIN_WIDTH;
                    }
                } else if (dragMode == DragMode.TOP_CENTER_NODE) {
                    // vertical drag
                    float new_top = area.top + offset_top;
                    // ANNOT_MIN_WIDTH also serves as the minimum height for the top and bottom
                    // nodes.
                    if ((area.bottom - new_top > ANNOT_MIN_WIDTH)) {
                        area.top = new_top;
                    } else {
                        area.top = area.bottom - ANNOT_MIN_WIDTH;
                    }
                } else if (dragMode == DragMode.BOTTOM_CENTER_NODE) {
                    // vertical drag
                    float new_bottom = area.bottom + offset_top;
                    if ((new_bottom - area.top > ANNOT_MIN_WIDTH)) {
                        area.bottom = new_bottom;
                    } else {
                        area.bottom = area.top + ANNOT_MIN_WIDTH;
                    }
                } else if (dragMode == DragMode.TAP_RECT) {
                    // Only a whole-box move of free text goes through page clamping; the corner
                    // modes have no case here and do nothing.
                    checkAndTranslateRectFWithRange(area, offset_left, offset_top, offset_left, offset_top, scale, pageWidth, pageHeight, dragMode);
                }
                break;
        }
    }

    /**
     * Edits the start and end points in place, then rebuilds area as their bounding box. Edited
     * points are kept within 0..pageWidth/scale and 0..pageHeight/scale.
     */
    public static void translateLineAnnotation(CPDFAnnotation annot, RectF area, PointF start, PointF end,
                                                DragMode dragMode, float scale, int pageWidth, int pageHeight, float offset_left, float offset_top) {
        if (annot == null || !annot.isValid()) {
            return;
        }
        if (annot.getType() != CPDFAnnotation.Type.LINE) return;

        // Dragging a single node clamps only that point's coordinates to the page, so the line can
        // change length and angle.
        switch (dragMode) {

            case START_NODE:
                start.offset(offset_left, offset_top);
                if (start.x <= 0) start.x = 0;
                if (start.x >= pageWidth / scale) start.x = pageWidth / scale;
                if (start.y <= 0) start.y = 0;
                if (start.y >= pageHeight / scale) start.y = pageHeight / scale;

                break;
            case END_NODE:
                end.offset(offset_left, offset_top);
                if (end.x <= 0) end.x = 0;
                if (end.x >= pageWidth / scale) end.x = pageWidth / scale;
                if (end.y <= 0) end.y = 0;
                if (end.y >= pageHeight / scale) end.y = pageHeight / scale;

                break;
            // Whole-line move: both points shift, then any point past a page edge is pulled back
            // by its overshoot, and the other point is shifted by the same amount so the line's
            // direction and length are kept. Example: after offsetting, start.x -3 and end.x 40
            // become start.x 0 and end.x 43.
            case TAP_RECT:
                start.offset(offset_left, offset_top);
                end.offset(offset_left, offset_top);

                if (start.x <= 0) {
                    float x_offset = -start.x;
                    end.offset(x_offset, 0);
                    start.x = 0;
                }
                if (start.x >= pageWidth / scale) {
                    float x_offset = -(start.x - pageWidth / scale);
                    end.offset(x_offset, 0);
                    start.x = pageWidth / scale;
                }

                if (start.y <= 0) {
                    float y_offset = -start.y;
                    end.offset(0, y_offset);
                    start.y = 0;
                }

                if (start.y >= pageHeight / scale) {
                    float y_offset = -(start.y - pageHeight / scale);
                    end.offset(0, y_offset);
                    start.y = pageHeight / scale;
                }

                // Same overshoot correction, now measured from the end point and also applied to
                // start.
                if (end.x <= 0) {
                    float x_offset = -end.x;
                    start.offset(x_offset, 0);
                    end.x = 0;
                }
                if (end.x >= pageWidth / scale) {
                    float x_offset = -(end.x - pageWidth / scale);
                    start.offset(x_offset, 0);
                    end.x = pageWidth / scale;
                }

                if (end.y <= 0) {
                    float y_offset = -end.y;
                    start.offset(0, y_offset);
                    end.y = 0;
                }

                if (end.y >= pageHeight / scale) {
                    float y_offset = -(end.y - pageHeight / scale);
                    start.offset(0, y_offset);
                    end.y = pageHeight / scale;
                }

                break;
        }
        // Runs for every mode that reaches this point, including modes with no case above. It sets
        // a zero-size rect at start, then union grows it to include end, so area matches the
        // segment's bounding box.
        area.set(start.x, start.y, start.x, start.y);
        area.union(end.x, end.y);

    }

    /**
     * Shifts annotRect in place by the four offsets, then computes one x and one y correction that
     * pushes the rect back inside the page bounds. When both sides overflow, the right or bottom
     * correction is kept because it is assigned last. Example: left 5 with offset_left -10 gives
     * newRect.left -5, so x_offset is 5 and the net move is -5.
     */
    private static RectF translateStampRectF(RectF annotRect, float offset_left, float offset_top, float offset_right, float offset_bottom, float scale, int pageWidth, int pageHeight, PointF[] vertices) {
        RectF newRect = new RectF(annotRect.left + offset_left,
                annotRect.top + offset_top,
                annotRect.right + offset_right,
                annotRect.bottom + offset_bottom);

        float x_offset = 0;
        float y_offset = 0;

        if (newRect.left < 0) {

            x_offset = -newRect.left;
        }

        if (newRect.right > pageWidth / scale) {
            x_offset = (pageWidth / scale) - newRect.right;
        }
        if (newRect.top < 0) {
            y_offset = -newRect.top;
        }
        if (newRect.bottom >= pageHeight / scale) {
            y_offset = (pageHeight / scale) - newRect.bottom;
        }
        newRect.left += x_offset;
        newRect.right += x_offset;
        newRect.top += y_offset;
        newRect.bottom += y_offset;


        annotRect.set(newRect);

        // Vertices follow the left/top offset plus the correction, so they stay aligned with the
        // rect for whole-rect moves where all offsets match.
        vertices[0].x = vertices[0].x + offset_left + x_offset;
        vertices[0].y = vertices[0].y + offset_top + y_offset;

        vertices[1].x = vertices[1].x + offset_left + x_offset;
        vertices[1].y = vertices[1].y + offset_top + y_offset;

        vertices[2].x = vertices[2].x + offset_left + x_offset;
        vertices[2].y = vertices[2].y + offset_top + y_offset;

        vertices[3].x = vertices[3].x + offset_left + x_offset;
        vertices[3].y = vertices[3].y + offset_top + y_offset;


        // The returned RectF holds offsets, not coordinates: the net shift applied to each edge.
        return new RectF(offset_left + x_offset, offset_top + y_offset, offset_right + x_offset, offset_bottom + y_offset);
    }

    /**
     * Minimum width and height kept by free-text edge drags, in the same units as area.
     */
    private static final float ANNOT_MIN_WIDTH = 20;

    /**
     * Applies offsets to each edge of annotRect and writes the result back only if the step is
     * accepted. A rejected step leaves annotRect unchanged rather than partly applied.
     */
    private static void checkAndTranslateRectFWithRange(RectF annotRect, float offset_left, float offset_top, float offset_right, float offset_bottom, float scale, int pageWidth, int pageHeight, DragMode dragMode) {

        // Because && binds tighter than ||, the step is accepted if both sides exceed 10/scale (5
        // at scale 2), or if neither width nor height shrinks. TAP_RECT passes equal offsets, so
        // its move is always accepted.
        RectF newAnnotRect = new RectF(annotRect.left + offset_left,
                annotRect.top + offset_top,
                annotRect.right + offset_right,
                annotRect.bottom + offset_bottom);

            // apply only if the result keeps a minimum size or the rect is growing
            if (newAnnotRect.width() > 10.0F / scale && newAnnotRect.height() > 10.0F / scale
                    || (offset_right - offset_left >= 0 && offset_bottom - offset_top >= 0)) {

                // Page clamping runs only with a known page size, and each check touches only
                // edges the current mode moves. For TAP_RECT the opposite edge is reset to keep
                // the original width or height. Example: TAP_RECT with left 3, width 40 and offset
                // -5 ends at left 0, right 40.
                if (pageWidth > 0 && pageHeight > 0) {
                    if (newAnnotRect.left <= 0 && (dragMode == DragMode.TAP_RECT || dragMode == DragMode.LEFT_TOP || dragMode == DragMode.LEFT_BOTTOM)) {
                        newAnnotRect.left = 0;
                        if (dragMode == DragMode.TAP_RECT){
                            newAnnotRect.right = newAnnotRect.left + annotRect.width();
                        }
                    }

                    if (newAnnotRect.top <= 0 && (dragMode == DragMode.TAP_RECT || dragMode == DragMode.LEFT_TOP || dragMode == DragMode.RIGHT_TOP)) {
                        newAnnotRect.top = 0;
                        if (dragMode == DragMode.TAP_RECT) {
                            newAnnotRect.bottom = newAnnotRect.top + annotRect.height();
                        }
                    }

                    if (newAnnotRect.right >= pageWidth / scale && (dragMode == DragMode.TAP_RECT || dragMode == DragMode.RIGHT_TOP || dragMode == DragMode.RIGHT_BOTTOM)) {
                        newAnnotRect.right = pageWidth / scale;
                        if (dragMode == DragMode.TAP_RECT) {
                            newAnnotRect.left = newAnnotRect.right - annotRect.width();
                        }
                    }

                    if (newAnnotRect.bottom >= pageHeight / scale && (dragMode == DragMode.TAP_RECT || dragMode == DragMode.LEFT_BOTTOM || dragMode == DragMode.RIGHT_BOTTOM)) {
                        newAnnotRect.bottom = pageHeight / scale;
                        if (dragMode == DragMode.TAP_RECT) {
                            newAnnotRect.top = newAnnotRect.bottom - annotRect.height();
                        }
                    }
                }

                annotRect.set(newAnnotRect);
            }
    }

    /**
     * Returns the drag mode for the corner node under the touch point.
     */
    public static DragMode touchOnNode(float position_x, float position_y, RectF left_top_node, RectF right_top_node, RectF left_bottom_node, RectF right_bottom_node) {
        // Nodes are tested in a fixed order, so where handles overlap the first match wins. A miss
        // on all four yields TAP_RECT, so the result is never null.
        DragMode modeOnNode = null;
        if (left_top_node.contains(position_x, position_y)) {
            modeOnNode = DragMode.LEFT_TOP;
        } else if (right_top_node.contains(position_x, position_y)) {
            modeOnNode = DragMode.RIGHT_TOP;
        } else if (left_bottom_node.contains(position_x, position_y)) {
            modeOnNode = DragMode.LEFT_BOTTOM;
        } else if (right_bottom_node.contains(position_x, position_y)) {
            modeOnNode = DragMode.RIGHT_BOTTOM;
        } else {
            modeOnNode = DragMode.TAP_RECT;
        }
        return modeOnNode;
    }

    /**
     * The start node takes precedence when both nodes contain the point; a miss on both gives
     * TAP_RECT.
     */
    public static DragMode touchLineOnNode(float position_x, float position_y, RectF start_node, RectF end_node) {
        DragMode modeOnNode = null;
        if (start_node.contains(position_x, position_y)) {
            modeOnNode = DragMode.START_NODE;
        } else if (end_node.contains(position_x, position_y)) {
            modeOnNode = DragMode.END_NODE;
        } else {
            modeOnNode = DragMode.TAP_RECT;
        }
        return modeOnNode;
    }

    /**
     * Checks the left, right, top and then bottom edge nodes, falling back to TAP_RECT.
     */
    public static DragMode touchFreetextOnNode(float position_x, float position_y, RectF leftCenterNode,
                                               RectF rightCenterNode, RectF topCenterNode, RectF bottomCenterNode) {
        DragMode modeOnNode = null;
        if (leftCenterNode.contains(position_x, position_y)) {
            modeOnNode = DragMode.LEFT_CENTER_NODE;
        } else if (rightCenterNode.contains(position_x, position_y)) {
            modeOnNode = DragMode.RIGHT_CENTER_NODE;
        } else if (topCenterNode.contains(position_x, position_y)) {
            modeOnNode = DragMode.TOP_CENTER_NODE;
        } else if (bottomCenterNode.contains(position_x, position_y)) {
            modeOnNode = DragMode.BOTTOM_CENTER_NODE;
        } else {
            modeOnNode = DragMode.TAP_RECT;
        }
        return modeOnNode;

    }

    /**
     * Returns the z component of the cross product of p1→p2 and p1→p. Its sign tells which side of
     * the line through p1 and p2 the point p lies on, and zero means collinear. Example: p1 (0,0),
     * p2 (1,0), p (0,1) gives 1.
     */
    public static float GetCross(PointF p1, PointF p2, PointF p) {

        return (p2.x - p1.x) * (p.y - p1.y) - (p.x - p1.x) * (p2.y - p1.y);

    }

    /**
     * Expects a, b, c, d in order around the quadrilateral. p is inside when its cross values
     * against the opposite edges ab and cd share a sign, and likewise for bc and da; a point on an
     * edge gives zero and counts as inside. Example: for the unit square and p (0.5,0.5), the
     * first pair is 0.5 * 0.5.
     */
    public static boolean isPointInRect(PointF a, PointF b, PointF c, PointF d, PointF p) {


        return GetCross(a, b, p) * GetCross(c, d, p) >= 0 &&
                GetCross(b, c, p) * GetCross(d, a, p) >= 0;
    }
}
