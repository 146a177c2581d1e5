/*
 * Holds display settings for reading: paragraph and line layout, colours, status bar, columns,
 * page numbers and title size, font and position markers, page delay, and reflow-engine values.
 * Fields are public and setters store their argument unchanged, except setLineSpacing, which swaps
 * out-of-range values for the default. getLineSpacingScale and isJustify are computed from other
 * fields rather than having their own, and the values from spacingType to fontSwitchType have
 * getters but no setters.
 */
package app.pdf.core;

import android.graphics.Color;

import java.io.Serializable;

public class ThemeStyle implements Serializable {

    /**
     * 🔘 段落与排版
     */
    public int indent = 20; // 缩进
    public int margin = 10; // 间距
    /**
     * 2.2 is also the value setLineSpacing falls back to, so only a direct field write can store a
     * spacing outside 1 to 5.
     */
    public float lineSpacing = 2.2f; // 行距
    public float paragraphSpacing = 3.0f; // 段落间距
    /**
     * maxLines starts at 3 and setMaxLines stores any int, 0 and negatives included.
     */
    public int maxLines = 3; // 段落最大行数
    public float lineHeight = 0.8f; // 行高

    /**
     * 🔘 背景与文字显示
     */
    public int backgroundIndex = -1; // 阅读背景
    /**
     * Color.BLACK and Color.WHITE are packed colour ints, the same form as nightTextColor;
     * setTextColor stores any int unchecked.
     */
    public int textColor = Color.BLACK; // 文字颜色
    public boolean showStatusBar = true; // 是否显示状态栏
    public float opacity = 1.0f; // 透明度

    public boolean autoBrightness = false; // 自动调节亮度
    public int dividerWidth = 5; // 分割线宽

    /**
     * 🔘 多栏布局
     */
    public int columnCount = 3; // 栏数
    public boolean wideScreen = false; // 宽屏显示

    /**
     * 🔘 页码/标题栏配置
     */
    public boolean showPageNumber = false; // 是否显示页码
    public int titleFontSize = 12; // 标题字体大小
    public int selectedTheme = 0; // 选择主题


    /**
     * 🔘 章节/位置/字体信息
     */
    public int fontIndex = 1; // 字体索引
    public int chapterIndex = 0; // 章节索引
    /**
     * bookmarkPos and highlightPos start at -1 while chapterIndex starts at 0; their setters store
     * any int.
     */
    public int bookmarkPos = -1; // 书签位置
    public int highlightPos = -1; // 高亮位置
    public boolean smoothScroll = true; // 平滑滚动文字
    public String fontName = ""; // 字体名称

    /**
     * 🔘 动画与定时翻页
     */
    public int pageDelay = 55; // 翻页延迟

    /**
     * 🔘 重排引擎参数（排版时传给原生排版器）：字号取自 ReaderStyle.fontSize，行距倍数取自 opacity，
     * 两端对齐取自对齐方式 chapterIndex；下列字段界面不修改
     */
    public int spacingType = 0; // 间距类型
    public float wordSpacingScale = 1.0f; // 字距倍数
    public boolean readBackgroundEnabled = false; // 使用阅读背景色
    public int readBackgroundColor = Color.WHITE; // 阅读背景色
    public int nightTextColor = 0xFFAAAAAA; // 夜间文字颜色
    public float imageScale = 1.0f; // 图片缩放
    public boolean catalogDetectEnabled = false; // 识别目录
    public int catalogLevel = 0; // 目录级别
    public boolean showHeader = false; // 显示页眉
    public boolean antiShake = false; // 防抖
    public int skinType = 0; // 皮肤类型
    public int fontSizeType = 0; // 字号类型
    public int nightModeType = 0; // 夜间模式类型
    public int fontSwitchType = 0; // 字体切换类型

    /**
     * Returns opacity rather than a field of its own, so setOpacity changes this scale too and
     * setLineSpacing never does; with the default opacity the scale is 1.0.
     */
    public float getLineSpacingScale() {
        return opacity;
    }

    public int getSpacingType() {
        return spacingType;
    }

    /**
     * Only the exact value 3 turns this on: the default 0 gives false, and setChapterIndex(3)
     * gives true.
     */
    public boolean isJustify() {
        return chapterIndex == 3;
    }

    public float getWordSpacingScale() {
        return wordSpacingScale;
    }

    public boolean isReadBackgroundEnabled() {
        return readBackgroundEnabled;
    }

    public int getReadBackgroundColor() {
        return readBackgroundColor;
    }

    public int getNightTextColor() {
        return nightTextColor;
    }

    public float getImageScale() {
        return imageScale;
    }

    public boolean isCatalogDetectEnabled() {
        return catalogDetectEnabled;
    }

    public int getCatalogLevel() {
        return catalogLevel;
    }

    public boolean isShowHeader() {
        return showHeader;
    }

    public boolean isAntiShake() {
        return antiShake;
    }

    public int getSkinType() {
        return skinType;
    }

    public int getFontSizeType() {
        return fontSizeType;
    }

    public int getNightModeType() {
        return nightModeType;
    }

    public int getFontSwitchType() {
        return fontSwitchType;
    }

    public void setAutoBrightness(boolean autoBrightness) {
        this.autoBrightness = autoBrightness;
    }

    public void setBackgroundIndex(int backgroundIndex) {
        this.backgroundIndex = backgroundIndex;
    }

    public void setColumnCount(int columnCount) {
        this.columnCount = columnCount;
    }

    public void setShowStatusBar(boolean showStatusBar) {
        this.showStatusBar = showStatusBar;
    }

    public void setDividerWidth(int dividerWidth) {
        this.dividerWidth = dividerWidth;
    }

    public void setMargin(int margin) {
        this.margin = margin;
    }

    public void setIndent(int indent) {
        this.indent = indent;
    }

    public void setTextColor(int color) {
        this.textColor = color;
    }

    public void setSmoothScroll(boolean smoothScroll) {
        this.smoothScroll = smoothScroll;
    }

    public void setWideScreen(boolean wideScreen) {
        this.wideScreen = wideScreen;
    }

    public void setTitleFontSize(int titleFontSize) {
        this.titleFontSize = titleFontSize;
    }

    public void setBookmarkPos(int bookmarkPos) {
        this.bookmarkPos = bookmarkPos;
    }

    public void setHighlightPos(int highlightPos) {
        this.highlightPos = highlightPos;
    }

    public void setChapterIndex(int chapterIndex) {
        this.chapterIndex = chapterIndex;
    }

    public void setFontIndex(int fontIndex) {
        this.fontIndex = fontIndex;
    }

    public void setShowPageNumber(boolean showPageNumber) {
        this.showPageNumber = showPageNumber;
    }

    public void setMaxLines(int maxLines) {
        this.maxLines = maxLines;
    }

    public void setLineHeight(float lineHeight) {
        this.lineHeight = lineHeight;
    }

    public void setOpacity(float opacity) {
        this.opacity = opacity;
    }

    public void setLineSpacing(float lineSpacing) {
        // Values above 5 or below 1 are replaced by 2.2, not clamped to the nearer bound: 0.5 and
        // 6 both store 2.2, while 1 and 5 are kept; NaN fails both comparisons and is stored as
        // is.
        if(lineSpacing>5||lineSpacing<1) lineSpacing=2.2f;
        this.lineSpacing = lineSpacing;
    }

    public void setParagraphSpacing(float paragraphSpacing) {
        this.paragraphSpacing = paragraphSpacing;
    }

    /**
     * Stores the name as given, null included, replacing the empty-string default.
     */
    public void setFontName(String fontName) {
        this.fontName = fontName;
    }

    public int getSelectedTheme() {
        return selectedTheme;
    }

    public int getBackgroundIndex() {
        return backgroundIndex;
    }

    public int getColumnCount() {
        return columnCount;
    }

    public int getDividerWidth() {
        return dividerWidth;
    }

    public int getMargin() {
        return margin;
    }

    public int getIndent() {
        return indent;
    }

    public int getTextColor() {
        return textColor;
    }

    public int getTitleFontSize() {
        return titleFontSize;
    }

    public int getBookmarkPos() {
        return bookmarkPos;
    }

    public int getHighlightPos() {
        return highlightPos;
    }

    public int getChapterIndex() {
        return chapterIndex;
    }

    public int getFontIndex() {
        return fontIndex;
    }

    public int getMaxLines() {
        return maxLines;
    }

    public float getLineHeight() {
        return lineHeight;
    }

    public float getOpacity() {
        return opacity;
    }

    public float getLineSpacing() {
        return lineSpacing;
    }

    public float getParagraphSpacing() {
        return paragraphSpacing;
    }

    public String getFontName() {
        return fontName;
    }

    public int getPageDelay() {
        return pageDelay;
    }

    /**
     * The boolean getters from here down use a get prefix, unlike isShowHeader and the others
     * above, so callers look for getAutoBrightness, getShowStatusBar, getSmoothScroll,
     * getWideScreen and getShowPageNumber.
     */
    public boolean getAutoBrightness() {
        return autoBrightness;
    }

    public void setSelectedTheme(int selectedTheme) {
        this.selectedTheme = selectedTheme;
    }

    /**
     * Stores any delay, 0 or negative included; a new instance starts at 55.
     */
    public void setPageDelay(int pageDelay) {
        this.pageDelay = pageDelay;
    }

    public boolean getShowStatusBar() {
        return showStatusBar;
    }

    public boolean getSmoothScroll() {
        return smoothScroll;
    }

    public boolean getWideScreen() {
        return wideScreen;
    }

    public boolean getShowPageNumber() {
        return showPageNumber;
    }


}
