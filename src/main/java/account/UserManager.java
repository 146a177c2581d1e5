/*
 * Holds one process-wide session that is loaded from the config preferences on the first
 * getInstance() call and written back only when save() runs. Setters and direct field writes
 * change memory alone until then. Sign-in, membership and payment checks are all derived from
 * three values: the token, the expiry string and the pay count. refresh() passes the update work
 * to AccountApi.
 */
package account;

import java.util.Date;

import app.net.AccountApi;
import app.note.DateFormatter;
import app.note.StringUtils;
import app.storage.ConfigPreferences;

/**
 * The signed-in user's session, kept in the "config" preferences: AccountApi fills it from the
 * server, save() stores it, and screens read it. Signed in = a token is held.
 */
public class UserManager {
    private static UserManager instance;

    public String token;
    public String mobilePhoneNumber;
    public int points;
    public String timeExpire;
    public int payCount;

    /**
     * Synchronized so two threads cannot both see null and build two instances. The preferences
     * are read only on this first call, so later preference writes do not reload the fields.
     */
    public static synchronized UserManager getInstance() {
        if (instance == null) {
            instance = new UserManager();
            // The token defaults to the empty string, so isLoggedIn() is false on a fresh install.
            instance.token = ConfigPreferences.getPreferenceOrDefault("USER_TOKEN", "");
            instance.mobilePhoneNumber = ConfigPreferences.getPreference("USER_PHONE");
            instance.timeExpire = ConfigPreferences.getPreference("USER_TIME_EXPIRE");
            instance.points = ConfigPreferences.getIntPreferenceOrDefault("USER_POINTS", 0);
            instance.payCount = ConfigPreferences.getIntPreferenceOrDefault("USER_PAY_COUNT", 0);
        }
        return instance;
    }

    public static void save() {
        UserManager m = getInstance();
        ConfigPreferences.putPreference("USER_TOKEN", m.token);
        ConfigPreferences.putPreference("USER_PHONE", m.mobilePhoneNumber);
        ConfigPreferences.putPreference("USER_TIME_EXPIRE", m.timeExpire);
        ConfigPreferences.putNumberPreference("USER_POINTS", m.points);
        ConfigPreferences.putNumberPreference("USER_PAY_COUNT", m.payCount);
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setTimeExpire(String timeExpire) {
        this.timeExpire = timeExpire;
    }

    /** Null when the user has no membership. */
    public String getExpireTime() {
        // Turns an empty or null expiry into null, so callers need a single null check.
        return StringUtils.isEmpty(timeExpire) ? null : timeExpire;
    }

    public void setMobilePhoneNumber(String mobilePhoneNumber) {
        this.mobilePhoneNumber = mobilePhoneNumber;
    }

    public String getPhone() {
        return mobilePhoneNumber;
    }

    /** The account has no other name than its phone number. */
    public String getNickname() {
        return mobilePhoneNumber;
    }

    public int getPoints() {
        return points;
    }

    public void setPoints(int points) {
        this.points = points;
    }

    public void setPayCount(int payCount) {
        this.payCount = payCount;
    }

    public boolean isLoggedIn() {
        return StringUtils.isNotEmpty(token);
    }

    /** Membership runs until timeExpire. */
    public boolean isMemberValid() {
        // A null parse result counts as no membership. The strict comparison means an expiry equal
        // to the current millisecond already counts as over.
        Date expire = DateFormatter.toDate(timeExpire);
        return expire != null && expire.getTime() > System.currentTimeMillis();
    }

    public boolean isMember() {
        return isMemberValid();
    }

    /** A member whose membership is running skips the splash ad. */
    public boolean hasAcceptedTerms() {
        return isMemberValid();
    }

    public boolean isPaidMember() {
        return payCount > 0;
    }

    public void refresh() {
        // Only delegates to AccountApi; nothing here updates the fields or calls save().
        AccountApi.fetchUserInfoAsync();
    }

    public void refreshToken() {
        refresh();
    }

    public void logout() {
        // Fields are cleared to empty strings and zero rather than null, so isLoggedIn,
        // getExpireTime and isPaidMember all read as signed out. save() then persists this, so a
        // new process also starts signed out.
        token = "";
        mobilePhoneNumber = "";
        timeExpire = "";
        points = 0;
        payCount = 0;
        save();
    }

    public void clearSession() {
        logout();
    }
}
