// Stand-in for the absent PDF core engine: annotations are plain Java objects held by CPDFPage, not the real engine.
package com.bririzo.core.annotation.form;

/** One option of a combo box or list box. */
public class CPDFWidgetItem {

    public String text;

    CPDFWidgetItem(String text) {
        this.text = text;
    }
}
