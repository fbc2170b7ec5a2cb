package com.bririzo.ui.attribute.form;

/**
 * Combo box form defaults, persisted under the combobox_ keys.
 */
public class CPDFComboboxAttr extends CPDFChoiceWidgetAttr {

    public CPDFComboboxAttr(String moduleName) {
        super(moduleName, "Combo Box", "combobox");
    }
}
