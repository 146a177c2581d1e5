/*
 * Static helpers that copy, delete, test, read and write local files, each taking a File or a path
 * string that the ByPath variants wrap in a File before delegating. Every public method is
 * synchronized on the FileUtils class, so calls from different threads run one at a time. Most I/O
 * failures are printed and turned into a false or empty result, but readBytes lets a failure to
 * open propagate.
 */
package app.util;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;

public abstract class FileUtils {
    /**
     * 复制文件
     * @param readFile 要复制的文件目录
     * @param writeFile 粘贴的文件目录
     * @return 如果复制成功则返回true，否则返回false
     */
    public static final synchronized boolean copyFile(File readFile,File writeFile) {
        // Both streams start null so the finally block closes only those that were opened; if
        // opening writeFile fails, in is still closed.
        FileInputStream in = null;
        FileOutputStream out = null;
        try {
            in = new FileInputStream(readFile);
            out = new FileOutputStream(writeFile);

            // Copies in 1024-byte chunks and writes only the i bytes each read returned, so a
            // 2500-byte file goes across as 1024, 1024 and 452.
            byte[] tmp = new byte[1024];
            int i = 0;
            while ((i = in.read(tmp)) != -1) {
                out.write(tmp, 0, i);
            }
            // Closing here lets a close failure become an IOException and a false result; the
            // finally block then calls closeQuietly on both streams again.
            in.close();
            out.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    /**
     * Prints rather than throws on a failed close, so one failing stream cannot stop the next one
     * from being closed.
     */
    private static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static final synchronized boolean copyFileByPath(String readFileName, String writeFileName) {
        File oldFile = new File(readFileName);
        File newFile = new File(writeFileName);

        return copyFile(oldFile, newFile);
    }

    /**
     * 删除某个目录，包含此目录下的文件及文件夹
     * @return 如果删除成功则返回true，否则返回false
     */
    public synchronized static boolean deleteDirectory(File dir) {
        if (dir == null || !dir.isDirectory())
            throw new IllegalArgumentException("Argument " + dir + " is not a directory. ");

        // Depth-first: each subdirectory is emptied by recursion and each file deleted before the
        // directory itself, since a directory deletes only once empty. The first failure returns
        // false and leaves whatever was already deleted gone.
        File[] entries = dir.listFiles();
        int sz = entries.length;

        for (int i = 0; i < sz; i++) {
            if (entries[i].isDirectory()) {
                if (!deleteDirectory(entries[i])) {
                    return false;
                }
            } else {
                if (!entries[i].delete()) {
                    return false;
                }
            }
        }

        if (!dir.delete()) {
            return false;
        }
        return true;
    }

    public synchronized static boolean deleteFilesBySuffix(File dir, String fileNameSuffix) {
        if (dir == null || !dir.isDirectory()) {
            throw new IllegalArgumentException("Argument " + dir + " is not a directory. ");
        }
        File[] entries = dir.listFiles();
        int sz = entries.length;
        // A failure inside a subdirectory only clears result and the walk goes on, whereas a
        // matching file that cannot be deleted returns false at once.
        boolean result = true;

        for (int i = 0; i < sz; i++) {
            if (entries[i].isDirectory()) {
                if (!deleteFilesBySuffix(entries[i], fileNameSuffix)) {
                    result = false;
                }
            } else {
                // Only names ending with fileNameSuffix are deleted: suffix ".p" removes "3.p" but
                // leaves "3.png".
                if (entries[i].getName().endsWith(fileNameSuffix) && !entries[i].delete()) {
                    return false;
                }
            }
        }

        if (!dir.delete()) {
            return false;
        }
        return result;
    }

    /**
     * 删除某个目录，包含此目录下的文件及文件夹
     * @return 如果删除成功则返回true，否则返回false
     */
    public synchronized static boolean deleteDirectoryByPath(String strDir) {
        return deleteDirectory(new File(strDir));
    }

    public synchronized static boolean deleteFilesBySuffixByPath(String strDir, String fileNameSuffix) {
        return deleteFilesBySuffix(new File(strDir), fileNameSuffix);
    }

    /**
     * 删除某个文件
     * @return 如果删除成功则返回true，否则返回false
     */
    public static synchronized boolean deleteFile(String filePath){
        File file = new File(filePath);
        // A missing path and a failed delete both return false, so callers cannot tell them apart.
        if (file.exists()) {
            return file.delete();
        }
        return false;
    }

    public static synchronized boolean fileExists(String fileName) {
        File file = new File(fileName);
        return file.exists();
    }

    public static synchronized boolean isFile(String fileName) {
        File file = new File(fileName);
        return file.isFile();
    }

	public synchronized static String readText(String fileName) {
		File file = new File(fileName);
		if (!file.exists()) {
			return "";
		}
		String fileText = "";
		try {
			// If readBytes returns null, the String constructor throws and the catch leaves
			// fileText empty; bytes are decoded with the platform default charset.
			byte[] buffer = readBytes(fileName);
			fileText = new String(buffer);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return fileText;
	}

    public synchronized static byte[] readBytes(String fileName) throws IOException {
        // Opening sits outside the try, so a missing file throws IOException to the caller; a
        // failure while reading is only printed and null is returned.
        FileInputStream in = new FileInputStream(fileName);
        byte[] buffer = null;

        try {
            ByteArrayOutputStream outs = new ByteArrayOutputStream(1024);
            byte[] tmp = new byte[1024];

            int i = 0;
            while ((i = in.read(tmp)) != -1) {
                outs.write(tmp, 0, i);
            }
            buffer = outs.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            in.close();
        }

        return buffer;
    }

    /**
     * 向新建的或者已经存在的文件中写内容，覆盖模式
     * @param file 要写入的文件
     */
    public synchronized static boolean writeFile(File file, String text) {
        FileWriter writer = null;
        try {
            // false selects overwrite mode: earlier content is truncated and the file is created
            // if absent, so a null text still leaves an empty file.
            writer = new FileWriter(file, false);

            if (text != null) {
                writer.write(text);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            // A failed flush or close is logged, and the method returns false.
            if (writer != null) {
                try {
                    writer.flush();
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    return false;
                }
            }
        }
        return true;
    }

    public synchronized static boolean writeFileByPath(String path, String text) {
        File file = new File(path);
        return writeFile(file, text);
    }
}
