package com.bririzo.ui.attribute;

import com.bririzo.core.annotation.CPDFStampAnnotation;

/**
 * The stamp that the next stamp annotation is made from. Each setter also selects its stamp type.
 * It is not persisted; until a stamp is set the type is UNKNOWN_STAMP and nothing is placed.
 */
public class CPDFStampAttr {
    private CPDFStampAnnotation.StampType stampType = CPDFStampAnnotation.StampType.UNKNOWN_STAMP;
    private CPDFStampAnnotation.StandardStamp standardStamp;
    private CPDFStampAnnotation.TextStamp textStamp;
    private String imagePath;
    private CPDFStampAnnotation.DigitalStamp digitalStamp;
    private boolean isSignature;

    public CPDFStampAttr() {
    }

    public CPDFStampAnnotation.StampType getStampType() {
        return stampType;
    }

    public CPDFStampAnnotation.StandardStamp getStandardStamp() {
        return standardStamp;
    }

    public void setStandardStamp(CPDFStampAnnotation.StandardStamp standardStamp) {
        this.standardStamp = standardStamp;
        stampType = CPDFStampAnnotation.StampType.STANDARD_STAMP;
    }

    public CPDFStampAnnotation.TextStamp getTextStamp() {
        return textStamp;
    }

    public void setTextStamp(CPDFStampAnnotation.TextStamp textStamp) {
        this.textStamp = textStamp;
        stampType = CPDFStampAnnotation.StampType.TEXT_STAMP;
    }

    public String getImagePath() {
        return imagePath;
    }

    /**
     * @param imagePath Path of a readable image file; a ".png" file is drawn from its bitmap.
     */
    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
        stampType = CPDFStampAnnotation.StampType.IMAGE_STAMP;
    }

    public CPDFStampAnnotation.DigitalStamp getDigitalStamp() {
        return digitalStamp;
    }

    public void setDigitalStamp(CPDFStampAnnotation.DigitalStamp digitalStamp) {
        this.digitalStamp = digitalStamp;
        stampType = CPDFStampAnnotation.StampType.DIGITAL_STAMP;
    }

    /**
     * @return true when the stamp is placed as a signature.
     */
    public boolean isSignature() {
        return isSignature;
    }

    public void setSignature(boolean signature) {
        isSignature = signature;
    }
}
