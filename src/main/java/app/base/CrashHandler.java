package app.base;

import android.widget.Toast;

import app.util.ExceptionUtil;
import app.thread.ThreadUtils;
import analytics.ApiClient;

/**
 * Reports uncaught exceptions, then passes them to the previous handler so the default crash
 * behaviour still runs.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    public Thread.UncaughtExceptionHandler defaultHandler;

    public CrashHandler(Thread.UncaughtExceptionHandler dh) {

        defaultHandler = dh;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        String msg = ex.getMessage();
        // Exceptions report their full stack trace; other Throwables, such as Errors, report only
        // their message, which may be null.
        if (ex instanceof Exception) {
            msg = ExceptionUtil.getStackTraceString((Exception) ex);
        }

        ThreadUtils.runOnMainThread(CrashHandler::showCrashToast);

        // Block until the crash report has been handed over before passing on to the default handler
        final Object waitLock = new Object();
        final boolean[] reportDone = new boolean[1];
        String finalMsg = msg;
        // The report runs on another thread while this thread waits on waitLock until
        // the report has finished, whether or not it succeeded.
        ThreadUtils.runAsync(() -> {
            try {
                showCrashAndNotify(finalMsg, waitLock);
            } finally {
                synchronized (waitLock) {
                    reportDone[0] = true;
                    waitLock.notifyAll();
                }
            }
        });

        synchronized (waitLock) {
            try {
                while (!reportDone[0]) {
                    waitLock.wait();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // When no previous handler was given, nothing further happens here.
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, ex);
        }
    }

    public static void showCrashToast() {
        Toast.makeText(AppEnvironment.getContext(), "应用程序崩溃了!", Toast.LENGTH_SHORT).show();
    }

    public static void showCrashAndNotify(String msg, final Object waitLock) {
        ApiClient.reportCrash(msg);
        synchronized (waitLock) {
            waitLock.notifyAll();
        }
    }
}
