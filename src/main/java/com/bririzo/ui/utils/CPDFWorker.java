/*
 * Runs background jobs one at a time for each CPDFWorker on a pool shared by all workers, and
 * delivers results on the main thread. enqueue wraps a Job in a TRunnable and adds it to this
 * worker's queue, starting it only when nothing is active. Each TRunnable, when it finishes, calls
 * scheduleNext in its finally block, which polls the next wrapper or leaves mActive null. A result
 * reaches onPostExecute through a main-looper Handler unless the job was cancelled. Tasks that the
 * static pool rejects go to a backup pool that is created on first need.
 */
package com.bririzo.ui.utils;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.Nullable;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * PDFWorker
 * <p>
 * Runs queued jobs one after another on a background thread pool and
 * posts their results to the main thread.
 * <p>
 * 后台依次执行任务，并在主线程回调结果
 */
public class CPDFWorker {

    private static final String LOG_TAG = "TWorker";

    private static final int CORE_POOL_SIZE = 2;
    private static final int MAXIMUM_POOL_SIZE = 20;
    private static final int BACKUP_POOL_SIZE = 5;
    private static final int KEEP_ALIVE_SECONDS = 3;
    /**
     * Limit on pending jobs per worker. The running job has already been polled from the queue, so
     * it does not count.
     */
    private static final int MAX_QUEUE_SIZE = 100;

    public static final Executor THREAD_POOL_EXECUTOR;

    /**
     * One factory serves both pools, so thread names share a single counter, such as "TWorker #1"
     * and "TWorker #2".
     */
    private static final ThreadFactory sThreadFactory = new ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger(1);
        public Thread newThread(Runnable r) {
            return new Thread(r, "TWorker #" + mCount.getAndIncrement());
        }
    };

    private static LinkedBlockingQueue<Runnable> sBackupExecutorQueue;

    private static ThreadPoolExecutor sBackupExecutor;
    private Handler handler;
    private ConcurrentLinkedQueue<TRunnable> jobs;

    static {
        ThreadPoolExecutor sPoolExecutor = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE_SECONDS,
            TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), sThreadFactory);

        // The backup pool is built lazily under the handler's own lock, so it is only created
        // once. allowCoreThreadTimeOut lets its five threads end after three idle seconds.
        RejectedExecutionHandler sRunOnSerialPolicy = new RejectedExecutionHandler() {
            public void rejectedExecution(Runnable r, ThreadPoolExecutor e) {
                Log.w(LOG_TAG, "Exceeded ThreadPoolExecutor pool size");
                synchronized (this) {
                    if (sBackupExecutor == null) {
                        sBackupExecutorQueue = new LinkedBlockingQueue<Runnable>();
                        sBackupExecutor = new ThreadPoolExecutor(BACKUP_POOL_SIZE, BACKUP_POOL_SIZE, KEEP_ALIVE_SECONDS,
                            TimeUnit.SECONDS, sBackupExecutorQueue, sThreadFactory);
                        sBackupExecutor.allowCoreThreadTimeOut(true);
                    }
                }
                sBackupExecutor.execute(r);
            }
        };
        sPoolExecutor.setRejectedExecutionHandler(sRunOnSerialPolicy);
        THREAD_POOL_EXECUTOR = sPoolExecutor;
    }

    public CPDFWorker() {
        // The Handler is bound to the main looper, so every onPostExecute runs on the UI thread,
        // whichever pool thread ran the job.
        handler = new Handler(Looper.getMainLooper());
        jobs = new ConcurrentLinkedQueue<>();
    }

    /**
     * The wrapper handed to the pool most recently, or null once the queue has run dry. It is read
     * and written only under this worker's lock.
     */
    private Runnable mActive;

    private synchronized void scheduleNext() {
        // The assignment and the null check happen together: an empty queue sets mActive to null,
        // which lets the next enqueue start work again.
        if ((mActive = jobs.poll()) != null) {
            THREAD_POOL_EXECUTOR.execute(mActive);
        }
    }

    /**
     * A null job is ignored, and when 100 jobs are pending a new one is dropped without notice. A
     * dropped job never has its wrapper built, so onPreExecute is not called for it.
     */
    public void enqueue(Job job) {
        if (job == null) {
            return;
        }
        if (jobs.size() >= MAX_QUEUE_SIZE) {
            return;
        }
        // The wrapper's completion callback is scheduleNext, which chains the jobs so the next one
        // starts only after the current one ends.
        job.runnable = new TRunnable(job, handler, () -> scheduleNext());
        synchronized (this) {
            jobs.offer(job.runnable);
            // Only an idle worker starts right away. Otherwise the new job waits until the running
            // job's finally block polls it.
            if (mActive == null) {
                scheduleNext();
            }
        }
    }

    public void clear(Job job) {
        if (job == null) {
            return;
        }
        // Setting the flag also covers a job that is already running: it still finishes
        // doInBackground, but its onPostExecute is skipped if the flag is set before the check in
        // run.
        job.cancel.set(true);
        if (job.runnable != null) {
            jobs.remove(job.runnable);
        }
    }

    public void clearAll() {
        // Iterating a ConcurrentLinkedQueue does not throw on concurrent change. Each pending job
        // is flagged as cancelled before the queue is emptied.
        for (TRunnable runnable : jobs) {
            if (runnable != null) {
                clear(runnable.job);
            }
        }
        jobs.clear();
    }


    /**
     * doInBackground runs on a pool thread, onPreExecute runs on the thread that calls enqueue,
     * and onPostExecute runs on the main thread.
     */
    public static abstract class Job<Result> {

        private AtomicBoolean cancel = new AtomicBoolean();

        /**
         * Set by enqueue so that clear can remove this job's pending wrapper from the queue.
         */
        private volatile TRunnable runnable;

        public abstract Result doInBackground();

        public void onPreExecute() {
        }

        public void onPostExecute(@Nullable Result result) {
        }

        public boolean isCancelled() {
            return cancel.get();
        }

    }


    public static class TRunnable implements Runnable {

        private Job job;

        private Handler handler;

        private Runnable runnable;

        public TRunnable(Job job, Handler handler, Runnable runnable) {
            this.job = job;
            this.handler = handler;
            this.runnable = runnable;
            // onPreExecute runs here, while enqueue builds the wrapper, so it runs on the caller's
            // thread before the job is queued.
            job.onPreExecute();
        }

        @Override public void run() {
            try {
                Object object = job.doInBackground();
                // Cancellation is checked only after the background work ends. A cancel that comes
                // after the post still lets onPostExecute run.
                if (!job.cancel.get()) {
                    handler.post(() -> job.onPostExecute(object));
                }
            } finally {
                // The finally block schedules the next job even if doInBackground throws. The
                // exception then still propagates to the pool thread.
                runnable.run();
            }
        }
    }

}
