/*
 * Contract for one menu source: the registry calls supports first and calls createView only when
 * it returns true.
 */
package com.bririzo.ui.contextmenu.provider;

import android.view.LayoutInflater;
import android.view.View;

public interface CPDFContextMenuProvider {
    boolean supports(CPDFContextMenuRequest request);

    View createView(CPDFContextMenuRequest request, LayoutInflater inflater);
}
