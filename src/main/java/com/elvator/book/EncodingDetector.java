/*
 * Reads at most the first 64 KiB of a file into one buffer and returns a charset name for it.
 * detect fills the buffer and runs the cheap checks itself. It then hands the same buffer, with
 * its filled length and a flag saying whether that is the whole file, to isUtf8 for the last
 * check.
 */
package com.elvator.book;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Guesses a text file's encoding from its first bytes: a byte order mark, UTF-16 without one (NUL
 * bytes on every other position), valid UTF-8, else GBK.
 */
public class EncodingDetector {
    private static final int SAMPLE = 64 * 1024;

    public static String detect(File file) {
        byte[] b = new byte[SAMPLE];
        int n = 0;
        try (InputStream in = new FileInputStream(file)) {
            int r;
            // read may return fewer bytes than asked, so the loop keeps filling until the buffer
            // is full or the file ends; n ends as the count of valid bytes, 0 for an empty file.
            while (n < b.length && (r = in.read(b, n, b.length - n)) > 0) {
                n += r;
            }
        } catch (IOException e) {
            // A read failure is only logged and detection goes on with the bytes already read;
            // with n = 0 every check fails until isUtf8, which accepts the empty sample, so the
            // result is UTF-8.
            e.printStackTrace();
        }
        if (n >= 3 && (b[0] & 0xff) == 0xEF && (b[1] & 0xff) == 0xBB && (b[2] & 0xff) == 0xBF) {
            return "UTF-8";
        }
        if (n >= 2 && (b[0] & 0xff) == 0xFF && (b[1] & 0xff) == 0xFE) {
            return "UTF-16LE";
        }
        if (n >= 2 && (b[0] & 0xff) == 0xFE && (b[1] & 0xff) == 0xFF) {
            return "UTF-16BE";
        }
        int evenNul = 0, oddNul = 0;
        for (int i = 0; i < n; i++) {
            if (b[i] == 0) {
                if ((i & 1) == 0) evenNul++; else oddNul++;
            }
        }
        // Latin text in UTF-16 has a NUL in nearly every second byte; text files have none.
        if (oddNul > n / 8 && evenNul < oddNul / 4) {
            return "UTF-16LE";
        }
        if (evenNul > n / 8 && oddNul < evenNul / 4) {
            return "UTF-16BE";
        }
        // n < SAMPLE means the buffer did not fill, so the sample is the whole file and a sequence
        // cut at its end counts as invalid.
        return isUtf8(b, n, n < SAMPLE) ? "UTF-8" : "GBK";
    }

    // A sequence cut by the end of the sample counts as valid unless the file ended there.
    private static boolean isUtf8(byte[] b, int n, boolean whole) {
        int i = 0;
        while (i < n) {
            int c = b[i] & 0xff;
            // The lead byte fixes the sequence length; bare continuation bytes 0x80-0xBF, 0xC0,
            // 0xC1 and 0xF5 and above give 0 and fail at once. Example: 0xE4 gives 3, so the next
            // two bytes must each match 10xxxxxx.
            int len = c < 0x80 ? 1 : c >= 0xC2 && c <= 0xDF ? 2 : c >= 0xE0 && c <= 0xEF ? 3 : c >= 0xF0 && c <= 0xF4 ? 4 : 0;
            if (len == 0) {
                return false;
            }
            for (int k = 1; k < len; k++) {
                if (i + k >= n) {
                    return !whole;
                }
                if ((b[i + k] & 0xC0) != 0x80) {
                    return false;
                }
            }
            i += len;
        }
        return true;
    }
}
