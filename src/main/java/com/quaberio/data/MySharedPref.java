/*
 * Keeps one flag, whether the user agreed to the privacy policy, in the private preferences file
 * "settings". The flag reads false until it is set.
 */
package com.quaberio.data;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, kept in SharedPreferences so they last across starts.
 */
public class MySharedPref {

    private static final String PREF_NAME = "settings";
    private static final String KEY_AGREE_PRIVACY_POLICY = "has_agree_privacy_policy";

    private final SharedPreferences mPref;

    public MySharedPref(Context context) {
        mPref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public boolean isHasAgreePrivacyPolicy() {
        return mPref.getBoolean(KEY_AGREE_PRIVACY_POLICY, false);
    }

    public void setHasAgreePrivacyPolicy(boolean hasAgree) {
        // apply changes the value in memory at once and on disk later, so a read right after this
        // already sees the new value.
        mPref.edit().putBoolean(KEY_AGREE_PRIVACY_POLICY, hasAgree).apply();
    }
}
