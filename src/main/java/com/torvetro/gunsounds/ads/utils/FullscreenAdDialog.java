/*
 * Wraps an ad view in a full-screen dialog with hidden system bars, edge-to-edge drawing and a
 * mask strip over the status bar area. The constructor sets up the window, builds a FrameLayout
 * holding the ad view with the strip above it, and hides the bars. It then installs an insets
 * listener that sizes the strip and pads the ad view. show repeats the bar hiding once the window
 * is attached and asks for a new insets pass so the listener runs again. Back cancels the dialog,
 * while touches outside it do nothing.
 */
package com.torvetro.gunsounds.ads.utils;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

/**
 * FullscreenAdDialog: fullscreen + oculta barras + letterbox arriba (status bar)
 * + padding dinámico al hijo según los insets.
 */
public class FullscreenAdDialog extends Dialog {

    private final FrameLayout root;
    private final View topScrim;

    public FullscreenAdDialog(Activity activity, View adView) {
        // resolveFullscreenStyle is static because it must run before super returns; the theme
        // chosen here shapes the dialog's window.
        super(activity, resolveFullscreenStyle(activity));

        Window w = getWindow();
        if (w != null) {
            // requestFeature has to come before content is added, so it precedes the
            // setContentView call further down.
            w.requestFeature(Window.FEATURE_NO_TITLE);
            w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            w.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            // Quitar dim
            w.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            // Edge-to-edge: decorFitsSystemWindows en false
            WindowCompat.setDecorFitsSystemWindows(w, false);
            // Dibujar los fondos de las barras del sistema
            w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // Barras transparentes
            w.setStatusBarColor(Color.TRANSPARENT);
            w.setNavigationBarColor(Color.TRANSPARENT);
        }

        // Root a FrameLayout para overlay del “scrim” (letterbox arriba)
        root = new FrameLayout(getContext());
        root.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        // Hijo ocupa todo (su padding lo aplicamos dinámicamente)
        adView.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        root.addView(adView);

        // “Letterbox” arriba (no empuja contenido)
        topScrim = new View(getContext());
        // Uses the app's status_bar_mask drawable when one exists, otherwise solid black.
        topScrim.setBackgroundResource(getStatusBarMaskDrawableResId());
        topScrim.setAlpha(0.95f);
        // Starts hidden at the estimated status bar height; the insets listener later sets the
        // real height and shows the strip only when the top inset is positive.
        topScrim.setVisibility(View.GONE);
        FrameLayout.LayoutParams topLp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                getEstimatedStatusBarHeight()
        );
        root.addView(topScrim, topLp);

        setContentView(root);

        // Ocultar barras del sistema (sticky)
        if (w != null) {
            View decor = w.getDecorView();
            WindowInsetsControllerCompat ic = new WindowInsetsControllerCompat(w, decor);
            // Hidden bars come back briefly on an edge swipe; the legacy flags below request the
            // same hidden state through the older View API.
            ic.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            ic.hide(WindowInsetsCompat.Type.statusBars() | WindowInsetsCompat.Type.navigationBars());
            decor.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            );
        }

        // Gestionar insets y padding dinámico
        ViewCompat.setOnApplyWindowInsetsListener(w != null ? w.getDecorView() : root, (v, insets) -> {
            // Status and navigation insets are combined, so top is the status bar height and
            // bottom the navigation bar height; for hidden bars getInsets reports 0, which hides
            // the strip.
            Insets sb = insets.getInsets(WindowInsetsCompat.Type.statusBars() | WindowInsetsCompat.Type.navigationBars());
            int top = sb.top;
            int bottom = sb.bottom;

            // Letterbox arriba: se ajusta altura y visibilidad
            if (top > 0) {
                ViewGroup.LayoutParams lp = topScrim.getLayoutParams();
                // Example: a 72 px top inset makes the strip 72 px tall and gives the ad view 72
                // px of top padding, so the ad begins just below the strip.
                lp.height = top;
                topScrim.setLayoutParams(lp);
                topScrim.setVisibility(View.VISIBLE);
            } else {
                topScrim.setVisibility(View.GONE);
            }

            // Empujar adView hacia abajo
            adView.setPadding(0, top, 0, bottom);
            root.setPadding(0,0,0,0);

            // Returning CONSUMED stops the insets from being passed on to child views, so this
            // padding is the only inset handling the ad view gets.
            return WindowInsetsCompat.CONSUMED;
        });

        setCancelable(true);
        setCanceledOnTouchOutside(false);
    }

    private static int resolveFullscreenStyle(Activity a) {
        // getIdentifier returns 0 when the app has no such style, which selects the platform
        // full-screen theme.
        int id = a.getResources().getIdentifier("Theme_AdDialog_Fullscreen", "style", a.getPackageName());
        return id != 0 ? id : android.R.style.Theme_DeviceDefault_Light_NoActionBar_Fullscreen;
    }

    private int getEstimatedStatusBarHeight() {
        // Looks up the platform status_bar_height dimension by name; if it is absent, 24dp is
        // converted with the current density, e.g. 63 px at density 2.625.
        int resourceId = getContext().getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            return getContext().getResources().getDimensionPixelSize(resourceId);
        }
        // Fallback razonable ~ 24dp
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getContext().getResources().getDisplayMetrics());
    }

    private int getStatusBarMaskDrawableResId() {
        int id = getContext().getResources().getIdentifier("status_bar_mask", "drawable", getContext().getPackageName());
        return id != 0 ? id : android.R.color.black;
    }

    @Override
    public void show() {
        // super.show() runs first so the decor view exists and is attached before the flags are
        // applied to it.
        super.show();
        // Re-aplicar fullscreen cuando el window ya existe
        Window w = getWindow();
        if (w != null) {
            View decor = w.getDecorView();
            WindowInsetsControllerCompat ic = new WindowInsetsControllerCompat(w, decor);
            ic.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            ic.hide(WindowInsetsCompat.Type.statusBars() | WindowInsetsCompat.Type.navigationBars());
            decor.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            );
            // Triggers a new insets dispatch so the listener recomputes the strip and padding for
            // the window now on screen; without a window, the root view is asked instead.
            ViewCompat.requestApplyInsets(decor);
        } else {
            ViewCompat.requestApplyInsets(root);
        }
    }
}
