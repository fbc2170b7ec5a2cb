package com.bririzo.ui.widget.selection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;
import android.graphics.RectF;

import com.bririzo.core.page.CPDFTextRange;
import com.bririzo.core.page.CPDFTextSelection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SelectionGeometryTest {

    /**
     * Quads are turned so their first edge is the text's top: the start handle sits at the bottom-left of the first
     * quad and the end handle at the bottom-right of the last, along the text direction; unusable quads fall back to
     * the bounds, whose direction follows their shape.
     */
    @Test
    public void anchorsAndDirections() {
        // Horizontal text, each quad given bottom edge first (view space, y down).
        SelectionGeometry line = SelectionGeometry.fromViewQuadPoints(new PointF[]{
                p(10, 20), p(50, 20), p(10, 10), p(50, 10),
                p(60, 40), p(90, 40), p(60, 30), p(90, 30)}, null, 0);
        assertEquals(new RectF(10, 10, 90, 40), line.getBounds());
        assertAnchors(line, p(10, 20), p(90, 40), 0);

        // Text running down the page: its top faces right.
        SelectionGeometry down = SelectionGeometry.fromViewQuadPoints(new PointF[]{
                p(10, 10), p(10, 50), p(20, 10), p(20, 50)}, null, 0);
        assertAnchors(down, p(10, 10), p(10, 50), 90);

        // A quad with a NaN point and a flat one: the 200x50 bounds are used, horizontal despite the 90 asked for.
        SelectionGeometry fallback = SelectionGeometry.fromViewQuadPoints(new PointF[]{
                p(Float.NaN, 0), p(1, 0), p(0, 1), p(1, 1),
                p(5, 5), p(5, 5), p(5, 5), p(5, 5)}, new RectF(0, 0, 200, 50), 90);
        assertAnchors(fallback, p(0, 50), p(200, 50), 0);
        assertTrue(SelectionGeometry.fromBounds(new RectF(), 0).isEmpty());

        // Zooming scales quads and fallback bounds about the view origin.
        line.scale(2);
        assertEquals(new RectF(20, 20, 180, 80), line.getBounds());
        assertAnchors(line, p(20, 40), p(180, 80), 0);
        fallback.scale(2);
        assertAnchors(fallback, p(0, 100), p(400, 100), 0);
    }

    /** Handles hang below their anchor, outward, turn with the text, and get a touch area of at least the target size. */
    @Test
    public void handleRects() {
        RectF rect = new RectF();
        SelectionHandleGeometry.setHandleRect(p(100, 50), 0, true, 20, rect);
        assertEquals(new RectF(80, 50, 100, 70), rect);
        SelectionHandleGeometry.setHandleRect(p(100, 50), 0, false, 20, rect);
        assertEquals(new RectF(100, 50, 120, 70), rect);
        SelectionHandleGeometry.setHandleRect(p(100, 50), 90, false, 20, rect);
        assertEquals(new RectF(80, 50, 100, 70), rect);
        SelectionHandleGeometry.setHandleRect(p(100, 50), -270, true, 20, rect);
        assertEquals(new RectF(80, 30, 100, 50), rect);
        // 45 degrees: the bounds of the turned square.
        SelectionHandleGeometry.setHandleRect(p(0, 0), 45, false, 20, rect);
        assertEquals(-14.14f, rect.left, 0.01f);
        assertEquals(28.28f, rect.bottom, 0.01f);

        SelectionHandleGeometry.setExpandedTouchRect(new RectF(80, 50, 100, 70), 48, rect);
        assertEquals(new RectF(66, 36, 114, 84), rect);
    }

    /** Markup quads: whole finite quads are copied; otherwise the selection's rect corners are used; nothing gives null. */
    @Test
    public void quadPointsForMarkup() {
        CPDFTextSelection quads = new CPDFTextSelection(new RectF(0, 20, 10, 10), new CPDFTextRange(0, 2));
        CPDFTextSelection broken = new CPDFTextSelection(new RectF(30, 40, 50, 25), new CPDFTextRange(3, 2));
        broken.setQuadPoints(new PointF[]{p(0, 0), p(1, 1), p(2, 2)});
        PointF[] points = TextSelectionQuadPoints.collect(Arrays.asList(quads, null, broken));
        assertEquals(Arrays.asList(p(0, 20), p(10, 20), p(0, 10), p(10, 10),
                p(30, 25), p(50, 25), p(30, 40), p(50, 40)), Arrays.asList(points));
        assertNotSame(quads.getQuadPoints()[0], points[0]);
        CPDFTextSelection flat = new CPDFTextSelection(new RectF(5, 5, 5, 5), new CPDFTextRange(0, 1));
        flat.setQuadPoints(null);
        assertNull(TextSelectionQuadPoints.collect(Arrays.asList(flat)));
    }

    private static void assertAnchors(SelectionGeometry geometry, PointF start, PointF end, float direction) {
        PointF point = new PointF();
        geometry.copyStartAnchor(point);
        assertEquals(start, point);
        geometry.copyEndAnchor(point);
        assertEquals(end, point);
        assertEquals(direction, geometry.getStartDirection(), 0.01f);
        assertEquals(direction, geometry.getEndDirection(), 0.01f);
    }

    private static PointF p(float x, float y) {
        return new PointF(x, y);
    }
}
