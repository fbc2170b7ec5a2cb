// Stand-in for the absent PDF core engine: annotations are plain Java objects held by CPDFPage, not the real engine.
package com.bririzo.core.annotation.form;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

/** A list box: shows its options, the selected ones on a tinted row. */
public class CPDFListboxWidget extends CPDFWidgetItems {

    @Override
    public WidgetType getWidgetType() {
        return WidgetType.Widget_ListBox;
    }

    @Override
    protected void drawValue(Graphics2D g, float scale, float x, float y, float w, float h) {
        float row = (fontSize > 0 ? fontSize : 12) * scale * 1.2f;
        for (int i = 0; i < optionCount() && i * row < h; i++) {
            if (isSelected(i)) {
                g.setColor(new Color(0x99, 0xC1, 0xDA));
                g.fill(new Rectangle2D.Float(x, y + i * row, w, row));
            }
            drawFieldText(g, optionAt(i), scale, 0, x, y + i * row, w, row, true);
        }
    }
}
