package com.bririzo.ui.attribute;

/**
 * This class represents the attributes of note (text) annotation.
 */
public class CPDFTextAttr extends CPDFColorAttr {

    CPDFTextAttr(String moduleName) {
        super(moduleName, "text", 0xFFFFFF00, 255);
    }
}
