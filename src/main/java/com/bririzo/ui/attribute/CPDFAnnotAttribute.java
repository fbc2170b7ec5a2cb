/*
 * Holds one attribute object per annotation kind, form-field kind and editor text, and fans
 * storage calls out to them. Every object except the stamp one is built with the same module name,
 * so all their values land in one store. Callers must pass a data fetcher through
 * setAttributeDataFetcher before calling onload or onstore, because each object reads and writes
 * through that fetcher. The getters hand out the live objects, so changes made through them are
 * exactly what the next onstore writes. The stamp object is built with no module name and takes no
 * part in fetcher wiring, loading or storing.
 */
package com.bririzo.ui.attribute;

import android.content.Context;

import com.bririzo.ui.attribute.form.CPDFCheckboxAttr;
import com.bririzo.ui.attribute.form.CPDFComboboxAttr;
import com.bririzo.ui.attribute.form.CPDFListboxAttr;
import com.bririzo.ui.attribute.form.CPDFPushButtonAttr;
import com.bririzo.ui.attribute.form.CPDFRadiobuttonAttr;
import com.bririzo.ui.attribute.form.CPDFSignatureWidgetAttr;
import com.bririzo.ui.attribute.form.CPDFTextfieldAttr;

public class CPDFAnnotAttribute implements IAttributeCallback {
    /**
     * Group name for all stored values; CPDFAttributeDataFether uses it as the SharedPreferences
     * file name, and each kind keeps its values apart with its own key prefix, such as "circle_".
     */
    private String moduleName = "TAnnnotation";

    private Context context;
    private CPDFHighlightAttr highlightAttr;
    private CPDFStrikeoutAttr strikeoutAttr;
    private CPDFUnderlineAttr underlineAttr;
    private CPDFSquigglyAttr squigglyAttr;
    private CPDFInkAttr inkAttr;
    private CPDFSquareAttr squareAttr;
    private CPDFCircleAttr circleAttr;
    private CPDFLineAttr lineAttr;
    private CPDFFreetextAttr freetextAttr;
    private CPDFStampAttr stampAttr;
    private CPDFRedactionAttr redactionAttr;

    private CPDFCheckboxAttr checkboxAttr;
    private CPDFRadiobuttonAttr radiobuttonAttr;
    private CPDFTextfieldAttr textfieldAttr;
    private CPDFSignatureWidgetAttr signatureWidgetAttr;
    private CPDFListboxAttr listboxAttr;
    private CPDFComboboxAttr comboboxAttr;
    private CPDFTextAttr textAttr;
    private CPDFPushButtonAttr pushButtonAttr;

    private CPDFEditorTextAttr editorTextAttr;

    /**
     * Only field defaults apply after construction; nothing is read from storage until onload
     * runs.
     */
    public CPDFAnnotAttribute(Context context) {
        this.context = context;
        // Passes a literal equal to moduleName instead of the field, so a change to moduleName
        // must also be made here or highlight values end up in a different store.
        highlightAttr = new CPDFHighlightAttr("TAnnnotation");
        strikeoutAttr = new CPDFStrikeoutAttr(moduleName);
        underlineAttr = new CPDFUnderlineAttr(moduleName);
        squigglyAttr = new CPDFSquigglyAttr(moduleName);
        inkAttr = new CPDFInkAttr(moduleName);
        squareAttr = new CPDFSquareAttr(moduleName);
        circleAttr = new CPDFCircleAttr(moduleName);
        lineAttr = new CPDFLineAttr(moduleName);
        freetextAttr = new CPDFFreetextAttr(moduleName);
        stampAttr = new CPDFStampAttr();
        redactionAttr = new CPDFRedactionAttr(moduleName);
        checkboxAttr = new CPDFCheckboxAttr(moduleName);
        radiobuttonAttr = new CPDFRadiobuttonAttr(moduleName);
        textfieldAttr = new CPDFTextfieldAttr(moduleName);
        signatureWidgetAttr = new CPDFSignatureWidgetAttr(moduleName);
        listboxAttr = new CPDFListboxAttr(moduleName);
        comboboxAttr = new CPDFComboboxAttr(moduleName);
        textAttr = new CPDFTextAttr(moduleName);
        pushButtonAttr = new CPDFPushButtonAttr(moduleName);
        editorTextAttr = new CPDFEditorTextAttr(moduleName);
    }

    /**
     * The null check runs before any object is touched, so either every wired object gets the same
     * fetcher instance or none does; the stamp object is not wired here.
     */
    public void setAttributeDataFetcher(IAttributeDataFether attributeDataFetcher) {
        if (attributeDataFetcher == null) {
            throw new IllegalArgumentException("attributeDataFether is null!");
        }
        highlightAttr.setAttributeDataFetcher(attributeDataFetcher);
        strikeoutAttr.setAttributeDataFetcher(attributeDataFetcher);
        underlineAttr.setAttributeDataFetcher(attributeDataFetcher);
        squigglyAttr.setAttributeDataFetcher(attributeDataFetcher);
        inkAttr.setAttributeDataFetcher(attributeDataFetcher);
        squareAttr.setAttributeDataFetcher(attributeDataFetcher);
        circleAttr.setAttributeDataFetcher(attributeDataFetcher);
        lineAttr.setAttributeDataFetcher(attributeDataFetcher);
        freetextAttr.setAttributeDataFetcher(attributeDataFetcher);
        redactionAttr.setAttributeDataFetcher(attributeDataFetcher);
        checkboxAttr.setAttributeDataFetcher(attributeDataFetcher);
        radiobuttonAttr.setAttributeDataFetcher(attributeDataFetcher);
        textfieldAttr.setAttributeDataFetcher(attributeDataFetcher);
        signatureWidgetAttr.setAttributeDataFetcher(attributeDataFetcher);
        listboxAttr.setAttributeDataFetcher(attributeDataFetcher);
        comboboxAttr.setAttributeDataFetcher(attributeDataFetcher);
        textAttr.setAttributeDataFetcher(attributeDataFetcher);
        pushButtonAttr.setAttributeDataFetcher(attributeDataFetcher);
        editorTextAttr.setAttributeDataFetcher(attributeDataFetcher);
    }

    /**
     * Returns the shared instance, not a copy.
     */
    public CPDFHighlightAttr getHighlightAttr() {
        return highlightAttr;
    }

    public CPDFStrikeoutAttr getStrikeoutAttr() {
        return strikeoutAttr;
    }

    public CPDFUnderlineAttr getUnderlineAttr() {
        return underlineAttr;
    }

    public CPDFSquigglyAttr getSquigglyAttr() {
        return squigglyAttr;
    }

    public CPDFInkAttr getInkAttr() {
        return inkAttr;
    }

    public CPDFSquareAttr getSquareAttr() {
        return squareAttr;
    }

    public CPDFCircleAttr getCircleAttr() {
        return circleAttr;
    }

    public CPDFLineAttr getLineAttr() {
        return lineAttr;
    }

    public CPDFFreetextAttr getFreetextAttr() {
        return freetextAttr;
    }

    public CPDFStampAttr getStampAttr() {
        return stampAttr;
    }

    public CPDFRedactionAttr getRedactionAttr() {
        return redactionAttr;
    }

    public CPDFCheckboxAttr getCheckboxAttr() {
        return checkboxAttr;
    }

    public CPDFRadiobuttonAttr getRadiobuttonAttr() {
        return radiobuttonAttr;
    }

    public CPDFTextfieldAttr getTextfieldAttr() {
        return textfieldAttr;
    }

    public CPDFSignatureWidgetAttr getSignatureWidgetAttr() {
        return signatureWidgetAttr;
    }

    public CPDFListboxAttr getListboxAttr() {
        return listboxAttr;
    }

    public CPDFComboboxAttr getComboboxAttr() {
        return comboboxAttr;
    }

    public CPDFTextAttr getTextAttr() {
        return textAttr;
    }

    public CPDFPushButtonAttr getPushButtonAttr() {
        return pushButtonAttr;
    }

    public CPDFEditorTextAttr getEditorTextAttr() {
        return editorTextAttr;
    }

    @Override
    public void onload() {
        highlightAttr.onload();
        strikeoutAttr.onload();
        underlineAttr.onload();
        squigglyAttr.onload();
        inkAttr.onload();
        squareAttr.onload();
        circleAttr.onload();
        lineAttr.onload();
        freetextAttr.onload();
        redactionAttr.onload();
        checkboxAttr.onload();
        radiobuttonAttr.onload();
        textfieldAttr.onload();
        signatureWidgetAttr.onload();
        listboxAttr.onload();
        comboboxAttr.onload();
        textAttr.onload();
        pushButtonAttr.onload();
        editorTextAttr.onload();
    }

    @Override
    public void onstore() {
        highlightAttr.onstore();
        strikeoutAttr.onstore();
        underlineAttr.onstore();
        squigglyAttr.onstore();
        inkAttr.onstore();
        squareAttr.onstore();
        circleAttr.onstore();
        lineAttr.onstore();
        freetextAttr.onstore();
        redactionAttr.onstore();
        checkboxAttr.onstore();
        radiobuttonAttr.onstore();
        textfieldAttr.onstore();
        signatureWidgetAttr.onstore();
        listboxAttr.onstore();
        comboboxAttr.onstore();
        textAttr.onstore();
        pushButtonAttr.onstore();
        editorTextAttr.onstore();
    }
}
