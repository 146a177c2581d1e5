/*
 * Tracks a count held in three places: a preference, the cachedCount field filled from the server,
 * and an encoded 1.bin file in the download directory when storage permission is granted.
 * reserveCount takes the largest of these values. If the requested count is higher, storeCount
 * writes it to the preference, cache and file, and pushes it to the server in the background.
 */
package app.note;

import java.io.File;

import analytics.Result;
import app.net.PdfApi;
import app.storage.AppPaths;
import app.storage.ConfigPreferences;
import app.thread.ThreadUtils;

public abstract class PdfCounter {
    public static volatile int cachedCount;

    public static int reserveCount(int count) {
        int preferenceOrDefault = ConfigPreferences.getIntPreferenceOrDefault("PDF_COUNT", 0);
        if (!AppPaths.hasStoragePermission()) {
            preferenceOrDefault = Math.max(cachedCount, preferenceOrDefault);
        } else {
            try {
                String readText = FileUtils.readText(AppPaths.getDownloadDir() + File.separator + "1.bin");
                if (StringUtils.isBlank(readText)) {
                    preferenceOrDefault = Math.max(cachedCount, preferenceOrDefault);
                } else {
                    // Any read, decode or parse failure drops to the catch, which uses only the
                    // cache and the preference.
                    int storedCount = Integer.parseInt(Document.decode(readText));
                    preferenceOrDefault = Math.max(cachedCount, Math.max(preferenceOrDefault, storedCount));
                }
            } catch (Exception e) {
                e.printStackTrace();
                preferenceOrDefault = Math.max(cachedCount, preferenceOrDefault);
            }
        }
        // Example: with preference 3, file 5 and cache 4, the maximum is 5. A count of 6 is stored
        // and 6 is returned, while a count of 2 stores nothing and returns 5.
        if (count > preferenceOrDefault) {
            storeCount(count);
        }
        return Math.max(preferenceOrDefault, count);
    }

    public static void loadCountAsync() {
        ThreadUtils.runInBackground(() -> {
            loadCount();
        });
    }

    public static void loadCount() {
        try {
            Result fetchImportCount = PdfApi.fetchImportCount();
            if (fetchImportCount.isSuccess() && fetchImportCount.getData() != null) {
                // Only a successful result with data replaces the cache. Failures and exceptions
                // keep the previous value.
                cachedCount = ((Integer) fetchImportCount.getData()).intValue();
            }
        } catch (Exception e) {
        }
    }

    public static void pushCount(int newCount) {
        PdfApi.saveImportCount(newCount);
    }

    public static void storeCount(int newCount) {
        ConfigPreferences.putNumberPreference("PDF_COUNT", newCount);
        cachedCount = newCount;
        // The preference and cache are already updated before this background push starts.
        ThreadUtils.runInBackground(() -> {
            pushCount(newCount);
        });
        if (!AppPaths.hasStoragePermission()) {
            return;
        }
        try {
            FileUtils.writeText(AppPaths.getDownloadDir() + File.separator + "1.bin", Document.encode(newCount + ""));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
