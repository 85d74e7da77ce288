/*
 * Drives the WeChat mini-program landing page. A stub content provider records the launch request
 * the OpenSDK sends, and moving the Robolectric clock while the activity is stopped simulates time
 * spent in WeChat. When the user returns, the page either reports the task at once or counts down
 * the seconds still missing before reporting it. Task calls and click reports go to a local
 * TestBackend, and toasts and views show what the page decided.
 */
package com.sytezo.core.activity;

import static com.pelnono.app.TestBackend.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.pelnono.app.TestBackend;
import com.sytezo.core.R;
import com.sytezo.core.bean.RtbAdInfo;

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
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.sytezo.core.activity") // so System.currentTimeMillis follows the Robolectric clock
public class WxMiniLandingActivityTest {
    private static final String DONE = "完成任务,可返回领奖，或关闭广告后继续做任务";
    private TestBackend backend;

    /** WeChat's provider, which the OpenSDK asks to launch a mini program. */
    public static class WeChatProvider extends ContentProvider {
        /**
         * Static, because Robolectric creates the provider instance; it holds the last launch as
         * the URI's last path segment followed by the selection arguments.
         */
        static String launched;

        public boolean onCreate() {
            return true;
        }

        /**
         * Returning no cursor is enough here, since only the arguments of the request are checked.
         */
        public Cursor query(Uri uri, String[] p, String s, String[] args, String o) {
            launched = uri.getLastPathSegment() + Arrays.toString(args);
            return null;
        }

        public String getType(Uri uri) {
            return null;
        }

        public Uri insert(Uri uri, ContentValues v) {
            return null;
        }

        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }

        public int update(Uri uri, ContentValues v, String s, String[] a) {
            return 0;
        }
    }

    @Before
    public void setUp() throws Exception {
        backend = new TestBackend();
    }

    @After
    public void tearDown() {
        backend.close();
    }

    /**
     * Only "task_id" is given, not "task_id_str", so every finish in this class has to use the old
     * call. The ext JSON carries the mini-program parameters.
     */
    private ActivityController<WxMiniLandingActivity> launch(String ext) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WxMiniLandingActivity.class)
                .putExtra("rtb_ad_info", RtbAdInfo.fromJson(new JSONObject(
                        "{title:'Fish',clickUrls:['" + backend.url() + "/click'],ext:" + ext + "}")))
                .putExtra("entry", "e1").putExtra("order_no", "o1").putExtra("task_id", "7");
        return Robolectric.buildActivity(WxMiniLandingActivity.class, intent).setup();
    }

    /**
     * WeChat has to be both installed and reachable through its provider authority before the
     * button can launch anything. The helper then leaves for the given number of seconds and
     * returns.
     */
    private ActivityController<WxMiniLandingActivity> openWeChatAndReturnAfter(int seconds) throws Exception {
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(weChat);
        Robolectric.setupContentProvider(WeChatProvider.class, "com.tencent.mm.sdk.comm.provider");
        ActivityController<WxMiniLandingActivity> c =
                launch("{wechatAppId:'gh_1',wechatPath:'pages/a',wechatExtData:'x=1'}");
        c.get().findViewById(R.id.btn_open_wx).performClick();
        // The arguments arrive in the order the launch request sends them: the literal first
        // argument, then wechatAppId, wechatPath, the 0 argument, and wechatExtData.
        assertEquals("launchWXMiniprogram[YOUR_WX_APP_ID, gh_1, pages/a, 0, x=1]", WeChatProvider.launched);
        c.pause().stop();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(seconds));
        c.restart().resume();
        return c;
    }

    @Test
    public void stayingTenSecondsInWeChatFinishesTheTask() throws Exception {
        // only the old task ID is given, so the switch's new interface can't take the report
        backend.answer("/api/task/switch", 200, "{\"status\":200,\"data\":true}");
        // Ten seconds away is the full stay, so the task is reported at once on return.
        openWeChatAndReturnAfter(10);
        backend.await("GET /click");
        backend.await("apiAdClickReport\"");
        assertEquals("POST /api/task/finish {\"packageName\":\"com.pelnono.app\",\"entry\":\"e1\",\"orderNo\":\"o1\","
                + "\"taskId\":\"7\"}", backend.await("/api/task/finish"));
        assertTrue(backend.matching("newFinish").isEmpty());
        idleUntil(() -> DONE.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(DONE, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void returningSoonerCountsDownTheRestThenFinishesTheTask() throws Exception {
        // 3 seconds away leaves 10 − 3 = 7 seconds, which the toast reports and the countdown then
        // shows.
        ActivityController<WxMiniLandingActivity> c = openWeChatAndReturnAfter(3);
        TextView text = c.get().findViewById(R.id.tv_btn_text);
        assertEquals("任务未完成，还需浏览7秒", ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("浏览中... 7s", text.getText().toString());
        // The open button stays disabled while the countdown runs.
        assertFalse(c.get().findViewById(R.id.btn_open_wx).isEnabled());
        // After 6 more seconds, 1 is still left, so the label still counts. After 2 more, the 7
        // seconds are used up, the label resets, and the task is reported.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(text.getText().toString().startsWith("浏览中... "));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("打开微信", text.getText().toString());
        backend.await("/api/task/finish");
    }

    @Test
    public void withoutParametersOrWeChatTheButtonDoesNotOpen() throws Exception {
        // An ext without wechatAppId shows the parameter error hint and disables the button.
        WxMiniLandingActivity bare = launch("{}").get();
        assertEquals("小程序参数异常", ((TextView) bare.findViewById(R.id.tv_wx_hint)).getText().toString());
        assertFalse(bare.findViewById(R.id.btn_open_wx).isEnabled());

        // With an app ID but WeChat not installed, a click only shows the not-installed toast.
        launch("{wechatAppId:'gh_1'}").get().findViewById(R.id.btn_open_wx).performClick();
        assertEquals("打开微信失败，请确认已安装微信", ShadowToast.getTextOfLatestToast());
    }
}
