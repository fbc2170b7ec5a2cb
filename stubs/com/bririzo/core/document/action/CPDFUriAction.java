package com.bririzo.core.document.action;

/**
 * Stand-in for the absent PDF core engine: an action that opens a URI.
 */
public class CPDFUriAction extends CPDFAction {
    private final String uri;

    public CPDFUriAction(String uri) {
        super(ActionType.URI);
        this.uri = uri;
    }

    public String getUri() {
        return uri;
    }

    /** The action itself; a missing URI is the library's INVALID_LINK case. */
    @Override
    public boolean isValid() {
        return true;
    }
}
