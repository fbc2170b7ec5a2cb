// Stand-in for the absent PDF core engine: annotations are plain Java objects held by CPDFPage, not the real engine.
package com.bririzo.core.annotation.form;

/** A widget of a field kind the stand-in does not tell apart. */
public class CPDFUnkownWidget extends CPDFWidget {
}
