/*
 * Tests the ocr|run plugin on bitmaps drawn in the test. drawn lays out black text lines on a
 * white canvas and can rotate the result; base64 encodes the bitmap as PNG. read sends the data as
 * an image action and parses the resolved JSON. The assertions then check the recognised text,
 * line boxes, pieces, rotation, size and JPEG images that come back.
 */
package studio.calbetor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OcrPluginTest extends Launched {
    static Bitmap drawn(int degrees, String... lines) {
        // Each line takes 140 px plus a 60 px margin, so two lines make a 340 px tall image.
        Bitmap bitmap = Bitmap.createBitmap(1000, 140 * lines.length + 60, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(64);
        for (int i = 0; i < lines.length; i++) {
            canvas.drawText(lines[i], 40, 110 + 140 * i, paint);
        }
        Matrix turn = new Matrix();
        turn.postRotate(degrees);
        // Rotating by 90 or 270 degrees swaps width and height.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), turn, true);
    }

    static String base64(Bitmap bitmap) {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        // NO_WRAP keeps the encoding on one line so it can be embedded in the JSON string.
        return Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
    }

    private JSONObject read(String data) throws Exception {
        String answer = call("ocr|run", "{\"action\":\"image\",\"data\":\"" + data + "\"}");
        assertTrue(answer, answer.startsWith("resolve "));
        return new JSONObject(answer.substring(8));
    }

    private static Bitmap decoded(String dataUrl) {
        assertTrue(dataUrl.startsWith("data:image/jpeg;base64,"));
        // 23 is the length of the "data:image/jpeg;base64," prefix.
        byte[] jpeg = Base64.decode(dataUrl.substring(23), 0);
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }

    @Test
    public void readsAnImageWithRowsPiecesAndPictures() throws Exception {
        JSONObject result = read("data:image/png;base64," + base64(drawn(0, "Hello printed world", "Second line here")));
        // The expected output puts a lower-case s at the start of the second line.
        assertEquals("Hello printed world\nsecond line here", result.getString("text"));
        JSONArray lines = result.getJSONArray("lines");
        assertEquals(2, lines.length());
        JSONObject first = lines.getJSONObject(0);
        assertTrue(first.toString(), first.getInt("l") < first.getInt("r") && first.getInt("b") < lines.getJSONObject(1).getInt("t"));
        assertEquals(6, result.getJSONArray("pieces").length());
        assertEquals("world", result.getJSONArray("pieces").getJSONObject(2).getString("text"));
        assertEquals(0, result.getInt("rotated"));
        assertEquals(1000, result.getInt("width"));
        // Height 340 follows from 140 * 2 + 60.
        assertEquals(340, result.getInt("height"));
        Bitmap thumb = decoded(result.getString("thumb"));
        assertEquals(260, thumb.getWidth());
        // The thumbnail keeps the aspect ratio: 340 * 260 / 1000 = 88.4, stored as 88.
        assertEquals(88, thumb.getHeight());
        assertEquals(1000, decoded(result.getString("image")).getWidth());
        // chars=36 counts both lines, 19 + 16 characters, plus the newline between them.
        assertTrue(call("llama|run", "{\"action\":\"log\",\"source\":\"events\"}").contains("ocr image 1000x340 rot=0 chars=36 lines=2 pieces=6"));
    }

    @Test
    public void readsTheClipboardImage() throws Exception {
        assertEquals("reject 剪贴板里没有图片，先复制一张图片或改用选图", call("ocr|run", "{\"action\":\"clipboard\"}"));
        File png = new File(device.activity.getCacheDir(), "copied.png");
        Files.write(png.toPath(), Base64.decode(base64(drawn(0, "Hello printed world")), 0));
        device.handle(":clipboard " + png);
        String answer = call("ocr|run", "{\"action\":\"clipboard\"}");
        assertTrue(answer, answer.startsWith("resolve {\"text\":\"Hello printed world\""));
    }

    @Test
    public void rejectsDataThatIsNotBase64() throws Exception {
        String answer = call("ocr|run", "{\"action\":\"image\",\"data\":\"x=y\"}");
        assertTrue(answer, answer.startsWith("reject 识别失败："));
    }

    @Test
    public void turnsASidewaysPhotoUpright() throws Exception {
        // The image is drawn turned by 270 degrees; the result reports a 90-degree correction and
        // restores the 1000 px width.
        JSONObject result = read(base64(drawn(270, "Hello printed world", "Second line here")));
        assertEquals(90, result.getInt("rotated"));
        assertEquals("Hello printed world\nsecond line here", result.getString("text"));
        assertEquals(1000, result.getInt("width"));
    }

    @Test
    public void mergesASmallBandIntoTheRowAbove() throws Exception {
        Bitmap bitmap = drawn(0, "Area of the field");
        Paint small = new Paint(Paint.ANTI_ALIAS_FLAG);
        small.setTextSize(34);
        // Smaller text 50 px below the first baseline must join that row instead of forming a
        // second line.
        new Canvas(bitmap).drawText("square meters", 40, 160, small);
        JSONObject result = read(base64(bitmap));
        assertEquals(1, result.getJSONArray("lines").length());
        assertEquals("Area of the field square meters", result.getString("text"));
    }

    @Test
    public void normalisesAMathsRow() throws Exception {
        JSONObject line = read(base64(drawn(0, "SIN x << 2"))).getJSONArray("lines").getJSONObject(0);
        // Upper-case SIN becomes sin and "<<" becomes "≤"; the line is flagged as maths and as a
        // guess.
        assertEquals("sin x ≤ 2", line.getString("text"));
        assertTrue(line.getBoolean("math") && line.getBoolean("guess"));
    }
}
