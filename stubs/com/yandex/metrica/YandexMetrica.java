package com.yandex.metrica;

import android.app.Application;
import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Yandex Metrica analytics service, which cannot be had here: it sends nothing
 * and writes each reported event to the log under the tag "YandexMetrica".
 */
public final class YandexMetrica {
    private static final String TAG = "YandexMetrica";

    private YandexMetrica() {
    }

    /**
     * Ignores the key, unlike the real call, which starts reporting.
     */
    public static void activate(Context context, String apiKey) {
    }

    public static void setCustomAppVersion(String version) {
    }

    public static void enableActivityAutoTracking(Application application) {
    }

    public static void reportEvent(String eventName) {
        Log.i(TAG, eventName);
    }
}
