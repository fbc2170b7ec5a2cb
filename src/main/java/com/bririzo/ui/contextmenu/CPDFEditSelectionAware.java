package com.bririzo.ui.contextmenu;

import com.bririzo.ui.edit.CPDFEditSelections;

/**
 * Gives an implementer the current edit selections, which it may keep.
 */
public interface CPDFEditSelectionAware {
    /**
     * Sets the current edit selections.
     */
    void setEditSelection(CPDFEditSelections editSelection);
}
