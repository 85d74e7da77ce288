/*
 * Drives the native landing page for a download ad from launch to task completion, with a local
 * TestBackend standing in for the ad, report and task servers. Each test builds the launch Intent
 * from a compact JSON ad in which every "$" becomes the backend's base URL. Progress is read from
 * three places: the page's views and toasts, the requests the backend records, and the shared
 * "sp_task_progress" preferences. Time spent outside the app is simulated by stopping the
 * activity, moving the Robolectric clock forward, and resuming it. This only works because the
 * activity package is instrumented.
 */
package com.sytezo.core.activity;

import static com.pelnono.app.TestBackend.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnono.app.TestBackend;
import com.sytezo.core.R;
import com.sytezo.core.bean.RtbAdInfo;
import com.sytezo.core.utils.ApkDownloadInstaller;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.sytezo.core.activity") // so System.currentTimeMillis follows the Robolectric clock
public class LandingActivityTest {
    /**
     * Package of the advertised app; installTarget registers a launchable activity under this
     * name.
     */
    private static final String PKG = "com.example.target";
    /**
     * Toast text the page shows once the task has been reported finished; several tests wait for
     * it.
     */
    private static final String DONE = "完成任务,可返回领奖，或关闭广告后继续做任务";
    private final Context app = RuntimeEnvironment.getApplication();
    private TestBackend backend;

    @Before
    public void setUp() throws Exception {
        backend = new TestBackend();
    }

    @After
    public void tearDown() {
        backend.close();
    }

    /**
     * Runs the whole create, start and resume lifecycle, so by the time this returns the page has
     * bound the ad and sent its impression report.
     */
    private ActivityController<LandingActivity> launch(String ad, int monitorSeconds) throws Exception {
        return Robolectric.buildActivity(LandingActivity.class, intent(ad, monitorSeconds)).setup();
    }

    /**
     * The fixed extras ("e1", "o1", "7", "t7", "s1") reappear in the report and finish bodies that
     * the tests assert on. A test can remove one of them afterwards, as the fallback test does
     * with "task_id".
     */
    private Intent intent(String ad, int monitorSeconds) throws Exception {
        return new Intent(app, LandingActivity.class)
                .putExtra("rtb_ad_info", RtbAdInfo.fromJson(new JSONObject(ad.replace("$", backend.url()))))
                .putExtra("entry", "e1").putExtra("order_no", "o1").putExtra("task_id", "7")
                .putExtra("task_id_str", "t7").putExtra("task_sub_type", "s1")
                .putExtra("task_monitor_duration", monitorSeconds);
    }

    /**
     * Without a MAIN/LAUNCHER filter the package manager has no launch Intent for PKG. With it,
     * the page treats PKG as installed and can start it.
     */
    private void installTarget() throws Exception {
        ComponentName main = new ComponentName(PKG, PKG + ".Main");
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, filter);
    }

    /**
     * Joins the named values, each followed by '|'. For example, "a b" over {a:1,b:""} gives
     * "1||". A missing name makes o.get throw, so the test fails instead of matching silently.
     */
    private static String fields(JSONObject o, String names) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (String name : names.split(" ")) {
            sb.append(o.get(name)).append('|');
        }
        return sb.toString();
    }

    private static String text(LandingActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Moves the clock only while the activity is stopped, which is how the page sees that many
     * seconds spent away.
     */
    private void leaveFor(ActivityController<LandingActivity> c, int seconds) {
        c.pause().stop();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(seconds));
        c.restart().resume();
    }

    @Test
    public void downloadsInstallsOpensTheAppAndFinishesTheTaskAfterTheStay() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(3, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        backend.answer("/a.png", 200, png.toByteArray()).answer("/app.apk", 200, new byte[20000])
                .answer("/api/task/switch", 200, "{\"status\":200,\"data\":true}");
        SharedPreferences progress = app.getSharedPreferences("sp_task_progress", Context.MODE_PRIVATE);
        // Seeds a progress entry keyed as host package, task_id_str and order_no. The end of the
        // test checks that finishing the task removes it.
        progress.edit().putInt("com.pelnono.app_t7_o1", 1).commit();
        // A monitor duration of 30 seconds means the task finishes only after 30 seconds away in
        // total; below, that is split as 10 + 20.
        ActivityController<LandingActivity> c = launch("{title:'Fish',description:'Catch',iconUrl:'$/a.png',"
                + "images:[{url:'$/a.png'}],clickUrls:['$/click'],impressionUrls:['imp1'],bidPrice:2.5,"
                + "appDownloadInfo:{packageName:'" + PKG + "',packageSize:1048576,downloadUrl:'$/app.apk'}}", 30);
        LandingActivity activity = c.get();
        // packageSize 1048576 bytes is 1048576 / 1024 / 1024 = 1.0, so the size label shows "1.0
        // MB".
        assertEquals("Fish|Catch|包体大小: 1.0 MB", text(activity, R.id.tv_title) + "|" + text(activity, R.id.tv_desc)
                + "|" + text(activity, R.id.tv_package_size));
        for (int id : new int[] {R.id.iv_icon, R.id.iv_main_image}) {
            ImageView view = activity.findViewById(id);
            // Icons load off the main thread. The 3-pixel width proves the PNG served at /a.png
            // was the one drawn, not a placeholder.
            idleUntil(() -> view.getDrawable() != null);
            assertEquals(3, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());
        }
        // A recorded request reads "METHOD path body", so the third part of a three-way split is
        // the JSON body.
        JSONObject imp = new JSONObject(backend.await("apiAdImpReport").split(" ", 3)[2]);
        // adId and elementValue are empty strings, and errorMsg is empty too, which leaves the
        // doubled and trailing pipes.
        assertEquals("com.pelnono.app|1|apiAdImpReport|7|s1||o1|cpa-api|adv|all||", fields(imp,
                "packageName versionCode event taskId taskSubType adId orderNo adPositionType element elementValue errorMsg"));
        // The ad's impressionUrls become reportUrl. The empty field is apiAdInteractionType.
        // isInstall is false because the target is not installed yet.
        assertEquals("[\"imp1\"]||2.5|" + PKG + "|1048576|false|", fields(new JSONObject(imp.getString("ext")),
                "reportUrl apiAdInteractionType adPositionEcpm packageName packageSize isInstall"));

        TextView button = activity.findViewById(R.id.btn_download);
        List<String> texts = new ArrayList<>();
        // Keeps every label the button passes through, since the download states change faster
        // than a single read could catch.
        button.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) {
                texts.add(s.toString());
            }
        });
        // One click sends the ad's click URL, then the click report, then starts the download. The
        // awaits below check these in that order.
        button.performClick();
        backend.await("GET /click");
        backend.await("apiAdClickReport\"");
        // The session is committed on the download thread; Robolectric's commit answers with no status (重新下载).
        idleUntil(() -> texts.contains("重新下载"));
        assertTrue(texts.toString(), texts.contains("下载中 0%") && texts.contains("下载中 100%") && texts.contains("安装中..."));
        // The APK was written into exactly one installer session, even though the commit's
        // immediate answer put the button back to its retry label.
        assertEquals(1, app.getPackageManager().getPackageInstaller().getAllSessions().size());

        installTarget();
        // Stands in for the system's install callback, then for the package-added broadcast. Only
        // after both does the page offer to open the app.
        app.sendBroadcast(new Intent(ApkDownloadInstaller.ACTION_INSTALL_RESULT).setPackage(app.getPackageName())
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + PKG)));
        idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("打开应用", button.getText().toString());
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btn_open_app).performClick();
        // The dialog's button launches PKG through its launcher activity and dismisses the dialog.
        assertEquals(PKG, shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
        assertFalse(dialog.isShowing());

        // 10 of the 30 seconds is not enough, so on return a new dialog appears asking the user to
        // go back into the app.
        leaveFor(c, 10);
        Dialog again = ShadowDialog.getLatestDialog();
        assertTrue(again != dialog && again.isShowing());
        again.findViewById(R.id.btn_open_app).performClick();
        // 10 + 20 = 30 seconds meets the monitor duration. Because the switch answered data:true,
        // the report goes to newFinish with taskIdStr.
        leaveFor(c, 20);
        assertEquals("POST /api/task/newFinish {\"packageName\":\"com.pelnono.app\",\"entry\":\"e1\",\"orderNo\":\"o1\","
                + "\"taskIdStr\":\"t7\"}", backend.await("/api/task/newFinish"));
        idleUntil(() -> !progress.contains("com.pelnono.app_t7_o1"));
        assertFalse(progress.contains("com.pelnono.app_t7_o1"));
        assertEquals(DONE, ShadowToast.getTextOfLatestToast());
        // Only the new finish call was made; the old one never went out.
        assertTrue(backend.matching("/api/task/finish").isEmpty());
    }

    @Test
    public void taskFinishFallsBackToTheOldCallUnlessTheSwitchSaysNew() throws Exception {
        installTarget();
        // The three switch answers are data false, status not 200, and an HTTP 500 with an empty
        // body. Each must lead to the old finish call.
        for (String answer : new String[] {"{\"status\":200,\"data\":false}", "{\"status\":0,\"data\":true}", ""}) {
            backend.requests.clear();
            backend.answer("/api/task/switch", answer.isEmpty() ? 500 : 200, answer);
            // With monitor duration 0 and PKG installed, the button reads open-app, and one click
            // reports the task straight away.
            LandingActivity activity = launch("{appDownloadInfo:{packageName:'" + PKG + "'}}", 0).get();
            assertEquals("打开应用", text(activity, R.id.btn_download));
            activity.findViewById(R.id.btn_download).performClick();
            // The first argument is the assertion message, so a failure names which switch answer
            // broke.
            assertEquals(answer, "POST /api/task/finish {\"packageName\":\"com.pelnono.app\",\"entry\":\"e1\","
                    + "\"orderNo\":\"o1\",\"taskId\":\"7\"}", backend.await("/api/task/finish"));
            assertTrue(backend.matching("newFinish").isEmpty());
            // The old call is followed by a tkFinish report. Waiting for it lets each round end
            // before requests are cleared for the next.
            backend.await("tkFinish");
            activity.finish();
        }

        // with only the new task ID, the fallback sends the new call
        backend.requests.clear();
        // Without task_id the old call has nothing to send, so the page uses newFinish with
        // task_id_str.
        Intent onlyNew = intent("{appDownloadInfo:{packageName:'" + PKG + "'}}", 0);
        onlyNew.removeExtra("task_id");
        Robolectric.buildActivity(LandingActivity.class, onlyNew).setup().get().findViewById(R.id.btn_download).performClick();
        assertTrue(backend.await("/api/task/newFinish").endsWith("\"taskIdStr\":\"t7\"}"));
        assertTrue(backend.matching("/api/task/finish").isEmpty());
    }

    @Test
    public void aFailedFinishIsReportedAndCanBeRetried() throws Exception {
        installTarget();
        // The first finish gets HTTP 500; the answer is changed to a success only after the
        // failure report has been seen.
        backend.answer("/api/task/finish", 500, "");
        LandingActivity activity = launch("{appDownloadInfo:{packageName:'" + PKG + "'}}", 0).get();
        activity.findViewById(R.id.btn_download).performClick();
        // The tkResq report carries the failure as "HTTP " plus the status code.
        JSONObject resq = new JSONObject(backend.await("tkResq").split(" ", 3)[2]);
        assertEquals("HTTP 500", resq.getString("errorMsg"));
        backend.answer("/api/task/finish", 200, "{\"status\":200}");
        // the page takes clicks again only once the failure is handled, just after tkResq goes out
        idleUntil(() -> activity.findViewById(R.id.btn_download).performClick()
                && backend.matching("/api/task/finish").size() == 2);
        idleUntil(() -> DONE.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(DONE, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void thePageRefusesWhatItCannotShowOrDownload() throws Exception {
        // With no ad extra at all, the page finishes itself during setup.
        assertTrue(Robolectric.buildActivity(LandingActivity.class).setup().get().isFinishing());

        LandingActivity bare = launch("{title:'Fish'}", 0).get();
        // An ad with no images or icon URL falls back to the bundled default drawables.
        assertEquals(R.drawable.bg_default, shadowOf(((ImageView) bare.findViewById(R.id.iv_main_image))
                .getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.ic_default_app_icon, shadowOf(((ImageView) bare.findViewById(R.id.iv_icon))
                .getDrawable()).getCreatedFromResId());
        // Without appDownloadInfo there is no download URL, so the click only shows an error
        // toast.
        bare.findViewById(R.id.btn_download).performClick();
        assertEquals("下载地址异常", ShadowToast.getTextOfLatestToast());

        // A 404 on the APK ends the download. The toast carries the status, and the button is
        // enabled again for another try.
        backend.answer("/app.apk", 404, "");
        LandingActivity broken = launch("{appDownloadInfo:{packageName:'" + PKG + "',downloadUrl:'$/app.apk'}}", 0).get();
        broken.findViewById(R.id.btn_download).performClick();
        idleUntil(() -> "重新下载".equals(text(broken, R.id.btn_download)));
        assertEquals("下载失败: HTTP 404", ShadowToast.getTextOfLatestToast());
        assertTrue(broken.findViewById(R.id.btn_download).isEnabled());
    }
}
