// Stand-in for the absent PDF core engine: annotations are plain Java objects held by CPDFPage, not the real engine.
package com.bririzo.core.annotation.form;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;

/** A check box; its mark is drawn in the annotation colour. */
public class CPDFCheckboxWidget extends CPDFWidget {

    public enum CheckboxStyle {
        CHECKBOX_TICK(0);

        public final int id;

        CheckboxStyle(int id) {
            this.id = id;
        }

        public static CheckboxStyle valueOf(int id) {
            return CHECKBOX_TICK;
        }
    }

    boolean checked;
    private CheckboxStyle checkboxStyle = CheckboxStyle.CHECKBOX_TICK;
    private CheckStyle checkStyle = CheckStyle.CK_Check;

    @Override
    public WidgetType getWidgetType() {
        return WidgetType.Widget_CheckBox;
    }

    public boolean isChecked() {
        return checked;
    }

    public boolean setChecked(boolean checked) {
        if (willSet(checked != this.checked)) {
            this.checked = checked;
        }
        return isValid();
    }

    public boolean setCheckBoxStyle(CheckboxStyle checkboxStyle) {
        if (willSet(checkboxStyle != this.checkboxStyle)) {
            this.checkboxStyle = checkboxStyle;
        }
        return isValid();
    }

    public boolean setCheckStyle(CheckStyle checkStyle) {
        if (willSet(checkStyle != this.checkStyle)) {
            this.checkStyle = checkStyle;
        }
        return isValid();
    }

    @Override
    protected void drawValue(Graphics2D g, float scale, float x, float y, float w, float h) {
        if (checked) {
            drawMark(g, checkStyle, awtColor(getColor(), getAlpha()), x, y, w, h);
        }
    }

    static void drawMark(Graphics2D g, CheckStyle style, java.awt.Color color, float x, float y, float w, float h) {
        float s = Math.min(w, h);
        float cx = x + w / 2;
        float cy = y + h / 2;
        g.setColor(color);
        if (style == CheckStyle.CK_Circle) {
            g.fill(new Ellipse2D.Float(cx - s / 4, cy - s / 4, s / 2, s / 2));
        } else {
            GeneralPath tick = new GeneralPath();
            tick.moveTo(cx - s * 0.35f, cy);
            tick.lineTo(cx - s * 0.1f, cy + s * 0.3f);
            tick.lineTo(cx + s * 0.35f, cy - s * 0.3f);
            g.setStroke(new BasicStroke(Math.max(1, s / 8), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g.draw(tick);
        }
    }
}
