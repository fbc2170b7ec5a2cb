/*
 * Glide data fetcher that renders the appearance of an annotation into a pooled bitmap sized from
 * the task's bounds. loadData reads the bounds and context from the task. loadBitmap takes a
 * bitmap from Glide's pool and has the annotation draw into it. The result or the exception is
 * then handed to the callback. cancel only sets a flag, which is checked after rendering.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.data.DataFetcher;
import com.bririzo.core.annotation.CPDFAnnotation;
import com.bririzo.core.annotation.form.CPDFSignatureWidget;

public class AnnotationBitmapFetcher implements DataFetcher<Bitmap> {

    /**
     * Volatile so that a cancel from another thread is seen by the loading thread; it is reset at
     * the start of every load.
     */
    private volatile boolean cancelled;
    private AnnotationAppearanceTask source;

    public AnnotationBitmapFetcher(AnnotationAppearanceTask source) {
        this.source = source;
    }

    @Override
    public void loadData(Priority priority, DataCallback<? super Bitmap> callback) {
        try {
            cancelled = false;
            RectF bounds = source.getBounds();
            // Sizes are truncated to int before abs, so a width of -120.7 becomes 120, and a bound
            // under 1 becomes 0 and makes loadBitmap throw.
            Bitmap bitmap = loadBitmap(source.getContext(), Math.abs((int) bounds.width()), Math.abs((int) bounds.height()), 0);
            callback.onDataReady(bitmap);
        } catch (Exception e) {
            callback.onLoadFailed(e);
        }
    }

    @Override
    public void cleanup() {
        source = null;
    }

    @Override
    public Class<Bitmap> getDataClass() {
        return Bitmap.class;
    }

    @Override
    public DataSource getDataSource() {
        // Glide's disk cache strategies consult this value when deciding what to store.
        return DataSource.REMOTE;
    }

    @Override
    public void cancel() {
        cancelled = true;
    }

    private Bitmap loadBitmap(Context applicationContext, int width, int height, int redirects)
            throws Exception {
        // The retry limit is checked first. A failed render recurses with the count at 1, which
        // throws here, so every failure reaches onLoadFailed as an exception.
        if (redirects >= 1) {
            throw new Exception("Too many (> 1) redirects!");
        }
        if (applicationContext == null) {
            throw new Exception("Context is null!");
        }
        if (width <= 0 || height <= 0) {
            throw new Exception("width and height must be > 0");
        }

        AnnotationAppearanceTask annotationAppearanceTask = source;
        CPDFAnnotation annot = annotationAppearanceTask.getAnnotation();
        Bitmap bitmap = Glide.get(applicationContext).getBitmapPool().get(width, height, Bitmap.Config.ARGB_4444);
        // Signature widgets render through getAppearance, and other annotations render by pixel
        // with the task's appearance type. An invalid annotation, a false return, or a null or
        // recycled bitmap all count as failure.
        if (annot == null || !annot.isValid() || !((annot instanceof CPDFSignatureWidget) ?
                annot.getAppearance(bitmap) :
                annot.getAppearanceByPixel(bitmap, annotationAppearanceTask.getAppearanceType())) ||
                bitmap == null || bitmap.isRecycled()) {
            return loadBitmap(applicationContext, width, height, ++redirects);
        }
        // Cancelling does not stop the rendering itself; a cancelled load passes null to
        // onDataReady.
        return cancelled ? null : bitmap;
    }
}
