/*
 * Stores and reads three login strings, a client code, clerk ID and client name, in one
 * app-private SharedPreferences file, through static methods that each open the file from the
 * given Context. Getters return null for a key never written or one removed by clear; setters and
 * clear write synchronously with commit.
 */
package com.garbevia.bestring.datamodel;

import android.content.Context;
import android.content.SharedPreferences;

public class LoginInfo {

    // SharedPrefs file name
    private static final String LOGIN_INFO_SHARED_PREFS = "BestRingLoginInfo";

    // All Shared Preferences Keys
    private static final String CLIENT_CODE = "client_code";
    private static final String CLERK_ID = "clerk_id";
    private static final String CLIENT_NAME = "client_name";

    public static String getClientCode(final Context context) {
        // MODE_PRIVATE limits the file to this app's own user ID.
        SharedPreferences loginInfo = context.getSharedPreferences(LOGIN_INFO_SHARED_PREFS, Context.MODE_PRIVATE);
        return loginInfo.getString(CLIENT_CODE, null);
    }

    public static String getClerkID(final Context context) {
        SharedPreferences loginInfo = context.getSharedPreferences(LOGIN_INFO_SHARED_PREFS, Context.MODE_PRIVATE);
        return loginInfo.getString(CLERK_ID, null);
    }

    public static String getClientName(final Context context) {
        SharedPreferences loginInfo = context.getSharedPreferences(LOGIN_INFO_SHARED_PREFS, Context.MODE_PRIVATE);
        return loginInfo.getString(CLIENT_NAME, null);
    }

    public static void setClientCode(final Context context, final String value) {
        SharedPreferences loginInfo = context.getSharedPreferences(LOGIN_INFO_SHARED_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = loginInfo.edit();
        editor.putString(CLIENT_CODE, value);
        // commit writes to storage before returning, so a getter called right after sees the new
        // value; apply would instead write in the background.
        editor.commit();
    }

    public static void setClerkID(final Context context, final String value) {
        SharedPreferences loginInfo = context.getSharedPreferences(LOGIN_INFO_SHARED_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = loginInfo.edit();
        editor.putString(CLERK_ID, value);
        editor.commit();
    }

    public static void setClientName(final Context context, final String value) {
        SharedPreferences loginInfo = context.getSharedPreferences(LOGIN_INFO_SHARED_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = loginInfo.edit();
        editor.putString(CLIENT_NAME, value);
        editor.commit();
    }

    /**
     * Removes every key in this preferences file, not just the three above, so any other value
     * stored under the same file name is lost too.
     */
    public static void clear(final Context context) {
        SharedPreferences settings = context.getSharedPreferences(LOGIN_INFO_SHARED_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.clear();
        editor.commit();
    }

}
