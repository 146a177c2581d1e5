/*
 * Opens the SQLite file npth_log.db at version 1 and passes a newly created database to
 * LogStore.create.
 */
package logdb;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.bytedance.sdk.openadsdk.api.plugin.xj_2;

import logstore.LogStore;

public class LogDbHelper extends SQLiteOpenHelper {

    /**
     * The version is fixed at 1 and this does nothing, so no schema change is applied.
     */
    @Override // android.database.sqlite.SQLiteOpenHelper
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public LogDbHelper(Context context) {
        super(new xj_2(context), "npth_log.db", (SQLiteDatabase.CursorFactory) null, 1);
    }

    @Override // android.database.sqlite.SQLiteOpenHelper
    public void onCreate(SQLiteDatabase db) {
        new LogStore().create(db);
    }
}
