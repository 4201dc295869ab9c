/*
 * The four lifecycle states of a stream, from stopped through stopping.
 */
package app.ui;

public enum StreamState {
    STOPPED,
    STARTING,
    RUNNING,
    STOPPING;

    private StreamState() {
    }
}
