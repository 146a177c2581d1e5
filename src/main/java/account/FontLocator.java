/*
 * Picks a font file path for Chinese text on an Android device: the first existing path from two
 * fixed lists, checked in order, else the largest entry in /system/fonts, else an empty string.
 */
package account;

import java.io.File;

public abstract class FontLocator {

    public static String findFontPath() {
        // 1. 优先查找厂商字体
        String[] preferredFonts = new String[]{
                "/system/fonts/HarmonyOS_Sans_SC.ttf",
                "/system/fonts/MiSansVF.ttf",
                "/system/fonts/VivoFont.ttf",
                "/system/fonts/OSans-RC-Regular.ttf",
                "/system/fonts/HONORSansVFCN.ttf",
                "/system/fonts/HarmonyOSHans.ttf",
                "/system/fonts/SourceHanSansSC-VF.ttf",
                "/system/fonts/ZUKChinese.ttf"
        };

        for (String path : preferredFonts) {
            if (new File(path).exists()) {
                return path;
            }
        }
        // 2. 查找常见中文字体文件
        String[] commonFonts = new String[]{
                "/system/fonts/NotoSansCJK-Regular.ttc",
                "/system/fonts/NotoSerifCJK-Regular.ttc",
                "/system/fonts/NotoSansSC-Regular.otf",
                "/system/fonts/DroidSansFallback.ttf"
        };

        for (String path : commonFonts) {
            if (new File(path).exists()) {
                return path;
            }
        }

        // 3. 遍历字体目录，返回体积最大的字体文件
        File dir = new File("/system/fonts");
        File maxSizeFile = null;
        long maxSize = 0;

        File[] files = dir.listFiles();
        if (files == null) return "";  // 目录不存在或无权限访问时返回空字符串

        for (File file : files) {
            // The strict comparison keeps the first of equally large entries in listing order,
            // which is not guaranteed, and never picks a zero-length entry; entries are not
            // filtered by name or type.
            if (file.length() > maxSize) {
                maxSize = file.length();
                maxSizeFile = file;
            }
        }

        return maxSizeFile != null ? maxSizeFile.getAbsolutePath() : "";
    }

}
