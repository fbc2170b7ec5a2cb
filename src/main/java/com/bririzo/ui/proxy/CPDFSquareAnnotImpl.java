package com.bririzo.ui.proxy;

/**
 * Square annotations are drawn, moved and resized as CPDFAnnotDefaultImpl does.
 */
public class CPDFSquareAnnotImpl extends CPDFAnnotDefaultImpl {
}
