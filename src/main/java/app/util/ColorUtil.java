/*
 * Converts between Android color ints and an int ordered red, green, blue with alpha dropped; -1
 * passes through unchanged in both directions.
 */
package app.util;

import android.graphics.Color;

public abstract class ColorUtil {
    public static int colorToRgba(int color) {
        if (color == -1) {
            return -1;
        } else {
            int red = Color.red(color);
            int green = Color.green(color);
            int blue = Color.blue(color);
            // Red goes to the top byte and the low byte stays 0, so 0xFF336699 becomes 0x33669900.
            return (red & 255) << 24 | (green & 255) << 16 | (blue & 255) << 8;
        }
    }

    public static int rgbaToColor(int rgba) {
        if (rgba == -1) {
            return -1;
        } else {
            int red = rgba >> 24 & 255;
            int green = rgba >> 16 & 255;
            int blue = rgba >> 8 & 255;
            // Color.rgb sets alpha to 255, so any alpha in the original color is not restored.
            return Color.rgb(red, green, blue);
        }
    }
}
