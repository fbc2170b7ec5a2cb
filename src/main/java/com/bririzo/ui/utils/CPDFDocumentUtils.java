/*
 * Builds a PDF file from a list of images, one page per image. The path-based overloads turn the
 * output path into an empty file and each image path into a file Uri through getFromPath, then
 * hand off to the Uri-based overloads. Those open the output through a ContentResolver, convert
 * each image to JPG with PicUtils.ImgToJPG, insert it as page i at the given width and height, and
 * save the document into the output descriptor. In fit mode each image is measured first with
 * CPDFBitmapUtils.getBitmapRect, and each page is centered or scaled to fit depending on that
 * size. Path setup problems return false, while the Uri overloads only ever return true; any
 * failure there is rethrown unchecked through sneakyThrow.
 */
package com.bririzo.ui.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Point;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.documentfile.provider.DocumentFile;

import com.bririzo.core.document.CPDFDocument;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.core.utils.PicUtils;

import java.io.File;
import java.io.IOException;

/**
 * Document Tool Class
 *
 * 文档工具类
 */
public class CPDFDocumentUtils {

    /**
     * Turns a path into a file Uri. With isCreapath true it makes sure an empty file exists: it
     * creates missing parent directories, and it deletes and recreates any existing file. It
     * returns null only if createNewFile throws. With isCreapath false the file must already
     * exist, or null is returned, and it is left untouched.
     */
    private static Uri getFromPath(String path,boolean isCreapath){
        File httpPath = new File(path);
        if (!httpPath.exists()) {
            if(isCreapath){
                if(!httpPath.getParentFile().exists()){
                    httpPath.getParentFile().mkdirs();
                }
                try {
                    httpPath.createNewFile();
                } catch (IOException e) {
                    return null;
                }
            }else{
                return null;
            }
        }else {
            if(isCreapath){
                // Deleting before createNewFile empties any earlier output, so the new document is
                // written into an empty file rather than onto old bytes.
                httpPath.delete();
                httpPath = new File(path);
                try {
                    httpPath.createNewFile();
                } catch (IOException e) {
                    return null;
                }
            }
        }
        // A file Uri from DocumentFile.fromFile can be opened later by
        // ContentResolver.openFileDescriptor in the Uri-based overloads.
        return DocumentFile.fromFile(httpPath).getUri();
    }

    /**
     * Uses the page size's w and h and falls through the width/height overload, so the image mode
     * defaults to aspect fit.
     */
    public static boolean createDocumentByImages(@NonNull Context context,
                                                 @NonNull String path,
                                                 @NonNull String[] imagePaths,
                                                 @NonNull CPDFPage.PageSize pageSize) {
        return createDocumentByImages(context,path,imagePaths,pageSize.w,pageSize.h);
    }

    public static boolean createDocumentByImages(@NonNull Context context,
                                                 @NonNull String path,
                                                 @NonNull String[] imagePaths,
                                                 @NonNull CPDFPage.PageSize pageSize,
                                                 @NonNull CPDFDocument.PDFDocumentImageMode imageMode ) {
        // Passing false for the fit flag makes the given imageMode apply to every page alike.
        return createDocumentByImages(context,path,imagePaths,pageSize.w,pageSize.h,imageMode,false);
    }

    public static boolean createDocumentByImages(@NonNull Context context,
                                                 @NonNull String path,
                                                 @NonNull String[] imagePaths) {
        // With no size given, every page takes the A4 dimensions from CPDFPage.PageSize.
        return createDocumentByImages(context,path,imagePaths,CPDFPage.PageSize.A4.w,CPDFPage.PageSize.A4.h);
    }

    public static boolean createDocumentByImages(@NonNull Context context,
                                                 @NonNull String path,
                                                 @NonNull String[] imagePaths,
                                                 int width, int height) {
        return createDocumentByImages(context,path,imagePaths,width,height,CPDFDocument.PDFDocumentImageMode.PDFDocumentImageModeScaleAspectFit,false);
    }

    /**
     * Creates a pdf document from images; images that fit on the page are centered,
     * larger ones are scaled to fit the page.
     */
    public static boolean createDocumentByFitImages(@NonNull Context context,
                                                 @NonNull String path,
                                                 @NonNull String[] imagePaths,
                                                 @NonNull CPDFPage.PageSize standard) {
        // A null imageMode is passed on purpose here: with the fit flag true, the mode argument is
        // never read, and each page's mode is chosen per image.
        return createDocumentByImages(context,path,imagePaths,standard.w,standard.h,null,true);
    }



    /**
     * The output file is recreated before the image paths are checked. If an image path is
     * missing, the method returns false and leaves the freshly emptied output file behind.
     */
    public static boolean createDocumentByImages(@NonNull Context context,
                                                 @NonNull String path,
                                                 @NonNull String[] imagePaths,
                                                 @NonNull int width, int height,
                                                 CPDFDocument.PDFDocumentImageMode imageMode, boolean isCreateFitDoc) {
        Uri pUri = getFromPath(path,true);
        if(pUri == null){
            return false;
        }
        // Every image path must name an existing file. The first one that does not ends the call
        // with false, and no image is converted.
        Uri[] iUri = new Uri[imagePaths.length];
        for (int i = 0; i < iUri.length; i++) {
            Uri tmpUri = getFromPath(imagePaths[i],false);
            if(tmpUri == null){
                return false;
            }else{
                iUri[i] = tmpUri;
            }
        }
        if(isCreateFitDoc){
            // Sizes are collected in the same order as the Uris, because createDocumentByFitImages
            // pairs imageRect[i] with imagePaths[i] and reads x as width and y as height.
            Point[] imageRect = new Point[imagePaths.length];
            for (int i = 0; i < imagePaths.length; i++) {
                imageRect[i] = CPDFBitmapUtils.getBitmapRect(imagePaths[i]);
            }
            return CPDFDocumentUtils.createDocumentByFitImages(context, pUri, iUri,imageRect, width, height);
        }
        return CPDFDocumentUtils.createDocumentByImages(context, pUri, iUri, width, height, imageMode);
    }


    public static boolean createDocumentByImages(@NonNull Context context,
                                                 Uri documentPath,
                                                 @NonNull Uri[] imagePaths,
                                                 @NonNull CPDFPage.PageSize pageSize) {
        return createDocumentByImages(context,documentPath,imagePaths,pageSize.w,pageSize.h);
    }

    public static boolean createDocumentByImages(@NonNull Context context,
                                                 Uri documentPath,
                                                 @NonNull Uri[] imagePaths,
                                                 @NonNull CPDFPage.PageSize pageSize,
                                                 @NonNull CPDFDocument.PDFDocumentImageMode imageMode ) {
        return createDocumentByImages(context,documentPath,imagePaths,pageSize.w,pageSize.h,imageMode);
    }

    public static boolean createDocumentByImages(@NonNull Context context,
                                                 Uri documentPath,
                                                 @NonNull Uri[] imagePaths) {
        return createDocumentByImages(context,documentPath,imagePaths,CPDFPage.PageSize.A4.w,CPDFPage.PageSize.A4.h);
    }

    public static boolean createDocumentByImages(@NonNull Context context,
                                                 Uri documentPath,
                                                 @NonNull Uri[] imagePaths,
                                           int width, int height) {
        return createDocumentByImages(context,documentPath,imagePaths,width,height,CPDFDocument.PDFDocumentImageMode.PDFDocumentImageModeScaleAspectFit);
    }

    /**
     * Core builder. Each image is turned into a JPG Uri, opened read-only and inserted at index i,
     * so the pages follow the array order. With an empty array no page is inserted, and the empty
     * document is still saved.
     */
    public static boolean createDocumentByImages(@NonNull Context context,
                                                 Uri documentPath,
                                                 @NonNull Uri[] imagePaths,
                                                 int width, int height,
                                                 CPDFDocument.PDFDocumentImageMode imageMode) {
        try {
            ContentResolver pResolver = context.getContentResolver();
            // detachFd gives back the raw int descriptor, and the ParcelFileDescriptor gives up
            // ownership of it. Only a positive value is treated as usable.
            int documentFd = pResolver.openFileDescriptor(documentPath, "rw").detachFd();
            if (documentFd > 0) {
                CPDFDocument document = CPDFDocument.createDocument(context);
                for (int i = 0; i < imagePaths.length; i++) {
                    Uri tmpUri = PicUtils.ImgToJPG(context, imagePaths[i]);
                    if (tmpUri == null) {
                        throw new Exception("tmpUri is null");
                    }
                    int fd = pResolver.openFileDescriptor(tmpUri, "r").detachFd();
                    if (fd > 0) {
                        document.insertPageWithImage(i,width,height,fd,imageMode);
                    } else {
                        throw new Exception("fd is invalid");
                    }
                }
                // Any false from save becomes an exception, so a true return means every page was
                // inserted and the save reported success.
                if (!document.save(documentFd, CPDFDocument.PDFDocumentSaveType.PDFDocumentSaveIncremental)) {
                    throw new Exception("document save faild");
                }
            } else {
                throw new Exception("documentFd is invalid");
            }
            return true;
        } catch (Throwable throwable) {
            // Both the explicit Exceptions above and unexpected errors, such as a null from
            // openFileDescriptor, leave through here as unchecked throws.
            throw sneakyThrow(throwable);
        }
    }


    /**
     * Like the core builder, but the mode is chosen per image. imageRect must have at least as
     * many entries as imagePaths, or the index error is rethrown.
     */
    public static boolean createDocumentByFitImages(@NonNull Context context,
                                                 Uri documentPath,
                                                 @NonNull Uri[] imagePaths,
                                                 @NonNull Point[] imageRect,
                                                 int width, int height) {

        try {
            ContentResolver pResolver = context.getContentResolver();
            int documentFd = pResolver.openFileDescriptor(documentPath, "rw").detachFd();
            if (documentFd > 0) {
                CPDFDocument document = CPDFDocument.createDocument(context);
                for (int i = 0; i < imagePaths.length; i++) {
                    Uri tmpUri = PicUtils.ImgToJPG(context, imagePaths[i]);
                    if (tmpUri == null) {
                        throw new Exception("tmpUri is null");
                    }
                    int fd = pResolver.openFileDescriptor(tmpUri, "r").detachFd();
                    if (fd > 0) {
                        int imageWidth = imageRect[i].x;
                        int imageHeight = imageRect[i].y;
                        // Both sides must fit for centering. For example, on a 600x800 page a
                        // 400x600 image is centered, while an 800x600 image exceeds the width and
                        // is scaled with aspect fit.
                        if(imageWidth <= width && imageHeight <= height){
                            document.insertPageWithImage(i,width,height,fd,CPDFDocument.PDFDocumentImageMode.PDFDocumentImageModeCenter);
                        }else{
                            document.insertPageWithImage(i,width,height,fd,CPDFDocument.PDFDocumentImageMode.PDFDocumentImageModeScaleAspectFit);
                        }
                    } else {
                        throw new Exception("fd is invalid");
                    }
                }

                if (!document.save(documentFd, CPDFDocument.PDFDocumentSaveType.PDFDocumentSaveIncremental)) {
                    throw new Exception("document save faild");
                }
            } else {
                throw new Exception("documentFd is invalid");
            }
            return true;
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Rethrows any throwable, including checked exceptions, without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        // The cast to T is erased, so no ClassCastException occurs and the original throwable
        // propagates as is. The RuntimeException return type lets callers write throw
        // sneakyThrow(t), although the method never returns normally.
        throw (T) throwable;
    }

}
