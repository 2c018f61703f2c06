/*
 * Receives each play record once it has been recorded.
 */
package app.collector;

public interface PlayListener {
    void onPlayRecorded(PlayRecord record);
}
