/*
 * Uncaught-exception handler that shows a crash toast and reports the formatted trace on a
 * background thread. It blocks the crashing thread until the report returns, then hands the crash
 * to the handler it was constructed with. The toast goes to the UI thread and the report goes to
 * the background, while the crashing thread waits on a private lock that logCrashAndResume
 * releases.
 */
package app.storage;

import android.widget.Toast;

import analytics.ApiClient;

import app.note.ExceptionFormatter;

import app.thread.ThreadUtils;

/*
 * 捕捉未处理的异常
 *
 * UncaughtException处理类,当程序发生Uncaught异常的时候,有该类来接棒.
 *
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    // 原有的UncaughtException处理类，处理完后交给它
    public Thread.UncaughtExceptionHandler defaultHandler;

    public CrashHandler(Thread.UncaughtExceptionHandler exceptionHandler) {
        defaultHandler = exceptionHandler;
    }

    public static void showCrashToast() {
        Toast.makeText(AppPaths.getContext(), "应用程序崩溃了!", Toast.LENGTH_SHORT).show();
    }

    /**
     * 当UncaughtException发生时会转入该重写的方法来处理
     */
    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        String stacktrace;
        // Errors and other non-Exception throwables contribute only their message, which may be
        // null.
        if (ex instanceof Exception) {
            stacktrace = ExceptionFormatter.toStackString((Exception) ex);
        } else {
            stacktrace = ex.getMessage();
        }

        ThreadUtils.runOnUiThread(CrashHandler::showCrashToast);
        final Object obj = new Object();
        final String message = stacktrace;

        // 等待后台上报完成. The report starts while the lock is held, so its notifyAll cannot come
        // before this wait.
        synchronized (obj) {
            ThreadUtils.runInBackground(() -> logCrashAndResume(message, obj));
            try {
                // Waits with no timeout until the report notifies; an interrupt ends the wait
                // early and falls through to the previous handler.
                obj.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // When no previous handler was supplied, the crash goes no further than this method.
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, ex);
        }
    }

    /**
     * Must lock the same object the crashing thread waits on; notifyAll cannot run until that
     * thread has released the lock by entering wait.
     */
    public static void logCrashAndResume(String message, Object obj) {
        ApiClient.reportCrash(message);

        synchronized (obj) {
            obj.notifyAll();
        }
    }
}
