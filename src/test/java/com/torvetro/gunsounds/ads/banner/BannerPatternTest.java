package com.torvetro.gunsounds.ads.banner;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.List;

/** The banner pattern the remote config gives: the order in which networks are tried. */
public class BannerPatternTest {

    @Test
    public void parseKeepsOrderAndPositions() {
        List<BannerManager.BannerStep> steps = BannerPattern.parse("LEVELPLAY:0, NATIVE:1;BOGUS:2\nSTANDARD|CROSS_PROMO:x:9");
        assertEquals("[LEVELPLAY:0, NATIVE:1, STANDARD:*, CROSS_PROMO:*]", steps.toString());
    }

    /** Cross-promo is the tail once when on and gone when off; the RU rule drops AdMob's banners. */
    @Test
    public void tailAndAdmobRules() {
        List<BannerManager.BannerStep> steps = BannerPattern.parse("NATIVE:0,LEVELPLAY:1,STANDARD:0");
        BannerPattern.enforceTailConstraints(steps, true);
        BannerPattern.enforceTailConstraints(steps, true);
        assertEquals("[NATIVE:0, LEVELPLAY:1, STANDARD:0, CROSS_PROMO:*]", steps.toString());
        BannerPattern.enforceTailConstraints(steps, false);
        BannerPattern.removeAdmobSteps(steps);
        assertEquals("[LEVELPLAY:1]", steps.toString());
    }
}
