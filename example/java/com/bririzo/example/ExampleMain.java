/*
 * Runs ExampleActivity inside Robolectric from a plain main method and prints what the reader lays
 * out. main checks the file, then runs the nested Show test through JUnitCore, printing each
 * failure and exiting 0 on success, 1 on failure and 2 when the file cannot be read. Show installs
 * a Glide listener that counts delivered resources and starts the Activity with the path as its
 * intent extra. It then pumps the main looper until a resource arrives or the wait runs out, and
 * prints the reader's size and each page rectangle.
 */
package com.bririzo.example;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

/**
 * Starts ExampleActivity with the PDF file given as -Dexample.pdf inside Robolectric, the library's host, and prints
 * what the reader shows once laid out.
 */
public final class ExampleMain {

    public static void main(String[] args) {
        // Set before JUnitCore starts the Robolectric runner, which reads this property when it
        // prepares the Android classes.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        File file = new File(System.getProperty("example.pdf", "example/sample.pdf"));
        // Show reads the same property with the same default; checking here turns a missing file
        // into exit code 2 before any Robolectric start-up.
        if (!file.isFile() || !file.canRead()) {
            System.err.println("example: cannot read the file " + file);
            System.exit(2);
        }
        Result result = new JUnitCore().run(Show.class);
        for (Failure failure : result.getFailures()) {
            System.err.println("example: " + failure.getMessage());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Show {

        @Test
        public void show() throws InterruptedException {
            Context context = RuntimeEnvironment.getApplication();
            AtomicInteger bitmaps = new AtomicInteger();
            // Glide.init replaces the singleton, so the listener must be in place before the
            // Activity starts loading pages. Returning false from both callbacks leaves Glide's
            // own handling of the target unchanged, and only successful loads are counted.
            Glide.init(context, new GlideBuilder().addGlobalRequestListener(new RequestListener<Object>() {
                @Override
                public boolean onLoadFailed(GlideException e, Object model, Target<Object> target, boolean isFirst) {
                    return false;
                }

                @Override
                public boolean onResourceReady(Object resource, Object model, Target<Object> target,
                                               DataSource dataSource, boolean isFirst) {
                    bitmaps.incrementAndGet();
                    return false;
                }
            }));
            String path = System.getProperty("example.pdf", "example/sample.pdf");
            Intent intent = new Intent(context, ExampleActivity.class).putExtra(ExampleActivity.EXTRA_FILE, path);
            ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class, intent).setup().get();
            if (activity.readerView.getPDFDocument() == null) {
                throw new AssertionError("not a readable PDF: " + path);
            }
            // Glide renders off the main thread: let the main looper run until the page bitmaps arrive.
            for (int i = 0; i < 200 && bitmaps.get() == 0; i++) {
                // At most 200 rounds of 20 ms, about 4 seconds; the loop stops at the first
                // counted resource.
                shadowOf(getMainLooper()).idle();
                Thread.sleep(20);
            }
            // One more pass runs work posted after the last resource, before sizes and children
            // are read.
            shadowOf(getMainLooper()).idle();
            System.out.println("file: " + path);
            System.out.println("reader: " + activity.readerView.getWidth() + "x" + activity.readerView.getHeight());
            System.out.println("page count: " + activity.readerView.getPageCount());
            System.out.println("current page: " + activity.readerView.getPageNum());
            for (int i = 0; i < activity.readerView.getPageCount(); i++) {
                View page = activity.readerView.getChild(i);
                System.out.println("page " + i + (page == null ? ": not laid out" : " rect: [" + page.getLeft() + ","
                        + page.getTop() + "][" + page.getRight() + "," + page.getBottom() + "]"));
            }
            System.out.println("page bitmaps arrived: " + bitmaps.get());
        }
    }
}
