/*
 * Hosts the Unity player view in a full-screen Android activity and answers calls that reach it as
 * public methods, most of which take a single String. These methods cover rewarded, interstitial
 * and banner ads through the GoogleAdManager singleton, a black fade overlay around interstitials,
 * camera torch blinks, vibration, sharing, store links and alarm-based reminders. Results go back
 * to Unity only through UnityPlayer.UnitySendMessage, as a target object, a method name and a
 * string. Lifecycle and input events are forwarded to both mUnityPlayer and the ad manager.
 * onCreate must run first, because it builds mUnityPlayer and creates the ads that nearly every
 * other method uses.
 */
package com.torvetro.gunsounds;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.torvetro.gunsounds.ads.GoogleAdManager;
import com.torvetro.gunsounds.ads.SessionInfo;
import com.torvetro.gunsounds.ads.interfaces.IAds;
import com.torvetro.gunsounds.ads.remoteconfig.RemoteBannerConfig;
import com.torvetro.gunsounds.ads.remoteconfig.RemoteInterstitialConfig;
import com.torvetro.gunsounds.ads.remoteconfig.RemoteRewardedConfig;
import com.torvetro.gunsounds.nativeads.view.LoaderView;
import com.torvetro.gunsounds.review.RateManager;
import com.torvetro.gunsounds.util.Ev;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.StringTokenizer;

public class UnityPlayerActivity extends Activity
{
	/**
	 * Request codes for the two weekly alarms, so each keeps its own PendingIntent; setRewardNotif
	 * uses _notifID_rew and the next two integers (100603, 100604, 100605), and DailyRewardNotif
	 * uses 100001.
	 */
	public static int _notifID1 = 100601;
	public static int _notifID2 = 100602;
	public static int _notifID_rew = 100603;
	
	/**
	 * Static, so the count survives activity recreation within the same process; Eclipse_Reklame1
	 * raises it on every call, and its first branch is possible only from the second call on.
	 */
	private static int brojReklama = 0;
	
	/**
	 * Legacy camera and its parameters, opened in onStart only below API 23 and released in onStop
	 * and onDestroy; flashLightOn uses them on those versions only.
	 */
	public static Camera cam;
	public static Camera.Parameters params;
	
	/** Which Unity message a watched rewarded ad answers: set by the call that showed it. */
	private String rewardMessage = "IzAS_OdgledaoVideo";

	/**
	 * Set by ShowBanner and cleared by HideBanner, which also clears f_someBaner_Prikazan.
	 */
	boolean f_Banners_allowed = false;
	boolean f_someBaner_Prikazan = false;
	boolean f_AdmobBan_Ucitan = false; //DA LI JE SPREMAN?
	boolean f_ISBan_Ucitan = false; //DA LI JE SPREMAN?
	String sSubject = "";

	/**
	 * Black full-screen overlay added above the Unity view; it stays GONE except while
	 * Eclipse_Reklame fades it in and out.
	 */
	RelativeLayout layout_fadeInOut;
	RelativeLayout layout1;
	RelativeLayout layout2;

	/**
	 * Both sets are rebuilt on every Eclipse_Reklame call, so the out set started from the in
	 * set's listener is always the one built in the same call.
	 */
	AnimatorSet mAnimationSet_In;
	AnimatorSet mAnimationSet_Out;


	protected UnityPlayer mUnityPlayer; // don't change the name of this variable; referenced from native code
	/**
	 * Static wrapper that both key handlers check for visibility before Unity sees the back key,
	 * but only while imaNative is true.
	 */
	public static RelativeLayout nativeAdWrapper;

	SharedPreferences packagePrefs;
	RateManager rateManager;
	Context mContext;
	/**
	 * Gates both the delayed call in onCreate and setRewardNotif itself, so no reward alarms are
	 * set while it is false.
	 */
	private boolean rewardNotifOn = false;// must be set to false if not using it.....

	/**
	 * Fixed switches: hasLng sends the language at startup, useFlash gates all camera work,
	 * imaNative gates back handling for the native wrapper, and imaInterNative makes back do
	 * nothing while a full-screen ad is showing.
	 */
	private boolean hasLng = true;
	private boolean childDir = false;
	private boolean useFlash = true;
	private boolean imaNative = false;
	private boolean imaInterNative = true;

	/**
	 * Assigned only inside prikaziContinue's UI-thread block, so it is null until prikaziContinue
	 * has run once.
	 */
	private LoaderView loaderView;
	/**
	 * Becomes true in onStart or after a camera grant, whenever the device reports a flash;
	 * flashLightOn does nothing while it is false.
	 */
	boolean camSupp = false;


	String ADM_REW_VIDEO = "";
	/**
	 * Absolute path of the last JPEG that createDirectoryAndSaveFile wrote, set before the write
	 * is attempted.
	 */
	public static String putanjaSlika;

	private String nativeAdsPath;




	/**
	 * Builds the Unity player and the ads, schedules reminders, then stacks the overlay above the
	 * Unity view; the order below matters because later steps read views and objects made by
	 * earlier ones.
	 */
	@Override
	protected void onCreate (Bundle savedInstanceState)
	{
		// A window feature must be requested before any content is set, so this comes first, ahead
		// even of super.onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);


		// The reminder's layout is picked once (0 to 2) and kept, the way RateManager keeps its flow.
		SharedPreferences rateData = getSharedPreferences(RateManager.STATE_DATA, MODE_PRIVATE);
		// -1 is the missing-key default, so a stored 0 counts as already chosen and is never
		// replaced.
		if (rateData.getInt("notifPosition", -1) == -1)
			rateData.edit().putInt("notifPosition", new Random().nextInt(3)).apply();

		Log.e("alarm", "App does not have have alarm");
		// The weekly alarms are registered 3 s and 6 s after start; each registration reuses its
		// request code with FLAG_UPDATE_CURRENT, so reopening the app replaces the alarm instead
		// of adding a second one.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				SetNotification(ActionDate(false), _notifID1);
			}
		}, 3000L);
		new Handler().postDelayed(new Runnable() {
			public void run() {
				SetNotification(ActionDate(true), _notifID2);
			}
		}, 6000L);
		if (rewardNotifOn)
			new Handler().postDelayed(new Runnable() {
				public void run() {
					setRewardNotif(_notifID_rew);
				}
			}, 4500L);


		// INT_ON_START holds "1" while the activity lives and onDestroy writes "0"; ad_count goes
		// back to "1" on each creation.
		write( "1" , "INT_ON_START");
		write( "1" , "ad_count");// reset counter


		mContext = getApplicationContext();
		mContext.getSharedPreferences(mContext.getPackageName(), 0);



		this.setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
		this.getWindow().setFormat(PixelFormat.RGBX_8888);
		// The player must exist before its settings are read; hide_status_bar defaults to true, so
		// the window is full screen unless Unity's settings turn it off.
		this.mUnityPlayer = new UnityPlayer(this);

		boolean isFullScreen =this.mUnityPlayer.getSettings().getBoolean("hide_status_bar", true);
		if (isFullScreen) this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// The layout must be set before for_unity can be found and before addContentView, which
		// puts the fade overlay on top of everything in it.
		setContentView(R.layout.act_main);

		// onVideoRewarded answers with whichever rewardMessage the last show call set. A native
		// interstitial resumes Unity 5 s after it opens and again when it closes, so Unity can get
		// nastaviContinueIzAS twice for one ad.
		GoogleAdManager.getInstance().createAds(this, new IAds() {
			@Override
			public void onVideoRewarded() {
				UnityPlayer.UnitySendMessage("MenuHolder", rewardMessage, "ima");
			}

			@Override
			public void onAudioAdShowed() {
			}

			@Override
			public void onAudioAdClosed() {
			}

			@Override
			public void onNativeInterstitialOpen() {
				new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
					@Override
					public void run() {
						hlp_nativeResumeUnity();
					}
				},5000);
			}

			@Override
			public void onNativeInterstitialClose() {
				hlp_nativeResumeUnity();
			}

			@Override
			public void onCrossPromoOpen() {
			}

			@Override
			public void onCrossPromoClose() {
			}

			@Override
			public void onCloseBannerClicked() {
			}
		});
		// Each remote config reports updates to the matching GoogleAdManager handler through a
		// method reference.
		RemoteInterstitialConfig.init(mContext, "UnityPlayerActivity", GoogleAdManager.getInstance()::onRemoteInterstitialConfigUpdated);
		RemoteBannerConfig.init(mContext, "UnityPlayerActivity", GoogleAdManager.getInstance()::onRemoteBannerConfigUpdated);
		RemoteRewardedConfig.init(mContext, "UnityPlayerActivity", GoogleAdManager.getInstance()::onRemoteRewardedConfigUpdated);

		((RelativeLayout)this.findViewById(R.id.for_unity)).addView(this.mUnityPlayer.getView(), ViewGroup.LayoutParams.MATCH_PARENT , ViewGroup.LayoutParams.MATCH_PARENT );


		layout_fadeInOut = new RelativeLayout(getApplicationContext());
		layout_fadeInOut.setVisibility(View.GONE);
		addContentView(layout_fadeInOut, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT , ViewGroup.LayoutParams.MATCH_PARENT ));

		// The progress panel is added only on API 14 and up; below that, the overlay is plain
		// black.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			RelativeLayout panel1 = (RelativeLayout) getLayoutInflater().inflate(R.layout.pgbar_ads,null);
			layout_fadeInOut.addView(panel1, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT , ViewGroup.LayoutParams.MATCH_PARENT ));
		}

		layout_fadeInOut.setBackgroundColor(Color.parseColor("#000000"));

		// swallow clicks while the overlay is shown
		layout_fadeInOut.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		// Focus goes to the Unity view so that key events reach the player.
		this.mUnityPlayer.requestFocus();


		// When the language string resource is missing, Unity is still told a language, local_en,
		// so the _LNG object always gets one reply.
		if (hasLng){
			try {
				UnityPlayer.UnitySendMessage("_LNG", "SetLanguage", getResources().getString(R.string.language_set));
			}catch (Resources.NotFoundException e){
				UnityPlayer.UnitySendMessage("_LNG", "SetLanguage", "local_en");// default to local_en
				e.printStackTrace();
			}
		}



		// Created after the Unity view is set up; setSessionCount runs once per activity creation,
		// not on each resume.
		rateManager = new RateManager(this);
		rateManager.setSessionCount();

	}//OnCreate


	/**
	 * Replies only when a rewarded ad is loaded; with none, nothing is sent and Unity keeps
	 * whatever status it had before.
	 */
	public void ImaLiInterRewarded(String str){
		Log.e("ImaLiInterstRewarded", "?");
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (GoogleAdManager.getInstance().isRewardedAdAvailable()) {
					Log.e("ImaLiIntReward", "ima AdMob!!");
					try {
						Log.e("ImaLiIntReward", "pokusaj slanja ima admob!!");
						UnityPlayer.UnitySendMessage("MenuHolder", "IzAS_statusRewardInt", "ima");
						Log.e("ImaLiIntReward", "posle slanja ima admob!!");
					}catch (Resources.NotFoundException e){
						e.printStackTrace();
						Log.e("ImaLiIntReward", "greska slanja ima admob!!"+e.toString());
					}
				}
			}
		});
	}

	/**
	 * rewardMessage must be set before showRewarded, so that the later onVideoRewarded callback
	 * answers IzAS_OdgledaoInter; with no ad loaded, nothing happens and the previous message
	 * stays.
	 */
	public void showRewardedInterstitial(String str){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (GoogleAdManager.getInstance().isRewardedAdAvailable()) {
					rewardMessage = "IzAS_OdgledaoInter";
					GoogleAdManager.getInstance().showRewarded();
				}
			}
		});


	}

	/**
	 * The same check as ImaLiInterRewarded, answered on IzAS_statusRewardVideo instead.
	 */
	public void ImaLiVideoReward(String str){
		Log.e("ImaLiVideoReward", "?");
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
		if (GoogleAdManager.getInstance().isRewardedAdAvailable()){
			Log.e("ImaLiVideoReward", "ima AdMob!!");
			try{
				Log.e("ImaLiVideoReward", "pokusaj slanja ima admob!!");
				UnityPlayer.UnitySendMessage( "MenuHolder", "IzAS_statusRewardVideo" , "ima");
				Log.e("ImaLiVideoReward", "posle slanja ima admob!!");
			}catch (Resources.NotFoundException e){
				e.printStackTrace();
				Log.e("ImaLiVideoReward", "greska slanja ima admob!!"+e.toString());
			}
		}
			}
		});
	}


	/**
	 * nextInt(100) gives 0 to 99, and "> 1" passes 98 of those values, so for 0 and 1 (2 in 100
	 * calls) no ad is shown and Unity gets no reply.
	 */
	public void ShowRewardVide0(String str){

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
		if (new Random().nextInt(100) > 1)// sometimes show
			if (GoogleAdManager.getInstance().isRewardedAdAvailable()){
				try{
					rewardMessage = "IzAS_OdgledaoVideo";
					GoogleAdManager.getInstance().showRewarded();
					Log.e("!!!  reward video","ADM_rew_video.show");
				}catch (Resources.NotFoundException e){
					e.printStackTrace();
				}
			}
			}
		});
	}


	/**
	 * 7 * 24 * 3600 * 1000 is 604,800,000 ms, one week, which still fits in an int (limit
	 * 2,147,483,647). The intent carries no extras, so only the request code tells the two weekly
	 * alarms apart.
	 */
	public void SetNotification(Calendar calendar, int notifId) {
		Intent intent = new Intent(UnityPlayerActivity.this, NotifReceiver2.class);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), notifId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), 7 * 24 * 3600 * 1000, pendingIntent);
	}

	// Banners

	//SHOW BANNER IF ANY IS REQUESTED AND LOADED
	public void ShowBanner( String str){
		// The allow flag is set before delegating, and the string goes to the manager unchanged.
		Log.e("ShowBanner", "ShowBanner");
		f_Banners_allowed = true;
		ShowBanner_if_requested( str);
	}
	/**
	 * Does not read f_Banners_allowed; whether a banner is ready and shown is decided inside
	 * GoogleAdManager on the UI thread.
	 */
	public void ShowBanner_if_requested( String str){
		runOnUiThread(new Runnable() {

			@Override
			public void run() {

				GoogleAdManager.getInstance().showBanner(str);
			}
		});

	}
	/**
	 * The flags are cleared at once on the calling thread, while the hide itself is queued for the
	 * UI thread.
	 */
	public void HideBanner( String str){
		f_Banners_allowed = false;
		f_someBaner_Prikazan  = false;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				GoogleAdManager.getInstance().hideBanner();
				Log.e("BAN","HideBanner admob banner");
			}
		});
	}



	/**
	 * Timeline: the overlay appears and Unity pauses; the alpha goes from 0.1 to 1.0 over 1250 ms;
	 * the interstitial attempt is queued; 1250 ms later Unity resumes and the alpha goes back to
	 * 0.1 over 1250 ms; then the overlay is hidden, about 3750 ms in all. The subject is kept in
	 * sSubject, so a second call before the fade-in ends replaces the subject passed on.
	 */
	public void Eclipse_Reklame(final String subject) {

		sSubject = subject;
		Log.e("Eclipse_Reklame", ":" + subject);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				layout_fadeInOut.setVisibility(View.VISIBLE);
				mUnityPlayer.pause();

				ObjectAnimator obji = ObjectAnimator.ofFloat(layout_fadeInOut, "alpha", new float[] { 0.1F, 1.0F });
				obji.setDuration(1250L);

				ObjectAnimator objOut = ObjectAnimator.ofFloat(layout_fadeInOut, "alpha", new float[] { 1.0F, 0.1F });
				objOut.setDuration(1250L);

				mAnimationSet_In = new AnimatorSet();
				mAnimationSet_Out = new AnimatorSet();


				mAnimationSet_In.play(obji);
				mAnimationSet_Out.play(objOut);

				mAnimationSet_In.addListener(new AnimatorListenerAdapter()
				{
					public void onAnimationEnd(Animator animation)
					{
						super.onAnimationEnd(animation);

						// A zero delay still defers the ad attempt until this listener has
						// returned.
						new Handler().postDelayed(new Runnable() {
							public void run() {
								Eclipse_Reklame1(sSubject);
							}
						}, 0);
						// Unity resumes and the fade-out starts 1250 ms after the fade-in ends,
						// while the ad may already be covering the screen.
						new Handler().postDelayed(new Runnable() {
							public void run() {
								mUnityPlayer.resume();
								mAnimationSet_Out.start();
							}
						}, 1250);

					}
				});

				mAnimationSet_Out.addListener(new AnimatorListenerAdapter()
				{
					public void onAnimationEnd(Animator animation)
					{
						super.onAnimationEnd(animation);
						layout_fadeInOut.setVisibility(View.GONE);
					}
				});

				mAnimationSet_In.start();
			}
		});
	}

	public void Eclipse_Reklame1(final String subject ) {


		// The counter rises on the calling thread before the UI block runs, so the very first call
		// always takes the second branch.
		brojReklama = brojReklama + 1;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {

				// 20% chance (from the second ad on) to prefer the AdMob interstitial
				// The manager's pattern picks native, AdMob or LevelPlay, so both branches ask it.
				if (new Random().nextInt(100) <= 20 && brojReklama >= 2) {
					if (GoogleAdManager.getInstance().isInterstitialAdAvailable()) {
						GoogleAdManager.getInstance().showInterstitial(false);
						Ev.log(mContext, "Ad Shown", "AdMob_Int");
					} else {
						Ev.log(mContext, "Ad", "NoFill 20%");
						Log.e("AdsS: ", "NoFill 20% !!!");
					}
				} else {
					if (GoogleAdManager.getInstance().isInterstitialAdAvailable()) {
						GoogleAdManager.getInstance().showInterstitial(false);
						Ev.log(mContext, "Ad Shown", "Admob Native");
					} else {
						Ev.log(mContext, "Ad", "NoFill 80%");
						Log.e("AdsS: ", "NoFill 80% !!!");
					}
				}
			}
		});






	}


	public void reklama_Home_NoAdmob( final String str) {
		Log.e("!!! NoAdmob", "reklama_Home_NoAdmob");
	}

	/**
	 * Needs useFlash and the camera permission; flashLightOn then also needs camSupp, and anything
	 * it throws is only printed.
	 */
	public void Flash( String str ){
		if( useFlash )
			if(HasCameraaPremission())
				try {
					flashLightOn( "" );
				} catch (Exception e1) {
					e1.printStackTrace();
				}
	}
	public void flashLightOff( String str  )
	{
	}
	/**
	 * The vibration is posted before the parse, so a message that is not a number only prints its
	 * exception, and the 30 ms buzz still starts 100 ms later. The "0" prefix turns an empty
	 * message into "0".
	 */
	public void Vibrate(String message){

		try{
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				public void run() {

					Vibrator v = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
					v.vibrate(30);
				}
			}, 100);

			Integer.valueOf("0"+message);
		} catch (Exception e) {

			e.printStackTrace();

		}

	}
/**
 * At API 23 and below it returns true without asking the system.
 */
public boolean HasCameraaPremission(){
	if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
		return true;
	} else {
		return ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
	}
	}
	/**
	 * Request code 1 is the camera's alone (RequestReadWritePremission asks with 2), so only a camera
	 * result lands in case 1 of onRequestPermissionsResult and is reported to Unity.
	 */
	public void RequestCameraPremission(){
		ActivityCompat.requestPermissions( UnityPlayerActivity.this, new String[]{Manifest.permission.CAMERA}, 1);
	}
	 /**
	  * Only request code 1 is acted on; a code 2 storage result changes nothing, so a storage
	  * action has to be called again after the grant. An empty grantResults, as when the dialog is
	  * cancelled, counts as denied and sends "false".
	  */
	 @Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode)
		{
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					UnityPlayer.UnitySendMessage("ToyInst(Clone)" , "GivePremissionToCameraFromAS", "true");
					// permission was granted
					try {
						// A grant turns on camSupp when a flash exists, but the legacy Camera is
						// not opened here; below API 23 only onStart opens it.
						if (this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH))
						{
							camSupp = true;
							if (Build.VERSION.SDK_INT < 23) {
							}
						}
					}catch (Exception e){
						e.printStackTrace();
					}
				} else {
					UnityPlayer.UnitySendMessage("ToyInst(Clone)" , "GivePremissionToCameraFromAS"  , "false" );
				}
				return;
			}
		}}
	/**
	 * Blinks the torch: on at 50 ms and off at 100 ms, about a 50 ms flash. From API 23 it
	 * switches the first id in getCameraIdList; below that it uses the static cam and params from
	 * onStart. The outer catch covers only the posting, because both runnables run later on the
	 * main looper with their own catches.
	 */
	public void flashLightOn( String str)
	{

		try {
			if( camSupp) {

				// torch on after 50 ms
				new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
					public void run() {

						if (Build.VERSION.SDK_INT >= 23) {

							CameraManager camManager;
							camManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
							try {
								camManager.setTorchMode(camManager.getCameraIdList()[0], true);
							} catch (CameraAccessException e) {
								e.printStackTrace();
							}

						} else {

							try {
								if (params.getSupportedFlashModes().contains(Camera.Parameters.FLASH_MODE_TORCH)) {

									params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
									cam.setParameters(params);

								}
							} catch (Exception e) {
								e.printStackTrace();

							}
						}

					}
				}, 50);
				// torch off after 100 ms
				new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
					public void run() {
						if (Build.VERSION.SDK_INT >= 23) {

							CameraManager camManager;
							camManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
							try {
								camManager.setTorchMode(camManager.getCameraIdList()[0], false);
							} catch (CameraAccessException e) {
								e.printStackTrace();
							}

						} else {

							try {
								params.setFlashMode("off");
								cam.setParameters(params);

							} catch (Exception e) {
								e.printStackTrace();
							}
						}

					}
				}, 100);

			}

		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(getBaseContext(), "Exception flashLightOn()",
					Toast.LENGTH_SHORT).show();
		}

	}


	/**
	 * Shares a plain-text link to this package's store page, always through a chooser.
	 */
	public void Share( String str ){
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("text/plain");
		share.putExtra(Intent.EXTRA_SUBJECT, "Check out our Apps at: https://play.google.com/store/apps/details?id=" + getPackageName());
		share.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + getPackageName());

		startActivity(Intent.createChooser(share, "Share"));
	}

	/**
	 * Tries the market scheme first; if no app handles it, the same page opens as a web URL.
	 */
	public void Rate( String str ) {
		Uri uri = Uri.parse("market://details?id=" + getPackageName());
		Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
		try {
			startActivity(goToMarket);
		} catch (ActivityNotFoundException e) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
		}
	}

	/**
	 * Any exception from the first start, not just a missing handler, falls back to the web search
	 * page.
	 */
	public void More( String str ){
		try {
			startActivity(new Intent("android.intent.action.VIEW", Uri.parse("market://developer?id=SampleStudio")));
		} catch (java.lang.Exception e){
			startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/search?q=pub:SampleStudio")));}
	}
	/**
	 * The argument is appended as a package id; if no activity can open it, the call quietly does
	 * nothing.
	 */
	public void OpenStore(String playstore_link){
		try {
			startActivity( new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/details?id=" + playstore_link)));
		} catch (ActivityNotFoundException e) {
		}
	}

	/**
	 * Resumes Unity at once, then sets up the loader on the UI thread. The 500 ms delay lets that
	 * block assign loaderView first; the GONE then VISIBLE toggle restarts the loader's animation.
	 */
	public void prikaziContinue( String str){
		Log.e("!!!","prikaziContinue");
		mUnityPlayer.resume();

		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			public void run() {
				Log.e("!!!","prikaziContinue 2500");
			loaderView.setVisibility(View.GONE);
			loaderView.setVisibility(View.VISIBLE);//animation not showd wodn gone
			}
		},500);


		runOnUiThread(new Runnable() {
			@Override
			public void run() {

				loaderView = findViewById(R.id.loader_view);
				loaderView.setOnContinueClickListener(new LoaderView.OnContinueClickListener() {
					@Override
					public void ContinueButtonClicked() {
						// The interstitial is tried only when no app-open ad was just shown;
						// otherwise Continue just resumes Unity.
						if (!GoogleAdManager.getInstance().wasAppOpenJustShown()){
				// When an interstitial shows, Unity resumes once it is closed. When none is
				// available, Unity resumes and the fade-and-ad sequence runs instead.
				if (GoogleAdManager.getInstance().isInterstitialAdAvailable()) {
							GoogleAdManager.getInstance().showInterstitialWithCallbacks(true, null, new Runnable() {
								@Override
								public void run() {
									hlp_nativeResumeUnity();
								}
							});
						} else{

				// Unity is resumed first, and then Eclipse_Reklame pauses it again for the fade,
				// resuming it 1250 ms after the fade-in ends.
				hlp_nativeResumeUnity();

				Eclipse_Reklame("nesto 2");}
						}else{
							hlp_nativeResumeUnity();
						}
					}
				});
				loaderView.ShowLoader();
			}
		});
	}

/**
 * Shared by the ad callbacks, the Continue button and the back key, so the Main Camera object may
 * receive nastaviContinueIzAS more than once for a single ad.
 */
void hlp_nativeResumeUnity() {
				mUnityPlayer.resume();
				UnityPlayer.UnitySendMessage("Main Camera", "nastaviContinueIzAS" , "ok" );
			}



	/**
	 * SessionInfo.onForeground pairs with onBackground in onStop. Below API 23 the legacy camera
	 * is opened with the flash off and its preview running; if opening throws, the error is only
	 * printed and camSupp stays true.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		SessionInfo.onForeground();
		GoogleAdManager.getInstance().onStart(this);

		if (useFlash) {
			try {
				if (this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH))
				{
					camSupp = true;
					if (Build.VERSION.SDK_INT < 23) {
						cam = Camera.open();
						params = cam.getParameters();

						params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
						cam.setParameters(params);
						cam.startPreview();
					}

				}

			}catch (Exception e){
				e.printStackTrace();
			}
		}

	}
	/**
	 * Releases the legacy camera below API 23, the same range onStart opens it in; setting cam to
	 * null lets the next onStart open it again.
	 */
	@Override
	protected void onStop() { // Called when activity no longer visible
		super.onStop();
		SessionInfo.onBackground();


		if(!useFlash) return;

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M){

			if(cam!=null) {
				try {
					cam.stopPreview();
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					cam.release();
				} catch (Exception e) {
					e.printStackTrace();
				}
				cam = null;
			}
		}

	}


	/**
	 * super is never called, so the back key never closes the activity from here; it only resumes
	 * Unity while a full-screen ad is showing.
	 */
	@Override
	public void onBackPressed () {
		if (GoogleAdManager.getInstance().isAnyFullscreenShowing()) {
			Log.e("!!!","onBackPressed 2");
			hlp_nativeResumeUnity();
		}
	}


	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		// Tells the manager that the user is leaving by choice, for example by pressing home.
		GoogleAdManager.getInstance().noteUserLeaveHint();
	}

	// Quit Unity
	@Override protected void onDestroy ()
	{

		// The order is: ads are torn down, the start flag is written "0", Unity quits, then the
		// legacy camera is released. Each camera call has its own try, so a failing stopPreview,
		// even on a null cam, does not skip release.
		GoogleAdManager.getInstance().onDestroy();


		write( "0" , "INT_ON_START");



		this.mUnityPlayer.quit();

		if( useFlash && this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)  ){
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
				try {
					cam.stopPreview();
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					cam.release();
				} catch (Exception e) {
					e.printStackTrace();
				}
				cam = null;
			}}// if
		super.onDestroy();


	}

	// Pause Unity
	@Override protected void onPause ()
	{

		// The manager pauses before Unity; onResume below does it the other way round, resuming
		// Unity first.
		super.onPause();

		GoogleAdManager.getInstance().onPause(this);


		mUnityPlayer.pause();
	}

	// Resume Unity
	@Override protected void onResume ()
	{
		super.onResume();
		this.mUnityPlayer.resume();
		GoogleAdManager.getInstance().onResume(this);

	}



	/**
	 * daysLeft defaults to 7 and is written back so that the key exists; commit writes it
	 * synchronously.
	 */
	public void setRewardNotif(int notifIdRew) {

		if(  !rewardNotifOn ) return;// skip when reward notifications are off


		String PREFS_NAME = mContext.getPackageName() + ".v2.playerprefs";
		SharedPreferences sharedPreferences = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		int daysLeft = sharedPreferences.getInt("daysLeft",7);

		//update daysLeft if no key in prefs
		sharedPreferences.edit().putInt("daysLeft", daysLeft).commit();

		// Sets one-shot alarms at 18:30:30 on each of the next three days, using request codes
		// notifIdRew, +1 and +2, only while daysLeft is above 1, 2 and 3. For example, daysLeft 2
		// gives only tomorrow's alarm, and the default 7 gives all three.
		Calendar update =Calendar.getInstance();
		update.set(Calendar.HOUR_OF_DAY, 18);
		update.set(Calendar.MINUTE, 30);
		update.set(Calendar.SECOND, 30);


		update.add(Calendar.DATE, 1);


		DateFormat formatter = new SimpleDateFormat("EEE yyyy/MM/dd HH:mm:ss");
		Log.e("ALARM 1", formatter.format(update.getTime()));

		// Register a notification on each of the following days
		if(daysLeft > 1) {
			Intent intent = new Intent(UnityPlayerActivity.this, NotifReceiver2.class);
			intent.putExtra("notifType", "rew");
			PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), notifIdRew, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			alarmManager.set(AlarmManager.RTC_WAKEUP, update.getTimeInMillis(), pendingIntent);
		}
		update.add(Calendar.DATE, 1);
		Log.e("ALARM 2", formatter.format(update.getTime()));
		if(daysLeft >2) {
			Intent intent1 = new Intent(UnityPlayerActivity.this, NotifReceiver2.class);
			intent1.putExtra("notifType", "rew");
			PendingIntent pendingIntent1 = PendingIntent.getBroadcast(getApplicationContext(), notifIdRew + 1, intent1, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			AlarmManager alarmManager1 = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			alarmManager1.set(AlarmManager.RTC_WAKEUP, update.getTimeInMillis(), pendingIntent1);
		}
		update.add(Calendar.DATE, 1);
		Log.e("ALARM 2", formatter.format(update.getTime()));

		if(daysLeft>3) {
			Intent intent2 = new Intent(UnityPlayerActivity.this, NotifReceiver2.class);
			intent2.putExtra("notifType", "rew");
			PendingIntent pendingIntent2 = PendingIntent.getBroadcast(getApplicationContext(), notifIdRew + 2, intent2, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			AlarmManager alarmManager2 = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			alarmManager2.set(AlarmManager.RTC_WAKEUP, update.getTimeInMillis(), pendingIntent2);
		}
	}


	/**
	 * Moves to Tuesday (opt false) or Friday (opt true) of the Calendar's current week, whose
	 * start depends on the locale, at 19:00:00, then adds a day, so the target is Wednesday or
	 * Saturday. A target in the past, or less than 24 h ahead, moves one week on. For example, on
	 * Tuesday at 20:00 with opt false: Tuesday 19:00, plus one day is Wednesday 19:00, which is 23
	 * h away, so the result is the following Wednesday.
	 */
	public Calendar ActionDate(boolean opt) {
		Calendar presentDate = Calendar.getInstance();

		Calendar update =Calendar.getInstance();

		if(opt == true){
			update.set(Calendar.DAY_OF_WEEK, Calendar.FRIDAY);
		}else { // *
			update.set(Calendar.DAY_OF_WEEK, Calendar.TUESDAY);
		}// *

		update.set(Calendar.HOUR_OF_DAY, 19);
		update.set(Calendar.MINUTE, 00);
		update.set(Calendar.SECOND, 00);
		update.add(Calendar.DATE, 1);

		long populateTime = update.getTimeInMillis() - presentDate.getTimeInMillis();
		// If populate time is negative, add an entire week before the next execution
		if (populateTime <= 0) {
			update.add(Calendar.DATE, 7);
		} // If populate time is less than 1 day from now, add an entire week...	// 1 day in milliseconds is 86400000
		else if (update.getTimeInMillis() - presentDate.getTimeInMillis() < AlarmManager.INTERVAL_DAY) {
			update.add(Calendar.DATE, 7);
		}

		DateFormat formatter = new SimpleDateFormat("EEE yyyy/MM/dd HH:mm:ss");
		Log.e("ALARM",formatter.format(update.getTime()));


		Ev.log(this, "Alarm Set ->", formatter.format(update.getTime()));


		return update;
	}


	// Input format: "<event>***<click value>"
	public void callFlurry( final String str) {
		Log.e("filter", "flurry"+str+"!!!!");
		// StringTokenizer treats each '*' as a delimiter, not the three-character string, so
		// "Shot***Pistol" gives "Shot" and "Pistol". Input without a second token throws
		// NoSuchElementException out of this method.
		StringTokenizer st = new StringTokenizer(str,"***");
		String part1 = st.nextToken();
		String part2 = st.nextToken();
		Log.e("part1",part1);
		Log.e("part2",part2);
		Ev.log(this, part1, part2);


	}

	public void callFlurry_single( final String str) {
		Log.e("filter", "callFlurry_single"+str+"!!!!");
		Ev.log(this, str, "");
	}


	/**
	 * Without the storage permission, it asks for it and returns without saving, so the call must
	 * be repeated after a grant. An existing file with the same name is deleted, the bitmap is
	 * written as a JPEG at quality 100, and the media scanner is told about the file.
	 */
	private void createDirectoryAndSaveFile(Bitmap imageToSave, String fileName) {
		Log.e("WallpaperTest123", "setImageAsWallpaperPicker: 2: " + fileName);
		if (!HasReadWritePremission()) {
			RequestReadWritePremission();
			return;
		}
		String dirPath = Environment.getExternalStorageDirectory().getPath() + "/Pictures/SampleStudio";
		if (!new File(dirPath).exists()) {
			new File(dirPath).mkdirs();
		}
		File file = new File(new File(dirPath), fileName + ".jpg");
		putanjaSlika = dirPath + "/" + fileName + ".jpg";
		if (file.exists()) {
			file.delete();
		}
		try {
			FileOutputStream fOut = new FileOutputStream(file);
			imageToSave.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
			fOut.flush();
			fOut.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		MediaScannerConnection.scanFile(this, new String[]{file.getAbsolutePath()}, null,
				new MediaScannerConnection.OnScanCompletedListener() {
					@Override
					public void onScanCompleted(String path, Uri uri) {
					}
				});
		Toast.makeText(this, "Image Saved", Toast.LENGTH_SHORT).show();
	}

	/**
	 * Builds the same folder and ".jpg" name that createDirectoryAndSaveFile writes, so the image
	 * must have been saved under that name first; the send is started directly, with no chooser.
	 */
	public void ShareMore(String imageName) {
		if (!HasReadWritePremission()) {
			RequestReadWritePremission();
			return;
		}
		Intent share = new Intent();
		if (Build.VERSION.SDK_INT >= 24) {
			// allow sharing file:// URIs on API 24+
			try {
				StrictMode.class.getMethod("disableDeathOnFileUriExposure").invoke(null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			Log.e("!!!LOW SDK", "hasPremission");
		}
		String imagePath = "file://" + Environment.getExternalStorageDirectory().getPath() + "/Pictures/SampleStudio/" + imageName
				+ ".jpg";
		share.setAction(Intent.ACTION_SEND);
		share.putExtra(Intent.EXTRA_STREAM, Uri.parse(imagePath));
		share.setType("image/jpeg");
		startActivity(share);
	}

	public boolean HasReadWritePremission() {
		// Below API 23 there are no runtime permissions: report granted without asking the system.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			Log.e("!!!LOW SDK", "hasPremission");
			return true;
		}
		if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			Log.e("!!!PREMISSIoN", "hasPremission TRUE");
			return true;
		}
		Log.e("!!!PREMISSIoN", "hasPremission FALSE");
		return false;
	}

	/**
	 * Uses request code 2, which onRequestPermissionsResult does not act on.
	 */
	public void RequestReadWritePremission() {
		ActivityCompat.requestPermissions(UnityPlayerActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
		Log.e("!!!PREMISSIoN", "RequestReadWritePremission");
	}

	public void SetDailyRewardNotif(String str) {
		DailyRewardNotif(mContext);
	}

	/**
	 * Targets 24 h from now; if that hour is 20 to 23, it moves to hour 18 on the same date. For
	 * example, 21:15 now gives 18:15 tomorrow. FLAG_NO_CREATE returns null when no PendingIntent
	 * with code 100001 exists; intent matching ignores extras, so the check finds the alarm that
	 * was set with notifID.
	 */
	void DailyRewardNotif(Context context) {
		Calendar update = Calendar.getInstance();
		update.setTimeInMillis(Calendar.getInstance().getTimeInMillis() + AlarmManager.INTERVAL_DAY);
		if (update.get(Calendar.HOUR_OF_DAY) > 19) {
			update.set(Calendar.HOUR_OF_DAY, 18);
		}
		Log.e("ALARMTIMEDNOTIFICATION", new SimpleDateFormat("EEE yyyy/MM/dd HH:mm:ss").format(update.getTime()));
		// only schedule if no such alarm is pending yet
		boolean alarmUp = PendingIntent.getBroadcast(getApplicationContext(), 100001,
				new Intent(UnityPlayerActivity.this, NotifReceiver2.class), PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE) != null;
		if (!alarmUp) {
			Intent intent = new Intent(UnityPlayerActivity.this, NotifReceiver2.class);
			intent.putExtra("notifID", 100001);
			PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 100001, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			alarmManager.set(AlarmManager.RTC_WAKEUP, update.getTimeInMillis(), pendingIntent);
		}
	}


	/**
	 * MODE_PRIVATE replaces the whole file on each write; a failed write is only printed, and the
	 * file keeps whatever state it was left in.
	 */
	public void write( String data, String filename ) {
		FileOutputStream fOut;
		try {
			fOut = openFileOutput( filename , MODE_PRIVATE );
			fOut.write( data.getBytes());
			fOut.close();
		} catch ( FileNotFoundException e ) {
			e.printStackTrace();
		} catch ( IOException e )  {
			e.printStackTrace();
		}

	}

	public String read( String filename){
		String eData = "";
		// The stream is closed on every path. An empty file gives an empty buffer, which read
		// fills with 0 bytes, never -1, so the loop stops at the first read that gives none.
		try (FileInputStream fin = openFileInput( filename )) {
			// For a local file, available() gives its remaining length, so a single buffer holds
			// all of it, for example 1 byte for "1"; a missing file returns "".
			byte[] b = new byte[ fin.available() ];
			while  ( fin.read( b ) > 0 )
			{
			}


			eData += new String( b );

		} catch ( FileNotFoundException e )  {
			e.printStackTrace();
		} catch ( IOException e ) {
			e.printStackTrace();
		}
		return eData;

	}



	@Override public void onConfigurationChanged (Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// Unity needs the new configuration so that its own layout follows rotation and other
		// changes.
		this.mUnityPlayer.configurationChanged(newConfig);
	}

	@Override public void onWindowFocusChanged (boolean hasFocus) {
		super.onWindowFocusChanged( hasFocus );
		mUnityPlayer.windowFocusChanged( hasFocus );
	}
	@Override public boolean dispatchKeyEvent (KeyEvent event)
	{
		// Only ACTION_MULTIPLE is injected here; every other key event goes through normal
		// dispatch to onKeyDown or onKeyUp, which inject it themselves.
		if (event.getAction() == KeyEvent.ACTION_MULTIPLE)
			return this.mUnityPlayer.injectEvent(event);
		return super.dispatchKeyEvent(event);
	}


	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// A back release while the native wrapper is visible is consumed here, so Unity never sees
		// it.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Log.e("onBackPressed", "!!");
			if (imaNative && nativeAdWrapper != null && nativeAdWrapper.getVisibility() == View.VISIBLE){
				Log.e("onBackPressed", "!!nativeAdWrapper visible");
				destroy_Native_AdMob();
				return true;
			}
		}

		return mUnityPlayer.injectEvent(event);
		}


	@Override public boolean onKeyDown (int keyCode, KeyEvent event) {


		// The back key is handled in order: the manager's own back handling first, then the native
		// wrapper, then swallowing while a full-screen ad shows; only back keys that pass all
		// three, and every other key, reach Unity.
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			Log.e("onBackPressed", "!!");
			// A visible native exit ad closes first.
			if (GoogleAdManager.getInstance().onBackPressed()) return true;
			if (imaNative && nativeAdWrapper != null && nativeAdWrapper.getVisibility() == View.VISIBLE){
				Log.e("onBackPressed", "!!nativeAdWrapper visible");
				destroy_Native_AdMob();
				return true;
			}


if (imaInterNative && GoogleAdManager.getInstance().isAnyFullscreenShowing()){

	return true;
}
		}


		return mUnityPlayer.injectEvent(event);
	}



	@Override public boolean onTouchEvent (MotionEvent event)
	{
		// All touches go to the Unity player, as do joystick and other generic motion events
		// below.
		return this.mUnityPlayer.injectEvent(event);
	}

	@Override public boolean onGenericMotionEvent(MotionEvent event)
	{
		return this.mUnityPlayer.injectEvent(event);
	}


	public void show_custom_exit(String str){
try{
	// The review dialog is shown on the calling thread, while the exit dialog and banner hide run
	// on the UI thread; any Error or Exception from either path is swallowed.
	if (rateManager.canShowReview())
		rateManager.showReviewDialog();
	else runOnUiThread(new Runnable() {
		@Override
		public void run() {
			GoogleAdManager.getInstance().showExitDialog();
			HideBanner("str");
		}
	});
} catch (Error | Exception e){}
	}





	/**NATIVE ADS OBJECTS********************************************************************************************/

	private void SaveNativeAdImageToDirectory(Bitmap img, String imageName) {
	}
	private void DeleteNativeAdsContent(){
	}

	public void prikaziNativeP(){}
	public void refresh_Native_AdMob(){}

	public void destroy_Native_AdMob(){}


	public static Bitmap DrawableToBitmap(Drawable drawable){ return null;}
	/**
	 * Click handler that closes the native ad through destroy_Native_AdMob.
	 */
	public void close_uni(View view){
		destroy_Native_AdMob();
	}



	public void SetNativeAdsPath(final String nativeAdsJsonPath){}

	public void SetNativeAdsPathInUnity(final String nativeAdsJsonPath){}
}
