package app.bridgeapi;

import android.content.SharedPreferences;

import app.callbacks.ResultCallback;

/** What a biometric to biometric migration finishes with: the data preferences are values. */
public final class BiometricStorageHolder {
    public final ResultCallback resultCallback;
    public final BiometricStorage biometricStorage;
    public final SharedPreferences values;

    public BiometricStorageHolder(ResultCallback resultCallback, BiometricStorage biometricStorage, SharedPreferences values) {
        this.resultCallback = resultCallback;
        this.biometricStorage = biometricStorage;
        this.values = values;
    }
}
