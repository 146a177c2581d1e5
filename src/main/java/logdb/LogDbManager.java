/*
 * Keeps one shared log database and a LogStore for the whole process. init opens the database
 * through LogDbHelper and must run first. Until then store is null, so insert does nothing and
 * contains answers false.
 */
package logdb;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import logmodel.LogRecord;
import logstore.LogStore;
import report.ErrorReporter;

public class LogDbManager {
    public static volatile LogDbManager instance;
    public SQLiteDatabase database;
    public LogStore store;

    /**
     * Double-checked locking; the volatile field makes the new instance visible to threads that
     * skip the lock.
     */
    public static LogDbManager getInstance() {
        if (instance == null) {
            synchronized (LogDbManager.class) {
                if (instance == null) {
                    instance = new LogDbManager();
                }
            }
        }
        return instance;
    }

    public void init(Context context) {
        try {
            // A failure to open is reported and leaves database null; store is created anyway.
            this.database = new LogDbHelper(context).getWritableDatabase();
        } catch (Throwable th) {
            ErrorReporter.report(th);
        }
        this.store = new LogStore();
    }

    public synchronized void insert(LogRecord record) {
        LogStore logStore = this.store;
        if (logStore != null) {
            logStore.insert(this.database, record);
        }
    }

    public synchronized boolean contains(String keyword) {
        LogStore logStore = this.store;
        if (logStore != null) {
            return logStore.contains(this.database, keyword);
        }
        return false;
    }
}
