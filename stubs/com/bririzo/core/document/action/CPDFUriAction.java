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

    @Override
    public boolean isValid() {
        return uri != null;
    }
}
