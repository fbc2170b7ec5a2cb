package com.bririzo.ui.loader;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;

import unnamed.EditPageCacheKey;
import unnamed.PageBitmapFetcher;

public class DocumentModelLoader implements ModelLoader<EditPageCacheKey, Bitmap> {

    public DocumentModelLoader() {
    }

    /**
     * Width, height and options are ignored. The key is the cache key, so cache hits follow
     * EditPageCacheKey equality.
     */
    @Nullable
    @Override
    public LoadData<Bitmap> buildLoadData(@NonNull EditPageCacheKey renderKey, int i, int i1, @NonNull Options options) {
        PageBitmapFetcher fetcher = new PageBitmapFetcher(renderKey);
        return new LoadData<>(renderKey, fetcher);
    }

    /**
     * Accepts every EditPageCacheKey, so no model is left for other loaders.
     */
    @Override
    public boolean handles(@NonNull EditPageCacheKey renderKey) {
        return true;
    }

    /**
     * Holds no state, so teardown has nothing to release.
     */
    public static class DocumentModelLoaderFactory implements ModelLoaderFactory<EditPageCacheKey, Bitmap> {
        @NonNull
        @Override
        public ModelLoader<EditPageCacheKey, Bitmap> build(@NonNull MultiModelLoaderFactory multiFactory) {
            return new DocumentModelLoader();
        }

        @Override
        public void teardown() {

        }
    }
}
