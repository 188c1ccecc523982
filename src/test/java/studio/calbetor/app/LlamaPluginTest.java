/*
 * Drives the model plugin through the llama|run IPC command against a local HTTPS ModelServer,
 * then reads the engine's stored state with LlamaEngine.INSTANCE.state. Each test sends prepare,
 * import, pause, stop or other actions and polls with waitFor until the download worker has
 * finished in an expected dlState. Test order inside a method matters: later requests are checked
 * by their index in the server's shared request list. stopAll stops the engine and waits for the
 * worker field to clear and the port to close. Only then does it shut the server down, so the next
 * test starts from a clean state.
 */
package studio.calbetor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import unnamed.RunnableDispatcher;

@RunWith(RobolectricTestRunner.class)
public class LlamaPluginTest extends Launched {
    /**
     * A new server is made for each test, so its request list starts empty and assertions can use
     * absolute indexes.
     */
    private ModelServer server;

    @Before
    public void serve() throws Exception {
        server = new ModelServer();
    }

    @After
    public void stopAll() throws Exception {
        LlamaEngine.INSTANCE.stop(device.activity, false);
        // Polls up to 100 times, 100 ms apart, so it waits at most about 10 seconds for the worker
        // and the local port to go away.
        for (int i = 0; i < 100 && (ReflectionHelpers.getStaticField(LlamaEngine.class, "worker") != null
                || LlamaEngine.INSTANCE.portOpen()); i++) {
            Thread.sleep(100);
        }
        server.close();
    }

    private String entry(String id, String mirror, String url, long bytes, String sha256) throws Exception {
        // A null mirror becomes an empty string, which the tests use for a catalog entry with one
        // source only.
        return new JSONObject().put("id", id).put("filename", id + ".gguf").put("mirror", mirror == null ? "" : server.url(mirror))
                .put("url", server.url(url)).put("bytes", bytes).put("sha256", sha256).toString();
    }

    private String tiny(String mirror, String url) throws Exception {
        // Builds the valid entry whose size and SHA-256 match the server's model bytes.
        return entry("tiny", mirror, url, server.model.length, server.sha256());
    }

    private String llama(String action, String data) throws Exception {
        // The optional data is JSON-quoted, so it always reaches the plugin as a string, not as a
        // nested object.
        return call("llama|run", "{\"action\":\"" + action + "\"" + (data == null ? "" : ",\"data\":" + JSONObject.quote(data)) + "}");
    }

    private JSONObject waitFor(String... states) throws Exception {
        List<String> wanted = Arrays.asList(states);
        // Up to 200 rounds of 300 ms device waits. If no wanted state appears, the last state is
        // returned anyway so the assertion message shows it.
        for (int i = 0; i < 200; i++) {
            JSONObject state = LlamaEngine.INSTANCE.state(device.activity);
            // The worker marks its last state just before it ends; a prepare sent while it is alive is a no-op.
            if (wanted.contains(state.getString("dlState")) && ReflectionHelpers.getStaticField(LlamaEngine.class, "worker") == null) {
                return state;
            }
            device.handle(":wait 300");
        }
        return LlamaEngine.INSTANCE.state(device.activity);
    }

    private File part() {
        // The partial download lives beside the final file with a .part suffix, under the app's
        // files/models folder.
        return new File(device.activity.getFilesDir(), "models/tiny.gguf.part");
    }

    @Test
    public void preparesFromTheNextSourceRunsAndStops() throws Exception {
        // /short sends only half the model, so the download has to fall through to /model and
        // resume there.
        assertTrue(llama("prepare", tiny("/short", "/model")).startsWith("resolve {\"modelId\":\"tiny\""));
        JSONObject state = waitFor("server_up", "failed");
        assertEquals(state.toString(), "server_up", state.getString("dlState"));
        assertTrue(state.getBoolean("modelReady") && state.getBoolean("verified") && state.getBoolean("serverRunning"));
        assertTrue(LlamaEngine.INSTANCE.portOpen());
        // Half of the 49152-byte model is 24576, so the second request asks for bytes=24576-.
        assertEquals(List.of("/short", "/model bytes=" + server.model.length / 2 + "-"), server.requests);
        // The notification is posted asynchronously, so the test waits up to 50 rounds of 200 ms
        // for it.
        for (int i = 0; i < 50 && !printed().contains("notification: 本地模型运行中"); i++) {
            device.handle(":wait 200");
        }
        assertTrue(printed(), printed().contains("service started: studio.calbetor.app.LlamaService")
                && printed().contains("notification: 本地模型运行中 · 127.0.0.1:8080"));
        // A model whose server is running cannot be deleted; the engine rejects the request.
        assertEquals("reject IllegalStateException: 正在运行的模型不能删除", llama("delete", tiny("/short", "/model")));
        assertTrue(llama("stop", null).contains("\"serverRunning\":false,\"dlState\":\"stopped\""));
        assertFalse(LlamaEngine.INSTANCE.portOpen());
    }

    @Test
    public void importsALocalFile() throws Exception {
        File local = new File(device.activity.getCacheDir(), "picked.gguf");
        Files.write(local.toPath(), server.model);
        String data = new JSONObject().put("model", new JSONObject(tiny(null, "/model"))).put("uri", Uri.fromFile(local).toString()).toString();
        assertTrue(llama("import", data).startsWith("resolve "));
        JSONObject state = waitFor("server_up", "failed");
        assertEquals(state.toString(), "local", state.getString("dlSource"));
        assertTrue(state.getBoolean("verified"));
        assertTrue(server.requests.isEmpty());
    }

    @Test
    public void catalogInfoLogAndClearlog() throws Exception {
        // The second entry, with size 0 and no checksum, only has to show up in the catalog as
        // idle.
        String catalog = "[" + tiny(null, "/model") + "," + entry("other", null, "/model", 0, "") + "]";
        // substring(8) strips the "resolve " prefix that call adds.
        JSONArray models = new JSONObject(llama("catalog", catalog).substring(8)).getJSONArray("models");
        assertEquals(2, models.length());
        assertEquals("other", models.getJSONObject(1).getString("modelId"));
        assertEquals("idle", models.getJSONObject(1).getString("dlState"));
        // info with no prepared model reports the built-in default model id.
        assertTrue(llama("info", null).contains("\"modelId\":\"qwen25-15b-q4km\""));
        String log = llama("log", null);
        assertTrue(log, log.contains("== 明意事件 ==") && log.contains("\"diag\":{") && log.contains("\"launchArgs\""));
        assertEquals("resolve {\"ok\":true}", llama("clearlog", null));
        String events = LlamaEngine.INSTANCE.readLog(device.activity, "events", 5000);
        // After clearlog the events file holds a single line.
        assertEquals(events, 1, events.trim().split("\n").length);
        assertEquals("reject 未知模型操作：nope", llama("nope", null));
    }

    @Test
    public void pauseKeepsThePartAndPrepareResumesWithRange() throws Exception {
        llama("prepare", tiny(null, "/slow"));
        // /slow sends one kilobyte every 200 ms, so the part file grows while the test acts on it.
        for (int i = 0; i < 100 && part().length() == 0; i++) {
            device.handle(":wait 100");
        }
        // A second model cannot be prepared while another download is active.
        assertEquals("reject IllegalStateException: 请先暂停另一个模型的下载或导入",
                llama("prepare", entry("second", null, "/model", 0, "")));
        String paused = llama("pause", null);
        assertTrue(paused, paused.contains("\"dlState\":\"paused\""));
        waitFor("paused");
        long kept = part().length();
        assertTrue(kept > 0 && kept < server.model.length);
        llama("prepare", tiny(null, "/slow"));
        for (int i = 0; i < 100 && server.requests.size() < 2; i++) {
            device.handle(":wait 100");
        }
        // The resumed request asks for exactly the bytes the paused part already holds.
        assertEquals("/slow bytes=" + kept + "-", server.requests.get(1));
    }

    @Test
    public void downloadRulesEndInTheRightState() throws Exception {
        // /missing answers 404 and /model delivers the file, but the given checksum does not
        // match, so the download fails and the part is removed.
        llama("prepare", entry("tiny", "/missing", "/model", server.model.length, "0".repeat(64)));
        JSONObject state = waitFor("failed");
        assertTrue(state.toString(), state.getString("dlError").contains("SHA-256 校验失败"));
        assertEquals(List.of("/missing", "/model"), server.requests);
        assertFalse(part().exists());

        // A declared size one byte larger than the real file gives the size-mismatch error.
        llama("prepare", entry("tiny", null, "/model", server.model.length + 1, ""));
        assertTrue(waitFor("failed").getString("dlError").contains("模型大小不符"));

        Files.write(part().toPath(), Arrays.copyOf(server.model, 1000));
        // The requests at indexes 3 to 5 show both sources asked from byte 1000. /norange ignores
        // the range, and the list then shows a further /norange request with no Range header.
        llama("prepare", tiny("/missing", "/norange"));
        assertEquals("server_up", waitFor("server_up", "failed").getString("dlState"));
        assertEquals(List.of("/missing bytes=1000-", "/norange bytes=1000-", "/norange"), server.requests.subList(3, 6));
    }

    @Test
    public void theNextSourceResumesAfterTheBytesABrokenOneWrote() throws Exception {
        Files.createDirectories(part().toPath().getParent());
        // /cut writes 4096 bytes from offset 1000 and drops the connection, so the next source
        // resumes at 1000 + 4096 = 5096.
        Files.write(part().toPath(), Arrays.copyOf(server.model, 1000));
        llama("prepare", tiny("/cut", "/model"));
        assertEquals("server_up", waitFor("server_up", "failed").getString("dlState"));
        assertEquals(List.of("/cut bytes=1000-", "/model bytes=5096-"), server.requests);
    }

    @Test
    public void stoppingWhileTheServerStartsStaysStopped() throws Exception {
        Files.createDirectories(part().toPath().getParent());
        Files.write(part().toPath(), server.model);
        llama("prepare", tiny(null, "/model"));
        // Polls every 10 ms, for up to 5 seconds, to catch the short server_starting window.
        for (int i = 0; i < 500 && !LlamaEngine.INSTANCE.state(device.activity).getString("dlState").equals("server_starting"); i++) {
            Thread.sleep(10);
        }
        assertEquals("server_starting", LlamaEngine.INSTANCE.state(device.activity).getString("dlState"));
        assertTrue(llama("stop", null).contains("\"dlState\":\"stopped\""));
        // The 1.5-second wait gives a late start a chance to overwrite stopped; the state must
        // still read stopped afterwards.
        device.handle(":wait 1500");
        assertEquals("stopped", LlamaEngine.INSTANCE.state(device.activity).getString("dlState"));
    }

    @Test
    public void aCompletePartIsVerifiedWithoutTheNetwork() throws Exception {
        Files.createDirectories(part().toPath().getParent());
        Files.write(part().toPath(), server.model);
        // A part already as large as the model is checked against the hash locally and never
        // touches the server.
        llama("prepare", tiny(null, "/model"));
        assertEquals("server_up", waitFor("server_up", "failed").getString("dlState"));
        assertTrue(server.requests.isEmpty());
    }

    @Test
    public void refusesBadEntriesAndMissingSpace() throws Exception {
        // Names with ".." or without a .gguf ending, and plain http URLs, are rejected before any
        // download starts.
        assertEquals("reject IllegalArgumentException: 模型文件必须是安全的 .gguf 文件名",
                llama("prepare", "{\"filename\":\"a..b.gguf\"}"));
        assertEquals("reject IllegalArgumentException: 模型文件必须是安全的 .gguf 文件名",
                llama("prepare", "{\"filename\":\"model.bin\"}"));
        assertEquals("reject IllegalArgumentException: 模型下载地址必须使用 HTTPS",
                llama("prepare", "{\"url\":\"http://127.0.0.1/model.gguf\"}"));
        // Reports only 10 available blocks for the files folder, so the engine's space check fails
        // the prepare.
        ShadowStatFs.registerStats(device.activity.getFilesDir(), 100, 10, 10);
        llama("prepare", tiny(null, "/model"));
        assertTrue(waitFor("failed").getString("dlError").startsWith("IllegalStateException: 存储空间不足"));
    }

    @Test
    public void notificationTextFollowsTheState() throws Exception {
        LlamaService service = Robolectric.buildService(LlamaService.class).create().get();
        NotificationManager manager = service.getSystemService(NotificationManager.class);
        // Each case pairs a stored dl_state with the notification text expected for it; 250 of
        // 1000 bytes shows as 25%.
        String[][] cases = {{"running", "正在下载或导入模型 25%"}, {"fallback", "下载源不通，正在切换 25%"},
                {"verifying", "正在校验模型完整性"}, {"server_starting", "模型就绪，正在启动服务"},
                {"paused", "模型准备已暂停"}, {"failed", "启动失败：boom"}, {"stopped", "本地模型待命"}};
        for (String[] expected : cases) {
            LlamaEngine.INSTANCE.prefs(service).edit().putString("dl_state", expected[0]).putString("dl_error", "boom")
                    .putLong("dl_bytes", 250).putLong("dl_total", 1000).commit();
            // The service's work runs on a separate thread, and its uncaught exceptions are
            // collected so the test can require none.
            Thread poller = new Thread(new RunnableDispatcher(service, 5));
            List<Throwable> uncaught = new ArrayList<>();
            poller.setUncaughtExceptionHandler((thread, thrown) -> uncaught.add(thrown));
            poller.start();
            String text = "";
            for (int i = 0; i < 100 && !text.equals(expected[1]); i++) {
                Thread.sleep(20);
                // 4101 is the notification id the service posts under.
                Notification posted = shadowOf(manager).getNotification(4101);
                text = posted == null ? "" : String.valueOf(posted.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
            poller.interrupt();
            poller.join(5000);
            assertEquals(expected[1], text);
            assertFalse(poller.isAlive());
            assertEquals(List.of(), uncaught);
        }
        // After the last case, stopped, the service must have stopped itself.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void readLogKeepsItsLimits() throws Exception {
        // The 20000-character event log shows the caps: a limit of 0 returns 12000 characters, and
        // 5000 returns 5000.
        Files.writeString(LlamaEngine.INSTANCE.eventLogFile(device.activity).toPath(), "x".repeat(20000));
        assertEquals(12000, LlamaEngine.INSTANCE.readLog(device.activity, "events", 0).length());
        assertEquals(5000, LlamaEngine.INSTANCE.readLog(device.activity, "events", 5000).length());
        // A source with no log file yields the placeholder text.
        assertEquals("（还没有日志）", LlamaEngine.INSTANCE.readLog(device.activity, "server", 100));
    }
}
