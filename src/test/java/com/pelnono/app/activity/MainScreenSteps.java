package com.pelnono.app.activity;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.pelnono.app.R;
import com.pelnono.app.TestBackend;
import com.sytezo.core.utils.AppUtil;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

/** Steps the tests take on the main screen; a TestBackend must be open. */
public final class MainScreenSteps {
    private MainScreenSteps() {
    }

    public static MainActivity boot() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = main.findViewById(R.id.vp_content);
        TestBackend.idleUntil(() -> pager.getAdapter() != null);
        return main;
    }

    /** Opens the "我的" tab, taps the row and returns the screen it starts. */
    public static Intent openMine(int rowId) {
        MainActivity main = boot();
        ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(1).view.performClick();
        ShadowLooper.idleMainLooper();
        tap(main.findViewById(rowId));
        return shadowOf(main).getNextStartedActivity();
    }

    /** A click past AppUtil.isFastClick's 500 ms window, whatever the clock did before. */
    public static void tap(View v) {
        AppUtil.isFastClick();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        v.performClick();
        ShadowLooper.idleMainLooper();
    }
}
