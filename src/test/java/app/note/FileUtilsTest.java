/*
 * Checks FileUtils on a JUnit temporary folder: reading, overwriting and copying a text file, and
 * deleting files by suffix through nested folders.
 */
package app.note;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileUtilsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void configTextIsReplacedOnWriteAndEmptyWhenAbsent() throws Exception {
        String path = new File(tmp.getRoot(), "config").getPath();
        // A file that does not exist reads as the empty string.
        assertEquals("", FileUtils.readText(path));

        // The longer text is written first, so the read below fails if the second write leaves the
        // old tail behind.
        FileUtils.writeText(path, "{\"1\":\"long text\"}");
        FileUtils.writeText(path, "{\"1\":2}");
        assertEquals("{\"1\":2}", FileUtils.readText(path));

        String copy = new File(tmp.getRoot(), "copy").getPath();
        assertTrue(FileUtils.copyFile(path, copy));
        assertEquals("{\"1\":2}", FileUtils.readText(copy));
    }

    @Test
    public void cacheCleanupDeletesOnlyFilesWithTheSuffixInAllSubfolders() throws Exception {
        File dir = tmp.newFolder("cache");
        File sub = new File(dir, "preview");
        sub.mkdirs();
        File page = new File(dir, "1.jpg");
        File nested = new File(sub, "2.jpg");
        File json = new File(dir, "1.json");
        File png = new File(sub, "3.png");
        for (File f : new File[]{page, nested, json, png}) {
            FileUtils.writeText(f, "x");
        }

        // The suffix is given without the dot. The .jpg files go from the folder and its
        // subfolder, while the other files and the folders themselves stay.
        FileUtils.deleteFilesBySuffix(dir.getPath(), "jpg");

        assertFalse(page.exists());
        assertFalse(nested.exists());
        assertTrue(json.exists());
        assertTrue(png.exists());
        assertTrue(dir.exists());
    }
}
