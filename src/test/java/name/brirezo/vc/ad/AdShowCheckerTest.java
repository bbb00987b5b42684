/*
 * Tests AdShowChecker's rule that an ad is shown only once the first-open time, stored as a
 * millisecond string under app_first_open_time in the "data" preferences, is older than a limit.
 * The first call records that time and returns false, and later calls keep it. Debug mode shows a
 * toast describing the decision.
 */
package name.brirezo.vc.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AdShowCheckerTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @After
    public void restore() {
        // The limit and debug flag are static, so they are restored to two days and off to avoid
        // leaking into other tests.
        AdShowChecker.setAdFirstShowTimeLimit(86400000L * 2);
        AdShowChecker.setDebug(false);
    }

    @Test
    public void showsAdOnceFirstOpenIsOlderThanTwoDays() {
        assertFalse(AdShowChecker.isShowAd(activity));
        SharedPreferences sp = activity.getSharedPreferences("data", Context.MODE_PRIVATE);
        long firstOpen = Long.parseLong(sp.getString("app_first_open_time", null));
        assertFalse(AdShowChecker.isShowAd(activity));
        assertEquals(firstOpen, Long.parseLong(sp.getString("app_first_open_time", null)));

        // Backdates the first open by 48 hours plus one second, just past the limit, which the
        // toast reports as 48.00 hours.
        sp.edit().putString("app_first_open_time", String.valueOf(System.currentTimeMillis() - 86400000L * 2 - 1000)).commit();
        AdShowChecker.setDebug(true);
        assertTrue(AdShowChecker.isShowAd(activity));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("显示广告信息：timeDiff(h)=48.00"));

        // Raising the limit to three days flips the decision for the same stored time.
        AdShowChecker.setAdFirstShowTimeLimit(86400000L * 3);
        assertFalse(AdShowChecker.isShowAd(activity));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("不显示广告信息"));
    }
}
