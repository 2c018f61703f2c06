/*
 * Names the four connection states of the collector, each paired with a fixed lowercase label,
 * plus a shared static lookup map.
 */
package app.collector;

import java.util.HashMap;

public enum ConnectionState {
  SignedOut("signedOut"),
  NoAccess("noAccess"),
  Disconnected("disconnected"),
  Connected("connected");
  public static final HashMap stateLookup = new HashMap(7);
  public final String label;

  ConnectionState(String label) {
    this.label = label;
  }

}
