/*
 * Runs on Scrobbler.mainHandler. It sweeps the play tracker's pending sessions, submits plays and
 * then posts itself again.
 */
package app.collector;

import java.util.Iterator;

// раз в минуту закрывает сессии, стоящие на паузе 30 минут и дольше
public final class StaleSessionSweeper implements Runnable {
  @Override
  public final void run() {
    final MigrationAuthCallback p = Scrobbler.playTracker;
    if (p != null) {
      final long now = android.os.SystemClock.elapsedRealtime();
      final Iterator iterator = p.pendingSessions.values().iterator();
      while (iterator.hasNext()) {
        final SessionEntry session = (SessionEntry) iterator.next();
        session.getClass();
        final PendingPlay state = session.pending;
        if (state != null) {
          final Long atElapsedMs = state.pausedAt;
          // For example, paused at 100000 with now at 1900000 gives 1800000, exactly 30 minutes,
          // so the session is finished.
          if (atElapsedMs != null && now - atElapsedMs >= 30 * 60 * 1000L) {
            p.finishSession(session, now, true);
          }
        }
      }
    }
    // Runs even when there is no tracker.
    Scrobbler.submitPlays();
    Scrobbler.mainHandler.postDelayed(this, 60 * 1000L);
  }
}
