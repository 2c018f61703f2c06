package app.bridgeapi;

/** Hands an error to a kind 0 dispatcher's inner dispatcher on the main thread. */
public final class PostedError implements Runnable {
    public final ResultDispatcher dispatcher;
    public final String code;
    public final String message;
    public final Object details;

    public PostedError(ResultDispatcher dispatcher, String code, String message, Object details) {
        this.dispatcher = dispatcher;
        this.code = code;
        this.message = message;
        this.details = details;
    }

    @Override
    public void run() {
        ((ResultDispatcher) dispatcher.payload).sendError(code, message, details);
    }
}
