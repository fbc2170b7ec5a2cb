// Stand-in for the absent PDF core engine: annotations are plain Java objects held by CPDFPage, not the real engine.
package com.bririzo.core.annotation.form;

/** A signature field; signed when the file holds a signature for it. */
public class CPDFSignatureWidget extends CPDFWidget {

    boolean signed;

    @Override
    public WidgetType getWidgetType() {
        return WidgetType.Widget_SignatureFields;
    }

    public boolean isSigned() {
        return signed;
    }
}
