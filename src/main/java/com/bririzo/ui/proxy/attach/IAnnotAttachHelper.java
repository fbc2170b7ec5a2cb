package com.bririzo.ui.proxy.attach;

import android.graphics.Canvas;
import android.view.MotionEvent;

import com.bririzo.core.page.CPDFPage;
import com.bririzo.ui.reader.CPDFPageView;
import com.bririzo.ui.reader.CPDFReaderView;

/**
 * Creates annotations of one kind from touches on a page view. Implementations are created by
 * reflection, so each needs a public no-argument constructor.
 */
public interface IAnnotAttachHelper {
    void onInit(CPDFReaderView readerView, CPDFPageView pageView);

    void setPDFPage(CPDFPage pdfPage);

    boolean onTouchEvent(MotionEvent event);

    /**
     * Draws what is being created, on the page view's canvas.
     */
    void onDraw(Canvas canvas);
}
