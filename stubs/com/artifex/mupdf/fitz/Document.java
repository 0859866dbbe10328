// A stand-in for MuPDF's com.artifex.mupdf.fitz.Document (a native library not served here),
// written from BookContentRead's calls. It hands on to Apache PDFBox: a PDF is opened, unlocked
// with its password, counted and read page by page.
package com.artifex.mupdf.fitz;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;

import java.io.File;
import java.io.IOException;

public class Document {
    private final File file;
    PDDocument pdf;

    private Document(File file) {
        this.file = file;
    }

    // Opens the file; an encrypted one stays locked until authenticatePassword succeeds.
    public static Document openDocument(String fileName) {
        // Only a PDF opens in this stub, through PDFBox; MuPDF also opens EPUB, XPS and other
        // formats.
        Document document = new Document(new File(fileName));
        try {
            document.pdf = PDDocument.load(document.file);
        } catch (InvalidPasswordException e) {
            document.pdf = null;
        } catch (IOException e) {
            throw new RuntimeException("cannot open document: " + e.getMessage(), e);
        }
        return document;
    }

    public boolean needsPassword() {
        return pdf == null;
    }

    public boolean authenticatePassword(String password) {
        if (pdf != null) {
            return true;
        }
        try {
            pdf = PDDocument.load(file, password);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    // PDF pages have a fixed layout; only reflowable formats (EPUB, HTML) are laid out.
    public boolean isReflowable() {
        return false;
    }

    public void layout(float width, float height, float em) {
        // MuPDF ignores layout on a document that is not reflowable; this stub throws.
        throw new UnsupportedOperationException("a PDF is not reflowable");
    }

    public int countPages() {
        return pdf.getNumberOfPages();
    }

    public Page loadPage(int number) {
        if (number < 0 || number >= countPages()) {
            throw new IllegalArgumentException("invalid page number: " + number);
        }
        return new Page(this, number);
    }

    public void destroy() {
        if (pdf != null) {
            try {
                pdf.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            pdf = null;
        }
    }
}
