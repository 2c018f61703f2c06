package app.bridgeapi;

import app.calls.MethodCall;

/** A secure storage call waiting for its answer; every answer goes out through result. */
public final class PendingCall {
    public final MethodCall call;
    public final ResultDispatcher result;

    public PendingCall(MethodCall call, ResultDispatcher result) {
        this.call = call;
        this.result = result;
    }

    /** Answers the call with error code "error", the failure's message and the method name. */
    public void failure(Throwable error) {
        String message = error.getMessage() != null ? error.getMessage() : error.toString();
        result.sendError("error", message, call.method);
    }
}
