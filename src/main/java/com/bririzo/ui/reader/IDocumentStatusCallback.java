package com.bririzo.ui.reader;

/**
 * Follows the page loading started by setPDFDocument and reloadPages.
 */
public interface IDocumentStatusCallback {

    void onLoading();

    void onLoadComplete();

    void onLoadFailed();
}
