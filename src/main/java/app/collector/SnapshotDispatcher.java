/*
 * Kind 0 forwards a LiveState to the dispatcher's current callback, if there is one; other kinds
 * return their argument unchanged.
 */
package app.collector;

import functions.Transform;
import kotlin.Unit;

public final class SnapshotDispatcher implements Transform {
  public final int kind;

  public SnapshotDispatcher(int kind) {
    this.kind = kind;
  }

  @Override
  public final Object apply(Object e) {
    Object result;
    switch (kind) {
      case 0:
        final LiveState s = (LiveState) e;
        final SessionListener handler = Scrobbler.dispatcher;
        final ChangeHandler it;
        synchronized (handler) {
          // Read under the same lock that SessionListener uses when it writes.
          it = handler.currentCallback;
        }
        if (it != null) {
          // The callback runs after the lock is released.
          it.apply(s);
        }
        return Unit.INSTANCE;
      default:
        final Object element = e;
        // Any non-null value passes through, and null stays null.
        if (!(element instanceof Object)) {
          result = null;
        } else {
          result = element;
        }
        return result;
    }
  }
}
