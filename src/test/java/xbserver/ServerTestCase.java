package xbserver;

import static org.robolectric.Shadows.shadowOf;

import account.UserManager;
import android.os.Looper;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Tests against the replacement server: it runs, the app points at it, nobody is signed in. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestCase {
    @Before
    public void startServer() throws Exception {
        AppServer.start();
        UserManager.getInstance().logout();
    }

    /** The next test's start finds no session left from this one. */
    @After
    public void signOut() {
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
