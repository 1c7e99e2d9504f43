/*
 * Launches the app under Robolectric, either through the launcher or from the reminder
 * notification, then runs the comma-separated script in the calls property one step at a time.
 * Each step is name or name:arg. The names wait, close, tap, home, allow, deny and back map to
 * Game helpers or a back key press. Any other name is invoked by reflection on the opened
 * activity. After the launch and after each step, print dumps the logs added since the last dump,
 * the started intents, the visible views and any showing dialog.
 */
package com.torvetro.gunsounds;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;
import java.util.List;

/**
 * The start command (see README): launches the app from the manifest's launcher the way Android does, under
 * Robolectric, then plays the game's part with the calls in -Dcalls. Asserts nothing; prints what happened.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    /**
     * Index into ShadowLog.getLogs() of the first entry not yet printed; it only grows, so each
     * print shows just what the last step logged.
     */
    private int logsSeen;

    @Test
    public void run() throws Exception {
        // Set before Game.launch or Game.fromReminder below, so the stored status and the failing
        // update are already in place when the app starts.
        if ("none".equals(System.getProperty("consent"))) { // consent stored earlier allows no ads; no update changes it
            UserMessagingPlatform.testUpdateError = new FormError(0, "consent=none");
            RuntimeEnvironment.getApplication().getSharedPreferences(UserMessagingPlatform.PREFS, 0).edit()
                    .putInt(UserMessagingPlatform.KEY_STATUS, ConsentInformation.ConsentStatus.REQUIRED).commit();
        }
        boolean reminder = "reminder".equals(System.getProperty("start"));
        Activity game = reminder ? Game.fromReminder() : Game.launch();
        print((reminder ? "reminder" : "launch") + " -> " + game.getClass().getSimpleName(), game);
        String calls = System.getProperty("calls", "");
        // An empty property gives no steps, since "".split(",") would yield one empty name to
        // invoke.
        for (String step : calls.isEmpty() ? new String[0] : calls.split(",")) {
            // Only the first colon splits, so "tap:a:b" gives name tap and arg "a:b"; a step
            // without a colon gets arg "".
            String name = step.contains(":") ? step.substring(0, step.indexOf(':')) : step;
            String arg = step.contains(":") ? step.substring(step.indexOf(':') + 1) : "";
            if (name.equals("wait")) {
                Game.idle(Long.parseLong(arg));
            } else if (name.equals("close")) {
                Game.tap(game, "Close");
            } else if (name.equals("tap")) {
                Game.tap(game, arg);
            } else if (name.equals("home")) {
                Game.leaveAndReturn(game, Long.parseLong(arg));
            } else if (name.equals("allow") || name.equals("deny")) {
                Game.answerPermission(game, name.equals("allow"));
            } else if (name.equals("back")) {
                game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            } else {
                call(game, name, arg);
            }
            // Runs main-looper tasks already due without moving the clock, so work posted by the
            // step shows up in the print.
            Game.idle(0);
            print(step, game);
        }
    }

    /**
     * Picks the first public method of that name in getMethods() order; a one-parameter method
     * gets the string arg and any other is invoked with no arguments.
     */
    private static void call(Activity game, String name, String arg) throws Exception {
        for (Method m : game.getClass().getMethods()) {
            if (!m.getName().equals(name)) continue;
            if (m.getParameterCount() == 1) m.invoke(game, arg);
            else m.invoke(game);
            return;
        }
        // A name with no public method stops the whole run.
        throw new NoSuchMethodException(name);
    }

    private void print(String step, Activity game) {
        System.out.println("== " + step);
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        for (; logsSeen < logs.size(); logsSeen++) {
            ShadowLog.LogItem item = logs.get(logsSeen);
            // Only game, analytics, review and ad-related tags are printed; all other logs are
            // counted as seen but skipped.
            if (item.tag.matches("Unity|FirebaseAnalytics|GameAnalytics|PlayReview|.*Ad.*|.*Banner.*|.*Interstitial.*|.*Rewarded.*"))
                System.out.println("  log " + item.tag + ": " + item.msg);
        }
        // Draining the started-intent queue means each intent is printed once, after the step that
        // started it.
        for (Intent i; (i = shadowOf(game).getNextStartedActivity()) != null; ) System.out.println("  started " + i);
        System.out.println("  screen " + game.getClass().getSimpleName() + (game.isFinishing() ? " (finishing)" : ""));
        views(game.getWindow().getDecorView(), "    ");
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) {
            System.out.println("  dialog");
            views(d.getWindow().getDecorView(), "    ");
        }
    }

    private static void views(View v, String indent) {
        // A hidden view hides its whole subtree from the dump.
        if (v.getVisibility() != View.VISIBLE) return;
        String id = Game.idName(v);
        // Only views with a resource id name or text are printed, and children keep the parent's
        // indent, so the dump is flat.
        if (id != null || v instanceof TextView)
            System.out.println(indent + v.getClass().getSimpleName() + (id == null ? "" : " #" + id)
                    + (v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : ""));
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views(((ViewGroup) v).getChildAt(i), indent);
        }
    }
}
