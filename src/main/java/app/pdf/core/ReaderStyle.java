/*
 * Holds the reader settings for a PDF book: crop edges with an optional separate set for even
 * pages, night mode, header, columns, spacing, screen brightness and volume, scrolling, layout
 * direction, the watermark regions, and further typesetting and watermark-filter options. Every
 * field is public and every setter stores its argument as is, with no range check, so writing a
 * field directly and calling its setter have the same effect. getWatermarks is the only accessor
 * with logic of its own.
 */
package app.pdf.core;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ReaderStyle implements Serializable {
    public boolean borderEnabled = false; // 裁边
    public boolean nightMode = false; // 夜间模式
    public boolean oddEvenEnabled = false; // 奇偶页分别裁边
    /**
     * fontSize and titleSize start at 8 and columns at 3; their setters accept any int, 0 and
     * negatives included.
     */
    public int fontSize = 8; // 阅读字体大小
    public boolean showTitle = true; // 是否显示页眉
    public int columns = 3; // 阅读栏目数
    /**
     * The four even-page edges are separate from top, bottom, left and right and are never derived
     * from them; all eight start at 0.
     */
    public int evenTop; // 偶数页上边
    public int titleSize = 8; // 页眉字体大小
    public int top; // 裁边上边
    public int bottom; // 裁边下边
    public int left; // 裁边左边
    public int right; // 裁边右边
    /**
     * Unlike ThemeStyle.setLineSpacing, setLineSpacing here keeps any float, so 0, negatives and
     * NaN are stored unchanged.
     */
    public float lineSpacing = 1.2f; // 行间距
    public float letterSpacing = 0.7f; // 字间距
    public int evenLeft; // 偶数页左边
    /**
     * brightness and volume both start at 0 and, like every field here, are only stored and
     * returned; this class applies neither to the device.
     */
    public int brightness = 0;         // 屏幕亮度
    public int volume = 0;             // 媒体音量
    public boolean autoScroll = false; // 自动滚屏
    public int evenRight; // 偶数页右边
    public boolean verticalLayout = false; // 是否竖版排版
    public int evenBottom; // 偶数页下边
    public int pageHeight = 210;
    /**
     * It stays null until getWatermarks or setWatermarks runs.
     */
    public List<ReadProgress> watermarks; // 水印列表
    /**
     * Options of the native typesetter and of the watermark filter that no screen edits; they
     * keep these values.
     */
    public boolean twoColumns = false; // 双栏排版
    public boolean showCover = false; // 显示封面
    public int indentMode = 0; // 缩进方式
    public boolean paragraphSpacingEnabled = true; // 段落间距
    public int indentSpaces = 2; // 首行缩进字数
    public int spacesAfterParagraph = 0; // 段后空格
    public float horizontalSpacing = 1.0f; // 水平间距
    public float verticalSpacing = 1.0f; // 垂直间距
    public int eyeProtection = 0; // 护眼
    public int protectionMode = 0; // 护眼模式
    public boolean fixLineBreak = true; // 修正断行
    public int hyphenationMode = 0; // 连字符
    public boolean autoDetectCatalog = true; // 识别目录页
    public boolean brightnessDisabled = false; // 去水印：不调亮度
    public boolean contrastDisabled = false; // 去水印：不调对比度
    /**
     * Separate from ReadProgress.brightLevel, which belongs to one watermark region and starts at
     * -1; this style-wide value starts at 0.
     */
    public int brightLevel = 0; // 去水印：亮度级别
    public int darkStrength = 0; // 去水印：暗部强度
    public int brightStrength = 0; // 去水印：亮部强度
    public int despeckleArea = 0; // 去水印：去噪点面积

    /**
     * The getters from here to getDespeckleArea serve fields that have no setter in this class, so
     * only a direct write to the public field changes them.
     */
    public boolean isTwoColumns() {
        return twoColumns;
    }

    public boolean isShowCover() {
        return showCover;
    }

    public int getIndentMode() {
        return indentMode;
    }

    public boolean isParagraphSpacingEnabled() {
        return paragraphSpacingEnabled;
    }

    public int getIndentSpaces() {
        return indentSpaces;
    }

    public int getSpacesAfterParagraph() {
        return spacesAfterParagraph;
    }

    public float getHorizontalSpacing() {
        return horizontalSpacing;
    }

    public float getVerticalSpacing() {
        return verticalSpacing;
    }

    public int getEyeProtection() {
        return eyeProtection;
    }

    public int getProtectionMode() {
        return protectionMode;
    }

    public boolean isFixLineBreak() {
        return fixLineBreak;
    }

    public int getHyphenationMode() {
        return hyphenationMode;
    }

    public boolean isAutoDetectCatalog() {
        return autoDetectCatalog;
    }

    public boolean isBrightnessDisabled() {
        return brightnessDisabled;
    }

    public boolean isContrastDisabled() {
        return contrastDisabled;
    }

    public int getBrightLevel() {
        return brightLevel;
    }

    public int getDarkStrength() {
        return darkStrength;
    }

    public int getBrightStrength() {
        return brightStrength;
    }

    public int getDespeckleArea() {
        return despeckleArea;
    }

    public boolean isAutoScroll() {
        return autoScroll;
    }

    public boolean isNightMode() {
        return nightMode;
    }

    public int getEvenBottom() {
        return evenBottom;
    }

    public int getFontSize() {
        return fontSize;
    }

    public int getEvenRight() {
        return evenRight;
    }

    public int getPageHeight() {
        return pageHeight;
    }

    public int getLeft() {
        return left;
    }

    public int getEvenTop() {
        return evenTop;
    }

    public int getBottom() {
        return bottom;
    }

    public boolean isOddEvenEnabled() {
        return oddEvenEnabled;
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
     * Creates and keeps an empty ArrayList on the first call, so later calls return that same list
     * until setWatermarks replaces it; adding to or removing from the returned list changes this
     * style directly, and ReadProgress entries are matched by value.
     */
    public List<ReadProgress> getWatermarks() {
        if (watermarks == null)
            watermarks = new ArrayList<>();
        return watermarks;
    }

    public void setEvenBottom(int evenBottom) {
        this.evenBottom = evenBottom;
    }

    public int getTop() {
        return top;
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

    public int getRight() {
        return right;
    }

    public boolean isShowTitle() {
        return showTitle;
    }

    public int getEvenLeft() {
        return evenLeft;
    }

    public boolean isBorderEnabled() {
        return borderEnabled;
    }

    /**
     * The one boolean getter here named with get rather than is; no isVerticalLayout exists, so
     * callers must use this name.
     */
    public boolean getVerticalLayout() {
        return verticalLayout;
    }

    public void setAutoScroll(boolean autoScroll) {
        this.autoScroll = autoScroll;
    }

    public void setBorderEnabled(boolean borderEnabled) {
        this.borderEnabled = borderEnabled;
    }

    public void setNightMode(boolean nightMode) {
        this.nightMode = nightMode;
    }

    public void setOddEvenEnabled(boolean oddEvenEnabled) {
        this.oddEvenEnabled = oddEvenEnabled;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    public void setColumns(int columns) {
        this.columns = columns;
    }

    public void setEvenTop(int evenTop) {
        this.evenTop = evenTop;
    }

    public void setTitleSize(int titleSize) {
        this.titleSize = titleSize;
    }

    public void setTop(int top) {
        this.top = top;
    }

    public void setBottom(int bottom) {
        this.bottom = bottom;
    }

    public void setLeft(int left) {
        this.left = left;
    }

    public void setRight(int right) {
        this.right = right;
    }

    public void setLineSpacing(float lineSpacing) {
        this.lineSpacing = lineSpacing;
    }

    public void setLetterSpacing(float letterSpacing) {
        this.letterSpacing = letterSpacing;
    }

    public void setEvenLeft(int evenLeft) {
        this.evenLeft = evenLeft;
    }

    public void setBrightness(int brightness) {
        this.brightness = brightness;
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }

    public void setEvenRight(int evenRight) {
        this.evenRight = evenRight;
    }

    public void setVerticalLayout(boolean verticalLayout) {
        this.verticalLayout = verticalLayout;
    }

    public void setPageHeight(int pageHeight) {
        this.pageHeight = pageHeight;
    }

    /**
     * Keeps the caller's reference without copying it. Passing null makes the next getWatermarks
     * create a fresh empty list.
     */
    public void setWatermarks(List<ReadProgress> watermarks) {
        this.watermarks = watermarks;
    }

}
