/*
 * start() follows a chain of at most five activities from the manifest's launcher. Each one is
 * built and set up, then the main looper is idled. The next intent is taken first from the
 * application, then from the activity just built. When the chain ends, saveScreen draws the last
 * activity's window, plus any dialog still showing, into one bitmap and writes it as a PNG.
 */
package com.lanviza.xbreader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The start command (README): boots the app under Robolectric as a phone would, the Application
 * from the manifest and then the launcher activity, follows each activity that the app starts,
 * and saves a PNG of the screen it reached as target/start.png. With -Dagree=true it presses the
 * positive button of a dialog that an activity shows at its start (the first start's consent). This class only does the host's
 * part; everything it starts is the app's own code. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Starts the server before any app code runs and prints what start returns.
        System.out.println("Replacement server: " + xbserver.AppServer.start());
        ShadowEnvironment.addExternalDir("sdcard"); // shared storage, as a phone has
        System.out.println("Application: " + RuntimeEnvironment.getApplication().getClass().getName());
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The launcher activity is found from the manifest through the package manager, and the
        // first match is used.
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0);
        if (found.isEmpty()) {
            System.out.println("No launcher activity in the manifest.");
            return;
        }
        Intent intent = launch.setClassName(RuntimeEnvironment.getApplication(), found.get(0).activityInfo.name);
        Activity activity = null;
        // Capped at five steps, so activities that keep starting each other still end the run.
        for (int step = 0; intent != null && step < 5; step++) {
            // Class.forName resolves the component name; a name that does not load ends the chain.
            Class<? extends Activity> type = activityClass(intent.getComponent().getClassName());
            if (type == null) {
                System.out.println("Not yet in the build: " + intent.getComponent().getClassName());
                break;
            }
            System.out.println("Starting " + type.getName());
            activity = Robolectric.buildActivity(type, intent).setup().get();
            // Five seconds of main-looper time lets posted and delayed work run before looking for
            // a dialog or the next activity.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            Dialog dialog = ShadowDialog.getLatestDialog();
            // The click happens only when -Dagree=true and the latest dialog is a showing
            // AlertDialog. The looper is then idled again so the click's effects run.
            if (Boolean.getBoolean("agree") && dialog instanceof AlertDialog && dialog.isShowing()) {
                System.out.println("Pressing the dialog's positive button (-Dagree=true)");
                ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            }
            // The next intent is looked for on the application first, then on the activity just
            // built.
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (intent == null) {
                intent = shadowOf(activity).getNextStartedActivity();
            }
            // An implicit intent names no class to build, so the chain ends there.
            if (intent != null && intent.getComponent() == null) {
                System.out.println("Leaves the app: " + intent);
                intent = null;
            }
        }
        // Null only when the launcher class itself did not load, and then nothing is saved.
        if (activity != null) {
            saveScreen(activity, new File("target/start.png"));
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(String name) {
        try {
            return (Class<? extends Activity>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    private static void saveScreen(Activity activity, File out) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Kept at least 1 px, because Bitmap.createBitmap rejects zero sizes for a view that has
        // not been laid out.
        int width = Math.max(root.getWidth(), 1), height = Math.max(root.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        // A showing dialog lives in its own window, so it is drawn separately on top: centred,
        // over a translucent black layer.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View top = dialog.getWindow().getDecorView();
            canvas.drawColor(0x80000000);
            canvas.save();
            canvas.translate((width - top.getWidth()) / 2f, (height - top.getHeight()) / 2f);
            top.draw(canvas);
            canvas.restore();
        }
        // Creates the target folder if needed before the PNG is written.
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Screen of " + activity.getClass().getName() + " saved to " + out.getAbsolutePath());
    }
}
