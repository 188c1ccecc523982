/*
 * Robolectric tests that work on the MainActivity held in device, a field inherited from Launched.
 * They check plugin registration, lifecycle calls reaching each plugin, the fs plugin's
 * getFileDescriptor command and the asset serving of the WebView's RustWebViewClient. Lifecycle
 * calls are read back from log lines under the tag "Plugin" through pluginLogs, after ShadowLog is
 * cleared. Commands go through call with a "plugin|command" name and a JSON argument string, and
 * come back as text that starts with resolve or reject.
 */
package studio.calbetor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import app.tauri.plugin.PluginManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class TauriActivityTest extends Launched {
    @Test
    public void startRegistersPluginsAndTheActivity() {
        assertEquals("[fs, llama, ocr, system]", PluginManager.d.keySet().toString());
        assertSame(device.activity, PluginManager.c);
        assertTrue(PluginManager.b.containsKey(device.activity));
        assertTrue(shadowOf(device.activity.webView).getJavascriptInterface("ipc") instanceof Ipc);
    }

    @Test
    public void lifecycleReachesEveryPluginAndDestroyPicksAnotherActivity() {
        // Both fields are reset so that only the launched activity is in place before a second
        // MainActivity is built and set up, and the assertions at the end can check what
        // destroying that second one leaves behind.
        PluginManager.b.clear();
        PluginManager.c(device.activity);
        ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class).setup();
        // Clearing the log drops the lines written while the activities were set up, so the checks
        // below see only what pause, stop and destroy of the second activity produce.
        ShadowLog.clear();
        second.pause().stop().destroy();
        String logs = pluginLogs();
        for (String plugin : new String[]{"FsPlugin", "LlamaPlugin", "OcrPlugin", "SystemPlugin"}) {
            // Each expected message ends in a newline because pluginLogs puts one after every
            // message, so a match covers a whole message and not the start of a longer one.
            assertTrue(logs, logs.contains(plugin + " pause\n") && logs.contains(plugin + " stop\n")
                    && logs.contains(plugin + " destroy\n"));
        }
        assertFalse(PluginManager.b.containsKey(second.get()));
        assertSame(device.activity, PluginManager.c);
    }

    @Test
    public void restartIntentAndConfigurationReachThePlugins() {
        Configuration landscape = new Configuration(device.activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        ShadowLog.clear();
        // The controller calls follow Android's order, pause and stop before restart and resume.
        // The intent's action "again" shows up in the plugin's line, and ORIENTATION_LANDSCAPE is
        // 2, the number the configuration line is expected to print.
        device.controller.pause().stop().restart().resume().newIntent(new Intent("again")).configurationChange(landscape);
        String logs = pluginLogs();
        assertTrue(logs, logs.contains("OcrPlugin restart\n") && logs.contains("OcrPlugin resume\n")
                && logs.contains("OcrPlugin new intent again\n") && logs.contains("OcrPlugin configuration 2\n"));
    }

    @Test
    public void fsCopiesAnAssetAndOpensIt() throws Exception {
        String answer = call("fs|getFileDescriptor", "{\"uri\":\"asset://localhost/index.html\",\"mode\":\"r\"}");
        assertTrue(answer, answer.matches("resolve \\{\"fd\":\\d+\\}"));
        // Opening an asset leaves a copy of it in the cache directory under _assets, and that copy
        // must hold the page text.
        File copy = new File(device.activity.getCacheDir(), "_assets/index.html");
        assertTrue(Files.readString(copy.toPath()).contains("calbetor"));
    }

    @Test
    public void fsOpensAFileUri() throws Exception {
        File file = new File(device.activity.getFilesDir(), "note.txt");
        Files.writeString(file.toPath(), "note");
        String answer = call("fs|getFileDescriptor", "{\"uri\":\"" + Uri.fromFile(file) + "\",\"mode\":\"r\"}");
        assertTrue(answer, answer.matches("resolve \\{\"fd\":\\d+\\}"));
    }

    @Test
    public void fsRejectsBadCalls() throws Exception {
        // A path that climbs out of the assets with .. is refused. The slashes in the reported
        // path come back escaped as \/, so the Java literal doubles the backslash.
        assertEquals("reject invalid asset path: ..\\/..\\/x",
                call("fs|getFileDescriptor", "{\"uri\":\"asset://localhost/../../x\",\"mode\":\"r\"}"));
        // Leaving out mode fails with Kotlin's uninitialized lateinit message and not with a
        // message of the plugin's own.
        assertEquals("reject lateinit property mode has not been initialized",
                call("fs|getFileDescriptor", "{\"uri\":\"asset://localhost/index.html\"}"));
        assertEquals("reject command nope not found in plugin fs", call("fs|nope", "{}"));
    }

    @Test
    public void webAssetsAreServedWithRanges() throws Exception {
        RustWebViewClient client = (RustWebViewClient) shadowOf(device.activity.webView).getWebViewClient();
        // The Range bytes=5-9 is inclusive, so five bytes are asked for. The Content-Range total
        // of 35 is the length of index.html.
        WebResourceResponse ranged = client.shouldInterceptRequest(device.activity.webView, request("/index.html", "bytes=5-9"));
        assertEquals(206, ranged.getStatusCode());
        assertEquals("bytes 5-9/35", ranged.getResponseHeaders().get("Content-Range"));
        // The data stream begins at the file's first byte and ends after byte 9. Skipping 5
        // succeeds in full, and what is left is exactly bytes 5 to 9, "><bod".
        assertEquals(5, ranged.getData().skip(5));
        assertEquals("><bod", new String(ranged.getData().readAllBytes(), StandardCharsets.UTF_8));
        WebResourceResponse whole = client.shouldInterceptRequest(device.activity.webView, request("/index.html", null));
        assertEquals(200, whole.getStatusCode());
        assertEquals(0, whole.getData().skip(0));
        assertEquals(404, client.shouldInterceptRequest(device.activity.webView, request("/missing.js", null)).getStatusCode());
    }

    /**
     * Joins the message of every log line under the tag "Plugin", putting a newline after each
     * one.
     */
    private static String pluginLogs() {
        return ShadowLog.getLogsForTag("Plugin").stream().map(item -> item.msg).reduce("", (a, b) -> a + b + "\n");
    }

    /**
     * Builds a GET request for path under a fixed https origin that is not for the main frame, is
     * not a redirect and has no gesture. Only the path and the Range header vary between calls.
     */
    private static WebResourceRequest request(String path, String range) {
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse("https://tauri.localhost" + path);
            }

            public boolean isForMainFrame() {
                return false;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return false;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return range == null ? Map.of() : Map.of("Range", range);
            }
        };
    }
}
