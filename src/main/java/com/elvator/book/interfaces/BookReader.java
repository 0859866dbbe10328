/*
 * Operations of a book reader: position, page, font size and encoding queries, chapter advance
 * through a ChapterHandler, and page, bookmark and completion callbacks.
 */
package com.elvator.book.interfaces;

import android.content.Context;

public interface BookReader {
    void addBookMark(Context context, int pos, int page, String text);

    String getEncode();

    int getFontSize();

    int getPage();

    int getStartPos();

    boolean hasNext(Context context);

    void next(Context context, ChapterHandler chapterHandler);

    void onComplete(Context context, int startPos);

    void onPageChange(Context context, int page, int startPos, int pageEnd);

    void updateEncode(String encode);
}
