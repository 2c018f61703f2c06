package app.bridgeapi;

import android.content.Context;

import java.util.Map;

/**
 * The options of a secure storage call, from its "options" map of strings:
 * sharedPreferencesName (the namespace: the data preference file, default "SecureStorage"),
 * preferencesKeyPrefix (alias: stored names are alias + "_" + key, default "SecureStorage"),
 * resetOnError ("true": a failing call wipes the data), useBiometrics ("true": reads and writes
 * wait for a biometric prompt), enforceBiometrics ("true": strong biometrics only, no device
 * credential), namespacedKeyStorage ("true": the legacy layout, the wrapped key kept in the
 * namespace's own key file), biometricPromptTitle, biometricPromptSubtitle.
 */
public final class StorageOptions {
    public static final String KEY_FILE = "FlutterSecureKeyStorage";

    public final String name;
    public final String alias;
    public final boolean reset;
    public final boolean useStrong;
    public final boolean biometric;
    public final boolean legacy;
    public final String title;
    public final String subtitle;

    public StorageOptions(Map options) {
        this(text(options, "sharedPreferencesName", "SecureStorage"), text(options, "preferencesKeyPrefix", "SecureStorage"),
                flag(options, "resetOnError"), flag(options, "enforceBiometrics"), flag(options, "useBiometrics"),
                flag(options, "namespacedKeyStorage"), text(options, "biometricPromptTitle", "Authenticate"),
                text(options, "biometricPromptSubtitle", null));
    }

    private StorageOptions(String name, String alias, boolean reset, boolean useStrong, boolean biometric, boolean legacy, String title, String subtitle) {
        this.name = name;
        this.alias = alias;
        this.reset = reset;
        this.useStrong = useStrong;
        this.biometric = biometric;
        this.legacy = legacy;
        this.title = title;
        this.subtitle = subtitle;
    }

    private static String text(Map options, String key, String fallback) {
        Object value = options == null ? null : options.get(key);
        return value instanceof String && !((String) value).isEmpty() ? (String) value : fallback;
    }

    private static boolean flag(Map options, String key) {
        return "true".equals(text(options, key, null));
    }

    public String namespace() {
        return name;
    }

    /** The namespace, as the storage's keyStore gives it. */
    public String get() {
        return name;
    }

    /** Legacy layout: the wrapped AES key lives in the namespace's own key file. */
    public boolean isLegacy() {
        return legacy;
    }

    /** Of legacy options: the same options in the current layout (the shared key file). */
    public StorageOptions legacyOptions() {
        return new StorageOptions(name, alias, reset, useStrong, biometric, false, title, subtitle);
    }

    /** The same options for namespace ns in the legacy layout (ns's own key file). */
    public StorageOptions optionsFor(String ns) {
        return new StorageOptions(ns, alias, reset, useStrong, biometric, true, title, subtitle);
    }

    /** The same options with the other biometric strength. */
    public StorageOptions withStrong(boolean strong) {
        return new StorageOptions(name, alias, reset, strong, biometric, legacy, title, subtitle);
    }

    /** The preference file holding the wrapped AES key. */
    public String keyFile() {
        return legacy ? KEY_FILE + ":" + name : KEY_FILE;
    }

    /** The keystore alias of the key pair wrapping the AES key. */
    public String wrapAlias(Context context) {
        return context.getPackageName() + ".SecureStorageKey" + (legacy ? ":" + name : "");
    }

    /**
     * The biometric key's name: the keystore alias of its key pair and the preference file of the
     * app key it encrypts. It changes with the namespace, the layout and the strength.
     */
    public String aliasName() {
        return "SecureStorageBiometricKey" + (legacy ? "Namespaced_" : "_") + name + (useStrong ? "_strong" : "");
    }

    @Override
    public String toString() {
        return name + "|" + alias + "|" + reset + "|" + useStrong + "|" + biometric + "|" + legacy + "|" + title + "|" + subtitle;
    }
}
