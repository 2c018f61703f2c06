/*
 * Runs one SQLite job on the plays store, chosen by kind. Kind 0 makes the stored owner match the
 * argument. Kind 1 inserts a PlayRecord through MultiPlugin.insertPlay. Other kinds save a list of
 * PlayRecords as the open_segments JSON. Kind 0 and the other kinds hold the lock on store.second
 * and open the database through the PlaysDbHelper in store.third.
 */
package app.collector;

import app.functions.ValueProvider;
import app.collections.CollectionSizes;
import app.io.Closeables;
import app.values.ValueConverters;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import app.plugin.MultiPlugin;
import kotlin.Unit;

import org.json.JSONArray;
import org.json.JSONException;

public final class DatabaseTask implements ValueProvider {
    public final int kind;
    public final MultiPlugin owner;
    public final Object argument;

    public DatabaseTask(MultiPlugin owner, Object argument, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.argument = argument;
    }

    @Override
    public Object get() {
        switch (this.kind) {
            case 0: {
                final MultiPlugin store = this.owner;
                final Object arg = this.argument;
                synchronized (store.second) {
                    final SQLiteDatabase db = ((PlaysDbHelper) store.third).getWritableDatabase();
                    final String owner = MultiPlugin.readMeta(db, "owner");
                    // при смене владельца накопленные записи удаляются
                    if (!ValueConverters.equal(owner, arg)) {
                        // The clearing and the new owner commit together; endTransaction without
                        // setTransactionSuccessful rolls all of it back.
                        db.beginTransaction();
                        int rows;
                        try {
                            final Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM plays", null);
                            try {
                                // A query that returns no row counts as zero rows.
                                rows = cursor.moveToFirst() ? cursor.getInt(0) : 0;
                            } catch (Throwable th) {
                                // Closes the cursor while keeping the original error, then
                                // rethrows that error.
                                Closeables.closeFinally(cursor, th);
                                throw th;
                            }
                            cursor.close();
                            // For example, with stored owner a, argument b and 3 plays, the plays
                            // and the dropped and open_segments meta are cleared before b is
                            // written.
                            if (rows > 0) {
                                db.delete("plays", null, null);
                                db.delete("meta", "k = ?", new String[]{"dropped"});
                                db.delete("meta", "k = ?", new String[]{"open_segments"});
                            }
                            // open_segments is removed on every owner change, even when there are
                            // no plays.
                            db.delete("meta", "k = ?", new String[]{"open_segments"});
                            MultiPlugin.writeMeta(db, "owner", (String) arg);
                            // Without this call the owner write and every delete are rolled back.
                            db.setTransactionSuccessful();
                        } finally {
                            db.endTransaction();
                        }
                    }
                }
                return Unit.INSTANCE;
            }
            case 1:
                this.owner.insertPlay((PlayRecord) this.argument);
                return Unit.INSTANCE;
            default: {
                final MultiPlugin store = this.owner;
                final ArrayList segments = (ArrayList) this.argument;
                synchronized (store.second) {
                    final SQLiteDatabase db = ((PlaysDbHelper) store.third).getWritableDatabase();
                    // An empty list removes the key instead of storing an empty array.
                    if (segments.isEmpty()) {
                        db.delete("meta", "k = ?", new String[]{"open_segments"});
                    } else {
                        final ArrayList list = new ArrayList<>(CollectionSizes.sizeOrDefault(segments));
                        final int size = segments.size();
                        try {
                            for (int i = 0; i < size; i++) {
                                list.add(MultiPlugin.toJson((PlayRecord) segments.get(i)));
                            }
                        } catch (JSONException e) {
                            throw new IllegalStateException(e);
                        }
                        // Stored as one JSON text under open_segments, the key that StoreTask kind
                        // 0 reads back.
                        final String json = new JSONArray(list).toString();
                        MultiPlugin.writeMeta(db, "open_segments", json);
                    }
                }
                return Unit.INSTANCE;
            }
        }
    }
}
