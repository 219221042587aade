/*
 * Opens the SQLite database that stores event rows and creates its one table from the shared
 * create-table template, with this instance's table name filled in.
 */
package app.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.reyun.solar.engine.report.SolarEngineEventTable;

import analytics.util.Logger;

public class EventDbHelper extends SQLiteOpenHelper {

    public final String tableName;

    public EventDbHelper(Context context, String dbName, String tableName) {
        // Schema version 2; a stored version that differs from it triggers onUpgrade or
        // onDowngrade.
        super(context, dbName, null, 2);
        this.tableName = tableName;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        if (EventCursorUtils.isNull(db)) {
            return;
        }
        try {
            // Errors are only logged, so a failed create leaves the database without the table.
            db.execSQL(String.format(SolarEngineEventTable.SQL_CREATE_TABLE, tableName));
        } catch (Exception e) {
            Logger.error("TrackManager", "create table error", e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (EventCursorUtils.isNull(db)) {
            return;
        }
        try {
            // Upgrading drops and recreates the table, so stored event rows are discarded rather
            // than migrated.
            db.execSQL(String.format(SolarEngineEventTable.SQL_DROP_TABLE, tableName));
            db.execSQL(String.format(SolarEngineEventTable.SQL_CREATE_TABLE, tableName));
        } catch (Exception e) {
            Logger.error("TrackManager", "upgrade table error", e);
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (EventCursorUtils.isNull(db)) {
            return;
        }
        try {
            // Downgrades take the same drop-and-recreate path as upgrades, which again discards
            // stored rows.
            db.execSQL(String.format(SolarEngineEventTable.SQL_DROP_TABLE, tableName));
            db.execSQL(String.format(SolarEngineEventTable.SQL_CREATE_TABLE, tableName));
        } catch (Exception e) {
            Logger.error("TrackManager", "downgrade table error", e);
        }
    }

}
