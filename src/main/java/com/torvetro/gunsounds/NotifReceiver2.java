/*
 * Builds and posts a single app notification whenever this receiver gets a broadcast. onReceive
 * picks one of three string resources at random and wraps a launch of UnityPlayerActivity in a
 * pending intent. It then reads a layout style from shared preferences through getNotifType and
 * hands everything to one of three builder methods: 0 for a big-picture style, 1 for custom
 * collapsed and expanded views, 2 for one custom collapsed view. Any other stored value, including
 * a missing one, posts nothing. The builders rely on the mContext and notifManager fields that
 * onReceive sets first, and all of them share the channel id "wf_channel".
 */
package com.torvetro.gunsounds;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.format.DateUtils;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.torvetro.gunsounds.review.RateManager;

import java.util.Map;
import java.util.Random;

public class NotifReceiver2 extends BroadcastReceiver {
    /**
     * Looked up lazily in onReceive; the builder methods use it without a null check, so onReceive
     * must set it before calling them.
     */
    private NotificationManager notifManager;
    /**
     * Set at the top of onReceive and read by every other method here, so none of them works on an
     * instance whose onReceive has not run yet.
     */
    private Context mContext;

    @Override
    public void onReceive(Context context, Intent intent) {
           mContext = context;
            String notifTxt;
            String[] texts = new String[]{
                    mContext.getResources().getString(R.string.not1),
                    mContext.getResources().getString(R.string.not2),
                    mContext.getResources().getString(R.string.not3)};

            Random random = new Random();
            // nextInt(3) yields 0, 1 or 2, so the index always fits the array; the same index
            // travels to the game as the "not_id" extra so it can tell which text was shown.
            int notId = random.nextInt(texts.length);
            try {
                notifTxt = texts[notId];
            } catch (Throwable th) {
                notifTxt = texts[0];
            }

            Intent gameIntent = new Intent(mContext, UnityPlayerActivity.class);
            gameIntent.putExtra("not_id", notId);
            // With CLEAR_TOP and SINGLE_TOP, an existing game activity is brought forward and gets
            // the intent in place of a second copy being stacked on top.
            gameIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Request code 0 with FLAG_UPDATE_CURRENT means a newer notification overwrites the
            // extras of the older pending intent, so the latest not_id wins. ONE_SHOT lets the
            // intent fire once, and a mutability flag is required from Android 12 on.
            PendingIntent contentIntent =
                    PendingIntent.getActivity(mContext, 0, gameIntent,
                            PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            if (notifManager == null) {
                notifManager = (NotificationManager)
                        mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            }
            NotificationCompat.Builder builder;
            // -1 comes back when no style has been stored, which falls into the return branch
            // below.
            int type = getNotifType();
            try {
                if (type == 0) {
                    builder = getNotification(mContext, "wf_channel"
                            , notifTxt, "WF channel", "default_notif_img", contentIntent);
                } else if (type == 1) {
                    builder = getNotification2(mContext, "wf_channel",
                            notifTxt, "WF channel", "default_notif_img", contentIntent);
                } else if (type == 2) {
                    builder = getNotification3(mContext, "wf_channel",
                            notifTxt, "WF channel", contentIntent);
                } else {
                    return;
                }
            } catch (Throwable th) {
                return;
            }
            // From Android O onward the channel's own sound setting takes precedence over this
            // per-notification sound.
            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            Notification notification = builder.build();

            // The fixed id means each new notification replaces the previous one instead of adding
            // another.
            notifManager.notify(100531, notification);
        }



    /**
     * Returns a builder whose expanded form shows the drawable named by bitmapName as a big
     * picture, with notif_icon as the large icon in both states; the channel, if missing, is
     * created with low importance.
     */
    public NotificationCompat.Builder getNotification(
            Context context,
            String channel_id,
            String notifTxt,
            String notifChannel,
            String bitmapName,
            PendingIntent contentIntent) {
        int resId = mContext.getResources().getIdentifier(bitmapName, "drawable", mContext.getPackageName());
        Bitmap picture = BitmapFactory.decodeResource(mContext.getResources(), resId);
        Bitmap largeIcon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.notif_icon);
        RemoteViews smallView = new RemoteViews(mContext.getPackageName(),
                R.layout.view_collapsed_notification2);
        smallView.setTextViewText(R.id.content_text, notifTxt);
        long when = System.currentTimeMillis();
        String time = DateUtils.formatDateTime(mContext, when,
                DateUtils.FORMAT_SHOW_TIME);
        String titleNot = mContext.getResources().getString(R.string.company_name);
        SpannableString notBy = new SpannableString(titleNot + "   " + time);
        int color = mContext.getResources().getColor(R.color.notif_color);
        notBy.setSpan(new TextAppearanceSpan(mContext, R.style.notif2Style,
                color), 0, titleNot.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        notBy.setSpan(new TextAppearanceSpan(mContext, R.style.TextAppearance_Compat_Notification_Time),
                titleNot.length(), titleNot.length() + time.length() + 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        smallView.setTextViewText(R.id.content_title, notBy);
        smallView.setImageViewResource(R.id.big_icon, resId);
        NotificationCompat.Builder builder;
        // NotificationChannel exists only from API 26, so older versions take the plain builder in
        // the else branch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = notifManager.getNotificationChannel(channel_id);
            if (channel == null) {
                // All three builders pass the same channel id and only create the channel when
                // absent, and an app cannot raise a channel's importance after creation, so
                // whichever style runs first on a device fixes the importance for all later ones.
                channel = new NotificationChannel(channel_id, notifChannel, NotificationManager.IMPORTANCE_LOW);
                channel.enableVibration(true);
                notifManager.createNotificationChannel(channel);
            }
            // The vibration pattern alternates wait and vibrate times in milliseconds: wait 100,
            // buzz 100, wait 100, buzz 200, wait 100, buzz 500. The light blinks red, 500 ms on
            // and 500 ms off.
            builder = new NotificationCompat.Builder(context, channel_id)
                    .setChannelId(channel_id)
                    .setAutoCancel(true)
                    .setSmallIcon(R.drawable.iconotif)
                    .setTicker(notifTxt)
                    .setLargeIcon(largeIcon)
                    .setStyle(new NotificationCompat.BigPictureStyle().bigPicture(picture).bigLargeIcon(largeIcon))
                    .setColor(ContextCompat.getColor(context, R.color.notif_color))
                    .setContentTitle(context.getResources().getString(R.string.app_name))
                    .setContentText(notifTxt)
                    .setContentIntent(contentIntent)
                    .setVibrate(new long[]{100, 100, 100, 200, 100, 500})
                    .setLights(Color.RED, 500, 500);

        } else {
            // Before O the channel id passed to the builder is ignored, and importance comes from
            // neither a channel nor this code.
            builder = new NotificationCompat.Builder(context, channel_id)
                    .setAutoCancel(true)
                    .setSmallIcon(R.drawable.iconotif)
                    .setTicker(notifTxt)
                    .setLargeIcon(largeIcon)
                    .setStyle(new NotificationCompat.BigPictureStyle().bigPicture(picture).bigLargeIcon(largeIcon))
                    .setColor(ContextCompat.getColor(context, R.color.notif_color))
                    .setContentTitle(context.getResources().getString(R.string.app_name))
                    .setContentText(notifTxt)
                    .setContentIntent(contentIntent)
                    .setVibrate(new long[]{100, 100, 100, 200, 100, 500})
                    .setLights(Color.RED, 500, 500);
        }

        return builder;
    }

    /**
     * Returns a builder whose collapsed and expanded states both use custom layouts that show the
     * text, a styled title line and the drawable named by bitmapName.
     */
    public NotificationCompat.Builder getNotification2(
            Context context,
            String channel_id,
            String notifTxt,
            String notifChannel,
            String bitmapName,
            PendingIntent contentIntent) {
        // getIdentifier looks the drawable up by name at run time, so a renamed resource is not
        // caught at compile time.
        int resId = mContext.getResources().getIdentifier(bitmapName, "drawable", mContext.getPackageName());
        RemoteViews expandedView = new RemoteViews(mContext.getPackageName(),
                R.layout.view_expanded_notification2);
        expandedView.setTextViewText(R.id.content_text, notifTxt);
        long when = System.currentTimeMillis();
        String time = DateUtils.formatDateTime(mContext, when,
                DateUtils.FORMAT_SHOW_TIME);
        String titleNot = mContext.getResources().getString(R.string.company_name);
        // The title line is the company-name string, three spaces, then the current time.
        SpannableString notBy = new SpannableString(titleNot + "   " + time);

        int color = mContext.getResources().getColor(R.color.notif_color);
        // The first span colours only the company name, from index 0 up to its length.
        notBy.setSpan(new TextAppearanceSpan(mContext, R.style.notif2Style,
                color), 0, titleNot.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // The second span starts right after the name and ends at name length plus time length
        // plus 3, the full string length. For a 6-character name and time "9:41 AM", the string is
        // 16 long, the first span covers 0–6 and this one 6–16, so the three spaces take the time
        // style.
        notBy.setSpan(new TextAppearanceSpan(mContext, R.style.TextAppearance_Compat_Notification_Time),
                titleNot.length(), titleNot.length() + time.length() + 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        expandedView.setTextViewText(R.id.content_title, notBy);
        expandedView.setImageViewResource(R.id.big_icon, resId);
        // The collapsed view repeats the text, title and image of the expanded one, using the
        // smaller layout.
        RemoteViews collapsedView = new RemoteViews(mContext.getPackageName(),
                R.layout.view_collapsed_notification2);
        collapsedView.setTextViewText(R.id.content_text, notifTxt);
        collapsedView.setTextViewText(R.id.content_title, notBy);
        collapsedView.setImageViewResource(R.id.big_icon, resId);

        NotificationCompat.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = notifManager.getNotificationChannel(channel_id);
            if (channel == null) {
                channel = new NotificationChannel(channel_id, notifChannel, NotificationManager.IMPORTANCE_DEFAULT);
                channel.enableVibration(true);
                notifManager.createNotificationChannel(channel);
            }
            builder = new NotificationCompat.Builder(context, channel_id)
                    .setChannelId(channel_id)
                    .setAutoCancel(true)
                    .setSmallIcon(R.drawable.iconotif)
                    .setTicker(notifTxt)
                    .setCustomBigContentView(expandedView)
                    .setCustomContentView(collapsedView)
                    .setColor(ContextCompat.getColor(context, R.color.notif_color))
                    .setContentTitle(context.getResources().getString(R.string.app_name))
                    .setContentText(notifTxt)
                    .setContentIntent(contentIntent)
                    .setVibrate(new long[]{100, 100, 100, 200, 100, 500})
                    .setLights(Color.RED, 500, 500);
        } else {
            // Before O only the collapsed layout is attached, as the big content view, and no
            // content title is set.
            builder = new NotificationCompat.Builder(context, channel_id)
                    .setAutoCancel(true)
                    .setSmallIcon(R.drawable.iconotif)
                    .setTicker(notifTxt)
                    .setCustomBigContentView(collapsedView)
                    .setColor(ContextCompat.getColor(context, R.color.notif_color))
                    .setContentText(notifTxt)
                    .setContentIntent(contentIntent)
                    .setVibrate(new long[]{100, 100, 100, 200, 100, 500})
                    .setLights(Color.RED, 500, 500);
        }

        return builder;
    }

    /**
     * Reads "notifPosition" from the preferences file named by RateManager.STATE_DATA; -1 stands
     * for "unset", which both callers treat as "do nothing".
     */
    private int getNotifType() {
        int type = -1;
        SharedPreferences preferences = mContext.getSharedPreferences(RateManager.STATE_DATA, Context.MODE_PRIVATE);
        if (preferences != null) {
            type = preferences.getInt("notifPosition", -1);
        }
        return type;
    }

    /**
     * Returns a builder with one custom collapsed layout holding the app name and the text, with
     * no image and no expanded layout.
     */
    public NotificationCompat.Builder getNotification3(
            Context context,
            String channel_id,
            String notifTxt,
            String notifChannel,
            PendingIntent contentIntent) {
        RemoteViews smallView = new RemoteViews(mContext.getPackageName(),
                R.layout.view_collapsed_notification);
        smallView.setTextViewText(R.id.content_text, notifTxt);
        smallView.setTextViewText(R.id.content_title, mContext.getResources().getString(R.string.app_name));
        NotificationCompat.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = notifManager.getNotificationChannel(channel_id);
            if (channel == null) {
                channel = new NotificationChannel(channel_id, notifChannel, NotificationManager.IMPORTANCE_DEFAULT);
                channel.enableVibration(true);
                notifManager.createNotificationChannel(channel);
            }
            builder = new NotificationCompat.Builder(context, channel_id)
                    .setChannelId(channel_id)
                    .setAutoCancel(true)
                    .setSmallIcon(R.drawable.iconotif)
                    .setTicker(notifTxt)
                    .setCustomContentView(smallView)
                    .setColor(ContextCompat.getColor(context, R.color.notif_color))
                    .setContentText(notifTxt)
                    .setContentIntent(contentIntent)
                    .setVibrate(new long[]{100, 100, 100, 200, 100, 500})
                    .setLights(Color.RED, 500, 500);
        } else {
            builder = new NotificationCompat.Builder(context, channel_id)
                    .setAutoCancel(true)
                    .setSmallIcon(R.drawable.iconotif)
                    .setTicker(notifTxt)
                    .setCustomContentView(smallView)
                    .setColor(ContextCompat.getColor(context, R.color.notif_color))
                    .setContentText(notifTxt)
                    .setContentIntent(contentIntent)
                    .setVibrate(new long[]{100, 100, 100, 200, 100, 500})
                    .setLights(Color.RED, 500, 500);
        }

        return builder;
    }

    /**
     * Adds a "type" entry to params naming the stored style ("ex", "yt" or "hl" for 0, 1 or 2) on
     * AsyncTask's shared serial executor. The entry therefore appears only after this method
     * returns, and params must be a mutable map. For an unset or unknown style the map is left as
     * it is and nothing is logged.
     */
    public void callFlurry(String showName, Map<String, String> params) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {

                int type = getNotifType();

                if (type == 0) {
                    params.put("type", "ex");
                } else if (type == 1) {
                    params.put("type", "yt");
                } else if (type == 2) {
                    params.put("type", "hl");
                } else {
                    return;
                }

                Log.e("NotificationTest749", "Show: " + showName);
            }
        });

    }
}
