package kd.epm.eb.ebSpread.domain.view;

import java.io.Serializable;

/** The data side of a template's spread: its book of sheets and cells. */
public class SpreadManager implements Serializable {

    private static final long serialVersionUID = 1L;

    private Book book = new Book();

    public Book getBook() {
        return book;
    }

    public void setBook(Book book) {
        // Null becomes a fresh empty book, so getBook is never null.
        this.book = book == null ? new Book() : book;
    }
}
