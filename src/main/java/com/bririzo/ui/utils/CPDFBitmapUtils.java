/*
 * Static helpers that render drawables and views into bitmaps, crop, scale and layer bitmaps, and
 * write them to files or to the shared image collection. Most methods stand alone, but
 * convertPng2Jpg chains three of them: it decodes a mutable bitmap, saves it as JPEG through
 * saveBitmap, rewrites its pixels in place with convertRGB2Gray, and saves it again. That order
 * matters because the second save must see the rewritten pixels. cropBitmap(Bitmap, Rect) recycles
 * its source bitmap, so callers must not use it afterwards unless it is the returned object.
 */
package com.bririzo.ui.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.VectorDrawable;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CPDFBitmapUtils {

    /**
     * Rasterizes any drawable at its intrinsic size into a new ARGB_8888 bitmap; a drawable with
     * no intrinsic size reports -1, and createBitmap then throws.
     */
    public static Bitmap getBitmapFromVectorDrawable(Context context, int drawableId) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableId);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // Below Lollipop the drawable is wrapped and mutated so drawing it does not change
            // state shared with other users of the same resource.
            drawable = DrawableCompat.wrap(drawable).mutate();
        }

        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }


    /**
     * Draws bitmaps[i] at offsets[i] onto dst, pairing the two arrays by index, so later bitmaps
     * are painted over earlier ones where they overlap; null or recycled entries are skipped, and
     * nothing is drawn if the arrays are empty or differ in length.
     */
    public static void composeBitmap(Bitmap dst, Bitmap[] bitmaps, Point[] offsets) {
        if (dst == null || dst.isRecycled()) {
            return;
        }
        if (bitmaps == null || offsets == null || bitmaps.length == 0 || offsets.length == 0 || bitmaps.length != offsets.length) {
            return;
        }

        Canvas canvas = new Canvas(dst);
        Paint paint = new Paint();
        paint.setAntiAlias(true);

        for (int i = 0; i < bitmaps.length; i++) {
            Bitmap bmp = bitmaps[i];
            Point pos = offsets[i];
            if (bmp == null || bmp.isRecycled()) {
                continue;
            }

            canvas.drawBitmap(bmp, pos.x, pos.y, paint);
        }
        canvas.save();
        canvas.restore();
    }


    /**
     * Draws one bitmap onto dst with its top-left corner at pos, and does nothing if any argument
     * is null or a bitmap is recycled.
     */
    public static void composeBitmap(Bitmap dst, Bitmap bitmap, Point pos) {
        if (dst == null || dst.isRecycled()) {
            return;
        }
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }
        if (pos == null) {
            return;
        }

        Canvas canvas = new Canvas(dst);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        canvas.drawBitmap(bitmap, pos.x, pos.y, paint);
        canvas.save();
        canvas.restore();

    }


    /**
     * Paints dst opaque white and then draws the view over it, so transparent parts of the view
     * come out white; dst must be mutable and already sized by the caller.
     */
    public static void getViewDrawingCache(View view, Bitmap dst) {
        Canvas canvas = new Canvas(dst);
        canvas.drawColor(0xFFFFFFFF);
        view.draw(canvas);
    }


    /**
     * Snapshots the view at its current laid-out size into an ARGB_4444 bitmap; an unmeasured view
     * has zero size, and createBitmap throws for that.
     */
    public static Bitmap loadBitmapFromView(View v) {
        if (v == null) {
            return null;
        }
        Bitmap screenshot = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_4444);
        Canvas c = new Canvas(screenshot);
        v.draw(c);
        return screenshot;
    }


    /**
     * Same as the single-argument form, but fills the bitmap with color first so it shows through
     * transparent areas of the view.
     */
    public static Bitmap loadBitmapFromView(View v, int color) {
        if (v == null) {
            return null;
        }
        Bitmap screenshot = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_4444);
        Canvas c = new Canvas(screenshot);
        c.drawColor(color);
        v.draw(c);
        return screenshot;
    }


    /**
     * Copies the part of src covered by inCrop into trg, after first painting trg white, so any
     * area of inCrop that falls outside src stays white.
     */
    public static void cropBitmap(Bitmap src, Bitmap trg, Rect inCrop) {
        if (src == null || inCrop == null) {
            return;
        }
        if (inCrop.left >= inCrop.right || inCrop.top >= inCrop.bottom) {
            return;
        }
        if (trg == null) {
            return;
        }
        if (trg.isRecycled()) {
            trg = Bitmap.createBitmap(inCrop.width(), inCrop.height(), Bitmap.Config.ARGB_8888);
        }
        trg.eraseColor(Color.WHITE);

        if (inCrop.right > 0 && inCrop.bottom > 0) {
            int w = src.getWidth();
            int h = src.getHeight();
            Rect r = new Rect(0, 0, w, h);
            r.intersect(inCrop);
            if (r.isEmpty()) {
                return;
            }

            int[] pixels = new int[r.width() * r.height()];
            src.getPixels(pixels, 0, r.width(), r.left, r.top, r.width(), r.height());
            // A negative crop origin shifts the copied pixels inward, for example inCrop
            // (-10,-5,50,40) on a 100x80 src copies the 50x40 block from (0,0) and places it at
            // (10,5) in trg.
            int x = Math.abs(Math.min(inCrop.left, 0));
            int y = Math.abs(Math.min(inCrop.top, 0));

            // If the shifted block does not fit inside trg, setPixels throws
            // IllegalArgumentException, which is caught here, and trg is left white.
            try {
                trg.setPixels(pixels, 0, r.width(), x, y, r.width(), r.height());
            } catch (IllegalArgumentException e) {
            }

        }
    }


    /**
     * Returns the part of source inside pageBmpRect, clipped to the source bounds. Once a crop is
     * made, source is recycled unless it is itself returned, and must not be used again. For
     * example, a 100x80 source with rect (20,-10,150,50) gives an 80x50 crop taken from (20,0).
     * pageBmpRect must be non-null.
     */
    public static Bitmap cropBitmap(Bitmap sourceBitmap, Rect pageBmpRect) {
        if (sourceBitmap == null) {
            return null;
        }
        Bitmap croppedBitmap = null;
        int destWidth = -1;
        int destHeight = -1;

        int sourceBitmapWidth = sourceBitmap.getWidth();
        int sourceBitmapHeight = sourceBitmap.getHeight();

        int pageBmpRectWidth = pageBmpRect.width();
        int pageBmpRectHeight = pageBmpRect.height();

        // Returns null when the rectangle is empty or lies entirely outside the source, because no
        // crop can be made then.
        if (pageBmpRectWidth <= 0 || pageBmpRectHeight <= 0 || pageBmpRect.left >= sourceBitmapWidth || pageBmpRect.top >= sourceBitmapHeight || pageBmpRect.right <= 0 || pageBmpRect.bottom <= 0) {
            return null;
        }

        int widthDestOffset = Math.max(0, pageBmpRect.left);
        int heightDestOffset = Math.max(0, pageBmpRect.top);

        destWidth = Math.min(sourceBitmapWidth, pageBmpRect.right) - widthDestOffset;
        destHeight = Math.min(sourceBitmapHeight, pageBmpRect.bottom) - heightDestOffset;

        // Width and height here are at least 1, because the checks above keep the clipped
        // rectangle inside the source and non-empty.
        croppedBitmap = Bitmap.createBitmap(sourceBitmap, widthDestOffset, heightDestOffset, destWidth, destHeight, null, false);

        if (croppedBitmap != sourceBitmap && !sourceBitmap.isRecycled()) {
            sourceBitmap.recycle();
        }
        return croppedBitmap;
    }


    /**
     * Scales a resource to fit inside destWidth x destHeight while keeping its aspect ratio. For
     * example, 200x100 into 50x50 gives a height ratio of 2 and a width ratio of 4, so scale =
     * 0.25 and the result is 50x25. The decoded original is recycled unless it is returned as is.
     */
    public static Bitmap createBitmapFitRect(Context mContext, int resId, float destWidth, float destHeight) {
        Bitmap bmp = BitmapFactory.decodeResource(mContext.getResources(), resId);
        int originalHeight = bmp.getHeight();
        int originalWidth = bmp.getWidth();
        float scale = 1.0f;
        // The side with the larger source-to-destination ratio limits the scale, so the other side
        // ends up at or below its limit.
        if ((((float) originalHeight) / destHeight) > (((float) originalWidth) / destWidth)) {
            scale = (destHeight) / ((float) originalHeight);
        } else {
            scale = (destWidth) / ((float) originalWidth);
        }
        Matrix matrix = new Matrix();
        matrix.preScale(scale, scale);
        Bitmap scaledBitmap = Bitmap.createBitmap(bmp, 0, 0, originalWidth, originalHeight, matrix, true);
        if (scaledBitmap != bmp) {
            bmp.recycle();
        }
        return scaledBitmap;
    }


    /**
     * Returns the paths of two JPEG files in the cache directory: the image itself and a gray mask
     * built from its alpha channel, because JPEG cannot store transparency. It returns null if the
     * path is empty, unreadable or cannot be decoded.
     */
    public static String[] convertPng2Jpg(Context context, String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        File pngFile = new File(path);
        if (!pngFile.exists() || !pngFile.canRead()) {
            return null;
        }

        Bitmap bitmap;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The decoded bitmap must be mutable, because convertRGB2Gray writes back into it with
        // setPixels.
        options.inMutable = true;
        bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return null;
        }

        String openImgPath = context.getCacheDir() + File.separator + "png2jpgtmp_src.jpg";
        String maskImgPath = context.getCacheDir() + File.separator + "png2jpgtmp_mask.jpg";
        // The source is saved before convertRGB2Gray overwrites the same bitmap's pixels.
        saveBitmap(bitmap, openImgPath);

        convertRGB2Gray(bitmap);
        saveBitmap(bitmap, maskImgPath);

        return new String[]{openImgPath, maskImgPath};
    }


    /**
     * Keeps only the alpha channel, because an ALPHA_8 target stores nothing else.
     */
    private static Bitmap convertRGB2Alpha_8(Bitmap bitmap) {
        Bitmap alphaMask = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
                Bitmap.Config.ALPHA_8);
        Canvas canvas = new Canvas(alphaMask);
        canvas.drawBitmap(bitmap, 0.0f, 0.0f, null);
        return alphaMask;
    }


    /**
     * Fills the new bitmap with black before drawing the input over it, so fully transparent
     * pixels come out black.
     */
    private static Bitmap convertTransparent2White(Bitmap bitmap) {
        Bitmap newBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(newBitmap);
        canvas.drawColor(Color.BLACK);
        canvas.drawBitmap(bitmap, 0.0f, 0.0f, null);
        return newBitmap;
    }


    // Replaces each pixel with an opaque gray whose level is the pixel's alpha value.
    public static void convertRGB2Gray(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);

        for (int i = 0; i < pixels.length; i++) {
            int color = pixels[i];
            int a = (color & 0xff000000) >>> 24;
            int y = a;
            // For example a pixel with alpha 0x80 becomes 0xFF808080, and a fully transparent
            // pixel becomes opaque black.
            color = 0xff000000 | (y << 16) | (y << 8) | y;
            pixels[i] = color;
        }

        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
    }


    /**
     * Always writes JPEG, so any alpha in the bitmap is dropped from the file.
     */
    public static void saveBitmap(Bitmap bitmap, String path) {
        saveBitmap(bitmap, path, Bitmap.CompressFormat.JPEG);
    }


    /**
     * Replaces any existing file, creates missing parent directories, and writes at quality 100;
     * it returns true only after the bitmap has been compressed into a newly created file, and
     * false if the directories or the file cannot be made or an IOException occurs.
     */
    public static boolean saveBitmap(Bitmap bitmap, String path, Bitmap.CompressFormat format) {
        boolean result = false;

        FileOutputStream outputStream = null;
        try {
            File file = new File(path);
            if (file.exists()) {
                file.delete();
            }

            File parentDir = file.getParentFile();
            if (!parentDir.exists()) {
                if (!parentDir.mkdirs()) {
                    return result;
                }
            }

            if (file.createNewFile()) {
                outputStream = new FileOutputStream(file);
                bitmap.compress(format, 100, outputStream);
                outputStream.flush();
                result = true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return result;
    }


    /**
     * A BitmapDrawable yields the drawable's own bitmap rather than a new one, vector drawables
     * are rasterized at their intrinsic size, and other drawable types throw on Lollipop and
     * later; below Lollipop a non-bitmap drawable gives null.
     */
    public static Bitmap getBitmapFromDrawable(Context context, int drawableId) {
        Bitmap bitmap = null;
        Drawable drawable = ContextCompat.getDrawable(context, drawableId);
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (drawable instanceof VectorDrawable || drawable instanceof VectorDrawableCompat) {
                Drawable wrapDrawable = DrawableCompat.wrap(drawable).mutate();
                bitmap = Bitmap.createBitmap(
                        wrapDrawable.getIntrinsicWidth(),
                        wrapDrawable.getIntrinsicHeight(),
                        Bitmap.Config.ARGB_8888
                );
                Canvas canvas = new Canvas(bitmap);
                wrapDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                wrapDrawable.draw(canvas);
            }else{
                throw new IllegalArgumentException("unsupported drawable type");
            }
        }
        return bitmap;
    }


    /**
     * Reads only the image header, so it reports width and height as a Point without allocating
     * pixel memory.
     */
    public static Point getBitmapRect(String bitmapPath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(bitmapPath, options);
        int height = options.outHeight;
        int width = options.outWidth;
        return new Point(width, height);
    }

    /**
     * Inserts a PNG named extract_ plus a yyyyMMdd-HHmmss timestamp into external images, with the
     * date fields given in seconds; it returns whether compression succeeded, and false for a null
     * argument or any thrown error.
     */
    public static boolean saveImageToGallery2(Context context, Bitmap image) {
        if (context == null) {
            return false;
        } else if (image == null) {
            return false;
        }
        long currentTimeMillis = System.currentTimeMillis();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd-HHmmss");
        String timeStamp = dateFormat.format(new Date(currentTimeMillis));
        String displayName = String.format("extract_%s.png", timeStamp);
        ContentValues values = new ContentValues();
        values.put("_display_name", displayName);
        values.put("mime_type", "image/png");
        values.put("date_added", currentTimeMillis / 1000L);
        values.put("date_modified", currentTimeMillis / 1000L);

        ContentResolver resolver = context.getContentResolver();
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

        boolean saved;
        try {
            try (OutputStream outputStream = resolver.openOutputStream(uri)) {
                saved = image.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            } catch (IOException e) {
                Log.e("extract", "Extract image fail: uri is null.");
                saved = false;
                // On API 30 and later the row inserted above is removed, so a failed write does
                // not leave an empty entry behind.
                if (Build.VERSION.SDK_INT >= 30) {
                    resolver.delete(uri, null);
                }
            }
        } catch (Throwable e) {
            saved = false;
        }
        return saved;
    }

}
