/*
 * Types a phone number and code into the login screen and submits them, then checks that the
 * screen closes and the user manager holds that phone as a logged-in user.
 */
package com.lanviza.xbreader.member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import account.UserManager;
import android.widget.EditText;
import com.lanviza.xbreader.R;
import org.junit.Test;
import org.robolectric.Robolectric;
import xbserver.ServerTestCase;

public class RegisterAndLoginActivityTest extends ServerTestCase {
    @Test
    public void phoneAndCodeSignIn() throws Exception {
        RegisterAndLoginActivity activity = Robolectric.setupActivity(RegisterAndLoginActivity.class);
        ((EditText) activity.findViewById(R.id.et_phone)).setText("13700000003");
        ((EditText) activity.findViewById(R.id.et_code)).setText("246810");

        activity.findViewById(R.id.btn_login).performClick();
        // Login goes through the server asynchronously; the screen closes once it succeeds.
        idleUntil(activity::isFinishing);

        assertTrue(activity.isFinishing());
        assertEquals("13700000003", UserManager.getInstance().getPhone());
        assertTrue(UserManager.getInstance().isLoggedIn());
    }
}
