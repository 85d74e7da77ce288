/*
 * Drives the splash screen through first-run privacy consent, the agreement links and the offline
 * Wi-Fi prompt. Each test checks which activity the splash starts next, whether it finishes and
 * what the local test backend received. Every launch uses the app's own launcher intent, and the
 * test then acts on whatever ShadowDialog reports as the latest dialog. Consent lives in the
 * "sp_have_show_privacy_dialog" preference, which later launches read to skip the dialog. Offline
 * is simulated by setting the shadow ConnectivityManager's active network to null and later
 * restoring the saved object.
 */
package com.pelnono.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.TextView;

import com.pelnono.app.R;
import com.pelnono.app.TestBackend;
import com.sytezo.core.utils.AppUtil;
import com.sytezo.core.utils.PreferencesUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private TestBackend backend;

    @Before
    public void setUp() throws IOException {
        backend = new TestBackend();
        // The fast-click guard is static: forget the clicks of earlier tests.
        ReflectionHelpers.setStaticField(AppUtil.class, "mLastClickTime", -500L);
    }

    @After
    public void tearDown() {
        backend.close();
    }

    /**
     * Runs setup (create, start, resume) and returns the controller, so a test can pause and
     * resume the same instance later.
     */
    private ActivityController<SplashActivity> launching() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(SplashActivity.class, launcher).setup();
    }

    private SplashActivity launch() {
        return launching().get();
    }

    /**
     * Pops the oldest unread started intent and returns its target class name, or null when
     * nothing more was started. Each call consumes one start.
     */
    private String nextStarted() {
        Intent next = shadowOf(app).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void agreeingStoresConsentReportsOpenAndOpensMainAndTheNextLaunchSkipsTheDialog() {
        SplashActivity splash = launch();
        Dialog privacy = ShadowDialog.getLatestDialog();
        assertTrue(privacy.isShowing());
        privacy.findViewById(R.id.tv_sure).performClick();
        assertFalse(privacy.isShowing());
        assertTrue(PreferencesUtils.getInstance(app).getBoolean("sp_have_show_privacy_dialog"));
        // The agree tap also reports to the backend; the text await returns for that path must
        // carry the open event.
        assertTrue(backend.await("/api/dot/bisNew").contains("\"event\":\"open\""));
        assertEquals(MainActivity.class.getName(), nextStarted());
        assertTrue(splash.isFinishing());

        // On a second launch with consent stored, the splash finishes during setup and starts
        // MainActivity without a dialog, so the shown-dialog count stays at one.
        assertTrue(launch().isFinishing());
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertEquals(MainActivity.class.getName(), nextStarted());
    }

    @Test
    public void onlyDisagreeingClosesThePrivacyDialogClosingTheAppWithoutConsent() {
        SplashActivity splash = launch();
        Dialog privacy = ShadowDialog.getLatestDialog();
        // Back does not dismiss the privacy dialog; only tv_cancle does, and that finishes the
        // splash without starting anything.
        privacy.onBackPressed();
        assertTrue(privacy.isShowing());
        privacy.findViewById(R.id.tv_cancle).performClick();
        assertTrue(splash.isFinishing());
        assertFalse(privacy.isShowing());
        assertNull(nextStarted());

        // Without consent the next launch asks again, and no request ever reached the backend.
        launch();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(backend.requests.isEmpty());
    }

    @Test
    public void agreementLinksOpenTheirPagesOncePerTap() {
        launch();
        TextView notice = ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm_avatar);
        Spanned text = (Spanned) notice.getText();
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        // The notice must hold exactly two clickable spans; by the pages opened below, the first
        // leads to the agreement and the second to the privacy terms.
        assertEquals(2, links.length);
        assertEquals("用户协议", text.subSequence(text.getSpanStart(links[0]), text.getSpanEnd(links[0])).toString());
        assertEquals("隐私协议", text.subSequence(text.getSpanStart(links[1]), text.getSpanEnd(links[1])).toString());

        // Two immediate taps on the first link start one page: its intent is taken here, and the
        // next read is null because the fast-click guard drops the second tap.
        links[0].onClick(notice);
        links[0].onClick(notice);
        Intent agreement = shadowOf(app).getNextStartedActivity();
        assertNull(nextStarted());
        // One second of shadow clock lets the tap on the second link pass the guard. Its intent
        // carries a title and a URL built from the backend base URL.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        links[1].onClick(notice);
        Intent privacy = shadowOf(app).getNextStartedActivity();
        assertEquals("隐私条款", privacy.getStringExtra("md_activity_title"));
        assertEquals(backend.url() + "/privacy.html", privacy.getStringExtra("md_activity_url"));

        // The agreement intent taken earlier is opened to check that the title view and the
        // WebView's loaded URL come from its extras.
        MdWebViewActivity page = Robolectric.buildActivity(MdWebViewActivity.class, agreement).setup().get();
        assertEquals("用户协议", ((TextView) page.findViewById(R.id.tv_title)).getText().toString());
        assertEquals(backend.url() + "/agreement.html",
                shadowOf((WebView) page.findViewById(R.id.wb_web_view)).getLastLoadedUrl());
    }

    @Test
    public void offlineLaunchOffersWifiSettingsAndTheRetryOpensMainOnceOnline() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        // Consent is already stored, so the offline launch skips the privacy dialog and shows the
        // Wi-Fi prompt instead of starting MainActivity.
        PreferencesUtils.getInstance(app).putBoolean("sp_have_show_privacy_dialog", true);
        SplashActivity splash = launch();
        Dialog wifi = ShadowDialog.getLatestDialog();
        assertTrue(wifi.isShowing());
        assertNull(nextStarted());

        // A second passes before the tap, the spacing the link test needs between taps. The tap
        // opens the system Wi-Fi settings and dismisses the prompt.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        wifi.findViewById(R.id.tv_sure).performClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        assertFalse(wifi.isShowing());

        shadowOf(cm).setActiveNetworkInfo(online);
        // Back online, five idle seconds run the delayed retry, which now finds a network and
        // opens MainActivity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(MainActivity.class.getName(), nextStarted());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void theRetryDoesNotOpenMainAgainAfterAnOnlineLaunch() {
        PreferencesUtils.getInstance(app).putBoolean("sp_have_show_privacy_dialog", true);
        launch();
        assertEquals(MainActivity.class.getName(), nextStarted());
        // After an online launch, six idle seconds start nothing, so the retry never makes a
        // second start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertNull(nextStarted());
    }

    @Test
    public void comingBackFromWifiSettingsAfterTheRetryOpensMainButNeverBeforeConsent() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        ActivityController<SplashActivity> splash = launching();
        // Pausing and resuming before consent starts nothing.
        splash.pause().resume();
        assertNull(nextStarted());
        // The first tap agrees in the privacy dialog; the Wi-Fi prompt then becomes the latest
        // dialog and needs a second tap one clock second later.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_sure).performClick();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_sure).performClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        // While paused in Wi-Fi settings and still offline, five idle seconds start nothing.
        splash.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull(nextStarted());

        shadowOf(cm).setActiveNetworkInfo(online);
        // Resuming with the network back, as on return from settings, opens MainActivity and
        // finishes the splash.
        splash.resume();
        assertEquals(MainActivity.class.getName(), nextStarted());
        assertTrue(splash.get().isFinishing());
    }

    @Test
    public void stillOfflineAtTheRetryShowsNoSecondDialog() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        SplashActivity splash = launch();
        // Agreeing while offline brings up the Wi-Fi prompt. After the retry window, only the
        // privacy dialog and that one prompt have been shown, the prompt is still open and nothing
        // was started.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_sure).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(nextStarted());
        assertFalse(splash.isFinishing());
    }
}
