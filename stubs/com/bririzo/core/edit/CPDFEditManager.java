// Stand-in for the absent PDF core engine: content editing done on the page content with Apache PDFBox.
package com.bririzo.core.edit;

/** Content editing of a reader, implemented by the UI. */
public interface CPDFEditManager {

    /** @param editType bits: 1 text, 2 image, 4 path */
    void beginEdit(int editType);

    void endEdit();

    boolean isEditMode();

    boolean isEnabled();

    CPDFEditConfig.Builder getEditConfigBuilder();

    CPDFEditArea undo();

    CPDFEditArea redo();

    void onUndoRedoCallback(int pageIndex, boolean canUndo, boolean canRedo);
}
