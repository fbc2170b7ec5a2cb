package com.bririzo.ui.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;

import com.bririzo.core.document.CPDFDocument;
import com.bririzo.ui.ReaderFixture;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BiConsumer;

import unnamed.EditPageCacheKey;

@RunWith(RobolectricTestRunner.class)
public class DocumentTest {

    /** A document handed to the reader is laid out and its page bitmaps arrive. */
    @Test
    public void openAndDisplay() throws Exception {
        ReaderFixture f = ReaderFixture.open();
        assertEquals(2, f.readerView.getPageCount());
        assertEquals(0, f.readerView.getPageNum());
        CPDFPageView page = f.page(0);
        assertNotNull(page);
        assertTrue(page.getWidth() > 0 && page.getHeight() > page.getWidth());

        List<String> status = recordStatus(f.readerView);
        List<EditPageCacheKey> keys = Collections.synchronizedList(new ArrayList<>());
        List<Bitmap> bitmaps = Collections.synchronizedList(new ArrayList<>());
        onPageRendered(f, (key, bitmap) -> {
            keys.add(key);
            bitmaps.add(bitmap);
        });

        // Three pages; the first is black in its top-left quarter (PDF y up).
        String path = ReaderFixture.makePdf(c -> {
            c.addRect(0, 421, 297.5f, 421);
            c.fill();
        }, c -> { }, c -> { });
        f.readerView.setPDFDocument(CPDFDocument.openDocument(path));
        f.waitFor(() -> status.contains("complete") && keys.stream().anyMatch(k -> k.getSourceWidth() == 0));
        assertEquals(Arrays.asList("loading", "complete"), status);
        assertEquals(3, f.readerView.getPageCount());

        int i = 0;
        while (keys.get(i).getSourceWidth() != 0) {
            i++;
        }
        EditPageCacheKey key = keys.get(i);
        Bitmap bitmap = bitmaps.get(i);
        // The whole page at the view's aspect: the patch is the bitmap. (The key's fields take the render arguments
        // by position: sourceWidth is the page index, offsetY and scaleX the patch size, scaleY the background.)
        assertEquals(key.getOffsetY(), bitmap.getWidth());
        assertEquals(key.getScaleX(), bitmap.getHeight());
        assertEquals(842f / 595f, (float) bitmap.getHeight() / bitmap.getWidth(), 0.02f);
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        assertEquals(Color.BLACK, bitmap.getPixel(w / 4, h / 4));
        assertEquals(Color.WHITE, bitmap.getPixel(w * 3 / 4, h / 4));
        assertEquals(Color.WHITE, bitmap.getPixel(w / 4, h * 3 / 4));

        status.clear();
        f.readerView.setPDFDocument(null);
        f.waitFor(() -> status.contains("failed"));
        assertEquals(Arrays.asList("loading", "failed"), status);
    }

    /** reloadPages2 reloads the document and brings the reader back to the same page and offsets. */
    @Test
    public void reloadKeepsPlace() {
        ReaderFixture f = ReaderFixture.open();
        CPDFReaderView rv = f.readerView;
        rv.setDoublePageMode(false);
        rv.setScale(1.5f);
        f.idle();
        rv.setDisplayPageIndex(1, false, new Point(40, 60));
        f.idle();
        float x = rv.getOffsetHorizontal();
        float y = rv.getOffsetVertical();
        List<String> status = recordStatus(rv);
        rv.reloadPages2();
        f.waitFor(() -> status.contains("complete"));
        f.idle();
        assertEquals(Arrays.asList("loading", "complete"), status);
        assertEquals(1, rv.getPageNum());
        assertEquals(x, rv.getOffsetHorizontal(), 0.5f);
        assertEquals(y, rv.getOffsetVertical(), 0.5f);
    }

    /** The load callbacks, in order; onLoadFailed comes from the worker thread. */
    private static List<String> recordStatus(ReaderView rv) {
        List<String> status = Collections.synchronizedList(new ArrayList<>());
        rv.setDocumentStatusCallback(new IDocumentStatusCallback() {
            public void onLoading() { status.add("loading"); }
            public void onLoadComplete() { status.add("complete"); }
            public void onLoadFailed() { status.add("failed"); }
        });
        return status;
    }

    /** Passes on each page patch that the library's Glide loaders deliver to a page view from now on. */
    static void onPageRendered(ReaderFixture f, BiConsumer<EditPageCacheKey, Bitmap> consumer) {
        // Every page render goes through the activity's request manager.
        Glide.with(f.activity).addDefaultRequestListener(new RequestListener<Object>() {
            public boolean onLoadFailed(GlideException e, Object model, Target<Object> target, boolean first) {
                return false;
            }

            public boolean onResourceReady(Object resource, Object model, Target<Object> target,
                                           DataSource source, boolean first) {
                if (model instanceof EditPageCacheKey && (Object) target instanceof PageAppearanceTarget) {
                    consumer.accept((EditPageCacheKey) model, (Bitmap) resource);
                }
                return false;
            }
        });
    }
}
