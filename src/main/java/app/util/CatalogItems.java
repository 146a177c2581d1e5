/*
 * Builds one list of BookMarkModel entries from two sources, BookUtils.listBooks() and
 * ProgressStore.getAllBooks(), and returns it sorted by count, highest first.
 */
package app.util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import app.idle.BookMarkModel;
import book.BookEntry;
import progress.ProgressStore;
import app.book.BookConfig;

public abstract class CatalogItems {
    public static List getAllCatalogItems() {
        List items = new ArrayList();
        List books = BookUtils.listBooks();
        if (CollectionUtil.isNotEmpty(books)) {
            Iterator bookIterator = books.iterator();

            while(bookIterator.hasNext()) {
                BookEntry entry = (BookEntry)bookIterator.next();
                items.add(new BookMarkModel(entry));
            }
        }

        // The books variable is reused for the second source. A null or empty result from either
        // source simply adds nothing.
        books = ProgressStore.getAllBooks();
        if (CollectionUtil.isNotEmpty(books)) {
            Iterator txtIterator = books.iterator();

            while(txtIterator.hasNext()) {
                BookConfig txtBook = (BookConfig)txtIterator.next();
                items.add(new BookMarkModel(txtBook));
            }
        }

        // List.sort is stable, so models with equal counts keep their insertion order: entries
        // from BookUtils come before those from ProgressStore.
        items.sort((Comparator<BookMarkModel>) (first, second) -> {
            return compareByCount(first, second);
        });

        return items;
    }

    // higher counts first
    public static int compareByCount(BookMarkModel first, BookMarkModel second) {
        // For counts 5 and 3 in that order the result is -1, which places the 5 first; equal
        // counts give 0.
        if (second.getCount() > first.getCount()) {
            return 1;
        }
        return second.getCount() < first.getCount() ? -1 : 0;
    }
}
