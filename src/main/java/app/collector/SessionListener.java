/*
 * Bridges an event stream to Scrobbler. Listening installs a kind 0 ChangeHandler as the
 * dispatcher's current callback and pushes the current LiveState at once; cancelling removes that
 * callback.
 */
package app.collector;

import app.channel.EventSink;
import app.channel.EventStreamHandler;

public final class SessionListener implements EventStreamHandler {
    public ChangeHandler currentCallback;

    @Override
    public void onListen(EventSink handler) {
        final ChangeHandler callback = new ChangeHandler(0, handler);
        this.currentCallback = callback;
        final SessionListener dispatcher = Scrobbler.dispatcher;
        synchronized (dispatcher) {
            dispatcher.currentCallback = callback;
        }
        // The first value is sent right away, and it may be null when no state is stored.
        callback.apply((LiveState) Scrobbler.stateStore.third);
    }

    public void unsubscribe() {
        final ChangeHandler callback = this.currentCallback;
        if (callback != null) {
            final SessionListener dispatcher = Scrobbler.dispatcher;
            synchronized (dispatcher) {
                // The callback is cleared only if it is still ours, so a newer subscription stays
                // in place.
                if (dispatcher.currentCallback == callback) {
                    dispatcher.currentCallback = null;
                }
            }
        }
        this.currentCallback = null;
    }

    @Override
    public void onCancel() {
        this.unsubscribe();
    }
}
