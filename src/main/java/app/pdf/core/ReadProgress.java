/*
 * Holds one region's settings as public fields with plain getters and setters, and implements
 * Serializable so it can be written out as part of a ReaderStyle's watermark list.
 */
package app.pdf.core;

import java.io.Serializable;
import java.util.Objects;

/**
 * One watermark region of a PDF book (ReaderStyle.getWatermarks): its name, the rectangle it
 * covers, the centre and radius of the sample spot and the brightness used to remove it. The
 * setters store values unchecked.
 */
public class ReadProgress implements Serializable {
    public String bookTitle; // 水印名称
    public int x;
    public int y;
    public boolean enabled = false;
    public int brightness = 0;
    /**
     * Besides brightLevel, radius is the only field with a non-zero default, so a new instance has
     * radius 40 and every other int at 0.
     */
    public int radius = 40;
    public int centerY;
    /**
     * Starts at -1, unlike the other values, which start at 0.
     */
    public int brightLevel = -1;
    public int height;
    public int width;
    public int centerX;
    public int getBrightLevel() {
        return brightLevel;
    }
    public String getBookTitle() {
        return bookTitle;
    }
    public int getCenterX() {
        return centerX;
    }
    public int getCenterY() {
        return centerY;
    }
    public int getBrightness() {
        return brightness;
    }
    public int getRadius() {
        return radius;
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public boolean isEnabled() {
        return enabled;
    }
    /**
     * Compares all eleven fields by value and requires the exact same class, so two separately
     * built regions with identical settings are equal, and indexOf or remove(Object) on the
     * watermark list acts on the first equal entry, which may be a different instance.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ReadProgress that = (ReadProgress) o;
        return brightness == that.brightness && radius == that.radius &&
                enabled == that.enabled && x == that.x &&
                y == that.y && width == that.width &&
                height == that.height && centerX == that.centerX &&
                centerY == that.centerY && brightLevel == that.brightLevel &&
                Objects.equals(bookTitle, that.bookTitle);
    }
    /**
     * Hashes the same eleven fields as equals, so the hash changes whenever a setter or field
     * write changes a value; an instance mutated while held in a HashSet or as a HashMap key can
     * no longer be found there.
     */
    @Override
    public int hashCode() {
        return Objects.hash(brightness, radius, enabled, x, y,
                width, height, centerX, centerY, brightLevel, bookTitle);
    }
    

    public void setBrightLevel(int brightLevel) {
        this.brightLevel = brightLevel;
    }
    public void setBookTitle(String bookTitle) {
        this.bookTitle = bookTitle;
    }

    public void setCenterX(int centerX) {
        this.centerX = centerX;
    }

    public void setCenterY(int centerY) {
        this.centerY = centerY;
    }

    public void setBrightness(int brightness) {
        this.brightness = brightness;
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setX(int x) {
        this.x = x;
    }

    public void setY(int y) {
        this.y = y;
    }
}
