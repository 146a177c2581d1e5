/*
 * A serializable note card whose text fields are read through getters. Only font path, temp
 * directory and mode can be changed after building. The nested Builder writes each value straight
 * into one Note and returns that same instance from build. getImageDirectory returns the temp
 * directory, so the card images and the temporary files share one folder.
 */
package model;

import java.io.Serializable;

/**
 * An excerpt shared as an image card: the quoted text, the reader's remark, its source and date.
 * NoteRenderer draws it with the font at fontPath into tempDir.
 */
public class Note implements Serializable {
    public String quote;
    public String remark;
    public String source;
    public String date;
    public String fontPath;
    public String tempDir;
    public int mode;

    public String getQuote() {
        return quote;
    }

    public String getRemark() {
        return remark;
    }

    public String getSource() {
        return source;
    }

    public String getDate() {
        return date;
    }

    public String getFontPath() {
        return fontPath;
    }

    public void setFontPath(String fontPath) {
        this.fontPath = fontPath;
    }

    public String getTempDir() {
        return tempDir;
    }

    public void setTempDir(String tempDir) {
        this.tempDir = tempDir;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * The rendered card images are written to the temp directory.
     */
    public String getImageDirectory() {
        return tempDir;
    }

    /**
     * Each setter returns the builder, so calls chain; any field left unset stays null, or 0 for
     * mode.
     */
    public static class Builder {
        /**
         * One Note per builder. build hands out this object itself, so calling build twice gives
         * the same note, and setters called after build change the note already returned.
         */
        private final Note note = new Note();

        public Builder setQuote(String quote) {
            note.quote = quote;
            return this;
        }

        public Builder setRemark(String remark) {
            note.remark = remark;
            return this;
        }

        public Builder setSource(String source) {
            note.source = source;
            return this;
        }

        public Builder setDate(String date) {
            note.date = date;
            return this;
        }

        public Builder setFontPath(String fontPath) {
            note.fontPath = fontPath;
            return this;
        }

        public Builder setTempDir(String tempDir) {
            note.tempDir = tempDir;
            return this;
        }

        public Builder setMode(int mode) {
            note.mode = mode;
            return this;
        }

        /**
         * Does no validation; an empty builder yields a note with all strings null.
         */
        public Note build() {
            return note;
        }
    }
}
