package app.pdf.core;

import java.io.Serializable;
import java.util.Objects;

/**
 * Serializable reading-progress record. The setters store values unchecked, so readPercent,
 * lastPos and finished are not kept consistent with one another here.
 */
public class ReadProgress implements Serializable {
    public String bookTitle; // 书籍标题
    public int chapterCount; // 章节数量
    public int wordCount; // 书籍字数总
    public boolean finished = false; // 是否读完
    public int startOffset = 0; // 当前阅读开始位置
    public int pageSize = 40; // 分页行数
    public int bookmarkIndex; // 当前阅读书签
    /**
     * Starts at -1, unlike the other counters, which start at 0.
     */
    public int currentChapter = -1; // 当前章节
    public int lastPos; // 最后阅读位置
    public int readSeconds; // 总阅读时长
    public int readPercent; // 阅读百分比
    public int getCurrentChapter() {
        return currentChapter;
    }
    public String getBookTitle() {
        return bookTitle;
    }
    public int getReadPercent() {
        return readPercent;
    }
    public int getBookmarkIndex() {
        return bookmarkIndex;
    }
    public int getStartOffset() {
        return startOffset;
    }
    public int getPageSize() {
        return pageSize;
    }

    public int getLastPos() {
        return lastPos;
    }

    // 获取总阅读时长
    public int getReadSeconds() {
        return readSeconds;
    }

    // 获取章节总数量
    public int getChapterCount() {
        return chapterCount;
    }

    // 获取总字数
    public int getWordCount() {
        return wordCount;
    }

    // 是否读完
    public boolean getFinished() {
        return finished;
    }
    /**
     * Requires an exact class match, so a subclass instance never equals a ReadProgress. Every
     * field takes part, and bookTitle is compared null-safely. A new field must be added here and
     * in hashCode together.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ReadProgress that = (ReadProgress) o;
        return startOffset == that.startOffset && pageSize == that.pageSize &&
                finished == that.finished && chapterCount == that.chapterCount &&
                wordCount == that.wordCount && readSeconds == that.readSeconds &&
                lastPos == that.lastPos && readPercent == that.readPercent &&
                bookmarkIndex == that.bookmarkIndex && currentChapter == that.currentChapter &&
                Objects.equals(bookTitle, that.bookTitle);
    }
    @Override
    public int hashCode() {
        // Uses the same fields as equals. All of them are mutable, so changing one after the
        // object is used as a HashMap key or HashSet element makes it unfindable.
        return Objects.hash(startOffset, pageSize, finished, chapterCount, wordCount,
                readSeconds, lastPos, readPercent, bookmarkIndex, currentChapter, bookTitle);
    }
    
    // 设置当前章节

    public void setCurrentChapter(int currentChapter) {
        this.currentChapter = currentChapter;
    }
    public void setBookTitle(String bookTitle) {
        this.bookTitle = bookTitle;
    }

    public void setReadPercent(int readPercent) {
        this.readPercent = readPercent;
    }

    public void setBookmarkIndex(int bookmarkIndex) {
        this.bookmarkIndex = bookmarkIndex;
    }

    // 设置起始下标
    public void setStartOffset(int startOffset) {
        this.startOffset = startOffset;
    }

    // 设置分页行数
    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    // 设置最后阅读位置
    public void setLastPos(int lastPos) {
        this.lastPos = lastPos;
    }

    // 设置是否读完
    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    // 设置总阅读时间
    public void setReadSeconds(int readSeconds) {
        this.readSeconds = readSeconds;
    }

    // 设置章节总数量
    public void setChapterCount(int chapterCount) {
        this.chapterCount = chapterCount;
    }

    // 设置总字数
    public void setWordCount(int wordCount) {
        this.wordCount = wordCount;
    }
}
