// Stand-in for the GameAnalytics SDK: design events are written to the log, nothing is sent.
package com.gameanalytics.sdk;

import android.util.Log;

public class GameAnalytics {

    private GameAnalytics() {
    }

    public static void addDesignEvent(String eventId) {
        Log.i("GameAnalytics", "design event " + eventId);
    }
}
