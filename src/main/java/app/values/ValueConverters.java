package app.values;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.util.Base64;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.crypto.spec.SecretKeySpec;

import app.bridgeapi.KeyNames;
import app.collector.PlayRecord;
import app.crypto.StorageCipher;

import signing.PackageSignature;

import widgets.HomeWidgetProvider;

/** Static conversions shared by the channels, the collector and the storage. */
public final class ValueConverters {
    private ValueConverters() {
    }

    /** Null-safe equality. */
    public static boolean equal(Object a, Object b) {
        return Objects.equals(a, b);
    }

    public static int hash(Object value) {
        return Objects.hashCode(value);
    }

    /** A play as the channels send it; endState is the outcome's code. */
    public static Map toMap(PlayRecord record) {
        Map map = new LinkedHashMap();
        map.put("eventId", record.eventId);
        map.put("provider", record.provider);
        map.put("pkg", record.pkg);
        map.put("title", record.title);
        map.put("artists", record.artists);
        map.put("album", record.album);
        map.put("durationMs", record.durationMs);
        map.put("mediaId", record.mediaId);
        map.put("startedAtMs", record.startedAtMs);
        map.put("playedMs", record.playedMs);
        map.put("endState", record.endState != null ? record.endState.code : null);
        return map;
    }

    /**
     * The package's name, version and signers; the lineage holds the past signers of a package
     * signed by one signer. Null for a missing PackageInfo.
     */
    public static PackageSignature toSignature(PackageInfo info) {
        if (info == null) {
            return null;
        }
        Set signatures = new LinkedHashSet();
        Set lineage = new LinkedHashSet();
        SigningInfo signingInfo = info.signingInfo;
        if (signingInfo != null) {
            if (signingInfo.hasMultipleSigners()) {
                addAll(signatures, signingInfo.getApkContentsSigners());
            } else {
                Signature[] history = signingInfo.getSigningCertificateHistory();
                if (history != null && history.length > 0) {
                    signatures.add(history[history.length - 1].toCharsString());
                }
                addAll(lineage, history);
            }
        } else {
            addAll(signatures, info.signatures);
        }
        return new PackageSignature(info.packageName, info.getLongVersionCode(), signatures, lineage);
    }

    private static void addAll(Set set, Signature[] signatures) {
        if (signatures != null) {
            for (Signature signature : signatures) {
                set.add(signature.toCharsString());
            }
        }
    }

    public static String asString(Object value) {
        return value instanceof String ? (String) value : null;
    }

    public static Integer asInt(Object value) {
        return value instanceof Number ? ((Number) value).intValue() : null;
    }

    /** Redraws every placed home-screen widget from the stored widget values. */
    public static void refreshWidget(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        int[] ids = manager.getAppWidgetIds(new ComponentName(context, HomeWidgetProvider.class));
        if (ids.length > 0) {
            manager.updateAppWidget(ids, HomeWidgetProvider.views(context));
        }
    }

    /**
     * The first value stored under alias's key prefix in the namespace's preferences (Base64 of
     * encrypted bytes); null when the namespace holds none.
     */
    public static String findStoredValue(Context context, String namespace, String alias) {
        String prefix = KeyNames.prefix(alias);
        for (Map.Entry<String, ?> entry : context.getSharedPreferences(namespace, 0).getAll().entrySet()) {
            if (entry.getKey().startsWith(prefix) && entry.getValue() instanceof String) {
                return (String) entry.getValue();
            }
        }
        return null;
    }

    /** Whether the AES key decrypts a value stored in the namespace under alias's prefix. */
    public static boolean decryptsOwnData(Context context, String namespace, String alias, byte[] key) {
        String stored = findStoredValue(context, namespace, alias);
        if (stored == null) {
            return false;
        }
        try {
            new StorageCipher(new SecretKeySpec(key, "AES")).decrypt(Base64.decode(stored, 0));
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
