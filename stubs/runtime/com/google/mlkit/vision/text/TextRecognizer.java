/*
 * Stand-in for ML Kit's TextRecognizer: hands the bitmap, written as PNG, to Debian's tesseract
 * (English data) and builds the Text from its TSV output: each word an element, grouped into
 * lines and blocks as tesseract numbers them. A failure of tesseract fails the task.
 */
package com.google.mlkit.vision.text;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class TextRecognizer {
    /**
     * Runs tesseract and waits for it on the calling thread, so the returned task is already
     * finished; ML Kit's process returns at once and completes its task later.
     */
    public Task<Text> process(InputImage image) {
        File png = null;
        try {
            png = File.createTempFile("ocr", ".png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                image.bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            Process process = new ProcessBuilder("tesseract", png.getAbsolutePath(), "stdout", "-l", "eng", "tsv")
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            String tsv = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (process.waitFor() != 0) {
                throw new IOException("tesseract exited with " + process.exitValue());
            }
            return new Task<>(parse(tsv), null);
        } catch (Exception e) {
            return new Task<>(null, e);
        } finally {
            if (png != null) {
                png.delete();
            }
        }
    }

    // Columns: level page block paragraph line word left top width height confidence text.
    private static Text parse(String tsv) {
        Map<String, List<Text.Element>> lines = new LinkedHashMap<>();
        Map<String, Text.TextBlock> blocks = new LinkedHashMap<>();
        Text text = new Text();
        for (String row : tsv.split("\n")) {
            String[] cells = row.split("\t", -1);
            if (cells.length < 12 || !cells[0].equals("5") || cells[11].trim().isEmpty()) {
                continue;
            }
            int left = Integer.parseInt(cells[6]);
            int top = Integer.parseInt(cells[7]);
            Rect box = new Rect(left, top, left + Integer.parseInt(cells[8]), top + Integer.parseInt(cells[9]));
            String block = cells[2];
            String line = block + "/" + cells[3] + "/" + cells[4];
            if (!blocks.containsKey(block)) {
                blocks.put(block, new Text.TextBlock());
                text.getTextBlocks().add(blocks.get(block));
            }
            if (!lines.containsKey(line)) {
                lines.put(line, new ArrayList<>());
            }
            lines.get(line).add(new Text.Element(cells[11].trim(), box));
        }
        for (Map.Entry<String, List<Text.Element>> line : lines.entrySet()) {
            String block = line.getKey().substring(0, line.getKey().indexOf('/'));
            blocks.get(block).getLines().add(new Text.Line(line.getValue()));
        }
        return text;
    }
}
