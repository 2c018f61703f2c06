/*
 * Runs one store job chosen by kind. Kind 0 recovers open segments saved as JSON and inserts each
 * one as a play. Kind 1 wipes the plays table along with the dropped and open_segments meta. Other
 * kinds build a share provider authority from a context's package name. Database work holds the
 * lock on owner.second and uses the PlaysDbHelper in owner.third.
 */
package app.collector;

import app.functions.ValueProvider;
import app.collections.EmptyList;
import model.AppRef;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.plugin.MultiPlugin;
import kotlin.Unit;

public final class StoreTask implements ValueProvider {
    public final int kind;
    public final Object owner;

    public StoreTask(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public Object get() {
        switch (this.kind){
            case 0: {
                final MultiPlugin owner = (MultiPlugin) this.owner;
                List segs;
                synchronized (owner.second) {
                    final SQLiteDatabase db = ((PlaysDbHelper) owner.third).getWritableDatabase();
                    final String json = MultiPlugin.readMeta(db, "open_segments");
                    // When no segments are saved, the result is the empty list and nothing is
                    // deleted.
                    if (json == null) {
                        segs = EmptyList.instance;
                    } else {
                        // The key is removed before parsing, so saved segments are consumed once,
                        // whether or not they parse.
                        db.delete("meta", "k = ?", new String[]{"open_segments"});
                        try {
                            final org.json.JSONArray array = new org.json.JSONArray(json);
                            final int n = array.length();
                            segs = new ArrayList<>(n);
                            for (int i = 0; i < n; i++) {
                                final org.json.JSONObject obj = array.getJSONObject(i);
                                obj.getClass();
                                segs.add(MultiPlugin.fromJson(obj));
                            }
                        } catch (org.json.JSONException e) {
                            // A parse error drops every segment, including those already read.
                            segs = EmptyList.instance;
                        }
                    }
                }
                // The inserts run after the lock on owner.second is released.
                final Iterator iterator = segs.iterator();
                while (iterator.hasNext()) {
                    final Object segment = iterator.next();
                    owner.insertPlay((PlayRecord) segment);
                }
                return Unit.INSTANCE;
            }
            case 1: {
                final MultiPlugin owner = (MultiPlugin) this.owner;
                synchronized (owner.second) {
                    final SQLiteDatabase db = ((PlaysDbHelper) owner.third).getWritableDatabase();
                    db.delete("plays", null, null);
                    db.delete("meta", "k = ?", new String[]{"dropped"});
                    db.delete("meta", "k = ?", new String[]{"open_segments"});
                }
                return Unit.INSTANCE;
            }
            default: {
                final AppRef holder = (AppRef) this.owner;
                // Uses the context in first, and falls back to second when first is null.
                Context ctx = (Context) holder.first;
                if (ctx == null) ctx = (Context) holder.second;
                // For package a.b this gives a.b.flutter.share_provider.
                return ctx.getPackageName() + ".flutter.share_provider";
            }
        }
    }
}
