/*
 * Per-session play-tracking state: current track identity, last playback state and any pending
 * play; session key and package are fixed.
 */
package app.collector;

import app.bridgeapi.KeyInfo;

public final class SessionEntry {
    public KeyInfo info;
    public StateChangedEvent lastState;
    public PendingPlay pending;
    public final String sessionKey;
    public final String packageName;

    public SessionEntry(String sessionKey, String packageName) {
        this.sessionKey = sessionKey;
        this.packageName = packageName;
    }
}
