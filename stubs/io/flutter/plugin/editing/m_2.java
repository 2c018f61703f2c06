// Stand-in for the Flutter engine's text-input plugin, outside code not served by Maven Central.
package io.flutter.plugin.editing;

/** The text-input plugin: holds the input connection of the focused text field, if any. */
public final class m_2 {
    /** Accepts text while a connection is attached. */
    public final InputTarget b = new InputTarget(this);
    /** The attached input connection, or null when no text field has focus. */
    public volatile d_2 j;

    public m_2() {
    }

    /** Attaches {@code connection} (null detaches) and returns it. */
    public d_2 attach(d_2 connection) {
        this.j = connection;
        return connection;
    }

    /** Detaches the current connection. */
    public void detach() {
        this.j = null;
    }
}
