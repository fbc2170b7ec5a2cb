/*
 * Flattens a list of text selections into one array of corner points, four per quad or per
 * fallback rectangle, and returns null when nothing usable is found.
 */
package com.bririzo.ui.widget.selection;

import android.graphics.PointF;
import android.graphics.RectF;

import androidx.annotation.RestrictTo;

import com.bririzo.core.page.CPDFTextSelection;

import java.util.ArrayList;
import java.util.List;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public final class TextSelectionQuadPoints {

    private TextSelectionQuadPoints() {
    }

    /**
     * 把每段选择转换为四角点；没有完整的 quad 点时改用选择矩形的四个角。
     */
    public static PointF[] collect(List<CPDFTextSelection> textSelections) {
        // A null or empty list, and a list whose entries are all skipped, both yield null rather
        // than an empty array.
        if (textSelections == null || textSelections.isEmpty()) {
            return null;
        }

        List<PointF> points = new ArrayList<>();
        for (CPDFTextSelection textSelection : textSelections) {
            if (textSelection == null) {
                continue;
            }

            PointF[] quadPoints = textSelection.getQuadPoints();
            if (hasCompleteQuads(quadPoints)) {
                // Each point is copied, so the result shares no PointF objects with the selection.
                for (PointF point : quadPoints) {
                    points.add(new PointF(point.x, point.y));
                }
                continue;
            }

            RectF rectF = textSelection.getRectF();
            // The negated comparisons also reject a NaN width or height, since NaN > 0 is false.
            if (rectF == null || !(Math.abs(rectF.width()) > 0) || !(Math.abs(rectF.height()) > 0)) {
                continue;
            }
            // Fallback corners are added in the order bottom-left, bottom-right, top-left,
            // top-right.
            points.add(new PointF(rectF.left, rectF.bottom));
            points.add(new PointF(rectF.right, rectF.bottom));
            points.add(new PointF(rectF.left, rectF.top));
            points.add(new PointF(rectF.right, rectF.top));
        }

        return points.isEmpty() ? null : points.toArray(new PointF[0]);
    }

    private static boolean hasCompleteQuads(PointF[] quads) {
        // A quad array counts only if its length is a positive multiple of 4 and every point is
        // non-null and finite. A single bad point sends the whole selection to the rectangle
        // fallback.
        if (quads == null || quads.length < 4 || quads.length % 4 != 0) {
            return false;
        }

        for (PointF point : quads) {
            if (point == null
                    || Float.isNaN(point.x)
                    || Float.isInfinite(point.x)
                    || Float.isNaN(point.y)
                    || Float.isInfinite(point.y)) {
                return false;
            }
        }
        return true;
    }
}
