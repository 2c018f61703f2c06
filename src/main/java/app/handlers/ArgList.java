package app.handlers;

import java.util.ArrayList;
import java.util.Arrays;

import app.bridgeapi.AuthCallback;
import app.bridgeapi.AuthResultCallback;
import app.bridgeapi.BiometricStorage;
import app.messaging.MessengerHandle;

/**
 * Argument and handler holder chosen by kind: 0 holds a registry (the keyboard manager or the
 * window-layout listeners), 4 passes an authentication outcome on to target, 17 collects string
 * arguments in items, 18 answers the accessibility channel for the plugin in target.
 */
public final class ArgList implements AuthCallback {
    public final int kind;
    public final Object target;
    public final Object items;
    public Object registry;

    public ArgList(MessengerHandle messenger) {
        this(0, messenger);
    }

    public ArgList(int kind) {
        this(kind, null);
    }

    public ArgList(int kind, Object target) {
        this.kind = kind;
        this.target = target;
        this.items = new ArrayList();
    }

    public void addAll(String[] values) {
        ((ArrayList) items).addAll(Arrays.asList(values));
    }

    /** Kind 18: every accessibility message is taken and answered with null. */
    public Object onMessage(Object message) {
        return null;
    }

    @Override
    public void onSuccess(Object result) {
        // Kind 4. The storage was reset after a failure following a successful prompt:
        // the authentication in target (an AuthResultCallback) runs again.
        AuthResultCallback retry = (AuthResultCallback) target;
        try {
            ((BiometricStorage) retry.storage).authenticate((AuthCallback) retry.callback, retry.fallbackOnError);
        } catch (Exception e) {
            retry.onFailure(e);
        }
    }

    @Override
    public void onFailure(Exception exception) {
        // Kind 4.
        ((AuthCallback) target).onFailure(exception);
    }
}
