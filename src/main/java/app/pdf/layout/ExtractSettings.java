/*
 * Holds the tuning values for text extraction as public fields with matching getters and setters,
 * so setting a field directly has the same effect as calling its setter. Defaults come from the
 * field initializers. Only the list of ignored regions starts unset, and its getter creates it on
 * first request.
 */
package app.pdf.layout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Declares no serialVersionUID, so Java computes one from the class shape. Adding, removing or
 * retyping a field therefore makes previously serialized settings fail to load.
 */
public class ExtractSettings implements Serializable {

    /**
     * These margins, spacings and gaps have no initializer, so they default to zero.
     */
    public int leftMargin; //左边距
    public int rightMargin; //右边距
    public int topMargin; //上边距
    public int bottomMargin; //下边距
    public int paragraphSpacing; //段落间距
    /**
     * Like the other ints, these are stored exactly as given; no setter checks the sign or range.
     */
    public int columnGap;
    public int rowGap;
    public int indentWidth; //段落缩进
    /**
     * Raw list, so any element type is accepted, but Java serialization only succeeds when every
     * element is itself serializable. It stays null until getIgnoredRegions or setIgnoredRegions
     * assigns it.
     */
    public List ignoredRegions; //需要被忽略的区域
    public boolean trimWhitespace = false; //去除文本首尾空格
    public boolean mergeLines = false; //合并行
    public boolean removeHyphens = false; //去除连词符
    public int fontSize = 15; //字号(默认15)
    public boolean smartSpacing = true; //智能空格
    /**
     * The minimum and maximum word gaps are independent fields; setting one never adjusts the
     * other.
     */
    public int minWordGap = 3;
    public int maxWordGap = 8;
    public float lineSpacingFactor = 1.2F; //行间距(默认1.2)
    public float wordSpacingFactor = 0.7F; //字间距(默认0.7)
    public int pageOffset = 0; //页面偏移
    public int columnOffset = 0; //列偏移
    public boolean preserveLayout = false;
    public int maxLineWidth = 210;
    public boolean debug = false;

    public ExtractSettings() {
    }

    /**
     * When the field is null, creates and stores an empty list, so the caller always gets a
     * non-null list and anything added through it stays in these settings.
     */
    public List getIgnoredRegions() {
        if (this.ignoredRegions == null) {
            this.ignoredRegions = new ArrayList();
        }

        return this.ignoredRegions;
    }

    public void setPageOffset(int pageOffset) {
        this.pageOffset = pageOffset;
    }

    public void setBottomMargin(int bottomMargin) {
        this.bottomMargin = bottomMargin;
    }

    public void setParagraphSpacing(int paragraphSpacing) {
        this.paragraphSpacing = paragraphSpacing;
    }

    public void setWordSpacingFactor(float wordSpacingFactor) {
        this.wordSpacingFactor = wordSpacingFactor;
    }

    public void setTrimWhitespace(boolean trimWhitespace) {
        this.trimWhitespace = trimWhitespace;
    }

    public void setColumnOffset(int columnOffset) {
        this.columnOffset = columnOffset;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    public void setLeftMargin(int leftMargin) {
        this.leftMargin = leftMargin;
    }

    public void setIndentWidth(int indentWidth) {
        this.indentWidth = indentWidth;
    }

    public void setSmartSpacing(boolean smartSpacing) {
        this.smartSpacing = smartSpacing;
    }

    public void setMinWordGap(int minWordGap) {
        this.minWordGap = minWordGap;
    }

    public void setMaxWordGap(int maxWordGap) {
        this.maxWordGap = maxWordGap;
    }

    public void setLineSpacingFactor(float lineSpacingFactor) {
        this.lineSpacingFactor = lineSpacingFactor;
    }

    public void setRemoveHyphens(boolean removeHyphens) {
        this.removeHyphens = removeHyphens;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public void setRightMargin(int rightMargin) {
        this.rightMargin = rightMargin;
    }

    public void setColumnGap(int columnGap) {
        this.columnGap = columnGap;
    }

    public void setMaxLineWidth(int maxLineWidth) {
        this.maxLineWidth = maxLineWidth;
    }

    public void setTopMargin(int topMargin) {
        this.topMargin = topMargin;
    }

    public void setRowGap(int rowGap) {
        this.rowGap = rowGap;
    }

    /**
     * Accepts null; the next getIgnoredRegions call then replaces it with a new empty list. Stores
     * the caller's list itself, so later changes the caller makes to that list show up here.
     */
    public void setIgnoredRegions(List ignoredRegions) {
        this.ignoredRegions = ignoredRegions;
    }

    public int getPageOffset() {
        return this.pageOffset;
    }

    public int getBottomMargin() {
        return this.bottomMargin;
    }

    public int getParagraphSpacing() {
        return this.paragraphSpacing;
    }

    public float getWordSpacingFactor() {
        return this.wordSpacingFactor;
    }

    public int getColumnOffset() {
        return this.columnOffset;
    }

    public int getFontSize() {
        return this.fontSize;
    }

    public int getLeftMargin() {
        return this.leftMargin;
    }

    public int getIndentWidth() {
        return this.indentWidth;
    }

    public int getMinWordGap() {
        return this.minWordGap;
    }

    public int getMaxWordGap() {
        return this.maxWordGap;
    }

    public float getLineSpacingFactor() {
        return this.lineSpacingFactor;
    }

    public int getRightMargin() {
        return this.rightMargin;
    }

    public int getColumnGap() {
        return this.columnGap;
    }

    public int getMaxLineWidth() {
        return this.maxLineWidth;
    }

    public int getTopMargin() {
        return this.topMargin;
    }

    public int getRowGap() {
        return this.rowGap;
    }

    public boolean isPreserveLayout() {
        return this.preserveLayout;
    }

    public boolean isMergeLines() {
        return this.mergeLines;
    }

    public boolean isTrimWhitespace() {
        return this.trimWhitespace;
    }

    public boolean isSmartSpacing() {
        return this.smartSpacing;
    }

    public boolean isRemoveHyphens() {
        return this.removeHyphens;
    }

    public boolean isDebug() {
        return this.debug;
    }

    public void setPreserveLayout(boolean preserveLayout) {
        this.preserveLayout = preserveLayout;
    }

    public void setMergeLines(boolean mergeLines) {
        this.mergeLines = mergeLines;
    }
}
