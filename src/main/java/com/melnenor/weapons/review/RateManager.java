/*
 * Decides when to ask the user for a rating and walks them through a chain of full-screen dialogs.
 * canShowReview allows a prompt only at set session counts, while asking is still enabled, and at
 * most once per instance. The main dialog leads either to a second dialog or to a feedback form.
 * From the second dialog the user can open the Play in-app review, go to the feedback form, or
 * choose later. The ask flag, the session count and a random flow group (0 or 1) are kept in
 * private shared preferences. Each button press is logged to Flurry under that flow group.
 */
package com.melnenor.weapons.review;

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
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.OnCompleteListener;
import com.google.android.play.core.tasks.Task;
import com.melnenor.weapons.R;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

public class RateManager {

    /**
     * Name of the private preferences file that holds askForReview, sessionCount and flow.
     */
    public static final String STATE_DATA = "RATE_MANAGER_DATA";
    /**
     * Set when the main dialog opens; it lives only as long as this instance, so a new RateManager
     * may prompt again.
     */
    private boolean showedInThisSession = false;
    private String currentLanguage = "en";
    private Activity mActivity;
    private Dialog reviewMainDialog;
    private Dialog reviewSecondDialog;
    private Dialog feedbackDialog;
    private ReviewManager reviewManager;

    public RateManager(Activity activity) {
        mActivity = activity;

        // A flow of -1 means none is stored yet, so on first run the user gets a persisted random
        // group: nextInt(100) % 2 gives 0 or 1.
        if (getFlow() == -1) {
            setFlow(new Random().nextInt(100) % 2);
        }

        // The layout listener is attached once here, before any dialog exists.
        initKeyBoardListener();

    }

    public void showReviewDialog() {
        showReviewMainDialog();
    }

    /**
     * Session counts are only read here; setSessionCount must be called elsewhere to advance them.
     * Example: on the fifth session, with asking still enabled and no prompt yet from this
     * instance, the result is true, while at count 6 it is false.
     */
    public boolean canShowReview() {

        int count = getSessionCount();

        if (showedInThisSession == false && getAskForReview() && (count == 2 || count == 5 || count == 8 || count == 11 || count == 20)) {
            return true;
        }

        return false;
    }

    public void showInAppReview() {

        ReviewManager manager = ReviewManagerFactory.create(mActivity);

        Task<ReviewInfo> request = manager.requestReviewFlow();
        // Requesting ReviewInfo is asynchronous, so the review flow is launched only inside this
        // callback and only when the request succeeded.
        request.addOnCompleteListener(task -> {
            ReviewInfo reviewInfo;
            if (task.isSuccessful()) {
                Log.e("reviewTest123", "showInAppReview: 1");
                // We got the ReviewInfo object
                reviewInfo = task.getResult();
                Task<Void> flow = manager.launchReviewFlow(mActivity, reviewInfo);
                flow.addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        Log.e("reviewTest123", "showInAppReview: 2");
                    }
                });
            } else {
                Log.e("reviewTest123", "showInAppReview: 3");
            }
        });


        // Logged as soon as the request is registered, without waiting for the callback.
        Log.e("reviewTest123", "showInAppReview: 4");

    }

    /**
     * Scales by density relative to the 160 dpi baseline; for example 20 dp at 480 dpi gives 20 ×
     * 3 = 60 px.
     */
    public static float convertDpToPixel(float dp, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float px = dp * (metrics.densityDpi / 160f);
        return px;
    }

    public void showReviewMainDialog() {


        // Marked before the dialog is built, so canShowReview returns false for this instance from
        // here on.
        showedInThisSession = true;

        reviewMainDialog = new Dialog(mActivity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        reviewMainDialog.setContentView(R.layout.review_main_dialog);
        reviewMainDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Back presses and outside taps cannot dismiss it; only the buttons close it.
        reviewMainDialog.setCancelable(false);
        reviewMainDialog.setCanceledOnTouchOutside(false);
        Window window = reviewMainDialog.getWindow();
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        window.setGravity(Gravity.CENTER);

        TextView message = reviewMainDialog.findViewById(R.id.textView);

        Button btnNo = reviewMainDialog.findViewById(R.id.btn_no);
        // No leads to the feedback form. The ask flag is left unchanged here; the form itself
        // clears it when sent or closed.
        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reviewMainDialog.dismiss();
                showFeedbackDialog();
                addFlurryEvent("" + getFlow(), "first_dialog_no");
            }
        });

        Button btnYes = reviewMainDialog.findViewById(R.id.btn_yes);
        // Yes opens a second dialog rather than the store review directly.
        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reviewMainDialog.dismiss();
                showReviewSecondDialog();
                addFlurryEvent("" + getFlow(), "first_dialog_yes");
            }
        });


        reviewMainDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                Log.e("dismissTest123", "onDismiss: ");
            }
        });
        reviewMainDialog.show();

    }

    /**
     * Collects written feedback and sends it through an email app. Both the send and the close
     * paths turn off future review prompts.
     */
    public void showFeedbackDialog() {
        feedbackDialog = new Dialog(mActivity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        feedbackDialog.setContentView(R.layout.feedback_dialog);
        feedbackDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        feedbackDialog.setCancelable(false);
        feedbackDialog.setCanceledOnTouchOutside(false);
        Window window = feedbackDialog.getWindow();
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        window.setGravity(Gravity.CENTER);

        EditText message = feedbackDialog.findViewById(R.id.feedback_text);

        message.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {

                if (b) {
                    Log.e("dialogKeyboardTest", "onFocusChange: true");
                } else {
                    Log.e("dialogKeyboardTest", "onFocusChange: false");
                }

            }
        });

        TextView textView = feedbackDialog.findViewById(R.id.textView);

        Button btnSend = feedbackDialog.findViewById(R.id.btn_send);
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Empty text is ignored and the dialog stays open; for example, pressing send with
                // a blank field does nothing.
                if (!message.getText().toString().equals("")) {
                    feedbackDialog.dismiss();
                    setAskForReview(false);
                    sendEmail(message.getText().toString());
                    addFlurryEvent("" + getFlow(), "feedback_send");
                }
            }
        });


        View btnCloseDialog = feedbackDialog.findViewById(R.id.close_dialog);
        btnCloseDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing without sending also disables future prompts, the same as sending.
                setAskForReview(false);
                feedbackDialog.dismiss();
                addFlurryEvent("" + getFlow(), "feedback_dialog_close");
            }
        });

        feedbackDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                Log.e("dismissTest123", "onDismiss: ");
            }
        });
        feedbackDialog.show();
    }

    // Moves the feedback block up while the soft keyboard is shown and back when it hides
    private void initKeyBoardListener() {

        // Uses the activity's decor view and watches the height of the visible display frame; a
        // change of more than 150 px between layouts is taken as the keyboard opening or closing.
        try {
            final View decorView = mActivity.getWindow().getDecorView();
            decorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                private final Rect windowVisibleDisplayFrame = new Rect();
                // Zero until the first layout pass, which only records the height without changing
                // any margins.
                private int lastVisibleDecorViewHeight;

                @Override
                public void onGlobalLayout() {
                    try {
                        decorView.getWindowVisibleDisplayFrame(windowVisibleDisplayFrame);

                        final int visibleDecorViewHeight = windowVisibleDisplayFrame.height();

                        if (lastVisibleDecorViewHeight != 0) {
                            // Example: the height drops from 1920 to 1200, and 1920 > 1200 + 150,
                            // so the keyboard counts as shown and the form block gets a 500 px
                            // bottom margin, pushing it up.
                            if (lastVisibleDecorViewHeight > visibleDecorViewHeight + 150) {
                                Log.e("KeyboardLayout", "SHOW");

                                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                // Side margins are 20 dp converted to pixels, while the bottom
                                // margin of 500 is raw pixels.
                                layoutParams.setMargins((int) convertDpToPixel(20, mActivity), 0, (int) convertDpToPixel(20, mActivity), 500);

                                // The block is looked up on feedbackDialog. If that dialog has not
                                // been created yet, the resulting exception is caught below and
                                // the layout pass changes nothing.
                                LinearLayout view = feedbackDialog.findViewById(R.id.block);
                                view.setLayoutParams(layoutParams);

                            } else if (lastVisibleDecorViewHeight + 150 < visibleDecorViewHeight) {
                                // The height rose by more than 150 px, so the keyboard counts as
                                // hidden and the bottom margin goes back to 0.
                                Log.e("KeyboardLayout", "HIDE");

                                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                layoutParams.setMargins((int) convertDpToPixel(20, mActivity), 0, (int) convertDpToPixel(20, mActivity), 0);

                                LinearLayout view = feedbackDialog.findViewById(R.id.block);
                                view.setLayoutParams(layoutParams);

                            }
                        }

                        // Stored on every pass, so each comparison is against the previous layout
                        // and not against the first one.
                        lastVisibleDecorViewHeight = visibleDecorViewHeight;

                    } catch (Exception | Error e) {

                    }
                }
            });
        } catch (Exception | Error e) {

        }

    }



    /**
     * A second confirmation step; only its yes button reaches the Play review.
     */
    public void showReviewSecondDialog() {

        reviewSecondDialog = new Dialog(mActivity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        reviewSecondDialog.setContentView(R.layout.review_second_dialog);
        reviewSecondDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        reviewSecondDialog.setCancelable(false);
        reviewSecondDialog.setCanceledOnTouchOutside(false);
        Window window = reviewSecondDialog.getWindow();
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        window.setGravity(Gravity.CENTER);

        TextView message = reviewSecondDialog.findViewById(R.id.textView);


        Button btnNo = reviewSecondDialog.findViewById(R.id.btn_no);
        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reviewSecondDialog.dismiss();
                showFeedbackDialog();
                addFlurryEvent("" + getFlow(), "second_dialog_no");
            }
        });

        Button btnYes = reviewSecondDialog.findViewById(R.id.btn_yes);
        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cleared before launching the review, so the user is not asked again whatever the
                // review flow reports.
                setAskForReview(false);
                reviewSecondDialog.dismiss();
                showInAppReview();
                addFlurryEvent("" + getFlow(), "second_dialog_yes");
            }
        });

        Button btnLater = reviewSecondDialog.findViewById(R.id.btn_later);
        btnLater.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Later only dismisses and leaves askForReview true, so a later milestone session
                // can prompt again.
                reviewSecondDialog.dismiss();
                addFlurryEvent("" + getFlow(), "second_dialog_later");
            }
        });


        reviewSecondDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                Log.e("dismissTest123", "onDismiss: ");
            }
        });
        reviewSecondDialog.show();


    }

    /**
     * apply writes asynchronously, but later reads from the same preferences see the new value
     * straight away.
     */
    public void setAskForReview(boolean askForReview) {
        SharedPreferences.Editor editor = mActivity.getSharedPreferences(STATE_DATA, Context.MODE_PRIVATE).edit();
        editor.putBoolean("askForReview", askForReview);
        editor.apply();
    }

    public boolean getAskForReview() {
        SharedPreferences shPref = mActivity.getSharedPreferences(STATE_DATA, Context.MODE_PRIVATE);
        if (shPref != null) {
            // The default is true, so a fresh install is eligible to be asked.
            return shPref.getBoolean("askForReview", true);
        } else {
            return true;
        }
    }

    /**
     * Read-then-write increment; for example, a stored 4 becomes 5. Two calls racing could both
     * read the same value.
     */
    public void setSessionCount() {
        SharedPreferences.Editor editor = mActivity.getSharedPreferences(STATE_DATA, Context.MODE_PRIVATE).edit();
        editor.putInt("sessionCount", getSessionCount() + 1);
        editor.apply();
    }

    /**
     * Returns 0 before the first increment.
     */
    public int getSessionCount() {
        SharedPreferences shPref = mActivity.getSharedPreferences(STATE_DATA, Context.MODE_PRIVATE);
        if (shPref != null) {
            return shPref.getInt("sessionCount", 0);
        } else {
            return 0;
        }
    }

    public void setFlow(int flow) {
        SharedPreferences.Editor editor = mActivity.getSharedPreferences(STATE_DATA, Context.MODE_PRIVATE).edit();
        editor.putInt("flow", flow);
        editor.apply();
    }

    /**
     * -1 means no group has been assigned yet; the constructor depends on this value.
     */
    public int getFlow() {
        SharedPreferences shPref = mActivity.getSharedPreferences(STATE_DATA, Context.MODE_PRIVATE);
        if (shPref != null) {
            return shPref.getInt("flow", -1);
        } else {
            return -1;
        }
    }

    protected void sendEmail(String text) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The body is the user's text, followed by two newlines and the package name, encoded as
        // one URI component so spaces and newlines survive the mailto query.
        Uri data = Uri.parse("mailto:?subject=Feedback&body=" + Uri.encode(text + "\n\n" + mActivity.getPackageName()) + "&to=feedback@mail.example");
        intent.setData(data);
        mActivity.startActivity(Intent.createChooser(intent, "Send mail..."));
    }

    private void addFlurryEvent(String flow, String eventDetails) {
        Map<String, String> eventParams = new HashMap<>();
        // The flow group ("0" or "1") is the parameter key and the action name is its value, so
        // the two groups report under different keys.
        eventParams.put(flow, eventDetails);
        FlurryAgent.logEvent("rate_report", eventParams);
    }

    /**
     * Reads one string resource in a given locale without changing the app's visible locale.
     */
    public static String getLocaleStringResource(Locale requestedLocale, int resourceId, Context context) {
        String result;

        // On API 17 and above, a separate configuration context is created, so the shared
        // Resources are never touched.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Configuration configuration = new Configuration(context.getResources().getConfiguration());
            configuration.setLocale(requestedLocale);
            result = context.createConfigurationContext(configuration).getText(resourceId).toString();
        } else {
            Resources resources = context.getResources();
            Configuration old = resources.getConfiguration();
            Locale originalLocale = old.locale;

            // On older versions the shared configuration is switched to the requested locale for
            // this one lookup and then restored, so the lookup and the restore must stay paired.
            old.locale = requestedLocale;
            resources.updateConfiguration(old, null);

            result = resources.getString(resourceId);

            old.locale = originalLocale;
            resources.updateConfiguration(old, null);
        }

        return result;
    }


}
