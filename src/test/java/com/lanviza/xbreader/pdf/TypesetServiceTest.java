/*
 * Robolectric test of background typesetting. The typeset setting is switched on, two books are
 * imported and read in the two reader kinds, and the service intents those readers start on
 * leaving are collected. Those intents are then handled one after another on the test thread. A
 * shared-preferences listener records what the notification and the queue screen show at each
 * progress save. The test checks that typeset JSON exists for all six pages of both books. The
 * setting is switched back off in finally, even when an assertion fails.
 */
package com.lanviza.xbreader.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanviza.xbreader.MainActivity;
import com.lanviza.xbreader.R;
import com.lanviza.xbreader.pdf.rlreader.RLReaderActivity;
import com.lanviza.xbreader.setting.TypesetServiceSettingActivity;
import com.lanviza.xbreader.ui.home.HomeFragmentTest;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.annotation.GraphicsMode;

import app.note.BookFileHelper;
import app.pdf.TestPdf;
import app.pdf.core.BookData;
import app.share.ShareItem;
import app.storage.AppPaths;
import app.storage.ConfigPreferences;

/** Background typesetting of the books the readers open in local typesetting. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TypesetServiceTest {

    private static void idle(long sleep) throws InterruptedException {
        Thread.sleep(sleep);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    /**
     * Imports a six-page PDF on the shelf, takes local typesetting, opens it from the shelf in the
     * reader of readMode (0 continuous, 2 left-right), goes to page 3 through the catalog and leaves;
     * adds the service intent the reader started to started.
     */
    private static String readAndLeave(MainActivity main, String name, int readMode, List<Intent> started) throws Exception {
        // Six pages with one word each, so a complete run shows 6/6.
        File pdf = TestPdf.write(new File(AppPaths.getTempSubDir("src") + name + ".pdf"), "One", "Two", "Three", "Four", "Five", "Six");
        main.homeFragment.importPdfFile(pdf.getPath());
        ReaderMarksTest.pressLocalTypeset();
        String key = shadowOf(main).getNextStartedActivity().getStringExtra("PDF");
        ConfigPreferences.putNumberPreference("READ_MODE_KEY_" + key, readMode);
        ListView shelf = main.homeFragment.getView().findViewById(R.id.lv_books);
        // The shelf may already hold the other book, so the row is found by matching book keys,
        // polling up to 100 times with an idle in each update step.
        int row = -1;
        for (int t = 0; t < 100 && row < 0; t++, idle(100))
            for (int i = 0; i < shelf.getAdapter().getCount(); i++)
                if (key.equals(((ShareItem) shelf.getAdapter().getItem(i)).getRecord().getBookKey())) row = i;
        shelf.performItemClick(null, row, row);
        ReaderMarksTest.pressLocalTypeset();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The reader class is fixed by the read mode and checked against the intent the shelf
        // built.
        Class<? extends Activity> type = readMode == 2 ? RLReaderActivity.class : ReaderActivity.class;
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ActivityController<? extends Activity> reader = Robolectric.buildActivity(type, intent).setup();
        // About a second of sleeps and looper time lets the reader load before the U0 item at
        // position 2 is clicked.
        for (int i = 0; i < 10; i++) idle(100);
        ((ExpandableListView) reader.get().findViewById(R.id.U0)).performItemClick(null, 2, 2);
        for (int i = 0; i < 10; i++) idle(100);
        // The service intent is expected only after the reader is paused, stopped and destroyed.
        // getNextStartedService returns null when none was started, and the assertion message then
        // names the reader type.
        reader.pause().stop().destroy();
        for (int i = 0; i < 10; i++) idle(100);
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull(type.getSimpleName() + " handed no book to TypesetService", service);
        started.add(service);
        return key;
    }

    /**
     * Setting on, notifications allowed, two books read in local typesetting (continuous and
     * left-right reader) and left: the service the readers start typesets both to the end; the
     * notification names each book and the queue screen shows each at 6/6.
     */
    @Test
    public void readersHandTheirBooksToTheService() throws Exception {
        HomeFragmentTest.newPhoneStorage();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        TypesetServiceSettingActivity setting = Robolectric.buildActivity(TypesetServiceSettingActivity.class).setup().get();
        // Q4 is expected hidden while the switch is still off.
        assertEquals(View.GONE, setting.findViewById(R.id.Q4).getVisibility());
        setting.typesetSwitch.setChecked(true);
        // Declared outside try so finally can destroy the service if it was created.
        IntentServiceController<TypesetService> service = null;
        try {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            List<Intent> started = new ArrayList<>();
            // Order fixes the pairing: "river" uses the continuous reader (0), and "forest" uses
            // the left-right reader (2).
            String[] keys = {readAndLeave(main, "river", 0, started), readAndLeave(main, "forest", 2, started)};

            // The worker runs here on the main thread, so each time it saves a book's progress the
            // queue screen reloads as its 10 s timer does, and what it and the notification show is noted.
            TypesetServiceActivity queue = Robolectric.buildActivity(TypesetServiceActivity.class).setup().get();
            NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
            Map<String, String> shown = new HashMap<>();
            // Only keys with the BACKGROUND_LOCAL_TYPESET_ prefix count. Each such save records
            // the first notification's title and text, reloads the queue screen, and records every
            // row's name with its progress text. Later saves overwrite earlier entries, so each
            // map entry ends as the last value shown.
            SharedPreferences.OnSharedPreferenceChangeListener watch = (prefs, changed) -> {
                if (!changed.startsWith("BACKGROUND_LOCAL_TYPESET_")) return;
                Notification n = shadowOf(notifications).getAllNotifications().get(0);
                shown.put("notification " + n.extras.getString(Notification.EXTRA_TITLE), n.extras.getString(Notification.EXTRA_TEXT));
                queue.loadPendingItems();
                for (int i = 0; i < queue.adapter.getCount(); i++) {
                    View row = queue.adapter.getView(i, null, queue.listView);
                    shown.put("row " + ((TextView) row.findViewById(R.id.Y0)).getText(), ((TextView) row.findViewById(R.id.g4)).getText().toString());
                }
            };
            ConfigPreferences.getPreferences().registerOnSharedPreferenceChangeListener(watch);
            // The service is created once with the first intent. Then onHandleIntent is called
            // directly for every collected intent, in order and synchronously, so the listener
            // runs inline with each save.
            service = Robolectric.buildIntentService(TypesetService.class, started.get(0)).create();
            for (Intent intent : started) service.get().onHandleIntent(intent);
            // Unregistered before the checks, so nothing is recorded after the runs end.
            ConfigPreferences.getPreferences().unregisterOnSharedPreferenceChangeListener(watch);

            for (String key : keys) {
                BookData book = BookFileHelper.loadBookInfo(key);
                // Each page index 0 to 5 must have its JSON file at the path getPatchJsonPath
                // gives.
                for (int p = 0; p < 6; p++) assertTrue(book.getBookName() + " page " + p, new File(BookFileHelper.getPatchJsonPath(book, p)).isFile());
            }
            for (String name : new String[]{"river", "forest"}) {
                assertTrue(name + " in the notification", shown.containsKey("notification " + name));
                // The last value recorded for the row must be "6/6", all six pages done.
                assertEquals(name + " on the queue screen", "6/6", shown.get("row " + name));
            }
        } finally {
            // Destroyed only when create succeeded; the switch is turned off in every case.
            if (service != null) service.destroy();
            setting.typesetSwitch.setChecked(false);
        }
    }
}
