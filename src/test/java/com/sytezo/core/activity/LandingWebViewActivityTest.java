/*
 * Checks that the web landing page loads the URL passed in the "landingUrl" extra into its
 * WebView, and closes itself when that URL is empty.
 */
package com.sytezo.core.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.sytezo.core.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LandingWebViewActivityTest {

    /**
     * Runs the full lifecycle, so the load has happened, or the page is finishing, by the time
     * this returns.
     */
    private static LandingWebViewActivity open(String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LandingWebViewActivity.class)
                .putExtra("landingUrl", url);
        return Robolectric.buildActivity(LandingWebViewActivity.class, intent).setup().get();
    }

    @Test
    public void loadsTheLandingUrl() {
        WebView webView = open("http://127.0.0.1/landing").findViewById(R.id.webview);
        assertEquals("http://127.0.0.1/landing", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void anEmptyUrlClosesThePage() {
        assertTrue(open("").isFinishing());
    }
}
