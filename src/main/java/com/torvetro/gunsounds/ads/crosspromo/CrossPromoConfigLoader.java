/*
 * Reads the cross-promo XML resource into item lists and provides small helpers that resolve
 * resource names and open app or store targets. parseXml3 walks the XML pull events once, tracks
 * the type of the enclosing set element and routes each item into the banner, interstitial or
 * rewarded output list. parseXml is the same call without a rewarded list. Any exception during
 * parsing, including a missing required attribute, ends the walk silently and keeps the items
 * added so far. The other helpers swallow failures and return 0, false or a fallback instead.
 */
package com.torvetro.gunsounds.ads.crosspromo;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.net.Uri;

import com.torvetro.gunsounds.ads.crosspromo.model.CrossPromoItem;
import com.torvetro.gunsounds.ads.crosspromo.model.CrossPromoRewardedItem;

import java.util.List;

import org.xmlpull.v1.XmlPullParser;

/**
Parses the cross-promo XML config; does NOT draw UI.
 */
final class CrossPromoConfigLoader {

    /**
     * Passes null for rewarded output, so items inside a rewarded set are skipped.
     */
    static void parseXml(Context app,
                         int xmlResId,
                         List<CrossPromoItem> interstitialOut,
                         List<CrossPromoItem> bannerOut) {
        parseXml3(app, xmlResId, interstitialOut, bannerOut, null);
    }

    /**
     * The output lists are cleared before parsing, so a zero resource id leaves them empty and an
     * early failure leaves them partial; rewarded items are collected only when rewardedOut is
     * non-null.
     */
    static void parseXml3(Context app,
                          int xmlResId,
                          List<?> interstitialOut,
                          List<?> bannerOut,
                          List<CrossPromoRewardedItem> rewardedOut) {
        try {
            if (interstitialOut instanceof List) interstitialOut.clear();
        } catch (Throwable ignore) {}

        try {
            if (bannerOut instanceof List) bannerOut.clear();
        } catch (Throwable ignore) {}

        if (rewardedOut != null) rewardedOut.clear();

        // Zero means no config; the cleared lists are the whole result.
        if (xmlResId == 0) return;

        // try-with-resources closes the parser even when an attribute check throws.
        try (XmlResourceParser p = app.getResources().getXml(xmlResId)) {
            int ev = p.getEventType();
            String currentSet = null;
            while (ev != XmlPullParser.END_DOCUMENT) {
                if (ev == XmlPullParser.START_TAG) {
                    String tag = p.getName();
                    if ("set".equals(tag)) {
                        // The type is matched case-insensitively below, so "Banner" still lands in
                        // the banner list.
                        currentSet = p.getAttributeValue(null, "type");
                        if (currentSet != null) currentSet = currentSet.trim();
                    } else if ("item".equals(tag)) {
                        if ("rewarded".equalsIgnoreCase(currentSet)) {
                            if (rewardedOut != null) {

                                String pkg = reqAttr(p, "package");
                                String play = optAttr(p, "playUrl");

                                String videoResName = reqAttr(p, "videoResName");
                                String endCardResName = reqAttr(p, "endCardResName");

                                int videoResId = resolveRawId(app, videoResName);
                                int endCardResId = resolveDrawableId(app, endCardResName);

                                // An item is added only when both the raw video and the drawable
                                // end card resolve to existing resources.
                                if (videoResId != 0 && endCardResId != 0) {
                                    rewardedOut.add(new CrossPromoRewardedItem(pkg, play, videoResId, endCardResId));
                                }
                            }
                        } else {
                            // A missing required attribute throws, which ends the whole parse
                            // rather than skipping only this item.
                            String pkg  = reqAttr(p, "package");
                            String imageResName = reqAttr(p, "imageResName");
                            String url  = optAttr(p, "playUrl");
                            int resId   = resolveDrawableId(app, imageResName);

                            // Items whose image name resolves to no drawable are dropped.
                            if (resId != 0) {
                                CrossPromoItem it = new CrossPromoItem(pkg, url, resId);

                                // Items in a set of any other type, or outside any set, are built
                                // but added to no list.
                                if ("interstitial".equalsIgnoreCase(currentSet)) {
                                    if (interstitialOut instanceof List) {
                                        @SuppressWarnings("unchecked")
                                        List<CrossPromoItem> list = (List<CrossPromoItem>) interstitialOut;
                                        list.add(it);
                                    }
                                } else if ("banner".equalsIgnoreCase(currentSet)) {
                                    if (bannerOut instanceof List) {
                                        @SuppressWarnings("unchecked")
                                        List<CrossPromoItem> list = (List<CrossPromoItem>) bannerOut;
                                        list.add(it);
                                    }
                                }
                            }
                        }
                    }
                } else if (ev == XmlPullParser.END_TAG) {
                    String tag = p.getName();
                    // Resetting on the closing tag stops items after a set from inheriting its
                    // type.
                    if ("set".equals(tag)) currentSet = null;
                }
                ev = p.next();
            }
        } catch (Throwable ignore) {}
    }

    /**
     * Returns the trimmed value; a missing attribute throws, while an empty one comes back as an
     * empty string.
     */
    private static String reqAttr(XmlPullParser p, String name) throws Exception {
        String v = p.getAttributeValue(null, name);
        if (v == null) throw new Exception("Missing required attr: " + name);
        return v.trim();
    }

    /**
     * Blank values become null, so callers only need to test for null.
     */
    private static String optAttr(XmlPullParser p, String name) {
        String v = p.getAttributeValue(null, name);
        return (v != null && !v.trim().isEmpty()) ? v.trim() : null;
    }

    /**
     * getIdentifier returns 0 for an unknown name, and any exception also gives 0.
     */
    private static int resolveDrawableId(Context app, String name) {
        try {
            Resources res = app.getResources();
            return res.getIdentifier(name, "drawable", app.getPackageName());
        } catch (Throwable ignore) { return 0; }
    }

    private static int resolveRawId(Context app, String name) {
        try {
            Resources res = app.getResources();
            return res.getIdentifier(name, "raw", app.getPackageName());
        } catch (Throwable ignore) { return 0; }
    }

    /**
     * True only when the package is found and enabled; a failed lookup, such as for a package that
     * is not installed, gives false.
     */
    static boolean isInstalled(Context app, String pkg) {
        try {
            return app.getPackageManager().getApplicationInfo(pkg, 0).enabled;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Uses playUrl when it is non-empty, otherwise a store details page built from pkg. If no
     * activity handles the first intent, the store page is tried once more and any failure there
     * is dropped.
     */
    static void openPlay(Activity act, String playUrl, String pkg) {
        try {
            if (playUrl != null && !playUrl.isEmpty()) {
                act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(playUrl)));
            } else {
                String fallback = "https://play.google.com/store/apps/details?id=" + pkg;
                act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(fallback)));
            }
        } catch (ActivityNotFoundException anf) {
            String fallback = "https://play.google.com/store/apps/details?id=" + pkg;
            try { act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(fallback))); }
            catch (Throwable ignored) {}
        } catch (Throwable ignored) {}
    }


    /**
     * Looks up a view id by its resource name, giving 0 when the app defines no such id.
     */
    static int idByName(Activity a, String name) {
        return a.getResources().getIdentifier(name, "id", a.getPackageName());
    }
}
