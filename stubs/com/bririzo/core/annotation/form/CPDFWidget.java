// Stand-in for the absent PDF core engine: annotations are plain Java objects held by CPDFPage, not the real engine.
package com.bririzo.core.annotation.form;

import com.bririzo.core.annotation.CPDFAnnotation;
import com.bririzo.core.annotation.CPDFAnnotationReader;
import com.bririzo.core.annotation.CPDFTextAlignment;
import com.bririzo.core.annotation.CPDFTextAttribute;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceCharacteristicsDictionary;
import org.apache.pdfbox.pdmodel.interactive.form.PDCheckBox;
import org.apache.pdfbox.pdmodel.interactive.form.PDChoice;
import org.apache.pdfbox.pdmodel.interactive.form.PDComboBox;
import org.apache.pdfbox.pdmodel.interactive.form.PDListBox;
import org.apache.pdfbox.pdmodel.interactive.form.PDPushButton;
import org.apache.pdfbox.pdmodel.interactive.form.PDRadioButton;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.apache.pdfbox.pdmodel.interactive.form.PDTerminalField;
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField;
import org.apache.pdfbox.pdmodel.interactive.form.PDVariableText;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.List;
import java.util.Objects;
import java.util.stream.IntStream;

/** A form field widget: field name, border, fill and font. */
public class CPDFWidget extends CPDFAnnotation {

    public enum WidgetType {
        Widget_Unknown, Widget_PushButton, Widget_CheckBox, Widget_RadioButton, Widget_TextField, Widget_ComboBox,
        Widget_ListBox, Widget_SignatureFields
    }

    public enum BorderStyle {
        BS_Solid(0), BS_Beveled(1);

        public final int id;

        BorderStyle(int id) {
            this.id = id;
        }

        public static BorderStyle valueOf(int id) {
            return id == BS_Beveled.id ? BS_Beveled : BS_Solid;
        }
    }

    public enum CheckStyle {
        CK_Check(0), CK_Circle(1);

        public final int id;

        CheckStyle(int id) {
            this.id = id;
        }

        public static CheckStyle valueOf(int id) {
            return id == CK_Circle.id ? CK_Circle : CK_Check;
        }
    }

    private String fieldName;
    private int borderColor = 0xFF000000;
    private int fillColor = 0;
    private float borderWidth = 1f;
    private BorderStyle borderStyle = BorderStyle.BS_Solid;
    int fontColor = 0xFF000000;
    String fontName = "Helvetica";
    float fontSize = 12f;

    @Override
    public Type getType() {
        return Type.WIDGET;
    }

    public WidgetType getWidgetType() {
        return WidgetType.Widget_Unknown;
    }

    public String getFieldName() {
        return fieldName;
    }

    public boolean setFieldName(String fieldName) {
        if (willSet(!Objects.equals(fieldName, this.fieldName))) {
            this.fieldName = fieldName;
        }
        return isValid();
    }

    public int getBorderColor() {
        return borderColor;
    }

    public boolean setBorderColor(int borderColor) {
        if (willSet(borderColor != this.borderColor)) {
            this.borderColor = borderColor;
        }
        return isValid();
    }

    public int getFillColor() {
        return fillColor;
    }

    public boolean setFillColor(int fillColor) {
        if (willSet(fillColor != this.fillColor)) {
            this.fillColor = fillColor;
        }
        return isValid();
    }

    public float getBorderWidth() {
        return borderWidth;
    }

    public boolean setBorderWidth(float borderWidth) {
        if (willSet(borderWidth != this.borderWidth)) {
            this.borderWidth = borderWidth;
        }
        return isValid();
    }

    public boolean setBorderStyles(BorderStyle borderStyle) {
        if (willSet(borderStyle != this.borderStyle)) {
            this.borderStyle = borderStyle;
        }
        return isValid();
    }

    public int getFontColor() {
        return fontColor;
    }

    public boolean setFontColor(int fontColor) {
        if (willSet(fontColor != this.fontColor)) {
            this.fontColor = fontColor;
        }
        return isValid();
    }

    public String getFontName() {
        return fontName;
    }

    public boolean setFontName(String fontName) {
        if (willSet(!Objects.equals(fontName, this.fontName))) {
            this.fontName = fontName;
        }
        return isValid();
    }

    public float getFontSize() {
        return fontSize;
    }

    public boolean setFontSize(float fontSize) {
        if (willSet(fontSize != this.fontSize)) {
            this.fontSize = fontSize;
        }
        return isValid();
    }

    /** Fill, border, then the field's value. */
    @Override
    protected void drawAppearance(Graphics2D g, AffineTransform toPixels, int w, int h, AppearanceType appearanceType) {
        float scale = (float) Math.abs(toPixels.getScaleY());
        g.setColor(new java.awt.Color(fillColor, true));
        g.fillRect(0, 0, w, h);
        if (borderWidth > 0) {
            float in = borderWidth * scale / 2;
            g.setColor(new java.awt.Color(borderColor, true));
            g.setStroke(stroke(borderWidth * scale, null));
            g.draw(new Rectangle2D.Float(in, in, w - 2 * in, h - 2 * in));
        }
        float pad = (borderWidth + 2) * scale;
        drawValue(g, scale, pad, pad, w - 2 * pad, h - 2 * pad);
    }

    /** Draws the value inside the border, in pixels; scale is pixels per point. */
    protected void drawValue(Graphics2D g, float scale, float x, float y, float w, float h) {
        // An unknown field or a signature field shows no value of its own.
    }

    protected void drawFieldText(Graphics2D g, String text, float scale, int align, float x, float y, float w, float h,
                                 boolean centerVertically) {
        float size = fontSize > 0 ? fontSize : 12;
        drawText(g, text, fontName, size * scale, new java.awt.Color(fontColor, true), align, x, y, w, h,
                centerVertically);
    }

    /** Reads one widget of a form field from the file. */
    public static CPDFWidget read(PDTerminalField field, PDAnnotationWidget widget) {
        CPDFWidget out;
        COSName state = widget.getAppearanceState();
        boolean on = state != null && !COSName.Off.equals(state);
        if (field instanceof PDTextField) {
            PDTextField text = (PDTextField) field;
            CPDFTextWidget t = new CPDFTextWidget();
            t.read(text.getValue(), text.isMultiline(), text.isPassword(), CPDFTextAlignment.valueOf(text.getQ()),
                    widget.getAppearance() != null, widget.getAppearanceCharacteristics() == null ? 0
                            : widget.getAppearanceCharacteristics().getRotation());
            out = t;
        } else if (field instanceof PDCheckBox) {
            CPDFCheckboxWidget c = new CPDFCheckboxWidget();
            c.checked = on;
            out = c;
        } else if (field instanceof PDRadioButton) {
            CPDFRadiobuttonWidget r = new CPDFRadiobuttonWidget();
            r.checked = on;
            out = r;
        } else if (field instanceof PDChoice) {
            CPDFWidgetItems items = field instanceof PDComboBox ? new CPDFComboboxWidget() : new CPDFListboxWidget();
            PDChoice choice = (PDChoice) field;
            List<String> exported = choice.getOptionsExportValues();
            items.read(choice.getOptionsDisplayValues().toArray(new String[0]), IntStream.range(0, exported.size())
                    .filter(i -> choice.getValue().contains(exported.get(i))).toArray());
            if (items instanceof CPDFComboboxWidget) {
                ((CPDFComboboxWidget) items).editable = ((PDComboBox) field).isEdit();
            }
            out = items;
        } else if (field instanceof PDPushButton) {
            CPDFPushbuttonWidget p = new CPDFPushbuttonWidget();
            p.action = CPDFAnnotationReader.toAction(widget.getAction());
            p.title = widget.getAppearanceCharacteristics() == null ? null
                    : widget.getAppearanceCharacteristics().getNormalCaption();
            out = p;
        } else if (field instanceof PDSignatureField) {
            CPDFSignatureWidget s = new CPDFSignatureWidget();
            s.signed = ((PDSignatureField) field).getSignature() != null;
            out = s;
        } else {
            out = new CPDFUnkownWidget();
        }
        out.rect = CPDFAnnotationReader.toPageRect(widget.getRectangle());
        out.fieldName = field.getFullyQualifiedName();
        out.setFlags(widget.isHidden() || widget.isNoView(), field.isReadOnly());
        out.setTitleAndName(field.getAlternateFieldName(), widget.getAnnotationName());
        if (widget.getBorderStyle() != null) {
            out.borderWidth = widget.getBorderStyle().getWidth();
        }
        PDAppearanceCharacteristicsDictionary mk = widget.getAppearanceCharacteristics();
        if (mk != null) {
            out.fillColor = CPDFAnnotationReader.argb(mk.getCOSObject(), COSName.BG, 0);
            out.borderColor = CPDFAnnotationReader.argb(mk.getCOSObject(), COSName.BC, 0);
        }
        if (field instanceof PDVariableText) {
            CPDFTextAttribute da =
                    CPDFAnnotationReader.readDefaultAppearance(((PDVariableText) field).getDefaultAppearance());
            out.fontName = da.getFontName();
            out.fontSize = da.getFontSize();
            out.fontColor = da.getColor();
        }
        return out;
    }
}
