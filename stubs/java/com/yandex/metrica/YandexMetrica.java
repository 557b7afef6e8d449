// Stand-in for Yandex AppMetrica (analytics SDK, not served): events are only logged.
package com.yandex.metrica;

import android.util.Log;

public final class YandexMetrica {
    private YandexMetrica() {
    }

    public static void reportEvent(String eventName) {
        Log.i("AppMetrica", "event: " + eventName);
    }
}
