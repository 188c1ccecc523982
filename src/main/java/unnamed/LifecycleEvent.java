/*
 * The process-wide lifecycle events that AppLifecycleTracker sends.
 */
package unnamed;

public enum LifecycleEvent {
    ON_PAUSE,
    ON_STOP
}
