package com.bririzo.core.utils;

import android.content.Context;
import android.net.Uri;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

/**
 * Stand-in for the absent PDF core engine: image helpers (java.awt imaging, as PDFBox uses).
 */
public class PicUtils {

    /** Writes the image at uri as a JPEG file in the cache folder; its uri, or null on failure. */
    public static Uri ImgToJPG(Context context, Uri uri) {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            BufferedImage image = in == null ? null : ImageIO.read(in);
            if (image == null) {
                return null;
            }
            BufferedImage rgb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
            rgb.createGraphics().drawImage(image, 0, 0, java.awt.Color.WHITE, null);
            File file = File.createTempFile("img", ".jpg", context.getCacheDir());
            return ImageIO.write(rgb, "jpg", file) ? Uri.fromFile(file) : null;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }
}
