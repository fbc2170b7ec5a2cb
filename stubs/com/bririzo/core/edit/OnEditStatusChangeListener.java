// Stand-in for the absent PDF core engine: content editing done on the page content with Apache PDFBox.
package com.bririzo.core.edit;

public interface OnEditStatusChangeListener {

    /** @param editType load type bits: 1 text, 2 image, 4 path */
    void onBegin(int editType);

    void onUndoRedo(int pageIndex, boolean canUndo, boolean canRedo);

    void onExit();
}
