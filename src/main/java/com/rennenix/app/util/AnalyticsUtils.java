package com.rennenix.app.util;

import android.app.Activity;
import android.util.Log;

/**
 * Screen names for analytics; each screen shown goes to the log, one line per screen. The Yandex
 * AppMetrica SDK (com.yandex.android:mobmetricalib, on Maven Central) accepts only a UUID as its
 * key and throws "Invalid ApiKey" for the placeholder Utils.YANDEX_METRICA_API_KEY, and the
 * project makes no key.
 */
public class AnalyticsUtils {

    private static final String TAG = "Analytics";

    public enum ScreenName {
        START_SCREEN, ORIGINAL_TRACK_RECORDING, TUTORIAL_1, TUTORIAL_2, TUTORIAL_3, TUTORIAL_4,
        ALERT_SCREEN, LYRICS_PICKER, REVERSED_ORIGINAL_TRACK, RESULT, APOJ_UPLOAD,
        BUILTIN_APOJES_LIST, SETTINGS
    }

    public static void setAnalyticsScreenName(Activity activity, ScreenName screenName) {
        Log.i(TAG, "Screen " + screenName + " (" + activity.getClass().getSimpleName() + ")");
    }
}
