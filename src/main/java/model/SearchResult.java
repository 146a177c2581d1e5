package model;

import java.util.List;

/** The search hits on one page: the page number and the text snippets around each hit. */
public class SearchResult {
    private final int pageNo;
    private final List<String> texts;

    public SearchResult(int pageNo, List<String> texts) {
        this.pageNo = pageNo;
        this.texts = texts;
    }

    public int getPageNo() {
        return pageNo;
    }

    public List<String> getTexts() {
        return texts;
    }
}
