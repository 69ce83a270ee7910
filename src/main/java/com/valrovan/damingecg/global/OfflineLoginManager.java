/*
 * Stores offline sign-in data for all users in one private preferences file. Each value's key is
 * the user name followed by a suffix, so users never overwrite one another. Every setter commits
 * synchronously before it returns, so a value written right after an online sign-in is already on
 * disk if the process ends.
 */
package com.valrovan.damingecg.global;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;

/**
 * Keeps, per user name, the last password and user data that signed in successfully, so the user
 * can sign in again while the server cannot be reached. The user data is the raw getUserInfo
 * reply, which BaseApplication.setUserData parses.
 */
public class OfflineLoginManager {
    private static final String PREFS_NAME = "OfflineLogin";
    /**
     * These are suffixes, not whole keys: user u1 gets the keys "u1.password", "u1.userData" and
     * "u1.lastLogin".
     */
    private static final String KEY_PASSWORD = ".password";
    private static final String KEY_USER_DATA = ".userData";
    private static final String KEY_LAST_LOGIN = ".lastLogin";

    private SharedPreferences sp;

    /**
     * @param userName the user signing in; each method names its user itself
     */
    public OfflineLoginManager(Context context, String userName) {
        sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * @return the stored password, or null if this user never signed in online
     */
    public String getPassword(String userName) {
        return sp.getString(userName + KEY_PASSWORD, null);
    }

    public void setPassword(String userName, String password) {
        // commit blocks the calling thread until the write reaches storage, unlike apply.
        sp.edit().putString(userName + KEY_PASSWORD, password).commit();
    }

    /**
     * @return the stored getUserInfo reply, or null
     */
    public String getUserData(String userName) {
        return sp.getString(userName + KEY_USER_DATA, null);
    }

    public void setUserData(String userName, String userData) {
        sp.edit().putString(userName + KEY_USER_DATA, userData).commit();
    }

    /**
     * Records when this user last signed in online, in epoch milliseconds.
     */
    public void setLastLogin(String userName, Date date) {
        // date must not be null, since getTime is called on it; the value is stored as a long
        // under the lastLogin suffix.
        sp.edit().putLong(userName + KEY_LAST_LOGIN, date.getTime()).commit();
    }
}
