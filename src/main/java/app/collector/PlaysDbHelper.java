/*
 * Creates and upgrades the SQLite schema: a plays table keyed by event_id with an index on
 * started_at_ms, and a meta key/value table.
 */
package app.collector;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class PlaysDbHelper extends SQLiteOpenHelper {
    @Override
    public final void onCreate(SQLiteDatabase db) {
        // Fresh databases already get the attempts column here, so onUpgrade only adds it to ones
        // created before version 2.
        db.execSQL("CREATE TABLE plays (\n    event_id TEXT PRIMARY KEY,\n    provider TEXT NOT NULL,\n    pkg TEXT NOT NULL,\n    title TEXT NOT NULL,\n    artists TEXT NOT NULL,\n    album TEXT,\n    duration_ms INTEGER,\n    media_id TEXT,\n    started_at_ms INTEGER NOT NULL,\n    played_ms INTEGER NOT NULL,\n    end_state TEXT,\n    lease_until_ms INTEGER NOT NULL DEFAULT 0,\n    attempts INTEGER NOT NULL DEFAULT 0\n)");
        db.execSQL("CREATE INDEX plays_started ON plays(started_at_ms)");
        // buildSnapshot reads the dropped counter from this table.
        db.execSQL("CREATE TABLE meta (k TEXT PRIMARY KEY, v TEXT NOT NULL)");
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 2) {
            db.execSQL("ALTER TABLE plays ADD COLUMN attempts INTEGER NOT NULL DEFAULT 0");
        }
    }

    public PlaysDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }
}
