package app.bridgeapi;

import app.calls.MethodCall;

/** Stored preference names: the options' key prefix, "_" and the caller's key. */
public final class KeyNames {
    private KeyNames() {
    }

    public static String prefix(String alias) {
        return alias + "_";
    }

    public static String keyFor(BiometricStorage storage, MethodCall call) {
        return prefix(storage.options.alias) + call.argument("key");
    }
}
