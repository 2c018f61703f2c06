/*
 * Records a playback state change for a package: the state code, the position, the speed and when
 * that position was last updated. Each event carries the elapsed time at which it happened, and
 * equals, hashCode and toString cover all six fields.
 */
package app.collector;

import app.values.ValueConverters;

public final class StateChangedEvent implements PlaybackEvent{


   public final long elapsedMs;

   public final String pkg;

   public final int state;

   public final long positionMs;

   public final float speed;

   public final long positionUpdatedElapsedMs;

   public StateChangedEvent(long elapsedMs, String pkg, int state, long positionMs, float speed, long positionUpdatedElapsedMs) {
      this.elapsedMs = elapsedMs;
      this.pkg = pkg;
      this.state = state;
      this.positionMs = positionMs;
      this.speed = speed;
      this.positionUpdatedElapsedMs = positionUpdatedElapsedMs;
   }

   @Override
   public boolean equals(Object object) {
      if (this == object) {
         return true;
      }

      if (!(object instanceof StateChangedEvent)) {
         return false;
      }
      StateChangedEvent obj = (StateChangedEvent) object;
      if (this.elapsedMs != obj.elapsedMs) {
         return false;
      } else if (!ValueConverters.equal(this.pkg, obj.pkg)) {
         return false;
      } else if (this.state != obj.state) {
         return false;
      } else if (this.positionMs != obj.positionMs) {
         return false;
      } else if (Float.compare(this.speed, obj.speed) != 0) {
         return false;
      } else {
         return this.positionUpdatedElapsedMs == obj.positionUpdatedElapsedMs;
      }
   }

   @Override
   public int hashCode() {
      // Combines the six fields in declaration order with the factor 31.
      int result = Long.hashCode(elapsedMs);
      result = (result * 31) + pkg.hashCode();
      result = (result * 31) + Integer.hashCode(this.state);
      result = (result * 31) + Long.hashCode(this.positionMs);
      result = (result * 31) + Float.hashCode(this.speed);
      return (result * 31) + Long.hashCode(this.positionUpdatedElapsedMs);
   }

   @Override
   public String toString() {
      return "StateChanged(atElapsedMs=" + elapsedMs + ", pkg=" + pkg + ", state=" + this.state + ", positionMs=" + this.positionMs + ", speed=" + this.speed + ", positionUpdatedElapsedMs=" + this.positionUpdatedElapsedMs + ")";
   }
}
