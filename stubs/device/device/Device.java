/*
 * The device side of the start (a stand-in for what a phone does and Robolectric does not). install
 * puts the llama-server stand-in in the native library folder as libllama-server.so, gives StatFs
 * the real figures of the disk under the app's files, and installs the Keystore stand-in. launch
 * builds and resumes MainActivity and prints its bar colours. handle takes one typed line: JSON is
 * posted through the WebView's "ipc" JavaScript interface as the page's script posts it, a line
 * starting with ':' is a device command. While the main looper runs, the services the app asks
 * for are started and stopped, and every script evaluated in the WebView, notification text,
 * started activity, permission request and plugin lifecycle call is printed once.
 */
package device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;

import app.tauri.plugin.PluginManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Security;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import studio.calbetor.app.MainActivity;
import studio.calbetor.app.PermissionHelper;

public final class Device {
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    private final PrintStream out;
    private final Application application = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final Map<Integer, String> notifications = new HashMap<>();
    private String lastScript;
    private ShadowActivity.PermissionsRequest lastRequest;
    private int logsShown;
    private int scripts;

    private Device(PrintStream out) {
        this.out = out;
        this.controller = Robolectric.buildActivity(MainActivity.class).setup();
        this.activity = controller.get();
        out.println("bars: status #" + Integer.toHexString(activity.getWindow().getStatusBarColor())
                + " navigation #" + Integer.toHexString(activity.getWindow().getNavigationBarColor()));
        report();
    }

    public static void install() throws IOException {
        Application application = RuntimeEnvironment.getApplication();
        File lib = new File(application.getDataDir(), "lib");
        lib.mkdirs();
        // Here the file with the native library's name is a shell script that runs the LlamaServer
        // source on the current JVM, where a phone would hold a compiled executable. It only runs
        // where /bin/sh exists.
        File server = new File(lib, "libllama-server.so");
        String source = new File("stubs/llama-server/LlamaServer.java").getAbsolutePath();
        String java = new File(System.getProperty("java.home"), "bin/java").getAbsolutePath();
        Files.writeString(server.toPath(), "#!/bin/sh\nexec '" + java + "' '" + source + "' \"$@\"\n");
        server.setExecutable(true);
        application.getApplicationInfo().nativeLibraryDir = lib.getAbsolutePath();
        File files = application.getFilesDir();
        long block = ShadowStatFs.BLOCK_SIZE;
        ShadowStatFs.registerStats(files, (int) (files.getTotalSpace() / block), (int) (files.getFreeSpace() / block),
                (int) (files.getUsableSpace() / block));
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new AndroidKeyStoreStandIn());
    }

    public static Device launch(PrintStream out) throws IOException {
        install();
        return new Device(out);
    }

    public void run(BufferedReader input) throws Exception {
        for (String line; (line = input.readLine()) != null; ) {
            handle(line.trim());
        }
    }

    public void handle(String line) throws Exception {
        if (line.isEmpty()) {
            return;
        }
        String[] words = line.split("\\s+", 2);
        String argument = words.length > 1 ? words[1] : "";
        if (line.startsWith("{")) {
            int before = scripts;
            post(line);
            for (long end = System.currentTimeMillis() + 60_000; scripts == before && System.currentTimeMillis() < end; ) {
                step();
            }
        } else if (words[0].equals(":wait")) {
            for (long end = System.currentTimeMillis() + Long.parseLong(argument); System.currentTimeMillis() < end; ) {
                step();
            }
        } else if (words[0].equals(":clipboard")) {
            Uri uri = Uri.fromFile(new File(argument).getAbsoluteFile());
            ClipboardManager clipboard = (ClipboardManager) application.getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setPrimaryClip(new ClipData("image", new String[]{"image/*"}, new ClipData.Item(uri)));
            out.println("clipboard: " + uri);
        } else if (words[0].equals(":grant")) {
            shadowOf(application).grantPermissions(argument);
            out.println("granted: " + argument);
        } else if (words[0].equals(":permission")) {
            out.println("permission " + argument + ": requested " + PermissionHelper.isPermissionRequested(activity, argument)
                    + ", granted " + PermissionHelper.hasAllPermissions(activity, new String[]{argument}));
        } else if (words[0].equals(":pause")) {
            controller.pause();
        } else if (words[0].equals(":resume")) {
            controller.resume();
        } else if (words[0].equals(":destroy")) {
            controller.destroy();
            out.println("managed activities: " + PluginManager.b.size());
        } else if (words[0].equals(":back")) {
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            out.println("finishing: " + activity.isFinishing());
        } else {
            out.println("error: not a JSON message or a device command: " + line);
        }
        report();
    }

    // The page's script can only reach methods marked @JavascriptInterface.
    private void post(String message) throws Exception {
        Object ipc = shadowOf(activity.webView).getJavascriptInterface("ipc");
        Method postMessage = ipc.getClass().getMethod("postMessage", String.class);
        if (!postMessage.isAnnotationPresent(JavascriptInterface.class)) {
            throw new IllegalStateException("postMessage is not a JavaScript interface");
        }
        postMessage.invoke(ipc, message);
    }

    private void step() throws InterruptedException {
        report();
        Thread.sleep(20);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    // Runs the main looper one task at a time, so that each evaluated script is seen.
    private void report() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        do {
            if (!looper.isIdle()) {
                looper.runOneTask();
            }
            String script = shadowOf(activity.webView).getLastEvaluatedJavascript();
            if (script != null && script != lastScript) {
                lastScript = script;
                scripts++;
                out.println("script: " + script);
            }
            for (Intent intent; (intent = shadowOf(application).getNextStartedService()) != null; ) {
                startService(intent);
            }
            for (Intent intent; (intent = shadowOf(application).getNextStoppedService()) != null; ) {
                stopService(intent.getComponent().getClassName());
            }
            for (Map.Entry<String, ServiceController<? extends Service>> service : Map.copyOf(services).entrySet()) {
                if (shadowOf(service.getValue().get()).isStoppedBySelf()) {
                    stopService(service.getKey());
                }
            }
            NotificationManager manager = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
            List<Notification> posted = shadowOf(manager).getAllNotifications();
            for (int i = 0; i < posted.size(); i++) {
                String text = String.valueOf(posted.get(i).extras.getCharSequence(Notification.EXTRA_TEXT));
                if (!text.equals(notifications.put(i, text))) {
                    out.println("notification: " + text);
                }
            }
            for (Intent intent; (intent = shadowOf(application).getNextStartedActivity()) != null; ) {
                out.println("activity: " + intent.getAction() + (intent.getData() != null ? " " + intent.getData() : ""));
            }
            ShadowActivity.PermissionsRequest request = shadowOf((Activity) activity).getLastRequestedPermission();
            if (request != null && request != lastRequest) {
                lastRequest = request;
                out.println("permission request: " + String.join(",", request.requestedPermissions) + " code " + request.requestCode);
            }
            List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Plugin");
            for (; logsShown < logs.size(); logsShown++) {
                out.println("lifecycle: " + logs.get(logsShown).msg);
            }
        } while (!looper.isIdle());
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> service = services.get(name);
        try {
            if (service == null) {
                service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                services.put(name, service);
                out.println("service started: " + name);
            }
            // Every start here passes flags 0 and start id 1, whereas Android gives each start
            // request a new, rising start id.
            service.withIntent(intent).startCommand(0, 1);
        } catch (ClassNotFoundException e) {
            out.println("error: no service " + name);
        }
    }

    private void stopService(String name) {
        ServiceController<? extends Service> service = services.remove(name);
        if (service != null) {
            service.destroy();
            out.println("service stopped: " + name);
        }
    }
}
