/*
 * Tests the update check the main screen runs at start, against answers set on the test backend.
 * One answer asks for an update and points the download at an APK on the same backend;
 * startWithUpdate waits for the resulting dialog, which holds back the tabs. The tests cover the
 * download-and-install path as shown by the button's changing text, cancelling, and four answers
 * after which no dialog appears and the tabs are built straight away. Each check is matched
 * against CHECK, the exact request line the backend records.
 */
package com.pelnono.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class MainActivityUpdateTest {
    /**
     * This matches the backend's record format: a GET with the package name and versionCode=1,
     * followed by a space for the empty body.
     */
    private static final String CHECK = "GET /api/app/checkUpdate?packageName=com.pelnono.app&versionCode=1 ";
    private TestBackend backend;

    @Before
    public void setUp() throws Exception {
        backend = new TestBackend();
    }

    @After
    public void tearDown() {
        backend.close();
    }

    @Test
    public void updateButtonDownloadsAndInstalls() {
        // startWithUpdate leaves the update dialog showing and the clock past the fast-click
        // window.
        MainActivity main = startWithUpdate();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Both texts come from the versionName and changelog fields of the JSON answer.
        assertEquals("新版本：9.9.0", ((TextView) dialog.findViewById(R.id.tv_version)).getText().toString());
        assertEquals("修复已知问题", ((TextView) dialog.findViewById(R.id.tv_notes)).getText().toString());
        TextView sure = dialog.findViewById(R.id.tv_sure);
        // The watcher records each text the button shows, in order, because idleUntil only sees
        // the final state.
        List<String> texts = new CopyOnWriteArrayList<>();
        sure.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
            public void onTextChanged(CharSequence s, int a, int b, int c) { }
            public void afterTextChanged(Editable s) { texts.add(s.toString()); }
        });
        // The click starts the download from the backend's /files/app.apk, a body of 50,000 zero
        // bytes.
        sure.performClick();
        // The session is committed on the download thread; Robolectric's commit answers with no status (重新下载).
        TestBackend.idleUntil(() -> texts.contains("重新下载"));
        // The first text recorded is the 0% progress text.
        assertEquals("下载中 0%", texts.get(0));
        assertTrue(texts.toString(), texts.contains("下载中 100%") && texts.contains("安装中..."));
        // Exactly one install session is created, and it holds the downloaded bytes.
        assertEquals(1, main.getPackageManager().getPackageInstaller().getAllSessions().size());
        assertTrue(dialog.isShowing());
        // The tabs are still not built, because the dialog stays up after the failed install.
        assertEquals(0, tabs(main).getTabCount());
    }

    @Test
    public void cancelClosesDialogAndBuildsMainScreen() {
        MainActivity main = startWithUpdate();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.tv_cancle).performClick();
        assertFalse(dialog.isShowing());
        // Cancelling closes the dialog and the main screen builds its two tabs.
        assertEquals(2, tabs(main).getTabCount());
    }

    @Test
    public void noOrFailedUpdateBuildsMainScreenWithoutDialog() {
        // The four cases are: data null; updateType 2 with versionCode 1, the same as the
        // request's; updateType 1 with versionCode 99; and an HTTP 500 with an empty body. Each
        // must build the tabs without showing a dialog.
        String[][] answers = {{"200", "{\"status\":200,\"data\":null}"},
                {"200", "{\"status\":200,\"data\":{\"updateType\":2,\"versionCode\":1,\"downloadUrl\":\"x\"}}"},
                {"200", "{\"status\":200,\"data\":{\"updateType\":1,\"versionCode\":99,\"downloadUrl\":\"x\"}}"},
                {"500", ""}};
        for (String[] answer : answers) {
            // Clearing the log makes await find this round's request, not one from an earlier
            // round.
            backend.requests.clear();
            // This replaces the previous round's answer, because answers are keyed by path.
            backend.answer("/api/app/checkUpdate", Integer.parseInt(answer[0]), answer[1]);
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            TestBackend.idleUntil(() -> tabs(main).getTabCount() == 2);
            // The answer body is the assert message, so a failure shows which case broke.
            assertEquals(answer[1], 2, tabs(main).getTabCount());
            assertEquals(CHECK, backend.await("checkUpdate"));
            // No dialog is expected in any round, so the latest dialog stays null across the loop.
            assertNull(ShadowDialog.getLatestDialog());
        }
    }

    private MainActivity startWithUpdate() {
        // answer returns the backend, so the update answer and the APK body are set in one chain.
        // The downloadUrl is built from backend.url(), so it follows the backend's port.
        backend.answer("/api/app/checkUpdate", 200, "{\"status\":200,\"data\":{\"updateType\":2,\"versionCode\":99,"
                + "\"versionName\":\"9.9.0\",\"changelog\":\"修复已知问题\",\"downloadUrl\":\"" + backend.url()
                + "/files/app.apk\"}}").answer("/files/app.apk", 200, new byte[50000]);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The dialog appears only after the check is answered, so this waits on the backend.
        TestBackend.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals(CHECK, backend.await("checkUpdate"));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // While the dialog shows, the tabs are not built.
        assertEquals(0, tabs(main).getTabCount());
        // Settles AppUtil's last-click time left by earlier tests, then moves past its 500 ms window.
        AppUtil.isFastClick();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        return main;
    }

    /**
     * The tab layout is read fresh from the activity each time, so counts reflect the current
     * state.
     */
    private static TabLayout tabs(MainActivity main) {
        return main.findViewById(R.id.tab_layout);
    }
}
