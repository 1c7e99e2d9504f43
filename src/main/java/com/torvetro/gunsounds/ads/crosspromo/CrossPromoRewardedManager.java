/*
 * Shows cross-promotion rewarded videos one at a time in a full-screen dialog. It rotates through
 * items parsed from an XML config and saves the rotation cursor in SharedPreferences, restarting
 * at the first item when the config's checksum changes. A caller sets the config, layout,
 * callbacks and origin through the chained setters, then calls load or isReady, then showNext.
 * Until the video completes, any close request opens a confirm overlay that pauses the video and
 * the countdown. Completion sets earned, shows the end card and lets the dialog close. Every close
 * runs cleanup, reports the earned flag once through IAds and OnClosed, and clears the per-dialog
 * fields, all on the main-thread Handler.
 */
package com.torvetro.gunsounds.ads.crosspromo;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.XmlRes;

import com.gameanalytics.sdk.GameAnalytics;
import com.torvetro.gunsounds.ads.crosspromo.model.CrossPromoRewardedItem;
import com.torvetro.gunsounds.ads.interfaces.IAds;
import com.torvetro.gunsounds.ads.utils.CropVideoView;
import com.torvetro.gunsounds.ads.utils.FullscreenAdDialog;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Cross Promo Rewarded Ad Full Screen dialog (WeakReference, dismiss posted to the UI thread)
 *
 * Key behaviors:
 * - Back / X / dialog dismiss before the reward => confirm overlay
 * - Reward granted (earned) => no confirm; allow close
 *
 * Analytics at ERROR level:
 * - crossRewardedExitAttemptNoReward (includes OnResume variant)
 * - crossRewardedExitNoRewardCancel (includes OnResume variant)
 * - crossRewardedExitNoRewardConfirm (includes OnResume variant)
 */
public final class CrossPromoRewardedManager {

    private static final String TAG = "CrossPromoRewarded";
    /**
     * Drives only the on-screen label, which shows the granted text at zero; earned is set solely
     * by the video completion listener.
     */
    private static final int COUNTDOWN_SECONDS = 30;

    /**
     * The saved checksum is stored next to the cursor so that load can tell whether the cursor
     * still belongs to the current item list.
     */
    private static final String PREFS_NAME = "cross_promo_prefs";
    private static final String KEY_REW_CURSOR = "rewarded_cursor";
    private static final String KEY_REW_CHECKSUM = "rewarded_cfg_checksum";

    private static final String TXT_REWARD_GRANTED = "Reward granted";
    private static final String CONF_TITLE = "Cancel reward?";
    private static final String CONF_MSG =
            "The video isn\u2019t finished yet. If you close now, you won\u2019t get the reward.";

    /**
     * Chooses the analytics event names: ON_RESUME appends "OnResume" to each event sent while
     * that dialog is open.
     */
    public enum Origin {DEFAULT, ON_RESUME}

    /**
     * Called at most once for each dialog shown, guarded by closeNotified, with the earned flag
     * captured at close time.
     */
    public interface OnClosed {
        void onClosed(boolean rewardEarned);
    }

    /**
     * Held weakly; every entry point reads it again and returns early once the activity is gone.
     */
    private final WeakReference<Activity> actRef;
    /**
     * All countdown ticks and off-thread dismissals are posted here, so that state is only touched
     * on the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    private Runnable onShown;
    private OnClosed onClosed;
    private IAds iAds;

    private int xmlResId = 0;
    private int rewardedLayoutRes = 0;

    /**
     * Filled by load; rewardedCursor is always clamped into 0..size-1 before it is used as an
     * index.
     */
    private final List<CrossPromoRewardedItem> rewardedItems = new ArrayList<>();
    private int rewardedCursor = 0;
    private int cfgChecksum = 0;

    /**
     * Consumed by the next showNext, which copies it into currentOrigin and resets it to DEFAULT,
     * so an origin applies to one show only.
     */
    private Origin pendingOrigin = Origin.DEFAULT;

    // dialog state
    private Dialog currentDialog;
    /**
     * These view fields point at the views of the dialog on screen, so helpers outside the
     * showNext lambdas can reach them; the dismiss listener sets them to null.
     */
    private CrossPromoRewardedItem currentPick;
    private CropVideoView videoView;
    private TextView timerView;
    private ImageView endCardView;

    // confirm overlay refs
    private View confirmOverlay;
    private TextView confirmTitle;
    private TextView confirmMsg;
    private View confirmKeep;
    private View confirmClose;

    // CTA refs (footer + click + button)
    private View footerStripView;
    private View clickImageView;
    private View buttonTextView;

    // close X ref
    private View closeXView;

    // mute ref
    private View muteBtnView;

    /**
     * The player handed over by the prepared callback; the mute toggle changes its volume, and
     * cleanup resets and releases it.
     */
    private MediaPlayer preparedPlayer;

    // state flags
    private boolean earned = false;
    /**
     * Playback starts only when both prepared and dialogShown are true, so whichever of the
     * prepared and show callbacks arrives second starts the video.
     */
    private boolean prepared = false;
    private boolean dialogShown = false;

    private boolean muted = false;
    /**
     * Lets the overridden dismiss and cancel go through; while it and earned are both false, they
     * open the confirm overlay instead.
     */
    private boolean forceAllowDismiss = false;
    private boolean confirmVisible = false;
    /**
     * Reset by showNext, so each new dialog reports its close again.
     */
    private boolean closeNotified = false;

    private int countdownRemain = COUNTDOWN_SECONDS;
    private boolean countdownRunning = false;
    /**
     * Created lazily: pauseCountdown keeps it for reuse, while stopCountdown drops it and a new
     * one is built on the next start.
     */
    private Runnable countdownTick;

    /**
     * Worked out once when the dialog is shown, and decides whether a CTA click opens the app or
     * the store.
     */
    private boolean currentInstalled = false;
    private Origin currentOrigin = Origin.DEFAULT;

    public CrossPromoRewardedManager(@NonNull Activity activity) {
        this.actRef = new WeakReference<>(activity);
    }

    @NonNull
    public CrossPromoRewardedManager withConfig(@XmlRes int xmlConfigResId) {
        this.xmlResId = xmlConfigResId;
        return this;
    }

    @NonNull
    public CrossPromoRewardedManager withLayout(@LayoutRes int layoutRes) {
        this.rewardedLayoutRes = layoutRes;
        return this;
    }

    @NonNull
    public CrossPromoRewardedManager setCallbacks(@Nullable Runnable onShown, @Nullable OnClosed onClosed) {
        this.onShown = onShown;
        this.onClosed = onClosed;
        return this;
    }

    @NonNull
    public CrossPromoRewardedManager setOriginForNext(@Nullable Origin origin) {
        // Null maps to DEFAULT, so the next show never gets a null origin.
        this.pendingOrigin = origin == null ? Origin.DEFAULT : origin;
        return this;
    }

    @NonNull
    public CrossPromoRewardedManager setIAds(@Nullable IAds iAds) {
        this.iAds = iAds;
        return this;
    }

    @NonNull
    public CrossPromoRewardedManager load() {
        Activity act = actRef.get();
        if (act == null) return this;

        // The list is cleared before parsing; a parse failure is only logged, and the list keeps
        // whatever the parser added before it failed.
        rewardedItems.clear();

        // interstitial and banner lists are parsed but not used here
        List dummyInter = new ArrayList<>();
        List dummyBanner = new ArrayList<>();
        try {
            CrossPromoConfigLoader.parseXml3(act.getApplicationContext(), xmlResId, dummyInter, dummyBanner, rewardedItems);
        } catch (Throwable t) {
            Log.w(TAG, "parseXml3 failed: " + t);
        }

        cfgChecksum = computeChecksum(rewardedItems);

        Context app = act.getApplicationContext();
        SharedPreferences sp = app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // A missing saved checksum reads as Integer.MIN_VALUE, so on a first run the branch below
        // normally resets the cursor.
        int savedChecksum = sp.getInt(KEY_REW_CHECKSUM, Integer.MIN_VALUE);
        int savedCursor = sp.getInt(KEY_REW_CURSOR, 0);
        // For example, reordering or editing items changes the checksum, so the cursor restarts at
        // 0 and is saved at once together with the new checksum.
        if (savedChecksum != cfgChecksum) {
            rewardedCursor = 0;
            persistCursor(app);
        } else {
            // A stale cursor is reset: a saved value of 5 with 3 items becomes 0.
            rewardedCursor = clampCursor(savedCursor, rewardedItems.size());
        }
        return this;
    }

    /**
     * Reports whether showNext could show something. It may call load as a side effect when the
     * list is empty.
     */
    public boolean isReady() {
        Activity act = actRef.get();
        if (act == null) return false;
        if (rewardedLayoutRes == 0) return false;
        if (!isCrossModeEnabled()) return false;
        if (rewardedItems.isEmpty()) load();
        return !rewardedItems.isEmpty();
    }

    /**
     * Returns true only once dialog.show() has been called without throwing; every earlier failure
     * returns false and leaves no dialog.
     */
    public boolean showNext() {
        Activity act = actRef.get();
        if (act == null || act.isFinishing() || act.isDestroyed()) return false;
        if (rewardedLayoutRes == 0) return false;
        if (!isCrossModeEnabled()) return false;

        // Closes and reports any dialog that is still open before the shared fields are
        // overwritten for the new one.
        forceDismissNow();

        if (rewardedItems.isEmpty()) load();
        if (rewardedItems.isEmpty()) return false;

        currentOrigin = pendingOrigin;
        pendingOrigin = Origin.DEFAULT;

        // The cursor is advanced and saved here, before inflation, so a later failure in this
        // method still moves the rotation on.
        int pickIndex = pickNextIndexAndAdvance();
        if (pickIndex < 0) return false;

        final CrossPromoRewardedItem pick = rewardedItems.get(pickIndex);
        if (pick == null) return false;
        currentPick = pick;
        currentInstalled = CrossPromoConfigLoader.isInstalled(act, pick.packageName);

        final View content;
        try {
            // Inflated with no parent, because the dialog owns the view tree.
            content = LayoutInflater.from(act).inflate(rewardedLayoutRes, null, false);
        } catch (Throwable t) {
            Log.w(TAG, "Inflate layout failed: " + t);
            return false;
        }

        // IDs
        final TextView timer = content.findViewById(CrossPromoConfigLoader.idByName(act, "cross_timer"));
        final ImageView closeX = content.findViewById(CrossPromoConfigLoader.idByName(act, "close_x"));
        final ImageView muteBtn = content.findViewById(CrossPromoConfigLoader.idByName(act, "btn_mute"));
        final CropVideoView cropVideo = content.findViewById(CrossPromoConfigLoader.idByName(act, "cross_video_view"));
        final ImageView endCard = content.findViewById(CrossPromoConfigLoader.idByName(act, "cross_end_card"));

        // Confirm overlay ids
        final View confirmOverlay = content.findViewById(CrossPromoConfigLoader.idByName(act, "confirm_overlay"));
        final TextView confirmTitle = content.findViewById(CrossPromoConfigLoader.idByName(act, "confirm_title"));
        final TextView confirmMsg = content.findViewById(CrossPromoConfigLoader.idByName(act, "confirm_msg"));
        final View confirmKeep = content.findViewById(CrossPromoConfigLoader.idByName(act, "confirm_keep"));
        final View confirmClose = content.findViewById(CrossPromoConfigLoader.idByName(act, "confirm_close"));

        final View footer = content.findViewById(CrossPromoConfigLoader.idByName(act, "cross_footer_strip"));
        final View clickImg = content.findViewById(CrossPromoConfigLoader.idByName(act, "cross_click_image"));
        final View ctaBtn = content.findViewById(CrossPromoConfigLoader.idByName(act, "cross_button"));

        // Every view is looked up by resource name, so any of them may be null and each later use
        // checks for that; only the video view is required.
        if (cropVideo == null) return false;

        // reset state
        earned = false;
        // Resets the per-dialog flags; clearing closeNotified arms the close callback again for
        // this dialog.
        prepared = false;
        dialogShown = false;
        closeNotified = false;
        muted = false;
        preparedPlayer = null;
        forceAllowDismiss = false;

        videoView = cropVideo;
        timerView = timer;
        endCardView = endCard;

        this.confirmOverlay = confirmOverlay;
        this.confirmTitle = confirmTitle;
        this.confirmMsg = confirmMsg;
        this.confirmKeep = confirmKeep;
        this.confirmClose = confirmClose;
        confirmVisible = false;

        footerStripView = footer;
        clickImageView = clickImg;
        buttonTextView = ctaBtn;

        closeXView = closeX;
        muteBtnView = muteBtn;

        // Any tick left from the earlier dialog is dropped, and the label starts at "Ad 30".
        stopCountdown();
        countdownRemain = COUNTDOWN_SECONDS;
        setTimerText(timer, COUNTDOWN_SECONDS, false);

        // The end card, confirm overlay and CTA stay hidden until the video completes or a close
        // is attempted.
        if (endCard != null) endCard.setVisibility(View.GONE);
        if (confirmOverlay != null) confirmOverlay.setVisibility(View.GONE);
        setCtaVisible(false);

        if (confirmTitle != null) confirmTitle.setText(CONF_TITLE);
        if (confirmMsg != null) confirmMsg.setText(CONF_MSG);

        // Mute
        syncMuteIcon(act, muteBtn);
        // Toggling before the video is prepared only flips the flag; the prepared callback then
        // applies it to the new player.
        if (muteBtn != null) {
            muteBtn.setOnClickListener(v -> {
                muted = !muted;
                applyMuteState(preparedPlayer, muted);
                syncMuteIcon(act, muteBtn);
                sendAnalytics(withOrigin(muted ? "crossRewardedMuteOn" : "crossRewardedMuteOff", currentOrigin));
            });
        }

        if (endCard != null) {
            try {
                // An invalid end-card resource is ignored, and the view keeps its image from the
                // layout.
                endCard.setImageResource(pick.endCardRes);
            } catch (Throwable ignore) {
            }
        }

        // A single listener serves the end card, click image, CTA button and footer, and each
        // click sends a download-click event.
        View.OnClickListener goClick = v -> {
            openAppOrStore(act, pick, currentInstalled);
            sendAnalytics(withOrigin("crossRewardedDownloadClick", currentOrigin));
        };
        if (endCard != null) endCard.setOnClickListener(goClick);
        if (clickImg != null) clickImg.setOnClickListener(goClick);
        if (ctaBtn != null) ctaBtn.setOnClickListener(goClick);
        if (footer != null) footer.setOnClickListener(goClick);

        // Confirm overlay buttons
        if (confirmKeep != null) {
            // Keep hides the overlay and resumes the countdown and video, as long as the reward
            // isn't earned and the dialog is still showing.
            confirmKeep.setOnClickListener(v -> {
                hideConfirmAndResume();
                sendAnalytics(withOrigin("crossRewardedExitNoRewardCancel", currentOrigin));
            });
        }
        if (confirmClose != null) {
            // The flag is set before forceDismissNow so the dismiss override passes, and the close
            // is reported with earned still false.
            confirmClose.setOnClickListener(v -> {
                forceAllowDismiss = true;
                sendAnalytics(withOrigin("crossRewardedExitNoRewardConfirm", currentOrigin));
                forceDismissNow();
            });
        }

        // Video source
        try {
            // Plays a raw resource of the host package, addressed by its numeric id in an
            // android.resource URI.
            Uri uri = Uri.parse("android.resource://" + act.getPackageName() + "/" + pick.videoRes);
            cropVideo.setVideoURI(uri);
        } catch (Throwable t) {
            return false;
        }

        // Playback begins here only if the dialog is already showing and no confirm overlay is up;
        // otherwise the show listener or the Keep button starts it.
        cropVideo.setOnPreparedListener(mp -> {
            prepared = true;
            preparedPlayer = mp;

            try {
                mp.setLooping(false);
            } catch (Throwable ignore) {
            }
            applyMuteState(mp, muted);
            try {
                cropVideo.setVideoSize(mp.getVideoWidth(), mp.getVideoHeight());
            } catch (Throwable ignore) {
            }

            if (timer != null) {
                // Shows the current countdown value, or the granted label when it has already
                // reached zero.
                setTimerText(timer, countdownRemain, countdownRemain <= 0);
            }

            if (dialogShown && !confirmVisible) {
                startOrResumeCountdown();
                try {
                    cropVideo.start();
                    sendAnalytics(withOrigin("crossRewardedVideoStart", currentOrigin));
                } catch (Throwable ignore) {
                }
            }
        });

        // Completion is the only path that sets earned. From here on, close requests go straight
        // through, the overlay hides, and the end card with its CTA replaces the video.
        cropVideo.setOnCompletionListener(mp -> {
            earned = true;
            forceAllowDismiss = true;
            hideConfirmOnly();

            stopCountdown();
            setTimerText(timer, 0, true);
            showEndCardUi();

            sendAnalytics(withOrigin("crossRewardedVideoComplete", currentOrigin));
        });

        // Any playback error closes the dialog with earned unchanged. Returning true marks the
        // error as handled, so the completion listener is not called for it.
        cropVideo.setOnErrorListener((mp, what, extra) -> {
            forceAllowDismiss = true;
            forceDismissNow();
            return true;
        });

        // Overriding both dismiss and cancel routes every closing path, including ones started
        // outside this class, through the earned gate.
        FullscreenAdDialog dlg = new FullscreenAdDialog(act, content) {
            @Override
            public void dismiss() {
                // Gate: if NOT earned => always route through intercept (confirm)
                if (forceAllowDismiss || earned) {
                    super.dismiss();
                } else {
                    // confirm appears
                    interceptCloseRequest(act);
                }
            }

            @Override
            public void cancel() {
                if (forceAllowDismiss || earned) {
                    super.cancel();
                } else {
                    interceptCloseRequest(act);
                }
            }
        };

        this.currentDialog = dlg;
        // Neither back nor an outside touch cancels the dialog by default; back is handled by the
        // key listener below.
        dlg.setCancelable(false);
        dlg.setCanceledOnTouchOutside(false);

        dlg.setOnKeyListener((di, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                // Only ACTION_UP is acted on, so one back press makes one close request.
                if (event == null || event.getAction() != KeyEvent.ACTION_UP) return false;
                interceptCloseRequest(act);
                return true;
            }
            return false;
        });

        // X close: if NOT earned => confirm
        if (closeX != null) {
            // The X is enabled from the start; before the reward, its click only opens the confirm
            // overlay.
            closeX.setClickable(true);
            closeX.setEnabled(true);
            closeX.setAlpha(1f);

            closeX.setOnClickListener(v -> interceptCloseRequest(act));
        }

        dlg.setOnShowListener(di -> {
            // forceAllowDismiss is cleared again here, so only completion, Close in the overlay or
            // an error can lift the gate while the dialog is open.
            dialogShown = true;
            forceAllowDismiss = false;

            try {
                if (iAds != null) iAds.onCrossPromoOpen();
            } catch (Throwable ignore) {
            }
            if (onShown != null) {
                try {
                    onShown.run();
                } catch (Throwable ignore) {
                }
            }

            sendAnalytics(withOrigin("crossRewardedShown", currentOrigin));

            try {
                // Starts playback only if the video is already prepared; otherwise the prepared
                // callback starts it.
                if (prepared && !confirmVisible) {
                    startOrResumeCountdown();
                    cropVideo.start();
                    sendAnalytics(withOrigin("crossRewardedVideoStart", currentOrigin));
                }
            } catch (Throwable ignore) {
            }
        });

        dlg.setOnDismissListener(di -> {
            // The dismissal is delivered later. Once a newer dialog has replaced this one,
            // forceDismissNow has already cleaned up and reported this close, and the fields below
            // belong to the new dialog.
            if (currentDialog != dlg) return;
            cleanupBeforeDismiss();

            // earned is read before the flags are reset, so the callback gets the value the dialog
            // closed with.
            final boolean rewarded = earned;
            earned = false;
            prepared = false;
            preparedPlayer = null;
            dialogShown = false;
            muted = false;
            forceAllowDismiss = false;

            videoView = null;
            timerView = null;
            endCardView = null;

            this.confirmOverlay = null;
            this.confirmTitle = null;
            this.confirmMsg = null;
            this.confirmKeep = null;
            this.confirmClose = null;
            confirmVisible = false;

            footerStripView = null;
            clickImageView = null;
            buttonTextView = null;
            currentPick = null;
            currentInstalled = false;
            currentOrigin = Origin.DEFAULT;

            // Does nothing if forceDismissNow already reported this dialog's close.
            notifyClosedOnce(rewarded);
            currentDialog = null;
        });

        try {
            dlg.show();
            return true;
        } catch (Throwable t) {
            // A failed show leaves no current dialog, so a later forceDismissNow has nothing to
            // dismiss.
            currentDialog = null;
            return false;
        }
    }

    // --------------------------------------------------------------------------------------------

    private void showEndCardUi() {
        // Switches to the end-card state: the video and mute button are hidden and the CTA is
        // shown. The bringToFront calls run in order, so the X is raised last and sits above the
        // timer, button, click image, footer and end card.
        try {
            if (videoView != null) videoView.setVisibility(View.GONE);
        } catch (Throwable ignore) {
        }
        try {
            if (endCardView != null) endCardView.setVisibility(View.VISIBLE);
        } catch (Throwable ignore) {
        }

        setCtaVisible(true);

        try {
            if (muteBtnView != null) {
                muteBtnView.setVisibility(View.GONE);
                muteBtnView.setClickable(false);
                muteBtnView.setEnabled(false);
            }
        } catch (Throwable ignore) {
        }

        try {
            if (endCardView != null) endCardView.bringToFront();
        } catch (Throwable ignore) {
        }
        try {
            if (footerStripView != null) footerStripView.bringToFront();
        } catch (Throwable ignore) {
        }
        try {
            if (clickImageView != null) clickImageView.bringToFront();
        } catch (Throwable ignore) {
        }
        try {
            if (buttonTextView != null) buttonTextView.bringToFront();
        } catch (Throwable ignore) {
        }
        try {
            if (timerView != null) timerView.bringToFront();
        } catch (Throwable ignore) {
        }

        try {
            if (closeXView != null) {
                closeXView.bringToFront();
                // X gorunur kalsin (istersen invisible de edebiliriz)
                closeXView.setVisibility(View.VISIBLE);
                closeXView.setClickable(true);
                closeXView.setEnabled(true);
            }
        } catch (Throwable ignore) {
        }

        try {
            if (closeXView != null) closeXView.requestLayout();
        } catch (Throwable ignore) {
        }
    }

    /**
     * Installed => open app, else open store
     */
    private void openAppOrStore(@NonNull Activity act,
                                @NonNull CrossPromoRewardedItem it,
                                boolean installed) {
        // Launches the app only when it was installed at show time and has a launch intent; every
        // other case, including a failed launch, falls back to openPlay.
        try {
            if (installed) {
                if (tryLaunchApp(act, it.packageName)) return;
            }
            CrossPromoConfigLoader.openPlay(act, it.playUrl, it.packageName);
        } catch (Throwable ignore) {
        }
    }

    private static boolean tryLaunchApp(@NonNull Activity act, @Nullable String packageName) {
        // A null or blank package name returns false, which sends the caller to the store instead.
        if (packageName == null || packageName.trim().isEmpty()) return false;
        try {
            Intent i = act.getPackageManager().getLaunchIntentForPackage(packageName);
            if (i == null) return false;
            act.startActivity(i);
            return true;
        } catch (Throwable ignore) {
            return false;
        }
    }

    private void notifyClosedOnce(boolean rewarded) {
        // Sets the flag before calling out, so the dismiss listener and forceDismissNow together
        // report each dialog only once.
        if (closeNotified) return;
        closeNotified = true;

        try {
            if (iAds != null) iAds.onCrossPromoClose();
        } catch (Throwable ignore) {
        }

        if (onClosed != null) {
            try {
                onClosed.onClosed(rewarded);
            } catch (Throwable ignore) {
            }
        }
    }

    /**
     * Intercept close every time unless earned
     */
    private void interceptCloseRequest(@NonNull Activity act) {
        // Ignored while the activity is finishing or destroyed.
        if (act.isFinishing() || act.isDestroyed()) return;

        // earned => allow dismiss
        if (forceAllowDismiss || earned) {
            // Once earned or allowed, a close request dismisses right away without asking.
            forceDismissNow();
            return;
        }

        // NOT earned => always show confirm popup
        showConfirmOverlay();
        sendAnalytics(withOrigin("crossRewardedExitAttemptNoReward", currentOrigin));
    }

    private void showConfirmOverlay() {
        // Without an overlay view this returns at once and the dialog stays open; calling it while
        // already visible has no effect.
        if (confirmOverlay == null) return;
        if (confirmVisible) return;

        confirmVisible = true;
        try {
            confirmOverlay.setVisibility(View.VISIBLE);
        } catch (Throwable ignore) {
        }

        try {
            confirmOverlay.setClickable(true);
            confirmOverlay.setFocusable(true);
            confirmOverlay.setFocusableInTouchMode(true);
            // Taking focus and clicks lets the overlay catch touches, so views underneath can't be
            // pressed while it is shown.
            confirmOverlay.requestFocus();
        } catch (Throwable ignore) {
        }

        // Pausing keeps countdownRemain and the tick, so resuming continues from the same second.
        pauseCountdown();
        try {
            if (videoView != null && videoView.isPlaying()) videoView.pause();
        } catch (Throwable ignore) {
        }
    }

    /**
     * Only hides the overlay. The completion listener uses this because the video must not restart
     * after it has finished.
     */
    private void hideConfirmOnly() {
        confirmVisible = false;
        try {
            if (confirmOverlay != null) {
                confirmOverlay.setVisibility(View.GONE);
                confirmOverlay.setClickable(false);
                confirmOverlay.setFocusable(false);
                confirmOverlay.setFocusableInTouchMode(false);
            }
        } catch (Throwable ignore) {
        }
    }

    private void hideConfirmAndResume() {
        hideConfirmOnly();

        if (earned) return;

        // Resumes only while the dialog is still showing, so a late Keep click after a close has
        // no effect.
        if (currentDialog != null && currentDialog.isShowing()) {
            startOrResumeCountdown();
            try {
                if (videoView != null) videoView.start();
            } catch (Throwable ignore) {
            }
        }
    }

    /**
     * Marks the dialog as allowed to close, then stops the timer and player and reports the close,
     * and only after that dismisses the dialog, so the callback sees the earned value before any
     * field is reset.
     */
    private void forceDismissNow() {
        Dialog d = currentDialog;
        if (d == null) return;

        forceAllowDismiss = true;
        confirmVisible = false;

        boolean rewarded = earned;

        stopCountdown();
        cleanupBeforeDismiss();

        notifyClosedOnce(rewarded);
        dismissDialogOnUiThread(d);

        // currentDialog is cleared in a posted task instead of here, so the dismiss listener that
        // runs later can still match this dialog. If showNext has set a newer dialog by then, the
        // check leaves it in place.
        main.post(() -> {
            if (currentDialog == d) currentDialog = null;
        });
    }

    /**
     * Removes this class's video listeners before pausing and stopping, so none of the callbacks
     * set in showNext run for this video after cleanup. Each step has its own try, so one failing
     * step doesn't skip the rest.
     */
    private void cleanupBeforeDismiss() {
        stopCountdown();
        confirmVisible = false;

        try {
            if (confirmOverlay != null) {
                confirmOverlay.setVisibility(View.GONE);
                confirmOverlay.setClickable(false);
                confirmOverlay.setFocusable(false);
                confirmOverlay.setFocusableInTouchMode(false);
            }
        } catch (Throwable ignore) {
        }

        try {
            if (videoView != null) {
                try {
                    videoView.setOnPreparedListener(null);
                } catch (Throwable ignore) {
                }
                try {
                    videoView.setOnCompletionListener(null);
                } catch (Throwable ignore) {
                }
                try {
                    videoView.setOnErrorListener(null);
                } catch (Throwable ignore) {
                }
                try {
                    videoView.pause();
                } catch (Throwable ignore) {
                }
                try {
                    videoView.stopPlayback();
                } catch (Throwable ignore) {
                }
                videoView.suspend();
            }
        } catch (Throwable ignore) {
        }

        // The player from the prepared callback is reset and released, then set to null so mute
        // toggles and later cleanups skip it.
        try {
            if (preparedPlayer != null) {
                try {
                    preparedPlayer.setOnCompletionListener(null);
                } catch (Throwable ignore) {
                }
                try {
                    preparedPlayer.setOnErrorListener(null);
                } catch (Throwable ignore) {
                }
                try {
                    preparedPlayer.setOnPreparedListener(null);
                } catch (Throwable ignore) {
                }
                try {
                    preparedPlayer.reset();
                } catch (Throwable ignore) {
                }
                preparedPlayer.release();
            }
        } catch (Throwable ignore) {
        }
        preparedPlayer = null;
    }

    private void dismissDialogOnUiThread(@Nullable Dialog d) {
        if (d == null) return;
        // On the main thread the dialog is dismissed at once; from any other thread the dismissal
        // is posted to the main Handler.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            try {
                if (d.isShowing()) d.dismiss();
            } catch (Throwable ignore) {
            }
            return;
        }
        main.post(() -> {
            try {
                if (d.isShowing()) d.dismiss();
            } catch (Throwable ignore) {
            }
        });
    }

    /**
     * Doesn't start while earned or while the overlay is up. At zero it only shows the granted
     * label, and the running flag stops a second tick from being queued.
     */
    private void startOrResumeCountdown() {
        if (earned) return;
        if (confirmVisible) return;
        if (countdownRemain <= 0) {
            setTimerText(timerView, 0, true);
            return;
        }
        if (countdownRunning) return;

        countdownRunning = true;

        if (countdownTick == null) {
            countdownTick = new Runnable() {
                @Override
                public void run() {
                    // Each tick checks the state again: a tick after earning, after the overlay
                    // appears or after the dialog is gone stops or pauses instead of counting.
                    if (!countdownRunning) return;
                    if (earned) {
                        stopCountdown();
                        return;
                    }
                    if (confirmVisible) {
                        pauseCountdown();
                        return;
                    }
                    if (currentDialog == null || !currentDialog.isShowing()) {
                        stopCountdown();
                        return;
                    }

                    // Counts down one second per tick, for example 30, 29 and so on to 0. At 0 the
                    // label switches to the granted text and no new tick is posted.
                    countdownRemain = Math.max(0, countdownRemain - 1);

                    setTimerText(timerView, countdownRemain, countdownRemain <= 0);

                    if (countdownRemain <= 0) {
                        countdownRunning = false;
                        return;
                    }

                    main.postDelayed(this, 1000L);
                }
            };
        }

        // Removing any pending tick before posting keeps at most one tick in the queue.
        main.removeCallbacks(countdownTick);
        main.postDelayed(countdownTick, 1000L);
    }

    private void pauseCountdown() {
        // Unlike stopCountdown, this keeps countdownTick, so startOrResumeCountdown reuses it.
        countdownRunning = false;
        if (countdownTick != null) main.removeCallbacks(countdownTick);
    }

    private void stopCountdown() {
        countdownRunning = false;
        if (countdownTick != null) main.removeCallbacks(countdownTick);
        countdownTick = null;
    }

    private void setTimerText(@Nullable TextView tv, int seconds, boolean completed) {
        if (tv == null) return;
        // The label reads "Ad 12" with 12 seconds left, and the granted text at zero or when
        // completed is set.
        if (completed || seconds <= 0) tv.setText(TXT_REWARD_GRANTED);
        else tv.setText("Ad " + seconds);
    }

    private void setCtaVisible(boolean visible) {
        // The footer, click image and button are shown and hidden together.
        int v = visible ? View.VISIBLE : View.GONE;

        try {
            if (footerStripView != null) footerStripView.setVisibility(v);
        } catch (Throwable ignore) {
        }
        try {
            if (clickImageView != null) clickImageView.setVisibility(v);
        } catch (Throwable ignore) {
        }
        try {
            if (buttonTextView != null) buttonTextView.setVisibility(v);
        } catch (Throwable ignore) {
        }
    }

    private void persistCursor(@NonNull Context appCtx) {
        // The cursor is clamped before saving, and apply() writes it in the background.
        SharedPreferences sp = appCtx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        sp.edit()
                .putInt(KEY_REW_CHECKSUM, cfgChecksum)
                .putInt(KEY_REW_CURSOR, clampCursor(rewardedCursor, rewardedItems.size()))
                .apply();
    }

    private int pickNextIndexAndAdvance() {
        int n = rewardedItems.size();
        if (n <= 0) return -1;
        // Returns the clamped cursor and moves it on with wraparound: with 3 items and a cursor of
        // 2, it returns 2 and the next pick is 0.
        int idx = clampCursor(rewardedCursor, n);
        rewardedCursor = (idx + 1) % n;

        Activity act = actRef.get();
        if (act != null) persistCursor(act.getApplicationContext());
        return idx;
    }

    private static int computeChecksum(@NonNull List<CrossPromoRewardedItem> list) {
        // An order-sensitive hash over each item's package, store URL, video and end-card
        // resources; it changes when an item is added, removed, reordered or edited, and int
        // overflow simply wraps.
        int h = 224682;
        for (CrossPromoRewardedItem it : list) {
            h = 31 * h + (it.packageName != null ? it.packageName.hashCode() : 0);
            h = 31 * h + (it.playUrl != null ? it.playUrl.hashCode() : 0);
            h = 31 * h + it.videoRes;
            h = 31 * h + it.endCardRes;
        }
        return h;
    }

    private void sendAnalytics(@NonNull String eventName) {
        try {
            // Sends the event to GameAnalytics as a design event, and always logs it at error
            // level under a fixed tag.
            GameAnalytics.addDesignEvent(eventName);
        } catch (Throwable ignore) {
        }
        Log.e("AdManagerAnalytics", "CrossRewarded: " + eventName);
    }

    @NonNull
    private String withOrigin(@NonNull String base, @NonNull Origin origin) {
        // For example, crossRewardedShown becomes crossRewardedShownOnResume when the origin is
        // ON_RESUME.
        return origin == Origin.ON_RESUME ? base + "OnResume" : base;
    }

    private static int clampCursor(int cur, int size) {
        // Any index outside 0..size-1, or any index with an empty list, maps to 0.
        if (size <= 0) return 0;
        if (cur < 0 || cur >= size) return 0;
        return cur;
    }

    private boolean isCrossModeEnabled() {
        // 1) Core module BuildConfig (com.torvetro.gunsounds)
        Boolean coreFlag = readBooleanStaticField("com.torvetro.gunsounds.BuildConfig", "UsingCrossAds");
        if (Boolean.TRUE.equals(coreFlag)) return true;

        // 2) Host app BuildConfig (applicationId)
        Activity act = actRef.get();
        if (act != null) {
            String hostBc = act.getPackageName() + ".BuildConfig";
            Boolean hostFlag = readBooleanStaticField(hostBc, "UsingCrossAds");
            if (Boolean.TRUE.equals(hostFlag)) return true;
        }

        return false;
    }

    private Boolean readBooleanStaticField(@NonNull String className, @NonNull String fieldName) {
        // Returns null on any failure, and also when the field isn't a Boolean.
        try {
            Class<?> c = Class.forName(className);
            Field f = c.getDeclaredField(fieldName);
            f.setAccessible(true);
            Object v = f.get(null);
            if (v instanceof Boolean) return (Boolean) v;
        } catch (Throwable ignore) {
        }
        return null;
    }

    private void applyMuteState(@Nullable MediaPlayer mp, boolean mute) {
        if (mp == null) return;
        // Sets both channels to 0 when muted and to full volume otherwise; a null player is
        // skipped.
        float vol = mute ? 0f : 1f;
        try {
            mp.setVolume(vol, vol);
        } catch (Throwable ignore) {
        }
        try {
            mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
        } catch (Throwable ignore) {
        }
    }

    private void syncMuteIcon(@NonNull Activity act, @Nullable ImageView muteView) {
        if (muteView == null) return;
        // The drawables are found by name; an id of 0 means the drawable is missing, and the icon
        // is then left as it was.
        int volumeOn = resIdByName(act, "ic_volume_on");
        int volumeOff = resIdByName(act, "ic_volume_off");

        if (muted) {
            if (volumeOff != 0) muteView.setImageResource(volumeOff);
        } else {
            if (volumeOn != 0) muteView.setImageResource(volumeOn);
        }
        muteView.setAlpha(1f);
    }

    private int resIdByName(@NonNull Activity act, @NonNull String drawableName) {
        try {
            // getIdentifier returns 0 when no drawable has that name, and any exception also
            // returns 0.
            return act.getResources().getIdentifier(drawableName, "drawable", act.getPackageName());
        } catch (Throwable t) {
            return 0;
        }
    }
}
