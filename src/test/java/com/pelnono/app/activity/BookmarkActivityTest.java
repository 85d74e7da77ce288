/*
 * Tests the list screen that shows saved pages from preferences under a key passed as pageType, as
 * a bookmark list or a history list. store writes NetBean lists straight into preferences before
 * the screen opens, and openFromMine opens the screen through the main screen's rows. Helpers read
 * the RecyclerView's child views by position. Tests cover opening a page from a row, edit mode
 * with checkbox deletion written back to preferences, and the empty view.
 */
package com.pelnono.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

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

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BookmarkActivityTest {
    /**
     * Both fields are set by openFromMine, and each test calls it before using them, except the
     * empty-view test, which sets activity itself.
     */
    private BookmarkActivity activity;
    private RecyclerView rows;

    private static PreferencesUtils prefs() {
        return PreferencesUtils.getInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * Each URL gets the title "title " + url. For example, store("SP_HISTORY", "u") saves
     * [NetBean("title u", "u")].
     */
    private static void store(String key, String... urls) {
        ArrayList<NetBean> list = new ArrayList<>();
        for (String url : urls) {
            list.add(new NetBean("title " + url, url));
        }
        prefs().putData(key, list);
    }

    /**
     * The activity is built while the backend is open, because openMine boots the main screen. It
     * stays usable after the backend closes.
     */
    private void openFromMine(int rowId) throws Exception {
        try (TestBackend backend = new TestBackend()) {
            activity = Robolectric.buildActivity(BookmarkActivity.class, MainScreenSteps.openMine(rowId)).setup().get();
        }
        rows = activity.findViewById(R.id.recyclerView);
    }

    /**
     * getChildAt counts attached child views, so row means on-screen position. That works for the
     * two or three short rows used here.
     */
    private String url(int row) {
        return ((TextView) rows.getChildAt(row).findViewById(R.id.url_textView)).getText().toString();
    }

    private CheckBox box(int row) {
        return rows.getChildAt(row).findViewById(R.id.checkBox);
    }

    /**
     * Idling after the click runs anything the handler posted, such as list updates, before the
     * asserts.
     */
    private void click(View v) {
        v.performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void bookmarkRowOpensItsPage() throws Exception {
        store("SP_BOOKMARK", "https://a.test/1", "https://a.test/2");
        openFromMine(R.id.tv_bookmark);
        assertEquals("书签", ((TextView) activity.findViewById(R.id.tv_title)).getText().toString());
        // Two stored bookmarks give two rows, in the order they were stored.
        assertEquals(2, rows.getChildCount());
        assertEquals("https://a.test/1", url(0));
        // Clicking a row starts WebViewActivity with the row's URL in the "url" extra.
        click(rows.getChildAt(1));
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("https://a.test/2", page.getStringExtra("url"));
    }

    @Test
    public void historyEditModeDeletesOnlyCheckedRows() throws Exception {
        store("SP_HISTORY", "https://a.test/1", "https://a.test/2", "https://a.test/3");
        openFromMine(R.id.tv_history);
        assertEquals("历史", ((TextView) activity.findViewById(R.id.tv_title)).getText().toString());
        TextView edit = activity.findViewById(R.id.tv_right);
        View delete = activity.findViewById(R.id.tv_delete);
        assertEquals("编辑", edit.getText().toString());
        // Checkboxes stay GONE until edit mode is turned on.
        assertEquals(View.GONE, box(0).getVisibility());
        click(edit);
        assertEquals("取消", edit.getText().toString());
        assertEquals(View.VISIBLE, box(0).getVisibility());
        // With nothing checked, delete shows a toast and removes nothing.
        click(delete);
        assertEquals("请选择要删除的数据", ShadowToast.getTextOfLatestToast());

        click(box(0));
        click(box(2));
        click(delete);
        // The stored list is read back through Gson's TypeToken, which shows that the deletion was
        // saved and not only removed from the view.
        List<NetBean> left = (List<NetBean>) prefs().getData("SP_HISTORY", new TypeToken<ArrayList<NetBean>>() {}.getType());
        assertEquals(1, left.size());
        assertEquals("https://a.test/2", left.get(0).url);
        // After a deletion the screen leaves edit mode: the button text resets and the delete view
        // is hidden.
        assertEquals("编辑", edit.getText().toString());
        assertEquals(View.GONE, delete.getVisibility());
        assertEquals(1, rows.getChildCount());
        assertEquals("https://a.test/2", url(0));

        click(edit);
        // Entering edit mode again starts with every box unchecked, so no earlier selection
        // carries over.
        assertFalse(box(0).isChecked());
        click(box(0));
        click(delete);
        // Deleting the last entry hides the list and shows the empty view.
        assertEquals(View.GONE, rows.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_empty).getVisibility());
    }

    @Test
    public void nothingStoredShowsTheEmptyView() {
        // Opened directly with pageType set and nothing stored. No backend is needed because the
        // main screen is skipped.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BookmarkActivity.class).putExtra("pageType", "SP_BOOKMARK");
        activity = Robolectric.buildActivity(BookmarkActivity.class, intent).setup().get();
        assertEquals(View.GONE, activity.findViewById(R.id.recyclerView).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_empty).getVisibility());
    }
}
