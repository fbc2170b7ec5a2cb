package com.bririzo.ui.contextmenu;

import android.graphics.RectF;

import com.bririzo.ui.edit.CPDFEditSelections;
import com.bririzo.ui.proxy.CPDFBaseAnnotImpl;
import com.bririzo.ui.reader.CPDFPageView;

/**
 * Shows and dismisses the reader's context menus. Areas are in the page view's unzoomed
 * coordinates.
 */
public interface IContextMenuShowListener {
    enum ContextMenuType {
        Create,
        CropImageArea,
        Edit,
        EditImageArea,
        EditLongPress,
        EditPathArea,
        EditSelectText,
        EditText,
        EditTextArea,
        FreeTextEdit,
        LongPress,
        ScreenShot,
        SearchReplace,
        SelectText
    }

    /**
     * Menu for an annotation or form field.
     */
    void showContextMenu(CPDFPageView pageView, CPDFBaseAnnotImpl annotImpl, RectF area, ContextMenuType type);

    void showContextMenu(CPDFPageView pageView, ContextMenuType type, RectF area);

    /**
     * Menu in content-edit mode; selections may be null.
     */
    void showContextMenu(CPDFPageView pageView, ContextMenuType type, RectF area, CPDFEditSelections selections);

    void dismissContextMenu();
}
