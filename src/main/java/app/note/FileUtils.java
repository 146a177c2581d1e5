/*
 * Static helpers that copy, create, delete, read and write files and directories through java.io.
 * Every method is static synchronized, so calls from different threads run one at a time on the
 * class lock. Most methods report failure as false, null or an empty string and print the stack
 * trace instead of throwing. The directory deleters throw IllegalArgumentException for a
 * non-directory, and readBytes(File) throws IOException.
 */
package app.note;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;

public abstract class FileUtils {
    /**
     * Copies bytes in 1 KB chunks, and the target is created or truncated. Any IOException,
     * including a missing source, returns false. The nested finally blocks close whichever streams
     * were opened.
     */
    public static final synchronized boolean copyFile(File source, File target) {
        try {
            FileInputStream fileInputStream = new FileInputStream(source);
            try {
            FileOutputStream fileOutputStream = new FileOutputStream(target);
            try {
            byte[] buffer = new byte[1024];
                while (true) {
                    int read = fileInputStream.read(buffer);
                    if (read == -1) {
                        break;
                    }
                    fileOutputStream.write(buffer, 0, read);
                }
            } finally {
            fileOutputStream.close();
            }
            } finally {
            fileInputStream.close();
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static final synchronized boolean copyFile(String sourcePath, String targetPath) {
        return copyFile(new File(sourcePath), new File(targetPath));
    }

    /**
     * Returns false if anything already exists at the path, even a directory. Otherwise mkdirs
     * also creates any missing parents.
     */
    public static synchronized boolean createDirectory(String path) {
        File file = new File(path);
        if (file.exists()) {
            return false;
        }
        return file.mkdirs();
    }

    /**
     * Deletes depth-first, because File.delete removes only empty directories. It stops at the
     * first child that fails and returns false, leaving the remaining entries in place.
     */
    public static synchronized boolean deleteDirectory(File file) {
        if (file == null || !file.isDirectory()) {
            throw new IllegalArgumentException("Argument " + file + " is not a directory. ");
        }
        for (File child : file.listFiles()) {
            if (child.isDirectory()) {
                if (!deleteDirectory(child)) {
                    return false;
                }
            } else if (!child.delete()) {
                return false;
            }
        }
        if (!file.delete()) {
            return false;
        }
        return true;
    }

    /**
     * Handles subdirectories first and deletes files whose names end in suffix, then tries to
     * delete each visited directory as well. That last delete fails, returning false, while any
     * non-matching file remains inside. A failing subdirectory only sets result to false and the
     * loop goes on, but a failing file delete returns at once.
     */
    public static synchronized boolean deleteFilesBySuffix(File file, String suffix) {
        if (file == null || !file.isDirectory()) {
            throw new IllegalArgumentException("Argument " + file + " is not a directory. ");
        }
        boolean result = true;
        for (File child : file.listFiles()) {
            if (child.isDirectory()) {
                if (!deleteFilesBySuffix(child, suffix)) {
                    result = false;
                }
            } else if (child.getName().endsWith(suffix) && !child.delete()) {
                return false;
            }
        }
        if (!file.delete()) {
            return false;
        }
        return result;
    }

    public static synchronized boolean deleteDirectory(String path) {
        return deleteDirectory(new File(path));
    }

    public static synchronized boolean deleteFilesBySuffix(String path, String suffix) {
        return deleteFilesBySuffix(new File(path), suffix);
    }

    /**
     * Returns false both when nothing exists at the path and when the delete fails.
     */
    public static synchronized boolean deleteFile(String path) {
        File file = new File(path);
        if (file.exists()) {
            return file.delete();
        }
        return false;
    }

    public static synchronized boolean exists(String path) {
        return new File(path).exists();
    }

    public static synchronized boolean fileExists(String path) {
        return new File(path).exists();
    }

    public static synchronized String readText(File file) {
        if (!file.exists()) {
            return "";
        }
        try {
            // A null from readBytes makes new String throw, and the catch turns that into "".
            // Bytes are decoded with the platform default charset.
            return new String(readBytes(file));
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static synchronized String readText(String path) {
        if (!new File(path).exists()) {
            return "";
        }
        try {
            return new String(readBytes(path));
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Unlike the String overload, this one throws IOException when the file cannot be opened or
     * closed. A read error is printed and yields null.
     */
    public static synchronized byte[] readBytes(File file) throws IOException {
        FileInputStream fileInputStream = new FileInputStream(file);
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(1024);
            byte[] buffer = new byte[1024];
            while (true) {
                int read = fileInputStream.read(buffer);
                if (read == -1) {
                    // At end of stream it returns everything read, and the finally still closes
                    // the stream.
                    return byteArrayOutputStream.toByteArray();
                }
                byteArrayOutputStream.write(buffer, 0, read);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            fileInputStream.close();
        }
        return null;
    }

    /**
     * Returns null for a file that cannot be opened. A read error after opening also yields null,
     * because bytes stays unset. A close error is printed and leaves the result unchanged.
     */
    public static synchronized byte[] readBytes(String path) {
        FileInputStream fileInputStream;
        byte[] bytes = null;
        try {
            fileInputStream = new FileInputStream(path);
            try {
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(1024);
                byte[] buffer = new byte[1024];
                while (true) {
                    int read = fileInputStream.read(buffer);
                    if (read == -1) {
                        break;
                    }
                    byteArrayOutputStream.write(buffer, 0, read);
                }
                bytes = byteArrayOutputStream.toByteArray();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return bytes;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static synchronized boolean writeText(File file, String text) {
        FileWriter fileWriter = null;
        try {
            // append is false, so existing content is replaced. A null text leaves the file empty.
            fileWriter = new FileWriter(file, false);
            if (text != null) {
                fileWriter.write(text);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            // Flush and close run in finally. A failure there returns false, which overrides the
            // true returned from the try.
            if (fileWriter != null) {
                try {
                    fileWriter.flush();
                    fileWriter.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    return false;
                }
            }
        }
    }

    public static synchronized boolean writeText(String path, String text) {
        boolean writeText;
        synchronized (FileUtils.class) {
            writeText = writeText(new File(path), text);
        }
        return writeText;
    }
}
