package com.bririzo.core.document.action;

/**
 * Stand-in for the absent PDF core engine: an action of a link or a push button.
 */
public abstract class CPDFAction {

    public enum ActionType {
        GOTO,
        URI,
        NAMED
    }

    private final ActionType actionType;

    protected CPDFAction(ActionType actionType) {
        this.actionType = actionType;
    }

    public ActionType getActionType() {
        return actionType;
    }

    public abstract boolean isValid();
}
