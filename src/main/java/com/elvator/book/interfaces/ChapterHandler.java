/*
 * A callback with two alternative ways to deliver a chapter: a file path, or a title and content
 * strings.
 */
package com.elvator.book.interfaces;

/**
 * Receives a chapter loaded by NetNovelRead: as a file to open, or as its title and text.
 */
public interface ChapterHandler {
    void onFileSelected(String path);

    void onTextChanged(String title, String content);
}
