/*
 * Pairs a book's path with its total page count, as BookText.countPages adds it to the
 * application's list.
 */
package com.elvator.book;

/**
 * The page count of a book at the current layout.
 */
public class BookListItemWrap {
    public String pathName;
    public int countTotalPage;

    public BookListItemWrap(String pathName, int countTotalPage) {
        this.pathName = pathName;
        this.countTotalPage = countTotalPage;
    }
}
