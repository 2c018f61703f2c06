/*
 * Drives the secure-storage channel as Dart would, each test on a freshly started app. Calls
 * without biometrics go through Dart.call; calls with biometric options go through prompted(),
 * which sends the call and, for each scripted outcome in turn, drains, checks that no answer has
 * come yet and that a prompt is open, and then completes that prompt. The tests then read the
 * SharedPreferences files directly to see ciphertext, which key entries exist and where data and
 * keys moved.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.SharedPreferences;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;

import app.calls.MethodCall;
import app.channel.MethodCodec;

@RunWith(RobolectricTestRunner.class)
public class SecureStorageTest {
    /**
     * Preference entry names under which keys are expected; the tests only check whether an entry
     * is present, except where one is overwritten on purpose.
     */
    private static final String KEY_FIELD = "AESVGhpcyBpcyB0aGUga2V5IGZvciBhIHNlY3VyZSBzdG9yYWdlIEFFUyBLZXkK";
    private static final String APP_KEY_FIELD = "BVGhinzTuxvS8tUBjn2M8GDVmtnQcMTBoE5CzLEWgkL2bQDduRWITXxENBDrG";
    /**
     * Option values are passed as the strings "true", not as booleans.
     */
    private static final Map<String, Object> BIOMETRIC = Dart.args("useBiometrics", "true");
    private Dart dart;
    private Application app;

    @Before
    public void start() {
        dart = Dart.start();
        app = RuntimeEnvironment.getApplication();
    }

    /** A call without a prompt. */
    private Object call(String method, Map<String, Object> options, Object... args) {
        // Options are added even when null, so the map always carries an options key.
        Map<String, Object> arguments = Dart.args(args);
        arguments.put("options", options);
        return dart.call(MainActivity.SECURE_STORAGE, method, arguments);
    }

    /**
     * A call answered only after one prompt per outcome (true: succeeds, false: errors); the
     * answer, or the error's "code: message" as an IllegalStateException.
     */
    private Object prompted(String method, Map<String, Object> options, boolean[] outcomes, Object... args) {
        Map<String, Object> arguments = Dart.args(args);
        arguments.put("options", options);
        List<ByteBuffer> reply = new ArrayList<>();
        dart.activity.engine.dart.send(MainActivity.SECURE_STORAGE,
                MethodCodec.STANDARD.encodeMethodCall(new MethodCall(method, arguments)), reply::add);
        // Each outcome gets its own drain, so the check that nothing was answered runs before
        // every prompt, and outcomes apply to prompts in the order they open.
        for (boolean success : outcomes) {
            Dart.drain();
            assertTrue("answered before the prompt", reply.isEmpty());
            assertNotNull("no prompt", ShadowBiometricPrompt.getCurrentPrompt());
            if (success) {
                ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
            } else {
                ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelled");
            }
        }
        // After the last outcome, no further prompt may be open and exactly one reply must have
        // arrived.
        Dart.drain();
        assertNull("one prompt too many", ShadowBiometricPrompt.getCurrentPrompt());
        assertEquals(1, reply.size());
        // An error envelope throws IllegalStateException("code: message"), just as in Dart.call.
        return MethodCodec.STANDARD.decodeEnvelope(reply.get(0));
    }

    private static boolean[] prompts(boolean... outcomes) {
        return outcomes;
    }

    private String stored(String namespace, String key) {
        // Values are kept under the key prefixed with SecureStorage_.
        return prefs(namespace).getString("SecureStorage_" + key, null);
    }

    private SharedPreferences prefs(String name) {
        // Mode 0 is Context.MODE_PRIVATE.
        return app.getSharedPreferences(name, 0);
    }

    private static void assertFails(String expected, Runnable call) {
        try {
            call.run();
            fail("no error");
        } catch (IllegalStateException e) {
            // Only a prefix is compared, because messages carry detail beyond it; any other
            // exception type passes straight through.
            assertTrue(e.getMessage(), e.getMessage().startsWith(expected));
        }
    }

    @Test
    public void valuesAreStoredEncryptedReadBackListedAndDeleted() {
        call("write", null, "key", "a", "value", "one");
        call("write", null, "key", "b", "value", "two");
        assertEquals("one", call("read", null, "key", "a"));
        assertEquals(Dart.args("a", "one", "b", "two"), call("readAll", null));
        String stored = stored("SecureStorage", "b");
        assertNotNull(stored);
        // The stored form differs from the plain value, and the key entry sits in a separate
        // preferences file.
        assertNotEquals("two", stored);
        assertTrue(prefs("FlutterSecureKeyStorage").contains(KEY_FIELD));

        assertEquals(true, call("containsKey", null, "key", "a"));
        call("delete", null, "key", "a");
        assertEquals(false, call("containsKey", null, "key", "a"));
        assertNull(call("read", null, "key", "a"));
        call("deleteAll", null);
        assertEquals(Dart.args(), call("readAll", null));
        // A write without a value fails with both code and message rendered as null.
        assertFails("null: null", () -> call("write", null, "key", "a"));

        // A stored entry that does not decrypt makes readAll fail; with resetOnError it answers
        // Data has been reset and empties the file.
        prefs("SecureStorage").edit().putString("SecureStorage_bad", "bm90IGNpcGhlcnRleHQ=").commit();
        assertFails("error: ", () -> call("readAll", null));
        assertEquals("Data has been reset", call("readAll", Dart.args("resetOnError", "true")));
        assertTrue(prefs("SecureStorage").getAll().isEmpty());
    }

    @Test
    public void deviceSecurityAndBiometricsFollowTheKeyguardAndBiometricManager() {
        KeyguardManager keyguard = app.getSystemService(KeyguardManager.class);
        ShadowBiometricManager biometrics = Shadow.extract(app.getSystemService(BiometricManager.class));
        // Covers all four pairs: biometrics count as available only when the device is secure and
        // biometrics are enrolled.
        for (boolean secure : new boolean[]{false, true}) {
            shadowOf(keyguard).setIsDeviceSecure(secure);
            assertEquals(secure, call("isDeviceSecure", null));
            for (boolean enrolled : new boolean[]{false, true}) {
                biometrics.setCanAuthenticate(enrolled);
                assertEquals(secure && enrolled, call("isBiometricAvailable", null));
            }
        }
    }

    @Test
    public void biometricValuesNeedThePromptAndOlderDataAndKeysAreTakenOver() {
        prompted("write", BIOMETRIC, prompts(true), "key", "k", "value", "secret");
        assertEquals("secret", prompted("read", BIOMETRIC, prompts(true), "key", "k"));
        // A write and a read each take one prompt, and a cancelled prompt fails the read with
        // Authentication error.
        assertFails("error: Authentication error", () -> prompted("read", BIOMETRIC, prompts(false), "key", "k"));

        // A namespaced write puts its key in the FlutterSecureKeyStorage:legacy file and leaves
        // the default file without one; a later read in the default layout still returns kept and
        // copies the key into the default file.
        call("write", Dart.args("sharedPreferencesName", "legacy", "namespacedKeyStorage", "true"), "key", "k", "value", "kept");
        assertTrue(prefs("FlutterSecureKeyStorage:legacy").contains(KEY_FIELD));
        assertFalse(prefs("FlutterSecureKeyStorage").contains(KEY_FIELD));
        assertEquals("kept", call("read", Dart.args("sharedPreferencesName", "legacy"), "key", "k"));
        assertTrue(prefs("FlutterSecureKeyStorage").contains(KEY_FIELD));

        Map<String, Object> plain = Dart.args("sharedPreferencesName", "plain");
        Map<String, Object> guarded = Dart.args("sharedPreferencesName", "plain", "useBiometrics", "true");
        call("write", plain, "key", "k", "value", "old");
        // Plain data read with biometrics takes two prompts the first time and one after that, and
        // from then on a plain read fails.
        assertEquals("old", prompted("read", guarded, prompts(true, true), "key", "k"));
        assertEquals("old", prompted("read", guarded, prompts(true), "key", "k"));
        assertFails("error: ", () -> call("read", plain, "key", "k"));
    }

    @Test
    public void biometricDataFollowsAChangeOfStrengthThenOfLayout() {
        prompted("write", BIOMETRIC, prompts(true), "key", "k", "value", "v");
        String weak = stored("SecureStorage", "k");
        Map<String, Object> strong = Dart.args("useBiometrics", "true", "enforceBiometrics", "true");
        // Switching to enforced biometrics takes three prompts, re-encrypts the value and stores a
        // key entry in the file for the strong setting.
        assertEquals("v", prompted("read", strong, prompts(true, true, true), "key", "k"));
        String reencrypted = stored("SecureStorage", "k");
        assertNotEquals(weak, reencrypted);
        assertTrue(prefs("SecureStorageBiometricKey_SecureStorage_strong").contains(APP_KEY_FIELD));

        Map<String, Object> namespaced = Dart.args("useBiometrics", "true", "enforceBiometrics", "true", "namespacedKeyStorage", "true");
        // A change of layout alone moves the key to the namespaced file while the ciphertext stays
        // exactly as it was.
        assertEquals("v", prompted("read", namespaced, prompts(true, true, true), "key", "k"));
        assertEquals(reencrypted, stored("SecureStorage", "k"));
        assertTrue(prefs("SecureStorageBiometricKeyNamespaced_SecureStorage_strong").contains(APP_KEY_FIELD));
    }

    @Test
    public void biometricDataStaysReadableWhenTheStrengthIsSwitchedBack() {
        Map<String, Object> strong = Dart.args("useBiometrics", "true", "enforceBiometrics", "true");
        prompted("write", BIOMETRIC, prompts(true), "key", "a", "value", "\u00c4lpha");
        // Both switches take three prompts, and the non-ASCII value survives each one.
        assertEquals("\u00c4lpha", prompted("read", strong, prompts(true, true, true), "key", "a"));
        assertEquals("\u00c4lpha", prompted("read", BIOMETRIC, prompts(true, true, true), "key", "a"));
    }

    @Test
    public void failedMigrationPromptsLeaveTheDataAsItWas() {
        call("write", null, "key", "k", "value", "v");
        String plain = stored("SecureStorage", "k");
        // A cancelled migration prompt leaves the plain ciphertext untouched, so a plain read
        // still works.
        assertFails("error: Migration cancelled: Biometric authentication failed",
                () -> prompted("read", BIOMETRIC, prompts(false), "key", "k"));
        assertEquals(plain, stored("SecureStorage", "k"));
        assertEquals("v", call("read", null, "key", "k"));

        assertEquals("v", prompted("read", BIOMETRIC, prompts(true, true), "key", "k"));
        String weak = stored("SecureStorage", "k");
        Map<String, Object> strong = Dart.args("useBiometrics", "true", "enforceBiometrics", "true");
        // When the second prompt of the strong migration fails, the weak ciphertext is kept and a
        // one-prompt weak read still returns v.
        assertFails("error: Migration cancelled: Second biometric authentication failed",
                () -> prompted("read", strong, prompts(true, false), "key", "k"));
        assertEquals(weak, stored("SecureStorage", "k"));
        assertEquals("v", prompted("read", BIOMETRIC, prompts(true), "key", "k"));
    }

    @Test
    public void keysThatDoNotFitTheDataAreNotUsed() {
        Map<String, Object> legacyA = Dart.args("sharedPreferencesName", "a", "namespacedKeyStorage", "true");
        call("write", legacyA, "key", "k", "value", "own");
        call("write", Dart.args("sharedPreferencesName", "b", "namespacedKeyStorage", "true"), "key", "k", "value", "other");
        String own = stored("a", "k");
        // a's entry is swapped for the ciphertext written under b; a read of a in the current
        // layout fails.
        prefs("a").edit().putString("SecureStorage_k", stored("b", "k")).commit();
        Map<String, Object> currentA = Dart.args("sharedPreferencesName", "a");
        assertFails("error: ", () -> call("read", currentA, "key", "k"));
        prefs("a").edit().putString("SecureStorage_k", own).commit();
        // Even with its own ciphertext back, a read of a in the current layout fails, while the
        // namespaced read still returns own.
        assertFails("error: ", () -> call("read", currentA, "key", "k"));
        assertEquals("own", call("read", legacyA, "key", "k"));

        prompted("write", BIOMETRIC, prompts(true), "key", "k", "value", "v");
        // The biometric key entry is replaced by a value that is not the stored key, so the next
        // read fails.
        prefs("SecureStorageBiometricKey_SecureStorage").edit().putString(APP_KEY_FIELD, "Z2FyYmFnZQ==").commit();
        assertFails("error: ", () -> prompted("read", BIOMETRIC, prompts(true), "key", "k"));
        Map<String, Object> resetting = Dart.args("useBiometrics", "true", "resetOnError", "true");
        // With resetOnError the read answers null after two prompts, empties the data file and
        // leaves a different value in the key entry.
        assertNull(prompted("read", resetting, prompts(true, true), "key", "k"));
        assertTrue(prefs("SecureStorage").getAll().isEmpty());
        assertNotEquals("Z2FyYmFnZQ==", prefs("SecureStorageBiometricKey_SecureStorage").getString(APP_KEY_FIELD, null));
    }
}
