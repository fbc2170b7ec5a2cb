package com.bririzo.ui.widget.selection;

import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.bririzo.core.edit.CPDFEditSelection;
import com.bririzo.core.page.CPDFPage;

import java.util.ArrayList;
import java.util.List;

/**
 * Text selection inside a content-edit text area; the edit-mode counterpart of ISelectionHelper.
 */
public interface IEditSelectionHelper {
    /**
     * Receives the page and its current selections at the start, during and at the end of a
     * selection drag.
     */
    interface IEditSelectCallback {
        boolean startSelect(CPDFPage page, List<CPDFEditSelection> selections);

        boolean selecting(CPDFPage page, List<CPDFEditSelection> selections);

        boolean endSelecting(CPDFPage page, List<CPDFEditSelection> selections);
    }

    void setISelectCallback(IEditSelectCallback selectCallback);

    void setSelections(ArrayList<RectF> rects);

    List<CPDFEditSelection> getSelections();

    boolean onSelectTouchEvent(MotionEvent motionEvent, IEditSelectCallback selectCallback);

    boolean onTouchEvent(MotionEvent motionEvent);

    boolean isAttached();

    void onAttach();

    void onDetach();

    void onDraw(Canvas canvas);

    boolean onLongPress(float x, float y);

    /**
     * @param saveTextSelection Keep the selection for a later restore.
     */
    void cancelSelections(boolean saveTextSelection);

    /**
     * Recomputes the selection rectangles from the text area.
     */
    void updateSelections();

    void updateSelectDrawableRes(int startBarRes, int endBarRes);
}
