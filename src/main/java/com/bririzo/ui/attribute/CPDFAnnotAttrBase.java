package com.bririzo.ui.attribute;

/**
 * Base of the attribute classes. Subclasses read and write their values through
 * attributeDataFetcher, under moduleName, in onload and onstore.
 */
public abstract class CPDFAnnotAttrBase {
    protected String moduleName;

    protected IAttributeDataFether attributeDataFetcher;

    public CPDFAnnotAttrBase(String moduleName) {
        this.moduleName = moduleName;
    }

    public void setAttributeDataFetcher(IAttributeDataFether attributeDataFetcher) {
        this.attributeDataFetcher = attributeDataFetcher;
    }
}
