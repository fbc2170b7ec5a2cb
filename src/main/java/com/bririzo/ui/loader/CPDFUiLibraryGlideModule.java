package com.bririzo.ui.loader;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.LibraryGlideModule;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import unnamed.AnnotationAppearanceTask;
import unnamed.EditPageCacheKey;

@GlideModule
public class CPDFUiLibraryGlideModule extends LibraryGlideModule {

    /**
     * Registers the BririZo-UI model loaders when Glide discovers this module.
     */
    @Override
    public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
        // Set before appending so that a later ensureRegistration call returns early instead of
        // appending the same loaders a second time.
        registered.set(true);
        Log.d("CPDFUiGlideModule", "registerComponents: registering BririZo-UI Glide model loaders");
        ImageModelLoader.ImageModelLoaderFactory imageModelLoaderFactory = new ImageModelLoader.ImageModelLoaderFactory();
        // append places these loaders after any already registered for the same model and Bitmap,
        // so those are tried first.
        registry.append(AnnotationAppearanceTask.class, Bitmap.class, imageModelLoaderFactory);
        DocumentModelLoader.DocumentModelLoaderFactory documentModelLoaderFactory = new DocumentModelLoader.DocumentModelLoaderFactory();
        registry.append(EditPageCacheKey.class, Bitmap.class, documentModelLoaderFactory);
        super.registerComponents(context, glide, registry);
    }

    /**
     * True once Glide has called registerComponents on this module.
     */
    private static final AtomicBoolean registered = new AtomicBoolean(false);

    /**
     * The Glide instance that the fallback last registered on.
     */
    private static final AtomicReference<Glide> fallbackRegistered = new AtomicReference<>();
    /**
     * Runtime fallback for when this LibraryGlideModule was not discovered by Glide.
     * <p> Registers the model loaders on the provided Glide instance, at most once.
     */
    public static void ensureRegistration(Glide glide) {
        // getAndSet lets only one caller run the fallback for an instance, even when several call at
        // the same time.
        if (registered.get() || fallbackRegistered.getAndSet(glide) == glide) {
            return;
        }
        Log.w("CPDFUiGlideModule", "ensureRuntimeRegistration: LibraryGlideModule was not discovered, registering loaders from ReaderView fallback");
        Registry registry = glide.getRegistry();
        ImageModelLoader.ImageModelLoaderFactory imageModelLoaderFactory = new ImageModelLoader.ImageModelLoaderFactory();
        registry.append(AnnotationAppearanceTask.class, Bitmap.class, imageModelLoaderFactory);
        DocumentModelLoader.DocumentModelLoaderFactory documentModelLoaderFactory = new DocumentModelLoader.DocumentModelLoaderFactory();
        registry.append(EditPageCacheKey.class, Bitmap.class, documentModelLoaderFactory);
    }

}
