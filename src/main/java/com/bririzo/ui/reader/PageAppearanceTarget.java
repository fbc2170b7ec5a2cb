/*
 * Loads a rendered bitmap of one PDF page region through Glide and keeps it ready for drawing.
 * render reads the page and patch geometry set through the setters and builds an EditPageCacheKey,
 * which Glide uses as both the model and the cache signature. It then starts a load into this
 * object, and getSize reports patchWidth by patchHeight as the requested size. When the load
 * finishes, onBitmapLoaded stores the delivered bitmap, keeps a private mutable copy and notifies
 * the listener. retainingAppearance is raised around clear calls so onLoadCleared knows whether to
 * drop the shown bitmap. onStart and onDestroy toggle the destroyed flag, which blocks new renders
 * and late results.
 */
package com.bririzo.ui.reader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.Request;
import com.bumptech.glide.request.target.SizeReadyCallback;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.bririzo.core.document.CPDFDocument;
import com.bririzo.core.edit.CPDFEditArea;
import com.bririzo.core.page.CPDFPage;

import java.util.concurrent.atomic.AtomicBoolean;

import unnamed.EditPageCacheKey;

public class PageAppearanceTarget implements Target<Bitmap> {

    private Context context;
    private Request request;
    //PDF
    private CPDFDocument document;
    private int pageIndex;
    private int width;
    private int height;
    //Patch
    private int patchX;
    private int patchY;
    private int hqOffsetX;
    private int hqOffsetY;
    private int patchWidth;
    private int patchHeight;
    private int backgroundColor = Color.WHITE;
    private boolean drawAnnot;
    private boolean update;

    /* Bitmap */
    private Bitmap displayBitmap;
    /**
     * Mutable copy of the last delivered bitmap, created and recycled only by this class;
     * getBitmap falls back to it when displayBitmap is missing or recycled.
     */
    private Bitmap bitmapCopy;

    /**
     * True only while a clear that should keep the current bitmap is running, telling
     * onLoadCleared not to drop displayBitmap.
     */
    private boolean retainingAppearance;


    /**
     * Set by onDestroy and reset by onStart; while set, render returns early and delivered bitmaps
     * are ignored.
     */
    private AtomicBoolean destroyed = new AtomicBoolean();

    private EditPageCacheKey renderKey;

    /**
     * Called after each delivered bitmap with the lowPriority flag and the tag given to the
     * constructor.
     */
    interface AppearanceLoadListener {
        void onLoadComplete(boolean lowPriority, String tag);
    }

    private AppearanceLoadListener loadListener;
    private String tag;
    private boolean lowPriority;



    public PageAppearanceTarget(Context context, boolean drawAnnot, boolean update, String tag) {
        this.context = context;
        this.drawAnnot = drawAnnot;
        // lowPriority starts true and no method here changes it, so every request skips the memory
        // cache, stores nothing on disk and runs at Glide's LOW priority.
        this.lowPriority = true;
        this.tag = tag;
    }

    public void render(CPDFEditArea editArea){
        render(editArea, false);
    }

    public void render(CPDFEditArea editArea, boolean retainCurrentAppearance){
        final RequestManager requestManager;
        try {
            // Glide.with throws IllegalArgumentException when the context cannot start a load,
            // such as a destroyed activity; the render is then skipped.
            requestManager = Glide.with(context);
        } catch (IllegalArgumentException e) {
            return;
        }
        if (destroyed.get()) {
            return;
        }
        try {
            if (document == null || !document.isValid()) {
                return;
            }
            CPDFPage page = document.pageAtIndex(pageIndex);
            if (page == null || !page.isValid()){
                return;
            }
            String fileName = document.getFileName();
            String path = document.getAbsolutePath();
            Uri uri = document.getUri();
            // Clearing the old request calls onLoadCleared, so the flag is raised first to let a
            // caller keep the current bitmap shown until the new one arrives, and lowered right
            // after so later clears do not inherit it.
            retainingAppearance = retainCurrentAppearance;
            requestManager.clear(this);
            retainingAppearance = false;
            // Every value that changes the output goes into the key, so a different page, size,
            // patch or color gives a different signature and a fresh render instead of a cached
            // one.
            renderKey = new EditPageCacheKey(fileName, uri, path, page, pageIndex, width, height,
                    patchX, patchY, patchWidth, patchHeight,
                    backgroundColor, drawAnnot, update, lowPriority);

            renderKey.setEditArea(editArea);

            requestManager
                    .asBitmap()
                    .skipMemoryCache(lowPriority)
                    .diskCacheStrategy(lowPriority ? DiskCacheStrategy.NONE : DiskCacheStrategy.RESOURCE)
                    .priority(lowPriority ? Priority.LOW : Priority.HIGH)
                    .signature(renderKey)
                    .load(renderKey)
                    .into(this);
        } catch (Exception e) {

        }
    }

    /**
     * Passing false keeps displayBitmap through the clear; passing true drops it even where
     * onLoadCleared would keep it, as it does for requests that are not low priority.
     */
    public void clearAppearance(boolean clearBitmap) {
        try {
            retainingAppearance = !clearBitmap;
            Glide.with(context).clear(this);
        } catch (IllegalArgumentException e) {

        } finally {
            retainingAppearance = false;
        }

        if (clearBitmap) {
            displayBitmap = null;
        }
    }

    /**
     * displayBitmap is the resource Glide delivered and is only dropped, while bitmapCopy was made
     * here and is recycled.
     */
    public void release() {
        try {
            Glide.with(context).clear(this);
        } catch (IllegalArgumentException e) {

        }
        displayBitmap = null;
        if (bitmapCopy != null && !bitmapCopy.isRecycled()) {
            bitmapCopy.recycle();
            bitmapCopy = null;
        }
    }

    /**
     * Prefers the delivered bitmap; once it is null or recycled the last copy is returned, which
     * is null until a load has finished.
     */
    public Bitmap getBitmap() {
        if (displayBitmap != null && !displayBitmap.isRecycled()) {
            return displayBitmap;
        }
        return bitmapCopy;
    }

    public void setLoadListener(AppearanceLoadListener onLoadAppearanceListener) {
        this.loadListener = onLoadAppearanceListener;
    }

    public void clearLoadListener() {
        this.loadListener = null;
    }

    public void setDocument(CPDFDocument document) {
        this.document = document;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setPatchX(int patchX) {
        this.patchX = patchX;
    }

    public int getPatchX() {
        return patchX;
    }

    public void setPatchY(int patchY) {
        this.patchY = patchY;
    }

    public int getPatchY() {
        return patchY;
    }

    public int getHqOffsetX() {
        return hqOffsetX;
    }

    public void setHqOffsetX(int hqOffsetX) {
        this.hqOffsetX = hqOffsetX;
    }

    public int getHqOffsetY() {
        return hqOffsetY;
    }

    public void setHqOffsetY(int hqOffsetY) {
        this.hqOffsetY = hqOffsetY;
    }

    public void setPatchWidth(int patchWidth) {
        this.patchWidth = patchWidth;
    }

    public int getPatchWidth() {
        return patchWidth;
    }

    public void setPatchHeight(int patchHeight) {
        this.patchHeight = patchHeight;
    }

    public int getPatchHeight() {
        return patchHeight;
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    @Override
    public void onStart() {
        destroyed.set(false);
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onDestroy() {
        destroyed.set(true);
    }

    @Override
    public void onLoadStarted(@Nullable Drawable placeholder) {

    }

    @Override
    public void onLoadFailed(@Nullable Drawable errorDrawable) {
        // bitmapCopy is kept, so getBitmap still returns the last successful render.
        displayBitmap = null;
    }

    @Override
    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
        onBitmapLoaded(resource, transition);
    }

    public void onBitmapLoaded(Bitmap resource, @Nullable Transition<? super Bitmap> transition){
        // Results that arrive after onDestroy are discarded without notifying the listener.
        if (destroyed.get()) {
            return;
        }
        displayBitmap = resource;
        if (displayBitmap != null && !displayBitmap.isRecycled()){
            // The previous copy is recycled before it is replaced, so at most one copy is held.
            if(bitmapCopy != null && !bitmapCopy.isRecycled()){
                bitmapCopy.recycle();
                bitmapCopy=null;
            }
            // The copy is mutable (second argument true) and stays usable whatever Glide later
            // does with resource.
            bitmapCopy = displayBitmap.copy(displayBitmap.getConfig(), true);

            // prepareToDraw lets the platform build its drawing caches before the first draw.
            displayBitmap.prepareToDraw();
        }

        // The listener is called even when the delivered bitmap was null or already recycled.
        if (loadListener != null) {
            loadListener.onLoadComplete(lowPriority, tag);
        }

    }

    @Override
    public void onLoadCleared(@Nullable Drawable placeholder) {
        // Only low-priority targets drop the bitmap here, and only when no retaining clear is
        // running; the flag is reset either way.
        if (lowPriority && !retainingAppearance) {
            displayBitmap = null;
        }
        retainingAppearance = false;
    }

    @Override
    public void getSize(@NonNull SizeReadyCallback cb) {
        // The patch size set before render decides the size of the bitmap Glide produces.
        cb.onSizeReady(patchWidth, patchHeight);
    }

    @Override
    public void removeCallback(@NonNull SizeReadyCallback cb) {

    }

    @Override
    public void setRequest(@Nullable Request request) {
        this.request = request;
    }

    @Nullable
    @Override
    public Request getRequest() {
        return request;
    }
}
