/*
 * Stand-in for ML Kit's Text: recognised blocks of lines of elements (words), each with its text
 * and its bounding box in the image's pixels.
 */
package com.google.mlkit.vision.text;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

/**
 * Has no getText() for the whole text, unlike ML Kit's Text; only the blocks are given.
 */
public final class Text {
    private final List<TextBlock> textBlocks = new ArrayList<>();

    public List<TextBlock> getTextBlocks() {
        return textBlocks;
    }

    public static class Element {
        private final String text;
        private final Rect boundingBox;

        Element(String text, Rect boundingBox) {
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

    public static final class Line extends Element {
        private final List<Element> elements;

        Line(List<Element> elements) {
            super(join(elements), union(elements));
            this.elements = elements;
        }

        public List<Element> getElements() {
            return elements;
        }
    }

    /**
     * Holds only lines, without the getText() and getBoundingBox() that ML Kit's TextBlock offers.
     */
    public static final class TextBlock {
        private final List<Line> lines = new ArrayList<>();

        public List<Line> getLines() {
            return lines;
        }
    }

    private static String join(List<? extends Element> parts) {
        StringBuilder text = new StringBuilder();
        for (Element part : parts) {
            text.append(text.length() > 0 ? " " : "").append(part.getText());
        }
        return text.toString();
    }

    private static Rect union(List<? extends Element> parts) {
        Rect box = new Rect(parts.get(0).getBoundingBox());
        for (Element part : parts) {
            box.union(part.getBoundingBox());
        }
        return box;
    }
}
