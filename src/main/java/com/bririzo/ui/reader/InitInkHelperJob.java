/*
 * Worker job whose background step calls initInkHelper on the page view it was built with,
 * returning no result.
 */
package com.bririzo.ui.reader;

import com.bririzo.ui.utils.CPDFWorker;

class InitInkHelperJob extends CPDFWorker.Job<Void> {
    final CPDFPageView pageView;

    InitInkHelperJob(CPDFPageView pageView) {
        this.pageView = pageView;
    }


    @Override
    public Void doInBackground() {
        pageView.initInkHelper();
        return null;
    }

}
