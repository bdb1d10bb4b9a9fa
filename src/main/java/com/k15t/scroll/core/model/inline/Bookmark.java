/*
 * Inline anchor whose bookmark id doubles as its element unique identifier, because the
 * constructor passes the same string to both.
 */
package com.k15t.scroll.core.model.inline;

public class Bookmark extends InlineElement {

    private final String bookmarkId;

    public Bookmark(String bookmarkId) {
        super(bookmarkId);
        this.bookmarkId = bookmarkId;
    }

    public String getBookmarkId() {
        return bookmarkId;
    }

    @Override
    public String toString() {
        return "Bookmark{" +
                "bookmarkId='" + bookmarkId + '\'' +
                '}';
    }
}
