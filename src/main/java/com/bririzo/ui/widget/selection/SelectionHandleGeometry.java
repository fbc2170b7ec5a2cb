/*
 * Computes where the start and end handles of a text selection sit, how large their hit areas are,
 * and draws the handle bitmap. A rotation in degrees picks which corners of the selection
 * rectangle serve as anchors through setStartAnchor and setEndAnchor. setHandleRect then builds
 * the handle box hanging off that anchor: exactly for multiples of 90, and as a rotated bounding
 * box otherwise. setExpandedTouchRect grows that box for touch. drawHandle lays the bitmap in the
 * unrotated box and rotates the canvas about the same anchor, so the drawn image falls inside the
 * box setHandleRect gives. The class holds no state, and its anchor and rect methods write into
 * out objects the caller supplies.
 */
package com.bririzo.ui.widget.selection;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

final class SelectionHandleGeometry {

    /**
     * Tolerance in degrees within which a float rotation counts as an exact multiple of 90, as
     * tested in cardinalRotation.
     */
    private static final float CARDINAL_EPSILON = 0.0001f;

    private SelectionHandleGeometry() {
    }

    /**
     * Maps any angle into 0..359, because Java's % keeps the sign of the dividend: -90 % 360 is
     * -90, so 360 is added to give 270.
     */
    static int normalizeRotation(int rotation) {
        int value = rotation % 360;
        return value < 0 ? value + 360 : value;
    }

    /**
     * Float version of the int method: -450.5 becomes -90.5 after % and 269.5 after the shift. A
     * tiny negative input such as -0.00001 can round up to exactly 360f, which cardinalRotation
     * folds back to 0.
     */
    static float normalizeRotation(float rotation) {
        float value = rotation % 360f;
        return value < 0f ? value + 360f : value;
    }

    /**
     * Keeps the fallback only when its axis agrees with the shape of the selection, and a square
     * counts as wider. For example, a 200x50 rectangle with fallback 90 gets 0, a 50x200 one with
     * fallback 180 gets 90, and a null or empty rectangle returns the normalized fallback
     * unchanged. Any fallback other than 0 or 180, including 45, is treated as vertical.
     */
    static int resolveFallbackDirection(RectF selectionRectF, int fallbackDirection) {
        int normalizedFallback = normalizeRotation(fallbackDirection);
        if (selectionRectF == null || selectionRectF.isEmpty()) {
            return normalizedFallback;
        }

        boolean widerThanTall = selectionRectF.width() >= selectionRectF.height();
        boolean fallbackHorizontal = normalizedFallback == 0 || normalizedFallback == 180;
        if (widerThanTall == fallbackHorizontal) {
            return normalizedFallback;
        }
        return widerThanTall ? 0 : 90;
    }

    /**
     * Picks the start corner from the normalized rotation. 0 gives bottom-left, and each quarter
     * turn moves it one corner clockwise on screen: top-left, then top-right, then bottom-right.
     * Angles that are not exact multiples of 90, such as 45, fall to the default branch and behave
     * like 0, while -90 normalizes to 270.
     */
    static void setStartAnchor(RectF selectionRectF, int rotation, PointF outPoint) {
        switch (normalizeRotation(rotation)) {
            case 90:
                outPoint.set(selectionRectF.left, selectionRectF.top);
                break;
            case 180:
                outPoint.set(selectionRectF.right, selectionRectF.top);
                break;
            case 270:
                outPoint.set(selectionRectF.right, selectionRectF.bottom);
                break;
            case 0:
            default:
                outPoint.set(selectionRectF.left, selectionRectF.bottom);
                break;
        }
    }

    /**
     * Mirrors setStartAnchor for the end corner: bottom-right at 0, then bottom-left, top-left and
     * top-right at 90, 180 and 270, with the same fallback to the 0 case.
     */
    static void setEndAnchor(RectF selectionRectF, int rotation, PointF outPoint) {
        switch (normalizeRotation(rotation)) {
            case 90:
                outPoint.set(selectionRectF.left, selectionRectF.bottom);
                break;
            case 180:
                outPoint.set(selectionRectF.left, selectionRectF.top);
                break;
            case 270:
                outPoint.set(selectionRectF.right, selectionRectF.top);
                break;
            case 0:
            default:
                outPoint.set(selectionRectF.right, selectionRectF.bottom);
                break;
        }
    }

    /**
     * In the unrotated frame the handle is a square of side handleSize below the anchor, to its
     * left for a start handle and to its right for an end handle. Near-cardinal angles take the
     * exact axis-aligned path, so trig rounding cannot shift the box. Other angles get the
     * axis-aligned bounds of the square rotated about the anchor; for a 10-unit end handle at 45
     * degrees that is about 14.14 by 14.14.
     */
    static void setHandleRect(PointF anchorPoint, float rotation, boolean start, float handleSize, RectF outRectF) {
        float normalizedRotation = normalizeRotation(rotation);
        int cardinalRotation = cardinalRotation(normalizedRotation);
        if (cardinalRotation >= 0) {
            setCardinalHandleRect(anchorPoint, cardinalRotation, start, handleSize, outRectF);
            return;
        }

        float left = start ? -handleSize : 0f;
        float right = start ? 0f : handleSize;
        setRotatedBounds(anchorPoint, left, 0f, right, handleSize, normalizedRotation, outRectF);
    }

    /**
     * Hard-codes the rotated square for each quarter turn, and each case equals what
     * setRotatedBounds would give: a start handle at 90, for instance, spans x-size..x and
     * y-size..y. The caller passes a rotation that is already normalized.
     */
    private static void setCardinalHandleRect(
            PointF anchorPoint,
            int rotation,
            boolean start,
            float handleSize,
            RectF outRectF
    ) {
        if (start) {
            switch (rotation) {
                case 90:
                    outRectF.set(anchorPoint.x - handleSize, anchorPoint.y - handleSize, anchorPoint.x, anchorPoint.y);
                    break;
                case 180:
                    outRectF.set(anchorPoint.x, anchorPoint.y - handleSize, anchorPoint.x + handleSize, anchorPoint.y);
                    break;
                case 270:
                    outRectF.set(anchorPoint.x, anchorPoint.y, anchorPoint.x + handleSize, anchorPoint.y + handleSize);
                    break;
                case 0:
                default:
                    outRectF.set(anchorPoint.x - handleSize, anchorPoint.y, anchorPoint.x, anchorPoint.y + handleSize);
                    break;
            }
        } else {
            switch (rotation) {
                case 90:
                    outRectF.set(anchorPoint.x - handleSize, anchorPoint.y, anchorPoint.x, anchorPoint.y + handleSize);
                    break;
                case 180:
                    outRectF.set(anchorPoint.x - handleSize, anchorPoint.y - handleSize, anchorPoint.x, anchorPoint.y);
                    break;
                case 270:
                    outRectF.set(anchorPoint.x, anchorPoint.y - handleSize, anchorPoint.x + handleSize, anchorPoint.y);
                    break;
                case 0:
                default:
                    outRectF.set(anchorPoint.x, anchorPoint.y, anchorPoint.x + handleSize, anchorPoint.y + handleSize);
                    break;
            }
        }
    }

    /**
     * 返回最接近的 90 度倍数（误差在 CARDINAL_EPSILON 之内），否则返回 -1。
     */
    private static int cardinalRotation(float rotation) {
        // Rounds to the nearest multiple of 90 and normalizes it, so 359.99997 rounds to 360 and
        // becomes 0. The min with 360-delta then measures the wrap-around gap of about 0.00003
        // instead of 359.99997. By contrast, 45 rounds to 90 with a delta of 45 and yields -1.
        int cardinalRotation = normalizeRotation(Math.round(rotation / 90f) * 90);
        float delta = Math.abs(rotation - cardinalRotation);
        return Math.min(delta, 360f - delta) <= CARDINAL_EPSILON ? cardinalRotation : -1;
    }

    private static void setRotatedBounds(
            PointF anchorPoint,
            float left,
            float top,
            float right,
            float bottom,
            float rotation,
            RectF outRectF
    ) {
        // Rotates the four corners of the local box about the origin with the standard rotation
        // matrix, in which positive angles turn clockwise on a y-down screen as canvas.rotate
        // does. It then offsets each corner by the anchor and keeps the running minimum and
        // maximum.
        double radians = Math.toRadians(rotation);
        float cos = (float) Math.cos(radians);
        float sin = (float) Math.sin(radians);
        float[] corners = new float[]{
                left, top,
                right, top,
                right, bottom,
                left, bottom
        };

        float l = Float.MAX_VALUE;
        float t = Float.MAX_VALUE;
        // The maxima are seeded with -Float.MAX_VALUE rather than Float.MIN_VALUE, because
        // MIN_VALUE is the smallest positive float and would clamp negative coordinates.
        float r = -Float.MAX_VALUE;
        float b = -Float.MAX_VALUE;
        for (int i = 0; i < corners.length; i += 2) {
            float rotatedX = corners[i] * cos - corners[i + 1] * sin + anchorPoint.x;
            float rotatedY = corners[i] * sin + corners[i + 1] * cos + anchorPoint.y;
            l = Math.min(l, rotatedX);
            t = Math.min(t, rotatedY);
            r = Math.max(r, rotatedX);
            b = Math.max(b, rotatedY);
        }
        outRectF.set(l, t, r, b);
    }

    /**
     * 以控制柄中心为基准，宽高至少扩大到 touchSize。
     */
    static void setExpandedTouchRect(RectF handleRect, float touchSize, RectF outRectF) {
        // Grows each side independently and never shrinks one: a 20x20 handle with touchSize 48
        // becomes a 48x48 box on the same center, while a 60x20 handle becomes 60x48.
        float width = Math.max(handleRect.width(), touchSize);
        float height = Math.max(handleRect.height(), touchSize);
        outRectF.set(
                handleRect.centerX() - width / 2f,
                handleRect.centerY() - height / 2f,
                handleRect.centerX() + width / 2f,
                handleRect.centerY() + height / 2f
        );
    }

    static void drawHandle(
            Canvas canvas,
            Bitmap bitmap,
            Paint paint,
            PointF anchorPoint,
            float rotation,
            boolean start,
            float handleSize,
            RectF outRectF
    ) {
        // A null or recycled bitmap draws nothing and leaves outRectF untouched.
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }

        // outRectF receives the unrotated rectangle, matching the rotation-0 case of
        // setHandleRect. Because the rotation is applied to the canvas, this value is not the
        // on-screen bounds for other angles.
        if (start) {
            outRectF.set(anchorPoint.x - handleSize, anchorPoint.y, anchorPoint.x, anchorPoint.y + handleSize);
        } else {
            outRectF.set(anchorPoint.x, anchorPoint.y, anchorPoint.x + handleSize, anchorPoint.y + handleSize);
        }

        // Saving, then restoring to the returned count, keeps the rotation from carrying over into
        // the caller's later drawing.
        int saveCount = canvas.save();
        canvas.rotate(normalizeRotation(rotation), anchorPoint.x, anchorPoint.y);
        canvas.drawBitmap(bitmap, null, outRectF, paint);
        canvas.restoreToCount(saveCount);
    }
}
