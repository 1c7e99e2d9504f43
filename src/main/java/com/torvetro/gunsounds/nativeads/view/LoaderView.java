/*
 * Overlay view that inflates a portrait or a landscape layout, chosen from the orientation at
 * construction, and shows a continue button. Tapping the button notifies the registered
 * OnContinueClickListener, if any, right away. It also posts a hide of the whole view 50 ms later.
 * ShowLoader makes the view visible again, and onPause makes the button visible.
 */
package com.torvetro.gunsounds.nativeads.view;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.torvetro.gunsounds.R;

public class LoaderView extends RelativeLayout {

    private View continueButton;
    DisplayMetrics dm;

    public void setOnContinueClickListener(OnContinueClickListener onContinueClickListener) {
        this.onContinueClickListener = onContinueClickListener;
    }

    private OnContinueClickListener onContinueClickListener = null;

    private boolean continueButtonshown = false;
    Context context;
    /**
     * A Handler built with no looper binds to the looper of the constructing thread, so the view
     * must be created on a thread that has one.
     */
    private Handler loaderHandler = new Handler();

    int waitTime = 7000;

    public LoaderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        init();
    }

    public LoaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public LoaderView(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public void setWaitTime(int waitTimeMilisec) {
        waitTime = waitTimeMilisec;
    }

    private void init() {
        // Orientation is read only here, so a view that outlives a rotation keeps the layout it
        // was built with.
        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            inflate(context, R.layout.loader_view, this);
            Log.e("OrientNative", "ORIENTATION_PORTRAIT");
        } else {
            inflate(context, R.layout.loader_view_land, this);
            Log.e("OrientNative", "ORIENTATION_LANDSCAPE");
        }


        // The inflated layout must contain continueTEXT; otherwise findViewById returns null and
        // the next call throws.
        continueButton = findViewById(R.id.continueTEXT);
        continueButton.setVisibility(VISIBLE);
        continueButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // The hide is posted 50 ms later while the listener below runs at once, so the
                // listener is notified while the view is still visible.
                loaderHandler.postDelayed(new Runnable() {
                    public void run() {
                        CloseLoader();
                    }
                }, 50);
                if (onContinueClickListener != null)
                    onContinueClickListener.ContinueButtonClicked();
            }
        });

        // Swallow clicks on the root so they don't pass through
        getRootView().setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
            }
        });

        dm = context.getResources().getDisplayMetrics();
    }


    /**
     * Changes only visibility. Children and listeners stay in place, so ShowLoader can reuse the
     * same view.
     */
    private void CloseLoader() {
        setVisibility(GONE);
    }


    public void ShowLoader() {
        setVisibility(VISIBLE);
    }

    /**
     * Restores only the button; the loader's own visibility is left unchanged.
     */
    public void onPause() {
        continueButton.setVisibility(VISIBLE);
    }


    /**
     * Called from the continue button's click handler, before the delayed hide runs.
     */
    public interface OnContinueClickListener {
        void ContinueButtonClicked();
    }


}
