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

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.Checks;
import unnamed.Joining;
import unnamed.TextSelector;
import unnamed.Texts;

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
        String obj = Texts.trim(action == null ? "clipboard" : action).toString();
        final OcrPlugin ocrPlugin = this;
        Thread thread = new Thread(new Runnable() {
            @Override
            public final void run() {
                try {
                    Bitmap clipboardBitmap = Checks.areEqual(obj, "image") ? OcrEngine.decodeBase64Bitmap(ocrArgs.getData() == null ? "" : ocrArgs.getData()) : OcrEngine.getClipboardBitmap(ocrPlugin.activity);
                    if (clipboardBitmap == null) {
                        String str2 = Checks.areEqual(obj, "image") ? "图片读不出来，换一张 JPG/PNG 试试" : "剪贴板里没有图片，先复制一张图片或改用选图";
                        invoke.reject(str2);
                        return;
                    }
                    long currentTimeMillis = System.currentTimeMillis();
                    OcrEngine.Outcome recognize = OcrEngine.recognize(clipboardBitmap);
                    List<OcrEngine.Line> list2 = recognize.lines;
                    Bitmap bitmap = recognize.frame;
                    int i = recognize.rotated;
                    long currentTimeMillis2 = System.currentTimeMillis() - currentTimeMillis;
                    String str = Texts.trim(Joining.joinToString(list2, "\n", new TextSelector(1), 30)).toString();
                    LlamaEngine llamaEngine = LlamaEngine.INSTANCE;
                    Activity activity = ocrPlugin.activity;
                    StringBuilder sb = new StringBuilder("ocr ");
                    sb.append(obj);
                    sb.append(' ');
                    sb.append(clipboardBitmap.getWidth());
                    sb.append('x');
                    sb.append(clipboardBitmap.getHeight());
                    sb.append(" rot=");
                    sb.append(i);
                    sb.append(" chars=");
                    sb.append(str.length());
                    sb.append(" lines=");
                    sb.append(list2.size());
                    sb.append(" pieces=");
                    ArrayList arrayList = new ArrayList();
                    for (OcrEngine.Line line : list2) {
                        arrayList.addAll(line.pieces);
                    }
                    sb.append(arrayList.size());
                    sb.append(' ');
                    sb.append(currentTimeMillis2);
                    sb.append("ms");
                    llamaEngine.logEvent(activity, sb.toString());
                    if (i != 0) {
                        LlamaEngine.INSTANCE.logEvent(ocrPlugin.activity, "ocr 自动转正 " + i + "°");
                    }
                    JSONArray jSONArray = new JSONArray();
                    ArrayList<OcrEngine.Piece> arrayList2 = new ArrayList<>();
                    Iterator<OcrEngine.Line> it = list2.iterator();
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
                    for (OcrEngine.Line next : list2) {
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
                    jSObject.put("text", str);
                    jSObject.put("lines", jSONArray2);
                    jSObject.put("rotated", i);
                    jSObject.put("ms", currentTimeMillis2);
                    jSObject.put("thumb", OcrEngine.thumbnailDataUrl(clipboardBitmap));
                    jSObject.put("image", OcrEngine.encodeJpegDataUrl(bitmap));
                    jSObject.put("width", bitmap.getWidth());
                    jSObject.put("height", bitmap.getHeight());
                    jSObject.put("pieces", jSONArray);
                    invoke.resolve(jSObject);
                } catch (Exception e) {
                    invoke.reject("识别失败：" + e.getClass().getSimpleName() + " " + e.getMessage());
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
    }
}
