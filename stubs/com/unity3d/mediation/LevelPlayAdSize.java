// Stand-in for Unity LevelPlay LevelPlayAdSize: a width and height in dp.
package com.unity3d.mediation;

import android.content.Context;
import android.util.DisplayMetrics;

public class LevelPlayAdSize {
    private final int width;
    private final int height;

    private LevelPlayAdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** The screen width and a 50 dp height. */
    public static LevelPlayAdSize createAdaptiveAdSize(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return new LevelPlayAdSize((int) (dm.widthPixels / dm.density), 50);
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
