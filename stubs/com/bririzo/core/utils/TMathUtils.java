package com.bririzo.core.utils;

import android.graphics.PointF;
import android.graphics.RectF;

/**
 * Stand-in for the absent PDF core engine: math helpers.
 */
public class TMathUtils {

    public static double distancePoint2Point(PointF a, PointF b) {
        return Math.hypot(b.x - a.x, b.y - a.y);
    }

    /** Writes src times scale into dst (which may be src). */
    public static void scalePointF(PointF src, PointF dst, float scale) {
        dst.set(src.x * scale, src.y * scale);
    }

    /** Writes src times scale into dst (which may be src). */
    public static void scaleRectF(RectF src, RectF dst, float scale) {
        dst.set(src.left * scale, src.top * scale, src.right * scale, src.bottom * scale);
    }
}
