/*
 * Stand-in for ML Kit's com.google.mlkit.vision.text.Text (called members only: getTextBlocks,
 * TextBlock.getLines, Line.getText and Line.getBoundingBox, read by data/ocr/ScreenshotTextIndex.kt).
 */
package com.google.mlkit.vision.text;

import android.graphics.Rect;
import java.util.List;

/**
 * Unlike ML Kit's Text, this stub has no getText for the whole recognized string, and its blocks
 * expose only their lines.
 */
public class Text {
    private final List<TextBlock> textBlocks;

    public Text(List<TextBlock> textBlocks) {
        this.textBlocks = textBlocks;
    }

    public List<TextBlock> getTextBlocks() {
        return textBlocks;
    }

    public static class TextBlock {
        private final List<Line> lines;

        public TextBlock(List<Line> lines) {
            this.lines = lines;
        }

        public List<Line> getLines() {
            return lines;
        }
    }

    public static class Line {
        private final String text;
        private final Rect boundingBox;

        public Line(String text, Rect boundingBox) {
            this.text = text;
            this.boundingBox = boundingBox;
        }

        public String getText() {
            return text;
        }

        public Rect getBoundingBox() {
            return boundingBox;
        }
    }
}
