package com.bririzo.ui.reader;

/**
 * Registered through ReaderView.setReaderViewCallback; told about taps, page changes and scrolling.
 */
public interface IReaderViewCallback {

    void onTapMainDocArea();

    void onMoveToChild(int pageIndex);

    void onEndScroll();

    void onScrolling();

    void onRecordLastJumpPageNum(int pageNum);
}
