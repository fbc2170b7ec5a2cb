package com.bririzo.ui.edit;

/**
 * Selections made in content-edit mode, handed to the context menu.
 */
public abstract class CPDFEditSelections {

    public CPDFEditSelections() {
    }

    /**
     * @return 1 for text selections.
     */
    abstract int getEditType();
}
