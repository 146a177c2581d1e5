/*
 * Serializable list entry that wraps either a book record or a book config and copies the title
 * and timestamp from whichever one it is given.
 */
package app.share;

import model.BookRecord;

import java.io.Serializable;

import app.book.BookConfig;

public class ShareItem implements Serializable {

    public String title;
    public long timestamp;
    public BookRecord record;
    public BookConfig note;
    /**
     * A value of 1 means record is set and 2 means note is set; the other reference stays null.
     */
    public int type;

    // 构造函数（书籍类型）
    public ShareItem(BookRecord bookItemRecord) {
        // Title and timestamp are copied once, so later changes to the record do not show here.
        this.title = bookItemRecord.getBookName();
        this.timestamp = bookItemRecord.getLastModified();

        this.record = bookItemRecord;
        this.type = 1;
    }

    // 构造函数（笔记类型）
    public ShareItem(BookConfig bookNote) {
        this.title = bookNote.getName();
        this.timestamp = bookNote.getUpdateTime();

        this.note = bookNote;
        this.type = 2;
    }

    // Getter 方法
    public String getTitle() {
        return title;
    }

    public BookRecord getRecord() {
        return record;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public BookConfig getNote() {
        return note;
    }

    public int getType() {
        return type;
    }
}
