/*
 * Saves the logged-in user's name, access token, nickname and level under fixed keys in the
 * private "puppy_user" SharedPreferences.
 */
package com.jalnovel.puppy.android.util;

import android.content.Context;
import android.content.SharedPreferences;

public class LoginDataUtil
{
    private LoginDataUtil()
    {

    }


    public static void storeLoginInfo_sharedPref(Context context, String u_name, String u_password,
            String accessToken, String u_nickname, int u_level)
    {
        SharedPreferences prefs = context.getSharedPreferences("puppy_user", Context.MODE_PRIVATE);
        SharedPreferences.Editor e = prefs.edit();

        e.putString("shared_pref_user_name", u_name);
        e.putString("shared_pref_access_token", accessToken);
        e.putString("shared_pref_user_nickname", u_nickname);
        e.putInt("shared_pref_user_level", u_level);

        // commit writes before returning, so the values can be read right after this call; its
        // boolean result is ignored.
        e.commit();
    }
}
