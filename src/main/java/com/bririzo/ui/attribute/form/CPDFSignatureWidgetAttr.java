/*
 * Keeps the default border style, border color, border width and fill color for signature form
 * fields and saves or loads them through attributeDataFetcher under moduleName with signature_
 * keys. Only the border style is declared here; the colors and width are base-class fields that
 * onload and onstore read and write alongside it.
 */
package com.bririzo.ui.attribute.form;

import android.graphics.Color;

import com.bririzo.core.annotation.form.CPDFWidget;
import com.bririzo.core.annotation.form.CPDFWidget.BorderStyle;
import com.bririzo.ui.attribute.IAttributeCallback;

public class CPDFSignatureWidgetAttr extends CPDFWidgetAttr implements IAttributeCallback {
    private final String KEY_FILLCOLOR = "signature_bgcolor";
    private final String KEY_BORDERCOLOR = "signature_bordercolor";
    private final String KEY_BORDERWIDTH = "signature_borderwidth";
    private final String KEY_BORDERSTYLE = "signature_borderstyle";

    private BorderStyle borderStyle = CPDFWidget.BorderStyle.BS_Solid;

    public CPDFSignatureWidgetAttr(String moduleName) {
        super(moduleName, "Signature");
    }

    public BorderStyle getBorderStyle() {
        return borderStyle;
    }

    public void setBorderStyle(BorderStyle borderStyle) {
        this.borderStyle = borderStyle;
    }

    @Override
    public void onload() {
        // First-load fallbacks are a solid border, black border color, width 0 and white fill; the
        // style is stored as its id and decoded with BorderStyle.valueOf.
        borderStyle =
                BorderStyle.valueOf(attributeDataFetcher.getIntValue(moduleName, KEY_BORDERSTYLE,
                        CPDFWidget.BorderStyle.BS_Solid.id));
        borderColor =
                attributeDataFetcher.getIntValue(moduleName, KEY_BORDERCOLOR, Color.BLACK);
        borderWidth = attributeDataFetcher.getFloatValue(moduleName, KEY_BORDERWIDTH, 0f);
        fillColor =
                attributeDataFetcher.getIntValue(moduleName, KEY_FILLCOLOR, Color.WHITE);
    }

    @Override
    public void onstore() {
        // borderStyle must be non-null here because its id is read directly.
        attributeDataFetcher.setIntValue(moduleName, KEY_BORDERSTYLE, borderStyle.id);
        attributeDataFetcher.setIntValue(moduleName, KEY_BORDERCOLOR, borderColor);
        attributeDataFetcher.setFloatValue(moduleName, KEY_BORDERWIDTH, borderWidth);
        attributeDataFetcher.setIntValue(moduleName, KEY_FILLCOLOR, fillColor);
    }

}
