package com.bririzo.ui.loader;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;

import unnamed.AnnotationBitmapFetcher;
import unnamed.AnnotationAppearanceTask;

public class ImageModelLoader implements ModelLoader<AnnotationAppearanceTask, Bitmap> {

    public ImageModelLoader() {

    }

    /**
     * Width, height and options are ignored. The task is the cache key, so cache hits follow
     * AnnotationAppearanceTask equality.
     */
    @Nullable
    @Override
    public LoadData<Bitmap> buildLoadData(@NonNull AnnotationAppearanceTask task, int i, int i1, @NonNull Options options) {
        AnnotationBitmapFetcher fetcher = new AnnotationBitmapFetcher(task);
        return new LoadData<>(task, fetcher);
    }

    /**
     * Accepts every AnnotationAppearanceTask, so no model is left for other loaders.
     */
    @Override
    public boolean handles(@NonNull AnnotationAppearanceTask task) {
        return true;
    }

    /**
     * Holds no state, so teardown has nothing to release.
     */
    public static class ImageModelLoaderFactory implements ModelLoaderFactory<AnnotationAppearanceTask, Bitmap> {
        @NonNull
        @Override
        public ModelLoader<AnnotationAppearanceTask, Bitmap> build(@NonNull MultiModelLoaderFactory multiFactory) {
            return new ImageModelLoader();
        }

        @Override
        public void teardown() {

        }
    }
}
