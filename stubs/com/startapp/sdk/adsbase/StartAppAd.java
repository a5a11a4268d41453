/*
 * Stand-in for the StartApp ad SDK, which no public registry serves: it shows no ad and only
 * logs what the app tells it, under the tag "StartApp".
 */
package com.startapp.sdk.adsbase;

import android.content.Context;
import android.util.Log;

public class StartAppAd {

    static final String TAG = "StartApp";

    public static void disableSplash() {
        Log.i(TAG, "splash disabled");
    }

    public static void showAd(Context context) {
        Log.i(TAG, "ad requested");
    }

    public static void onBackPressed(Context context) {
        Log.i(TAG, "back pressed");
    }
}
