/*
 * Paginates and draws a memory-mapped text file for the reader screen. The constructor derives
 * colours, font size and page geometry from the saved settings, and setEncoding picks the charset
 * and resets the page index. Navigation calls (seek, the locate methods, updateLayout,
 * layoutPrevious) only set a target or move between known pages; ensurePage lays the wanted page
 * out lazily before anything reads it, extending pageStarts as it goes. Search, chapter detection
 * and sentence lookup scan the file with their own Decoder instances and never change the page
 * shown.
 */
package com.elvator.book;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextUtils;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.MappedByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * The page engine over the memory-mapped book file.
 * <p>
 * All positions are byte offsets into the file. Text is decoded one character at a time, so every
 * line and page starts on a character boundary and its byte range is exact in any encoding. A
 * line holds as many characters as fit the width and ends early after a line break ("\n", "\r" or
 * "\r\n"), which stays at the end of the line's text; a page holds linesPerPage lines. Pages are
 * always laid out from the start of the text, so a page number means the same page whichever way
 * it was reached: pageStarts keeps the start of every page found so far and grows on demand.
 */
public class BookText {
    // Background and text colour of each "backgroundmode" (0..6): parchment, ink wash, eye care,
    // lantern light (dark), pink, white, coffee.
    private static final int[][] COLORS = {
            {0xFFF3E5C4, 0xFF3B2E1C}, {0xFFE6E9E4, 0xFF2A2D2B}, {0xFFCCE8CF, 0xFF1F3A22},
            {0xFF22242A, 0xFFD9C89A}, {0xFFF9E0E6, 0xFF4B2A35}, {0xFFF8F8F8, 0xFF222222},
            {0xFF5A4535, 0xFFEAD9BC}};
    /**
     * Half transparent, so the text stays readable under the highlight.
     */
    private static final int SELECTION_COLOR = 0x803399FF;
    // Candidate chapter headings: numbered chapter headings, and lines that start with a number.
    private static final Pattern CHAPTER_HEADING = Pattern.compile(
            "^(第[0-9０-９零〇一二三四五六七八九十百千万两]+[章节回卷集部篇]|(?i:chapter)\\s+([0-9]+|[ivxlc]+)\\b).*");
    private static final Pattern NUMBERED_LINE = Pattern.compile(
            "^([0-9０-９]{1,4}|[零〇一二三四五六七八九十百千]{1,6})[、.．:：\\s].*");
    /**
     * Lines longer than this many characters are never taken as chapter titles.
     */
    private static final int MAX_TITLE = 40;
    private static final String SENTENCE_END = "\n\r。！？!?；;";
    /**
     * At most this many characters of context are kept on each side of a search hit.
     */
    private static final int CONTEXT = 60;

    private final MappedByteBuffer buffer;
    private final int length;
    private final int width, height;
    private final int fontSize, margin, lineHeight, linesPerPage;
    private final float lineWidth;
    private final int background;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint statusPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint selectionPaint = new Paint();
    /**
     * Width cache for every BMP character: 0 means not measured yet and -1 means a measured width
     * of zero.
     */
    private final float[] widths = new float[65536];
    // The font size of the page counts recorded in the book list; a count at another size is stale.
    private static int countedFontSize;

    private Charset charset;
    private boolean asciiCompatible;
    private int textStart;
    /**
     * Ascending byte offsets where pages start; the first is always textStart.
     */
    private final List<Integer> pageStarts = new ArrayList<>();
    /**
     * Set once a laid-out page reaches the end of the file, after which pageStarts is complete.
     */
    private boolean allPagesKnown;

    // The page holding target is laid out when next needed (lines == null until then).
    private int target;
    // Set by the locate methods: the next updateLayout shows the located page instead of moving on.
    private boolean jumpPending;
    private int pageIndex, pageStart, pageEnd;
    private List<String> lines;
    private TextNavigator navigator;
    private boolean bookStart, bookEnd;

    public BookText(Context context, int height, int width, MappedByteBuffer buffer, long length) {
        this.buffer = buffer;
        this.length = (int) length;
        this.width = width;
        this.height = height;
        BookApplication app = BookApplication.getInstance();
        // At font size 24: margin 16, lineHeight 36 and status text 16, so statusHeight is 32; a
        // height of 1920 gives (1920 - 32 - 32) / 36 = 51 lines, and a width of 1080 gives a line
        // width of 1048.
        fontSize = Math.max(8, app.getFontSize());
        // Counts made at another font size no longer hold, so the shared list is emptied and the
        // new size recorded.
        if (fontSize != countedFontSize && app.getBookList() != null) {
            app.getBookList().clear();
            countedFontSize = fontSize;
        }
        int mode = app.getInt("backgroundmode", 0);
        // An out-of-range mode falls back to the first colour pair.
        int[] colors = COLORS[mode >= 0 && mode < COLORS.length ? mode : 0];
        background = colors[0];
        paint.setColor(colors[1]);
        paint.setTextSize(fontSize);
        statusPaint.setColor(colors[1]);
        statusPaint.setTextSize(Math.max(12, fontSize * 2 / 3));
        selectionPaint.setColor(SELECTION_COLOR);
        margin = fontSize / 2 + 4;
        lineHeight = fontSize * 3 / 2;
        int statusHeight = (int) statusPaint.getTextSize() + margin;
        linesPerPage = Math.max(1, (height - 2 * margin - statusHeight) / lineHeight);
        lineWidth = Math.max(fontSize, width - 2 * margin);
        setEncoding(null);
    }

    public synchronized void seek(int offset) {
        // Clears any pending locate and the book start and end flags; the page itself is laid out
        // on next use.
        target = offset;
        lines = null;
        jumpPending = false;
        bookStart = bookEnd = false;
    }

    // "utf-16" takes its byte order from the BOM; a BOM is skipped, so the first page starts after it.
    public synchronized void setEncoding(String name) {
        int b0 = length > 0 ? buffer.get(0) & 0xff : -1;
        int b1 = length > 1 ? buffer.get(1) & 0xff : -1;
        int b2 = length > 2 ? buffer.get(2) & 0xff : -1;
        boolean le = b0 == 0xFF && b1 == 0xFE, be = b0 == 0xFE && b1 == 0xFF;
        // No name means GBK, and a name Charset does not know also falls back to GBK below.
        String n = name == null ? "GBK" : name;
        if (n.equalsIgnoreCase("UTF-16") || n.equalsIgnoreCase("Unicode")) {
            // Without a little-endian BOM, UTF-16 is read big-endian.
            n = le ? "UTF-16LE" : "UTF-16BE";
        }
        try {
            charset = Charset.forName(n);
        } catch (RuntimeException e) {
            charset = Charset.forName("GBK");
        }
        String cs = charset.name();
        if (cs.equals("UTF-8")) {
            // A BOM is skipped only when it matches the chosen charset.
            textStart = b0 == 0xEF && b1 == 0xBB && b2 == 0xBF ? 3 : 0;
        } else if (cs.equals("UTF-16LE")) {
            textStart = le ? 2 : 0;
        } else if (cs.equals("UTF-16BE")) {
            textStart = be ? 2 : 0;
        } else {
            textStart = 0;
        }
        String probe = "\n\r Az09.";
        // True when the charset encodes these ASCII characters as the same single bytes; Decoder
        // then takes any byte below 0x80 at a character start as that character. GBK trail bytes
        // can be below 0x80, but Decoder only ever tests a character's first byte.
        asciiCompatible = Arrays.equals(probe.getBytes(charset), probe.getBytes(StandardCharsets.US_ASCII));
        // Page starts found under another encoding need not be character boundaries in this one,
        // so the index starts over.
        pageStarts.clear();
        pageStarts.add(textStart);
        allPagesKnown = false;
        if (lines != null) {
            // A page already shown is laid out again from its old start under the new encoding.
            target = pageStart;
            lines = null;
        }
    }

    // Lays out the page holding offset and returns its number.
    public synchronized int layoutFromOffset(int offset, String path) {
        seek(offset);
        ensurePage();
        return pageIndex + 1;
    }

    public synchronized void drawPage(Canvas canvas, int page, int total) {
        drawPageWithSelection(canvas, null, page, total);
    }

    // The selection is drawn when the navigator belongs to the page shown.
    public synchronized void drawPageWithSelection(Canvas canvas, TextNavigator selection, int page, int total) {
        ensurePage();
        canvas.drawColor(background);
        // The selection is drawn only when its navigator starts where this page starts.
        if (selection != null && selection.getOffset() == pageStart) {
            drawSelection(canvas, selection);
        }
        for (int i = 0; i < lines.size(); i++) {
            // Each baseline sits fontSize below its line's top; line breaks kept in the line text
            // are stripped before drawing.
            canvas.drawText(visible(lines.get(i)), margin, margin + i * lineHeight + fontSize, paint);
        }
        int span = Math.max(1, length - textStart);
        // Progress is the page end measured over the text after the BOM; e.g. textStart 3, length
        // 1003 and pageEnd 503 give 50.0%. span is at least 1 so an empty file does not divide by
        // zero.
        String percent = String.format(Locale.US, "%.1f%%", 100f * (pageEnd - textStart) / span);
        String pages = total > 0 ? page + "/" + total : String.valueOf(page);
        float y = height - margin;
        canvas.drawText(percent, margin, y, statusPaint);
        canvas.drawText(pages, width - margin - statusPaint.measureText(pages), y, statusPaint);
    }

    private void drawSelection(Canvas canvas, TextNavigator selection) {
        int s0 = selection.getStartSegmentIndex(), s1 = selection.getEndSegmentIndex();
        for (int i = Math.max(0, s0); i <= s1 && i < lines.size(); i++) {
            String line = visible(lines.get(i));
            // Character indices are clamped to the visible text, so a line break is never
            // highlighted.
            int from = Math.min(i == s0 ? Math.max(0, selection.getStartChar()) : 0, line.length());
            int to = Math.min(i == s1 ? Math.max(0, selection.getEndChar()) : line.length(), line.length());
            float x0 = margin + measure(line, from), x1 = margin + measure(line, to);
            // An empty selection is the cursor: a thin bar.
            if (x1 <= x0) {
                x1 = x0 + 2;
            }
            float top = margin + i * lineHeight;
            canvas.drawRect(x0, top, x1, top + lineHeight, selectionPaint);
        }
    }

    public synchronized int getPageStart() {
        ensurePage();
        return pageStart;
    }

    public synchronized int getPageEnd() {
        ensurePage();
        return pageEnd;
    }

    public synchronized String getPageText() {
        ensurePage();
        // Lines keep their breaks, so joining them gives the page's exact text.
        return TextUtils.join("", lines);
    }

    // The page shown is the first of the text.
    public synchronized boolean isChapterStart() {
        ensurePage();
        return pageIndex == 0;
    }

    // The page shown is the last of the text.
    public synchronized boolean isChapterEnd() {
        ensurePage();
        return pageEnd >= length;
    }

    // The last layoutPrevious found no earlier page.
    public synchronized boolean isBookStart() {
        return bookStart;
    }

    // The last updateLayout found no later page.
    public synchronized boolean isBookEnd() {
        return bookEnd;
    }

    // Moves to the next page; after a locate call, shows the located page instead.
    public synchronized void updateLayout() {
        bookStart = false;
        bookEnd = false;
        // After a locate call the located page itself is shown, not the one after it.
        if (jumpPending) {
            jumpPending = false;
            ensurePage();
            return;
        }
        ensurePage();
        // knowPage lays out pages up to the next one when it is not known yet.
        if (knowPage(pageIndex + 1)) {
            loadPage(pageIndex + 1);
        } else {
            bookEnd = true;
        }
    }

    public synchronized void layoutPrevious() {
        jumpPending = false;
        bookEnd = false;
        ensurePage();
        // The first page has nothing before it, so it stays shown and bookStart is set.
        bookStart = pageIndex == 0;
        if (!bookStart) {
            loadPage(pageIndex - 1);
        }
    }

    // Lays out the whole text once, then records the count for the reader and the book list.
    public synchronized void countPages(Context context, String path) {
        // Lays out every remaining page, which decodes the whole file once.
        while (!allPagesKnown) {
            addPage();
        }
        BookContentRead.totalPageCount = pageStarts.size();
        List<BookListItemWrap> known = BookApplication.getInstance().getBookList();
        if (known != null) {
            known.add(new BookListItemWrap(path, pageStarts.size()));
        }
    }

    // Readies page number page (from 1) for the next updateLayout; -1 when the text is shorter.
    public synchronized int locatePageBackground(Context context, int page, String path) {
        // page is 1-based; knowPage may lay out pages up to it.
        if (page < 1 || !knowPage(page - 1)) {
            return -1;
        }
        locate(page - 1);
        return page;
    }

    // Readies the page holding offset for the next updateLayout and returns its number.
    public synchronized int locatePage(Context context, int offset, String path) {
        int index = pageOf(offset);
        locate(index);
        return index + 1;
    }

    private void locate(int index) {
        target = pageStarts.get(index);
        lines = null;
        jumpPending = true;
    }

    public String getTextRange(int start, int len) {
        return getText(start, start + len);
    }

    // The characters that start in [start, end).
    public String getText(int start, int end) {
        StringBuilder sb = new StringBuilder();
        // Decoding starts no earlier than textStart, so a BOM never shows up in the text; a
        // character starting before end is included whole even if its bytes run past end.
        Decoder decoder = new Decoder(Math.max(start, textStart));
        int stop = Math.min(end, length);
        int c;
        while (decoder.pos < stop && (c = decoder.next()) >= 0) {
            sb.appendCodePoint(c);
        }
        return sb.toString();
    }

    // The current page's navigator: offset = page start, one segment per line (line breaks kept),
    // so the segments' bytes add up to the page's bytes. The same object until the page changes.
    public synchronized TextNavigator getNavigator() {
        ensurePage();
        return navigator;
    }

    // A navigator over the following page, without moving; null on the last page.
    public synchronized TextNavigator getNextNavigator() {
        ensurePage();
        if (pageEnd >= length) {
            return null;
        }
        List<String> next = new ArrayList<>();
        layout(pageEnd, next);
        return new TextNavigator(pageEnd, 0, 0, 0, 0, next);
    }

    public long getLength() {
        return length;
    }

    // Byte offsets of every hit, in order; hits do not overlap.
    public List<Integer> search(String keyword) {
        List<Integer> hits = new ArrayList<>();
        if (TextUtils.isEmpty(keyword)) {
            return hits;
        }
        // The chunk is at least twice the keyword, so the characters kept between chunks are
        // always fewer than a chunk.
        int chunk = Math.max(8192, keyword.length() * 2);
        // starts[i] is the byte offset of the character holding char i of sb; sb can pass chunk by
        // one char when a surrogate pair comes last, hence the spare slots.
        int[] starts = new int[chunk + 2];
        StringBuilder sb = new StringBuilder();
        Decoder decoder = new Decoder(textStart);
        int from = 0;
        boolean more = true;
        while (more) {
            while (sb.length() < chunk) {
                int at = decoder.pos;
                int c = decoder.next();
                if (c < 0) {
                    more = false;
                    break;
                }
                // A surrogate pair fills two chars: writing the offset before and after appending
                // gives both the same byte offset, and for a single char both writes hit the same
                // slot.
                starts[sb.length()] = at;
                sb.appendCodePoint(c);
                starts[sb.length() - 1] = at;
            }
            for (int i = sb.indexOf(keyword, from); i >= 0; i = sb.indexOf(keyword, from)) {
                hits.add(starts[i]);
                // Searching resumes after the hit, so hits never overlap.
                from = i + keyword.length();
            }
            // The last characters stay, so a hit across two chunks is found.
            int keep = Math.min(keyword.length() - 1, sb.length());
            // With keyword "abc" and 8192 chars, keep is 2 and cut 8190; a hit covering chars 8188
            // to 8190 leaves from at 1, so char 8190 is not matched again. A one-character keyword
            // keeps nothing.
            int cut = sb.length() - keep;
            System.arraycopy(starts, cut, starts, 0, keep);
            sb.delete(0, cut);
            from = Math.max(0, from - cut);
        }
        return hits;
    }

    // The sentence around a hit, from the last sentence end before it (on its page) to the next.
    public String getTextAt(int offset) {
        int from;
        synchronized (this) {
            // Only the page lookup reads pageStarts, so only it is done under the lock.
            from = pageStarts.get(pageOf(offset));
        }
        Decoder decoder = new Decoder(from);
        StringBuilder sb = new StringBuilder();
        int c;
        while (decoder.pos < offset && (c = decoder.next()) >= 0) {
            sb.appendCodePoint(c);
            if (SENTENCE_END.indexOf(c) >= 0) {
                // Each sentence end restarts the context, so it begins after the last sentence end
                // before the hit on the hit's page.
                sb.setLength(0);
            }
        }
        // Keeps only the last CONTEXT characters before the hit.
        if (sb.length() > CONTEXT) {
            sb.delete(0, sb.length() - CONTEXT);
        }
        int before = sb.length();
        while (sb.length() - before < CONTEXT && (c = decoder.next()) >= 0) {
            sb.appendCodePoint(c);
            // At least two characters past offset are taken before a sentence end stops the
            // context, so a hit that starts with a sentence end does not cut it off at once.
            if (sb.length() - before > 1 && SENTENCE_END.indexOf(c) >= 0) {
                break;
            }
        }
        return sb.toString().trim();
    }

    // Fills headings with numbered chapter headings ("第十二章", "Chapter 3") and numbered with
    // lines that start with a number ("12.", "三、"); each starts at its line's byte offset.
    public void detectChapters(List<Chapter> headings, List<Chapter> numbered) {
        Decoder decoder = new Decoder(textStart);
        StringBuilder line = new StringBuilder();
        int lineStart = textStart;
        int c;
        do {
            c = decoder.next();
            // A line ends at a break or at the end of the file; for "\r\n" the \n closes an empty
            // line, which is skipped.
            if (c < 0 || c == '\n' || c == '\r') {
                // Trims ASCII whitespace and the ideographic space U+3000 at both ends.
                String title = line.toString().replaceAll("^[\\s\u3000]+|[\\s\u3000]+$", "");
                // The raw line is collected only up to 41 characters, so any longer line fails
                // this test.
                if (line.length() <= MAX_TITLE && !title.isEmpty()) {
                    if (CHAPTER_HEADING.matcher(title).matches()) {
                        // A line matching the heading pattern is never also added to numbered.
                        headings.add(new Chapter(lineStart, title));
                    } else if (NUMBERED_LINE.matcher(title).matches()) {
                        numbered.add(new Chapter(lineStart, title));
                    }
                }
                line.setLength(0);
                // The next line starts right after the break's bytes.
                lineStart = decoder.pos;
            } else if (line.length() <= MAX_TITLE) {
                line.appendCodePoint(c);
            }
        } while (c >= 0);
    }

    // ---------------------------------------------------------------- layout

    private void ensurePage() {
        if (lines == null) {
            loadPage(pageOf(target));
        }
    }

    private void loadPage(int index) {
        List<String> pageLines = new ArrayList<>();
        pageIndex = index;
        pageStart = pageStarts.get(index);
        pageEnd = layout(pageStart, pageLines);
        // Laying out the last known page yields the next page start without extra work.
        if (index == pageStarts.size() - 1 && !allPagesKnown) {
            if (pageEnd >= length) {
                allPagesKnown = true;
            } else {
                pageStarts.add(pageEnd);
            }
        }
        // An empty text still has one (empty) line for the navigator to stand on.
        if (pageLines.isEmpty()) {
            pageLines.add("");
        }
        lines = pageLines;
        // A new navigator is made on each page load, so getNavigator returns the same object until
        // the page changes.
        navigator = new TextNavigator(pageStart, 0, 0, 0, 0, pageLines);
    }

    // True when page index exists, laying out pages up to it as needed.
    private boolean knowPage(int index) {
        while (pageStarts.size() <= index && !allPagesKnown) {
            addPage();
        }
        return index < pageStarts.size();
    }

    private void addPage() {
        int end = layout(pageStarts.get(pageStarts.size() - 1), null);
        if (end >= length) {
            allPagesKnown = true;
        } else {
            pageStarts.add(end);
        }
    }

    // The index of the page holding offset (the first page for offsets before the text).
    private int pageOf(int offset) {
        // Lays out pages until one starts after offset, so the page holding offset is known.
        while (!allPagesKnown && pageStarts.get(pageStarts.size() - 1) <= offset) {
            addPage();
        }
        // Binary search for the last start at or before offset; e.g. starts [0, 900, 1800] and
        // offset 1000 give 1, and any offset before the text gives 0. mid rounds up so that lo =
        // mid always advances.
        int lo = 0, hi = pageStarts.size() - 1;
        while (lo < hi) {
            int mid = (lo + hi + 1) >>> 1;
            if (pageStarts.get(mid) <= offset) {
                lo = mid;
            } else {
                hi = mid - 1;
            }
        }
        return lo;
    }

    // Lays out one page from start, adding its lines to out (when not null); returns its end.
    private int layout(int start, List<String> out) {
        Decoder decoder = new Decoder(start);
        StringBuilder line = new StringBuilder();
        // Stops after linesPerPage lines or at the end of the file, so the last page can be
        // shorter.
        for (int n = 0; n < linesPerPage && decoder.pos < length; n++) {
            line.setLength(0);
            float w = 0;
            while (true) {
                int at = decoder.pos;
                int c = decoder.next();
                if (c < 0) {
                    break;
                }
                if (c == '\n' || c == '\r') {
                    line.append((char) c);
                    // "\r\n" stays one break: the next character is peeked, and if it is not \n,
                    // pos is put back.
                    if (c == '\r') {
                        int afterCr = decoder.pos;
                        if (decoder.next() == '\n') {
                            line.append('\n');
                        } else {
                            decoder.pos = afterCr;
                        }
                    }
                    break;
                }
                float cw = width(c);
                // The character that does not fit starts the next line.
                if (w + cw > lineWidth && line.length() > 0) {
                    decoder.pos = at;
                    break;
                }
                line.appendCodePoint(c);
                w += cw;
            }
            if (out != null) {
                out.add(line.toString());
            }
        }
        // pos is the first byte not on this page, which is where the next page starts.
        return decoder.pos;
    }

    private float width(int c) {
        if (c > 0xFFFF) {
            // Characters outside the BMP have no cache slot and are measured each time.
            return paint.measureText(new String(Character.toChars(c)));
        }
        float w = widths[c];
        if (w == 0) {
            w = paint.measureText(String.valueOf((char) c));
            // A zero width is cached as -1, so it is not measured again.
            widths[c] = w == 0 ? -1 : w;
        }
        return Math.max(0, w);
    }

    private float measure(String line, int end) {
        float w = 0;
        for (int i = 0; i < end; ) {
            int c = line.codePointAt(i);
            w += width(c);
            i += Character.charCount(c);
        }
        return w;
    }

    private static String visible(String line) {
        int end = line.length();
        while (end > 0 && (line.charAt(end - 1) == '\n' || line.charAt(end - 1) == '\r')) {
            end--;
        }
        return line.substring(0, end);
    }

    // Reads characters one at a time from a byte offset, keeping pos on the next character's
    // first byte. Malformed bytes become U+FFFD.
    private final class Decoder {
        /**
         * A duplicate has its own position and limit, so Decoders do not disturb each other or the
         * mapped buffer.
         */
        private final ByteBuffer src = buffer.duplicate();
        private final CharsetDecoder decoder = charset.newDecoder()
                .onMalformedInput(CodingErrorAction.REPLACE)
                .onUnmappableCharacter(CodingErrorAction.REPLACE);
        private final CharBuffer out = CharBuffer.allocate(2);
        int pos;

        Decoder(int pos) {
            this.pos = pos;
        }

        // The next character as a code point, or -1 at the end of the file.
        int next() {
            if (pos >= length) {
                return -1;
            }
            int b = buffer.get(pos) & 0xff;
            if (b < 0x80 && asciiCompatible) {
                pos++;
                return b;
            }
            // Room for one char first; a character outside the BMP needs two (a surrogate pair).
            for (int room = 1; room <= 2; room++) {
                // At most eight bytes from pos are offered to the decoder, and never any past the
                // end of the file.
                src.limit(Math.min(pos + 8, length));
                src.position(pos);
                out.clear();
                // Room for one char makes decode stop after one character; a surrogate pair does
                // not fit, writes nothing, and is retried with room for two.
                out.limit(room);
                // Each decode call ends its input, so the decoder has to be reset before it is
                // used again.
                decoder.reset();
                decoder.decode(src, out, true);
                // With REPLACE, malformed bytes yield U+FFFD and still advance src, so this branch
                // takes them too.
                if (out.position() > 0 && src.position() > pos) {
                    pos = src.position();
                    char c = out.get(0);
                    return out.position() == 2 ? Character.toCodePoint(c, out.get(1)) : c;
                }
            }
            // When nothing could be decoded, one byte is skipped so the caller always moves
            // forward.
            pos++;
            return 0xFFFD;
        }
    }
}
