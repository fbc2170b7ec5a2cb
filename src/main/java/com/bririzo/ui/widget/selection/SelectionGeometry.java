/*
 * Turns the four-point quads of a text selection, given in view coordinates, into a fill path, a
 * bounding rectangle, and start and end handle anchors with directions in degrees. The factories
 * drop quads that contain null or non-finite points or have no direction. If no quads remain, they
 * fall back to a plain rectangle whose direction and anchors come from SelectionHandleGeometry.
 * scale() multiplies all coordinates by a factor and rebuilds the path, bounds and anchors. The
 * instance works on its own copies of the points.
 */
package com.bririzo.ui.widget.selection;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import java.util.ArrayList;

final class SelectionGeometry {

    private static final int POINTS_PER_QUAD = 4;
    /**
     * This is a squared length, so the cut-off is a vector length of 0.01. scale() reuses the same
     * value as its tolerance for a factor of 1.
     */
    private static final float MIN_VECTOR_LENGTH_SQUARED = 0.0001f;

    private final ArrayList<PointF[]> quads = new ArrayList<>();
    private final RectF bounds = new RectF();
    private final PointF startAnchor = new PointF();
    private final PointF endAnchor = new PointF();
    private final Path path = new Path();

    private float startDirection;
    private float endDirection;

    private SelectionGeometry() {
    }

    static SelectionGeometry fromViewQuadPoints(PointF[] viewPoints, RectF fallbackBounds,
            int fallbackDirection) {
        SelectionGeometry geometry = new SelectionGeometry();
        geometry.addValidQuads(viewPoints);
        if (geometry.quads.isEmpty()) {
            geometry.setFallback(fallbackBounds, fallbackDirection);
        } else {
            geometry.rebuildFromQuads();
        }
        return geometry;
    }

    static SelectionGeometry fromBounds(RectF viewBounds, int fallbackDirection) {
        return fromViewQuadPoints(null, viewBounds, fallbackDirection);
    }

    private void addValidQuads(PointF[] viewPoints) {
        if (viewPoints == null || viewPoints.length < POINTS_PER_QUAD) {
            return;
        }

        // Integer division ignores trailing points, so 9 points give 2 quads and the last point is
        // dropped.
        int quadCount = viewPoints.length / POINTS_PER_QUAD;
        for (int i = 0; i < quadCount; i++) {
            PointF[] source = new PointF[POINTS_PER_QUAD];
            boolean valid = true;
            for (int j = 0; j < POINTS_PER_QUAD; j++) {
                PointF point = viewPoints[i * POINTS_PER_QUAD + j];
                if (!isFinite(point)) {
                    valid = false;
                    break;
                }
                source[j] = new PointF(point.x, point.y);
            }

            // A rejected quad is skipped on its own, and later quads are still read.
            if (!valid || !hasDirection(source)) {
                continue;
            }

            normalizeQuadEdges(source);
            quads.add(source);
        }
    }

    /**
     * This is only called when at least one quad is present, because it reads quads.get(0).
     */
    private void rebuildFromQuads() {
        bounds.setEmpty();
        path.reset();

        for (PointF[] quad : quads) {
            union(bounds, quad);
            // Within each quad, points 0-1 and 2-3 are parallel edges running the same way, so the
            // order 0, 1, 3, 2 traces the outline without crossing itself. Each quad becomes its
            // own closed contour.
            path.moveTo(quad[0].x, quad[0].y);
            path.lineTo(quad[1].x, quad[1].y);
            path.lineTo(quad[3].x, quad[3].y);
            path.lineTo(quad[2].x, quad[2].y);
            path.close();
        }

        PointF[] startQuad = quads.get(0);
        PointF[] endQuad = quads.get(quads.size() - 1);
        // After normalisation, points 2-3 form the lower edge of horizontal text, so the start
        // handle sits at the bottom-left of the first quad and the end handle at the bottom-right
        // of the last.
        startAnchor.set(startQuad[2]);
        endAnchor.set(endQuad[3]);
        startDirection = directionOf(startQuad);
        endDirection = directionOf(endQuad);
    }

    /**
     * Clearing the quads makes a later scale() take the rectangle branch.
     */
    private void setFallback(RectF fallbackBounds, int fallbackDirection) {
        quads.clear();
        path.reset();
        if (fallbackBounds == null || fallbackBounds.isEmpty()) {
            bounds.setEmpty();
            startAnchor.set(0f, 0f);
            endAnchor.set(0f, 0f);
            startDirection = 0f;
            endDirection = 0f;
            return;
        }

        bounds.set(fallbackBounds);
        // The direction is an int, so fallback directions are always whole degrees.
        int direction = SelectionHandleGeometry.resolveFallbackDirection(bounds, fallbackDirection);
        startDirection = direction;
        endDirection = startDirection;
        SelectionHandleGeometry.setStartAnchor(bounds, direction, startAnchor);
        SelectionHandleGeometry.setEndAnchor(bounds, direction, endAnchor);
        path.addRect(bounds, Path.Direction.CW);
    }

    private static float directionOf(PointF[] quad) {
        // Both edge vectors are summed to average the text direction. For example, 0=(0,0),
        // 1=(10,0), 2=(0,5) and 3=(10,5) give dx=20 and dy=0, which is 0 degrees.
        float dx = (quad[1].x - quad[0].x) + (quad[3].x - quad[2].x);
        float dy = (quad[1].y - quad[0].y) + (quad[3].y - quad[2].y);
        return SelectionHandleGeometry.normalizeRotation((float) Math.toDegrees(Math.atan2(dy, dx)));
    }

    private static void normalizeQuadEdges(PointF[] quad) {
        float dx = (quad[1].x - quad[0].x) + (quad[3].x - quad[2].x);
        // (dy, dx) with a negated dy is perpendicular to the text direction. Projecting each edge
        // midpoint onto it orders the two edges. For 0=(0,5), 1=(10,5), 2=(0,0) and 3=(10,0), the
        // first dot is 100 and the second is 0, so the edges swap and 0-1 becomes the y=0 edge.
        float dy = -((quad[1].y - quad[0].y) + (quad[3].y - quad[2].y));
        float firstEdgeDot = ((quad[0].x + quad[1].x) / 2f) * dy
                + ((quad[0].y + quad[1].y) / 2f) * dx;
        float secondEdgeDot = ((quad[2].x + quad[3].x) / 2f) * dy
                + ((quad[2].y + quad[3].y) / 2f) * dx;
        if (firstEdgeDot > secondEdgeDot) {
            PointF firstLeft = quad[0];
            PointF firstRight = quad[1];
            quad[0] = quad[2];
            quad[1] = quad[3];
            quad[2] = firstLeft;
            quad[3] = firstRight;
        }
    }

    private static boolean hasDirection(PointF[] quad) {
        // The sum is zero when all points coincide, or when the edges run opposite ways, as with
        // 0→1=(10,0) and 2→3=(-10,0).
        float dx = (quad[1].x - quad[0].x) + (quad[3].x - quad[2].x);
        float dy = (quad[1].y - quad[0].y) + (quad[3].y - quad[2].y);
        return dx * dx + dy * dy > MIN_VECTOR_LENGTH_SQUARED;
    }

    private static boolean isFinite(PointF point) {
        return point != null
                && !Float.isNaN(point.x)
                && !Float.isInfinite(point.x)
                && !Float.isNaN(point.y)
                && !Float.isInfinite(point.y);
    }

    private static void union(RectF target, PointF[] quad) {
        float left = quad[0].x;
        float top = quad[0].y;
        float right = quad[0].x;
        float bottom = quad[0].y;
        for (int i = 1; i < quad.length; i++) {
            left = Math.min(left, quad[i].x);
            top = Math.min(top, quad[i].y);
            right = Math.max(right, quad[i].x);
            bottom = Math.max(bottom, quad[i].y);
        }

        RectF quadBounds = new RectF(left, top, right, bottom);
        // The first quad's box starts the union, so an empty target never stretches the bounds
        // towards (0,0).
        if (target.isEmpty()) {
            target.set(quadBounds);
        } else {
            target.union(quadBounds);
        }
    }

    /**
     * A copy is returned, so callers cannot change the stored bounds.
     */
    RectF getBounds() {
        return new RectF(bounds);
    }

    void copyStartAnchor(PointF target) {
        target.set(startAnchor);
    }

    void copyEndAnchor(PointF target) {
        target.set(endAnchor);
    }

    float getStartDirection() {
        return startDirection;
    }

    float getEndDirection() {
        return endDirection;
    }

    boolean isEmpty() {
        return bounds.isEmpty();
    }

    void draw(Canvas canvas, Paint paint) {
        if (!path.isEmpty()) {
            canvas.drawPath(path, paint);
        }
    }

    /**
     * Scaling is about the origin, not the centre: bounds (10,10,20,20) at scale 2 become
     * (20,20,40,40). Factors of zero or less, and those within 0.0001 of 1, are ignored.
     */
    void scale(float scale) {
        if (scale <= 0f || Math.abs(scale - 1f) < MIN_VECTOR_LENGTH_SQUARED) {
            return;
        }

        if (quads.isEmpty()) {
            bounds.set(bounds.left * scale, bounds.top * scale, bounds.right * scale, bounds.bottom * scale);
            // The stored direction is rounded back to an int so the anchors can be rebuilt from
            // the scaled rectangle.
            setFallback(bounds, Math.round(startDirection));
            return;
        }

        // Points are changed in place. They are the private copies made in addValidQuads, so the
        // caller's array is untouched.
        for (PointF[] quad : quads) {
            for (PointF point : quad) {
                point.set(point.x * scale, point.y * scale);
            }
        }
        rebuildFromQuads();
    }
}
