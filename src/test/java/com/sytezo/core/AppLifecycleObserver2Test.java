/*
 * Checks when a return to the foreground sends the user back through the splash screen. The first
 * test agrees to privacy, opens MainActivity, sends it to the background and brings it back. It
 * expects a splash flagged "isReStart" that finishes at once, with no dialog and no further start.
 * The second test checks that recreating an activity, or launching the splash itself, starts no
 * extra splash.
 */
package com.sytezo.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.google.android.material.tabs.TabLayout;
import com.pelnono.app.R;
import com.pelnono.app.TestBackend;
import com.pelnono.app.activity.MainActivity;
import com.pelnono.app.activity.SplashActivity;
import com.pelnono.app.activity.WebViewActivity;
import com.sytezo.core.utils.AppUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AppLifecycleObserver2Test {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The package launch intent starts the splash as it would be started from the home screen.
     */
    private final Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());

    @Test
    public void backFromTheBackgroundOpensTheSplashWhichClosesOverTheOpenScreen() throws Exception {
        // Clears the static fast-click time, so clicks from earlier tests cannot cause the consent
        // tap to be dropped.
        ReflectionHelpers.setStaticField(AppUtil.class, "mLastClickTime", -500L);
        try (TestBackend backend = new TestBackend()) {
            ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup();
            ShadowDialog.getLatestDialog().findViewById(R.id.tv_sure).performClick();
            ActivityController<MainActivity> main =
                    Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity()).setup();
            TabLayout tabs = main.get().findViewById(R.id.tab_layout);
            // Waits until the main screen shows both tabs before sending it to the background.
            TestBackend.idleUntil(() -> tabs.getTabCount() == 2);
            splash.pause().stop().destroy();
            main.pause().stop();
            // With the splash destroyed and main stopped, going to the background itself starts
            // nothing.
            assertNull(shadowOf(app).getNextStartedActivity());

            main.restart().resume();
            Intent restart = shadowOf(app).getNextStartedActivity();
            assertEquals(SplashActivity.class.getName(), restart.getComponent().getClassName());
            assertTrue(restart.getBooleanExtra("isReStart", false));
            // The restart splash finishes during setup, starts nothing and adds no dialog; the
            // only one shown is the first privacy dialog.
            SplashActivity again = Robolectric.buildActivity(SplashActivity.class, restart).setup().get();
            assertTrue(again.isFinishing());
            assertNull(shadowOf(app).getNextStartedActivity());
            assertEquals(1, ShadowDialog.getShownDialogs().size());
        }
    }

    @Test
    public void rotatingAndTheSplashComingBackStartNoSplash() {
        ActivityController<WebViewActivity> page =
                Robolectric.buildActivity(WebViewActivity.class, new Intent().putExtra("url", "about:blank")).setup();
        // A recreate, as on rotation, must not count as coming back to the foreground.
        page.recreate();
        assertNull(shadowOf(app).getNextStartedActivity());
        page.pause().stop();
        // A splash brought to the front while the page is stopped starts no further splash.
        Robolectric.buildActivity(SplashActivity.class, launcher).setup();
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
