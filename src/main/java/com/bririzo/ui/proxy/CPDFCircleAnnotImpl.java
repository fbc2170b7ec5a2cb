package com.bririzo.ui.proxy;

/**
 * Circle annotations are drawn, moved and resized as CPDFAnnotDefaultImpl does.
 */
public class CPDFCircleAnnotImpl extends CPDFAnnotDefaultImpl {
}
