package com.elvator.book.text;

import com.elvator.support.Log;

import io.documentnode.epub4j.domain.Resource;
import io.documentnode.epub4j.domain.SpineReference;
import io.documentnode.epub4j.epub.EpubReader;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.safety.Whitelist;

public class TextExtractor {
    /**
     * Null input comes back as null.
     */
    private static String cleanHtml(String unsafe) {
        if (unsafe == null) {
            return unsafe;
        }
        Document doc = Jsoup.parse(unsafe);
        // Without pretty printing, Jsoup adds no line breaks or indentation of its own.
        doc.outputSettings(new Document.OutputSettings().prettyPrint(false));
        // Jsoup.clean with no allowed tags drops br and p. Literal backslash-n markers are placed
        // first and then turned into real newlines, so line and paragraph breaks survive as text.
        doc.select("br").append("\\n");
        doc.select("p").prepend("\\n\\n");
        // Only the body is text: the head's title would repeat the chapter's heading.
        return Jsoup.clean(doc.body().html().replaceAll("\\\\n", "\n"), "", Whitelist.none(), new Document.OutputSettings().prettyPrint(false));
    }

    private static String decodeBytes(byte[] bytes, String charset) {
        // Null or empty bytes give null.
        if (bytes == null || bytes.length <= 0) {
            return null;
        }
        // Falls back to the platform default when the name is null, unknown or illegal.
        Charset charSet = Charset.defaultCharset();
        try {
            charSet = Charset.forName(charset);
        } catch (Exception e) {
            // unknown charset: keep the default one
        }
        return charSet.decode(ByteBuffer.wrap(bytes)).toString();
    }

    public static void extractText(String filePath, File toFile) throws IOException {
        Log.e("Util_", "[extractText]=======path:" + filePath);
        // Both are closed also when reading or writing throws.
        try (InputStream inputStream = new FileInputStream(filePath);
             BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(toFile))) {
            // Each resource is decoded with its own charset name, stripped to plain text and appended
            // in order, each ending its own line so that the next chapter's heading starts a line.
            for (SpineReference reference : new EpubReader().readEpub(inputStream).getSpine().getSpineReferences()) {
                Resource resource = reference.getResource();
                // An empty resource decodes to null and adds nothing (append would write "null").
                bufferedWriter.append(java.util.Objects.toString(cleanHtml(decodeBytes(resource.getData(), resource.getInputEncoding())), "")).append('\n');
                resource.close();
            }
            bufferedWriter.flush();
        }
    }
}
