// Stand-in for the absent PDF core engine: annotations are plain Java objects held by CPDFPage, not the real engine.
package com.bririzo.core.annotation.form;

import com.bririzo.core.annotation.CPDFTextAlignment;

import java.awt.Graphics2D;
import java.util.Objects;

/** A text field. */
public class CPDFTextWidget extends CPDFWidget {

    public enum TextFiledSpecial {
        TextField_Normal(0), TextField_Date(1);

        public final int id;

        TextFiledSpecial(int id) {
            this.id = id;
        }

        public static TextFiledSpecial valueOf(int id) {
            return id == TextField_Date.id ? TextField_Date : TextField_Normal;
        }
    }

    private String text = "";
    private CPDFTextAlignment alignment = CPDFTextAlignment.LEFT;
    private boolean multiLine;
    private boolean password;
    private boolean dateField;
    private boolean hasAp;
    private int apRotation;

    @Override
    public WidgetType getWidgetType() {
        return WidgetType.Widget_TextField;
    }

    void read(String text, boolean multiLine, boolean password, CPDFTextAlignment alignment, boolean hasAp,
              int apRotation) {
        this.text = text;
        this.multiLine = multiLine;
        this.password = password;
        this.alignment = alignment;
        this.hasAp = hasAp;
        this.apRotation = apRotation;
    }

    public String getText() {
        return text;
    }

    public boolean setText(String text) {
        if (willSet(!Objects.equals(text, this.text))) {
            this.text = text;
        }
        return isValid();
    }

    public CPDFTextAlignment getTextAlignment() {
        return alignment;
    }

    public boolean setTextAlignment(CPDFTextAlignment alignment) {
        if (willSet(alignment != this.alignment)) {
            this.alignment = alignment;
        }
        return isValid();
    }

    public boolean isMultiLine() {
        return multiLine;
    }

    public boolean setMultiLine(boolean multiLine) {
        if (willSet(multiLine != this.multiLine)) {
            this.multiLine = multiLine;
        }
        return isValid();
    }

    public boolean isPassword() {
        return password;
    }

    public TextFiledSpecial getTextFieldSpecial() {
        return dateField ? TextFiledSpecial.TextField_Date : TextFiledSpecial.TextField_Normal;
    }

    /** True makes it a date field. */
    public boolean setTextFieldSpecial(boolean dateField) {
        if (willSet(dateField != this.dateField)) {
            this.dateField = dateField;
        }
        return isValid();
    }

    /** Whether the file gave the field an appearance, whose rotation getApRotation tells. */
    public boolean hasAp() {
        return hasAp;
    }

    public int getApRotation() {
        return apRotation;
    }

    @Override
    protected void drawValue(Graphics2D g, float scale, float x, float y, float w, float h) {
        String shown = password && text != null ? "*".repeat(text.length()) : text;
        drawFieldText(g, shown, scale, alignment.id, x, y, w, h, !multiLine);
    }
}
