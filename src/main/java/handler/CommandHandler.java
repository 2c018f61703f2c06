package handler;

import app.bridgeapi.ResultDispatcher;
import app.calls.MethodCall;

/** Serves the method calls of one channel; the answer goes back through the dispatcher. */
public interface CommandHandler {
    void handle(MethodCall call, ResultDispatcher result) throws Exception;
}
