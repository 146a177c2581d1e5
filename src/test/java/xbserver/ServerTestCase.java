package xbserver;

import static org.robolectric.Shadows.shadowOf;

import account.UserManager;
import android.os.Looper;
import app.storage.AppPaths;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Tests against the replacement server: it runs, the app points at it, nobody is signed in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public abstract class ServerTestCase {
    @Before
    public void startServer() throws Exception {
        AppServer.start();
        AppPaths.initContext(RuntimeEnvironment.getApplication());
        UserManager.getInstance().logout();
    }

    /** Runs the main looper until done holds or ten seconds pass (replies come from worker threads). */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
