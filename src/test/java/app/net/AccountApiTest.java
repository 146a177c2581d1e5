/*
 * Runs AccountApi against the test AppServer and checks the shared UserManager. A captcha followed
 * by register-login signs the user in, and fetchUserInfo then fills the phone number from the
 * server. An unknown token gets code 1000 and clears the login. Points added around a login all
 * end up on the new account.
 */
package app.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import account.UserManager;
import analytics.Result;
import org.junit.Test;
import xbserver.AppServer;
import xbserver.ServerTestCase;

public class AccountApiTest extends ServerTestCase {
    @Test
    public void signInThenReadAccountBack() {
        assertTrue(AccountApi.requestCaptcha("13912345678").isSuccess());
        assertTrue(AccountApi.requestRegisterLogin("13912345678", "123456").isSuccess());
        UserManager user = UserManager.getInstance();
        assertTrue(user.isLoggedIn());

        // The phone is blanked so the assert below proves that fetchUserInfo wrote it from the
        // server's reply.
        user.setMobilePhoneNumber("");
        Result result = AccountApi.fetchUserInfo();

        assertTrue(result.getMessage(), result.isSuccess());
        assertEquals("13912345678", user.getPhone());
        assertFalse(user.isMemberValid());
        assertFalse(user.isPaidMember());
    }

    @Test
    public void sessionTheServerCallsInvalidClearsTheLogin() {
        UserManager user = UserManager.getInstance();
        user.setToken("no-such-session");
        // An expiry far ahead, so the asserts below show that the server's reply, code 1000, ends
        // the login.
        user.setTimeExpire("2099-01-01 00:00:00");
        UserManager.save();

        Result result = AccountApi.fetchUserInfo();

        assertEquals(1000, result.getCode().intValue());
        assertFalse(user.isLoggedIn());
        assertFalse(user.isMemberValid());
    }

    @Test
    public void rewardsEarnedWhileSignedOutReachTheAccountLater() throws Exception {
        // Two transactions come before the register-login below and one after it; the server
        // account must count all three.
        AccountApi.addPointsTransaction(1, "first");
        AccountApi.addPointsTransaction(1, "second");
        AccountApi.requestRegisterLogin("13912345671", "123456");

        AccountApi.addPointsTransaction(1, "third");

        assertEquals(3, AppServer.get().account("13912345671").transactions.size());
    }
}
