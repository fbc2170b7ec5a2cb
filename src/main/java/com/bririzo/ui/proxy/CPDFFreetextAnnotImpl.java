package com.bririzo.ui.proxy;

import com.bririzo.ui.contextmenu.IContextMenuShowListener;
import com.bririzo.ui.reader.CPDFPageView;

/**
 * Free text annotation. The first tap focuses it like any annotation; a tap inside it while it is
 * focused opens the text editor on it.
 */
public class CPDFFreetextAnnotImpl extends CPDFAnnotDefaultImpl {

    @Override
    public boolean onSingleTapUp(float x, float y) {
        if (isFocused() && area != null && area.contains(x, y) && pageView instanceof CPDFPageView) {
            ((CPDFPageView) pageView).createInputBox(this, IContextMenuShowListener.ContextMenuType.FreeTextEdit);
            return true;
        }
        return super.onSingleTapUp(x, y);
    }
}
