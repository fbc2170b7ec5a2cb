// Stand-in for the absent PDF core engine: annotations are plain Java objects held by CPDFPage, not the real engine.
package com.bririzo.core.annotation.form;

import com.bririzo.core.document.action.CPDFAction;

import java.awt.Graphics2D;
import java.util.Objects;

/** A push button: a caption and the action run when it is pressed. */
public class CPDFPushbuttonWidget extends CPDFWidget {

    CPDFAction action;
    String title;

    @Override
    public WidgetType getWidgetType() {
        return WidgetType.Widget_PushButton;
    }

    public CPDFAction getButtonAction() {
        return action;
    }

    public boolean setButtonTitle(String title) {
        if (willSet(!Objects.equals(title, this.title))) {
            this.title = title;
        }
        return isValid();
    }

    @Override
    protected void drawValue(Graphics2D g, float scale, float x, float y, float w, float h) {
        drawFieldText(g, title, scale, 1, x, y, w, h, true);
    }
}
