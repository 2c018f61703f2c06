// Stand-in for the Flutter engine's text-input plugin, outside code not served by Maven Central.
package io.flutter.plugin.editing;

/** The text-input plugin: holds the input connection of the focused text field, if any. */
public final class TextInputPlugin {
    /** Accepts text while a connection is attached. */
    public final InputTarget inputTarget = new InputTarget(this);
    /** The attached input connection, or null when no text field has focus. */
    public volatile InputConnectionAdaptor connection;

    public TextInputPlugin() {
    }

    /** Attaches {@code connection} (null detaches) and returns it. */
    public InputConnectionAdaptor attach(InputConnectionAdaptor connection) {
        this.connection = connection;
        return connection;
    }

    /** Detaches the current connection. */
    public void detach() {
        this.connection = null;
    }
}
