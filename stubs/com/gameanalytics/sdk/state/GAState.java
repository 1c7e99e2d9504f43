// Stand-in for the GameAnalytics SDK's GAState: always initialized with a running session.
package com.gameanalytics.sdk.state;

public class GAState {

    private GAState() {
    }

    public static boolean isInitialized() {
        return true;
    }

    public static boolean sessionIsStarted() {
        return true;
    }
}
