/*
 * The start's session under Robolectric (device side): launches MainActivity and hands it the
 * lines typed on standard input.
 */
package device;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public final class Session {
    @Test
    public void run() throws Exception {
        System.out.println("ready");
        Device.launch(System.out).run(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
    }
}
