// A stand-in for MuPDF's com.artifex.mupdf.fitz.Page, written from BookContentRead's calls: one
// page of a Document, whose text PDFBox takes out.
package com.artifex.mupdf.fitz;

import org.apache.pdfbox.text.PDFTextStripper;

import java.io.IOException;

public class Page {
    private Document document;
    private final int number;

    Page(Document document, int number) {
        this.document = document;
        this.number = number;
    }

    public StructuredText toStructuredText() {
        try {
            // Only PDFBox's plain text is taken, without the positions and fonts MuPDF's
            // structured text carries.
            PDFTextStripper stripper = new PDFTextStripper();
            stripper.setLineSeparator("\n");
            stripper.setStartPage(number + 1);
            stripper.setEndPage(number + 1);
            return new StructuredText(stripper.getText(document.pdf));
        } catch (IOException e) {
            throw new RuntimeException("cannot read page " + number + ": " + e.getMessage(), e);
        }
    }

    public void destroy() {
        document = null;
    }
}
