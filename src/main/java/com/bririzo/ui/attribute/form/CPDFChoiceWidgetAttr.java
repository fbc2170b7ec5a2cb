/*
 * Persists the fill, border and font defaults of choice fields through the attribute store, each
 * under keyPrefix plus a fixed suffix, so the combo box and list box subclasses keep separate
 * values in the same module. onload fills the fields CPDFWidgetAttr declares and onstore writes
 * the same six back. setAttributeDataFetcher must be called first, as both use it.
 */
package com.bririzo.ui.attribute.form;

import android.graphics.Color;

import com.bririzo.ui.attribute.IAttributeCallback;

/**
 * Combo box and list box form defaults, persisted under keyPrefix + "_bgcolor" and the like.
 */
public abstract class CPDFChoiceWidgetAttr extends CPDFWidgetAttr implements IAttributeCallback {
    /**
     * Joined with suffixes such as "_bgcolor": the prefix "listbox" gives the key
     * "listbox_bgcolor".
     */
    private final String keyPrefix;

    CPDFChoiceWidgetAttr(String moduleName, String fieldName, String keyPrefix) {
        super(moduleName, fieldName);
        this.keyPrefix = keyPrefix;
    }

    /**
     * Values never stored load as Helvetica 12, white fill, black border and text, border width 0.
     */
    @Override
    public void onload() {
        fillColor = attributeDataFetcher.getIntValue(moduleName, keyPrefix + "_bgcolor", Color.WHITE);
        borderColor = attributeDataFetcher.getIntValue(moduleName, keyPrefix + "_bordercolor", Color.BLACK);
        borderWidth = attributeDataFetcher.getFloatValue(moduleName, keyPrefix + "_borderwidth", 0f);
        fontName = attributeDataFetcher.getString(moduleName, keyPrefix + "_fontname", "Helvetica");
        fontSize = attributeDataFetcher.getFloatValue(moduleName, keyPrefix + "_fontsize", 12f);
        fontColor = attributeDataFetcher.getIntValue(moduleName, keyPrefix + "_fontcolor", Color.BLACK);
    }

    @Override
    public void onstore() {
        // Keys and types match onload one for one, so a stored value loads back unchanged.
        attributeDataFetcher.setIntValue(moduleName, keyPrefix + "_bgcolor", fillColor);
        attributeDataFetcher.setIntValue(moduleName, keyPrefix + "_bordercolor", borderColor);
        attributeDataFetcher.setFloatValue(moduleName, keyPrefix + "_borderwidth", borderWidth);
        attributeDataFetcher.setString(moduleName, keyPrefix + "_fontname", fontName);
        attributeDataFetcher.setFloatValue(moduleName, keyPrefix + "_fontsize", fontSize);
        attributeDataFetcher.setIntValue(moduleName, keyPrefix + "_fontcolor", fontColor);
    }
}
