/*
 * Base for readers of a novel whose chapters a subclass loads one at a time. The subclass puts the
 * chapter at nextChapterIndex into title and content, then calls onChapterContentLoadSuccess or
 * onChapterContentLoadFail, and both move the index forward. In content-read mode the chapter is
 * written to a single file in the app's files directory and then opened in the reader or handed to
 * nextHandler by path. Otherwise nextHandler receives the text directly.
 */
package com.elvator.book.interfaces;

import android.content.Context;

import com.elvator.book.BookContentRead;
import com.elvator.book.kc.R;
import com.elvator.book.records.RecordProvider;
import com.elvator.support.Fusion;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

public abstract class NetNovelRead implements BookReader {
    protected String bookName;
    protected String content;
    protected Context context;
    /**
     * Stays -1 until setId is called.
     */
    protected int id = -1;
    protected boolean forContentRead = true;
    protected int nextChapterIndex;
    protected ChapterHandler nextHandler;
    protected String title;
    protected String webSite;

    public String getBookName() {
        return bookName;
    }

    public abstract int getChapterTotalCount();

    public abstract int getCurChapterIndex();

    public int getId() {
        return id;
    }

    public int getNextChapterIndex() {
        return nextChapterIndex;
    }

    public String getWebSite() {
        return webSite;
    }

    public boolean isForContentRead() {
        return forContentRead;
    }

    /**
     * A null handler makes a successful load open the chapter in BookContentRead instead of
     * passing it to a handler.
     */
    public void next(Context context, int chapterIndex) {
        nextChapterIndex = chapterIndex;
        next(context, null);
    }

    protected void onChapterContentLoadFail() {
        nextChapterIndex++;
        if (isForContentRead()) {
            Fusion.syncForceTTS(context.getString(R.string.section_resource_do));
        }
        // The failed chapter is skipped and the following one is requested with the same handler,
        // so each failure moves one chapter on.
        next(context, nextHandler);
    }

    protected void onChapterContentLoadSuccess() {
        nextChapterIndex++;
        if (isForContentRead()) {
            File toFile = saveToFile(context, title, content);
            if (nextHandler == null) {
                BookContentRead.open(context, toFile.getAbsolutePath(), this);
            } else {
                nextHandler.onFileSelected(toFile.getAbsolutePath());
            }
            // A record is added for each chapter loaded in content-read mode, after it is opened
            // or handed over.
            RecordProvider.addRecord(context, this);
            return;
        }
        // Outside content-read mode nextHandler must be set, because the text goes to it without a
        // null check.
        nextHandler.onTextChanged(title, content);
    }

    public File saveToFile(Context context, String title, String content) {
        // Every chapter overwrites this same file, so a path handed out earlier ends up holding
        // the latest chapter.
        File toFile = new File(context.getFilesDir().getAbsolutePath() + "/smbook.txt");
        try (FileWriter fileWriter = new FileWriter(toFile)) {
            // A non-empty title becomes the first line, with a blank line after it before the
            // content.
            if (!Fusion.isEmpty(title)) {
                fileWriter.append(title);
                fileWriter.append("\n\n");
            }
            fileWriter.append(content);
            fileWriter.flush();
        } catch (IOException e) {
            e.printStackTrace();
            // No stale or partial chapter is left to be opened: the reader finds no file and says so.
            toFile.delete();
        }
        return toFile;
    }

    public void setBookName(String bookName) {
        this.bookName = bookName;
    }

    public void setForContentRead(boolean forContentRead) {
        this.forContentRead = forContentRead;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setNextChapterIndex(int nextChapterIndex) {
        this.nextChapterIndex = nextChapterIndex;
    }

    public void setWebSite(String webSite) {
        this.webSite = webSite;
    }

    public abstract List<?> syncChapters();
}
