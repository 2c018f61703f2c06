package app.collector;

import android.os.SystemClock;

import java.io.Serializable;
import java.util.Map;

import app.plugin.MultiPlugin;
import kotlin.Unit;

/**
 * Callback whose behaviour is chosen by kind. captured holds the object that kind needs.
 */
public final class ChangeHandler implements s1.l_2{

   public final int kind;

   public final Object captured;

   public ChangeHandler(int kind, Object captured) {
      this.kind = kind;
      this.captured = captured;
   }

   @Override
   public Object f(Object p1) {
      switch(this.kind){
         case 0: {
            LiveState s = (LiveState) p1;
            y0.g_2 handler = (y0.g_2) this.captured;
            Map map;
            if (s != null) {
               long now = SystemClock.elapsedRealtime();
               // A position update stamped after now gives a negative age, which is clamped to 0.
               // For example, update at 1500 and now 1200 gives -300, reported as 0.
               long age = now - s.positionUpdatedElapsedMs;
               map = i1.s_2.b0(new h1.b_2[]{
                  new h1.b_2("pkg", s.pkg),
                  new h1.b_2("title", s.title),
                  new h1.b_2("artists", s.artists),
                  new h1.b_2("album", s.album),
                  new h1.b_2("durationMs", s.durationMs),
                  new h1.b_2("playing", s.playing),
                  new h1.b_2("positionMs", s.positionMs),
                  new h1.b_2("speed", (double) s.speed),
                  new h1.b_2("positionAgeMs", age < 0L ? 0L : age),
                  new h1.b_2("artUri", s.artUri)
               });
            } else {
               // A null state is forwarded as a null map.
               map = null;
            }
            handler.a((Serializable) map);
            return Unit.INSTANCE;
         }
         case 1: {
            final MultiPlugin closeable = (MultiPlugin) this.captured;
            final PlaySegment rec = (PlaySegment) p1;
            rec.getClass();
            // The flag is raised here, but the insert itself runs later on the executor, not on
            // this thread.
            Scrobbler.pendingFlush = true;
            Scrobbler.runOnExecutor(new DatabaseTask(closeable, rec, 1));
            return Unit.INSTANCE;
         }
         default: {
            final Object it = p1;
            // A collection that contains itself prints as "(this Collection)" instead of
            // recursing.
            return it == ((i1.d_2) this.captured) ? "(this Collection)" : String.valueOf(it);
         }
      }
   }
}
