package app.thread;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Background executor and main-thread Handler shared by the whole app.
 */
public abstract class ThreadUtils {
    public static final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "xbreader-worker");
        thread.setDaemon(true);
        return thread;
    });
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void runInBackground(Runnable runnable) {
        executor.execute(runnable);
    }

    public static void execute(Runnable runnable) {
        runInBackground(runnable);
    }

    public static void runAsync(Runnable runnable) {
        runInBackground(runnable);
    }

    public static void runOnBackground(Runnable runnable) {
        runInBackground(runnable);
    }

    public static void runAsyncDelayed(Runnable runnable, long delayMillis) {
        mainHandler.postDelayed(() -> runInBackground(runnable), delayMillis);
    }

    /** Always posts, even from the main thread. */
    public static void post(Runnable runnable) {
        mainHandler.post(runnable);
    }

    /** Runs at once on the main thread, else posts to it. */
    public static void runOnUiThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    public static void runOnMainThread(Runnable runnable) {
        runOnUiThread(runnable);
    }

    public static void runOnUi(Runnable runnable) {
        runOnUiThread(runnable);
    }

    public static void runOnMain(Runnable runnable) {
        runOnUiThread(runnable);
    }

    public static void postDelayed(Runnable runnable, long delayMillis) {
        mainHandler.postDelayed(runnable, delayMillis);
    }

    public static void postDelayedUi(Runnable runnable, long delayMillis) {
        postDelayed(runnable, delayMillis);
    }

    public static void runDelayed(Runnable runnable, long delayMillis) {
        postDelayed(runnable, delayMillis);
    }

    public static void runLater(Runnable runnable, long delayMillis) {
        postDelayed(runnable, delayMillis);
    }

    public static void runOnUiDelayed(Runnable runnable, long delayMillis) {
        postDelayed(runnable, delayMillis);
    }

    public static void runOnUiThreadDelayed(Runnable runnable, long delayMillis) {
        postDelayed(runnable, delayMillis);
    }

    /** Thread.sleep that swallows the interrupt (callers poll in loops). */
    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ignored) {
        }
    }
}
