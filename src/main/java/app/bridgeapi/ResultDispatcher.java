/*
 * Routes a call's outcome (value, error or empty) to one of three sinks chosen by kind. Kind 0
 * wraps another dispatcher and posts each outcome to a Handler on the main Looper, so it is
 * handled on the main thread whatever thread called. Kind 1 stores restoration bytes or logs the
 * error. Other kinds encode through the channel's codec and answer on a BinaryReply.
 */
package app.bridgeapi;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.collector.DeferredAction;

import app.calls.MethodCall;
import app.messaging.BinaryReply;
import channels.PluginChannel;
import restoration.RestorationState;

import java.util.Objects;

/**
 * Result handler with three modes: kind 0 forwards to another dispatcher on the main thread,
 * kind 1 serves the restoration channel, any other kind encodes the result as a channel reply.
 */
public final class ResultDispatcher {
    public final int kind;
    public final Object context;
    public final Object payload;

    /**
     * The Handler is bound to the main Looper here, so posting works from any thread; payload is
     * the dispatcher that finally handles the outcome.
     */
    public ResultDispatcher(ResultDispatcher inner) {
        this.kind = 0;
        this.context = new Handler(Looper.getMainLooper());
        this.payload = inner;
    }

    private void clearPending() {
    }

    public final void sendError(final String errorCode, final String errorMessage, final Object errorDetails) {
        switch (this.kind) {
            case 0:
                // PostedError carries code, message and details across to the main thread.
                final PostedError postedError = new PostedError(this, errorCode, errorMessage, errorDetails);
                ((Handler) this.context).post(postedError);
                return;
            case 1:
                Log.e("RestorationChannel", "Error " + errorCode + " while sending restoration data to framework: " + errorMessage);
                return;
            default:
                ((BinaryReply) this.payload).reply(((PluginChannel) ((MethodCall) this.context).channel).codec.encodeError(errorCode, errorMessage, errorDetails));
                return;
        }
    }

    public final void sendValue(final Object value) {
        switch (this.kind) {
            case 0:
                // The value travels in a DeferredAction holding this dispatcher and runs later on
                // the main Looper.
                final DeferredAction deferredAction = new DeferredAction(1, this, value);
                ((Handler) this.context).post(deferredAction);
                return;
            case 1:
                ((RestorationState) this.context).data = (byte[]) this.payload;
                return;
            default:
                ((BinaryReply) this.payload).reply(((PluginChannel) ((MethodCall) this.context).channel).codec.encodeSuccess(value));
                return;
        }
    }

    public final void notifyEmpty() {
        switch (this.kind) {
            case 0:
                Handler handler = (Handler) this.context;
                ResultDispatcher target = (ResultDispatcher) this.payload;
                Objects.requireNonNull(target);
                // Unlike the other kind-0 paths, the DeferredAction wraps the inner dispatcher,
                // and requireNonNull makes a null target fail here on the caller's thread rather
                // than later on the main thread.
                handler.post(new DeferredAction(4, target, null));
                return;
            case 1:
                return;
            default:
                ((BinaryReply) this.payload).reply(null);
                return;
        }
    }

    public ResultDispatcher(int kind, Object context, Object payload) {
        this.kind = kind;
        this.context = context;
        this.payload = payload;
    }
}
