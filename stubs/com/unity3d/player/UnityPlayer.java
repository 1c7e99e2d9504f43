// Stand-in for the Unity engine's player view: a plain "game" placeholder that takes the activity's calls and
// writes each message sent to the game as one log line (tag "Unity"). No engine, no scene.
package com.unity3d.player;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.InputEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

public class UnityPlayer extends FrameLayout {

    private static final String TAG = "Unity";
    private final Bundle settings = new Bundle();
    private final TextView state;

    public UnityPlayer(Context context) {
        super(context);
        setBackgroundColor(Color.rgb(38, 50, 56));
        state = new TextView(context);
        state.setTextColor(Color.WHITE);
        state.setGravity(Gravity.CENTER);
        state.setText("Game (Unity stand-in)");
        addView(state, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setFocusable(true);
    }

    public static void UnitySendMessage(String gameObject, String method, String arg) {
        Log.i(TAG, gameObject + "." + method + "(" + arg + ")");
    }

    public Bundle getSettings() {
        return settings;
    }

    public View getView() {
        return this;
    }

    public void pause() {
        state.setText("Game (Unity stand-in) - paused");
    }

    public void resume() {
        state.setText("Game (Unity stand-in)");
    }

    public void quit() {
        Log.i(TAG, "quit");
    }

    public void configurationChanged(Configuration config) {
    }

    public void windowFocusChanged(boolean hasFocus) {
    }

    public boolean injectEvent(InputEvent event) {
        return true;
    }
}
