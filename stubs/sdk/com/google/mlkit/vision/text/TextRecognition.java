/*
 * Stand-in for ML Kit's com.google.mlkit.vision.text.TextRecognition (called member only:
 * getClient, used by data/ocr/ScreenshotTextIndex.kt).
 *
 * No OCR engine is served to this build (ML Kit's models are not, and no Java OCR package on the
 * registry here does the work without outside model files), so this recognizer recognizes nothing:
 * it reads the given bitmap and answers with no text blocks, or fails like ML Kit for an unreadable
 * (recycled or empty) bitmap or a closed recognizer.
 */
package com.google.mlkit.vision.text;

import android.graphics.Bitmap;
import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions;
import java.util.Collections;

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
                return Task.forResult(new Text(Collections.<Text.TextBlock>emptyList()));
            }

            @Override
            public void close() {
                closed = true;
            }
        };
    }
}
