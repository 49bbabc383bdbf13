// Stand-in for ML Kit's com.google.mlkit.vision.text.Text (com.google.mlkit:text-recognition):
// the recognised text as blocks, lines and elements (words) with their boxes in bitmap pixels.
package com.google.mlkit.vision.text;

import android.graphics.Rect;
import java.util.List;

/**
 * Words nest in blocks and lines, which here hold only children; ML Kit's also give text and
 * boxes.
 */
public class Text {
    private final List<TextBlock> blocks;

    public Text(List<TextBlock> blocks) { this.blocks = blocks; }

    public List<TextBlock> getTextBlocks() { return blocks; }

    public static class TextBlock {
        private final List<Line> lines;
        public TextBlock(List<Line> lines) { this.lines = lines; }
        public List<Line> getLines() { return lines; }
    }

    public static class Line {
        private final List<Element> elements;
        public Line(List<Element> elements) { this.elements = elements; }
        public List<Element> getElements() { return elements; }
    }

    public static class Element {
        private final String text;
        private final Rect box;
        public Element(String text, Rect box) { this.text = text; this.box = box; }
        public String getText() { return text; }
        public Rect getBoundingBox() { return box; }
    }
}
