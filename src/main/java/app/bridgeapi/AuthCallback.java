package app.bridgeapi;

/** The outcome of an authentication or a storage step. */
public interface AuthCallback {
    void onSuccess(Object result);

    void onFailure(Exception exception);
}
