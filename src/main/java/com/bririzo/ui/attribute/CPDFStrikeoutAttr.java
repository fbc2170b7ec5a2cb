package com.bririzo.ui.attribute;

/**
 * This class represents the attributes of Strikeout annotation.
 */
public class CPDFStrikeoutAttr extends CPDFColorAttr {

    CPDFStrikeoutAttr(String moduleName) {
        super(moduleName, "strikeout", 0xFFDD2C00, 255);
    }
}
