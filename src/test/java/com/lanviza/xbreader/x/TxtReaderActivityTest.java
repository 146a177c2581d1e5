package com.lanviza.xbreader.x;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lanviza.xbreader.R;

import app.book.BookConfig;
import app.note.RecordStore;
import app.render.Annotation;
import app.storage.AppPaths;
import app.storage.ConfigPreferences;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TxtReaderActivityTest {

    @Test
    public void savedMarkIsListedInTheNotesTabByLine() throws Exception {
        AppPaths.initContext(RuntimeEnvironment.getApplication());
        File txt = new File(RuntimeEnvironment.getApplication().getFilesDir(), "story.txt");
        try (FileWriter w = new FileWriter(txt)) {
            w.write("第一章 开始\n正文\n");
        }
        BookConfig book = new BookConfig();
        book.setName("story");
        book.setPath(txt.getAbsolutePath());
        // What TextSelector saves for an underline: the position is line 3, offset 123.
        Annotation mark = new Annotation();
        mark.setCreatedTime(3_000_123L);
        mark.setModifiedTime(3_000_140L);
        mark.setType(1);
        mark.setText("被划线的句子");
        mark.setNote("想法");
        List<Annotation> marks = new ArrayList<>();
        marks.add(mark);
        RecordStore.save(AppPaths.getTxtDir("story") + "mark", marks);
        ConfigPreferences.putNumberPreference("READER_LEFT_MODE_story", 1);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TxtReaderActivity.class).putExtra("TXT", book);
        TxtReaderActivity activity = Robolectric.buildActivity(TxtReaderActivity.class, intent).setup().get();
        ListView list = activity.findViewById(R.id.list_view);
        for (int i = 0; i < 50 && list.getAdapter().getCount() == 0; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(View.VISIBLE, activity.findViewById(R.id.U1).getVisibility());
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("第3行", ((TextView) row.findViewById(R.id.tv_page)).getText().toString());
        assertEquals("想法", ((TextView) row.findViewById(R.id.tv_mark_tags)).getText().toString());
    }
}
