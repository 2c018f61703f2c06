package app.collector;

public enum ConnectionState {
  /**
   * label is the lowercase name each state is reported under.
   */
  SignedOut("signedOut"),
  NoAccess("noAccess"),
  Disconnected("disconnected"),
  Connected("connected");
  public static final e1.c_2 stateLookup = new e1.c_2(7);
  public final String label;

  ConnectionState(String label) {
    this.label = label;
  }

}
