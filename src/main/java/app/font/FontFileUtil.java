package app.font;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.os.StrictMode;
import android.util.Log;

import androidx.core.provider.FontsContractCompat;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Helpers for loading font files from raw resources, files and content URIs into mapped buffers.
 */
public abstract class FontFileUtil {

  /**
   * Load the font from raw resources as a mmap buffer. The resource is copied into a temporary
   * file in the cache dir, which is deleted afterwards.
   */
  public static ByteBuffer loadFromResource(
      Context context, Resources resources, int resourceId) {
    // A raw resource is first copied to a file in the cache dir so it can be mapped. Returns null
    // when no such file can be created.
    final File tmpFile = createTempFile(context);
    if (tmpFile == null) {
      return null;
    }

    try {
      if (!writeResourceToFile(tmpFile, resources, resourceId)) {
        return null;
      }
      return mapFile(tmpFile);
    } finally {
      // The file is deleted on every path, including a failed copy. A mapping already made stays
      // readable after the file is unlinked.
      tmpFile.delete();
    }
  }

  // Writes the content of the resource into given temporal file.
  public static boolean writeResourceToFile(
      File file, Resources resources, int resourceId) {
    InputStream inputStream = null;
    try {
      inputStream = resources.openRawResource(resourceId);
      return copyStreamToFile(file, inputStream);
    } finally {
      closeQuietly(inputStream);
    }
  }

  // Copies the content of the stream into given temporal file.
  public static boolean copyStreamToFile(File file, InputStream inputStream) {
    FileOutputStream outputStream = null;
    // Disk writes are allowed for this thread only during the copy. The previous policy is
    // restored in the finally block, even when copying fails.
    StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
    try {
      // Passing false truncates any existing content instead of appending.
      outputStream = new FileOutputStream(file, false);
      byte[] buffer = new byte[1024];
      int readLen = 0;
      while ((readLen = inputStream.read(buffer)) != -1) {
        outputStream.write(buffer, 0, readLen);
      }
      return true;
    } catch (IOException e) {
      Log.e("TypefaceCompatUtil",
          "Error copying resource contents to temp file: " + e.getMessage());
      return false;
    } finally {
      closeQuietly(outputStream);
      StrictMode.setThreadPolicy(oldPolicy);
    }
  }

  // Creates a new empty temporary file in the cache dir. If none can be created, returns null.
  public static File createTempFile(Context context) {
    File cacheDir = context.getCacheDir();
    if (cacheDir == null) {
      return null;
    }

    // Putting the pid and tid in the prefix keeps names from different processes and threads
    // apart, e.g. ".font1234-5678-0".
    final String prefix = ".font" + Process.myPid() + "-" + Process.myTid() + "-";

    // Tries up to 100 numbered file names.
    for (int i = 0; i < 100; ++i) {
      File file = new File(cacheDir, prefix + i);
      try {
        // createNewFile returns false when the name already exists, so the loop moves on. An
        // IOException also moves on. Returns null after 100 failed names.
        if (file.createNewFile()) {
          return file;
        }
      } catch (IOException e) {
        // try the next name
      }
    }

    return null;
  }

  /**
   * Load the font from URI as a ByteBuffer.
   *
   * @param context A {@link Context} instance
   * @param cancellationSignal A signal to cancel the operation in progress, or null if none.
   * @param uri The URI.
   * @return A byte buffer of the font. If error, returns null.
   */
  public static ByteBuffer loadFromUri(
      Context context,
      CancellationSignal cancellationSignal,
      Uri uri) {
    ContentResolver resolver = context.getContentResolver();
    // The descriptor is closed when this block exits. The buffer returned from inside stays valid,
    // because a mapping does not depend on its channel staying open.
    try (/* Auto Cleaning */ ParcelFileDescriptor fd =
             ResourceDescriptorOpener.openDescriptor(resolver, uri, "r", cancellationSignal)) {
      // A null descriptor gives null instead of an exception.
      if (fd == null) {
        return null;
      }
      try (FileInputStream source = new FileInputStream(fd.getFileDescriptor())) {
        FileChannel fileChannel = source.getChannel();
        long size = fileChannel.size();
        return fileChannel.map(FileChannel.MapMode.READ_ONLY, 0, size);
      }
    } catch (IOException e) {
      // This also catches FileNotFoundException from openDescriptor, so a missing URI gives null.
      return null;
    }
  }

  /**
   * Every URI open in this class goes through this one static method.
   */
  public abstract static class ResourceDescriptorOpener {
    public static ParcelFileDescriptor openDescriptor(
        ContentResolver resolver, Uri uri, String mode,
        CancellationSignal cancellationSignal) throws FileNotFoundException {
      return resolver.openFileDescriptor(uri, mode, cancellationSignal);
    }
  }

  /**
   * Create a mmap buffer from File.
   *
   * @param file a font file
   * @return A byte buffer of the font. If error, returns null.
   */
  public static ByteBuffer mapFile(File file) {
    try (/* Auto Closeable */ FileInputStream inputStream  = new FileInputStream(file)) {
      FileChannel channel = inputStream.getChannel();
      long size = channel.size();
      return channel.map(FileChannel.MapMode.READ_ONLY, 0, size);
    } catch (IOException e) {
      return null;
    }
  }

  /**
   * Reads the fonts whose result code is 0 from their URIs.
   *
   * @param context A {@link Context} instance
   * @param fonts the fonts to read
   * @param cancellationSignal A signal to cancel the operation in progress, or null if none.
   * @return an unmodifiable map from URIs to byte buffers of their contents. A value is null
   * where reading failed.
   */
  public static Map<Uri, ByteBuffer> fetchFontMap(
      Context context,
      FontsContractCompat.FontInfo[] fonts,
      CancellationSignal cancellationSignal) {
    final Map<Uri, ByteBuffer> out = new HashMap<>();
    for (FontsContractCompat.FontInfo font : fonts) {
      // Fonts with a nonzero result code are skipped and have no entry in the map.
      if (font.getResultCode() != 0) {
        continue;
      }

      final Uri uri = font.getUri();
      // Each URI is loaded only once. A failed load is stored as null and still counts as present,
      // so a repeated URI is not retried.
      if (!out.containsKey(uri)) {
        out.put(uri, loadFromUri(context, cancellationSignal, uri));
      }
    }
    return Collections.unmodifiableMap(out);
  }

  /**
   * Closes the object quietly.
   *
   * @param closeable the object to be closed, or null in which case this method does nothing
   */
  public static void closeQuietly(Closeable closeable) {
    // Null is accepted. Close errors are swallowed, so this is safe to call from finally blocks.
    if (closeable != null) {
      try {
        closeable.close();
      } catch (IOException e) {
        // ignore
      }
    }
  }
}
