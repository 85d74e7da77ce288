/*
 * Tests the main screen: its two tabs, the bottom button that selects the second tab, the exit
 * dialog on back, a new intent carrying TASK, and back pressed while the update check is still
 * waiting. Each test gets its own TestBackend from setUp. open waits for the tabs, which appear
 * only after the app's update check has been answered; with no answer set, the backend's default
 * reply is used. star reads which drawable the bottom button shows on top.
 */
package com.pelnono.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.pelnono.app.R;
import com.pelnono.app.TestBackend;
import com.sytezo.core.utils.AppUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private TestBackend backend;

    @Before
    public void setUp() throws IOException {
        backend = new TestBackend();
        // AppUtil's static last-click time would otherwise carry over from earlier tests in the
        // same JVM. Setting it to -500 lets the first click in each test through.
        ReflectionHelpers.setStaticField(AppUtil.class, "mLastClickTime", -500L);
    }

    @After
    public void tearDown() {
        // Closing also clears the backend property, including the one the last test overrides.
        backend.close();
    }

    private ActivityController<MainActivity> open() {
        ActivityController<MainActivity> main =
                Robolectric.buildActivity(MainActivity.class).setup();
        // The tab count reaches 2 only after the update check is answered, so this waits on the
        // network as well as the looper.
        TestBackend.idleUntil(() -> tabs(main.get()).getTabCount() == 2);
        return main;
    }

    private static TabLayout tabs(MainActivity main) {
        return main.findViewById(R.id.tab_layout);
    }

    private static int page(MainActivity main) {
        return ((ViewPager) main.findViewById(R.id.vp_content)).getCurrentItem();
    }

    private static int star(MainActivity main) {
        TextView bottom = main.findViewById(R.id.tv_bottom_tab);
        // Index 1 of getCompoundDrawables is the top drawable. Robolectric's shadow reports the
        // resource id it was loaded from.
        return shadowOf(bottom.getCompoundDrawables()[1]).getCreatedFromResId();
    }

    @Test
    public void tabsShowTheirViewsAndTheBottomButtonSelectsTheSecond() {
        MainActivity main = open().get();
        TabLayout tabs = tabs(main);
        assertEquals(2, tabs.getTabCount());
        String[] titles = {"搜索", "我的"};
        int[] icons = {R.drawable.ic_tab_search, R.drawable.ic_tab_mine};
        for (int i = 0; i < 2; i++) {
            TextView title = tabs.getTabAt(i).getCustomView().findViewById(R.id.button_textView);
            ImageView icon = tabs.getTabAt(i).getCustomView().findViewById(R.id.button_img);
            assertEquals(titles[i], title.getText().toString());
            // The tab icon is set as the ImageView's background, not its image drawable, so that
            // is what is checked.
            assertEquals(icons[i], shadowOf(icon.getBackground()).getCreatedFromResId());
        }

        // The bottom button selects tab 1 and moves the pager to page 1, and its top drawable
        // becomes btn_star_on.
        main.findViewById(R.id.tv_bottom_tab).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, tabs.getSelectedTabPosition());
        assertEquals(1, page(main));
        assertEquals(R.drawable.btn_star_on, star(main));
        // Selecting tab 0 moves the pager back and returns the drawable to btn_star_off.
        tabs.getTabAt(0).select();
        ShadowLooper.idleMainLooper();
        assertEquals(0, page(main));
        assertEquals(R.drawable.btn_star_off, star(main));
    }

    @Test
    public void backAsksBeforeQuittingAndQuitReportsAndFinishes() {
        MainActivity main = open().get();
        // The first back press opens the exit dialog instead of finishing.
        main.onBackPressed();
        Dialog exit = ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        // tv_sure closes the dialog and keeps the activity running.
        exit.findViewById(R.id.tv_sure).performClick();
        assertFalse(exit.isShowing());
        assertFalse(main.isFinishing());

        // The clock moves one second on, so the second back press comes a second after the first.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        main.onBackPressed();
        // The same dialog instance is shown again rather than a new one being built.
        assertTrue(exit.isShowing());
        // tv_cancle quits: the app reports a "quit" event to /api/dot/bisNew and then finishes.
        exit.findViewById(R.id.tv_cancle).performClick();
        assertTrue(backend.await("/api/dot/bisNew").contains("\"event\":\"quit\""));
        assertTrue(main.isFinishing());
    }

    @Test
    public void aNewIntentWithTaskSelectsTheSecondTab() {
        ActivityController<MainActivity> main = open();
        // A new intent without TASK leaves the pager on page 0.
        main.newIntent(new Intent(app, MainActivity.class));
        assertEquals(0, page(main.get()));
        // TASK set to true switches to page 1 and the starred drawable.
        main.newIntent(new Intent(app, MainActivity.class).putExtra("TASK", true));
        ShadowLooper.idleMainLooper();
        assertEquals(1, page(main.get()));
        assertEquals(R.drawable.btn_star_on, star(main.get()));
    }

    @Test
    public void backAndATaskIntentWhileTheUpdateCheckWaitsLeaveWithoutTheExitDialog() throws IOException {
        // This socket is bound with a backlog of 1 and never accepts, so the update check connects
        // but never gets a reply and stays pending for the whole test.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // This points the app at the silent socket in place of the backend from setUp.
            // tearDown's close clears the property again.
            System.setProperty("pelnono.backend", "http://127.0.0.1:" + silent.getLocalPort());
            ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
            // The task intent arrives before the update check has finished, so no tabs have been
            // built yet.
            main.newIntent(new Intent(app, MainActivity.class).putExtra("TASK", true));
            main.get().onBackPressed();
            // Back press then finishes the activity directly, without showing the exit dialog.
            assertNull(ShadowDialog.getLatestDialog());
            assertTrue(main.get().isFinishing());
        }
    }
}
