/*
 * Checks UpdateManager.checkUpdate against version files served by the shared test server: one
 * version above the installed code counts as an update, and an equal version does not.
 * serveVersion writes the JSON and points the server at it, and the server's previous file is
 * restored after each test.
 */
package com.lanviza.xbreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.note.DeviceUtils;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import xbserver.AppServer;
import xbserver.ServerTestCase;

public class UpdateManagerTest extends ServerTestCase {
    private UpdateManager manager;
    private File servedBefore;

    @Before
    public void setUp() throws Exception {
        // Built with the application context and a no-op callback, so only the check's return
        // value and fields are observed.
        manager = new UpdateManager(RuntimeEnvironment.getApplication(), () -> { });
        servedBefore = AppServer.get().versionFile;
    }

    /** The server is shared: later tests that start MainActivity must not be offered this update. */
    @After
    public void restoreVersion() throws Exception {
        AppServer.get().versionFile = servedBefore;
    }

    private void serveVersion(int version) throws Exception {
        File file = File.createTempFile("version", ".json");
        // The url uses the running server's base address from AppServer.start().
        Files.write(file.toPath(), ("{\"url\":\"" + AppServer.start() + "/apk/xbreader.apk\",\"version\":" + version
                + ",\"versionName\":\"9.9\",\"description\":\"新版本\",\"type\":0}").getBytes(StandardCharsets.UTF_8));
        AppServer.get().versionFile = file;
    }

    @Test
    public void newerVersionIsFound() throws Exception {
        serveVersion(DeviceUtils.getVersionCode() + 1);

        assertTrue(manager.checkUpdate());
        // The JSON description becomes the label and its url the value.
        assertEquals("新版本", manager.versionInfo.getLabel());
        assertTrue(manager.versionInfo.getValue().endsWith("/apk/xbreader.apk"));
    }

    @Test
    public void sameVersionIsNoUpdate() throws Exception {
        serveVersion(DeviceUtils.getVersionCode());

        assertFalse(manager.checkUpdate());
        // An equal version also leaves the cached availability flag false.
        assertFalse(UpdateManager.isUpdateAvailableCached());
    }
}
