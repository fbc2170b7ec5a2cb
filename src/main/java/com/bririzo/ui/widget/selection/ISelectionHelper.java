/*
 * Defines what a text-selection helper offers its host view. The view forwards touch and
 * long-press events, asks it to draw the selection, and attaches or detaches it. The helper stores
 * selection rectangles and text selections, and reports start, progress and end to an
 * ISelectCallback together with the page and its selections.
 */
package com.bririzo.ui.widget.selection;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.bririzo.core.page.CPDFPage;
import com.bririzo.core.page.CPDFTextSelection;

import java.util.ArrayList;
import java.util.List;

public interface ISelectionHelper {
    interface ISelectCallback{
        boolean startSelect(CPDFPage page, List<CPDFTextSelection> selections);
        boolean selecting(CPDFPage page, List<CPDFTextSelection> selections);
        boolean endSelecting(CPDFPage page, List<CPDFTextSelection> selections);
    }

    void setISelectCallback(ISelectCallback selectCallback);

    void setSelections(ArrayList<RectF> rects);

    /**
     * By default the quad points are dropped and only the rectangles are used, unless an
     * implementation overrides this overload.
     */
    default void setSelections(ArrayList<RectF> rects, PointF[] pointFS) {
        setSelections(rects);
    }

    List<RectF> getSelectionsRect();

    List<CPDFTextSelection> getSelections();

    boolean onSelectTouchEvent(MotionEvent motionEvent, ISelectCallback selectCallback);

    boolean onTouchEvent(MotionEvent motionEvent);

    boolean isAttached();

    void onAttach();

    void onDetach();

    void onDraw(Canvas canvas);

    boolean onLongPress(float x, float y);

    void cancelSelections();
}
