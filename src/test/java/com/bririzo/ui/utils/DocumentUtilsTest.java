package com.bririzo.ui.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.ParcelFileDescriptor;

import com.bririzo.core.document.CPDFDocument;
import com.bririzo.core.page.CPDFPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/** PDF documents made from image files, one page per image. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DocumentUtilsTest.DetachFdShadow.class)
public class DocumentUtilsTest {

    /**
     * Host limitation: Robolectric 4.18.1's ParcelFileDescriptor.detachFd() fails (FileDescriptor.getOwnerId$ is
     * missing), and its getFd() needs java.io opened to reflection. Here detachFd hands out the number of the
     * descriptor the shadow opened on the file, found in /proc/self/fd, as detachFd does on a device.
     */
    @Implements(ParcelFileDescriptor.class)
    public static class DetachFdShadow extends ShadowParcelFileDescriptor {
        @Implementation
        protected int detachFd() {
            try {
                getFileDescriptor();
                String path = ReflectionHelpers.<File>getField(this, "origFile").getCanonicalPath();
                for (File fd : new File("/proc/self/fd").listFiles()) {
                    if (fd.getCanonicalPath().equals(path)) {
                        return Integer.parseInt(fd.getName());
                    }
                }
                return -1;
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();

    /** A PNG file of one colour. */
    private static String png(int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                image.setRGB(x, y, 0xFF0000);
            }
        }
        File file = File.createTempFile("image", ".png");
        file.deleteOnExit();
        ImageIO.write(image, "png", file);
        return file.getPath();
    }

    private static String output() throws IOException {
        File file = File.createTempFile("images", ".pdf");
        file.deleteOnExit();
        return file.getPath();
    }

    /** Whether the page is red (the image, stored as JPEG) at a point in page space (A4 points, y up). */
    private static boolean red(CPDFDocument document, int page, float x, float y) {
        Bitmap bitmap = Bitmap.createBitmap(119, 168, Bitmap.Config.ARGB_8888);
        assertTrue(document.pageAtIndex(page).renderPage(bitmap, 0.2f, 119, 168, 0, 0, 119, 168, 0xFFFFFF, 255, 0,
                false, false));
        int color = bitmap.getPixel((int) (x * 0.2f), (int) ((842 - y) * 0.2f));
        return Color.red(color) > 200 && Color.green(color) < 60;
    }

    /** One A4 page per image, each image scaled to fit its page. */
    @Test
    public void createDocumentFromImages() throws IOException {
        String path = output();
        assertTrue(CPDFDocumentUtils.createDocumentByImages(context, path,
                new String[]{png(100, 50), png(50, 100), png(30, 30)}));

        CPDFDocument document = CPDFDocument.openDocument(path);
        assertEquals(3, document.getPageCount());
        assertEquals(new RectF(0, 0, 595, 842), document.getPageSize(2));
        // 100 x 50 scaled to the page width: 595 x 297.5, centred.
        assertTrue(red(document, 0, 20, 421));
        assertFalse(red(document, 0, 297, 600));
        // Pages in the order of the images: page 1 holds the tall image, 421 x 842.
        assertFalse(red(document, 1, 20, 421));
    }

    /** Rule: the fit variant centres an image that fits at its own size and scales a larger one; a missing image fails. */
    @Test
    public void fitImagesKeepSmallImagesAtOwnSize() throws IOException {
        String path = output();
        assertTrue(CPDFDocumentUtils.createDocumentByFitImages(context, path,
                new String[]{png(100, 50), png(1190, 421)}, CPDFPage.PageSize.A4));

        CPDFDocument document = CPDFDocument.openDocument(path);
        assertEquals(2, document.getPageCount());
        assertTrue(red(document, 0, 297, 421));
        assertFalse(red(document, 0, 200, 421));
        assertTrue(red(document, 1, 20, 421));
        assertFalse(CPDFDocumentUtils.createDocumentByImages(context, output(), new String[]{"/no/such/image.png"}));
    }
}
