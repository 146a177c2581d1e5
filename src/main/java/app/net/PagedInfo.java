/*
 * Serializable holder for a total, a limit, a title and a subtitle, with plain getters and
 * setters. The Integer fields stay null until set, and setSubtitle and setTitle store their id and
 * name arguments as given.
 */
package app.net;

import java.io.Serializable;

public class PagedInfo implements Serializable {

    public Integer total;
    public String subtitle;


    public String title;
    public Integer limit;

    public Integer getTotal() {
        return total;
    }

    public void setTotal(Integer total) {
        this.total = total;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String id) {
        this.subtitle = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String name) {
        this.title = name;
    }

    public Integer getLimit() {
        return limit;
    }

    public void setLimit(Integer limit) {
        this.limit = limit;
    }
}
