// Stand-in helper shared by the GMA and LevelPlay stand-ins: main-looper loads, labels, a plain full-screen ad dialog.
package com.google.android.libraries.ads.mobile.sdk.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class StandInAdDialog {
    public static final String BLANK_UNIT = "No fill (blank ad unit id)";

    private StandInAdDialog() {}

    public static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /** Test-only: when true, every load fails as a network with no fill would. */
    public static volatile boolean testNoFill;

    /** Posts onLoaded on the main looper for a non-blank ad unit id, onFailed for a null/empty/whitespace one. */
    public static void load(String adUnitId, Runnable onLoaded, Runnable onFailed) {
        post(!testNoFill && adUnitId != null && !adUnitId.trim().isEmpty() ? onLoaded : onFailed);
    }

    /** A centered text view, e.g. "AdMob banner\n<unit>". */
    public static TextView label(Context context, String text) {
        TextView label = new TextView(context);
        label.setText(text);
        label.setGravity(Gravity.CENTER);
        return label;
    }

    /** Opens a full-screen dialog with the text and a Close button; onShown runs once it is open,
     * onClosed once it goes away (Close or back). */
    public static void show(Activity activity, String text, Runnable onShown, Runnable onClosed) {
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        Button close = new Button(activity);
        close.setText("Close");
        close.setOnClickListener(v -> dialog.dismiss());
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.addView(label(activity, text));
        root.addView(close);
        dialog.setContentView(root);
        dialog.setOnDismissListener(d -> onClosed.run());
        dialog.show();
        onShown.run();
    }
}
