// Stand-in for the absent PDF core engine: annotations are plain Java objects held by CPDFPage, not the real engine.
package com.bririzo.core.annotation.form;

import java.awt.Graphics2D;

/** A combo box: shows its selected option. */
public class CPDFComboboxWidget extends CPDFWidgetItems {

    boolean editable;

    @Override
    public WidgetType getWidgetType() {
        return WidgetType.Widget_ComboBox;
    }

    public boolean isEditable() {
        return editable;
    }

    @Override
    protected void drawValue(Graphics2D g, float scale, float x, float y, float w, float h) {
        int[] selected = getSelectedIndexes();
        if (selected.length > 0) {
            drawFieldText(g, optionAt(selected[0]), scale, 0, x, y, w, h, true);
        }
    }
}
