package app.keywrap;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.security.Key;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.spec.MGF1ParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

import app.bridgeapi.StorageOptions;
import app.crypto.KeyCipherAlgorithm;
import app.crypto.StorageCipher;

/**
 * Key pairs of the device keystore ("AndroidKeyStore"), chosen by kind: 0 is an algorithm
 * (transformation in transformation), 1 wraps and unwraps AES keys with the key pair named by
 * alias, 2 is a storage's cipher factory for the biometric app key of the options in alias.
 * The biometric app key is a 16-byte AES key, stored RSA-encrypted in the preference file
 * aliasName() under APP_KEY_FIELD; only a prompt-authenticated cipher encrypts or decrypts it.
 */
public final class KeyWrapper {
    public static final String APP_KEY_FIELD = "BVGhpcyBpcyB0aGUga2V5IGZvciBhIHNlY3VyZSBzdG9yYWdlIEFFUyBLZXkK";

    private static final SecureRandom RANDOM = new SecureRandom();

    public final int kind;
    public final Object transformation;
    public final Object alias;

    public KeyWrapper(String transformation) {
        this(0, transformation, null);
    }

    public KeyWrapper(StorageOptions options) {
        this(2, KeyCipherAlgorithm.RSA_ECB_OAEPwithSHA_256andMGF1Padding.wrapper.transformation, options);
    }

    private KeyWrapper(int kind, Object transformation, Object alias) {
        this.kind = kind;
        this.transformation = transformation;
        this.alias = alias;
    }

    /** The wrapper of the options' key pair, generated on first use. */
    public KeyWrapper forOptions(Context context, StorageOptions options) throws Exception {
        String name = options.wrapAlias(context);
        keys(name, null);
        return new KeyWrapper(1, transformation, name);
    }

    public byte[] wrap(Key key) throws Exception {
        return cipher(Cipher.ENCRYPT_MODE, keys((String) alias, null)[0]).doFinal(key.getEncoded());
    }

    public Key unwrap(byte[] wrapped) throws Exception {
        return new SecretKeySpec(cipher(Cipher.DECRYPT_MODE, keys((String) alias, null)[1]).doFinal(wrapped), "AES");
    }

    /** Kind 2: whether the options' biometric app key is stored. */
    public boolean hasAppKey(Context context) {
        return appKeys(context).getString(APP_KEY_FIELD, null) != null;
    }

    /**
     * Kind 2: the cipher a prompt authenticates: decrypting the stored app key, or encrypting a
     * new one when none is stored.
     */
    public Cipher promptCipher(Context context) throws Exception {
        StorageOptions options = (StorageOptions) alias;
        Key[] pair = keys(options.aliasName(), options);
        return hasAppKey(context) ? cipher(Cipher.DECRYPT_MODE, pair[1]) : cipher(Cipher.ENCRYPT_MODE, pair[0]);
    }

    /**
     * Kind 2: the storage cipher of the app key, through a cipher from promptCipher after the
     * prompt succeeded; with no app key stored, a new one is made and stored.
     */
    public StorageCipher createCipher(Context context, Cipher authenticated) throws Exception {
        SharedPreferences prefs = appKeys(context);
        String stored = prefs.getString(APP_KEY_FIELD, null);
        byte[] appKey;
        if (stored != null) {
            appKey = authenticated.doFinal(Base64.decode(stored, 0));
        } else {
            appKey = new byte[16];
            RANDOM.nextBytes(appKey);
            prefs.edit().putString(APP_KEY_FIELD, Base64.encodeToString(authenticated.doFinal(appKey), 0)).apply();
        }
        return new StorageCipher(new SecretKeySpec(appKey, "AES"));
    }

    private SharedPreferences appKeys(Context context) {
        return context.getSharedPreferences(((StorageOptions) alias).aliasName(), 0);
    }

    private Cipher cipher(int mode, Key key) throws Exception {
        Cipher cipher = Cipher.getInstance((String) transformation);
        cipher.init(mode, key, new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT));
        return cipher;
    }

    /**
     * The public and private key of the keystore entry name, generated when missing; a biometric
     * key (options given) can be used only after user authentication.
     */
    private static Key[] keys(String name, StorageOptions biometric) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        if (!keyStore.containsAlias(name)) {
            KeyGenParameterSpec.Builder spec = new KeyGenParameterSpec.Builder(name, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setKeySize(2048)
                    .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA1)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_OAEP);
            if (biometric != null) {
                spec.setUserAuthenticationRequired(true);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    spec.setUserAuthenticationParameters(0, biometric.useStrong ? KeyProperties.AUTH_BIOMETRIC_STRONG
                            : KeyProperties.AUTH_BIOMETRIC_STRONG | KeyProperties.AUTH_DEVICE_CREDENTIAL);
                }
            }
            KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");
            generator.initialize(spec.build());
            generator.generateKeyPair();
        }
        return new Key[]{keyStore.getCertificate(name).getPublicKey(), keyStore.getKey(name, null)};
    }
}
