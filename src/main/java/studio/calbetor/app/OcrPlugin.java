/*
 * Runs text recognition on an image taken either from a base64 argument or from the clipboard. It
 * then returns the text, per-line and per-piece boxes, images and timing to the caller. The work
 * runs on a new daemon thread, so run returns at once and the result arrives later through
 * invoke.resolve or invoke.reject. Each successful recognition writes a summary line to
 * LlamaEngine's event log.
 */
package studio.calbetor.app;

import android.app.Activity;
import android.graphics.Bitmap;

import app.tauri.annotation.Command;
import app.tauri.annotation.TauriPlugin;
import app.tauri.plugin.Invoke;
import app.tauri.plugin.JSObject;
import app.tauri.plugin.Plugin;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

@TauriPlugin
public final class OcrPlugin extends Plugin {
    private final Activity activity;

    public OcrPlugin(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    @Command
    public final void run(final Invoke invoke) {
        OcrArgs ocrArgs = invoke.parseArgs(OcrArgs.class);
        String action = ocrArgs.getAction();
        // Only an action that trims to exactly "image" reads the data argument; null, "clipboard"
        // and any other value fall back to the clipboard, and the trimmed value also serves as the
        // source label in the log.
        String source = (action == null ? "clipboard" : action).trim();
        final OcrPlugin ocrPlugin = this;
        Thread thread = new Thread(new Runnable() {
            @Override
            public final void run() {
                try {
                    // A null data argument is passed on as an empty string, not as null.
                    Bitmap original = "image".equals(source) ? OcrEngine.decodeBase64Bitmap(ocrArgs.getData() == null ? "" : ocrArgs.getData()) : OcrEngine.getClipboardBitmap(ocrPlugin.activity);
                    if (original == null) {
                        // The reject message depends on the source: one covers an image that could
                        // not be decoded, the other a clipboard that holds no image.
                        invoke.reject("image".equals(source) ? "图片读不出来，换一张 JPG/PNG 试试" : "剪贴板里没有图片，先复制一张图片或改用选图");
                        return;
                    }
                    // The timer spans only recognize, not decoding, logging or JSON building.
                    long startedAt = System.currentTimeMillis();
                    OcrEngine.Outcome outcome = OcrEngine.recognize(original);
                    List<OcrEngine.Line> lines = outcome.lines;
                    Bitmap frame = outcome.frame;
                    int rotated = outcome.rotated;
                    long elapsedMs = System.currentTimeMillis() - startedAt;
                    // Line texts are joined with newlines and the whole result is trimmed, so
                    // chars counts the trimmed text.
                    String text = lines.stream().map(line -> line.text).collect(Collectors.joining("\n")).trim();
                    // Example log line: "ocr clipboard 1080x1920 rot=90 chars=120 lines=8
                    // pieces=30 412ms", where pieces totals the pieces of every line.
                    StringBuilder sb = new StringBuilder("ocr ");
                    sb.append(source);
                    sb.append(' ');
                    sb.append(original.getWidth());
                    sb.append('x');
                    sb.append(original.getHeight());
                    sb.append(" rot=");
                    sb.append(rotated);
                    sb.append(" chars=");
                    sb.append(text.length());
                    sb.append(" lines=");
                    sb.append(lines.size());
                    sb.append(" pieces=");
                    ArrayList arrayList = new ArrayList();
                    for (OcrEngine.Line line : lines) {
                        arrayList.addAll(line.pieces);
                    }
                    sb.append(arrayList.size());
                    sb.append(' ');
                    sb.append(elapsedMs);
                    sb.append("ms");
                    LlamaEngine.INSTANCE.logEvent(ocrPlugin.activity, sb.toString());
                    // A second event is logged only when the engine rotated the image, giving the
                    // angle in degrees.
                    if (rotated != 0) {
                        LlamaEngine.INSTANCE.logEvent(ocrPlugin.activity, "ocr 自动转正 " + rotated + "°");
                    }
                    JSONArray jSONArray = new JSONArray();
                    // Pieces are flattened in line order, so their position in the array follows
                    // their line; the "line" field is written as 0 for every piece.
                    ArrayList<OcrEngine.Piece> arrayList2 = new ArrayList<>();
                    Iterator<OcrEngine.Line> it = lines.iterator();
                    while (it.hasNext()) {
                        arrayList2.addAll(it.next().pieces);
                    }
                    for (OcrEngine.Piece piece : arrayList2) {
                        JSONObject jSONObject = new JSONObject();
                        jSONObject.put("text", piece.text);
                        jSONObject.put("l", piece.left);
                        jSONObject.put("t", piece.top);
                        jSONObject.put("r", piece.right);
                        jSONObject.put("b", piece.bottom);
                        jSONObject.put("block", piece.block);
                        jSONObject.put("line", 0);
                        jSONObject.put("order", piece.order);
                        jSONArray.put(jSONObject);
                    }
                    JSONArray jSONArray2 = new JSONArray();
                    for (OcrEngine.Line next : lines) {
                        JSONObject jSONObject2 = new JSONObject();
                        jSONObject2.put("text", next.text);
                        jSONObject2.put("l", next.left);
                        jSONObject2.put("t", next.top);
                        jSONObject2.put("r", next.right);
                        jSONObject2.put("b", next.bottom);
                        jSONObject2.put("math", next.math);
                        jSONObject2.put("guess", next.guess);
                        jSONArray2.put(jSONObject2);
                    }
                    JSObject jSObject = new JSObject();
                    jSObject.put("text", text);
                    jSObject.put("lines", jSONArray2);
                    jSObject.put("rotated", rotated);
                    jSObject.put("ms", elapsedMs);
                    // The thumbnail is built from the original bitmap, but image, width and height
                    // all come from frame, the bitmap in the engine's outcome.
                    jSObject.put("thumb", OcrEngine.thumbnailDataUrl(original));
                    jSObject.put("image", OcrEngine.encodeJpegDataUrl(frame));
                    jSObject.put("width", frame.getWidth());
                    jSObject.put("height", frame.getHeight());
                    jSObject.put("pieces", jSONArray);
                    invoke.resolve(jSObject);
                } catch (Exception e) {
                    invoke.reject("识别失败：" + e.getClass().getSimpleName() + " " + e.getMessage());
                }
            }
        });
        // A daemon thread does not keep the process alive, and each call starts its own thread, so
        // several requests can run at the same time.
        thread.setDaemon(true);
        thread.start();
    }
}
