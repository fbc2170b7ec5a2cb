package com.bririzo.core.document;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.net.Uri;

import com.bririzo.core.annotation.CPDFAnnotationList;
import com.bririzo.core.page.CPDFPage;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineNode;
import org.apache.pdfbox.rendering.PDFRenderer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the absent PDF core engine: a PDF document read, drawn and written by Apache
 * PDFBox. {@link #openDocument(String)} opens a file; {@link #createDocument(Context)} makes an
 * empty one.
 */
public class CPDFDocument {

    public enum PDFDocumentImageMode {
        PDFDocumentImageModeScaleAspectFit,
        PDFDocumentImageModeCenter
    }

    public enum PDFDocumentSaveType {
        PDFDocumentSaveIncremental
    }

    /** Every PDFBox call on this document holds this monitor. */
    private final Object nativeAccessLock = new Object();
    private final Map<Integer, CPDFPage> pages = new HashMap<>();
    private final Map<PDPage, CPDFAnnotationList> annotationLists = new HashMap<>();
    private PDDocument document;
    private final File file;
    private PDFRenderer renderer;
    private Set<Integer> bookmarkPages;

    private CPDFDocument(PDDocument document, File file) {
        this.document = document;
        this.file = file;
    }

    public static CPDFDocument createDocument(Context context) {
        return new CPDFDocument(new PDDocument(), null);
    }

    /** Opens the PDF file at path; null when it can't be read as a PDF. */
    public static CPDFDocument openDocument(String path) {
        File file = new File(path);
        try {
            return new CPDFDocument(Loader.loadPDF(file), file.getAbsoluteFile());
        } catch (IOException e) {
            return null;
        }
    }

    public PDDocument getPDDocument() {
        return document;
    }

    public Object getNativeAccessLock() {
        return nativeAccessLock;
    }

    public boolean isValid() {
        return document != null;
    }

    public String getFileName() {
        return file == null ? null : file.getName();
    }

    public String getAbsolutePath() {
        return file == null ? null : file.getPath();
    }

    public Uri getUri() {
        return file == null ? null : Uri.fromFile(file);
    }

    public int getPageCount() {
        synchronized (nativeAccessLock) {
            return document == null ? 0 : document.getNumberOfPages();
        }
    }

    public RectF getPageSize(int pageIndex) {
        CPDFPage page = pageAtIndex(pageIndex);
        return page == null ? null : page.getSize();
    }

    /** The same page object per index until {@link #releaseAllPages()}. */
    public CPDFPage pageAtIndex(int pageIndex) {
        synchronized (nativeAccessLock) {
            if (document == null || pageIndex < 0 || pageIndex >= document.getNumberOfPages()) {
                return null;
            }
            CPDFPage page = pages.get(pageIndex);
            if (page == null) {
                page = new CPDFPage(this, document.getPage(pageIndex), pageIndex);
                pages.put(pageIndex, page);
            }
            return page;
        }
    }

    public void releaseAllPages() {
        synchronized (nativeAccessLock) {
            for (CPDFPage page : pages.values()) {
                page.release();
            }
            pages.clear();
        }
    }

    /** The page's annotations; read from the file on first use and kept when the page objects are dropped. */
    public CPDFAnnotationList annotationsOf(CPDFPage page) {
        synchronized (nativeAccessLock) {
            return annotationLists.computeIfAbsent(page.getPDPage(), p -> new CPDFAnnotationList(page)).attach(page);
        }
    }

    /** Ends content editing: the pages read their text again. */
    public void releaseTextEdit() {
        synchronized (nativeAccessLock) {
            for (CPDFPage page : pages.values()) {
                page.releaseTextEdit();
            }
        }
    }

    /** Whether an item of the document outline points at the page. */
    public boolean hasBookmark(int pageIndex) {
        synchronized (nativeAccessLock) {
            if (bookmarkPages == null) {
                bookmarkPages = new HashSet<>();
                if (document != null && document.getDocumentCatalog().getDocumentOutline() != null) {
                    collectBookmarks(document.getDocumentCatalog().getDocumentOutline());
                }
            }
            return bookmarkPages.contains(pageIndex);
        }
    }

    private void collectBookmarks(PDOutlineNode node) {
        for (PDOutlineItem item : node.children()) {
            try {
                PDPage target = item.findDestinationPage(document);
                if (target != null) {
                    bookmarkPages.add(document.getPages().indexOf(target));
                }
            } catch (IOException ignored) {
            }
            collectBookmarks(item);
        }
    }

    /**
     * Draws the tile (patchX, patchY, patchW, patchH) of the page, scaled to sizeX x sizeY, over
     * bgColor at alpha into the top left of bitmap.
     */
    public boolean renderPageAtIndex(Bitmap bitmap, int pageIndex, int sizeX, int sizeY, int patchX, int patchY,
                                     int patchW, int patchH, int bgColor, int alpha, int flags,
                                     boolean drawAnnots, boolean lcdText) {
        CPDFPage page = pageAtIndex(pageIndex);
        if (page == null || bitmap == null || bitmap.isRecycled() || patchW <= 0 || patchH <= 0) {
            return false;
        }
        RectF size = page.getSize();
        int w = Math.min(patchW, bitmap.getWidth());
        int h = Math.min(patchH, bitmap.getHeight());
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        Color background = new Color((alpha << 24) | (bgColor & 0xFFFFFF), true);
        g.setBackground(background);
        g.clearRect(0, 0, w, h);
        g.translate(-patchX, -patchY);
        synchronized (nativeAccessLock) {
            if (document == null) {
                return false;
            }
            PDPage pdPage = page.getPDPage();
            // PDFBox draws the crop box; the page is shown whole (media box), so the crop box is
            // set aside while drawing.
            COSBase cropBox = pdPage.getCOSObject().getDictionaryObject(COSName.CROP_BOX);
            boolean swapCrop = !sameBox(pdPage.getCropBox(), pdPage.getMediaBox());
            try {
                if (swapCrop) {
                    pdPage.setCropBox(pdPage.getMediaBox());
                }
                if (renderer == null) {
                    renderer = new PDFRenderer(document);
                }
                renderer.setAnnotationsFilter(annotation -> drawAnnots);
                renderer.renderPageToGraphics(pageIndex, g, sizeX / size.width(), sizeY / size.height());
            } catch (IOException | RuntimeException e) {
                return false;
            } finally {
                if (swapCrop) {
                    pdPage.getCOSObject().setItem(COSName.CROP_BOX, cropBox);
                }
                g.dispose();
            }
        }
        int[] pixels = new int[w * h];
        image.getRGB(0, 0, w, h, pixels, 0, w);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return true;
    }

    /** As {@link #renderPageAtIndex}; sizeX and sizeY already hold the zoom factor. */
    public boolean renderPageScreenShotAtIndex(Bitmap bitmap, int zoomFactor, int pageIndex, int sizeX, int sizeY,
                                               int patchX, int patchY, int patchW, int patchH, int bgColor,
                                               int alpha, int flags, boolean drawAnnots, boolean lcdText) {
        return renderPageAtIndex(bitmap, pageIndex, sizeX, sizeY, patchX, patchY, patchW, patchH, bgColor, alpha,
                flags, drawAnnots, lcdText);
    }

    private static boolean sameBox(PDRectangle a, PDRectangle b) {
        return a.getLowerLeftX() == b.getLowerLeftX() && a.getLowerLeftY() == b.getLowerLeftY()
                && a.getUpperRightX() == b.getUpperRightX() && a.getUpperRightY() == b.getUpperRightY();
    }

    /**
     * Inserts at index a width x height page showing the image read from imageFd, fitted to the
     * page or centred at its own size.
     */
    public boolean insertPageWithImage(int index, int width, int height, int imageFd, PDFDocumentImageMode mode) {
        byte[] bytes;
        try (InputStream in = new FileInputStream(fdPath(imageFd))) {
            bytes = in.readAllBytes();
        } catch (IOException e) {
            return false;
        }
        synchronized (nativeAccessLock) {
            try {
                PDImageXObject image = PDImageXObject.createFromByteArray(document, bytes, "image");
                PDPage page = new PDPage(new PDRectangle(width, height));
                float w = image.getWidth();
                float h = image.getHeight();
                if (mode != PDFDocumentImageMode.PDFDocumentImageModeCenter) {
                    float scale = Math.min(width / w, height / h);
                    w *= scale;
                    h *= scale;
                }
                try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                    content.drawImage(image, (width - w) / 2, (height - h) / 2, w, h);
                }
                if (index >= 0 && index < document.getNumberOfPages()) {
                    document.getPages().insertBefore(page, document.getPage(index));
                } else {
                    document.addPage(page);
                }
                releaseAllPages();
                return true;
            } catch (IOException | RuntimeException e) {
                return false;
            }
        }
    }

    /**
     * The file of a raw descriptor, opened anew through /proc: PDFBox runs on a JVM, which can't
     * wrap a raw descriptor. The descriptor itself is left open.
     */
    private static String fdPath(int fd) {
        return "/proc/self/fd/" + fd;
    }

    /**
     * Writes the whole document, with the pages' annotation lists, into the file of fd (emptied
     * first); the save type is not told apart. A list is written before this lock is taken, as it
     * takes its own monitor first.
     */
    public boolean save(int fd, PDFDocumentSaveType type) {
        List<CPDFAnnotationList> lists;
        synchronized (nativeAccessLock) {
            lists = new ArrayList<>(annotationLists.values());
        }
        try {
            for (CPDFAnnotationList list : lists) {
                list.save();
            }
            synchronized (nativeAccessLock) {
                try (FileOutputStream out = new FileOutputStream(fdPath(fd))) {
                    document.save(out);
                }
            }
            return true;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }
}
