/*
 * Bundles several unrelated bridge roles into one class, and the constructor's fixed kind decides
 * how the untyped slots first, second and third are cast. The roles are a SQLite play-history
 * store (insert, trim, lease), an event-channel message handler, and a chain of biometric
 * secure-storage continuations. Others are a key-event router into text input, a per-activity
 * layout notifier, a URL launcher using custom tabs or a web view, a per-renderer timestamp
 * throttle and an accessibility forwarder. Each method assumes the slot layout its constructor
 * built, so calling it on an instance of another kind fails on a cast or a null slot. The
 * biometric continuations chain instances: one kind's onSuccess builds the next instance and
 * finally notifies a stored callback.
 */
package app.plugin;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricManager.Authenticators;
import android.hardware.biometrics.BiometricPrompt;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;
import android.text.InputType;
import android.text.Selection;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;

import app.bridge.BrowserOptions;
import app.bridge.LinkOpener;
import app.bridge.NativeCommandHandler;
import app.bridge.NoActivityException;
import app.bridge.WebViewOptions;
import app.bridgeapi.AuthCallback;
import app.bridgeapi.BiometricStorage;
import app.bridgeapi.BiometricStorageHolder;
import app.bridgeapi.ChannelResultCallback;
import app.bridgeapi.KeyNames;
import app.bridgeapi.PendingCall;
import app.bridgeapi.ResultDispatcher;
import app.bridgeapi.StorageOptions;
import app.browser.Api34Impl;
import app.browser.Api36Impl;
import app.builders.StringArgs;
import app.callbacks.ResultCallback;
import app.calls.MethodCall;
import app.channel.ChannelInfo;
import app.channel.EventSink;
import app.channel.EventStreamHandler;
import app.channel.MessageCodecs;
import app.channel.MessageHandler;
import app.channel.MethodCodec;
import app.collections.CollectionSizes;
import app.collections.CollectionUtils;
import app.collections.EmptyList;
import app.collections.IndexIterator;
import app.collector.PlayRecord;
import app.collector.PlaysDbHelper;
import app.collector.SessionOutcome;
import app.common.Preconditions;
import app.common.WindowLayout;
import app.crypto.KeyCipherAlgorithm;
import app.crypto.StorageCipher;
import app.engine.EngineConfig;
import app.enums.OutcomeEntries;
import app.functions.ValueProvider;
import app.handlers.ArgList;
import app.io.Closeables;
import app.keyboard.MessengerWrapper;
import app.keywrap.KeyWrapper;
import app.messaging.BinaryReply;
import app.messaging.MessengerHandle;
import app.text.IntParser;
import app.threads.NamedThreadFactoryHolder;
import app.util.Logger;
import app.values.ValueConverters;
import app.view.KeyChannelResponder;
import app.view.PendingSession;
import app.view.Registrar;
import app.view.RootHost;
import app.view.SessionCallback;
import app.view.SessionHolder;

import functions.Transform;

import io.flutter.embedding.engine.FlutterJNI;
import io.flutter.plugin.editing.InputConnectionAdaptor;
import io.flutter.plugin.editing.TextInputPlugin;
import io.flutter.plugins.urllauncher.WebViewActivity;
import io.flutter.view.AccessibilityBridge;

import util.Functions;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.security.Key;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;

import javax.crypto.Cipher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// One class serving several roles; kind selects the role and the meaning of first, second and third.
public final class MultiPlugin implements LinkOpener, AuthCallback, MessageHandler {
    /**
     * Role selector fixed at construction; onSuccess and onFailure switch on it, and the other
     * methods depend on it only through the casts they apply to the slots.
     */
    public final int kind;

    /**
     * Meaning depends on kind. For the play store (kind 5), first is the time source, second the
     * lock object and third the database helper. For kind 18, first is the stream handler, second
     * the active sink and third the channel info.
     */
    public Object first;
    public Object second;
    public Object third;

    /**
     * Shared instance built lazily by getInstance; it is a kind 13 instance whose slots hold the
     * engine config, a logger and the thread pool.
     */
    public static MultiPlugin instance;

    /**
     * Kind 13 starts with empty slots for getInstance to fill, and kind 17 gets a concurrent
     * queue. Every other kind gets three hash maps, the layout that throttle reads: first the last
     * outputs, second the stored durations, third the last-seen times.
     */
    public MultiPlugin(int kind) {
        this.kind = kind;
        switch (kind) {
            case 13:
                break;
            case 17:
                this.first = new ConcurrentLinkedQueue();
                break;
            default:
                this.first = new HashMap();
                this.second = new HashMap();
                this.third = new HashMap();
                break;
        }
    }

    /**
     * Kind 15 key router. first holds the two responders that handleKeyEvent offers each event to,
     * second is the set of events currently being redispatched by sendKeyToInput, and third is the
     * registrar, which also serves as the root host.
     */
    public MultiPlugin(Registrar registrar) {
        this.kind = 15;
        this.second = new HashSet();
        this.third = registrar;
        RootHost host = (RootHost) registrar;
        this.first = new PendingSession[]{new KeyChannelResponder(host.getBinaryMessenger()), new MethodCall(new MessengerWrapper(host.getBinaryMessenger()))};
        new ArgList(host.getBinaryMessenger()).registry = this;
    }

    /**
     * Kind 16 listens on the accessibility channel with the standard codec. It keeps the
     * FlutterJNI in second so the two dispatch methods can forward semantics actions to the
     * engine.
     */
    public MultiPlugin(MessengerHandle messenger, FlutterJNI flutterJNI) {
        this.kind = 16;
        ArgList handler = new ArgList(18, this);
        ResultCallback channel = new ResultCallback(messenger, "flutter/accessibility", MessageCodecs.STANDARD, null);
        this.first = channel;
        channel.setHandler(handler);
        this.second = flutterJNI;
    }

    /**
     * Kind 5 builds the play store: a time source in first that trimPlays and leasePlays read as a
     * ValueProvider, and a plain object in second that insertPlay and leasePlays synchronize on.
     * Third is a helper for plays.db opened with version 2. Any other kind keeps the context in
     * first, which hasCustomTabsPackage reads, and a NativeCommandHandler in second.
     */
    public MultiPlugin(Context context, int kind) {
        this.kind = kind;
        if (kind != 5) {
            this.first = context;
            this.second = new NativeCommandHandler(context, 0);
            return;
        }
        Functions clock = new Functions(5);
        this.first = clock;
        this.second = new Object();
        Context applicationContext = context.getApplicationContext();
        File noBackupFilesDir = context.getNoBackupFilesDir();
        // The file lives in the no-backup files directory, so the platform leaves the database out
        // of automatic backups.
        PlaysDbHelper dbHelper = new PlaysDbHelper(applicationContext, new File(noBackupFilesDir, "plays.db").getPath(), null, 2);
        this.third = dbHelper;
    }

    /**
     * Kind 0 layout notifier. first is the registry holding listeners, and second is the lock
     * guarding third, a weak map from activity to its last layout, so entries for activities that
     * have been collected drop out on their own.
     */
    public MultiPlugin(ArgList registry) {
        this.kind = 0;
        this.first = registry;
        this.second = new ReentrantLock();
        this.third = new WeakHashMap();
    }

    /**
     * Kind 4 keeps the given tracker in first and an empty map in second.
     */
    public MultiPlugin(Transform tracker) {
        this.kind = 4;
        this.first = tracker;
        this.second = new HashMap();
    }

    /**
     * Generic constructor taking the slots in the order first, second, third.
     */
    public MultiPlugin(Object firstValue, Object secondValue, Object thirdValue, int kind) {
        this.kind = kind;
        this.first = firstValue;
        this.second = secondValue;
        this.third = thirdValue;
    }

    /**
     * Same as the previous constructor but with the argument order third, first, second; the
     * boolean only selects this overload. The biometric continuations in onSuccess use it, so new
     * MultiPlugin(storage, callback, key, 7, false) gives third = storage, first = callback,
     * second = key.
     */
    public MultiPlugin(Object thirdValue, Object firstValue, Object secondValue, int kind, boolean reordered) {
        this.kind = kind;
        this.third = thirdValue;
        this.first = firstValue;
        this.second = secondValue;
    }

    /**
     * Kind 18 event-channel handler. second tracks the current sink and stays empty until a listen
     * call arrives.
     */
    public MultiPlugin(ChannelInfo channelInfo, EventStreamHandler eventStreamHandler) {
        this.kind = 18;
        this.third = channelInfo;
        this.second = new AtomicReference();
        this.first = eventStreamHandler;
    }


    /**
     * Builds the bound-parameter list for an IN clause by joining n question marks with commas.
     * The number of placeholders then matches the values appended to the argument list; leasePlays
     * uses it for both provider ids and event ids.
     */
    public static String placeholders(int n) {
        List<String> qs = new ArrayList<>(n);
        for (int i = 0; i < n; i++) qs.add("?");
        return CollectionUtils.joinToString(qs, ",", null, null, null, 62);
    }

    public static void writeMeta(SQLiteDatabase db, String k, String v) {
        ContentValues cv = new ContentValues();
        cv.put("k", k);
        cv.put("v", v);
        // Writing a key that is already there replaces its row.
        db.insertWithOnConflict("meta", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Returns the v column of the first meta row whose key is k, or null when there is none. The
     * cursor is closed on the normal path and through closeFinally on a throw. Checked exceptions
     * are rethrown unchecked via sneakyThrow.
     */
    public static String readMeta(SQLiteDatabase db, String k) {
        try {
            Cursor c = db.rawQuery("SELECT v FROM meta WHERE k = ?", new String[]{ k });
            String v;
            try {
                v = c.moveToFirst() ? c.getString(0) : null;
            } catch (Throwable th) {
                Closeables.closeFinally(c, th);
                throw th;
            }
            c.close();
            return v;
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    /**
     * Serialises a record through its map form. Lists become JSONArray, and null values become
     * JSONObject.NULL, because putting a plain null into a JSONObject removes the key instead of
     * storing it; fromJson reads the optional fields back with isNull.
     */
    public static JSONObject toJson(PlayRecord record) throws JSONException {
        JSONObject json = new JSONObject();
        for (Object item : ValueConverters.toMap(record).entrySet()) {
            Map.Entry entry = (Map.Entry) item;
            String key = (String) entry.getKey();
            Object value = entry.getValue();
            if (value instanceof List) {
                value = new JSONArray((Collection) value);
            } else if (value == null) {
                value = JSONObject.NULL;
            }
            json.put(key, value);
        }
        return json;
    }

    public static PlayRecord fromJson(JSONObject json) throws JSONException {
        // The fields read with getJSONArray, getString and getLong here and further down are
        // required; a missing one throws JSONException and no record is built.
        JSONArray artists = json.getJSONArray("artists");
        String eventId = json.getString("eventId");
        String provider = json.getString("provider");
        String pkg = json.getString("pkg");
        String title = json.getString("title");
        int length = artists.length();

        ArrayList artistNames = new ArrayList(length);
        for (int i = 0; i < length; i++) {
            String s = artists.getString(i);
            artistNames.add(s);
        }

        // isNull is true both for an absent key and for an explicit JSON null, so these optional
        // fields come back as Java null in either case.
        String album = json.isNull("album") ? null : json.getString("album");
        Long durationMs = json.isNull("durationMs") ? null : Long.valueOf(json.getLong("durationMs"));
        String mediaId = json.isNull("mediaId") ? null : json.getString("mediaId");

        long startedAtMs = json.getLong("startedAtMs");
        long playedMs = json.getLong("playedMs");
        String endStateCode = json.isNull("endState") ? null : json.getString("endState");
        // The end state is found by comparing its code string with each SessionOutcome entry in
        // turn; an unknown code leaves it null rather than failing.
        SessionOutcome endState = null;
        if (endStateCode != null) {
            OutcomeEntries entries = SessionOutcome.entries;
            IndexIterator iterator = new IndexIterator(0, entries);
            while (iterator.hasNext()) {
                Object element = iterator.next();
                if (((SessionOutcome) element).code.equals(endStateCode)) {
                    endState = (SessionOutcome) element;
                    break;
                }
            }
        }
        return new PlayRecord(eventId, provider, pkg, title, artistNames, album, durationMs, mediaId, startedAtMs, playedMs, endState);
    }

    /**
     * getColumnIndexOrThrow throws IllegalArgumentException when the column is not in the cursor.
     * A SQL NULL yields Java null here rather than a number, so callers can choose their own
     * default.
     */
    public static final Long getLongOrNull(Cursor cursor, String column) {
        int columnIndexOrThrow = cursor.getColumnIndexOrThrow(column);
        if (cursor.isNull(columnIndexOrThrow)) {
            return null;
        }
        return Long.valueOf(cursor.getLong(columnIndexOrThrow));
    }

    /**
     * Same pattern as getLongOrNull for text columns: an absent column throws, and a SQL NULL
     * gives null.
     */
    public static final String getStringOrNull(Cursor cursor, String column) {
        int columnIndexOrThrow = cursor.getColumnIndexOrThrow(column);
        if (cursor.isNull(columnIndexOrThrow)) {
            return null;
        }
        return cursor.getString(columnIndexOrThrow);
    }

    /**
     * Rebuilds a record from one plays row. Unlike fromJson it tolerates NULL columns: missing
     * text fields become empty strings, started_at_ms and played_ms become 0, and a NULL artists
     * column is parsed as "[]". The artists column holds the JSON array text that insertPlay
     * writes.
     */
    public static PlayRecord playFromCursor(Cursor cursor) throws JSONException {
        String arrayJsonString = getStringOrNull(cursor, "artists");
        JSONArray artistsArray = new JSONArray(arrayJsonString != null ? arrayJsonString : "[]");
        String eventIdString = getStringOrNull(cursor, "event_id");
        String eventId = eventIdString != null ? eventIdString : "";

        String providerString = getStringOrNull(cursor, "provider");
        String providerName = providerString != null ? providerString : "";

        String packageNameString = getStringOrNull(cursor, "pkg");
        String packageName = packageNameString != null ? packageNameString : "";

        String titleString = getStringOrNull(cursor, "title");
        String title = titleString != null ? titleString : "";

        ArrayList artistNames = new ArrayList(artistsArray.length());
        for (int i = 0; i < artistsArray.length(); i++) {
            String string = artistsArray.getString(i);
            artistNames.add(string);
        }

        String albumString = getStringOrNull(cursor, "album");
        Long durationMs = getLongOrNull(cursor, "duration_ms");
        String mediaIdString = getStringOrNull(cursor, "media_id");
        Long startedAt = getLongOrNull(cursor, "started_at_ms");
        long startedAtMs = startedAt != null ? startedAt.longValue() : 0L;
        Long playedMsL = getLongOrNull(cursor, "played_ms");
        long playedMs = playedMsL != null ? playedMsL.longValue() : 0L;

        OutcomeEntries entries = SessionOutcome.entries;
        IndexIterator iterator = new IndexIterator(0, entries);

        Object match = null;
        while (iterator.hasNext()) {
            Object next = iterator.next();
            // The end_state column is read again for each entry compared. A NULL end_state matches
            // no code, so the record gets a null end state.
            if (((SessionOutcome) next).code.equals(getStringOrNull(cursor, "end_state"))) {
                match = next;
                break;
            }
        }
        return new PlayRecord(eventId, providerName, packageName, title, artistNames, albumString, durationMs, mediaIdString, startedAtMs, playedMs, (SessionOutcome) match);
    }

    // Drops plays older than 90 days, caps the table at 20000 rows and adds the removed count to "dropped".
    public void trimPlays(SQLiteDatabase db) {
        try {
            // The cutoff is the current clock value minus 7,776,000,000 ms, which is 90 × 24 ×
            // 3600 × 1000, or 90 days. With a clock value of 10,000,000,000, rows started before
            // 2,224,000,000 are removed, and that delete count starts the running total.
            int deletedTotal = db.delete("plays", "started_at_ms < ?",
                    new String[]{String.valueOf(((Number) ((ValueProvider) this.first).get()).longValue() - 7776000000L)});

            // Counted after the age trim, so the row cap applies only to what remains.
            Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM plays", null);
            int currentCount;
            try {
                currentCount = cursor.moveToFirst() ? cursor.getInt(0) : 0;
            } catch (Throwable th) {
                Closeables.closeFinally(cursor, th);
                throw th;
            }
            cursor.close();
            // Example: 20,005 remaining rows give an excess of 5, so the five oldest rows by
            // started_at_ms, with ties broken by rowid, are deleted. The LIMIT sits in the
            // subquery, so the ordering decides which event ids are removed.
            if (currentCount > 20000) {
                int excess = currentCount - 20000;
                db.execSQL(
                        "DELETE FROM plays WHERE event_id IN (SELECT event_id FROM plays ORDER BY started_at_ms ASC, rowid ASC LIMIT ?)",
                        new Object[]{excess});
                // execSQL returns no row count, so the excess computed from the count is added to
                // the total instead.
                deletedTotal += excess;
            }
            // The dropped counter in the meta table is a running total across calls. A missing or
            // non-numeric stored value restarts it from 0 before this call's deletions are added.
            if (deletedTotal > 0) {
                String existingValue = readMeta(db, "dropped");
                int baseCount = 0;
                if (existingValue != null) {
                    Integer parsed = IntParser.parseOrNull(existingValue);
                    if (parsed != null) {
                        baseCount = parsed;
                    }
                }

                writeMeta(db, "dropped", String.valueOf(baseCount + deletedTotal));
            }
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    /**
     * Implements the event-channel protocol on one binary channel. listen installs a new sink,
     * cancel removes it, and any other method gets a null reply.
     */
    @Override
    public void onMessage(ByteBuffer message, BinaryReply callback) {
        AtomicReference activeSink = (AtomicReference) this.second;
        EventStreamHandler handler = (EventStreamHandler) this.first;
        ChannelInfo channelInfo = (ChannelInfo) this.third;

        String name = channelInfo.name;
        MethodCodec methodCodec = channelInfo.codec;

        String methodName = (String) methodCodec.decodeMethodCall(message).method;

        if (methodName.equals("listen")) {
            // getAndSet installs the new sink first. When an older stream was active, its handler
            // is cancelled before onListen; a failure there is only logged, so the new listen
            // still goes ahead.
            EventSink newSink = new EventSink(this);
            if (activeSink.getAndSet(newSink) != null) {
                try {
                    handler.onCancel();
                } catch (RuntimeException e) {
                    Log.e("EventChannel#" + name, "Failed to close existing event stream", e);
                }
            }
            try {
                handler.onListen(newSink);
                callback.reply(methodCodec.encodeSuccess(null));
                return;
            } catch (RuntimeException e) {
                activeSink.set(null);
                Log.e("EventChannel#" + name, "Failed to open event stream", e);
                callback.reply(methodCodec.encodeError("error", e.getMessage(), null));
                return;
            }
        } else if (methodName.equals("cancel")) {
            // The sink is cleared before onCancel runs, so a repeated cancel gets the
            // no-active-stream error even if the first onCancel threw.
            if (activeSink.getAndSet(null) != null) {
                try {
                    handler.onCancel();
                    callback.reply(methodCodec.encodeSuccess(null));
                } catch (RuntimeException e) {
                    Log.e("EventChannel#" + name, "Failed to close event stream", e);
                    callback.reply(methodCodec.encodeError("error", e.getMessage(), null));
                }
            } else {
                callback.reply(methodCodec.encodeError("error", "No active stream to cancel", null));
            }
            return;
        } else {
            // A null reply tells the sender that the method is not handled on this channel.
            callback.reply(null);
        }
    }

    /**
     * Success continuation. The branch depends on kind, and each branch casts payload and the
     * slots the way the code that created this instance filled them.
     */
    @Override
    public void onSuccess(Object payload) {
        switch (this.kind) {
            // Second step of a biometric-to-biometric migration: first is the cipher unlocked by
            // the second authentication. All data is re-encrypted through reencryptAll, and
            // storage.cipher is replaced only after that call returns. A thrown exception
            // therefore leaves the previous cipher set and is reported through the holder's
            // callback.
            case 6: {
                Preconditions.checkNotNull(payload);
                BiometricStorageHolder biometricStorageHolder = (BiometricStorageHolder) this.third;

                ResultCallback resultCallback = biometricStorageHolder.resultCallback;
                try {
                    Log.d("FlutterSecureStorage", "Step 6/7: Initializing current biometric cipher...");
                    BiometricStorage storage = biometricStorageHolder.biometricStorage;
                    StorageCipher newCipher = storage.cipherFactory.createCipher(storage.context, (Cipher) this.first);
                    Log.d("FlutterSecureStorage", "Step 7/7: Encrypting all data with current biometric cipher...");
                    BiometricStorage.reencryptAll((HashMap) this.second, biometricStorageHolder.values, newCipher);
                    storage.cipher = newCipher;
                    Log.i("FlutterSecureStorage", "Biometric\u2192Biometric migration completed! Data now uses new biometric cipher.");
                    resultCallback.onSuccess(null);
                    return;
                } catch (Exception e) {
                    Log.e("FlutterSecureStorage", "Failed to complete migration after second authentication", e);
                    resultCallback.onFailure(e);
                    return;
                }
            }
            // Read continuation created by the default branch: payload is the unlocked storage
            // cipher and second is the preference key. The stored value is Base64 text of
            // encrypted bytes, which is decoded and decrypted into a UTF-8 string; an absent key
            // yields null.
            case 7: {
                StorageCipher storageCipher = (StorageCipher) payload;
                String key = (String) this.second;
                BiometricStorage biometricStorage = (BiometricStorage) this.third;
                ChannelResultCallback result = (ChannelResultCallback) this.first;
                String value = null;
                try {
                    String encoded = biometricStorage.prefs.getString(key, null);
                    String decrypted;
                    if (encoded == null) {
                        decrypted = null;
                    } else {
                        byte[] plain = storageCipher.decrypt(Base64.decode(encoded, 0));
                        Charset charset = BiometricStorage.UTF8;
                        decrypted = new String(plain, charset);
                    }
                    result.onSuccess(decrypted);
                } catch (Exception e) {
                    // When shouldRetry accepts the failure, the value is read from prefs and
                    // decrypted once more. A second failure is reported as it is, with no further
                    // retry.
                    if (BiometricStorage.shouldRetry(biometricStorage, "read", key, e)) {
                        try {
                            String encoded = biometricStorage.prefs.getString(key, null);
                            if (encoded != null) {
                                byte[] plain = storageCipher.decrypt(Base64.decode(encoded, 0));
                                Charset charset = BiometricStorage.UTF8;
                                value = new String(plain, charset);
                            }
                            result.onSuccess(value);
                        } catch (Exception retryFailure) {
                            result.onFailure(retryFailure);
                        }
                    } else {
                        result.onFailure(e);
                    }
                }
                return;
            }
            // Key-recovery step that runs before this namespace's preferences are opened. Whatever
            // happens during recovery, short of a VirtualMachineError, the method goes on to run
            // migrationCall with a kind 9 continuation.
            case 8: {
                BiometricStorage biometricStorage = (BiometricStorage) this.third;
                StorageOptions options = (StorageOptions) this.first;
                MultiPlugin callback = (MultiPlugin) this.second;
                Context context = biometricStorage.context;
                SharedPreferences prefs = context.getSharedPreferences(options.namespace(), 0);
                MethodCall migrationCall = new MethodCall(context, options.namespace());
                KeyWrapper keyCipher = KeyCipherAlgorithm.RSA_ECB_OAEPwithSHA_256andMGF1Padding.wrapper;
                String namespace = options.namespace();
                String keyAlias = options.alias;
                // Move a wrapped key left in the other key-storage file into this namespace's slot
                // when the slot is empty and the key decrypts this instance's data.
                SharedPreferences targetPrefs = context.getSharedPreferences("FlutterSecureKeyStorage", 0);
                SharedPreferences sourcePrefs = context.getSharedPreferences("FlutterSecureKeyStorage:" + namespace, 0);
                String wrappedKeyField = "AESVGhpcyBpcyB0aGUga2V5IGZvciBhIHNlY3VyZSBzdG9yYWdlIEFFUyBLZXkK";
                StorageOptions ownerOpts;
                // A legacy configuration swaps the two files' roles, so the key moves from the
                // shared file into the namespaced one. Otherwise it moves from the namespaced file
                // into the shared one.
                if (options.isLegacy()) {
                    ownerOpts = options.legacyOptions();
                    SharedPreferences swap = targetPrefs;
                    targetPrefs = sourcePrefs;
                    sourcePrefs = swap;
                } else {
                    ownerOpts = options.optionsFor(namespace);
                }
                // All three conditions must hold: the destination has no wrapped key, the source
                // has one, and the namespace has stored data that the key can be checked against.
                if (targetPrefs.getString(wrappedKeyField, null) == null
                        && sourcePrefs.getString(wrappedKeyField, null) != null
                        && ValueConverters.findStoredValue(context, namespace, keyAlias) != null) {
                    try {
                        byte[] rawWrapped = Base64.decode(sourcePrefs.getString(wrappedKeyField, null), 0);
                        // The key is unwrapped with the options of the instance that wrote the
                        // source entry, then rewrapped below with this instance's own options.
                        Key unwrapped = keyCipher.forOptions(context, ownerOpts).unwrap(rawWrapped);

                        byte[] keyBytes = unwrapped.getEncoded();
                        // Only a 16-byte encoded key is accepted; any other length, or a key whose
                        // getEncoded returns null, aborts the move with an exception.
                        if (keyBytes == null || keyBytes.length != 16) {
                            String byteInfo = (keyBytes == null) ? "null" : keyBytes.length + " bytes";
                            throw new Exception("Unwrapped key is not AES-key-shaped (" + byteInfo + "); likely belongs to a different instance");
                        }
                        // Second guard: the key must actually decrypt this namespace's data, so a
                        // key from another instance that shares the preference name is not
                        // adopted.
                        if (!ValueConverters.decryptsOwnData(context, namespace, keyAlias, keyBytes)) {
                            throw new Exception("Unwrapped key does not decrypt this instance's own data; " +
                                    "likely a different instance's key under the same preference name");
                        }
                        byte[] rewrapped = keyCipher.forOptions(context, options).wrap(unwrapped);

                        // The destination entry is the Base64 text of the rewrapped bytes; apply
                        // commits it asynchronously.
                        targetPrefs.edit()
                                .putString(wrappedKeyField, Base64.encodeToString(rewrapped, 0))
                                .apply();

                        Log.i("LegacyNamespaceKeyRecovery", "Moved wrapped key for namespace '" + namespace + "'");

                    } catch (Throwable th) {
                        // A VirtualMachineError is rethrown. Every other failure is only logged,
                        // and the source entry is left as it was.
                        if (th instanceof VirtualMachineError) {
                            throw (VirtualMachineError) th;
                        }
                        Log.w("LegacyNamespaceKeyRecovery", "Could not move wrapped key for namespace '" + namespace + "'", th);
                    }
                }
                // Uses the reordered constructor, so the kind 9 instance gets third = storage,
                // first = prefs and second = callback, which is exactly what case 9 reads.
                biometricStorage.execute(migrationCall, new MultiPlugin(biometricStorage, prefs, callback, 9, false));
                return;
            }
            // Runs after migrationCall completes. It installs the preferences opened in case 8,
            // then passes success on to the outer callback with no payload.
            case 9:
                ((BiometricStorage) this.third).prefs = (SharedPreferences) this.first;
                ((MultiPlugin) this.second).onSuccess(null);
                return;
            // Relocates the app key: first is the cipher unlocked by authentication and second is
            // the raw app key. The key is encrypted with doFinal and stored Base64-encoded in the
            // preferences file named by the options' alias. Success or failure goes to the plugin
            // kept on the relocation record.
            case 10: {
                Preconditions.checkNotNull(payload);
                ResultCallback relocation = (ResultCallback) this.third;
                MultiPlugin callback = (MultiPlugin) relocation.plugin;
                try {
                    Context context = ((BiometricStorage) relocation.storage).context;
                    StorageOptions options = (StorageOptions) relocation.keyInfo;
                    Cipher cipher = (Cipher) this.first;
                    byte[] appKey = (byte[]) this.second;
                    SharedPreferences relocatedPrefs = context.getSharedPreferences(options.aliasName(), 0);
                    byte[] encrypted = cipher.doFinal(appKey);
                    relocatedPrefs.edit()
                            .putString("BVGhpcyBpcyB0aGUga2V5IGZvciBhIHNlY3VyZSBzdG9yYWdlIEFFUyBLZXkK", Base64.encodeToString(encrypted, 0))
                            .apply();
                    Log.i("FlutterSecureStorage", "Biometric app key relocated for the new storage namespace.");
                    callback.onSuccess(null);
                } catch (Exception e) {
                    Log.e("FlutterSecureStorage", "Failed to store relocated biometric app key", e);
                    callback.onFailure(e);
                }
                return;
            }
            // Continuation after the biometric prompt: the cipher from the result's crypto object
            // becomes storage.cipher. Any throwable other than a VirtualMachineError is passed to
            // reportFailure together with the call in second and the callback.
            case 11: {
                BiometricPrompt.AuthenticationResult authResult = (BiometricPrompt.AuthenticationResult) payload;
                AuthCallback callback = (AuthCallback) this.first;
                BiometricStorage biometricStorage = (BiometricStorage) this.third;
                try {
                    biometricStorage.cipher = biometricStorage.cipherFactory.createCipher(biometricStorage.context, authResult.getCryptoObject().getCipher());
                    Log.d("FlutterSecureStorage", "Biometric authentication succeeded");
                    callback.onSuccess(null);
                    return;
                } catch (Throwable th) {
                    if (th instanceof VirtualMachineError) {
                        throw (VirtualMachineError) th;
                    }
                    biometricStorage.reportFailure((MethodCall) this.second, callback, new Exception(th), "Biometric key decrypt failed after successful authentication");
                    return;
                }
            }
            // Method dispatcher: first is the storage, second its options and third the pending
            // call whose method name picks the action. read, write and readAll go through
            // storage.authenticate with a continuation; the other methods answer directly.
            default: {
                BiometricStorage storage = (BiometricStorage) this.first;
                PendingCall pendingCall = (PendingCall) this.third;
                ResultDispatcher dispatcher = pendingCall.result;
                try {
                    MethodCall call = pendingCall.call;
                    String method = (String) call.method;
                    // The string hash picks a candidate case, and the equals check inside each
                    // case guards against other names with the same hash. Anything unmatched falls
                    // through to notifyEmpty.
                    switch (method.hashCode()) {
                        case -1703690313:
                            if (method.equals("isDeviceSecure")) {
                                dispatcher.sendValue(storage.isDeviceSecure());
                                return;
                            }
                            break;
                        case -1413382213:
                            if (method.equals("isBiometricAvailable")) {
                                boolean available = false;
                                // From API 30 the biometric manager must report success for the
                                // configured authenticators and the device must be secure;
                                // below API 30 only device security counts.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                    // With useStrong set, only BIOMETRIC_STRONG counts; otherwise
                                    // a device credential also satisfies the check. Either way,
                                    // the device must also be secure.
                                    BiometricManager biometricManager = storage.context.getSystemService(BiometricManager.class);
                                    if (biometricManager != null
                                            && biometricManager.canAuthenticate(storage.options.useStrong ? Authenticators.BIOMETRIC_STRONG
                                                    : Authenticators.BIOMETRIC_STRONG | Authenticators.DEVICE_CREDENTIAL) == BiometricManager.BIOMETRIC_SUCCESS
                                            && storage.isDeviceSecure()) {
                                        available = true;
                                    }
                                } else {
                                    available = storage.isDeviceSecure();
                                }
                                dispatcher.sendValue(available);
                                return;
                            }
                            break;
                        case -1335458389:
                            if (method.equals("delete")) {
                                // Removes the key derived from the call without authenticating,
                                // since nothing has to be decrypted.
                                String deleteKey = KeyNames.keyFor(storage, call);
                                SharedPreferences.Editor editor = storage.prefs.edit();
                                editor.remove(deleteKey);
                                editor.apply();
                                dispatcher.sendValue(null);
                                return;
                            }
                            break;
                        case -358737930:
                            if (method.equals("deleteAll")) {
                                storage.clearAll();
                                dispatcher.sendValue(null);
                                return;
                            }
                            break;
                        case 3496342:
                            if (method.equals("read")) {
                                String readKey = KeyNames.keyFor(storage, call);
                                // An absent key is answered with null at once. A present key needs
                                // authentication first, and the kind 7 continuation then decrypts
                                // it and replies through readCallback.
                                if (storage.prefs.contains(readKey)) {
                                    ChannelResultCallback readCallback = new ChannelResultCallback(this, 1);
                                    storage.authenticate(new MultiPlugin(storage, readCallback, readKey, 7, false), false);
                                    return;
                                }
                                dispatcher.sendValue(null);
                                return;
                            }
                            break;
                        case 113399775:
                            if (method.equals("write")) {
                                String writeKey = KeyNames.keyFor(storage, call);
                                String value = (String) ((Map) call.arguments).get("value");
                                // A null value is rejected with the error code "null" instead of
                                // being written.
                                if (value != null) {
                                    ChannelResultCallback writeCallback = new ChannelResultCallback(this, 0);
                                    // The actual write runs in the ResultCallback continuation
                                    // once authentication succeeds.
                                    storage.authenticate(new ResultCallback(storage, writeKey, value, writeCallback, 3), false);
                                    return;
                                }
                                dispatcher.sendError("null", null, null);
                                return;
                            }
                            break;
                        case 208013248:
                            if (method.equals("containsKey")) {
                                String containsKey = KeyNames.keyFor(storage, call);
                                // Answers from the preference keys alone, without decrypting
                                // anything.
                                dispatcher.sendValue(storage.prefs.contains(containsKey));
                                return;
                            }
                            break;
                        case 1080375339:
                            if (method.equals("readAll")) {
                                ChannelResultCallback readAllCallback = new ChannelResultCallback(this, 2);
                                storage.authenticate(new MethodCall(3, storage, readAllCallback), false);
                                return;
                            }
                            break;
                        default:
                            break;
                    }
                    dispatcher.notifyEmpty();
                } catch (Throwable th) {
                    // On any failure other than a VirtualMachineError, when the options ask for
                    // reset, all stored data is cleared and the caller gets "Data has been reset"
                    // as a normal result. If clearing fails too, that failure is reported instead.
                    if (th instanceof VirtualMachineError) {
                        throw (VirtualMachineError) th;
                    }
                    if (((StorageOptions) this.second).reset) {
                        try {
                            storage.clearAll();
                            dispatcher.sendValue("Data has been reset");
                        } catch (Throwable resetFailure) {
                            pendingCall.failure(resetFailure);
                        }
                    } else {
                        pendingCall.failure(th);
                    }
                }
                return;
            }
        }
    }



    /**
     * Failure continuation: each kind forwards the exception to the callback its onSuccess would
     * have notified. Kinds 6 and 10 log it first, and kind 6 wraps it to say the migration was
     * cancelled.
     */
    @Override
    public void onFailure(Exception exc) {
        switch (this.kind) {
            case 6: {
                Log.e("FlutterSecureStorage", "Second biometric authentication failed for migration", exc);
                ((BiometricStorageHolder) this.third).resultCallback.onFailure(new Exception("Migration cancelled: Second biometric authentication failed", exc));
                return;
            }
            case 7: {
                ((ChannelResultCallback) this.first).onFailure(exc);
                return;
            }
            case 8: {
                ((MultiPlugin) this.second).onFailure(exc);
                return;
            }
            case 9: {
                ((MultiPlugin) this.second).onFailure(exc);
                return;
            }
            case 10: {
                Log.e("FlutterSecureStorage", "Authentication failed while relocating biometric app key (new location)", exc);
                ((MultiPlugin) ((ResultCallback) this.third).plugin).onFailure(exc);
                return;
            }
            case 11: {
                ((AuthCallback) this.first).onFailure(exc);
                return;
            }
            default: {
                ((PendingCall) this.third).failure(exc);
                return;
            }
        }
    }

    /**
     * Kind 16 only: forwards a semantics action for the given virtual view to the engine through
     * the FlutterJNI held in second.
     */
    public void dispatchSemanticsAction(int virtualViewId, AccessibilityBridge.Action action) {
        ((FlutterJNI) this.second).dispatchSemanticsAction(virtualViewId, action);
    }

    public void dispatchSemanticsActionWithArgs(int virtualViewId, AccessibilityBridge.Action action, Serializable serializable) {
        ((FlutterJNI) this.second).dispatchSemanticsAction(virtualViewId, action, serializable);
    }

    /**
     * Writes one play row while holding the lock shared with leasePlays and trimPlays. Artists are
     * stored as JSON array text, and the end state as its code string, or NULL when there is none.
     */
    public void insertPlay(PlayRecord record) {
        synchronized (this.second) {
            ContentValues cv = new ContentValues();
            cv.put("event_id", record.eventId);
            cv.put("provider", record.provider);
            cv.put("pkg", record.pkg);
            cv.put("title", record.title);
            cv.put("artists", new JSONArray(record.artists).toString());
            cv.put("album", record.album);
            cv.put("duration_ms", record.durationMs);
            cv.put("media_id", record.mediaId);
            cv.put("started_at_ms", Long.valueOf(record.startedAtMs));
            cv.put("played_ms", Long.valueOf(record.playedMs));
            SessionOutcome end = record.endState;
            cv.put("end_state", end != null ? end.code : null);

            SQLiteDatabase writableDatabase = ((PlaysDbHelper) this.third).getWritableDatabase();
            // A conflicting row leaves the existing one in place and returns -1, so trimming runs
            // only after a real insert.
            long id = writableDatabase.insertWithOnConflict("plays", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
            if (id != -1) {
                trimPlays(writableDatabase);
            }
        }
    }

    /**
     * Returns false for an event that sendKeyToInput is redispatching, so it passes through
     * instead of being handled twice. Otherwise each responder receives the event with a callback
     * around one shared SessionHolder, and true is returned. With no responders the event goes
     * straight to text input.
     */
    public boolean handleKeyEvent(KeyEvent keyEvent) {
        PendingSession[] pendingSessions = (PendingSession[]) this.first;
        if (((HashSet) this.second).remove(keyEvent)) {
            return false;
        }
        if (pendingSessions.length > 0) {
            SessionHolder sessionHolder = new SessionHolder(this, keyEvent);
            for (PendingSession pendingSession : pendingSessions) {
                pendingSession.handleEvent(keyEvent, new SessionCallback(sessionHolder));
            }
            return true;
        }
        sendKeyToInput(keyEvent);
        return true;
    }

    // Returns up to limit plays not under lease and started at or after leaseMs, and leases them for two minutes.
    public List leasePlays(int limit, long leaseMs, Set providerIds) throws IOException, JSONException {
        try {
            List leased;
            synchronized (this.second) {
                // A null set means no provider filter. An empty set means no provider can match,
                // so the database is not touched and an empty list is returned.
                if (providerIds == null || !providerIds.isEmpty()) {
                    SQLiteDatabase writableDatabase = ((PlaysDbHelper) this.third).getWritableDatabase();
                    long now = ((Number) ((ValueProvider) this.first).get()).longValue();
                    ArrayList plays = new ArrayList();

                    String providerClause = providerIds == null
                            ? ""
                            : " AND provider IN (" + placeholders(providerIds.size()) + ")";

                    // Arguments follow the placeholder order in the query: now, leaseMs, each
                    // provider id, then limit. For providers {a, b} the clause is " AND provider
                    // IN (?,?)" and the arguments are now, leaseMs, a, b, limit.
                    StringArgs stringArgs = new StringArgs(10);
                    stringArgs.add(String.valueOf(now));
                    stringArgs.add(String.valueOf(leaseMs));
                    if (providerIds != null) {
                        stringArgs.addAll(providerIds);
                    }
                    stringArgs.add(String.valueOf(limit));

                    stringArgs.checkMutable();
                    stringArgs.sealed = true;
                    if (stringArgs.length <= 0) {
                        stringArgs = StringArgs.empty;
                    }

                    // The select and the lease update share one transaction inside the lock, so
                    // the rows returned are exactly the rows whose lease is extended.
                    writableDatabase.beginTransaction();
                    try {
                        // A row is eligible when its lease has run out (lease_until_ms not after
                        // now) and it started at or after leaseMs. The oldest rows come first,
                        // with ties broken by rowid, up to limit rows.
                        Cursor cursor = writableDatabase.rawQuery(
                                "SELECT * FROM plays WHERE lease_until_ms <= ? AND started_at_ms >= ?"
                                        + providerClause
                                        + " ORDER BY started_at_ms ASC, rowid ASC LIMIT ?",
                                (String[]) stringArgs.toArray(new String[0])
                        );
                        try {
                            while (cursor.moveToNext()) {
                                plays.add(playFromCursor(cursor));
                            }
                        } catch (Throwable th) {
                            Closeables.closeFinally(cursor, th);
                            throw th;
                        }
                        cursor.close();
                        if (!plays.isEmpty()) {
                            ContentValues cv = new ContentValues();
                            // Example: now = 1,000,000 sets lease_until_ms to 1,120,000, so these
                            // rows stay ineligible for 120,000 ms, that is two minutes.
                            cv.put("lease_until_ms", Long.valueOf(now + 120000L));

                            String whereClause = "event_id IN (" + placeholders(plays.size()) + ")";
                            ArrayList eventIds = new ArrayList(CollectionSizes.sizeOrDefault(plays));

                            Iterator it = plays.iterator();
                            while (it.hasNext()) {
                                eventIds.add(((PlayRecord) it.next()).eventId);
                            }

                            writableDatabase.update("plays", cv, whereClause, (String[]) eventIds.toArray(new String[0]));
                        }
                        // Marked successful only after both the read and the update. An exception
                        // before this point skips it, and endTransaction then rolls back the lease
                        // update.
                        writableDatabase.setTransactionSuccessful();
                    } finally {
                        writableDatabase.endTransaction();
                    }
                    leased = plays;
                } else {
                    leased = EmptyList.instance;
                }
            }
            return leased;
        } catch (Throwable th) {
            // Checked exceptions from the body, such as JSONException from parsing artists, leave
            // the method unwrapped.
            throw sneakyThrow(th);
        }
    }



    /**
     * Applies a key event directly to the focused text field when it accepts text. Any event that
     * is not applied is redispatched to the root view.
     */
    public void sendKeyToInput(KeyEvent keyEvent) {
        HashSet redispatched = (HashSet) this.second;
        Registrar registrar = (Registrar) this.third;
        if (registrar == null) {
            return;
        }
        RootHost host = (RootHost) registrar;
        TextInputPlugin textInput = host.inputHost;
        boolean handled = false;
        if (textInput.inputTarget.isAcceptingText()) {
            InputConnectionAdaptor connection = textInput.connection;
            if (connection != null) {
                SpannableStringBuilder text = connection.editable;
                // Only key-down events are applied; shift extends the selection.
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT) {
                        // The first argument picks the direction: true means left for horizontal
                        // movement and up for vertical movement.
                        handled = connection.handleHorizontalMovement(true, keyEvent.isShiftPressed());
                    } else if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT) {
                        handled = connection.handleHorizontalMovement(false, keyEvent.isShiftPressed());
                    } else if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP) {
                        handled = connection.handleVerticalMovement(true, keyEvent.isShiftPressed());
                    } else if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN) {
                        handled = connection.handleVerticalMovement(false, keyEvent.isShiftPressed());
                    } else {
                        // Enter in a field without the multi-line flag performs the field's IME
                        // action instead of inserting a character.
                        if ((keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER || keyEvent.getKeyCode() == KeyEvent.KEYCODE_NUMPAD_ENTER) && (connection.editorInfo.inputType & InputType.TYPE_TEXT_FLAG_MULTI_LINE) == 0) {
                            connection.performEditorAction(connection.editorInfo.imeOptions & EditorInfo.IME_MASK_ACTION);
                            handled = true;
                        } else {
                            // A printable character replaces the selection. For a selection from 5
                            // to 2, the text between 2 and 5 is deleted, the character is inserted
                            // at 2 and the caret moves to 3. Events without a Unicode character,
                            // or a field with no selection, are not handled here.
                            int selectionStart = Selection.getSelectionStart(text);
                            int selectionEnd = Selection.getSelectionEnd(text);
                            int unicodeChar = keyEvent.getUnicodeChar();
                            if (selectionStart >= 0 && selectionEnd >= 0 && unicodeChar != 0) {
                                int min = Math.min(selectionStart, selectionEnd);
                                int max = Math.max(selectionStart, selectionEnd);
                                // The batch edit groups the delete, the insert and the selection
                                // change into one update on the input connection.
                                connection.beginBatchEdit();
                                if (min != max) {
                                    text.delete(min, max);
                                }
                                text.insert(min, String.valueOf((char) unicodeChar));
                                min++;
                                connection.setSelection(min, min);
                                connection.endBatchEdit();
                                handled = true;
                            }
                        }
                    }
                }
            }
        }
        if (!handled) {
            // Marking the event first lets handleKeyEvent recognise it during the redispatch and
            // return false. If the event is still in the set afterwards, that path never saw it,
            // and a warning is logged.
            redispatched.add(keyEvent);
            host.getRootView().dispatchKeyEvent(keyEvent);
            if (redispatched.remove(keyEvent)) {
                Log.w("KeyboardManager", "A redispatched key event was consumed before reaching KeyboardManager");
            }
        }
    }



    /**
     * Stores the layout per activity under the lock and returns early when it equals the stored
     * one, so listeners only hear about changes. Notification runs after unlocking, and only
     * listeners registered for that activity get the value, which is also saved as their last
     * value.
     */
    public void updateActivityListener(Activity activity, WindowLayout layoutInfo) {
        WeakHashMap layouts = (WeakHashMap) this.third;
        ReentrantLock lock = (ReentrantLock) this.second;
        lock.lock();
        try {
            if (layoutInfo.equals(layouts.get(activity))) {
                return;
            }
            layouts.put(activity, layoutInfo);
        } finally {
            lock.unlock();
        }

        ListenerRegistry registry = (ListenerRegistry) ((ArgList) this.first).registry;
        for (ActivityListener listener : (CopyOnWriteArrayList<ActivityListener>) registry.listeners) {
            if (!listener.activity.equals(activity)) continue;
            listener.lastValue = layoutInfo;
            listener.consumer.accept(layoutInfo);
        }
    }



    /**
     * Opens a URL in a custom tab when that is requested and every header is allowed; otherwise,
     * or when no custom tab handler exists, it uses the internal web view activity. It returns
     * false only when that activity cannot start either, and throws NoActivityException when no
     * activity is attached.
     */
    public boolean launchUrl(String urlString, boolean useCustomTab, WebViewOptions webViewOptions, BrowserOptions browserOptions) {
        Map optionHeaders = webViewOptions.headers;

        if (((Activity) this.third) == null) {
            throw new NoActivityException();
        }
        Bundle optionHeadersBundle = toBundle(optionHeaders);

        customTab:
        {
            if (useCustomTab) {
                // Custom tabs are only used when every header is one they can carry.
                for (String key : (Set<String>) optionHeaders.keySet()) {
                    // Header names are compared case-insensitively using the US locale. Any header
                    // outside the four listed breaks out of the labelled block straight to the web
                    // view path.
                    switch (key.toLowerCase(Locale.US)) {
                        case "accept":
                        case "content-language":
                        case "content-type":
                        case "accept-language":
                            continue;
                        default:
                            break customTab;
                    }
                }

                Uri parse = Uri.parse(urlString);
                Context context = (Activity) this.third;

                Intent intent = new Intent("android.intent.action.VIEW");
                // The title visibility extra is 1 to show the title and 0 to hide it.
                intent.putExtra("android.support.customtabs.extra.TITLE_VISIBILITY", browserOptions.showTitle ? 1 : 0);
                // After this step the session key is always present on the intent, holding a null
                // binder when no session was set.
                if (!intent.hasExtra("android.support.customtabs.extra.SESSION")) {
                    Bundle sessionBundle = new Bundle();
                    sessionBundle.putBinder("android.support.customtabs.extra.SESSION", null);
                    intent.putExtras(sessionBundle);
                }

                intent.putExtra("android.support.customtabs.extra.EXTRA_ENABLE_INSTANT_APPS", true);
                intent.putExtras(new Bundle());

                intent.putExtra("androidx.browser.customtabs.extra.SHARE_STATE", 0);

                // Uses the first locale of the adjusted default list as Accept-Language, unless
                // the headers bundle already carries one. An empty locale list gives no tag and
                // adds no header.
                LocaleList adjustedDefault = LocaleList.getAdjustedDefault();
                String languageTag = adjustedDefault.size() > 0 ? adjustedDefault.get(0).toLanguageTag() : null;
                if (!TextUtils.isEmpty(languageTag)) {
                    Bundle headersBundle = intent.hasExtra("com.android.browser.headers")
                            ? intent.getBundleExtra("com.android.browser.headers")
                            : new Bundle();
                    if (!headersBundle.containsKey("Accept-Language")) {
                        headersBundle.putString("Accept-Language", languageTag);
                        intent.putExtra("com.android.browser.headers", headersBundle);
                    }
                }

                int sdkInt = Build.VERSION.SDK_INT;
                ActivityOptions makeBasic;
                // API 34 and later get basic ActivityOptions adjusted by Api34Impl. API 36 creates
                // options if needed and passes true unless background interaction was disabled on
                // the intent. Below API 34, startActivity receives null options.
                if (sdkInt >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    makeBasic = ActivityOptions.makeBasic();
                    Api34Impl.apply(makeBasic);
                } else {
                    makeBasic = null;
                }

                if (sdkInt >= 36) {
                    if (makeBasic == null) {
                        makeBasic = ActivityOptions.makeBasic();
                    }
                    Api36Impl.apply(makeBasic, !intent.getBooleanExtra("androidx.browser.customtabs.extra.DISABLE_BACKGROUND_INTERACTION", false));
                }

                Bundle options = makeBasic != null ? makeBasic.toBundle() : null;

                // Stores the caller's headers bundle under the browser headers key, replacing any
                // bundle placed under that key above.
                intent.putExtra("com.android.browser.headers", optionHeadersBundle);

                try {
                    intent.setData(parse);
                    context.startActivity(intent, options);
                    return true;
                } catch (ActivityNotFoundException e) {
                    // No custom tab handler; fall back to the web view below.
                }
            }
        }

        // Fallback path: the URL, the JavaScript and DOM storage flags and the headers reach the
        // web view activity as intent extras.
        Activity activity = (Activity) this.third;
        Intent webViewIntent = new Intent(activity, WebViewActivity.class).putExtra("url", urlString)
                .putExtra("enableJavaScript", webViewOptions.enableJavaScript)
                .putExtra("enableDomStorage", webViewOptions.enableDomStorage)
                .putExtra("com.android.browser.headers", optionHeadersBundle);
        try {
            ((Activity) this.third).startActivity(webViewIntent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /**
     * Keeps the returned value non-decreasing per renderer. If the renderer was last seen at most
     * 2000 ms ago, its stored duration is subtracted from now. Example: stored duration 300, now
     * 10,000 and previous output 9,800 give max(9800, 9700) = 9800. The method reads the last-seen
     * and duration maps and writes only the outputs map.
     */
    public long throttle(long nowMillis, String rendererId) {
        HashMap outputs = (HashMap) this.first;
        Long lastSeen = (Long) ((HashMap) this.third).get(rendererId);
        long duration = 2000L;

        long throttleDuration = 0;
        if (lastSeen != null && nowMillis - lastSeen.longValue() <= duration) {
            Long stored = (Long) ((HashMap) this.second).get(rendererId);
            if (stored != null) {
                throttleDuration = stored.longValue();
            }
        }

        Long lastOutput = (Long) outputs.get(rendererId);

        long lastT, output;

        // With no previous output, Long.MIN_VALUE makes the max choose nowMillis minus the
        // duration.
        lastT = lastOutput != null ? lastOutput.longValue() : Long.MIN_VALUE;
        output = Math.max(lastT, nowMillis - throttleDuration);

        outputs.put(rendererId, Long.valueOf(output));
        return output;
    }



    /**
     * Reports whether the default handler for http VIEW intents also answers the custom tabs
     * service action. The extra package list is fixed and empty, so only that default package is
     * checked, and having no default handler means false.
     */
    public boolean hasCustomTabsPackage() {
        Context context = (Context) this.first;
        List extraPackages = Collections.EMPTY_LIST;

        PackageManager packageManager = context.getPackageManager();
        List packages;
        if (extraPackages == null) {
            packages = new ArrayList();
        } else {
            packages = extraPackages;
        }

        Intent viewIntent = new Intent("android.intent.action.VIEW", Uri.parse("http://"));
        ResolveInfo activityRes = packageManager.resolveActivity(viewIntent, 0);
        if (activityRes != null) {
            String defaultPackage = activityRes.activityInfo.packageName;
            ArrayList withDefault = new ArrayList(packages.size() + 1);
            withDefault.add(defaultPackage);
            if (extraPackages != null) {
                withDefault.addAll(extraPackages);
            }
            packages = withDefault;
        }

        Intent serviceIntent = new Intent("android.support.customtabs.action.CustomTabsService");
        Iterator it = packages.iterator();
        String found = null;
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            String packageName = (String) it.next();
            serviceIntent.setPackage(packageName);
            if (packageManager.resolveService(serviceIntent, 0) != null) {
                found = packageName;
                break;
            }
        }

        // From API 30, package visibility rules can hide such services from this app, which is why
        // the warning points to a manifest queries element.
        if (found == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Log.w("CustomTabsClient", "Unable to find any Custom Tabs packages, you may need to add a <queries> element to your manifest. See the docs for CustomTabsClient#getPackageName.");
        }

        return found != null;
    }

    /**
     * Copies a map into a Bundle entry by entry. Every value is cast to String, so a value of any
     * other type throws ClassCastException.
     */
    public static Bundle toBundle(Map map) {
        Bundle bundle = new Bundle();
        for (String key : (Set<String>) map.keySet()) {
            bundle.putString(key, (String) map.get(key));
        }
        return bundle;
    }

    /**
     * Builds the shared instance on the first call: a cached thread pool from the named thread
     * factory, a FlutterJNI inside an engine config with debug and profile off, and a kind 13
     * instance holding config, logger and pool. Later calls return that same object.
     */
    public static MultiPlugin getInstance() {
        ExecutorService threadPool;
        if (instance == null) {
            Logger logger = new Logger(8);
            NamedThreadFactoryHolder threadFactory = new NamedThreadFactoryHolder();
            threadFactory.kind = 0;
            threadPool = Executors.newCachedThreadPool(threadFactory);

            FlutterJNI flutterJNI = new FlutterJNI();

            EngineConfig config = new EngineConfig();
            config.enableDebug = false;
            config.enableProfile = false;
            config.jni = flutterJNI;
            config.executor = threadPool;

            MultiPlugin plugin = new MultiPlugin(13);
            plugin.first = config;
            plugin.second = logger;
            plugin.third = threadPool;

            instance = plugin;
        }
        return instance;
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and has no effect at run time, so the original throwable,
        // checked or not, propagates unchanged. The RuntimeException return type only lets call
        // sites write throw sneakyThrow(th).
        throw (T) thrown;
    }

}
