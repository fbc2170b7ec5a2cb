package com.bririzo.ui.loader;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;

import unnamed.AnnotationBitmapFetcher;
import unnamed.ContinuousLayout;

public class ImageModelLoader implements ModelLoader<ContinuousLayout, Bitmap> {

    public ImageModelLoader() {

    }

    /**
     * Width, height and options are ignored. The layout is the cache key, so cache hits follow
     * ContinuousLayout equality.
     */
    @Nullable
    @Override
    public LoadData<Bitmap> buildLoadData(@NonNull ContinuousLayout layout, int i, int i1, @NonNull Options options) {
        AnnotationBitmapFetcher fetcher = new AnnotationBitmapFetcher(layout);
        return new LoadData<>(layout, fetcher);
    }

    /**
     * Accepts every ContinuousLayout, so no model is left for other loaders.
     */
    @Override
    public boolean handles(@NonNull ContinuousLayout layout) {
        return true;
    }

    /**
     * Holds no state, so teardown has nothing to release.
     */
    public static class ImageModelLoaderFactory implements ModelLoaderFactory<ContinuousLayout, Bitmap> {
        @NonNull
        @Override
        public ModelLoader<ContinuousLayout, Bitmap> build(@NonNull MultiModelLoaderFactory multiFactory) {
            return new ImageModelLoader();
        }

        @Override
        public void teardown() {

        }
    }
}
