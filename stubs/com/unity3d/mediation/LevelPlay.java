// Stand-in for Unity LevelPlay: init succeeds for a non-empty app key and fails for an empty one; no network.
package com.unity3d.mediation;

import android.content.Context;

public class LevelPlay {
    public static void init(Context context, LevelPlayInitRequest request, LevelPlayInitListener listener) {
        String appKey = request.appKey;
        if (appKey != null && !appKey.isEmpty()) listener.onInitSuccess(new LevelPlayConfiguration());
        else listener.onInitFailed(new LevelPlayInitError(1, "App key is empty"));
    }
}
