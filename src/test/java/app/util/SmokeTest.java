package app.util;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SmokeTest {
    @Test
    public void boots() {
        TextView t = new TextView(RuntimeEnvironment.getApplication());
        t.setText(com.lanviza.xbreader.R.string.app_name);
        assertEquals("XBReader", t.getText().toString());
    }
}
