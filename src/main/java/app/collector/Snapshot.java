/*
 * Holds an immutable status record: whether the collector is connected, the watched list, the time
 * since the last signal and three counters. Equality, hashing and text output all cover the six
 * fields.
 */
package app.collector;

import app.values.ValueConverters;
import java.util.List;

public final class Snapshot{

   public final boolean connected;

   /**
    * equals and hashCode call methods on this list, so it must not be null.
    */
   public final List watching;

   /**
    * May be null; equals and hashCode handle that, and a null value hashes to 0.
    */
   public final Long lastSignalAgoMs;

   public final int signalsSeen;

   public final int queued;

   public final int dropped;

   public Snapshot(boolean connected, List watching, Long lastSignalAgoMs, int signalsSeen, int queued, int dropped) {
      this.connected = connected;
      this.watching = watching;
      this.lastSignalAgoMs = lastSignalAgoMs;
      this.signalsSeen = signalsSeen;
      this.queued = queued;
      this.dropped = dropped;
   }

   @Override
   public boolean equals(Object object) {
      if (this == object) {
         return true;
      }

      if (!(object instanceof Snapshot)) {
         return false;
      }
      Snapshot obj = (Snapshot) object;
      if (this.connected != obj.connected) {
         return false;
      } else if (!this.watching.equals(obj.watching)) {
         return false;
      } else if (!ValueConverters.equal(this.lastSignalAgoMs, obj.lastSignalAgoMs)) {
         return false;
      } else if (this.signalsSeen != obj.signalsSeen) {
         return false;
      } else if (this.queued != obj.queued) {
         return false;
      } else {
         return this.dropped == obj.dropped;
      }
   }

   @Override
   public int hashCode() {
      int result = Boolean.hashCode(this.connected);
      // Each step multiplies by 31 before adding the next field's hash, so field order affects the
      // result.
      result = (result * 31) + watching.hashCode();
      result = (result * 31) + (this.lastSignalAgoMs == null ? 0 : lastSignalAgoMs.hashCode());
      result = (result * 31) + Integer.hashCode(this.signalsSeen);
      result = (result * 31) + Integer.hashCode(this.queued);
      return (result * 31) + Integer.hashCode(this.dropped);
   }

   @Override
   public String toString() {
      return "Snapshot(connected=" + this.connected + ", watching=" + watching + ", lastSignalAgoMs=" + this.lastSignalAgoMs + ", signalsSeen=" + this.signalsSeen + ", queued=" + this.queued + ", dropped=" + this.dropped + ")";
   }
}
