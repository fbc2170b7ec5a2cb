package com.bririzo.ui.attribute;

/**
 * This class represents the attributes of Underline annotation.
 */
public class CPDFUnderlineAttr extends CPDFColorAttr {

    CPDFUnderlineAttr(String moduleName) {
        super(moduleName, "underline", 0xFF00B0FF, 255);
    }
}
