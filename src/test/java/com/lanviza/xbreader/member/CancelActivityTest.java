/*
 * Logs in before each test, then enters a code on the cancel screen and submits it. It checks that
 * the activity closes, the local session ends and the server no longer has the account.
 */
package com.lanviza.xbreader.member;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import account.UserManager;
import android.widget.EditText;
import app.net.AccountApi;
import com.lanviza.xbreader.R;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import xbserver.AppServer;
import xbserver.ServerTestCase;

public class CancelActivityTest extends ServerTestCase {
    @Before
    public void setUp() throws Exception {
        AccountApi.requestRegisterLogin("13500000007", "111111");
    }

    @Test
    public void codeClosesTheAccount() throws Exception {
        // The code is typed into field Q and submitted with button P.
        CancelActivity activity = Robolectric.setupActivity(CancelActivity.class);
        ((EditText) activity.findViewById(R.id.Q)).setText("222222");

        activity.findViewById(R.id.P).performClick();
        idleUntil(activity::isFinishing);

        assertTrue(activity.isFinishing());
        assertFalse(UserManager.getInstance().isLoggedIn());
        // A null account means the server deleted it, not just that the session ended.
        assertNull(AppServer.get().account("13500000007"));
    }
}
