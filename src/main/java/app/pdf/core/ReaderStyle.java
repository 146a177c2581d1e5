package app.pdf.core;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Serializable holder of reader layout settings. The fields are public and are also reached
 * through the accessors. No setter checks ranges, so any value a caller assigns is kept as given.
 * There is no declared serialVersionUID, so adding, removing or retyping a field changes the
 * serial identity, and older serialized copies then fail to load.
 */
public class ReaderStyle implements Serializable {
    public boolean animated = false;
    public boolean nightMode = false; // 夜间模式
    public boolean fullScreen = false; // 是否全屏显示
    public int fontSize = 8; // 阅读字体大小
    public boolean showTitle = true; // 是否显示页眉
    public int columns = 3; // 阅读栏目数
    public int columnGap; // 多栏文字间距
    public int titleSize = 8; // 页眉字体大小
    public int paddingTop; // 阅读区顶部间距
    public int paddingBottom; // 阅读区底部间距
    public int paddingLeft; // 阅读区左边间距
    public int paddingRight; // 阅读区右边间距
    public float lineSpacing = 1.2f; // 行间距
    public float letterSpacing = 0.7f; // 字间距
    public int spacingExtra; // 段落间距
    public int brightness = 0;         // 屏幕亮度
    public int volume = 0;             // 媒体音量
    public boolean autoScroll = false; // 自动滚屏
    public int scrollSpeed;            // 滚动速度
    public boolean verticalLayout = false; // 是否竖版排版
    public int pageIndex;              // 当前所在页码
    public int pageHeight = 210;
    /**
     * This is a raw list whose element type is decided by whoever fills it. It stays null until
     * getBookmarks or setBookmarks runs.
     */
    public List bookmarks; // 书签列表
    public boolean isAutoScroll() {
        return autoScroll;
    }

    public boolean isNightMode() {
        return nightMode;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public int getFontSize() {
        return fontSize;
    }

    public int getScrollSpeed() {
        return scrollSpeed;
    }

    public int getPageHeight() {
        return pageHeight;
    }

    public int getPaddingLeft() {
        return paddingLeft;
    }

    public int getColumnGap() {
        return columnGap;
    }

    public int getPaddingBottom() {
        return paddingBottom;
    }

    public boolean isFullScreen() {
        return fullScreen;
    }

    public int getTitleSize() {
        return titleSize;
    }

    public int getColumns() {
        return columns;
    }

    public float getLineSpacing() {
        return lineSpacing;
    }

    /**
     * Creates an empty list on first call, so callers never get null here. It returns the field
     * itself, so adding to the result changes this object.
     */
    public List getBookmarks() {
        if (bookmarks == null)
            bookmarks = new ArrayList<>();
        return bookmarks;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public int getPaddingTop() {
        return paddingTop;
    }

    public int getBrightness() {
        return brightness;
    }

    public float getLetterSpacing() {
        return letterSpacing;
    }

    public int getVolume() {
        return volume;
    }

    public int getPaddingRight() {
        return paddingRight;
    }

    public boolean isShowTitle() {
        return showTitle;
    }

    public int getSpacingExtra() {
        return spacingExtra;
    }

    public boolean getAnimated() {
        return animated;
    }

    public boolean getVerticalLayout() {
        return verticalLayout;
    }

    public void setAutoScroll(boolean autoScroll) {
        this.autoScroll = autoScroll;
    }

    public void setAnimated(boolean animated) {
        this.animated = animated;
    }

    public void setNightMode(boolean nightMode) {
        this.nightMode = nightMode;
    }

    public void setFullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    /**
     * Zero or negative column counts are stored without any check.
     */
    public void setColumns(int columns) {
        this.columns = columns;
    }

    public void setColumnGap(int columnGap) {
        this.columnGap = columnGap;
    }

    public void setTitleSize(int titleSize) {
        this.titleSize = titleSize;
    }

    public void setPaddingTop(int paddingTop) {
        this.paddingTop = paddingTop;
    }

    public void setPaddingBottom(int paddingBottom) {
        this.paddingBottom = paddingBottom;
    }

    public void setPaddingLeft(int paddingLeft) {
        this.paddingLeft = paddingLeft;
    }

    public void setPaddingRight(int paddingRight) {
        this.paddingRight = paddingRight;
    }

    public void setLineSpacing(float lineSpacing) {
        this.lineSpacing = lineSpacing;
    }

    public void setLetterSpacing(float letterSpacing) {
        this.letterSpacing = letterSpacing;
    }

    public void setSpacingExtra(int spacingExtra) {
        this.spacingExtra = spacingExtra;
    }

    public void setBrightness(int brightness) {
        this.brightness = brightness;
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }

    public void setScrollSpeed(int scrollSpeed) {
        this.scrollSpeed = scrollSpeed;
    }

    public void setVerticalLayout(boolean verticalLayout) {
        this.verticalLayout = verticalLayout;
    }

    public void setPageHeight(int pageHeight) {
        this.pageHeight = pageHeight;
    }

    /**
     * Keeps the caller's reference without copying it. Passing null makes the next getBookmarks
     * create a fresh empty list.
     */
    public void setBookmarks(List bookmarks) {
        this.bookmarks = bookmarks;
    }

}
