/*
 * Checks the home screen inside MainActivity: the search box, the site grid and the hot list, and
 * where each sends the user. A fresh backend and main activity are built for each test. setUp
 * waits until the grid is in the view tree, since it need not be there right after setup. Started
 * intents are read from the application's queue. In-app targets are then built as real
 * WebViewActivity instances, so the test sees the URL the page finally loads and not only the
 * intent extras.
 */
package com.pelnono.app.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelnono.app.R;
import com.pelnono.app.TestBackend;
import com.pelnono.app.activity.MainActivity;
import com.pelnono.app.activity.WebViewActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private TestBackend backend;
    private MainActivity main;

    @Before
    public void setUp() throws IOException {
        backend = new TestBackend();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestBackend.idleUntil(() -> main.findViewById(R.id.gv_site) != null);
    }

    @After
    public void tearDown() {
        backend.close();
    }

    /**
     * Fails unless the intent targets WebViewActivity, then builds that activity and returns the
     * last URL its WebView loaded.
     */
    private String loadedUrl(Intent intent) {
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        return shadowOf((WebView) page.findViewById(R.id.wv_web)).getLastLoadedUrl();
    }

    /**
     * Returns the resource id the drawable was inflated from, or 0 when there is no background,
     * matching the 0 entries of the rank table.
     */
    private static int resId(Drawable d) {
        return d == null ? 0 : shadowOf(d).getCreatedFromResId();
    }

    @Test
    public void searchOpensTheBrowserOnTheEncodedQuery() {
        ((EditText) main.findViewById(R.id.et_search)).setText(" 天气 & 预报 ");
        main.findViewById(R.id.tv_search).performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals("天气 & 预报", intent.getStringExtra("word"));
        assertEquals("https://m.so.com/s?&srcg=cs_huawei_4&nav=1&src=home"
                + "&q=%E5%A4%A9%E6%B0%94%20%26%20%E9%A2%84%E6%8A%A5&hwscene=1", loadedUrl(intent));
    }

    @Test
    public void aBlankQueryIsIgnoredAndTheKeyboardSearchKeySearches() {
        EditText input = main.findViewById(R.id.et_search);
        // A whitespace-only query starts nothing from either the button or the search key.
        input.setText("   ");
        main.findViewById(R.id.tv_search).performClick();
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertNull(shadowOf(app).getNextStartedActivity());
        input.setText("news");
        // With text present, IME_ACTION_DONE still starts nothing; only IME_ACTION_SEARCH
        // searches.
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertNull(shadowOf(app).getNextStartedActivity());
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals("news", shadowOf(app).getNextStartedActivity().getStringExtra("word"));
    }

    @Test
    public void sitesShowCyclingBadgesAndOpenInTheBrowser() {
        GridView grid = main.findViewById(R.id.gv_site);
        String[] titles = app.getResources().getStringArray(R.array.site_titles);
        int[] badges = {R.drawable.bg_badge_1, R.drawable.bg_badge_2, R.drawable.bg_badge_3, R.drawable.bg_badge_4,
                R.drawable.bg_badge_5, R.drawable.bg_badge_6, R.drawable.bg_badge_7};
        // Expects eight cells, each with its title from site_titles and a badge showing the
        // title's first character. Badge backgrounds repeat every seven, so cell i = 7 reuses the
        // first badge.
        assertEquals(8, grid.getChildCount());
        for (int i = 0; i < 8; i++) {
            View cell = grid.getChildAt(i);
            TextView badge = cell.findViewById(R.id.title);
            assertEquals(titles[i], ((TextView) cell.findViewById(R.id.tv_badge_title)).getText().toString());
            assertEquals(titles[i].substring(0, 1), badge.getText().toString());
            assertEquals(badges[i % 7], resId(badge.getBackground()));
        }

        // Clicking the fourth cell opens its site in the in-app browser.
        grid.performItemClick(grid.getChildAt(3), 3, 3);
        assertEquals("https://xw.qq.com", loadedUrl(shadowOf(app).getNextStartedActivity()));
    }

    @Test
    public void hotListShowsRanksAndTagsAndOpensTheTopTwoOutside() {
        RecyclerView list = main.findViewById(R.id.rv_hot);
        String[] tags = {"沸", "新", "热"};
        int[] tagBacks = {R.drawable.bg_tag_hot, R.drawable.bg_tag_new, R.drawable.bg_tag_hot};
        int[] rankBacks = {R.drawable.bg_rank_1, R.drawable.bg_rank_2, R.drawable.bg_rank_3, 0, 0, 0};
        // Expects six rows ranked 1 to 6. The top three get a rank background, white text and a
        // visible tag; the rest get no background (resId 0), gray text and a hidden tag.
        assertEquals(6, list.getChildCount());
        for (int i = 0; i < 6; i++) {
            View row = list.getChildAt(i);
            TextView rank = row.findViewById(R.id.rank_textView);
            TextView tag = row.findViewById(R.id.tag_textView);
            assertEquals(String.valueOf(i + 1), rank.getText().toString());
            assertEquals(rankBacks[i], resId(rank.getBackground()));
            assertEquals(app.getColor(i < 3 ? R.color.text_white : R.color.text_gray), rank.getCurrentTextColor());
            assertEquals(i < 3 ? View.VISIBLE : View.GONE, tag.getVisibility());
            if (i < 3) {
                assertEquals(tags[i], tag.getText().toString());
                assertEquals(tagBacks[i], resId(tag.getBackground()));
            }
        }

        // Registers an activity that answers https VIEW intents, so a top row can resolve an
        // outside app.
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, filter);
        // The second row leaves the app as a VIEW intent, while the fourth row opens in the in-app
        // browser.
        list.getChildAt(1).performClick();
        Intent outside = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://m.so.com/s?q=%E7%A7%91%E6%8A%80", outside.getDataString());
        list.getChildAt(3).performClick();
        assertEquals("https://m.so.com/s?q=%E5%81%A5%E5%BA%B7", loadedUrl(shadowOf(app).getNextStartedActivity()));
    }

    @Test
    public void aTopEntryWithoutABrowserToastsAndARecycledRowGetsItsTagBack() {
        RecyclerView list = main.findViewById(R.id.rv_hot);
        // With no app registered for https, the first row starts nothing and shows a toast
        // instead.
        list.getChildAt(0).performClick();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("未安装相关应用", ShadowToast.getTextOfLatestToast());

        // Rebinding the fifth row's holder, whose tag is hidden, to position 0 must show the tag
        // again. So the adapter has to set visibility both ways when a view is reused.
        RecyclerView.ViewHolder hidden = list.getChildViewHolder(list.getChildAt(4));
        list.getAdapter().bindViewHolder(hidden, 0);
        assertEquals(View.VISIBLE, hidden.itemView.findViewById(R.id.tag_textView).getVisibility());
    }
}
