package com.bririzo.ui;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.bririzo.example.ExampleActivity;
import com.bumptech.glide.Glide;
import com.bririzo.ui.reader.CPDFPageView;
import com.bririzo.ui.reader.CPDFReaderView;
import com.bririzo.ui.utils.CPDFWorker;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

/** Test helper: the example's Activity showing a PDF in a CPDFReaderView, with touches and waits. */
public final class ReaderFixture {

    public static final String SAMPLE = "example/sample.pdf";

    public final ExampleActivity activity;
    public final CPDFReaderView readerView;

    private ReaderFixture(ExampleActivity activity) {
        this.activity = activity;
        this.readerView = (CPDFReaderView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Opens the file in the example's Activity and waits until its first page view is laid out. */
    public static ReaderFixture open(String path) {
        // Glide is a static singleton: a new one for each test binds it to the test's main looper.
        Glide.tearDown();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExampleActivity.class)
                .putExtra(ExampleActivity.EXTRA_FILE, path);
        ReaderFixture fixture = new ReaderFixture(
                Robolectric.buildActivity(ExampleActivity.class, intent).setup().get());
        if (fixture.readerView.getPDFDocument() != null) {
            fixture.waitFor(() -> fixture.readerView.getChild(0) != null && workersIdle());
        }
        return fixture;
    }

    public static ReaderFixture open() {
        return open(SAMPLE);
    }

    /** Content for one page of a PDF that a test makes. */
    public interface PageContent {
        void draw(PDPageContentStream content) throws IOException;
    }

    /** Writes a PDF with one A4 page per content to a temp file and returns its path. */
    public static String makePdf(PageContent... pages) throws IOException {
        File file = File.createTempFile("test", ".pdf");
        file.deleteOnExit();
        try (PDDocument document = new PDDocument()) {
            for (PageContent page : pages) {
                PDPage pdPage = new PDPage(PDRectangle.A4);
                document.addPage(pdPage);
                try (PDPageContentStream content = new PDPageContentStream(document, pdPage)) {
                    page.draw(content);
                }
            }
            document.save(file);
        }
        return file.getPath();
    }

    /** True when no library job runs or waits on the worker pool, which all readers share. */
    public static boolean workersIdle() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) CPDFWorker.THREAD_POOL_EXECUTOR;
        return pool.getActiveCount() == 0 && pool.getQueue().isEmpty();
    }

    public CPDFPageView page(int index) {
        return (CPDFPageView) readerView.getChild(index);
    }

    public void idle() {
        shadowOf(getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (Glide and workers finish off the main thread). */
    public void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            idle();
            SystemClock.sleep(20);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        idle();
        if (!condition.getAsBoolean()) {
            throw new AssertionError("condition not met in time");
        }
    }

    /** Sends one touch event at view coordinates to the view. */
    public boolean touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        boolean handled = view.dispatchTouchEvent(event);
        event.recycle();
        idle();
        return handled;
    }

    /** Sends the reader one event with a finger (pointer ids 0, 1, ...) at each x, y pair. */
    public void fingers(long down, long time, int action, float... xy) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[xy.length / 2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
        for (int i = 0; i < props.length; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        MotionEvent event = MotionEvent.obtain(down, time, action, props.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        readerView.dispatchTouchEvent(event);
        event.recycle();
    }

    public void tap(View view, float x, float y) {
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_UP, x, y);
    }

    /** Presses at (x0, y0), moves to (x1, y1) in steps, and lifts there. */
    public void drag(View view, float x0, float y0, float x1, float y1) {
        touch(view, MotionEvent.ACTION_DOWN, x0, y0);
        for (int i = 1; i <= 8; i++) {
            touch(view, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 8, y0 + (y1 - y0) * i / 8);
        }
        touch(view, MotionEvent.ACTION_UP, x1, y1);
    }
}
