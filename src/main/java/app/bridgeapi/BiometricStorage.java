package app.bridgeapi;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.biometrics.BiometricManager.Authenticators;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.CancellationSignal;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executor;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import app.callbacks.ResultCallback;
import app.calls.MethodCall;
import app.collector.MigrationAuthCallback;
import app.crypto.KeyCipherAlgorithm;
import app.crypto.StorageCipher;
import app.keywrap.KeyWrapper;
import app.plugin.MultiPlugin;
import app.values.ValueConverters;

import handler.CommandHandler;

/**
 * The secure storage of one set of options, or (built from a context alone) the channel handler
 * that keeps one storage per distinct options in storages. Values are stored under the namespace's
 * preferences as Base64 of their AES encryption. Without biometrics the AES key is wrapped by a
 * keystore key pair and kept in the options' key file; with biometrics every read and write waits
 * for a prompt whose cipher unlocks the biometric app key (see KeyWrapper).
 */
public final class BiometricStorage implements CommandHandler {
    public static final Charset UTF8 = StandardCharsets.UTF_8;

    /** The field of the wrapped AES key in the key files. */
    public static final String KEY_FIELD = "AESVGhpcyBpcyB0aGUga2V5IGZvciBhIHNlY3VyZSBzdG9yYWdlIEFFUyBLZXkK";

    private static final String TAG = "SecureStorage";

    public final Context context;
    public final StorageOptions options;
    /** The options, read as the namespace of the keys. */
    public final StorageOptions keyStore;
    public final KeyWrapper cipherFactory;
    /** The handler's storages by options; null on a storage. */
    public final HashMap storages;
    /** The namespace's data preferences, set once the first call set the storage up. */
    public SharedPreferences prefs;
    /** The AES cipher of a storage without biometrics; with biometrics, the last one unlocked. */
    public StorageCipher cipher;
    private boolean resetting;

    /** The channel handler. */
    public BiometricStorage(Context context) {
        Context app = context.getApplicationContext();
        this.context = app != null ? app : context;
        this.options = null;
        this.keyStore = null;
        this.cipherFactory = null;
        this.storages = new HashMap();
    }

    public BiometricStorage(Context context, StorageOptions options) {
        this.context = context;
        this.options = options;
        this.keyStore = options;
        this.cipherFactory = new KeyWrapper(options);
        this.storages = null;
    }

    /** Answers one channel call through the storage of the call's options. */
    @Override
    public void handle(MethodCall call, ResultDispatcher result) {
        StorageOptions callOptions = new StorageOptions((Map) call.argument("options"));
        BiometricStorage storage = (BiometricStorage) storages.get(callOptions.toString());
        if (storage == null) {
            storage = new BiometricStorage(context, callOptions);
            storages.put(callOptions.toString(), storage);
        }
        PendingCall pendingCall = new PendingCall(call, new ResultDispatcher(result));
        storage.execute(call, new MultiPlugin(storage, callOptions, pendingCall, 3));
    }

    /**
     * Readies the storage, then calls callback.onSuccess(null). A channel call on a storage not
     * yet set up, or with biometrics but no app key (as after its data moved away), runs the
     * legacy key recovery (MultiPlugin kind 8, which comes back here with a
     * namespace call and then sets prefs in kind 9). A namespace call (MethodCall kind 4) sets
     * the storage up: the AES cipher without biometrics; with biometrics, when the namespace has
     * data but no app key for these options, the migration or relocation that puts it there.
     */
    public void execute(MethodCall call, AuthCallback callback) {
        if (call.kind != 4) {
            if (prefs == null || options.biometric && !cipherFactory.hasAppKey(context)) {
                new MultiPlugin(options, callback, this, 8).onSuccess(null);
            } else {
                callback.onSuccess(null);
            }
            return;
        }
        Context callContext = (Context) call.arguments;
        String namespace = (String) call.method;
        try {
            if (!options.biometric) {
                cipher = new StorageCipher(loadKey(callContext));
            } else if (!cipherFactory.hasAppKey(callContext)
                    && ValueConverters.findStoredValue(callContext, namespace, options.alias) != null
                    && migrate(callContext, callContext.getSharedPreferences(namespace, 0), call, callback)) {
                return;
            }
        } catch (Exception e) {
            reportFailure(call, callback, e, "Secure storage setup failed");
            return;
        }
        callback.onSuccess(null);
    }

    /** The AES key wrapped in the options' key file; made and stored when there is none. */
    private javax.crypto.SecretKey loadKey(Context callContext) throws Exception {
        SharedPreferences keys = callContext.getSharedPreferences(options.keyFile(), 0);
        KeyWrapper wrapper = KeyCipherAlgorithm.RSA_ECB_OAEPwithSHA_256andMGF1Padding.wrapper.forOptions(callContext, options);
        String wrapped = keys.getString(KEY_FIELD, null);
        if (wrapped != null) {
            return (javax.crypto.SecretKey) wrapper.unwrap(Base64.decode(wrapped, 0));
        }
        byte[] raw = new byte[16];
        new SecureRandom().nextBytes(raw);
        SecretKeySpec key = new SecretKeySpec(raw, "AES");
        keys.edit().putString(KEY_FIELD, Base64.encodeToString(wrapper.wrap(key), 0)).apply();
        return key;
    }

    /**
     * Starts moving the namespace's data under these biometric options: from the app key of the
     * other strength or the other layout (first prompt: MultiPlugin kind 11 on that storage, then
     * relocate), or from the AES key of the storage without biometrics (MigrationAuthCallback).
     * False when no earlier key is found.
     */
    private boolean migrate(Context callContext, SharedPreferences data, MethodCall call, AuthCallback callback) throws Exception {
        StorageOptions[] earlier = {options.withStrong(!options.useStrong),
                options.isLegacy() ? options.legacyOptions() : options.optionsFor(options.namespace())};
        for (StorageOptions previous : earlier) {
            BiometricStorage old = new BiometricStorage(callContext, previous);
            if (old.cipherFactory.hasAppKey(callContext)) {
                Log.d(TAG, "Step 1: Unlocking the previous biometric key...");
                ResultCallback relocation = new ResultCallback((MultiPlugin) callback, this, options);
                relocation.handler = old;
                old.prompt(old.cipherFactory.promptCipher(callContext), new MultiPlugin(relocation, call, old, 11));
                return true;
            }
        }
        String wrapped = callContext.getSharedPreferences(options.keyFile(), 0).getString(KEY_FIELD, null);
        if (wrapped == null) {
            return false;
        }
        Log.d(TAG, "Steps 1-4/6: Decrypting the data stored without biometrics...");
        StorageCipher plain = new StorageCipher(KeyCipherAlgorithm.RSA_ECB_OAEPwithSHA_256andMGF1Padding.wrapper
                .forOptions(callContext, options).unwrap(Base64.decode(wrapped, 0)));
        HashMap entries = decryptAll(data, options.alias, plain);
        Cipher biometricCipher = cipherFactory.promptCipher(callContext);
        prompt(biometricCipher, new MigrationAuthCallback(this, biometricCipher, entries, data,
                new ResultCallback((MultiPlugin) callback, this, null)));
        return true;
    }

    /**
     * Second step of a move, once the previous storage (relocation.handler) has its cipher: the
     * same strength keeps the app key and relocates it (MultiPlugin kind 10); another strength
     * re-encrypts the data under a new app key (MultiPlugin kind 6), then drops the previous app
     * key, which no longer opens the data. Both wait for a prompt.
     */
    public void relocate(ResultCallback relocation) {
        BiometricStorage old = (BiometricStorage) relocation.handler;
        MultiPlugin callback = (MultiPlugin) relocation.plugin;
        try {
            if (old.cipher == null) {
                callback.onSuccess(null);
                return;
            }
            Cipher biometricCipher = cipherFactory.promptCipher(context);
            if (old.options.useStrong == options.useStrong) {
                prompt(biometricCipher, new MultiPlugin(biometricCipher, old.cipher.key.getEncoded(), relocation, 10));
                return;
            }
            Log.d(TAG, "Steps 1-5/7: Decrypting the data with the previous biometric key...");
            SharedPreferences data = context.getSharedPreferences(options.namespace(), 0);
            HashMap values = decryptAll(data, options.alias, old.cipher);
            prompt(biometricCipher, new MultiPlugin(biometricCipher, values,
                    new BiometricStorageHolder(new ResultCallback(callback, this, old.options), this, data), 6));
        } catch (Exception e) {
            callback.onFailure(e);
        }
    }

    /**
     * Gives callback the StorageCipher to use: at once without biometrics, after a successful
     * prompt with them (AuthResultCallback).
     */
    public void authenticate(AuthCallback callback, boolean fallbackOnError) throws Exception {
        if (!options.biometric) {
            callback.onSuccess(cipher);
            return;
        }
        prompt(cipherFactory.promptCipher(context), new AuthResultCallback(this, callback, fallbackOnError));
    }

    /** Shows the biometric prompt for cipher; target gets the AuthenticationResult or the error. */
    public void prompt(Cipher promptCipher, AuthCallback target) {
        Executor executor = context.getMainExecutor();
        BiometricPrompt.Builder builder = new BiometricPrompt.Builder(context).setTitle(options.title);
        if (options.subtitle != null) {
            builder.setSubtitle(options.subtitle);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            builder.setAllowedAuthenticators(options.useStrong ? Authenticators.BIOMETRIC_STRONG
                    : Authenticators.BIOMETRIC_STRONG | Authenticators.DEVICE_CREDENTIAL);
        }
        if (options.useStrong || Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            builder.setNegativeButton("Cancel", executor, (dialog, which) -> {
            });
        }
        BiometricPrompt.CryptoObject crypto = new BiometricPrompt.CryptoObject(promptCipher);
        builder.build().authenticate(crypto, new CancellationSignal(), executor, new Prompt(target, crypto));
    }

    /**
     * Logs a failure of the storage; with the reset option the namespace's data and the key in use
     * are wiped and the storage set up again (execute), else callback fails.
     */
    public void reportFailure(MethodCall call, AuthCallback callback, Exception e, String message) {
        Log.e(TAG, message, e);
        if (!options.reset || resetting) {
            callback.onFailure(e);
            return;
        }
        resetting = true;
        try {
            Context callContext = (Context) call.arguments;
            callContext.getSharedPreferences((String) call.method, 0).edit().clear().apply();
            if (options.biometric) {
                callContext.getSharedPreferences(options.aliasName(), 0).edit().remove(KeyWrapper.APP_KEY_FIELD).apply();
            } else {
                callContext.getSharedPreferences(options.keyFile(), 0).edit().remove(KEY_FIELD).apply();
            }
            cipher = null;
            Log.w(TAG, "Data has been reset");
            execute(call, callback);
        } catch (Exception resetFailure) {
            callback.onFailure(resetFailure);
        } finally {
            resetting = false;
        }
    }

    public boolean isDeviceSecure() {
        KeyguardManager keyguard = context.getSystemService(KeyguardManager.class);
        return keyguard != null && keyguard.isDeviceSecure();
    }

    /** Removes every stored value of the namespace. */
    public void clearAll() {
        prefs.edit().clear().apply();
    }

    /** The namespace's stored values under the prefix of alias, decrypted, by preference name. */
    public static HashMap decryptAll(SharedPreferences data, String alias, StorageCipher with) throws Exception {
        HashMap values = new HashMap();
        String prefix = KeyNames.prefix(alias);
        for (Iterator it = data.getAll().entrySet().iterator(); it.hasNext(); ) {
            Map.Entry entry = (Map.Entry) it.next();
            String name = (String) entry.getKey();
            if (name.startsWith(prefix) && entry.getValue() instanceof String) {
                values.put(name, new String(with.decrypt(Base64.decode((String) entry.getValue(), 0)), UTF8));
            }
        }
        return values;
    }

    /** Stores every value of entries (by preference name) encrypted with cipher, in one edit. */
    public static void reencryptAll(HashMap entries, SharedPreferences data, StorageCipher with) throws Exception {
        SharedPreferences.Editor editor = data.edit();
        for (Iterator it = entries.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry entry = (Map.Entry) it.next();
            editor.putString((String) entry.getKey(), Base64.encodeToString(with.encrypt(((String) entry.getValue()).getBytes(UTF8)), 0));
        }
        editor.apply();
    }

    /** With the reset option a failed operation wipes the data and is tried once more. */
    public static boolean shouldRetry(BiometricStorage storage, String operation, String key, Exception e) {
        if (!storage.options.reset) {
            return false;
        }
        Log.w(TAG, "Failed to " + operation + " " + key + "; data has been reset", e);
        storage.clearAll();
        return true;
    }

    /**
     * The prompt's callbacks, passed to target. A result without the CryptoObject the prompt was
     * started with (as test doubles give) is given it.
     */
    static final class Prompt extends BiometricPrompt.AuthenticationCallback {
        final AuthCallback target;
        final BiometricPrompt.CryptoObject crypto;

        Prompt(AuthCallback target, BiometricPrompt.CryptoObject crypto) {
            this.target = target;
            this.crypto = crypto;
        }

        @Override
        public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
            if (result == null || result.getCryptoObject() == null) {
                result = new BiometricPrompt.AuthenticationResult(crypto, result == null ? 0 : result.getAuthenticationType());
            }
            target.onSuccess(result);
        }

        @Override
        public void onAuthenticationError(int errorCode, CharSequence errString) {
            target.onFailure(new Exception("Authentication error " + errorCode + ": " + errString));
        }
    }
}
