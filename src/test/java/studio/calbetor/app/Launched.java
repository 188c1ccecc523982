/*
 * Base class for Robolectric tests: before each test it starts the app with Device.launch and
 * collects everything the app prints, as UTF-8, in one buffer that printed returns. call wraps a
 * plugin command in an IPC message, hands it to the device, and reads the answer back out of that
 * printed text.
 */
package studio.calbetor.app;

import device.Device;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.Before;

/** Launches the app as the start does; call posts an IPC message and returns its answer. */
public abstract class Launched {
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    protected Device device;
    private int id;

    @Before
    public void launch() throws Exception {
        device = Device.launch(new PrintStream(bytes, true, "UTF-8"));
    }

    protected String printed() {
        return bytes.toString(StandardCharsets.UTF_8);
    }

    /** Returns "resolve JSON" or "reject TEXT" for the call. */
    protected String call(String command, String payload) throws Exception {
        // Each call gets a fresh even callback id, with the next odd id for errors. The first call
        // uses 2 and 3, so answers to earlier calls are never taken for this one.
        int callback = ++id * 2;
        device.handle("{\"cmd\":\"plugin:" + command + "\",\"callback\":" + callback + ",\"error\":" + (callback + 1)
                + ",\"payload\":" + payload + "}");
        String out = printed();
        int resolved = out.lastIndexOf("script: window[\"_" + callback + "\"](");
        int rejected = out.lastIndexOf("script: window[\"_" + (callback + 1) + "\"](\"");
        int at = Math.max(resolved, rejected);
        if (at < 0) {
            return "no answer";
        }
        // Keeps the text after the opening parenthesis and drops the closing one before the
        // newline; a reject also loses its surrounding quotes.
        String line = out.substring(out.indexOf('(', at) + 1, out.indexOf('\n', at) - 1);
        return resolved > rejected ? "resolve " + line : "reject " + line.substring(1, line.length() - 1);
    }
}
