/*
 * Runs one of three callbacks, chosen by kind. Kind 0 turns a LiveState into a key/value map and
 * sends it to an EventSink, or sends null when there is no state. Kind 1 marks Scrobbler for a
 * pending flush and queues a DatabaseTask that stores the PlayRecord. Other kinds render a
 * collection element as text. The captured object is the sink, the MultiPlugin store or the
 * collection, to match the kind.
 */
package app.collector;

import app.channel.EventSink;
import collections.ListFactory;
import functions.Transform;
import java.util.Collection;
import model.AppRef;
import android.os.SystemClock;

import java.io.Serializable;
import java.util.Map;

import app.plugin.MultiPlugin;
import kotlin.Unit;

public final class ChangeHandler implements Transform, PlayListener {

   public final int kind;

   public final Object captured;

   public ChangeHandler(int kind, Object captured) {
      this.kind = kind;
      this.captured = captured;
   }

   @Override
   public Object apply(Object p1) {
      switch(this.kind){
         case 0: {
            LiveState s = (LiveState) p1;
            EventSink handler = (EventSink) this.captured;
            Map map;
            if (s != null) {
               long now = SystemClock.elapsedRealtime();
               // This is the age of the reported position. A negative age is sent as 0: for
               // example, an update at 10400 with now at 10000 gives -400, which becomes 0.
               long age = now - s.positionUpdatedElapsedMs;
               map = ListFactory.mapOf(new AppRef[]{
                  new AppRef("pkg", s.pkg),
                  new AppRef("title", s.title),
                  new AppRef("artists", s.artists),
                  new AppRef("album", s.album),
                  new AppRef("durationMs", s.durationMs),
                  new AppRef("playing", s.playing),
                  new AppRef("positionMs", s.positionMs),
                  new AppRef("speed", (double) s.speed),
                  new AppRef("positionAgeMs", age < 0L ? 0L : age),
                  new AppRef("artUri", s.artUri)
               });
            } else {
               map = null;
            }
            handler.success((Serializable) map);
            return Unit.INSTANCE;
         }
         case 1: {
            final MultiPlugin store = (MultiPlugin) this.captured;
            final PlayRecord rec = (PlayRecord) p1;
            // A null record fails here, before the flag is set or any task is queued.
            rec.getClass();
            Scrobbler.pendingFlush = true;
            Scrobbler.runOnExecutor(new DatabaseTask(store, rec, 1));
            return Unit.INSTANCE;
         }
         default: {
            final Object it = p1;
            // The collection itself is printed as a marker rather than as its own string form.
            return it == ((Collection) this.captured) ? "(this Collection)" : String.valueOf(it);
         }
      }
   }

   @Override
   public void onPlayRecorded(PlayRecord record) {
      apply(record);
   }
}
