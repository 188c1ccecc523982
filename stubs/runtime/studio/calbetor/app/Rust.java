/*
 * Stand-in for the app's Rust core, which the real app reaches through JNI. When a WebView is
 * created it loads the app's plugins; ipc runs a page's "plugin:NAME|COMMAND" message and answers
 * by evaluating a script in that WebView on the main thread; handleRequest serves the app's assets,
 * with Range requests answered 206.
 */
package studio.calbetor.app;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import app.tauri.plugin.Invoke;
import app.tauri.plugin.PluginManager;

import com.plugin.fs.FsPlugin;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public final class Rust {
    private static final Map<Integer, RustWebView> webViews = new ConcurrentHashMap<>();
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    public static void onWebViewCreate(RustWebView webView) {
        webViews.put(webView.getWebViewId(), webView);
        Activity activity = (Activity) webView.getContext();
        PluginManager.a.load("fs", new FsPlugin(activity));
        PluginManager.a.load("llama", new LlamaPlugin(activity));
        PluginManager.a.load("ocr", new OcrPlugin(activity));
        PluginManager.a.load("system", new SystemPlugin(activity));
    }

    public static void ipc(int webViewId, String url, String message) {
        RustWebView webView = webViews.get(webViewId);
        long error = 0;
        try {
            JSONObject json = new JSONObject(message);
            error = json.optLong("error");
            String cmd = json.getString("cmd");
            int bar = cmd.indexOf('|');
            if (!cmd.startsWith("plugin:") || bar < 0) {
                reply(webView, error, JSONObject.quote("unknown command " + cmd));
                return;
            }
            JSONObject payload = json.optJSONObject("payload");
            Invoke invoke = new Invoke(json.optLong("callback"), error,
                    payload == null ? "{}" : payload.toString(), (id, answer) -> reply(webView, id, answer));
            PluginManager.a.runCommand(cmd.substring(7, bar), cmd.substring(bar + 1), invoke);
        } catch (JSONException e) {
            reply(webView, error, JSONObject.quote(e.getMessage()));
        }
    }

    private static void reply(RustWebView webView, long id, String answer) {
        String script = "window[\"_" + id + "\"](" + answer + ")";
        new Handler(Looper.getMainLooper()).post(() -> webView.evaluateJavascript(script, null));
    }

    public static WebResourceResponse handleRequest(int webViewId, WebResourceRequest request) {
        RustWebView webView = webViews.get(webViewId);
        String path = request.getUrl().getPath();
        path = path == null || path.equals("/") || path.isEmpty() ? "index.html" : path.substring(1);
        String mime = URLConnection.guessContentTypeFromName(path);
        if (mime == null) {
            mime = "application/octet-stream";
        }
        byte[] bytes;
        try (InputStream input = webView.getContext().getAssets().open(path)) {
            bytes = input.readAllBytes();
        } catch (IOException e) {
            return new WebResourceResponse(mime, null, 404, "Not Found", new HashMap<>(), null);
        }
        String range = request.getRequestHeaders().get("Range");
        Matcher matcher = range == null ? null : RANGE.matcher(range);
        if (matcher == null || !matcher.matches()) {
            return new WebResourceResponse(mime, null, 200, "OK", new HashMap<>(), new ByteArrayInputStream(bytes));
        }
        int start = (int) Math.min(Long.parseLong(matcher.group(1)), bytes.length);
        int end = matcher.group(2).isEmpty() ? bytes.length - 1
                : (int) Math.min(Long.parseLong(matcher.group(2)), bytes.length - 1);
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Range", "bytes " + start + "-" + end + "/" + bytes.length);
        headers.put("Accept-Ranges", "bytes");
        return new WebResourceResponse(mime, null, 206, "Partial Content", headers,
                new ByteArrayInputStream(bytes, start, Math.max(0, end - start + 1)));
    }
}
