/*
 * Records that the session of a package ended at a given elapsed time. Two events are equal when
 * both the time and the package match, and the hash mixes the two fields with the factor 31.
 */
package app.collector;

import app.values.ValueConverters;

public final class SessionEndedEvent implements PlaybackEvent{


   public final long elapsedMs;

   public final String pkg;

   public SessionEndedEvent(long elapsedMs, String pkg) {
      this.elapsedMs = elapsedMs;
      this.pkg = pkg;
   }

   @Override
   public boolean equals(Object object) {
      if (this == object) {
         return true;
      }

      if (!(object instanceof SessionEndedEvent)) {
         return false;
      }
      SessionEndedEvent obj = (SessionEndedEvent) object;
      if (this.elapsedMs != obj.elapsedMs) {
         return false;
      }
      // The package comparison goes through ValueConverters.equal.
      return ValueConverters.equal(this.pkg, obj.pkg);
   }

   @Override
   public int hashCode() {
      int result = Long.hashCode(this.elapsedMs);
      return (result * 31) + pkg.hashCode();
   }

   @Override
   public String toString() {
      return "SessionEnded(atElapsedMs=" + this.elapsedMs + ", pkg=" + this.pkg + ")";
   }

}
