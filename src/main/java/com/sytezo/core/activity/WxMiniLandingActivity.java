/*
 * Shows a WeChat mini-program ad and a button that opens the mini-program, then reports the task
 * as finished once the user has stayed away long enough. onCreate reads the ad, the ad list and
 * the task ids from the Intent. It parses the mini-program parameters from the ad's ext JSON,
 * binds the views and sends impression reports. A click sends click reports, calls
 * WxUtils.gotoWxApp and records the jump time. onResume compares the time since the jump with
 * REQUIRED_STAY_SECONDS and either reports at once or runs a main-thread countdown on the disabled
 * button that reports at zero. reportTaskFinish asks a switch endpoint to choose the new or old
 * finish interface, and mTaskReported blocks duplicate reports until a failure clears it.
 */
package com.sytezo.core.activity;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sytezo.core.R;
import com.sytezo.core.bean.RtbAdInfo;
import com.sytezo.core.http.HttpManager;
import com.sytezo.core.utils.CommonCallBack;
import com.sytezo.core.utils.TaskProgressStore;
import com.sytezo.core.utils.WxUtils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 微信小程序落地页 Activity。
 * 展示广告数据并提供「打开微信」按钮，校验用户在微信端的停留时长后上报任务完成。
 *
 * 上报路径：
 * <ul>
 *   <li>开关查询：{@link HttpManager#getSwitch}</li>
 *   <li>新接口：{@link HttpManager#newTaskFinish}</li>
 *   <li>旧接口：{@link HttpManager#taskFinish}</li>
 *   <li>三条 dotBisNew 埋点：tkResq（失败）/ show（提示）/ tkFinish（完成）</li>
 *   <li>上报成功后通过 {@link TaskProgressStore#remove} 清除本地进度缓存</li>
 * </ul>
 */
public class WxMiniLandingActivity extends BaseActivity {

    private static final String TAG = "WxMiniLanding";

    /** Intent extra：序列化的 RtbAdInfo。 */
    public static final String EXTRA_RTB_AD_INFO = "rtb_ad_info";
    /** Intent extra：完整 RTB 广告列表（用于多条上报）。 */
    public static final String EXTRA_RTB_AD_LIST = "rtb_ad_list";
    /** 任务入口标识。 */
    public static final String EXTRA_ENTRY = "entry";
    /** 订单号。 */
    public static final String EXTRA_ORDER_NO = "order_no";
    /** 任务 ID（旧接口使用）。 */
    public static final String EXTRA_TASK_ID = "task_id";
    /** 任务 ID 字符串（新接口使用）。 */
    public static final String EXTRA_TASK_ID_STR = "task_id_str";
    /** 任务子类型。 */
    public static final String EXTRA_TASK_SUB_TYPE = "task_sub_type";

    /** 微信 AppID，固定常量。 */
    private static final String WX_APP_ID = "YOUR_WX_APP_ID";

    /** 广告位类型，微信小程序固定 cpa-api。 */
    private static final String AD_POSITION_TYPE = "cpa-api";

    /**
     * 到达微信需要停留的时间（秒）。
     * 低于该值回到应用时不立即上报，改为启动前台按钮倒计时，倒计时结束后恢复按钮并上报；
     * 满足该值后直接上报任务完成。
     */
    private static final int REQUIRED_STAY_SECONDS = 10;

    /** 主图兜底占位图。 */
    private static final int FALLBACK_PLACEHOLDER_RES = R.drawable.bg_default;

    // ------------------------------ UI ------------------------------

    private ImageView ivMainImage;
    private ImageView ivClose;
    private ImageView ivIcon;
    private TextView tvTitle;
    private TextView tvDesc;
    /**
     * A LinearLayout acting as the button; bindData, startCountdown and restoreButtonState toggle
     * its enabled state and alpha between 0.5 and 1.
     */
    private LinearLayout btnOpenWx;
    private TextView tvBtnText;
    private TextView tvWxHint;

    // ------------------------------ 数据 ------------------------------

    private RtbAdInfo mAdInfo;
    /**
     * Stays null when the list extra is absent. The aggregate click and impression reports then
     * fall back to mAdInfo alone, while the per-URL "Arr" reports send nothing.
     */
    private List<RtbAdInfo> mAdList;

    /**
     * These extras may be null. mTaskId is passed as the task id to every dotBisNew event and to
     * the old interface, while mTaskIdStr is used only by the new interface and its progress key.
     */
    private String mEntry;
    private String mOrderNo;
    private String mTaskId;
    private String mTaskIdStr;
    private String mTaskSubType;

    /**
     * Set only by parseWechatParams. They stay null when ext is empty or not valid JSON, and
     * become "" when a key is missing because optString has a default.
     */
    private String mWechatUserName;
    private String mWechatPath;
    private String mWechatExtData;

    // ------------------------------ 状态 ------------------------------

    /** 是否已经跳转到微信（用于 onResume 校验停留时长）。 */
    private boolean mHasJumpedToWx = false;

    /** 任务是否已上报（避免重复上报）。 */
    private boolean mTaskReported = false;

    /** 跳转时刻（毫秒），用于校验停留时长。 */
    private long mJumpTimestamp = 0L;

    /** 前台按钮倒计时用的 Handler / Runnable。 */
    private final Handler mCountdownHandler = new Handler(Looper.getMainLooper());
    /**
     * Non-null only while a countdown is scheduled; stopCountdown removes it from the handler and
     * clears it.
     */
    private Runnable mCountdownRunnable;
    /**
     * A value above zero means a countdown is running, and onOpenWxClick refuses clicks in that
     * state.
     */
    private int mCountdownRemaining = 0;

    /**
     * The order below matters: the views must exist before bindData, and parseWechatParams must
     * fill mWechatUserName before bindData checks it to decide whether to disable the button.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wx_mini_landing);

        // 解析 Intent 数据
        mAdInfo = (RtbAdInfo) getIntent().getSerializableExtra(EXTRA_RTB_AD_INFO);
        // Every later step dereferences mAdInfo, so without this return a missing extra would end
        // in a NullPointerException.
        if (mAdInfo == null) {
            Log.e(TAG, "RtbAdInfo 为空，关闭页面");
            finish();
            return;
        }

        //noinspection unchecked
        ArrayList<RtbAdInfo> listObj = (ArrayList<RtbAdInfo>) getIntent().getSerializableExtra(EXTRA_RTB_AD_LIST);
        if (listObj != null) {
            mAdList = listObj;
        }

        mEntry = getIntent().getStringExtra(EXTRA_ENTRY);
        mOrderNo = getIntent().getStringExtra(EXTRA_ORDER_NO);
        mTaskId = getIntent().getStringExtra(EXTRA_TASK_ID);
        mTaskIdStr = getIntent().getStringExtra(EXTRA_TASK_ID_STR);
        mTaskSubType = getIntent().getStringExtra(EXTRA_TASK_SUB_TYPE);

        // 从 ext 中解析微信小程序参数
        parseWechatParams();

        initViews();
        bindData();
        // Impression reports are sent each time onCreate runs, before the user does anything.
        reportApiImp();
    }

    @Override
    protected void onDestroy() {
        // The pending tick is removed here so that no runnable touches the views after
        // destruction; the runnable's own isFinishing check covers ticks that are already queued.
        stopCountdown();
        mJumpTimestamp = 0L;
        mHasJumpedToWx = false;
        super.onDestroy();
    }

    // ====================== 初始化 ======================

    private void initViews() {
        // The view ids come from activity_wx_mini_landing; any that are missing would make the
        // listener calls below throw.
        ivMainImage = findViewById(R.id.iv_main_image);
        ivClose = findViewById(R.id.iv_close);
        ivIcon = findViewById(R.id.iv_icon);
        tvTitle = findViewById(R.id.tv_title);
        tvDesc = findViewById(R.id.tv_desc);
        btnOpenWx = findViewById(R.id.btn_open_wx);
        tvBtnText = findViewById(R.id.tv_btn_text);
        tvWxHint = findViewById(R.id.tv_wx_hint);

        // Closing only finishes the activity: no task report is sent, and onDestroy cancels any
        // running countdown.
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        btnOpenWx.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOpenWxClick();
            }
        });
    }

    /**
     * Empty title or description leaves the layout's own text in place rather than clearing it.
     */
    @SuppressLint("SetTextI18n")
    private void bindData() {
        // 标题 & 描述
        String title = mAdInfo.getTitle();
        if (!TextUtils.isEmpty(title)) {
            tvTitle.setText(title);
        }
        String desc = mAdInfo.getDescription();
        if (!TextUtils.isEmpty(desc)) {
            tvDesc.setText(desc);
        }

        // 标题兜底：若 title 空，用 appName
        RtbAdInfo.AppDownloadInfo appInfo = mAdInfo.getAppDownloadInfo();
        // The app name is used only when the ad title is empty; a non-empty title always wins.
        if (appInfo != null) {
            String appName = appInfo.getAppName();
            if (!TextUtils.isEmpty(appName)) {
                if (TextUtils.isEmpty(title)) {
                    tvTitle.setText(appName);
                }
            }
        }

        // 主图：优先使用 images[0].url，失败回退默认图
        List<RtbAdInfo.ImageInfo> images = mAdInfo.getImages();
        String mainImgUrl = null;
        // Only the first image is shown; the rest of the list is ignored.
        if (images != null && !images.isEmpty()) {
            mainImgUrl = images.get(0).getUrl();
        }
        if (!TextUtils.isEmpty(mainImgUrl)) {
            loadImageAsync(mainImgUrl, ivMainImage, FALLBACK_PLACEHOLDER_RES);
        } else {
            ivMainImage.setImageResource(FALLBACK_PLACEHOLDER_RES);
        }

        // 图标：优先使用 iconUrl，失败回退默认图
        String iconUrl = mAdInfo.getIconUrl();
        if (!TextUtils.isEmpty(iconUrl)) {
            loadImageAsync(iconUrl, ivIcon, R.drawable.ic_default_app_icon);
        } else {
            ivIcon.setImageResource(R.drawable.ic_default_app_icon);
        }

        // wechatUserName 为空时按钮置灰
        if (TextUtils.isEmpty(mWechatUserName)) {
            // The button stays dimmed for the life of the page, because restoreButtonState is
            // reached only after a jump, and a jump needs a non-empty userName.
            Log.w(TAG, "微信小程序 userName(wechatAppId) 为空，按钮置灰");
            tvWxHint.setText("小程序参数异常");
            btnOpenWx.setEnabled(false);
            btnOpenWx.setAlpha(0.5f);
        }
    }

    // ====================== 异步加载图片 ======================

    /**
     * 使用 AsyncTask + HttpURLConnection 异步加载网络图片。
     *
     * @param imageUrl    图片 URL，为空时直接使用 fallbackResId
     * @param target      目标 ImageView
     * @param fallbackResId 兜底资源 ID
     */
    private void loadImageAsync(final String imageUrl, final ImageView target, final int fallbackResId) {
        // A null target is skipped entirely; an empty URL sets the fallback directly without
        // starting a task, unless fallbackResId is 0.
        if (target == null) {
            return;
        }

        if (TextUtils.isEmpty(imageUrl)) {
            if (fallbackResId != 0) {
                target.setImageResource(fallbackResId);
            }
            return;
        }

        // The anonymous AsyncTask holds the target view and the activity until it completes, and
        // its result may arrive after the page has closed.
        new AsyncTask<String, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(String... params) {
                String urlStr = params[0];
                HttpURLConnection conn = null;
                InputStream is = null;
                try {
                    URL url = new URL(urlStr);
                    conn = (HttpURLConnection) url.openConnection();
                    // 15-second connect and read timeouts; a slow host ends in the catch below and
                    // the fallback image.
                    conn.setConnectTimeout(15000);
                    conn.setReadTimeout(15000);
                    conn.setRequestMethod("GET");
                    conn.connect();

                    // 处理重定向
                    int responseCode = conn.getResponseCode();
                    // A single redirect is followed by hand, since HttpURLConnection does not
                    // follow redirects that switch protocol, such as http to https. A relative
                    // Location makes new URL throw, which leads to the fallback image.
                    if (responseCode == HttpURLConnection.HTTP_MOVED_PERM
                            || responseCode == HttpURLConnection.HTTP_MOVED_TEMP
                            || responseCode == HttpURLConnection.HTTP_SEE_OTHER
                            || responseCode == 307
                            || responseCode == 308) {
                        String newUrl = conn.getHeaderField("Location");
                        conn.disconnect();
                        if (!TextUtils.isEmpty(newUrl)) {
                            URL newUrlObj = new URL(newUrl);
                            conn = (HttpURLConnection) newUrlObj.openConnection();
                            conn.setConnectTimeout(15000);
                            conn.setReadTimeout(15000);
                            conn.connect();
                        }
                    }

                    is = conn.getInputStream();
                    // decodeStream returns null for data it cannot decode, and onPostExecute then
                    // shows the fallback instead.
                    Bitmap bitmap = BitmapFactory.decodeStream(is);
                    return bitmap;
                } catch (Exception e) {
                    // Every failure, including a malformed URL or a timeout, becomes a null bitmap
                    // rather than a crash.
                    Log.e(TAG, "loadImage error: " + e.getMessage());
                    return null;
                } finally {
                    if (is != null) {
                        try { is.close(); } catch (Exception e) { /* ignore */ }
                    }
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                if (target == null) {
                    return;
                }
                // Runs on the main thread, so setting the image here is allowed; a 0 fallback
                // leaves the view unchanged on failure.
                if (bitmap != null) {
                    target.setImageBitmap(bitmap);
                } else if (fallbackResId != 0) {
                    target.setImageResource(fallbackResId);
                }
            }
        }.execute(imageUrl);
    }

    // ====================== 打开微信 ======================

    /**
     * 用户点击「打开微信」按钮。
     * userName 为空则提示；倒计时中则提示等待；否则发送点击上报并跳转微信，
     * 由 {@link #onResume()} 校验停留时长（需满足 {@value #REQUIRED_STAY_SECONDS} 秒）后上报。
     */
    private void onOpenWxClick() {
        // This check repeats bindData's, because the handler is reached directly and does not rely
        // only on the disabled state.
        if (TextUtils.isEmpty(mWechatUserName)) {
            Toast.makeText(this, "小程序参数异常，无法打开", Toast.LENGTH_SHORT).show();
            return;
        }

        // 倒计时进行中，禁止重复点击
        if (mCountdownRemaining > 0) {
            // Blocks a new jump while the stay countdown runs, so the jump time cannot be reset
            // mid-countdown.
            Toast.makeText(this, "浏览中，请耐心等待", Toast.LENGTH_SHORT).show();
            return;
        }

        // 发送点击上报（不影响任务判定）
        fireClickUrls();
        reportApiClick();

        // The click reports above are sent before the jump and on every accepted tap, so they go
        // out even when the jump fails.
        try {
            WxUtils.gotoWxApp(this, WX_APP_ID, mWechatUserName, mWechatPath, mWechatExtData);
            // Both values are set only when gotoWxApp returns without throwing. A later tap
            // overwrites the timestamp, so measurement restarts from the newest jump.
            mHasJumpedToWx = true;
            mJumpTimestamp = System.currentTimeMillis();

            Log.i(TAG, "已发起跳转微信小程序: userName=" + mWechatUserName
                    + ", path=" + mWechatPath
                    + ", jumpTimestamp=" + mJumpTimestamp);
        } catch (Exception e) {
            // On failure the previous jump state is left as it was, so an earlier successful jump
            // still counts in onResume.
            Log.e(TAG, "跳转微信失败: " + e.getMessage());
            Toast.makeText(this, "打开微信失败，请确认已安装微信", Toast.LENGTH_SHORT).show();
        }
    }

    // ====================== 从 ext 解析微信参数 ======================

    private void parseWechatParams() {
        // For example, ext {"wechatAppId":"abc","wechatPath":"p/q"} gives userName "abc", path
        // "p/q" and extData "".
        String ext = mAdInfo.getExt();
        if (TextUtils.isEmpty(ext)) {
            Log.w(TAG, "ext 为空，无法解析微信小程序参数");
            return;
        }

        try {
            JSONObject extJson = new JSONObject(ext);
            // The JSON key wechatAppId supplies the mini-program userName that gotoWxApp receives,
            // not WX_APP_ID.
            mWechatUserName = extJson.optString("wechatAppId", "");
            mWechatPath = extJson.optString("wechatPath", "");
            mWechatExtData = extJson.optString("wechatExtData", "");

            Log.i(TAG, "wechatUserName=" + mWechatUserName
                    + ", wechatPath=" + mWechatPath
                    + ", wechatExtData=" + mWechatExtData);
        } catch (JSONException e) {
            Log.e(TAG, "解析 ext JSON 失败: " + e.getMessage());
        }
    }

    // ====================== 上报 ======================

    /**
     * 逐条上报广告列表中每个素材的点击 URL（apiAdClickReportArr）。
     */
    private void reportAdClickReportArr() {
        // Sends one event for each non-empty click URL of each ad. For example, ads with 3 and 1
        // URLs give 4 events with (adIndex, urlIndex) pairs (0,0), (0,1), (0,2) and (1,0).
        if (mAdList == null || mAdList.isEmpty()) {
            return;
        }

        for (int i = 0; i < mAdList.size(); i++) {
            RtbAdInfo adInfo = mAdList.get(i);
            // Skipped entries still advance i, so adIndex always matches the position in mAdList,
            // gaps included.
            if (adInfo == null) {
                continue;
            }

            // A null interaction type is sent as "" so that the JSON field is always present.
            String interactionType = adInfo.getInteractionType() != null
                    ? adInfo.getInteractionType() : "";

            List<String> clickUrls = adInfo.getClickUrls();
            if (clickUrls == null) {
                continue;
            }
            for (int j = 0; j < clickUrls.size(); j++) {
                String reportUrl = clickUrls.get(j);
                // Empty URLs are skipped, but j still counts them, so urlIndex keeps the original
                // position.
                if (TextUtils.isEmpty(reportUrl)) {
                    continue;
                }

                try {
                    JSONObject extJson = new JSONObject();
                    extJson.put("reportUrl", reportUrl);
                    extJson.put("apiAdInteractionType", interactionType);
                    extJson.put("adIndex", i);
                    extJson.put("urlIndex", j);

                    // The arguments are positional; mTaskId is sent even when only mTaskIdStr was
                    // given, and it may be null.
                    HttpManager.dotBisNew(this,
                            extJson.toString(),
                            "apiAdClickReportArr",
                            mTaskId,
                            mTaskSubType,
                            "",
                            mOrderNo,
                            AD_POSITION_TYPE,
                            "adv",
                            "all",
                            "");
                } catch (JSONException e) {
                    Log.e(TAG, "apiAdClickReportArr ext error: " + e.getMessage());
                }
            }
        }
    }

    /**
     * 逐条上报广告列表中每个素材的展示 URL（apiAdImpReportArr）。
     */
    private void reportAdImpReportArr() {
        // Mirrors reportAdClickReportArr with impression URLs and the event name
        // apiAdImpReportArr.
        if (mAdList == null || mAdList.isEmpty()) {
            return;
        }

        for (int i = 0; i < mAdList.size(); i++) {
            RtbAdInfo adInfo = mAdList.get(i);
            if (adInfo == null) {
                continue;
            }

            String interactionType = adInfo.getInteractionType() != null
                    ? adInfo.getInteractionType() : "";

            List<String> impressionUrls = adInfo.getImpressionUrls();
            if (impressionUrls == null) {
                continue;
            }
            for (int j = 0; j < impressionUrls.size(); j++) {
                String reportUrl = impressionUrls.get(j);
                if (TextUtils.isEmpty(reportUrl)) {
                    continue;
                }

                try {
                    JSONObject extJson = new JSONObject();
                    extJson.put("reportUrl", reportUrl);
                    extJson.put("apiAdInteractionType", interactionType);
                    extJson.put("adIndex", i);
                    extJson.put("urlIndex", j);

                    HttpManager.dotBisNew(this,
                            extJson.toString(),
                            "apiAdImpReportArr",
                            mTaskId,
                            mTaskSubType,
                            "",
                            mOrderNo,
                            AD_POSITION_TYPE,
                            "adv",
                            "all",
                            "");
                } catch (JSONException e) {
                    Log.e(TAG, "apiAdImpReportArr ext error: " + e.getMessage());
                }
            }
        }
    }

    /**
     * 构建统一 ext JSON，包含素材上报 URL 数组。
     */
    private String buildReportExt(List<String> reportUrls, String interactionType) {
        // Builds an array from the URLs, leaving out empty or null entries. For example,
        // ["u1","","u2"] with a null type gives
        // {"reportUrl":["u1","u2"],"apiAdInteractionType":""}; a null list gives an empty array.
        // On JSONException it returns "".
        try {
            JSONObject extJson = new JSONObject();
            JSONArray reportUrlArr = new JSONArray();
            if (reportUrls != null) {
                for (String url : reportUrls) {
                    if (!TextUtils.isEmpty(url)) {
                        reportUrlArr.put(url);
                    }
                }
            }
            extJson.put("reportUrl", reportUrlArr);
            extJson.put("apiAdInteractionType", interactionType != null ? interactionType : "");
            return extJson.toString();
        } catch (JSONException e) {
            return "";
        }
    }

    /**
     * 触发当前广告的点击 URL 请求（用户点击按钮时调用）。
     */
    private void fireClickUrls() {
        // Uses only the displayed ad's URLs, never the list's, and passes a null callback, so the
        // outcome of each request is not observed here.
        List<String> clickUrls = mAdInfo.getClickUrls();
        if (clickUrls == null || clickUrls.isEmpty()) {
            return;
        }

        // 直接请求原始点击 URL
        for (String url : clickUrls) {
            if (!TextUtils.isEmpty(url)) {
                HttpManager.httpGet(url, "rtbClick", null);
            }
        }
    }

    /**
     * 广告素材点击上报：多 ad 循环，每个素材各自的 reportUrl。
     */
    private void reportApiClick() {
        // With a list, each ad produces one event per URL plus one aggregate event. Without a
        // list, only the aggregate event for mAdInfo is sent, because the per-URL method returns
        // early.
        reportAdClickReportArr();
        if (mAdList != null && !mAdList.isEmpty()) {
            for (RtbAdInfo adInfo : mAdList) {
                if (adInfo == null) {
                    continue;
                }
                String ext = buildReportExt(adInfo.getClickUrls(), adInfo.getInteractionType());
                HttpManager.dotBisNew(this,
                        ext,
                        "apiAdClickReport",
                        mTaskId,
                        mTaskSubType,
                        "",
                        mOrderNo,
                        AD_POSITION_TYPE,
                        "adv",
                        "all",
                        "");
            }
        } else {
            String ext = buildReportExt(mAdInfo.getClickUrls(), mAdInfo.getInteractionType());
            HttpManager.dotBisNew(this,
                    ext,
                    "apiAdClickReport",
                    mTaskId,
                    mTaskSubType,
                    "",
                    mOrderNo,
                    AD_POSITION_TYPE,
                    "adv",
                    "all",
                    "");
        }
    }

    /**
     * 广告素材展示上报：多 ad 循环，每个素材各自的 reportUrl。
     */
    private void reportApiImp() {
        // Same two-level scheme as reportApiClick: per-URL apiAdImpReportArr events, then one
        // aggregate apiAdImpReport per ad, or one for mAdInfo when there is no list.
        reportAdImpReportArr();

        if (mAdList != null && !mAdList.isEmpty()) {
            for (RtbAdInfo adInfo : mAdList) {
                if (adInfo == null) {
                    continue;
                }
                String ext = buildReportExt(adInfo.getImpressionUrls(), adInfo.getInteractionType());
                HttpManager.dotBisNew(this,
                        ext,
                        "apiAdImpReport",
                        mTaskId,
                        mTaskSubType,
                        "",
                        mOrderNo,
                        AD_POSITION_TYPE,
                        "adv",
                        "all",
                        "");
            }
        } else {
            String ext = buildReportExt(mAdInfo.getImpressionUrls(), mAdInfo.getInteractionType());
            HttpManager.dotBisNew(this,
                    ext,
                    "apiAdImpReport",
                    mTaskId,
                    mTaskSubType,
                    "",
                    mOrderNo,
                    AD_POSITION_TYPE,
                    "adv",
                    "all",
                    "");
        }
    }

    // ====================== 跳转上报：开关查询 + 新/旧分支 ======================

    /**
     * 触发任务完成上报（停留时长满足或倒计时结束后）。
     * 通过 {@link HttpManager#getSwitch} 查询开关决定走新接口还是旧接口。
     */
    private void reportTaskFinish() {
        // Both onResume and the countdown can call this; the flag makes the second call a no-op
        // while a report is in flight or after it succeeds.
        if (mTaskReported) {
            return;
        }
        if (TextUtils.isEmpty(mTaskId) && TextUtils.isEmpty(mTaskIdStr)) {
            // Returns without setting the flag, so every later onResume runs the stay check again
            // and may start another countdown.
            Log.w(TAG, "reportTaskFinish: taskId 与 taskIdStr 均为空，跳过上报");
            return;
        }
        // The flag is set before the asynchronous switch call. Only the failure paths of the
        // finish interfaces clear it again.
        mTaskReported = true;

        HttpManager.getSwitch(this, new CommonCallBack() {
            @Override
            public void onFailure(String e) {
                Log.e(TAG, "getSwitch onFailure:" + e + "，降级走旧接口");
                reportOldTaskFinish();
            }

            @Override
            public void onSuccess(String s) {
                try {
                    JSONObject obj = new JSONObject(s);
                    // A missing status reads as 0 and a missing data as false, so an empty object
                    // goes to the old interface.
                    int status = obj.optInt("status");
                    boolean useNewInterface = obj.optBoolean("data", false);

                    // The new interface is used only when status is 200, data is boolean true and
                    // a taskIdStr was given. Any other response, or JSON that cannot be parsed,
                    // goes to the old one.
                    if (status == 200 && useNewInterface && !TextUtils.isEmpty(mTaskIdStr)) {
                        reportNewTaskFinish();
                    } else {
                        reportOldTaskFinish();
                    }
                } catch (Exception e) {
                    // Also catches a null or non-JSON response body, which falls back to the old
                    // interface.
                    reportOldTaskFinish();
                }
            }
        });
    }

    /**
     * 旧任务完成接口（使用 taskId）。
     */
    private void reportOldTaskFinish() {
        // With only a taskIdStr the report goes to the new interface.
        if (TextUtils.isEmpty(mTaskId)) {
            // reportTaskFinish has already ensured that at least one id is non-empty, so an empty
            // mTaskId here means mTaskIdStr is set.
            reportNewTaskFinish();
            return;
        }
        // On network failure a tkResq event carries the error text and the flag is cleared. For
        // example, if a report at 10 s fails, the next onResume finds more than 10 s elapsed and
        // reports again at once.
        HttpManager.taskFinish(this, mEntry, mOrderNo, mTaskId, new CommonCallBack() {
            @Override
            public void onFailure(String e) {
                Log.e(TAG, "taskFinish onFailure:" + e);
                HttpManager.dotBisNew(WxMiniLandingActivity.this, "", "tkResq", mTaskId, mTaskSubType,
                        "", mOrderNo, AD_POSITION_TYPE, "adv", "all", e);
                mTaskReported = false;
            }

            @Override
            public void onSuccess(String s) {
                Log.e(TAG, "taskFinish onSuccess:" + s);
                try {
                    JSONObject object = new JSONObject(s);
                    int status = object.optInt("status");

                    // Only status 200 counts as success. It sends the show and tkFinish events and
                    // clears the local progress keyed by mTaskId and mOrderNo; the flag stays true
                    // for the rest of this page.
                    if (status == 200) {
                        showToast("完成任务,可返回领奖，或关闭广告后继续做任务");
                        HttpManager.dotBisNew(WxMiniLandingActivity.this, "", "show", mTaskId, mTaskSubType,
                                "", mOrderNo, AD_POSITION_TYPE, "toast", "finish", "");
                        HttpManager.dotBisNew(WxMiniLandingActivity.this, "", "tkFinish", mTaskId, mTaskSubType,
                                "", mOrderNo, AD_POSITION_TYPE, "adv", "all", "");
                        TaskProgressStore.remove(WxMiniLandingActivity.this,
                                TaskProgressStore.buildKeyFromContext(WxMiniLandingActivity.this, mTaskId, mOrderNo));
                    } else {
                        // A non-200 status clears the flag, so the next onResume or countdown end
                        // retries.
                        showToast("网络异常，请稍后重试");
                        mTaskReported = false;
                    }
                } catch (Exception e) {
                    // An unparsable body clears the flag but shows no toast and sends no event.
                    mTaskReported = false;
                }
            }
        });
    }

    /**
     * 新任务完成接口（使用 taskIdStr）。
     */
    private void reportNewTaskFinish() {
        // The task id sent here is mTaskIdStr, but the dotBisNew events below still carry mTaskId,
        // and the progress key is built from mTaskIdStr.
        HttpManager.newTaskFinish(this, mEntry, mOrderNo, mTaskIdStr, new CommonCallBack() {
            @Override
            public void onFailure(String e) {
                Log.e(TAG, "newTaskFinish onFailure:" + e);
                HttpManager.dotBisNew(WxMiniLandingActivity.this, "", "tkResq", mTaskId, mTaskSubType,
                        "", mOrderNo, AD_POSITION_TYPE, "adv", "all", e);
                mTaskReported = false;
            }

            @Override
            public void onSuccess(String s) {
                Log.e(TAG, "newTaskFinish onSuccess:" + s);
                try {
                    JSONObject object = new JSONObject(s);
                    int status = object.optInt("status");

                    if (status == 200) {
                        showToast("完成任务,可返回领奖，或关闭广告后继续做任务");
                        HttpManager.dotBisNew(WxMiniLandingActivity.this, "", "show", mTaskId, mTaskSubType,
                                "", mOrderNo, AD_POSITION_TYPE, "toast", "finish", "");
                        HttpManager.dotBisNew(WxMiniLandingActivity.this, "", "tkFinish", mTaskId, mTaskSubType,
                                "", mOrderNo, AD_POSITION_TYPE, "adv", "all", "");
                        TaskProgressStore.remove(WxMiniLandingActivity.this,
                                TaskProgressStore.buildKeyFromContext(WxMiniLandingActivity.this, mTaskIdStr, mOrderNo));
                    } else {
                        showToast("网络异常，请稍后重试");
                        mTaskReported = false;
                    }
                } catch (Exception e) {
                    mTaskReported = false;
                }
            }
        });
    }

    // ====================== 前台按钮倒计时 ======================

    /**
     * 恢复打开微信按钮为初始可点击样式。
     * 停留时长达标或倒计时结束时调用。
     */
    private void restoreButtonState() {
        // Stops the countdown first so that a queued tick cannot overwrite the restored text or
        // disable the button again.
        stopCountdown();
        btnOpenWx.setEnabled(true);
        btnOpenWx.setAlpha(1f);
        if (tvBtnText != null) {
            tvBtnText.setText("打开微信");
        }
    }

    /**
     * 启动前台按钮倒计时。按钮置灰，文案每秒刷新。
     * 倒计时结束后恢复可点击并上报任务完成。
     *
     * @param seconds 倒计时秒数（通常 = 缺失停留时长）
     */
    private void startCountdown(int seconds) {
        // Cancelling any previous countdown keeps at most one runnable scheduled on the handler.
        stopCountdown();
        mCountdownRemaining = seconds;

        btnOpenWx.setEnabled(false);
        btnOpenWx.setAlpha(0.5f);

        // For example, seconds = 3 shows "3s", "2s" and "1s" at 0, 1 and 2 seconds; at 3 seconds
        // the count is 0, so the button is restored and the task reported, about seconds later in
        // total.
        mCountdownRunnable = new Runnable() {
            @Override
            public void run() {
                // When the activity is finishing the chain stops without rescheduling, and no
                // report is sent.
                if (isFinishing()) {
                    return;
                }
                if (mCountdownRemaining <= 0) {
                    // 倒计时结束：复原按钮并上报
                    restoreButtonState();
                    reportTaskFinish();
                    return;
                }
                tvBtnText.setText("浏览中... " + mCountdownRemaining + "s");
                mCountdownRemaining--;
                mCountdownHandler.postDelayed(this, 1000);
            }
        };
        // The first tick is posted with no delay, so the text updates at once.
        mCountdownHandler.post(mCountdownRunnable);
    }

    /**
     * 停止倒计时并清理 Handler 回调。
     */
    private void stopCountdown() {
        if (mCountdownRunnable != null) {
            mCountdownHandler.removeCallbacks(mCountdownRunnable);
            mCountdownRunnable = null;
        }
        // Resetting to zero lets onOpenWxClick accept taps again once the countdown has stopped.
        mCountdownRemaining = 0;
    }

    // ====================== 生命周期 ======================

    @Override
    protected void onResume() {
        // Also runs on first display, when mHasJumpedToWx is still false, so nothing happens until
        // a jump has been made.
        super.onResume();

        // 用户从微信返回时校验停留时长
        if (mHasJumpedToWx && !mTaskReported) {
            long elapsed = System.currentTimeMillis() - mJumpTimestamp;
            // Integer division truncates; for example, 4.5 s gives 4, so remaining is 6 and the
            // countdown runs 6 seconds.
            int elapsedSec = (int) (elapsed / 1000);
            Log.i(TAG, "onResume: elapsed=" + elapsedSec + "s, required=" + REQUIRED_STAY_SECONDS + "s");

            // Returning again during a countdown recomputes the time from the original jump: at 12
            // s it reports directly, and restoreButtonState stops the running countdown.
            if (elapsedSec >= REQUIRED_STAY_SECONDS) {
                Log.i(TAG, "驻留时长满足，上报任务完成");
                restoreButtonState();
                reportTaskFinish();
            } else {
                int remaining = REQUIRED_STAY_SECONDS - elapsedSec;
                Toast.makeText(this, "任务未完成，还需浏览" + remaining + "秒", Toast.LENGTH_LONG).show();
                // 按钮置灰倒计时，倒计时结束后恢复按钮并上报
                startCountdown(remaining);
            }
        }
    }
}
