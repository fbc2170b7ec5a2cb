/*
 * Creates a stamp annotation where a finger lifts on the bound page, using the stamp kind chosen
 * in the reader's stamp attribute: standard, text, image or digital. onInit stores the reader
 * view, page view and reader attribute, and setPDFPage binds the page; onTouchEvent returns false
 * until the reader view, page view and page are all set. Each touch event first recomputes the
 * default stamp size from the current view sizes, and only ACTION_UP creates an annotation. The
 * box is built in unscaled view units, converted into page space with convertRectToPage, and given
 * a fresh appearance before the annotation is added to the page view.
 */
package com.bririzo.ui.proxy.attach;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.view.MotionEvent;

import com.bririzo.core.annotation.CPDFAnnotation;
import com.bririzo.core.annotation.CPDFStampAnnotation;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.ui.attribute.CPDFReaderAttribute;
import com.bririzo.ui.attribute.CPDFStampAttr;
import com.bririzo.ui.reader.CPDFPageView;
import com.bririzo.ui.reader.CPDFReaderView;

import java.io.File;

public class CPDFStampAnnotAttachHelper implements IAnnotAttachHelper {

    protected CPDFReaderView readerView;
    protected CPDFPageView pageView;
    protected CPDFPage tpdfPage;
    protected CPDFReaderAttribute readerAttribute;
    /**
     * Stamp side length in unscaled view units; 100 holds only until an event arrives while all
     * four views have positive sizes.
     */
    private float itemSize = 100f;

    @Override
    public void onInit(CPDFReaderView readerView, CPDFPageView pageView) {
        this.readerView = readerView;
        this.pageView = pageView;
        readerAttribute = readerView.getReaderAttribute();
    }

    @Override
    public void setPDFPage(CPDFPage pdfPage) {
        this.tpdfPage = pdfPage;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (null == readerView || null == pageView || null == tpdfPage) {
            return false;
        }

        // Default stamp size: a quarter of the smaller visible side, in unscaled page units.
        if (readerView.getWidth() > 0
                && readerView.getHeight() > 0
                && pageView.getWidth() > 0
                && pageView.getHeight() > 0
        ) {
            // Example: reader 1080x1920, page view 1000x1400 at scale 2; the page is taller than
            // wide, so the size is min(1080, 1000) / 4 / 2 = 125.
            if (pageView.getWidth() < pageView.getHeight()) {
                itemSize = Math.min(readerView.getWidth(), pageView.getWidth()) / 4 / (pageView.getScaleValue());
            } else {
                itemSize = Math.min(readerView.getHeight(), pageView.getHeight()) / 4 / (pageView.getScaleValue());
            }
        }

        // Down and move events only refresh itemSize and fall through to return false at the end.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // The cast relies on a STAMP request yielding a CPDFStampAnnotation; a null or invalid
            // result aborts before anything is configured.
            CPDFStampAnnotation annot = (CPDFStampAnnotation) tpdfPage.addAnnot(CPDFAnnotation.Type.STAMP);
            if (null == annot || !annot.isValid()) {
                return false;
            }
            // Attribute-change listening stays off while the annotation is configured and is
            // turned back on only after it has been added to the page view.
            annot.disableListenAttrChanged(false);
            CPDFStampAttr stampAttr = readerAttribute.getAnnotAttribute().getStampAttr();
            // Dividing by the view scale puts the touch point in the same unscaled units as
            // itemSize; a touch at (400, 600) at scale 2 becomes (200, 300).
            float x = event.getX() / (pageView.getScaleValue());
            float y = event.getY() / (pageView.getScaleValue());
            // The page rotation chooses which corner of the new box sits on the touch point and
            // which side keeps the fixed size.
            int rotation = tpdfPage.getRotation();
            switch (stampAttr.getStampType()){
                case STANDARD_STAMP:{
                    // The unzoomed page size is the reference for both conversions, and an empty
                    // size aborts.
                    RectF pageSize = readerView.getPageNoZoomSize(pageView.getPageNum());
                    if (pageSize.isEmpty()){
                        return false;
                    }
                    // The rect is read only after the stamp kind is set, and below only its
                    // height-to-width ratio is kept, so the stamp's own proportions survive
                    // resizing.
                    annot.setStandardStamp(stampAttr.getStandardStamp());
                    RectF annotRect = annot.getRect();
                    annotRect.set(tpdfPage.convertRectFromPage(readerView.isCropMode(), pageSize.width(), pageSize.height(), annotRect));

                    float width = itemSize;
                    CPDFStampAnnotation.StandardStamp standardStamp = stampAttr.getStandardStamp();
                    // These five kinds are drawn at a quarter of the normal width; with itemSize
                    // 125 they get 31.25.
                    if (standardStamp == CPDFStampAnnotation.StandardStamp.ACCEPTED
                            || standardStamp == CPDFStampAnnotation.StandardStamp.REJECTED
                            || standardStamp == CPDFStampAnnotation.StandardStamp.PRIVATEACCEPTED
                            || standardStamp == CPDFStampAnnotation.StandardStamp.PRIVATEREJECTED
                            || standardStamp == CPDFStampAnnotation.StandardStamp.PRIVATERADIOMARK){
                        width = itemSize / 4;
                    }
                    // In this branch every rotation puts the top-left corner on the touch point.
                    // For 90 and 270 the height is fixed and the width follows the width-to-height
                    // ratio. A rotation other than 0, 90, 180 or 270 leaves the natural rect
                    // unchanged.
                    if (annot.isAllowCorrectAnnotationAp()){
                        switch (rotation) {
                            case 0:
                                // Example: width 125 and a natural height-to-width ratio of 0.4 at
                                // (200, 300) give (200, 300, 325, 350).
                                annotRect.set(x, y, x + width, y + width * Math.abs(annotRect.height() / annotRect.width()));
                                break;
                            case 90:
                                annotRect.set(x, y, x + width * Math.abs(annotRect.width() / annotRect.height()), y + width);
                                break;
                            case 180:
                                annotRect.set(x, y, x + width, y + width * Math.abs(annotRect.height() / annotRect.width()));
                                break;
                            case 270:
                                annotRect.set(x, y, x + width * Math.abs(annotRect.width() / annotRect.height()), y + width);
                                break;
                        }
                    }else {
                        // Here the box grows away from the touch point according to rotation: at
                        // 90 the touch is the top-right corner, at 180 the bottom-right corner,
                        // and at 270 the bottom-left corner.
                        switch (rotation) {
                            case 0:
                                annotRect.set(x, y, x + width, y + width * Math.abs(annotRect.height() / annotRect.width()));
                                break;
                            case 90:
                                annotRect.set(x - width * Math.abs(annotRect.width() / annotRect.height()), y, x, y + width);
                                break;
                            case 180:
                                annotRect.set(x - width, y - width * Math.abs(annotRect.height() / annotRect.width()), x, y);
                                break;
                            case 270:
                                annotRect.set(x, y - width, x + width * Math.abs(annotRect.width() / annotRect.height()), y);
                                break;
                        }
                    }
                    // The view-space box goes back to page space so that rect and source rect are
                    // stored in page units.
                    annotRect.set(tpdfPage.convertRectToPage(readerView.isCropMode(), pageSize.width(), pageSize.height(), annotRect));
                    annot.setRotation(rotation);
                    annot.setRect(annotRect);
                    annot.setSourceRect(annotRect);
                    // The appearance is regenerated so it matches the new rect and rotation.
                    annot.updateAp();
                } break;
                // Follows the same steps as the standard stamp, but always uses the full itemSize,
                // with no quarter-width kinds.
                case TEXT_STAMP:{
                    RectF pageSize = readerView.getPageNoZoomSize(pageView.getPageNum());
                    if (pageSize.isEmpty()){
                        return false;
                    }
                    annot.setTextStamp(stampAttr.getTextStamp());
                    RectF annotRect = annot.getRect();
                    annotRect.set(tpdfPage.convertRectFromPage(readerView.isCropMode(), pageSize.width(), pageSize.height(), annotRect));

                    if (annot.isAllowCorrectAnnotationAp()){
                        switch (rotation) {
                            case 0:
                                annotRect.set(x, y, x + itemSize, y + itemSize * Math.abs(annotRect.height() / annotRect.width()));
                                break;
                            case 90:
                                annotRect.set(x, y, x + itemSize * Math.abs(annotRect.width() / annotRect.height()), y + itemSize);
                                break;
                            case 180:
                                annotRect.set(x, y, x + itemSize, y + itemSize * Math.abs(annotRect.height() / annotRect.width()));
                                break;
                            case 270:
                                annotRect.set(x, y, x + itemSize * Math.abs(annotRect.width() / annotRect.height()), y + itemSize);
                                break;
                        }
                    }else {
                        switch (rotation) {
                            case 0:
                                annotRect.set(x, y, x + itemSize, y + itemSize * Math.abs(annotRect.height() / annotRect.width()));
                                break;
                            case 90:
                                annotRect.set(x - itemSize * Math.abs(annotRect.width() / annotRect.height()), y, x, y + itemSize);
                                break;
                            case 180:
                                annotRect.set(x - itemSize, y - itemSize * Math.abs(annotRect.height() / annotRect.width()), x, y);
                                break;
                            case 270:
                                annotRect.set(x, y - itemSize, x + itemSize * Math.abs(annotRect.width() / annotRect.height()), y);
                                break;
                        }
                    }
                    annotRect.set(tpdfPage.convertRectToPage(readerView.isCropMode(), pageSize.width(), pageSize.height(), annotRect));
                    annot.setRotation(rotation);
                    annot.setRect(annotRect);
                    annot.setSourceRect(annotRect);
                    annot.updateAp();
                } break;
                case IMAGE_STAMP:{
                    String imagePath = stampAttr.getImagePath();
                    File file = new File(imagePath);
                    // A missing or unreadable file aborts and takes the new annotation off the page.
                    if (!file.exists() || !file.canRead()){
                        tpdfPage.deleteAnnotation(annot);
                        return false;
                    }
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // A bounds-only decode fills outWidth and outHeight without loading any
                    // pixels.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(imagePath, options);

                    // Only the three pure-rotation EXIF values change degree; every other
                    // orientation, and any failure to read EXIF, leaves 0.
                    int degree = 0;
                    try {
                        ExifInterface exifInterface = new ExifInterface(imagePath);
                        int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                        switch (orientation) {
                            case ExifInterface.ORIENTATION_ROTATE_90:
                                degree = 90;
                                break;
                            case ExifInterface.ORIENTATION_ROTATE_180:
                                degree = 180;
                                break;
                            case ExifInterface.ORIENTATION_ROTATE_270:
                                degree = 270;
                                break;
                            default:
                                break;
                        }
                    } catch (Exception e) {
                        // Unreadable EXIF data: treat the image as not rotated.
                    }

                    RectF stampRect;
                    // Example: a 400x200 image with itemSize 125 at degree 0 gets a height of 125
                    // * 200 / 400 = 62.5; at degree 90 it gets 125 * 400 / 200 = 250.
                    if (degree == 0 || degree == 180){
                        // Upright image: keep its aspect ratio.
                        stampRect = new RectF(x, y, x + itemSize, y + itemSize * options.outHeight / options.outWidth);
                    }else {
                        // Image turned by 90 or 270 degrees: width and height swap.
                        stampRect = new RectF(x, y, x + itemSize, y + itemSize * options.outWidth / options.outHeight);
                    }

                    // This box is built directly in view units from the touch point, so no
                    // convertRectFromPage step comes before the conversion to page space.
                    RectF pageSize = readerView.getPageNoZoomSize(pageView.getPageNum());
                    if (pageSize.isEmpty()){
                        return false;
                    }
                    stampRect.set(tpdfPage.convertRectToPage(readerView.isCropMode(), pageSize.width(), pageSize.height(), stampRect));
                    annot.setRotation(rotation);
                    annot.setRect(stampRect);
                    annot.setSourceRect(stampRect);

                    // The suffix test is case-sensitive, so ".PNG" takes the else branch. PNG
                    // files are fully decoded, turned by the EXIF degree and handed over as a
                    // bitmap, and the source path is recorded only when that call succeeds.
                    if (imagePath.endsWith(".png")){
                        BitmapFactory.Options bfoOptions = new BitmapFactory.Options();
                        bfoOptions.inMutable = true;
                        Bitmap bitmap = BitmapFactory.decodeFile(imagePath, bfoOptions);
                        boolean result;
                        if (degree == 0) {
                            result = annot.updateApWithBitmap(bitmap);
                        }else {
                            int bitmapWidth = bitmap.getWidth();
                            int bitmapHeight = bitmap.getHeight();
                            Bitmap rotateBitmap;
                            Matrix m = new Matrix();
                            m.setRotate(degree);
                            // Rotating through the matrix yields a new bitmap whose width and
                            // height swap for 90 and 270.
                            rotateBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmapWidth, bitmapHeight, m, false);
                            result = annot.updateApWithBitmap(rotateBitmap);
                        }
                        if (result){
                            annot.setStampImageSourcePath(imagePath);
                        }
                    }else {
                        // Any other file is passed by path, and updateAp then builds the
                        // appearance from it.
                        annot.setImageStamp(imagePath);
                        annot.updateAp();
                    }
                } break;
                case DIGITAL_STAMP:{
                    CPDFStampAnnotation.DigitalStamp digitalStamp = stampAttr.getDigitalStamp();
                    // With no digital stamp selected, the new annotation is removed from the page
                    // before aborting.
                    if (null == digitalStamp){
                        tpdfPage.deleteAnnotation(annot);
                        return false;
                    }
                    RectF pageSize = readerView.getPageNoZoomSize(pageView.getPageNum());
                    if (pageSize.isEmpty()){
                        return false;
                    }
                    // A square itemSize box goes through convertRectFromPage, and below only the
                    // ratio of the result is used, just as with the natural rect in the other
                    // branches.
                    RectF annotRect = new RectF(x, y, x + itemSize, y + itemSize);
                    annotRect.set(tpdfPage.convertRectFromPage(readerView.isCropMode(), pageSize.width(), pageSize.height(), annotRect));

                    if (annot.isAllowCorrectAnnotationAp()){
                        switch (rotation) {
                            case 0:
                                annotRect.set(x, y, x + itemSize, y + itemSize * Math.abs(annotRect.height() / annotRect.width()));
                                break;
                            case 90:
                                annotRect.set(x, y, x + itemSize * Math.abs(annotRect.width() / annotRect.height()), y + itemSize);
                                break;
                            case 180:
                                annotRect.set(x, y, x + itemSize, y + itemSize * Math.abs(annotRect.height() / annotRect.width()));
                                break;
                            case 270:
                                annotRect.set(x, y, x + itemSize * Math.abs(annotRect.width() / annotRect.height()), y + itemSize);
                                break;
                        }
                    }else {
                        switch (rotation) {
                            case 0:
                                annotRect.set(x, y, x + itemSize, y + itemSize * Math.abs(annotRect.height() / annotRect.width()));
                                break;
                            case 90:
                                annotRect.set(x - itemSize * Math.abs(annotRect.width() / annotRect.height()), y, x, y + itemSize);
                                break;
                            case 180:
                                annotRect.set(x - itemSize, y - itemSize * Math.abs(annotRect.height() / annotRect.width()), x, y);
                                break;
                            case 270:
                                annotRect.set(x, y - itemSize, x + itemSize * Math.abs(annotRect.width() / annotRect.height()), y);
                                break;
                        }
                    }
                    annotRect.set(tpdfPage.convertRectToPage(readerView.isCropMode(), pageSize.width(), pageSize.height(), annotRect));
                    annot.setDigitalStamp(digitalStamp);
                    annot.setRect(annotRect);
                    annot.updateAp();
                } break;
                // Any other stamp type takes the new annotation off the page and reports that
                // nothing was handled.
                default:
                    tpdfPage.deleteAnnotation(annot);
                    return false;
            }
            // The signature flag is copied from the attribute on every successful path.
            if (stampAttr.isSignature()) {
                annot.setStampSignature(true);
            } else {
                annot.setStampSignature(false);
            }
            pageView.addAnnotation(annot, true);
            annot.enableListenAttrChanged();
            // True only when an annotation was created, configured and added.
            return true;
        }
        return false;
    }

    /**
     * This helper draws no preview while the touch is in progress.
     */
    @Override
    public void onDraw(Canvas canvas) {

    }


}
