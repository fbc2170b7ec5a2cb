package com.bririzo.ui.reader;

/**
 * Receives the errors the reader reports instead of acting, for example when an edit is refused.
 */
public interface IPDFErrorMessageCallback {

    enum ErrorId {
        CANNOT_EDIT_ANNOTATION,
        CANNOT_EDIT_FORM,
        INVALID_LINK,
        NOT_IN_PDFEIT_MODE,
        NO_BROWSE_APP,
        NO_EMAIL_APP,
        NO_TEXT_ON_PAGE
    }

    void onError(ErrorId errorId);
}
