/*
 * Receives a sink to send events into on listen, and a call on cancel.
 */
package app.channel;

public interface EventStreamHandler {
    void onListen(EventSink sink);

    void onCancel();
}
