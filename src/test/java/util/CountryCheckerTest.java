/*
 * Fakes the telephony service's SIM and network country codes under Robolectric and checks that
 * CountryChecker.isUserInAnyOf follows the SIM code, matching the lowercase "ru" against the
 * uppercase "RU" argument.
 */
package util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class CountryCheckerTest {

    /** Job 20: with no IP country known, the SIM country (not the network's) decides the RU rule. */
    @Test
    public void simCountryDecidesRuRule() {
        Context ctx = RuntimeEnvironment.getApplication();
        ShadowTelephonyManager tm = shadowOf(ctx.getSystemService(TelephonyManager.class));
        tm.setSimCountryIso("ru");
        tm.setNetworkCountryIso("de");
        assertTrue(CountryChecker.isUserInAnyOf(ctx, "RU"));

        // Swapping the two codes shows the SIM value wins: a checker that read the network code
        // instead would flip both assertions.
        tm.setSimCountryIso("de");
        tm.setNetworkCountryIso("ru");
        assertFalse(CountryChecker.isUserInAnyOf(ctx, "RU"));
    }
}
