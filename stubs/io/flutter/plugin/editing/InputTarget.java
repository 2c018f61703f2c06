// Stand-in for the Flutter engine's text-input view side, outside code not served by Maven Central.
package io.flutter.plugin.editing;

/** Tells whether the text-input plugin currently has an input connection to feed keys into. */
public final class InputTarget {
    private final TextInputPlugin owner;

    InputTarget(TextInputPlugin owner) {
        this.owner = owner;
    }

    /** True while a connection is attached to the owning plugin. */
    public boolean isAcceptingText() {
        return owner.connection != null;
    }
}
