/*
 * Runs an in-app rating prompt for one Activity. The first dialog's yes opens a second dialog and
 * its no opens a feedback form. The second dialog's yes starts the Play in-app review flow, and
 * its no also opens the feedback form. State lives in the private RATE_MANAGER_DATA preferences:
 * an askForReview flag, a session counter that callers raise with setSessionCount, and a flow
 * value chosen at random once. canShowReview and canShowReviewOnBack check those values together
 * with the per-instance showedInThisSession flag. The constructor also watches the activity's
 * layout to lift the feedback block above the soft keyboard.
 */
package com.torvetro.gunsounds.review;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.torvetro.gunsounds.R;

import java.util.HashMap;
import java.util.Locale;
import java.util.Random;

public class RateManager {

    public static final String STATE_DATA = "RATE_MANAGER_DATA";
    private Activity mActivity;
    private ReviewManager reviewManager;
    private Dialog reviewMainDialog, reviewSecondDialog, feedbackDialog;
    /**
     * Held per instance, so a new RateManager created in the same process can prompt again.
     */
    private boolean showedInThisSession = false;
    private String currentLanguage = "en";

    public RateManager(Activity activity) {
        mActivity = activity;

        // nextInt(100) % 2 gives 0 or 1. The stored value -1 means no flow yet, so the choice is
        // made once and then kept across launches.
        if (getFlow() == -1)
            setFlow(new Random().nextInt(100)%2);

        // Each constructor call adds another global layout listener to the activity's decor view.
        // None of them is ever removed.
        initKeyBoardListener();
    }

    public void showReviewDialog(){
        showReviewMainDialog();
    }

    /**
     * Accepts any session from 1 to 5. Like canShowReview, it also needs askForReview still true
     * and no prompt opened by this instance.
     */
    public boolean canShowReviewOnBack() {
        int sessionCount = getSessionCount();
        return !showedInThisSession
                && getAskForReview()
                && (sessionCount == 1
                || sessionCount == 2
                || sessionCount == 3
                || sessionCount == 4
                || sessionCount == 5);
    }

    /**
     * Example: with sessionCount 5 and askForReview true, this returns true until
     * showReviewMainDialog runs; at 6 it returns false. The count changes only through
     * setSessionCount, so if a caller never increments it, it stays 0 and never qualifies.
     */
    public boolean canShowReview() {
        int sessionCount = getSessionCount();
        return !showedInThisSession
                && getAskForReview()
                && (sessionCount == 2
                || sessionCount == 5
                || sessionCount == 8
                || sessionCount == 11
                || sessionCount == 20);
    }

    /**
     * Builds a new ReviewManager instead of using the reviewManager field. requestReviewFlow is
     * asynchronous, so the last log line in this method normally runs before either callback. The
     * flow's completion does not say whether the user rated, so both outcomes only log.
     */
    public void showInAppReview(){
        ReviewManager manager = ReviewManagerFactory.create(mActivity);
        Task<ReviewInfo> request = manager.requestReviewFlow();
        request.addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                Log.e("reviewTest123", "showInAppReview: 1");

                ReviewInfo reviewInfo = task.getResult();

                // launchReviewFlow needs the ReviewInfo from a successful request. If the request
                // fails, nothing is shown, and askForReview, already cleared by the caller, stays
                // false.
                Task<Void> flow = manager.launchReviewFlow(mActivity, reviewInfo);
                flow.addOnCompleteListener(task2 -> {
                    Log.e("reviewTest123", "showInAppReview: 2");

                });
            } else {
                Log.e("reviewTest123", "showInAppReview: 3");

            }
        });
        Log.e("reviewTest123", "showInAppReview: 4");
    }

    /**
     * Scales by densityDpi / 160. For example, 20 dp on a 480 dpi screen gives 20 × 3 = 60 px.
     * Callers cast the float result to int, which truncates it.
     */
    public static float convertDpToPixel(float dp, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return dp * ((float)metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }

    public void showReviewMainDialog(){
        // Set before the dialog is built, so the prompt counts as shown for this instance even if
        // building it fails.
        showedInThisSession = true;
        reviewMainDialog = new Dialog(mActivity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        reviewMainDialog.setContentView(R.layout.review_main_dialog);
        reviewMainDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The dialog ignores back presses and outside touches, so it closes only through the yes
        // or no button.
        reviewMainDialog.setCancelable(false);
        reviewMainDialog.setCanceledOnTouchOutside(false);

        Window window = reviewMainDialog.getWindow();
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        window.setGravity(Gravity.CENTER);

        Button btnNo = reviewMainDialog.findViewById(R.id.btn_no);

        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reviewMainDialog.dismiss();
                // Any Exception or Error from opening the feedback form is swallowed. In that case
                // no dialog remains on screen and askForReview is unchanged.
                try {
                    showFeedbackDialog();
                } catch (Exception | Error e) {

                }
            }
        });

        Button btnYes = reviewMainDialog.findViewById(R.id.btn_yes);

        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reviewMainDialog.dismiss();
                showReviewSecondDialog();
            }
        });

        reviewMainDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                Log.e("dismissTest123", "onDismiss: ");
            }
        });
        reviewMainDialog.show();
    }

    public void showFeedbackDialog() {
        feedbackDialog = new Dialog(mActivity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        feedbackDialog.setContentView(R.layout.feedback_dialog);
        feedbackDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        feedbackDialog.setCancelable(false);
        feedbackDialog.setCanceledOnTouchOutside(false);

        Window window = feedbackDialog.getWindow();
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        window.setGravity(Gravity.CENTER);

        EditText message = feedbackDialog.findViewById(R.id.feedback_text);
        message.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if(hasFocus){
                    Log.e("dialogKeyboardTest", "onFocusChange: true");

                } else {
                    Log.e("dialogKeyboardTest", "onFocusChange: false");
                }
            }
        });

        Button btnSend = feedbackDialog.findViewById(R.id.btn_send);

        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty text keeps the dialog open and sends nothing. Text made only of spaces
                // passes this check because it is not trimmed.
                if (!message.getText().toString().equals("")) {
                    feedbackDialog.dismiss();
                    // Cleared before sendEmail, so the prompt stays off even if the mail app fails
                    // to open.
                    setAskForReview(false);
                    sendEmail(message.getText().toString());
                }
            }
        });
        // Closing the form without sending also turns the prompt off permanently.
        feedbackDialog.findViewById(R.id.close_dialog).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setAskForReview(false);
                feedbackDialog.dismiss();
            }
        });
        feedbackDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                Log.e("dismissTest123", "onDismiss: ");
            }
        });
        feedbackDialog.show();
    }


    // Lifts the feedback block above the soft keyboard when it appears
    private void initKeyBoardListener() {

        try {
            final View decorView = mActivity.getWindow().getDecorView();
            decorView.getViewTreeObserver()
                    .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                        private final Rect windowVisibleDisplayFrame = new Rect();
                        private int lastVisibleDecorViewHeight;

                        @Override
                        public void onGlobalLayout() {
                            // Runs on every layout pass of the activity. If no feedback dialog has
                            // been built, feedbackDialog is null and the catch absorbs the
                            // resulting exception.
                            try {
                                decorView.getWindowVisibleDisplayFrame(
                                        windowVisibleDisplayFrame);
                                final int visibleDecorViewHeight = windowVisibleDisplayFrame.height();

                                // The first pass only records a baseline. A drop of more than 150
                                // px in visible height is treated as the keyboard opening, and a
                                // rise of more than 150 px as it closing. Example: 2000 px then
                                // 1200 px sets a 500 px bottom margin on the block; going back to
                                // 2000 resets it to 0.
                                if (lastVisibleDecorViewHeight != 0) {
                                    if (lastVisibleDecorViewHeight
                                            > visibleDecorViewHeight + 150) {
                                        Log.e("Pasha", "SHOW");
                                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                        // The 500 bottom margin is raw pixels, while the 20 side
                                        // margins are converted from dp.
                                        layoutParams.setMargins((int) convertDpToPixel(20, mActivity), 0, (int) convertDpToPixel(20, mActivity), 500);
                                        ((LinearLayout) feedbackDialog.findViewById(R.id.block)).setLayoutParams(layoutParams);
                                    } else if (lastVisibleDecorViewHeight + 150
                                            < visibleDecorViewHeight) {
                                        Log.e("Pasha", "HIDE");
                                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                        layoutParams.setMargins((int) convertDpToPixel(20, mActivity), 0, (int) convertDpToPixel(20, mActivity), 0);
                                        ((LinearLayout) feedbackDialog.findViewById(R.id.block)).setLayoutParams(layoutParams);
                                    }
                                }
                                // Each comparison is against the previous pass, not the first one.
                                lastVisibleDecorViewHeight = visibleDecorViewHeight;
                            } catch (Exception | Error e) {

                            }

                        }
                    });

        } catch (Exception | Error e) {

        }
    }

    public void showReviewSecondDialog(){
        reviewSecondDialog = new Dialog(mActivity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        reviewSecondDialog.setContentView(R.layout.review_second_dialog);
        reviewSecondDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        reviewSecondDialog.setCancelable(false);
        reviewSecondDialog.setCanceledOnTouchOutside(false);

        Window window = reviewSecondDialog.getWindow();
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        window.setGravity(Gravity.CENTER);

        Button btnNo = reviewSecondDialog.findViewById(R.id.btn_no);

        // Unlike the first dialog's no button, this call has no try around it.
        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reviewSecondDialog.dismiss();
                showFeedbackDialog();
            }
        });

        Button btnYes = reviewSecondDialog.findViewById(R.id.btn_yes);

        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setAskForReview(false);
                reviewSecondDialog.dismiss();
                showInAppReview();
            }
        });

        Button btnLater = reviewSecondDialog.findViewById(R.id.btn_later);

        // Later only closes the dialog and leaves askForReview true, so a later qualifying session
        // can prompt again.
        btnLater.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reviewSecondDialog.dismiss();
            }
        });

        reviewSecondDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                Log.e("dismissTest123", "onDismiss: ");
            }
        });
        reviewSecondDialog.show();
    }

    public void setAskForReview(boolean ask) {
        SharedPreferences.Editor editor = mActivity.getSharedPreferences(STATE_DATA, Context.MODE_PRIVATE).edit();
        editor.putBoolean("askForReview", ask);
        editor.apply();
    }

    /**
     * Defaults to true, so a fresh install can be prompted until the review path or a feedback
     * exit clears it.
     */
    public boolean getAskForReview() {
        SharedPreferences prefs = mActivity.getSharedPreferences(STATE_DATA, Context.MODE_PRIVATE);
        if(prefs != null)
            return prefs.getBoolean("askForReview", true);
        return true;
    }

    /**
     * Reads the stored count and writes it back plus one. The first call on a fresh install stores
     * 1.
     */
    public void setSessionCount() {
        SharedPreferences.Editor editor = mActivity.getSharedPreferences(STATE_DATA, Context.MODE_PRIVATE).edit();
        editor.putInt("sessionCount", getSessionCount() + 1);
        editor.apply();
    }


    public int getSessionCount() {
        SharedPreferences prefs = mActivity.getSharedPreferences(STATE_DATA, Context.MODE_PRIVATE);
        if(prefs != null)
            return prefs.getInt("sessionCount", 0);
        return 0;
    }

    public void setFlow(int flow) {
        SharedPreferences.Editor editor = mActivity.getSharedPreferences(STATE_DATA, Context.MODE_PRIVATE).edit();
        editor.putInt("flow", flow);
        editor.apply();
    }

    /**
     * -1 means no flow has been chosen yet; the constructor replaces it with 0 or 1.
     */
    public int getFlow() {
        SharedPreferences prefs = mActivity.getSharedPreferences(STATE_DATA, Context.MODE_PRIVATE);
        if(prefs != null)
            return prefs.getInt("flow", -1);
        return -1;
    }

    /**
     * Only the body, which is the feedback, a blank line and the package name, goes through
     * Uri.encode. The subject and recipient are fixed text in the mailto string. The method is
     * protected, so a subclass can change how feedback is sent.
     */
    protected void sendEmail(String feedback) {
        Intent emailIntent = new Intent(Intent.ACTION_VIEW);
        emailIntent.setData(Uri.parse("mailto:?subject=Feedback&body=" + Uri.encode(feedback + "\n\n" + mActivity.getPackageName()) + "&to=feedback@app.example"));
        mActivity.startActivity(Intent.createChooser(emailIntent, "Send mail..."));
    }

    private void addFlurryEvent(String key, String value){
        HashMap<String, String> params = new HashMap<>();
        params.put(key, value);
    }


    /**
     * Returns a localized string from the application's package's
     * default string table.
     *
     * @param locale desired locale
     * @param resId Resource id for the string
     * @return the string for the given locale
     */
    public static String getLocaleStringResource(Locale locale, int resId, Context context) {

        // Works on a copy of the current configuration, so setting its locale leaves the app's own
        // resources unchanged. createConfigurationContext then resolves resId for that locale
        // only.
        Configuration configuration = new Configuration(context.getResources()
                .getConfiguration());
        configuration.setLocale(locale);
        return context
                .createConfigurationContext(configuration)
                .getText(resId).toString();
    }


}
