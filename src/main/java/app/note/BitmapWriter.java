/*
 * Saves bitmaps to files, choosing the format from the path, and makes scaled or mutable copies of
 * bitmaps.
 */
package app.note;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public abstract class BitmapWriter {
    /** Writes the bitmap to path: PNG for a .png name, else JPEG; makes the parent directory. */
    public static void write(Bitmap bitmap, String path) throws IOException {
        File file = new File(path);
        File parent = file.getParentFile();
        // The result of mkdirs is not checked. If the directory cannot be made, the
        // FileOutputStream below throws FileNotFoundException, which is an IOException.
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        // Only the extension is checked, ignoring case: "a.PNG" is written as PNG, while "a.webp"
        // or a name with no extension becomes JPEG.
        Bitmap.CompressFormat format = path.toLowerCase().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Turns a false from compress into an IOException, so that save() can report it as
            // false.
            if (!bitmap.compress(format, 100, out)) {
                throw new IOException("Cannot compress bitmap to " + path);
            }
        }
    }

    /** As write, returning false instead of throwing. */
    public static boolean save(Bitmap bitmap, String path) {
        try {
            write(bitmap, path);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static Bitmap scale(Bitmap bitmap, int width, int height) {
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    public static Bitmap scale(Bitmap bitmap, float factor) {
        Matrix matrix = new Matrix();
        // The same factor is applied to both axes, so 0.5 on a 200x100 bitmap gives 100x50.
        // Filtering is on for smoother results.
        matrix.postScale(factor, factor);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /** Mutable ARGB_8888 copy. */
    public static Bitmap normalize(Bitmap bitmap) {
        return bitmap.copy(Bitmap.Config.ARGB_8888, true);
    }
}
