package com.bririzo.ui.attribute.form;

/**
 * List box form defaults, persisted under the listbox_ keys.
 */
public class CPDFListboxAttr extends CPDFChoiceWidgetAttr {

    public CPDFListboxAttr(String moduleName) {
        super(moduleName, "List Box", "listbox");
    }
}
