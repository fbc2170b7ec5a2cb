package com.bririzo.ui.attribute;

/**
 * This class represents the attributes of Highlight annotation.
 */
public class CPDFHighlightAttr extends CPDFColorAttr {

    CPDFHighlightAttr(String moduleName) {
        super(moduleName, "highlight", 0xFFFFFF00, 128);
    }
}
