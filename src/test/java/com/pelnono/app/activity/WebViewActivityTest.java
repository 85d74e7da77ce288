/*
 * Exercises the in-app browser: the URL it loads from a search, the delayed history record,
 * bookmarks, the menu, back and forward, sharing, screenshots and refused schemes. Each test opens
 * WebViewActivity from a "url" extra or a started intent. Navigation is simulated by asking the
 * WebViewClient about a URL and pushing it onto the shadow WebView's history. History and
 * bookmarks are read back as the url fields of the NetBean lists stored under "SP_HISTORY" and
 * "SP_BOOKMARK". The main looper clock is moved so the delayed history write can be checked both
 * before and after it runs.
 */
package com.pelnono.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.core.content.ContextCompat;

import com.google.gson.reflect.TypeToken;
import com.pelnono.app.R;
import com.pelnono.app.TestBackend;
import com.pelnono.app.bean.NetBean;
import com.sytezo.core.utils.PreferencesUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {
    private WebViewActivity activity;
    private WebView web;

    private void open(Intent intent) {
        activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        web = activity.findViewById(R.id.wv_web);
    }

    private void open(String url) {
        open(new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class).putExtra("url", url));
    }

    /**
     * The client must leave loading to the WebView. The shadow loads nothing, so the entry is
     * pushed by hand, letting getUrl, back and forward see it.
     */
    private void visit(String url) {
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url));
        shadowOf(web).pushEntryToHistory(url);
    }

    /**
     * Idling after the click runs work the handler posted, such as toasts and menu changes.
     */
    private void click(int id) {
        activity.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * True only for exactly one .jpg file over four bytes that starts with the JPEG start-of-image
     * marker and ends with the end-of-image marker. A missing folder (null from listFiles), an
     * empty folder or a read error throws, which yields false, so this can be polled before the
     * file exists.
     */
    private static boolean isOneJpeg(File[] files) {
        try {
            byte[] b = Files.readAllBytes(files[0].toPath());
            int n = b.length;
            return files.length == 1 && files[0].getName().endsWith(".jpg") && n > 4
                    && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8 && (b[n - 2] & 0xff) == 0xff && (b[n - 1] & 0xff) == 0xd9;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Reads the list stored under key through a Gson type token and keeps only the URLs; when
     * nothing is stored it returns an empty list.
     */
    private static List<String> saved(String key) {
        List<NetBean> list = (List<NetBean>) PreferencesUtils.getInstance(RuntimeEnvironment.getApplication())
                .getData(key, new TypeToken<ArrayList<NetBean>>() {}.getType());
        List<String> urls = new ArrayList<>();
        if (list != null) {
            list.forEach(b -> urls.add(b.url));
        }
        return urls;
    }

    @Test
    public void searchedPageIsRecordedAndBookmarked() throws Exception {
        // The backend lives only while the main screen boots and the search starts the page;
        // everything after the block runs with it closed.
        try (TestBackend backend = new TestBackend()) {
            MainActivity main = MainScreenSteps.boot();
            ((EditText) main.findViewById(R.id.et_search)).setText("猫 狗");
            main.findViewById(R.id.tv_search).performClick();
            open(shadowOf(main).getNextStartedActivity());
        }
        // The query's space is percent-encoded as %20 in the search URL.
        assertEquals("https://m.so.com/s?&srcg=cs_huawei_4&nav=1&src=home&q=%E7%8C%AB%20%E7%8B%97&hwscene=1",
                shadowOf(web).getLastLoadedUrl());
        visit("https://a.test/1");
        // The history write is delayed: nothing is saved 900 ms after the visit, and the entry is
        // there by 1000 ms.
        idle(900);
        assertEquals(List.of(), saved("SP_HISTORY"));
        idle(100);
        assertEquals(List.of("https://a.test/1"), saved("SP_HISTORY"));

        // ib_display opens the menu together with its mask; tapping the mask later hides both.
        click(R.id.ib_display);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_menu).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.view_menu_mask).getVisibility());
        click(R.id.ib_bookmark);
        assertEquals("已保存至书签", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("https://a.test/1"), saved("SP_BOOKMARK"));
        click(R.id.ib_history);
        // The history button opens a list page, told by pageType which stored list to show.
        assertEquals("SP_HISTORY", shadowOf(activity).getNextStartedActivity().getStringExtra("pageType"));
        click(R.id.view_menu_mask);
        assertEquals(View.GONE, activity.findViewById(R.id.layout_menu).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.view_menu_mask).getVisibility());
    }

    @Test
    public void historyKeepsOneEntryPerNavigationAndSkipsGoingBack() {
        open("https://a.test/0");
        // Visits 1 and 1b come within a second, so only 1b is recorded. Back and forward record
        // nothing. Going back within a second of visiting 3 drops 3. That leaves 1b and 2, in
        // visit order.
        visit("https://a.test/1");
        visit("https://a.test/1b");
        idle(1000);
        click(R.id.ib_back);
        assertEquals("https://a.test/1", web.getUrl());
        click(R.id.ib_forward);
        assertEquals("https://a.test/1b", web.getUrl());
        click(R.id.ib_back);
        idle(1000);
        visit("https://a.test/2");
        idle(1000);
        visit("https://a.test/3");
        click(R.id.ib_back);
        idle(1000);
        assertEquals(List.of("https://a.test/1b", "https://a.test/2"), saved("SP_HISTORY"));
    }

    @Test
    public void sharesTheShownPageAndSavesAScreenshot() throws Exception {
        open("https://a.test/0");
        visit("https://a.test/1");
        // The chooser wraps a plain send whose text is the URL now shown: the last pushed entry,
        // not the one the page opened with.
        click(R.id.ib_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("https://a.test/1", send.getStringExtra(Intent.EXTRA_TEXT));

        click(R.id.ib_screenshot);
        File dir = new File(ContextCompat.getExternalFilesDirs(activity, null)[0], "picture");
        // Polling waits for one complete JPEG in the picture folder of the first external files
        // dir; the assertion after it fails the test if none arrived.
        TestBackend.idleUntil(() -> isOneJpeg(dir.listFiles()));
        assertTrue(isOneJpeg(dir.listFiles()));
    }

    @Test
    public void otherSchemesAreRefusedAndBackOrCloseFinish() {
        open("https://a.test/0");
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.getSettings().getMixedContentMode());
        // A tel: link is not overridden, yet after idling the latest toast is the refusal message.
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "tel:10086"));
        ShadowLooper.idleMainLooper();
        assertEquals("暂不支持跳转", ShadowToast.getTextOfLatestToast());
        // With no history to go back to, back finishes the activity; close finishes it too.
        click(R.id.ib_back);
        assertTrue(activity.isFinishing());
        open("https://a.test/0");
        click(R.id.ib_close);
        assertTrue(activity.isFinishing());
    }
}
