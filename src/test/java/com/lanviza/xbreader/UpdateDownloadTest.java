/*
 * Serves a newer version and a random APK from the shared test server, then starts MainActivity
 * and clicks the update dialog's button. It waits for the permission request and checks that the
 * downloaded file matches the served bytes exactly. The server's version and APK files are saved
 * before the test and put back after it.
 */
package com.lanviza.xbreader;

import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import app.note.DeviceUtils;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import xbserver.AppServer;
import xbserver.ServerTestCase;

public class UpdateDownloadTest extends ServerTestCase {
    /**
     * Server files in place before the test, restored by restore().
     */
    private File versionBefore;
    private File apkBefore;

    @Before
    public void remember() throws Exception {
        versionBefore = AppServer.get().versionFile;
        apkBefore = AppServer.get().apkFile;
    }

    /** The server is shared: later tests that start MainActivity must not be offered this update. */
    @After
    public void restore() throws Exception {
        AppServer.get().versionFile = versionBefore;
        AppServer.get().apkFile = apkBefore;
    }

    @Test
    public void onlineUpdateWritesTheApk() throws Exception {
        File version = File.createTempFile("version", ".json");
        // The version is one above the installed code, so the app sees it as newer, and the url
        // points at this server's APK route.
        Files.write(version.toPath(), ("{\"url\":\"" + AppServer.start() + "/apk/xbreader.apk\",\"version\":"
                + (DeviceUtils.getVersionCode() + 1) + ",\"versionName\":\"9.9\",\"description\":\"新版本\",\"type\":0}")
                .getBytes(StandardCharsets.UTF_8));
        byte[] apk = new byte[5000];
        // A fixed seed of 9 makes the 5000 bytes the same on every run; they are compared byte for
        // byte at the end.
        new Random(9).nextBytes(apk);
        File apkFile = File.createTempFile("xbreader", ".apk");
        Files.write(apkFile.toPath(), apk);
        AppServer.get().versionFile = version;
        AppServer.get().apkFile = apkFile;

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The update dialog may appear after an async check, so this waits for its button R.id.J
        // before clicking it.
        idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.J) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.J).performClick();
        // The test treats the permission request as the point the download has finished.
        idleUntil(() -> shadowOf(main).getLastRequestedPermission() != null);

        assertArrayEquals(apk, Files.readAllBytes(new File(main.updateManager.apkPath).toPath()));
    }
}
