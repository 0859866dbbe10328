// A stand-in for MuPDF's com.artifex.mupdf.fitz.StructuredText, written from BookContentRead's
// calls: a page's text as blocks (runs of lines between blank lines), lines and characters.
package com.artifex.mupdf.fitz;

import java.util.ArrayList;
import java.util.List;

public class StructuredText {
    private final TextBlock[] blocks;

    StructuredText(String text) {
        // Blocks here come only from blank lines in the text, not from MuPDF's page layout, and
        // carry no bounding boxes.
        List<TextBlock> blockList = new ArrayList<>();
        List<TextLine> lineList = new ArrayList<>();
        for (String line : text.split("\r\n|\r|\n", -1)) {
            if (line.trim().isEmpty()) {
                if (!lineList.isEmpty()) {
                    blockList.add(new TextBlock(lineList.toArray(new TextLine[0])));
                    lineList.clear();
                }
            } else {
                lineList.add(new TextLine(line));
            }
        }
        if (!lineList.isEmpty()) {
            blockList.add(new TextBlock(lineList.toArray(new TextLine[0])));
        }
        blocks = blockList.toArray(new TextBlock[0]);
    }

    public TextBlock[] getBlocks() {
        return blocks;
    }

    public static class TextBlock {
        public TextLine[] lines;

        TextBlock(TextLine[] lines) {
            this.lines = lines;
        }
    }

    public static class TextLine {
        public TextChar[] chars;

        TextLine(String text) {
            chars = new TextChar[text.length()];
            for (int i = 0; i < chars.length; i++) {
                chars[i] = new TextChar(text.charAt(i));
            }
        }
    }

    public static class TextChar {
        // One UTF-16 unit, so a caller's (char) cast keeps surrogate pairs whole.
        public int c;

        TextChar(int c) {
            this.c = c;
        }
    }
}
