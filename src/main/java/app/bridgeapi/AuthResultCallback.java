/*
 * Holds one of two unrelated payloads in the same three fields, depending on which constructor
 * built it. Built with a BiometricStorage and an AuthCallback, it is an authentication listener:
 * on success it builds a storage cipher from the authenticated result's Cipher and passes it to
 * the wrapped callback, and on failure it forwards the exception. Built with a matrix and a bounds
 * array, updateBounds projects points and widens the bounds. Calling a method meant for the other
 * construction fails with a ClassCastException on its casts.
 */
package app.bridgeapi;

import android.content.Context;
import android.hardware.biometrics.BiometricPrompt;

import app.calls.MethodCall;
import app.handlers.ArgList;

public final class AuthResultCallback implements AuthCallback {
    /**
     * Either the BiometricStorage or the four-element bounds array, depending on the constructor.
     */
    public final Object storage;
    public final Object callback;
    /**
     * In auth mode, set means decrypt errors go straight to the callback's onFailure; in bounds
     * mode, set means the perspective divide is skipped.
     */
    public final boolean fallbackOnError;

    public AuthResultCallback(BiometricStorage biometricStorage, AuthCallback authCallback, boolean fallbackOnError) {
        this.storage = biometricStorage;
        this.callback = authCallback;
        this.fallbackOnError = fallbackOnError;
    }

    @Override
    public void onSuccess(Object obj) {
        BiometricPrompt.AuthenticationResult result = (BiometricPrompt.AuthenticationResult) obj;
        AuthCallback authCallback = (AuthCallback) this.callback;
        BiometricStorage biometricStorage = (BiometricStorage) this.storage;
        Context context = biometricStorage.context;
        try {
            // The Cipher inside the result's CryptoObject is wrapped into a StorageCipher by the
            // storage's factory, using the storage's Context.
            authCallback.onSuccess(biometricStorage.cipherFactory.createCipher(context, result.getCryptoObject().getCipher()));
        } catch (Exception e) {
            if (this.fallbackOnError) {
                authCallback.onFailure(e);
                return;
            }
            // Without fallback, the error goes to BiometricStorage.reportFailure with a MethodCall
            // built from the stored key and an ArgList holding this callback, so the storage
            // decides the next step.
            biometricStorage.reportFailure(new MethodCall(context, biometricStorage.keyStore.get()), new ArgList(4, this), e, "Biometric key decrypt failed after successful authentication");
        }
    }

    /** Projects (x, y) through the 4x4 matrix and widens the bounds [minX, maxX, minY, maxY]. */
    public final void updateBounds(double x, double y) {
        double[] matrix = (double[]) this.callback;
        double scale = 1.0d;
        if (!this.fallbackOnError) {
            // w = m[3]x + m[7]y + m[15], the fourth row of a column-major matrix; for the identity
            // matrix w = 1, so the point (2, 3) stays (2, 3).
            scale = 1.0d / (matrix[3] * x + matrix[7] * y + matrix[15]);
        }
        double newX = (matrix[0] * x + matrix[4] * y + matrix[12]) * scale;
        double newY = (matrix[1] * x + matrix[5] * y + matrix[13]) * scale;
        double[] bounds = (double[]) this.storage;
        // Because of the else-if, a point changes at most one side per axis, so bounds must
        // already hold a valid interval (min not above max), or a point below min never raises
        // max.
        if (newX < bounds[0]) {
            bounds[0] = newX;
        } else if (newX > bounds[1]) {
            bounds[1] = newX;
        }
        if (newY < bounds[2]) {
            bounds[2] = newY;
        } else if (newY > bounds[3]) {
            bounds[3] = newY;
        }
    }

    @Override
    public final void onFailure(Exception e) {
        ((AuthCallback) this.callback).onFailure(e);
    }

    /**
     * Bounds mode: updateBounds reads the matrix and mutates the bounds array in place.
     */
    public AuthResultCallback(boolean fallbackOnError, double[] matrix, double[] bounds) {
        this.fallbackOnError = fallbackOnError;
        this.callback = matrix;
        this.storage = bounds;
    }
}
