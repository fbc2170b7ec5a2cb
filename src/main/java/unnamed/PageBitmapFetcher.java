/*
 * Glide DataFetcher that renders an area of a PDF page into a new ARGB_8888 bitmap. loadData takes
 * the page from the request key, renders it through renderPatch and reports either the bitmap or
 * the thrown exception to Glide's callback; cancel only sets a flag that is checked once rendering
 * has finished.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.RectF;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.data.DataFetcher;
import com.bririzo.core.page.CPDFPage;

public class PageBitmapFetcher implements DataFetcher<Bitmap> {
    private EditPageCacheKey renderRequest;
    /**
     * Volatile because Glide may call cancel from a different thread than the one running
     * loadData.
     */
    private volatile boolean cancelled;
    private CPDFPage page;

    public PageBitmapFetcher(EditPageCacheKey renderRequest) {
        this.renderRequest = renderRequest;
    }

    // sourceWidth is only passed on to the retry call
    private Bitmap renderPatch(int sourceWidth, int sizeX,
                               int sizeY, int patchX,
                               int patchY, int patchW,
                               int patchH, int renderMode,
                               boolean annot, boolean lcd, int retry) throws Exception {
        // A failed first attempt recurses with retry 1 and lands here, so only one render is
        // tried: retry 0 fails, retry 1 throws, and loadData reports onLoadFailed.
        if (retry >= 1) {
            throw new Exception("Too many (> 1) redirects!");
        }
        if (page == null) {
            throw new Exception("CPDFPage is null!");
        }

        if (!page.isValid()) {
            throw new Exception("CPDFPage is invalid!");
        }

        if (patchW <= 0 || patchH <= 0) {
            throw new Exception("patchW or patchH is less than 0!");
        }

        Bitmap bmp = Bitmap.createBitmap(patchW, patchH, Bitmap.Config.ARGB_8888);
        int bgColor = 255;

        RectF size = page.getSize();
        if (size != null) {
            // Zoom maps the page width to sizeX pixels, e.g. sizeX 1200 on a 600-wide page gives
            // 2.0.
            float zoom = sizeX / size.width();

            if (renderRequest.isReady() || !page.renderPage(bmp, zoom, sizeX, sizeY, patchX,
                    patchY, patchW, patchH, renderMode, bgColor, 0, annot, lcd)
                    || bmp == null || bmp.isRecycled()) {
                return renderPatch(sourceWidth, sizeX, sizeY, patchX, patchY, patchW, patchH, renderMode, annot, lcd, retry + 1);
            }
            // A cancelled load hands null to onDataReady instead of the rendered bitmap.
            return cancelled ? null : bmp;
        } else {
            throw new Exception("size is null!");
        }
    }

    @Override
    public void loadData(Priority priority, DataCallback<? super Bitmap> callback) {
        page = renderRequest.getPage();
        try {
            // Reset on each load so that a cancel from an earlier load does not discard this one.
            cancelled = false;
            callback.onDataReady(renderPatch(
                    renderRequest.getSourceWidth(), renderRequest.getSourceHeight(),
                    renderRequest.getTargetWidth(), renderRequest.getTargetHeight(),
                    renderRequest.getOffsetX(), renderRequest.getOffsetY(),
                    renderRequest.getScaleX(), renderRequest.getScaleY(),
                    renderRequest.isInverted(), renderRequest.isTiled(),
                    0));
        } catch (Exception e) {
            callback.onLoadFailed(e);
        }
    }

    @Override
    public void cleanup() {
        renderRequest = null;
    }

    @Override
    public Class<Bitmap> getDataClass() {
        return Bitmap.class;
    }

    @Override
    public DataSource getDataSource() {
        return DataSource.REMOTE;
    }

    @Override
    public void cancel() {
        cancelled = true;
    }
}
