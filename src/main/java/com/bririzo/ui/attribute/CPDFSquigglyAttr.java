package com.bririzo.ui.attribute;

/**
 * This class represents the attributes of Squiggly annotation.
 */
public class CPDFSquigglyAttr extends CPDFColorAttr {

    CPDFSquigglyAttr(String moduleName) {
        super(moduleName, "squiggly", 0xFF00C853, 255);
    }
}
