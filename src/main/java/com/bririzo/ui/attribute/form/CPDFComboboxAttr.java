package com.bririzo.ui.attribute.form;

import android.graphics.Color;

import com.bririzo.ui.attribute.IAttributeCallback;

/**
 * Combo box form defaults, persisted under the combobox_ keys.
 */
public class CPDFComboboxAttr extends CPDFWidgetAttr implements IAttributeCallback {
    private final String KEY_FILLCOLOR = "combobox_bgcolor";
    private final String KEY_BORDERCOLOR = "combobox_bordercolor";
    private final String KEY_BORDERWIDTH = "combobox_borderwidth";
    private final String KEY_FONTSIZE = "combobox_fontsize";
    private final String KEY_FONTCOLOR = "combobox_fontcolor";
    private final String KEY_FONTNAME = "combobox_fontname";

    public CPDFComboboxAttr(String moduleName) {
        super(moduleName, "Combo Box");
    }

    /**
     * Values never stored load as Helvetica 12, white fill, black border and text, border width 0.
     */
    @Override
    public void onload() {
        fillColor = attributeDataFetcher.getIntValue(moduleName, KEY_FILLCOLOR, Color.WHITE);
        borderColor = attributeDataFetcher.getIntValue(moduleName, KEY_BORDERCOLOR, Color.BLACK);
        borderWidth = attributeDataFetcher.getFloatValue(moduleName, KEY_BORDERWIDTH, 0f);
        fontName = attributeDataFetcher.getString(moduleName, KEY_FONTNAME, "Helvetica");
        fontSize = attributeDataFetcher.getFloatValue(moduleName, KEY_FONTSIZE, 12f);
        fontColor = attributeDataFetcher.getIntValue(moduleName, KEY_FONTCOLOR, Color.BLACK);
    }

    @Override
    public void onstore() {
        attributeDataFetcher.setIntValue(moduleName, KEY_FILLCOLOR, fillColor);
        attributeDataFetcher.setIntValue(moduleName, KEY_BORDERCOLOR, borderColor);
        attributeDataFetcher.setFloatValue(moduleName, KEY_BORDERWIDTH, borderWidth);
        attributeDataFetcher.setString(moduleName, KEY_FONTNAME, fontName);
        attributeDataFetcher.setFloatValue(moduleName, KEY_FONTSIZE, fontSize);
        attributeDataFetcher.setIntValue(moduleName, KEY_FONTCOLOR, fontColor);
    }
}
