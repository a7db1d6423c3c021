/*
 * Stand-in for ML Kit's com.google.mlkit.vision.text.TextRecognition (called member only:
 * getClient, used by data/ocr/ScreenshotTextIndex.kt).
 *
 * ML Kit's models are not served here, so the recognizer hands the work on to the machine's
 * `tesseract` (Debian's tesseract-ocr with its chi_sim and eng data): it writes the given bitmap,
 * turned upright by the image's rotation as ML Kit does, to a PNG, runs
 * `tesseract <png> <out> -l chi_sim+eng tsv` and makes each block of the TSV a TextBlock and each
 * block/paragraph/line group of words a Line, with the words' text and their bounding box in the
 * bitmap's pixels. It fails like ML Kit for an unreadable (recycled or empty) bitmap, a closed
 * recognizer, or when tesseract can't be run or exits with an error.
 */
package com.google.mlkit.vision.text;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TextRecognition {
    public static TextRecognizer getClient(ChineseTextRecognizerOptions options) {
        return new TextRecognizer() {
            private boolean closed;

            @Override
            public Task<Text> process(InputImage image) {
                Bitmap bitmap = image.getBitmapInternal();
                if (closed) return Task.forException(new IllegalStateException("recognizer closed"));
                if (bitmap == null || bitmap.isRecycled() || bitmap.getWidth() == 0 || bitmap.getHeight() == 0) {
                    return Task.forException(new IllegalArgumentException("unreadable image"));
                }
                try {
                    return Task.forResult(recognize(bitmap, image.getRotationDegrees()));
                } catch (IOException | InterruptedException e) {
                    return Task.forException(e);
                }
            }

            @Override
            public void close() {
                closed = true;
            }
        };
    }

    private static Text recognize(Bitmap bitmap, int rotation) throws IOException, InterruptedException {
        File png = File.createTempFile("ocr-band", ".png");
        String base = png.getPath().substring(0, png.getPath().length() - 4);
        File tsv = new File(base + ".tsv");
        try {
            Bitmap upright = bitmap;
            if (rotation % 360 != 0) {
                Matrix matrix = new Matrix();
                matrix.postRotate(rotation);
                upright = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }
            try (OutputStream out = new FileOutputStream(png)) {
                if (!upright.compress(Bitmap.CompressFormat.PNG, 100, out)) throw new IOException("PNG encoding failed");
            } finally {
                if (upright != bitmap) upright.recycle();
            }
            ProcessBuilder builder = new ProcessBuilder("tesseract", png.getPath(), base, "-l", "chi_sim+eng", "tsv")
                .redirectErrorStream(true);
            // Several recognizers run at once; each tesseract keeps to one thread.
            builder.environment().put("OMP_THREAD_LIMIT", "1");
            Process process = builder.start();
            String log = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            int exit = process.waitFor();
            if (exit != 0 || !tsv.isFile()) throw new IOException("tesseract exited " + exit + ": " + log.trim());
            return parse(Files.readAllLines(tsv.toPath(), StandardCharsets.UTF_8));
        } finally {
            png.delete();
            tsv.delete();
        }
    }

    /** Word rows (level 5) of tesseract's TSV, grouped into lines by block/paragraph/line and into blocks by block. */
    private static Text parse(List<String> rows) {
        Map<String, Map<String, StringBuilder>> blocks = new LinkedHashMap<>();
        Map<String, Rect> boxes = new LinkedHashMap<>();
        for (String row : rows) {
            // level page block paragraph line word left top width height conf text
            String[] cells = row.split("\t", 12);
            if (cells.length < 12 || !cells[0].equals("5") || cells[11].isBlank()) continue;
            String word = cells[11].trim();
            String line = cells[2] + "/" + cells[3] + "/" + cells[4];
            int left = Integer.parseInt(cells[6]);
            int top = Integer.parseInt(cells[7]);
            Rect box = new Rect(left, top, left + Integer.parseInt(cells[8]), top + Integer.parseInt(cells[9]));
            StringBuilder text = blocks.computeIfAbsent(cells[2], key -> new LinkedHashMap<>()).get(line);
            if (text == null) {
                blocks.get(cells[2]).put(line, new StringBuilder(word));
                boxes.put(line, box);
            } else {
                // Chinese is written without spaces: words of Han characters join directly.
                boolean han = isHan(text.codePointBefore(text.length())) && isHan(word.codePointAt(0));
                text.append(han ? "" : " ").append(word);
                boxes.get(line).union(box);
            }
        }
        List<Text.TextBlock> result = new ArrayList<>();
        for (Map<String, StringBuilder> block : blocks.values()) {
            List<Text.Line> lines = new ArrayList<>();
            block.forEach((line, text) -> lines.add(new Text.Line(text.toString(), boxes.get(line))));
            result.add(new Text.TextBlock(lines));
        }
        return new Text(result);
    }

    private static boolean isHan(int codePoint) {
        return Character.UnicodeScript.of(codePoint) == Character.UnicodeScript.HAN;
    }
}
