package com.bririzo.ui.loader;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;

import unnamed.PageLayout;
import unnamed.PageRenderRequest;

public class DocumentModelLoader implements ModelLoader<PageLayout, Bitmap> {

    public DocumentModelLoader() {
    }

    /**
     * Width, height and options are ignored. The layout is the cache key, so cache hits follow
     * PageLayout equality.
     */
    @Nullable
    @Override
    public LoadData<Bitmap> buildLoadData(@NonNull PageLayout pageLayout, int i, int i1, @NonNull Options options) {
        PageRenderRequest renderRequest = new PageRenderRequest(pageLayout);
        return new LoadData<>(pageLayout, renderRequest);
    }

    /**
     * Accepts every PageLayout, so no model is left for other loaders.
     */
    @Override
    public boolean handles(@NonNull PageLayout pageLayout) {
        return true;
    }

    /**
     * Holds no state, so teardown has nothing to release.
     */
    public static class DocumentModelLoaderFactory implements ModelLoaderFactory<PageLayout, Bitmap> {
        @NonNull
        @Override
        public ModelLoader<PageLayout, Bitmap> build(@NonNull MultiModelLoaderFactory multiFactory) {
            return new DocumentModelLoader();
        }

        @Override
        public void teardown() {

        }
    }
}
