/*
 * The start (device side): runs the Session under Robolectric's runner, then ends the process and
 * the programs the app started, as a phone ends an app's process.
 */
package device;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

public final class Start {
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Session.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        ProcessHandle.current().descendants().forEach(ProcessHandle::destroy);
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
