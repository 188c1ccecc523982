/*
 * Counts the app's resumed and started activities, and remembers whether the app-wide pause and
 * stop have been sent through its registry (RunnableDispatcher case 7).
 */
package unnamed;

public final class AppLifecycleTracker {
    public final EventRegistry registry = new EventRegistry();
    public int resumedCount;
    public int startedCount;
    public boolean pauseSent = true;
    public boolean stopSent = true;
}
