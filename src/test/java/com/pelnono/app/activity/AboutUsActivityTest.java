/*
 * Opens the about screen the way a user would, through a row on the main screen's second tab, and
 * checks the app name and version it shows. It then taps the two agreement rows and checks that
 * each one starts MdWebViewActivity with a title and a page URL on the test backend.
 */
package com.pelnono.app.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.pelnono.app.R;
import com.pelnono.app.TestBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutUsActivityTest {

    @Test
    public void showsTheAppAndOpensItsAgreements() throws Exception {
        // The backend has to be open while the main screen boots, and its URL is the base the
        // expected agreement URLs are built from.
        try (TestBackend backend = new TestBackend()) {
            // openMine returns the intent the main screen's row started, so the about screen is
            // built with the same extras the app would pass.
            AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class, MainScreenSteps.openMine(R.id.tv_about_us)).setup().get();
            assertEquals("搜索浏览器", ((TextView) about.findViewById(R.id.tv_app_name)).getText().toString());
            assertEquals("1.0.0", ((TextView) about.findViewById(R.id.tv_app_version)).getText().toString());

            // tap moves the clock past the fast-click window, so this second click is not dropped.
            MainScreenSteps.tap(about.findViewById(R.id.ll_user_agreement));
            Intent page = shadowOf(about).getNextStartedActivity();
            assertEquals(MdWebViewActivity.class.getName(), page.getComponent().getClassName());
            assertEquals("用户协议", page.getStringExtra("md_activity_title"));
            // The page URL is built from the configured backend, so it changes with the backend's
            // port.
            assertEquals(backend.url() + "/agreement.html", page.getStringExtra("md_activity_url"));

            MainScreenSteps.tap(about.findViewById(R.id.ll_privacy));
            page = shadowOf(about).getNextStartedActivity();
            assertEquals("隐私条款", page.getStringExtra("md_activity_title"));
            assertEquals(backend.url() + "/privacy.html", page.getStringExtra("md_activity_url"));
        }
    }
}
