package app.book;

import java.io.Serializable;

/**
 * A TXT book on the shelf. Its folder is AppPaths.getTxtDir(name); the text file was copied to
 * path, and position is where reading stopped.
 */
public class BookConfig implements Serializable {
    public String name;
    public String path;
    public long position;
    public long updateTime;
    public boolean hasCatalog;
    public boolean verticalLayout = false;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public long getPosition() {
        return position;
    }

    public void setPosition(long position) {
        this.position = position;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public boolean hasCatalog() {
        return hasCatalog;
    }

    public void setHasCatalog(boolean hasCatalog) {
        this.hasCatalog = hasCatalog;
    }

    public boolean isVerticalLayout() {
        return verticalLayout;
    }
}
