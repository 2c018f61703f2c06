/*
 * Applies one maintenance step to rows of the plays table chosen by event id; kind, fixed at
 * construction, picks the step. Each apply call takes a List<String> of ids and fetches the
 * database holder from Scrobbler.getDatabase(context). It locks on the holder's second element and
 * uses its third as a PlaysDbHelper for writes. Every branch returns Unit.INSTANCE, so callers get
 * no row counts.
 */
package app.collector;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import app.handlers.ArgList;
import functions.Transform;
import kotlin.Unit;
import app.plugin.MultiPlugin;

// Play-table operations on a list of event ids, each run under the store's lock.
// kind: 0 = delete the rows, 1 = release their leases, otherwise = count a failed attempt
public final class PlaysMaintenance implements Transform {

    public final int kind;
    public final Context context;

    public PlaysMaintenance(Context context, int kind) {
        this.kind = kind;
        this.context = context;
    }

    @Override
    public final Object apply(Object obj) {
        switch (kind) {
            case 0: {
                List<String> l = (List<String>) obj;
                // getClass() is called only for its null check, so a null list throws
                // NullPointerException before the database is fetched.
                l.getClass();
                MultiPlugin p = Scrobbler.getDatabase(this.context);
                synchronized (p.second) {
                    // An empty list still takes the lock but never opens the writable database.
                    // Otherwise the placeholder list is sized by l.size() to match the id array,
                    // which is bound as selection arguments.
                    if (!l.isEmpty()) {
                        ((PlaysDbHelper) p.third).getWritableDatabase().delete(
                            "plays", "event_id IN (" + MultiPlugin.placeholders(l.size()) + ")",
                            (String[]) l.toArray(new String[0]));
                    }
                }
                return Unit.INSTANCE;
            }
            case 1: {
                List<String> l = (List<String>) obj;
                l.getClass();
                MultiPlugin u = Scrobbler.getDatabase(this.context);
                synchronized (u.second) {
                    if (!l.isEmpty()) {
                        ContentValues cv = new ContentValues();
                        // Only lease_until_ms changes; attempts and all other columns stay as they
                        // were.
                        cv.put("lease_until_ms", 0);
                        ((PlaysDbHelper) u.third).getWritableDatabase().update(
                            "plays", cv, "event_id IN (" + MultiPlugin.placeholders(l.size()) + ")",
                            (String[]) l.toArray(new String[0]));
                    }
                }
                return Unit.INSTANCE;
            }
            default:
                // Bumps the attempts of the given rows and releases their leases, then deletes the rows
                // that have reached 5 attempts; both steps run in one transaction.
                {
                    List<String> l = (List<String>) obj;
                    l.getClass();
                    MultiPlugin db = Scrobbler.getDatabase(this.context);
                    synchronized (db.second) {
                        if (!l.isEmpty()) {
                            SQLiteDatabase w = ((PlaysDbHelper) db.third).getWritableDatabase();
                            String[] ids = (String[]) l.toArray(new String[0]);
                            // If either statement throws, endTransaction runs without
                            // setTransactionSuccessful and the whole change rolls back, so the
                            // bump is never kept without the delete.
                            w.beginTransaction();
                            try {
                                w.execSQL(
                                    "UPDATE plays SET attempts = attempts + 1, lease_until_ms = 0 WHERE event_id IN (" + MultiPlugin.placeholders(l.size()) + ")", ids);
                                // the attempt limit is bound first, followed by the ids
                                ArgList args = new ArgList(17);
                                ((ArrayList) args.items).add(String.valueOf(5));
                                args.addAll(ids);
                                String[] argArray = new String[((ArrayList) args.items).size()];
                                // Worked case: ids [a, b] give the arguments [5, a, b]. If a held
                                // 4 attempts and b held 1, the update makes them 5 and 2. Row a is
                                // deleted, and row b stays with a zero lease.
                                w.delete("plays", "attempts >= ? AND event_id IN (" + MultiPlugin.placeholders(l.size()) + ")",
                                    (String[]) ((ArrayList) args.items).toArray(argArray));
                                w.setTransactionSuccessful();
                            } finally {
                                w.endTransaction();
                            }
                        }
                    }
                    return Unit.INSTANCE;
                }
        }
    }
}
