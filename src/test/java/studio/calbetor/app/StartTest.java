/*
 * Checks that the device loop answers each IPC line in turn and keeps going after errors. After an
 * unknown plugin or a line that is neither JSON nor a device command, a later llama call must
 * still get its answer.
 */
package studio.calbetor.app;

import static org.junit.Assert.assertTrue;

import device.Device;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void answersIpcLinesAndGoesOnAfterAnError() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Device device = Device.launch(new PrintStream(bytes, true, "UTF-8"));
        device.handle("{\"cmd\":\"plugin:llama|run\",\"callback\":1,\"error\":2,\"payload\":{\"action\":\"info\"}}");
        // An unknown plugin is answered through the error id, 4, rather than the callback.
        device.handle("{\"cmd\":\"plugin:nope|run\",\"callback\":3,\"error\":4,\"payload\":{}}");
        device.handle("hello");
        // This llama call has no action but still resolves through callback 5 with model info.
        device.handle("{\"cmd\":\"plugin:llama|run\",\"callback\":5,\"error\":6,\"payload\":{}}");
        String out = bytes.toString("UTF-8");
        assertTrue(out, out.contains("script: window[\"_1\"]({\"modelId\""));
        assertTrue(out, out.contains("script: window[\"_4\"](\"plugin nope not found\")"));
        assertTrue(out, out.contains("error: not a JSON message or a device command: hello"));
        assertTrue(out, out.contains("script: window[\"_5\"]({\"modelId\""));
    }
}
