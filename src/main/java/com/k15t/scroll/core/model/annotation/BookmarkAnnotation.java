/*
 * Annotation holding a bookmark id that is fixed at construction; toString prints it as
 * BookmarkAnnotation{bookmarkId='...'}.
 */
package com.k15t.scroll.core.model.annotation;

public class BookmarkAnnotation implements Annotation {

    private final String bookmarkId;


    public BookmarkAnnotation(String bookmarkId) {
        this.bookmarkId = bookmarkId;
    }


    public String getBookmarkId() {
        return bookmarkId;
    }


    @Override
    public String toString() {
        return "BookmarkAnnotation{"
            +"bookmarkId='"+bookmarkId+'\''
            +'}';
    }

}
