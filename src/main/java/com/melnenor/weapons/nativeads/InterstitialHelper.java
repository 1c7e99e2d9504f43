/*
 * Shows a full-screen native ad that lives in the activity layout and reports its lifecycle back
 * to the host. LoadAllInterstititalsOnStart starts the first load. CallInterstitial then shows the
 * ad if it has finished loading, or starts another load and returns false. Closing the ad clears
 * the cached view reference, so the next load looks the view up again and registers a fresh
 * listener. Back presses go through onBackPressed so that a visible ad is closed before the
 * activity handles the key.
 */
package com.melnenor.weapons.nativeads;

import android.app.Activity;
import android.util.Log;

import com.melnenor.weapons.R;

public class InterstitialHelper {
    InterstitialHelperInterface interstitialHelperInterface;
    /**
     * Cached ad view, found in activityInstance by id; null until the first load and again after
     * each close.
     */
    AdMobNativeFullScreenInterstitial adMobNativeFullScreenInterstitial;
    public Activity activityInstance = null;

    public InterstitialHelper(Activity activity){
        activityInstance = activity;

        System.currentTimeMillis();

    }

    public void setInterstitialHelperInterface(InterstitialHelperInterface helperInterface){
        interstitialHelperInterface = helperInterface;
    }

    /**
     * Only starts a load and shows nothing; call it early so CallInterstitial finds a loaded ad
     * later.
     */
    public void LoadAllInterstititalsOnStart(){

        loadNativeFullScreenInterstitial();

    }
    /**
     * Returns true only when an ad was already loaded and has now been shown; otherwise a new load
     * is started and the caller should go on without an ad.
     */
    public boolean CallInterstitial(Activity activity,String location){

        if (CustomNativeInterstitialReadyAnPlayed()){
            return true;
        }

        return false;
    }

    private void loadNativeFullScreenInterstitial(){

        // Without an activity there is no view to find, so the load is skipped quietly.
        if (activityInstance == null){ return;}
        // The listener is attached only when the view is first looked up, so repeated loads reuse
        // one listener until a close clears the field.
        if (adMobNativeFullScreenInterstitial == null){
            adMobNativeFullScreenInterstitial = (AdMobNativeFullScreenInterstitial)activityInstance.findViewById(R.id.native_fullscreen_interstitial);
            adMobNativeFullScreenInterstitial.setAdMobNativeFullScreenInterface(new AdMobNativeFullScreenInterstitial.AdMobNativeFullScreenInterface() {
                @Override
                public void onInterstitialFailedToLoad() {
                    Log.e("!!!","onInterstitialFailedToLoadNAT");

                }

                @Override
                public void onInterstitialLoaded() {
                    Log.e("!!!","onInterstitialLoaded");

                }

                @Override
                public void onInterstitalShown() {
                    Log.e("!!!","onInterstitalShown");

                }

                @Override
                public void onInterstitialClosed() {
                    Log.e("!!!","i onInterstitialClosed");
                    // Nulling the field after closing makes the next load look the view up again
                    // and attach a new listener.
                    adMobNativeFullScreenInterstitial.CloseInterstititial();
                    adMobNativeFullScreenInterstitial = null;


                }

                @Override
                public void OnNativeOpened() {
                    Log.e("!!!","i OnNativeOpened");

                    // Forwarded straight to the host, so setInterstitialHelperInterface must have
                    // been called before the ad can be opened.
                    interstitialHelperInterface.OnNativeOpened();
                }
            });
        }
        // Runs on every call, including when the view is already cached, so each call asks for a
        // new ad.
        adMobNativeFullScreenInterstitial.LoadNativeAd(activityInstance,"ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");

    }

    /**
     * Shows the ad only when the view exists and reports a loaded ad. In every other case it
     * starts a load and returns false, so a caller that retries later may find the ad ready.
     */
    private boolean CustomNativeInterstitialReadyAnPlayed(){
        if (adMobNativeFullScreenInterstitial != null && adMobNativeFullScreenInterstitial.isNativeAdLoaded()){

            adMobNativeFullScreenInterstitial.ShowInterstitial();

           return true;
        } else {
            loadNativeFullScreenInterstitial();
        }

        return false;
    }

    public boolean onBackPressed(){

        // The host is told about a close on every back press, even when no ad is visible, so the
        // host interface must be set before this runs.
        interstitialHelperInterface.InterstitialClosed();

        // Returns true when a visible ad was closed, meaning the activity should consume the back
        // press and not handle it further.
        if (adMobNativeFullScreenInterstitial != null && adMobNativeFullScreenInterstitial.isVisible()){
            adMobNativeFullScreenInterstitial.CloseInterstititial();
            return true;
        }

        return false;
    }

    public boolean isShown(){

        if (adMobNativeFullScreenInterstitial != null && adMobNativeFullScreenInterstitial.isVisible()){
            return true;
        }

        return false;
    }

    /**
     * Callbacks the host implements to react to ad close and open events.
     */
    public interface InterstitialHelperInterface{

        void InterstitialClosed();
        void ImageUseInterstitialFinished();
        void OnNativeOpened();

    }
}
