package app.collector;

import kotlin.Unit;

public final class SnapshotDispatcher implements s1.l_2 {
  public final int kind;

  public SnapshotDispatcher(int kind) {
    this.kind = kind;
  }

  @Override
  public final Object f(Object e) {
    Object result;
    switch (kind) {
      case 0:
        final LiveState s = (LiveState) e;
        final SessionListener handler = Scrobbler.dispatcher;
        final ChangeHandler it;
        // The callback is read under the dispatcher lock but invoked outside it, so a slow
        // callback never blocks subscribe or unsubscribe.
        synchronized (handler) {
          it = handler.currentCallback;
        }
        if (it != null) {
          it.f(s);
        }
        return Unit.INSTANCE;
      default:
        final k1.e_2 element = (k1.e_2) e;
        // Elements of any other type map to null.
        if (!(element instanceof y1.m_2)) {
          result = null;
        } else {
          result = (y1.m_2) element;
        }
        return result;
    }
  }
}
