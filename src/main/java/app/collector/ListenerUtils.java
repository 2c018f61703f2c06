/*
 * Holds helpers for the collector. flushEvents checks a list of event ids and forwards it to be
 * cleared. isListenerEnabled decides whether the listener counts as enabled, using the
 * preferences, the system listener setting and the Scrobbler snapshot.
 */
package app.collector;

import app.calls.MethodCall;
import app.values.ValueConverters;
import functions.Transform;
import text.StringUtils;
import android.content.Context;

import java.util.List;

import app.bridgeapi.ResultDispatcher;

public abstract class ListenerUtils {
  public static final android.os.Handler mainHandler =
      new android.os.Handler(android.os.Looper.getMainLooper());

  public static void flushEvents(
      MethodCall call, ResultDispatcher result, Transform clearCache) {
    final List ids = (List) call.argument("eventIds");
    // A missing list, or one with more than 500 ids such as 501, is rejected; an empty list
    // passes.
    if (ids == null || ids.size() > 500) {
      result.sendError("bad_args", "Нужен список eventIds (не больше 500)", null);
      return;
    }
    clearCache.apply(ids);
    // The reply is sent only after clearCache has run.
    result.sendValue(null);
  }

  public static boolean isListenerEnabled(Context context) {
    final android.content.Context ctx = context;
    // Mode 0 opens the private collector preferences; if signed_in is not set there, the result is
    // false at once.
    if (!ctx.getSharedPreferences("collector", 0).getBoolean("signed_in", false)) {
      return false;
    }
    final android.content.ContentResolver cr = ctx.getContentResolver();
    final String enabled =
        android.provider.Settings.Secure.getString(cr, "enabled_notification_listeners");
    // A missing setting is treated as an empty string.
    final String str = enabled != null ? enabled : "";
    final android.content.ComponentName cn = new android.content.ComponentName(context, live.yastats.app.collector.PlaybackListenerService.class);
    final List<String> names = StringUtils.split(str, ":");
    if (names.isEmpty()) {
      return false;
    }
    final java.util.Iterator<String> iterator = names.iterator();
    // Scans the colon-separated entries until one unflattens to this service. Entries that do not
    // parse give null and never match.
    do {
      if (!iterator.hasNext()) {
        return false;
      }
    } while (!ValueConverters.equal(android.content.ComponentName.unflattenFromString(iterator.next()), cn));
    // Returns true only when the snapshot at this moment is not connected.
    final Snapshot snap = Scrobbler.buildSnapshot(context, android.os.SystemClock.elapsedRealtime());
    return !snap.connected;
  }
}
