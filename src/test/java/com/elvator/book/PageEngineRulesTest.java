/*
 * Exercises BookText, TextNavigator and EncodingDetector directly on files written into a
 * temporary folder. A fixed sample text is written with or without a byte order mark in several
 * encodings, mapped read-only, and paged forward to the end and back to the start. Each page's
 * bytes must equal the file's bytes between its start and end, and sampled character positions
 * must turn into byte offsets and back. Pages must also be found again by offset or by number, and
 * counted once. The last test checks which encoding the detector picks from a BOM, from the
 * pattern of NUL bytes, from valid UTF-8, or else GBK.
 */
package com.elvator.book;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the reader's pages rest on: page breaks and byte offsets in each encoding, locating pages, detection. */
@RunWith(RobolectricTestRunner.class)
public class PageEngineRulesTest {
    /** Lines ending in \r\n, \n and \r, Chinese, punctuation and a character outside the BMP. */
    static final String TEXT;
    static {
        // Line i ends in "\r\n", "\n" or "\r" as i mod 3 is 0, 1 or 2, and carries the first 10 +
        // i mod 40 chars of the sentence; the shortest slice, 10 chars, already holds both halves
        // of the emoji, so no surrogate pair is split.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 120; i++)
            sb.append("第").append(i).append("章 title ").append(i).append(i % 3 == 0 ? "\r\n" : i % 3 == 1 ? "\n" : "\r")
                    .append("他说：“你好！”😀 The fox ran, then it rested for a long while in the sun. 句子。".substring(0, 10 + i % 40)).append('\n');
        TEXT = sb.toString();
    }
    static final byte[] NONE = {}, UTF8_BOM = {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF},
            LE_BOM = {(byte) 0xFF, (byte) 0xFE}, BE_BOM = {(byte) 0xFE, (byte) 0xFF};

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The BOM bytes come before the encoded text, so file offsets run bom.length ahead of offsets
     * into the text's own bytes.
     */
    File file(byte[] bom, String text, String charset) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(bom);
        out.write(text.getBytes(charset));
        File f = folder.newFile();
        Files.write(f.toPath(), out.toByteArray());
        return f;
    }

    BookText open(File f, String encoding) throws Exception {
        FileChannel channel = new RandomAccessFile(f, "r").getChannel();
        // The whole file is mapped read-only and passed with its length, then the position is set
        // to 0 before the encoding is chosen.
        BookText text = new BookText(null, 470, 320, channel.map(FileChannel.MapMode.READ_ONLY, 0, f.length()), f.length());
        text.seek(0);
        text.setEncoding(encoding);
        return text;
    }

    @Test
    public void pagesFollowOneAnotherByteForByteInEachEncodingAndOffsetsRoundTrip() throws Exception {
        // Each case gives the BOM, the charset the bytes are written in, and the name handed to
        // BookText; the big-endian case hands "utf-16", so the byte order must come from the BOM.
        Object[][] cases = {{NONE, "UTF-8", "UTF-8"}, {UTF8_BOM, "UTF-8", "UTF-8"}, {LE_BOM, "UTF-16LE", "UTF-16LE"},
                {BE_BOM, "UTF-16BE", "utf-16"}, {NONE, "GBK", "GBK"}};
        for (Object[] c : cases) {
            byte[] bom = (byte[]) c[0];
            String cs = (String) c[1];
            // The emoji is dropped for GBK, which cannot encode it.
            String text = cs.equals("GBK") ? TEXT.replace("😀", "") : TEXT;
            byte[] all = text.getBytes(cs);
            BookText book = open(file(bom, text, cs), (String) c[2]);
            StringBuilder joined = new StringBuilder();
            List<Integer> starts = new ArrayList<>();
            // The first page starts right after the BOM, for example at 3 for UTF-8 with a BOM.
            int expected = bom.length;
            while (true) {
                int start = book.getPageStart();
                assertEquals(cs + " page " + starts.size(), expected, start);
                // Only the first page reports isChapterStart.
                assertEquals(starts.isEmpty(), book.isChapterStart());
                starts.add(start);
                TextNavigator nav = book.getNavigator();
                byte[] page = String.join("", nav.getSegments()).getBytes(cs);
                // The page's segments, encoded again, must equal the file bytes from its start to
                // its end, shifted by the BOM's length.
                assertArrayEquals(Arrays.copyOfRange(all, start - bom.length, book.getPageEnd() - bom.length), page);
                joined.append(String.join("", nav.getSegments()));
                for (int s = 0; s < nav.getSegmentCount(); s++) {
                    String seg = nav.getSegments().get(s);
                    // Every fifth character position is tried, the segment's end included, but a
                    // position on a low surrogate is skipped, since it would fall inside a pair.
                    for (int ch = 1; ch <= seg.length(); ch += 5) {
                        if (ch < seg.length() && Character.isLowSurrogate(seg.charAt(ch))) continue;
                        TextNavigator at = TextNavigator.copy(nav);
                        at.setStartSegment(s);
                        at.setStartChar(ch);
                        // getByteOffset gives a file offset; the text decoded from the page start
                        // up to it must be exactly what comes before, and seekToByte with the
                        // offset relative to the page must land on the same segment and char.
                        int offset = at.getByteOffset(cs);
                        String before = String.join("", nav.getSegments().subList(0, s)) + seg.substring(0, ch);
                        assertEquals(before, book.getTextRange(start, offset - start));
                        TextNavigator back = TextNavigator.copy(nav);
                        back.seekToByte(offset - start, cs);
                        assertEquals(s + ":" + ch, back.getEndSegmentIndex() + ":" + back.getEndChar());
                    }
                }
                // isChapterEnd on a page must match isBookEnd after the next layout, which is how
                // the loop knows it has reached the last page.
                boolean last = book.isChapterEnd();
                book.updateLayout();
                assertEquals(last, book.isBookEnd());
                if (last) break;
                // Pages are contiguous: the next one must start where this page's bytes end.
                expected = start + page.length;
            }
            // Joining every page gives back the whole text, so nothing was lost or repeated at the
            // page breaks.
            assertEquals(text, joined.toString());
            assertTrue(starts.size() > 3);
            // Walking back with layoutPrevious revisits the same starts in reverse; one more step
            // from the first page reports isBookStart.
            for (int p = starts.size() - 2; p >= 0; p--) {
                book.layoutPrevious();
                assertEquals((int) starts.get(p), book.getPageStart());
            }
            book.layoutPrevious();
            assertTrue(book.isBookStart());
        }
    }

    @Test
    public void aPageIsLocatedByOffsetOrNumberAndCountedOnce() throws Exception {
        File f = file(NONE, TEXT, "UTF-8");
        BookText book = open(f, "UTF-8");
        List<Integer> starts = new ArrayList<>();
        for (boolean more = true; more; book.updateLayout()) {
            starts.add(book.getPageStart());
            more = !book.isChapterEnd();
        }
        int n = starts.size();
        for (int p = 1; p <= n; p++) {
            // Each page is found by a midpoint in its bytes, for example pages starting at 0 and
            // 512 give 256 for page 1; the last page uses the file length as its end.
            int mid = (starts.get(p - 1) + (p < n ? starts.get(p) : (int) f.length())) / 2;
            assertEquals(p, book.locatePage(null, mid, f.getPath()));
            book.updateLayout();
            assertEquals((int) starts.get(p - 1), book.getPageStart());
            // A fresh BookText laid out from the same offset must reach the same page number.
            assertEquals(p, open(f, "UTF-8").layoutFromOffset(mid, f.getPath()));
            assertEquals(p, book.locatePageBackground(null, p, f.getPath()));
            book.updateLayout();
            assertEquals((int) starts.get(p - 1), book.getPageStart());
        }
        // A page number past the last gives -1.
        assertEquals(-1, book.locatePageBackground(null, n + 1, f.getPath()));
        // The list is cleared so that the entry countPages leaves is the one at index 0, and its
        // total must agree with the static totalPageCount.
        BookApplication.getInstance().getBookList().clear();
        open(f, "UTF-8").countPages(null, f.getPath());
        assertEquals(n, BookContentRead.totalPageCount);
        assertEquals(n, BookApplication.getInstance().getBookList().get(0).countTotalPage);
    }

    @Test
    public void encodingIsTakenFromTheBomTheNulPatternOrValidUtf8ElseGbk() throws Exception {
        String latin = "Plain latin text, enough of it to count the NUL bytes. ";
        // Without a BOM, the Latin text in UTF-16 has a NUL in every other byte, and whether the
        // NULs are even or odd bytes tells LE from BE.
        Object[][] cases = {{UTF8_BOM, TEXT, "UTF-8", "UTF-8"}, {LE_BOM, TEXT, "UTF-16LE", "UTF-16LE"},
                {BE_BOM, TEXT, "UTF-16BE", "UTF-16BE"}, {NONE, latin, "UTF-16LE", "UTF-16LE"},
                {NONE, latin, "UTF-16BE", "UTF-16BE"}, {NONE, TEXT, "UTF-8", "UTF-8"},
                {NONE, TEXT.replace("😀", ""), "GBK", "GBK"}};
        for (Object[] c : cases)
            assertEquals(c[2] + " " + ((byte[]) c[0]).length, c[3],
                    EncodingDetector.detect(file((byte[]) c[0], (String) c[1], (String) c[2])));
        // A character cut by the end of the 64 KB sample still counts as UTF-8; cut by the end of the file it does not.
        StringBuilder big = new StringBuilder("a");
        while (big.length() < 70000) big.append("中");
        assertEquals("UTF-8", EncodingDetector.detect(file(NONE, big.toString(), "UTF-8")));
        // "abc中" is six bytes in UTF-8; keeping five cuts the last character, and the cut bytes
        // are written as the whole file.
        byte[] cut = Arrays.copyOf("abc中".getBytes("UTF-8"), 5);
        assertEquals("GBK", EncodingDetector.detect(file(cut, "", "UTF-8")));
    }
}
