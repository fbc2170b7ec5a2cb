/*
 * Declares an empty subclass that inherits all its behaviour from CPDFAnnotDefaultImpl.
 */
package com.bririzo.ui.proxy;

public class CPDF3DAnnotImpl extends CPDFAnnotDefaultImpl {
}
