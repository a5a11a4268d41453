/*
 * Stand-in for the StartApp ad SDK, which no public registry serves: it shows no ad and only
 * logs what the app tells it, under the tag "StartApp".
 */
package com.startapp.sdk.adsbase;

import android.content.Context;
import android.util.Log;

public class StartAppSDK {

    public static void init(Context context, String devId, String appId, boolean returnAds) {
        Log.i(StartAppAd.TAG, "init " + appId + " returnAds=" + returnAds);
    }

    public static void setUserConsent(Context context, String type, long timestamp, boolean enabled) {
        Log.i(StartAppAd.TAG, "consent " + type + "=" + enabled + " at " + timestamp);
    }
}
