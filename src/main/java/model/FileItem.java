package model;

import android.graphics.drawable.Drawable;
import android.net.Uri;

/**
 * A PDF or TXT file found on the device by the file tab's scan, with its cover thumbnail.
 */
public class FileItem {
    public String name;
    public String path;
    public String date;
    public Uri uri;
    public Drawable thumbnail;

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

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    public Drawable getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(Drawable thumbnail) {
        this.thumbnail = thumbnail;
    }
}
