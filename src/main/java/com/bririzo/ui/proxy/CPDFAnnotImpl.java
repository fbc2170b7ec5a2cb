/*
 * Routes context-menu requests from an annotation proxy to the listener held by the reader view.
 * One helper asks the listener to show the edit menu for this annotation over a given rectangle,
 * and the other asks it to close the menu. Both return quietly when a view or the listener is
 * missing.
 */
package com.bririzo.ui.proxy;

import android.graphics.RectF;

import com.bririzo.core.annotation.CPDFAnnotation;
import com.bririzo.ui.contextmenu.IContextMenuShowListener;
import com.bririzo.ui.reader.CPDFPageView;
import com.bririzo.ui.reader.CPDFReaderView;
import com.bririzo.ui.reader.PageView;
import com.bririzo.ui.reader.ReaderView;

public abstract class CPDFAnnotImpl<Annotation extends CPDFAnnotation> extends
    CPDFBaseAnnotImpl<Annotation> {

    protected void showContextMenu(ReaderView readerView, PageView pageView, RectF rectF) {
        if (pageView == null || readerView == null) {
            return;
        }
        // The cast needs the reader view to be a CPDFReaderView, and the later cast needs a
        // CPDFPageView; any other subclass makes the cast throw ClassCastException instead of
        // returning quietly.
        IContextMenuShowListener listener = ((CPDFReaderView) readerView).getContextMenuShowListener();
        if (listener == null) {
            return;
        }
        listener.showContextMenu((CPDFPageView) pageView, this, rectF, IContextMenuShowListener.ContextMenuType.Edit);
    }

    protected void dismissContextMenu(ReaderView readerView) {
        if (readerView == null) {
            return;
        }
        IContextMenuShowListener listener = ((CPDFReaderView) readerView).getContextMenuShowListener();
        if (listener == null) {
            return;
        }
        listener.dismissContextMenu();
    }


}
