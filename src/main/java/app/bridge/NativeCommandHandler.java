/*
 * Answers incoming calls for one of three command groups, chosen by kind. Kind 1 covers sign-in
 * state, play batches, status reporting and opening system settings screens. Kind 2 checks and
 * launches APK updates from the cache "updates" directory and reports free space. Any other kind
 * writes or clears the widget's preferences. Each path reads call.method and ends with a single
 * reply through sendValue, sendError or notifyEmpty, the last for unknown names. State is shared
 * with other code through the "collector" and "yastats_widget" preferences and Scrobbler's static
 * fields.
 */
package app.bridge;

import app.collections.CollectionSizes;
import app.collector.MusicApps;
import app.plugin.MultiPlugin;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.InstallSourceInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.os.StatFs;
import android.os.SystemClock;
import android.provider.Settings;
import android.service.notification.NotificationListenerService;

import androidx.core.content.FileProvider;

import collections.CollectionConversions;
import collections.ListFactory;


import handler.CommandHandler;

import app.calls.MethodCall;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import live.yastats.app.collector.PlaybackListenerService;

import model.AppRef;

import org.json.JSONException;

import app.collector.AppScreen;
import app.collector.AutoStartWhitelist;
import app.collector.ConnectionState;
import app.collector.DatabaseTask;
import app.collector.DeferredAction;
import app.collector.ListenerUtils;
import app.collector.PackageInstallers;
import app.collector.PlayRecord;
import app.collector.PlaysDbHelper;
import app.collector.PlaysMaintenance;
import app.collector.Scrobbler;
import app.collector.Snapshot;
import app.collector.StoreTask;

import ranges.RangeUtils;

import app.bridgeapi.ResultDispatcher;

import signing.PackageSignature;

import text.StringUtils;

import app.values.ValueConverters;

import widgets.WidgetData;

public final class NativeCommandHandler implements CommandHandler {
    /**
     * Picks the command group in handle: 1, 2, or anything else for the widget commands. It is
     * fixed at construction.
     */
    public final int kind;

    /**
     * Used for preferences, system services and starting activities. The widget branch and the
     * deferred rebind switch to its application context.
     */
    public final Context context;

    public NativeCommandHandler(Context context, int i) {
        kind = i;
        this.context = context;
    }

    @Override
    public void handle(MethodCall call, ResultDispatcher result) throws PackageManager.NameNotFoundException, IOException, JSONException {
        switch (kind) {
            case 1: {
                Context ctx = context;
                String method = (String) call.method;
                switch (method) {
                    case "setSignedIn": {
                        Boolean signedIn = (Boolean) call.argument("signedIn");
                        // A missing or non-Boolean-null signedIn is rejected before any state
                        // changes, so a bad call never flips the stored flag.
                        if (signedIn == null) {
                            result.sendError("bad_args", "Нужен булев аргумент signedIn", null);
                            return;
                        }
                        if (signedIn) {
                            String accountId = (String) call.argument("accountId");
                            if (accountId == null || StringUtils.isBlank(accountId)) {
                                result.sendError("bad_args", "При signedIn=true нужен accountId", null);
                                return;
                            }
                            // Sign-in passes the account id to a DatabaseTask on the executor,
                            // then stores signed_in=true before monitoring starts. Code that reads
                            // the flag during startup therefore already sees the new value.
                            MultiPlugin db = Scrobbler.getDatabase(ctx);
                            Scrobbler.runOnExecutor(new DatabaseTask(db, accountId, 0));
                            ctx.getSharedPreferences("collector", 0).edit().putBoolean("signed_in", true).apply();
                            Scrobbler.INSTANCE.startMonitoring(ctx);
                        } else {
                            // Only an explicit Boolean TRUE wipes. An absent, null or non-Boolean
                            // wipe argument signs out but keeps the stored plays.
                            boolean wipe = ValueConverters.equal(call.argument("wipe"), Boolean.TRUE);
                            ctx.getSharedPreferences("collector", 0).edit().putBoolean("signed_in", false).apply();
                            Scrobbler.stopMonitoring();
                            if (wipe) {
                                MultiPlugin db = Scrobbler.getDatabase(ctx);
                                Scrobbler.runOnExecutor(new StoreTask(1, db));
                                // After the StoreTask is queued, the in-memory counters are reset
                                // as well. lastPlayTime goes back to Long.MIN_VALUE and eventCount
                                // to 0, so they match the emptied store.
                                Scrobbler.lastPlayTime = Long.MIN_VALUE;
                                Scrobbler.eventCount.set(0);
                            }
                        }
                        result.sendValue(null);
                        return;
                    }
                    // These three batch commands differ only in the integer handed to
                    // PlaysMaintenance. The reply is left to ListenerUtils.flushEvents.
                    case "releaseBatch":
                        ListenerUtils.flushEvents(call, result, new PlaysMaintenance(ctx, 1));
                        return;
                    case "ackBatch":
                        ListenerUtils.flushEvents(call, result, new PlaysMaintenance(ctx, 0));
                        return;
                    case "releaseFailedBatch":
                        ListenerUtils.flushEvents(call, result, new PlaysMaintenance(ctx, 2));
                        return;
                    case "readBatch": {
                        Integer limitArg = (Integer) call.argument("limit");
                        // A missing limit defaults to 100 before coerceIn is applied with bounds 1
                        // and 500.
                        int limit = RangeUtils.coerceIn(limitArg != null ? limitArg.intValue() : 100, 1, 500);
                        // Long.MIN_VALUE is used when minStartedAtMs is absent. Any Number type is
                        // accepted and narrowed with longValue.
                        long minStartedAtMs = Long.MIN_VALUE;
                        Number minStartedArg = (Number) call.argument("minStartedAtMs");
                        if (minStartedArg != null) {
                            minStartedAtMs = minStartedArg.longValue();
                        }
                        // providers stays null when the argument is absent. It becomes an empty
                        // set when no requested name is known. These two cases reach leasePlays as
                        // different values.
                        Set providers = null;
                        Iterable requested = (List) call.argument("providers");
                        if (requested != null) {
                            ArrayList names = new ArrayList<>();
                            // Non-String entries are dropped silently instead of failing the call.
                            for (Object item : requested) {
                                if (item instanceof String) {
                                    names.add(item);
                                }
                            }
                            // keep only providers that are known
                            ArrayList known = new ArrayList<>();
                            int size = names.size();
                            for (int i = 0; i < size; i++) {
                                Object item = names.get(i);
                                String name = (String) item;
                                // Names are matched against the values of MusicApps.APPS, not its
                                // keys.
                                if (CollectionConversions.toSet(MusicApps.APPS.values()).contains(name)) {
                                    known.add(item);
                                }
                            }
                            providers = CollectionConversions.toSet(known);
                        }
                        MultiPlugin db = Scrobbler.getDatabase(ctx);
                        // The value that reaches leasePlays is this second coerceIn result, with
                        // bounds 1 and 100, not limit itself.
                        int batchSize = RangeUtils.coerceIn(limit, 1, 100);
                        String owner;
                        Iterable records;
                        // Owner and events are read under the same lock, so the reply pairs them
                        // from one database state. trimPlays runs on the writable handle before
                        // either read.
                        synchronized (db.second) {
                            SQLiteDatabase writableDatabase = ((PlaysDbHelper) db.third).getWritableDatabase();
                            db.trimPlays(writableDatabase);
                            SQLiteDatabase readableDatabase = ((PlaysDbHelper) db.third).getReadableDatabase();
                            owner = MultiPlugin.readMeta(readableDatabase, "owner");
                            records = db.leasePlays(batchSize, minStartedAtMs, providers);
                        }
                        // The reply is a map with two keys: "owner", holding the stored meta
                        // value, and "events", a list with one map per PlayRecord returned by
                        // leasePlays.
                        AppRef ownerRef = new AppRef("owner", owner);
                        // The list's starting capacity comes from CollectionSizes.sizeOrDefault on
                        // the leased records.
                        ArrayList events = new ArrayList<>(CollectionSizes.sizeOrDefault(records));
                        for (PlayRecord record : (Iterable<PlayRecord>) records) {
                            events.add(ValueConverters.toMap(record));
                        }
                        result.sendValue(ListFactory.mapOf(ownerRef, new AppRef("events", events)));
                        return;
                    }
                    case "status": {
                        // The snapshot is taken against elapsedRealtime, the same clock its
                        // lastSignalAgoMs is reported in.
                        Snapshot snapshot = Scrobbler.buildSnapshot(ctx, SystemClock.elapsedRealtime());
                        boolean signed = ctx.getSharedPreferences("collector", 0).getBoolean("signed_in", false);
                        String enabledListeners = Settings.Secure.getString(ctx.getContentResolver(),
                                "enabled_notification_listeners");
                        // The secure setting holds flattened component names separated by ':'. A
                        // null setting becomes "", so the loop below finds no match.
                        String flattened = enabledListeners == null ? "" : enabledListeners;
                        ComponentName me = new ComponentName(ctx, PlaybackListenerService.class);
                        List components = StringUtils.split(flattened, ":");
                        boolean hasAccess = false;
                        for (Object component : components) {
                            // Each entry is turned back into a ComponentName and compared with
                            // this app's PlaybackListenerService. A match means the listener has
                            // been granted access.
                            if (ValueConverters.equal(ComponentName.unflattenFromString((String) component), me)) {
                                hasAccess = true;
                                break;
                            }
                        }
                        boolean connected = snapshot.connected;
                        // The checks apply in a fixed order. For example, a signed-in user without
                        // listener access reports NoAccess even if the snapshot says connected;
                        // Connected needs all three conditions.
                        ConnectionState phase = !signed ? ConnectionState.SignedOut
                                : !hasAccess ? ConnectionState.NoAccess
                                : !connected ? ConnectionState.Disconnected : ConnectionState.Connected;
                        PackageManager pm = ctx.getPackageManager();
                        AppRef installer;
                        // From Android R, getInstallSourceInfo provides both initiating and
                        // installing packages. Earlier versions only have getInstallerPackageName,
                        // so the first slot stays null.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            InstallSourceInfo sourceInfo = pm.getInstallSourceInfo(ctx.getPackageName());
                            String initiatingPackageName = sourceInfo.getInitiatingPackageName();
                            String installingPackageName = sourceInfo.getInstallingPackageName();
                            installer = new AppRef(initiatingPackageName, installingPackageName);
                        } else {
                            String installerPackageName = pm.getInstallerPackageName(ctx.getPackageName());
                            installer = new AppRef(null, installerPackageName);
                        }
                        String installingPackage = (String) installer.second;
                        AppRef phaseRef = new AppRef("phase", phase.label);
                        // Only the installing package is checked. sideloaded is true when it is
                        // null or appears in PackageInstallers.PACKAGE_INSTALLERS.
                        Boolean sideloaded = installingPackage == null
                                || PackageInstallers.PACKAGE_INSTALLERS.contains(installingPackage);
                        AppRef sideloadedRef = new AppRef("sideloaded", sideloaded);
                        AppRef watchingRef = new AppRef("watching", snapshot.watching);
                        AppRef lastSignalAgoRef = new AppRef("lastSignalAgoMs", snapshot.lastSignalAgoMs);
                        AppRef signalsSeenRef = new AppRef("signalsSeen", snapshot.signalsSeen);
                        AppRef queuedRef = new AppRef("queued", snapshot.queued);
                        AppRef droppedRef = new AppRef("dropped", snapshot.dropped);
                        PowerManager powerManager = ctx.getSystemService(PowerManager.class);
                        // A missing PowerManager reports batteryUnrestricted=false rather than
                        // failing the call.
                        boolean batteryUnrestricted = powerManager != null
                                && powerManager.isIgnoringBatteryOptimizations(ctx.getPackageName());
                        AppRef batteryUnrestrictedRef = new AppRef("batteryUnrestricted", batteryUnrestricted);
                        Boolean autostartOpened = ctx.getSharedPreferences("collector", 0)
                                .getBoolean("autostart_opened", false);
                        AppRef autostartOpenedRef = new AppRef("autostartOpened", autostartOpened);
                        // Nine fields go back in one map. The snapshot values are passed through
                        // as-is.
                        result.sendValue(ListFactory.mapOf(phaseRef, sideloadedRef, watchingRef, lastSignalAgoRef,
                                signalsSeenRef, queuedRef, droppedRef, batteryUnrestrictedRef, autostartOpenedRef));
                        return;
                    }
                    case "rebindIfNeeded": {
                        boolean force = ValueConverters.equal(call.argument("force"), Boolean.TRUE);
                        // Nothing happens when ListenerUtils.isListenerEnabled is false. The call
                        // still replies null, so the caller cannot tell a skipped rebind from one
                        // that was requested.
                        if (ListenerUtils.isListenerEnabled(ctx)) {
                            ComponentName me = new ComponentName(ctx, PlaybackListenerService.class);
                            if (force) {
                                // toggle the component off and on to force the system to rebind it
                                try {
                                    PackageManager pm = ctx.getPackageManager();
                                    pm.setComponentEnabledSetting(me, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                                    pm.setComponentEnabledSetting(me, PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, PackageManager.DONT_KILL_APP);
                                    NotificationListenerService.requestRebind(me);
                                } catch (RuntimeException ignored) {}
                            } else {
                                try {
                                    NotificationListenerService.requestRebind(me);
                                } catch (RuntimeException ignored) {}
                                Context app = ctx.getApplicationContext();
                                // The non-forced path also posts a DeferredAction on the main
                                // handler 3000 ms later. It holds the application context, so it
                                // does not keep ctx alive.
                                ListenerUtils.mainHandler.postDelayed(new DeferredAction(0, app, me), 3000L);
                            }
                        }
                        result.sendValue(null);
                        return;
                    }
                    case "requestBatteryUnrestricted": {
                        // The reply is true when the app is already exempt, since no screen is
                        // needed. If the direct request screen cannot start, the general
                        // optimisation list is tried next. false is returned only when both
                        // launches throw.
                        boolean opened = true;
                        PowerManager powerManager = ctx.getSystemService(PowerManager.class);
                        if (powerManager == null || !powerManager.isIgnoringBatteryOptimizations(ctx.getPackageName())) {
                            Intent settingsIntent = new Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS",
                                    Uri.fromParts("package", ctx.getPackageName(), null));
                            try {
                                // FLAG_ACTIVITY_NEW_TASK is needed because ctx may not be an
                                // Activity. The same flag is used on every launch in this handler.
                                ctx.startActivity(settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                            } catch (ActivityNotFoundException | SecurityException er) {
                                Intent fallback = new Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS");
                                try {
                                    ctx.startActivity(fallback.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                                } catch (ActivityNotFoundException | SecurityException t) {
                                    opened = false;
                                }
                            }
                        }
                        result.sendValue(opened);
                        return;
                    }
                    case "openAccessSettings": {
                        boolean opened = true;
                        Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
                        try {
                            // ActivityNotFoundException and SecurityException become a false
                            // reply. Other exceptions are not caught here.
                            ctx.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        } catch (ActivityNotFoundException | SecurityException er) {
                            opened = false;
                        }
                        result.sendValue(opened);
                        return;
                    }
                    case "openAutostart": {
                        // try each known vendor autostart screen until one opens
                        Iterator iterator = AutoStartWhitelist.SCREENS.iterator();
                        AppScreen openedScreen = null;
                        while (iterator.hasNext()) {
                            AppScreen screen = (AppScreen) iterator.next();
                            // Each entry becomes an explicit-component intent. A screen counts as
                            // opened as soon as startActivity does not throw, and the loop stops
                            // at the first such screen.
                            Intent intent = new Intent().setComponent(new ComponentName(screen.packageName, screen.className));
                            try {
                                ctx.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                            } catch (ActivityNotFoundException | SecurityException er) {
                                continue;
                            }
                            openedScreen = screen;
                            break;
                        }
                        boolean opened;
                        // When no vendor screen starts, this app's details page is the fallback.
                        // opened turns true only if that launch succeeds.
                        if (openedScreen == null) {
                            Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS",
                                    Uri.fromParts("package", ctx.getPackageName(), null));
                            opened = false;
                            try {
                                ctx.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                                opened = true;
                            } catch (ActivityNotFoundException | SecurityException er) {}
                        } else {
                            opened = true;
                        }
                        // autostart_opened is recorded only after a successful launch. "status"
                        // later reports it as autostartOpened.
                        if (opened) {
                            ctx.getSharedPreferences("collector", 0)
                                    .edit()
                                    .putBoolean("autostart_opened", true)
                                    .apply();
                        }
                        result.sendValue(opened);
                        return;
                    }
                    case "openAppDetails": {
                        boolean opened = true;
                        Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS",
                                Uri.fromParts("package", ctx.getPackageName(), null));
                        try {
                            ctx.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        } catch (ActivityNotFoundException | SecurityException er) {
                            opened = false;
                        }
                        result.sendValue(opened);
                        return;
                    }
                    default:
                        result.notifyEmpty();
                        return;
                }
            }
            case 2: {
                Context ctx = context;
                String method = (String) call.method;
                switch (method) {
                    case "installApk": {
                        String apk = (String) call.argument("path");
                        // The status stays "failed" unless a launch below succeeds. The other
                        // values sent are "needsPermission" and "started".
                        String status = "failed";
                        File updates = new File(ctx.getCacheDir(), "updates");
                        updates.mkdirs();
                        File apkFile = null;
                        if (apk != null && apk.length() != 0) {
                            // accept only .apk files that really lie inside the updates directory
                            try {
                                File root = updates.getCanonicalFile();
                                File candidate = new File(apk).getCanonicalFile();
                                String path = candidate.getPath();
                                // Comparing canonical paths against root plus a separator does
                                // three things. It rejects "../" escapes, such as updates/../x.apk
                                // resolving to the cache root. It rejects sibling folders such as
                                // "updates2". It rejects the directory itself.
                                if (path.startsWith(root.getPath() + File.separator) && candidate.isFile()) {
                                    if (candidate.getName().endsWith(".apk")) {
                                        apkFile = candidate;
                                    }
                                }
                            } catch (IOException ignored) {}
                        }
                        if (apkFile != null) {
                            trusted: {
                                int sdk = Build.VERSION.SDK_INT;
                                // the update must be the same package, a newer version and signed by the installed signer
                                try {
                                    PackageManager pm = ctx.getPackageManager();
                                    // From Android P, GET_SIGNING_CERTIFICATES is requested along
                                    // with GET_SIGNATURES. Both the archive and the installed
                                    // package are read with the same flags, so their signer sets
                                    // are compared like for like.
                                    int flags = sdk >= Build.VERSION_CODES.P
                                            ? PackageManager.GET_SIGNING_CERTIFICATES | PackageManager.GET_SIGNATURES
                                            : PackageManager.GET_SIGNATURES;
                                    PackageSignature archive = ValueConverters.toSignature(
                                            pm.getPackageArchiveInfo(apkFile.getPath(), flags));
                                    String packageName = ctx.getPackageName();
                                    PackageInfo packageInfo;
                                    if (sdk >= Build.VERSION_CODES.TIRAMISU) {
                                        packageInfo = pm.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(flags));
                                    } else {
                                        packageInfo = pm.getPackageInfo(packageName, flags);
                                    }
                                    PackageSignature installed = ValueConverters.toSignature(packageInfo);
                                    if (archive == null) {
                                        break trusted;
                                    }
                                    Set archiveSigners = archive.signatures;
                                    if (installed == null) {
                                        break trusted;
                                    }
                                    Set installedSigners = installed.signatures;
                                    // The checks fail on any of these: an empty signer set on
                                    // either side, a different package name, or a versionCode that
                                    // is not strictly greater. Equal versions are refused too, so
                                    // the same build cannot be reinstalled.
                                    if (archiveSigners.isEmpty() || installedSigners.isEmpty()
                                            || (!archive.packageName.equals(installed.packageName)
                                            || archive.versionCode <= installed.versionCode)) {
                                        break trusted;
                                    }
                                    // Signer sets that differ are accepted only when each side has
                                    // exactly one signer and the archive's lineage contains the
                                    // installed signer.
                                    if (!archiveSigners.equals(installedSigners)) {
                                        if (archiveSigners.size() != 1 || installedSigners.size() != 1) {
                                            break trusted;
                                        }
                                        if (!archive.lineage.containsAll(installedSigners)) {
                                            break trusted;
                                        }
                                    }
                                } catch (Exception ignored) {
                                    break trusted;
                                }
                                // From Android O, without permission to install packages, the user
                                // is sent to the unknown-sources screen and the APK is kept. If
                                // that screen fails to open, the reply is "failed" but the file is
                                // not deleted.
                                if (sdk >= Build.VERSION_CODES.O && !ctx.getPackageManager().canRequestPackageInstalls()) {
                                    Intent intent = new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES",
                                            Uri.parse("package:" + ctx.getPackageName())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    try {
                                        ctx.startActivity(intent);
                                        status = "needsPermission";
                                    } catch (Exception ignored) {}
                                } else {
                                    try {
                                        // The file is shared through the FileProvider authority
                                        // named after the package plus ".updates". The read grant
                                        // lets the installer open the content URI.
                                        Uri uri = FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".updates", apkFile);
                                        Intent intent = new Intent("android.intent.action.VIEW")
                                                .setDataAndType(uri, "application/vnd.android.package-archive")
                                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        ctx.startActivity(intent);
                                        status = "started";
                                    } catch (Exception ignored) {}
                                }
                                result.sendValue(status);
                                return;
                            }
                            // This is reached only when a check fails. The rejected APK is
                            // deleted, and the reply stays "failed".
                            apkFile.delete();
                        }
                        result.sendValue(status);
                        return;
                    }
                    case "freeBytes": {
                        Object freeBytes = null;
                        try {
                            // Free space is measured on the cache volume, the one that holds the
                            // updates directory. Any exception yields null.
                            freeBytes = new StatFs(ctx.getCacheDir().getPath()).getAvailableBytes();
                        } catch (Exception ignored) {}
                        result.sendValue(freeBytes);
                        return;
                    }
                    case "updateDir": {
                        // This returns the same directory that installApk accepts files from.
                        // mkdirs makes sure the directory exists before its path is handed out.
                        File dir = new File(ctx.getCacheDir(), "updates");
                        dir.mkdirs();
                        result.sendValue(dir.getPath());
                        return;
                    }
                    default:
                        result.notifyEmpty();
                        return;
                }
            }
            default: {
                Context ctx = context;
                String method = (String) call.method;
                if (method.equals("update")) {
                    Object arguments = call.arguments;
                    // update needs a Map argument with a Number updatedAtMs above zero. Anything
                    // else leaves data null and produces the bad_args error.
                    Map map = arguments instanceof Map ? (Map) arguments : null;
                    WidgetData data = null;
                    if (map != null) {
                        Object updatedArg = map.get("updatedAtMs");
                        Number updatedAtMs = updatedArg instanceof Number ? (Number) updatedArg : null;
                        if (updatedAtMs != null) {
                            long updatedMs = updatedAtMs.longValue();
                            if (updatedMs > 0L) {
                                Object playingArg;
                                Boolean playing;
                                data = new WidgetData(ValueConverters.asString(map.get("title")),
                                        ValueConverters.asString(map.get("artist")),
                                        ValueConverters.asInt(map.get("todayPlays")),
                                        ValueConverters.asInt(map.get("todayMinutes")), updatedMs,
                                        (playing = (playingArg = map.get("isPlaying")) instanceof Boolean ? (Boolean) playingArg : null)
                                                != null ? playing.booleanValue() : false);
                            }
                        }
                    }
                    if (data == null) {
                        result.sendError("bad_args", "Неверные данные виджета", null);
                    } else {
                        SharedPreferences.Editor editor = ctx.getApplicationContext()
                                .getSharedPreferences("yastats_widget", 0).edit()
                                .putString("title", data.title)
                                .putString("artist", data.artist);
                        Integer plays = data.plays;
                        // -1 is written in place of missing plays or minutes counts, so readers
                        // must treat -1 as "no value".
                        SharedPreferences.Editor withPlays = editor.putInt("plays", plays != null ? plays.intValue() : -1);
                        Integer minutes = data.minutes;
                        withPlays.putInt("minutes", minutes != null ? minutes.intValue() : -1)
                                .putLong("updated", data.updatedAtMs)
                                .putBoolean("playing", data.isPlaying)
                                .apply();
                        ValueConverters.refreshWidget(ctx);
                        result.sendValue(null);
                    }
                } else if (method.equals("clear")) {
                    ctx.getApplicationContext().getSharedPreferences("yastats_widget", 0).edit().clear().commit();
                    ValueConverters.refreshWidget(ctx);
                    result.sendValue(null);
                } else {
                    result.notifyEmpty();
                }
                return;
            }
        }
    }
}
