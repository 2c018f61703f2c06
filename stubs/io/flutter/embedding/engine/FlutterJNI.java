// Stand-in for the Flutter engine's JNI bridge, outside code not served by Maven Central.
package io.flutter.embedding.engine;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import io.flutter.view.AccessibilityBridge;

/** Keeps every semantics action it is asked to dispatch, in order, so a caller can read them back. */
public class FlutterJNI {
    /** One dispatched semantics action. */
    public static final class DispatchedAction {
        public final int nodeId;
        public final AccessibilityBridge.Action action;
        /** The arguments passed with the action, or null when there were none. */
        public final Object args;

        DispatchedAction(int nodeId, AccessibilityBridge.Action action, Object args) {
            this.nodeId = nodeId;
            this.action = action;
            this.args = args;
        }

        @Override
        public String toString() {
            return "DispatchedAction{" + nodeId + ", " + action + ", " + args + "}";
        }
    }

    private final List<DispatchedAction> dispatched = new CopyOnWriteArrayList<>();

    /** Read-only, live view of the actions dispatched so far, oldest first. */
    public final List<DispatchedAction> dispatchedActions = Collections.unmodifiableList(dispatched);

    public FlutterJNI() {
    }

    public void dispatchSemanticsAction(int nodeId, AccessibilityBridge.Action action) {
        dispatchSemanticsAction(nodeId, action, null);
    }

    public void dispatchSemanticsAction(int nodeId, AccessibilityBridge.Action action, Object args) {
        if (action == null) {
            throw new NullPointerException("action");
        }
        dispatched.add(new DispatchedAction(nodeId, action, args));
    }
}
