/*
 * Checks RtbAdInfo's JSON parsing and writing. One case is a full round trip that must reproduce
 * the same text. The other is tolerant parsing that drops values that are missing, blank or of the
 * wrong type, along with RtbAdListResponse's list parsing. The last test goes through the splash
 * activity's privacy dialog and checks that PrivacyGate sees the consent it stores.
 */
package com.sytezo.core.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import com.pelnono.app.R;
import com.pelnono.app.TestBackend;
import com.pelnono.app.activity.SplashActivity;
import com.sytezo.core.utils.AppUtil;
import com.sytezo.core.utils.PrivacyGate;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class RtbAdInfoTest {

    @Test
    public void toJsonWritesBackWhatFromJsonRead() throws Exception {
        // Keys in toJson's order, so the round trip must give the same text.
        String json = """
                {"adId":"ad1","adLabel":"lbl","adType":"app","bidPrice":1.5,"creativeId":"c1","deeplinkUrl":"dl",\
                "description":"desc","expireTime":1700000000000,"iconUrl":"icon","interactionType":"download",\
                "landingUrl":"land","quickAppLink":"qa","title":"t","detailUrl":"detail","ext":{"k":"v"},\
                "appDownloadInfo":{"appName":"App","downloadMidPage":"mid","downloadUrl":"apk","marketUrl":"market",\
                "openUrl":"open","packageName":"com.x","packageSize":1234,"regNumber":"reg"},\
                "clickUrls":["c"],"impressionUrls":["i"],"winUrls":["w"],\
                "eventTrackers":[{"eventType":"start","urls":["e1","e2"]}],"images":[{"url":"img","width":640,"height":320}],\
                "video":{"coverUrl":"cover","duration":15,"forceDuration":5,"height":720,"url":"vid","width":1280}}""";
        RtbAdInfo ad = RtbAdInfo.fromJson(new JSONObject(json));
        assertEquals("com.x", ad.getAppDownloadInfo().getPackageName());
        // An exact string match also fixes the key order and number format that toJson writes.
        assertEquals(json, ad.toJson());
    }

    @Test
    public void parsingSkipsWhatIsNotThere() throws Exception {
        // Blank strings are dropped, while the number 5 becomes "5". Trackers that are not objects
        // are skipped, but {} is kept with no URLs, leaving 2. The image "x" is dropped. A string
        // ext reads as "".
        RtbAdInfo ad = RtbAdInfo.fromJson(new JSONObject("""
                {"clickUrls":["a","",5],"eventTrackers":[{"eventType":"x"},5,{}],"images":[{"url":"u"},"x"],"ext":"s"}"""));
        assertEquals(Arrays.asList("a", "5"), ad.getClickUrls());
        assertEquals(2, ad.getEventTrackers().size());
        assertTrue(ad.getEventTrackers().get(1).getUrls().isEmpty());
        assertEquals(1, ad.getImages().size());
        assertEquals("", ad.getExt());
        assertEquals("", ad.getAdId());
        assertTrue(ad.getWinUrls().isEmpty());
        assertNull(ad.getAppDownloadInfo());
        assertNull(ad.getVideo());
        // A null object gives null rather than an empty ad.
        assertNull(RtbAdInfo.fromJson(null));

        // 3, null and "b" are not objects and are skipped, so only "a" and "c" remain, in order.
        RtbAdListResponse list = RtbAdListResponse.fromJson(new JSONObject("""
                {"adList":[{"adId":"a"},3,null,"b",{"adId":"c"}]}"""));
        assertEquals("a", list.getAdList().get(0).getAdId());
        assertEquals("c", list.getAdList().get(1).getAdId());
        assertEquals(2, list.getAdList().size());
        // An adList that is not an array gives an empty list, not null.
        assertTrue(RtbAdListResponse.fromJson(new JSONObject("{\"adList\":{}}")).getAdList().isEmpty());
        assertNull(RtbAdListResponse.fromJson(null));
    }

    @Test
    public void privacyGateReadsTheConsentSplashStores() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Both a null context and a fresh app read as no consent.
        assertFalse(PrivacyGate.hasConsented(null));
        assertFalse(PrivacyGate.hasConsented(app));
        try (TestBackend backend = new TestBackend()) {
            Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            // Settles AppUtil's last-click time left by earlier tests, then moves past its 500 ms window.
            AppUtil.isFastClick();
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
            // Without the extra second on the clock, the click could fall inside the fast-click
            // window and be ignored.
            ShadowDialog.getLatestDialog().findViewById(R.id.tv_sure).performClick();
            ShadowLooper.idleMainLooper();
            assertTrue(PrivacyGate.hasConsented(splash));
            // Accepting the dialog also sends a bisNew report to the backend.
            backend.await("/api/dot/bisNew");
        }
    }
}
