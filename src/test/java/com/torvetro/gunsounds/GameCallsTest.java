package com.torvetro.gunsounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.util.ReflectionHelpers;

/** The game's calls into the screen that reach the system: store pages, sharing, vibration, torch, permissions. */
@RunWith(RobolectricTestRunner.class)
public class GameCallsTest {

    @After
    public void quit() {
        Game.quit();
    }

    private static String next(UnityPlayerActivity game) {
        return shadowOf(game).getNextStartedActivity().getDataString();
    }

    /** Job 12: Share opens the chooser; Rate the market page, or the web page with no store app; More the
     * developer page; OpenStore the given app's page. */
    @Test
    public void shareRateMoreOpenStore() throws Exception {
        UnityPlayerActivity game = (UnityPlayerActivity) Game.launch();
        game.Share("x");
        Intent chooser = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertTrue(chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT)
                .endsWith("details?id=com.torvetro.gunsounds"));
        game.Rate("x");
        assertEquals("market://details?id=com.torvetro.gunsounds", next(game));
        game.More("x");
        assertEquals("market://developer?id=SampleStudio", next(game));
        game.OpenStore("com.example.other");
        assertEquals("https://play.google.com/store/apps/details?id=com.example.other", next(game));

        // A phone without the store app: only a browser answers.
        String web = "https://play.google.com/store/apps/details?id=com.torvetro.gunsounds";
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(game.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        game.Rate("x");
        assertEquals(web, next(game));
    }

    /** Job 13: a 30 ms vibration; the torch goes on, then off, with a flash and the camera permission; the
     * game hears the permission's answer. */
    @Test
    public void vibrateFlashAndCameraPermission() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        CameraManager cameras = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
        CameraCharacteristics flash = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(flash).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadowOf(cameras).addCamera("0", flash);
        UnityPlayerActivity game = (UnityPlayerActivity) Game.launch();

        game.Vibrate("5");
        Game.idle(150);
        Vibrator vibrator = (Vibrator) game.getSystemService(Context.VIBRATOR_SERVICE);
        assertEquals(30, shadowOf(vibrator).getMilliseconds());

        game.RequestCameraPremission();
        Game.answerPermission(game, false);
        assertTrue(Game.heard().contains("ToyInst(Clone).GivePremissionToCameraFromAS(false)"));
        game.RequestCameraPremission();
        Game.answerPermission(game, true);
        assertTrue(Game.heard().contains("ToyInst(Clone).GivePremissionToCameraFromAS(true)"));

        game.Flash("x");
        Game.idle(60);
        assertTrue(shadowOf(cameras).getTorchMode("0"));
        Game.idle(60);
        assertEquals(false, shadowOf(cameras).getTorchMode("0"));
    }

    /** Job 19: ShareMore asks for storage first (its answer is not the camera's, so the game hears nothing);
     * with it, the saved image goes out as ACTION_SEND. */
    @Test
    public void shareASavedImage() throws Exception {
        UnityPlayerActivity game = (UnityPlayerActivity) Game.launch();
        game.ShareMore("pic1");
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(game).getLastRequestedPermission().requestedPermissions[0]);
        Game.answerPermission(game, true);
        for (String heard : Game.heard()) assertFalse(heard, heard.contains("GivePremissionToCameraFromAS"));
        shadowOf(game).getNextStartedActivity();
        game.ShareMore("pic1");
        Intent send = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        assertTrue(send.<Uri>getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("/Pictures/SampleStudio/pic1.jpg"));
    }

    /** Job 19 on Android 6 (API 23): storage is a runtime permission there too, so ShareMore asks before sharing. */
    @Test
    public void shareOnAndroid6AsksForStorage() throws Exception {
        UnityPlayerActivity game = (UnityPlayerActivity) Game.launch();
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.M);
        try {
            game.ShareMore("pic1");
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertNotNull("asks for storage", shadowOf(game).getLastRequestedPermission());
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(game).getLastRequestedPermission().requestedPermissions[0]);
    }

    /** The game's saves: what write stores, read gives back, and an empty save reads as empty rather than
     * reading on forever. */
    @Test
    public void savesReadBack() throws Exception {
        UnityPlayerActivity game = (UnityPlayerActivity) Game.launch();
        game.write("level=3", "save");
        assertEquals("level=3", game.read("save"));
        game.write("", "save");
        String[] read = {null};
        Thread reader = new Thread(() -> read[0] = game.read("save"));
        reader.setDaemon(true);
        reader.start();
        reader.join(5000);
        assertEquals("", read[0]);
    }
}
