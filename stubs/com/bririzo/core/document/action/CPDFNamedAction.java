package com.bririzo.core.document.action;

/**
 * Stand-in for the absent PDF core engine: a named action (NextPage, PrevPage, FirstPage,
 * LastPage...).
 */
public class CPDFNamedAction extends CPDFAction {
    private final String namedAction;

    public CPDFNamedAction(String namedAction) {
        super(ActionType.NAMED);
        this.namedAction = namedAction;
    }

    public String getNamedAction() {
        return namedAction;
    }

    @Override
    public boolean isValid() {
        return namedAction != null;
    }
}
