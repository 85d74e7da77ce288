/*
 * Shows one ad's landing page from an RtbAdInfo passed in the Intent, sends impression reports
 * when it opens, and runs a download, install and open flow through ApkDownloadInstaller. Each
 * step is reported through HttpManager.dotBisNew and, where one matches, the ad's event tracker
 * URLs. The download button's meaning depends on isInstalled and isDownloading, which the
 * installer listener and onResume update. After the target app is opened, the time spent away is
 * added up across returns and saved in SharedPreferences under a task/package key. When the total
 * reaches the monitor duration, task completion is reported through the new or old endpoint,
 * chosen by a server switch. mTaskReported and mInstallSucReported stop duplicate reports, and
 * mTaskReported is cleared on failure so a later return can try again.
 */
package com.sytezo.core.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.sytezo.core.R;
import com.sytezo.core.bean.RtbAdInfo;
import com.sytezo.core.bean.RtbAdInfo.AppDownloadInfo;
import com.sytezo.core.bean.RtbAdInfo.EventTracker;
import com.sytezo.core.bean.RtbAdInfo.ImageInfo;
import com.sytezo.core.http.HttpManager;
import com.sytezo.core.utils.ApkDownloadInstaller;
import com.sytezo.core.utils.AppUtil;
import com.sytezo.core.utils.CommonCallBack;
import com.sytezo.core.utils.DeviceUtil;
import com.sytezo.core.utils.TaskProgressStore;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 广告落地页 — 展示 RtbAdInfo，处理图片加载与下载逻辑
 * <p>
 * 跳转方式统一使用 Intent.putExtra 传入 RtbAdInfo。
 * <p>
 * 核心功能：
 * <ul>
 *   <li>展示广告落地页（关闭按钮、主图、应用图标/标题/描述、文件大小、下载按钮）</li>
 *   <li>APK 直接下载安装：由 ApkDownloadInstaller 管理 APK 下载、进度显示与安装</li>
 *   <li>安装成功自动检测：通过 ApkDownloadInstaller 安装结果回调及 onResume 检测标记已安装</li>
 *   <li>多状态按钮：立即下载 / 下载中 N% / 安装中 / 打开应用</li>
 *   <li>事件上报：点击、展示、下载开始/完成、安装开始/完成</li>
 *   <li>图片加载：使用 AsyncTask + HttpURLConnection</li>
 * </ul>
 */
public class LandingActivity extends BaseActivity {

    /**
     * Log tag shared by every log call in this activity, including the callbacks of the installer
     * listener and the task-finish requests.
     */
    private static final String TAG = "LandingActivity";

    /**
     * 默认占位图 URL
     */
    private static final String DEFAULT_PLACEHOLDER_IMAGE_URL = "https://picsum.photos/seed/appmatrix/1080/1920";

    /**
     * RtbAdInfo 数据（Intent.putExtra 传入）
     */
    private RtbAdInfo mAdInfo;

    /**
     * 广告列表数据（Intent.putExtra 传入），用于曝光上报
     * <ul>
     *   <li>有值：曝光上报遍历列表中的每个 RtbAdInfo</li>
     *   <li>无值：使用 mAdInfo 的 impressionUrls</li>
     * </ul>
     */
    private List<RtbAdInfo> mAdList;

    // ==================== Intent Extra 字段 ====================

    /**
     * RtbAdInfo 数据 key — 必传
     */
    public static final String EXTRA_RTB_AD_INFO = "rtb_ad_info";

    /**
     * 广告列表数据 key — 可选，用于曝光上报遍历列表中每个 RtbAdInfo
     */
    public static final String EXTRA_RTB_AD_LIST = "rtb_ad_list";

    /**
     * 业务方入口标识 key（从 Intent 获取）
     */
    public static final String EXTRA_ENTRY = "entry";

    /**
     * 订单号 key（从 Intent 获取）
     */
    public static final String EXTRA_ORDER_NO = "order_no";

    /**
     * 任务 ID key（从 Intent 获取）
     */
    public static final String EXTRA_TASK_ID = "task_id";

    /**
     * 任务 ID（字符串类型）key — 可选（从 Intent 获取）
     */
    public static final String EXTRA_TASK_ID_STR = "task_id_str";

    /**
     * 任务子类型 key — 可选（从 Intent 获取）
     */
    public static final String EXTRA_TASK_SUB_TYPE = "task_sub_type";

    /**
     * 监控停留时长 key — 可选（从 Intent 获取），单位秒，默认 0
     */
    public static final String EXTRA_TASK_MONITOR_DURATION = "task_monitor_duration";

    // ==================== 监控时长 SP 缓存 ====================

    private static final String SP_MONITOR = "sp_landing_monitor";
    /**
     * Sent as the ad position type argument of every dotBisNew call made here, so all events from
     * this page carry the same position type.
     */
    private static final String AD_POSITION_TYPE = "cpa-api";

    // ==================== View 引用 ====================

    private ImageView ivMainImage;
    /**
     * View references are filled by initViews and used later by bindData, the installer callbacks
     * and onResume, so initViews must run before any of them.
     */
    private ImageView ivClose;
    private ImageView ivIcon;
    private TextView tvTitle;
    private TextView tvDesc;
    private TextView btnDownload;
    private TextView tvPackageSize;
    private ProgressBar mProgressBar;

    // ==================== 业务字段 ====================

    private String mEntry;              // 业务方入口标识
    private String mOrderNo;            // 订单号
    private String mTaskId;             // 任务 ID
    private String mTaskIdStr;          // 任务 ID（字符串类型）
    private String mTaskSubType;        // 任务子类型
    private int mMonitorDuration;       // 监控停留时长（秒）

    // ==================== 状态 ====================

    private boolean isDownloading = false;
    /**
     * True once the target package is found installed, whether at bind time, in onResume or from
     * the install callback; while true, the download button opens the app instead of downloading.
     */
    private boolean isInstalled = false;

    // ==================== 监控时长累计相关字段 ====================

    /** 监控停留累计时长（秒），跨阶段保留 */
    private int mAccumulatedSeconds = 0;
    /** 本次离开开始时间戳（毫秒） */
    private long mDepartureTimeMs = 0;
    /** 是否正在等待用户从目标 App 返回 */
    private boolean mWaitingForReturn = false;
    /** 下载完成后是否已触发安装 */
    private boolean mInstallTriggered = false;
    /** 是否已上报任务完成（防重复） */
    private boolean mTaskReported = false;
    /** 是否已上报安装成功（防重复） */
    private boolean mInstallSucReported = false;
    /** 打开落地页时应用是否已安装（用于上报 isInstall） */
    private boolean mIsInstallAtReturn = false;

    // ==================== 目标应用包名 ====================

    private String mTargetPackageName;

    // ==================== APK 下载/安装工具 ====================

    private ApkDownloadInstaller mInstaller;

    // ==================== 打开应用弹窗 ====================

    /** 打开应用确认弹窗 */
    private Dialog mOpenAppDialog;

    // ==================== 生命周期 ====================

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order below matters: the extras must be read before bindData and reportApiImp, which
        // use the task and order fields. bindData must run before loadMonitorAccumulated, because
        // the cache key includes mTargetPackageName, which bindData sets.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_landing);

        // 获取 RtbAdInfo（Intent.putExtra）
        mAdInfo = (RtbAdInfo) getIntent().getSerializableExtra(EXTRA_RTB_AD_INFO);
        // Every later step dereferences mAdInfo without checking it, so a missing extra ends the
        // page at once, before any view is bound or any report is sent.
        if (mAdInfo == null) {
            Log.e(TAG, "RtbAdInfo 为空，关闭页面");
            finish();
            return;
        }

        // 获取广告列表（可选）
        ArrayList<RtbAdInfo> adList = (ArrayList<RtbAdInfo>) getIntent()
                .getSerializableExtra(EXTRA_RTB_AD_LIST);
        // When no list is passed, mAdList stays null; reportApiImp then sends one merged
        // impression from mAdInfo and skips the per-URL impression reports.
        if (adList != null) {
            mAdList = adList;
        }

        // 从 Intent 获取业务参数
        mEntry = getIntent().getStringExtra(EXTRA_ENTRY);
        mOrderNo = getIntent().getStringExtra(EXTRA_ORDER_NO);
        mTaskId = getIntent().getStringExtra(EXTRA_TASK_ID);
        mTaskIdStr = getIntent().getStringExtra(EXTRA_TASK_ID_STR);
        mTaskSubType = getIntent().getStringExtra(EXTRA_TASK_SUB_TYPE);
        // A duration of 0, which is also the default when the extra is absent, makes
        // handleMonitorOrReport report completion right after the app is opened, with no waiting
        // for a return.
        mMonitorDuration = getIntent().getIntExtra(EXTRA_TASK_MONITOR_DURATION, 0);

        // initViews wires the click listeners and bindData fills the views, so the page is
        // complete before the impression reports go out.
        initViews();
        bindData();
        // Restores seconds already counted for this task and package in an earlier visit, so time
        // spent in the target app keeps adding up even after this page has been closed and
        // reopened.
        mAccumulatedSeconds = loadMonitorAccumulated();
        // 记录打开落地页时应用的安装状态，后续上报 isInstall 使用此值
        AppDownloadInfo popDownloadInfo = mAdInfo.getAppDownloadInfo();
        // Snapshot of the install state when the page opened; every ext built later reports this
        // value as isInstall, even after the app gets installed during this visit.
        if (popDownloadInfo != null && !TextUtils.isEmpty(popDownloadInfo.getPackageName())) {
            mIsInstallAtReturn = AppUtil.isAppInstalled(this, popDownloadInfo.getPackageName());
        }
        // 打开落地页时上报曝光
        reportApiImp();
        // The installer is created last, after reportApiImp; the button handler and the dialog
        // check that mInstaller is not null before using it.
        initInstaller();
    }

    @Override
    protected void onDestroy() {
        // A dialog still showing when the activity is destroyed would leak its window, so it is
        // dismissed and the reference is dropped.
        if (mOpenAppDialog != null) {
            if (mOpenAppDialog.isShowing()) {
                mOpenAppDialog.dismiss();
            }
            mOpenAppDialog = null;
        }
        // Releases whatever the installer holds; clearing the field also makes the null checks in
        // onDownloadClick and the dialog's button fail from here on.
        if (mInstaller != null) {
            mInstaller.destroy();
            mInstaller = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        // The two branches are exclusive: the first one handles a return from the opened target
        // app, and the second one handles a return after an APK install was started.
        super.onResume();
        // mWaitingForReturn is only set by handleMonitorOrReport when mMonitorDuration is greater
        // than 0, so this branch always compares against a positive target.
        if (mWaitingForReturn && !mTaskReported) {
            mWaitingForReturn = false;
            long nowMs = System.currentTimeMillis();
            // Whole seconds away, rounded down. For example, leaving at 10,000 ms and resuming at
            // 73,500 ms gives 63 seconds.
            int stayed = (int) ((nowMs - mDepartureTimeMs) / 1000);
            mAccumulatedSeconds += stayed;
            // Saved right away so the running total survives if the page is closed before the
            // target duration is reached.
            saveMonitorAccumulated(mAccumulatedSeconds);
            Log.i(TAG, "监控时长: 本次停留 " + stayed + "s，累计 " + mAccumulatedSeconds + "s / " + mMonitorDuration + "s");
            // For example, with a 30 s saved total, 63 s this time and a 90 s target, the total
            // becomes 93 and completion is reported. With a 120 s target, the dialog is shown
            // again to send the user back to the app.
            if (mAccumulatedSeconds >= mMonitorDuration) {
                clearMonitorAccumulated();
                reportTaskFinish();
            } else {
                // 未达标 → 回跳后再弹窗，提示继续/重新打开应用
                showOpenAppDialog();
            }
        } else if (mInstallTriggered && !mTaskReported && mInstaller != null && !TextUtils.isEmpty(mTargetPackageName)) {
            // Detects the install by checking the package when the user comes back from the system
            // installer. This covers installs where no success callback arrived. Only
            // appInstallSuc is sent here, not the INSTALL_COMPLETE tracker, and reportInstallSuc
            // skips it if the callback already reported.
            if (mInstaller.isAppInstalled(mTargetPackageName)) {
                isInstalled = true;
                isDownloading = false;
                btnDownload.setText("打开应用");
                btnDownload.setEnabled(true);
                reportInstallSuc();
                showOpenAppDialog();
            }
        }
    }

    // ==================== 初始化 ====================

    private void initViews() {
        // The IDs must exist in activity_landing; a missing close or download view would make the
        // setOnClickListener calls below throw.
        ivMainImage = findViewById(R.id.iv_main_image);
        ivClose = findViewById(R.id.iv_close);
        ivIcon = findViewById(R.id.iv_icon);
        tvTitle = findViewById(R.id.tv_title);
        tvDesc = findViewById(R.id.tv_desc);
        btnDownload = findViewById(R.id.btn_download);
        tvPackageSize = findViewById(R.id.tv_package_size);
        mProgressBar = findViewById(R.id.progressBar);

        // Closing only finishes the page. Any saved monitor total stays in SharedPreferences and
        // is picked up the next time the page opens for the same task and package.
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // All button states go through one handler, which decides from isInstalled and
        // isDownloading what a click means.
        btnDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDownloadClick();
            }
        });
    }

    /**
     * Fills the views from mAdInfo and sets mTargetPackageName. The install callbacks, onResume,
     * the monitor cache key and the open-app paths all depend on that field.
     */
    @SuppressLint("SetTextI18n")
    private void bindData() {
        // 标题
        String title = mAdInfo.getTitle();
        // Empty fields leave the layout's default text in place instead of setting an empty
        // string.
        if (!TextUtils.isEmpty(title)) {
            tvTitle.setText(title);
        }

        // 描述
        String description = mAdInfo.getDescription();
        if (!TextUtils.isEmpty(description)) {
            tvDesc.setText(description);
        }

        // App 下载信息
        AppDownloadInfo downloadInfo = mAdInfo.getAppDownloadInfo();
        if (downloadInfo != null) {
            // May be null or empty. Then the package-based checks, opening the app and the
            // onResume install detection are all skipped, and the cache key uses "_".
            mTargetPackageName = downloadInfo.getPackageName();

            long pkgSize = downloadInfo.getPackageSize();
            // A size of 0 or less hides nothing; it just leaves the label as the layout had it.
            // For example, 54,840,115 bytes is shown as 52.3 MB.
            if (pkgSize > 0) {
                String sizeText = formatFileSize(pkgSize);
                tvPackageSize.setText("包体大小: " + sizeText);
            }

            // 从下载信息中补充 appName（仅当 title 为空时）
            String appName = downloadInfo.getAppName();
            // The app name is only a fallback: it is used when the ad's own title is empty.
            if (!TextUtils.isEmpty(appName) && TextUtils.isEmpty(title)) {
                tvTitle.setText(appName);
            }
        }

        // 主图：取第一张图片，无图时显示占位图
        String mainImageUrl = null;
        List<ImageInfo> images = mAdInfo.getImages();
        // Only the first image is used; the others in the list are ignored.
        if (images != null && !images.isEmpty()) {
            mainImageUrl = images.get(0).getUrl();
        }
        if (!TextUtils.isEmpty(mainImageUrl)) {
            loadImageAsync(mainImageUrl, ivMainImage, R.drawable.bg_default);
        } else {
            // Passing an empty URL makes loadImageAsync set the bg_default placeholder right away,
            // with no network request.
            loadImageAsync("", ivMainImage, R.drawable.bg_default);
        }

        // Icon
        String iconUrl = mAdInfo.getIconUrl();
        if (!TextUtils.isEmpty(iconUrl)) {
            loadImageAsync(iconUrl, ivIcon, R.drawable.ic_default_app_icon);
        } else {
            // Without an icon URL, the default icon is set directly, so no background task is
            // started.
            ivIcon.setImageResource(R.drawable.ic_default_app_icon);
        }

        // 检查是否已安装
        if (!TextUtils.isEmpty(mTargetPackageName) && AppUtil.isAppInstalled(mContext, mTargetPackageName)) {
            // isDownloading stays false, so the first click goes straight to openApp and no
            // download is started.
            isInstalled = true;
            btnDownload.setText("打开应用");
        }
    }

    // ==================== Bean 构建 ====================

    /**
     * 构建下载类接口的 ext。
     * <p>
     * 与 {@link #buildReportExt(List, String)} 的区别：不含 reportUrl、apiAdInteractionType。
     * 适用于：下载开始/完成、安装开始/成功、打开应用等。
     *
     * @return ext JSONObject.toString()：adPositionEcpm, packageName, packageSize, isInstall；异常时返回空串
     */
    private String buildDownloadExt() {
        // Builds the shared fields used by the download, install and open reports. A missing
        // download info block gives an empty package name and a size of 0, not null values.
        org.json.JSONObject obj = new org.json.JSONObject();
        try {
            // The bid price is reported as adPositionEcpm on every event, so the server can link
            // each step back to the same bid.
            obj.put("adPositionEcpm", mAdInfo.getBidPrice());
            AppDownloadInfo downloadInfo = mAdInfo.getAppDownloadInfo();
            String packageName = "";
            long pkgSize = 0;
            if (downloadInfo != null) {
                // A null package name is turned into an empty string so the JSON field is always
                // present.
                packageName = downloadInfo.getPackageName() != null ? downloadInfo.getPackageName() : "";
                pkgSize = downloadInfo.getPackageSize();
            }
            obj.put("packageName", packageName);
            obj.put("packageSize", pkgSize);
            // Uses the snapshot taken in onCreate, not the current install state.
            obj.put("isInstall", mIsInstallAtReturn);
            return obj.toString();
        } catch (org.json.JSONException ignored) {
            // On a JSON error, an empty string is sent as ext, so the report is still made, just
            // without details.
            return "";
        }
    }

    /**
     * 构建展示/点击上报接口的 ext，包含：广告上报链接、交互方式、adPositionEcpm、包名、包体大小、isInstall。
     *
     * @param reportUrls               上报链接列表（拼入 ext.reportUrl）
     * @param apiAdInteractionType     落地页交互方式，可为 null
     * @return ext JSONObject.toString()
     */
    private String buildReportExt(List<String> reportUrls, String apiAdInteractionType) {
        // Unlike buildDownloadExt, this adds reportUrl as an array and the interaction type.
        // Callers pass the click or impression list of whichever ad is being reported.
        try {
            org.json.JSONObject ext = new org.json.JSONObject();
            org.json.JSONArray urlArray = new org.json.JSONArray();
            // A null list gives an empty array, and empty entries are dropped. For example,
            // ["a","","b"] becomes ["a","b"].
            if (reportUrls != null) {
                for (String url : reportUrls) {
                    if (!TextUtils.isEmpty(url)) {
                        urlArray.put(url);
                    }
                }
            }
            ext.put("reportUrl", urlArray);
            // A missing interaction type is sent as an empty string so the key always exists.
            ext.put("apiAdInteractionType", apiAdInteractionType != null ? apiAdInteractionType : "");
            ext.put("adPositionEcpm", mAdInfo.getBidPrice());
            AppDownloadInfo downloadInfo = mAdInfo.getAppDownloadInfo();
            String packageName = "";
            long pkgSize = 0;
            if (downloadInfo != null) {
                packageName = downloadInfo.getPackageName() != null ? downloadInfo.getPackageName() : "";
                pkgSize = downloadInfo.getPackageSize();
            }
            ext.put("packageName", packageName);
            ext.put("packageSize", pkgSize);
            ext.put("isInstall", mIsInstallAtReturn);
            return ext.toString();
        } catch (org.json.JSONException e) {
            return "";
        }
    }

    // ==================== 事件上报 ====================

    /**
     * 触发点击上报 — 对应 RtbAdInfo.getClickUrls()
     */
    private void fireClickUrls() {
        // Fires the ad's raw click URLs directly, each as a separate GET with no callback, so a
        // failure is neither seen nor retried here.
        List<String> clickUrls = mAdInfo.getClickUrls();
        if (clickUrls == null || clickUrls.isEmpty()) {
            return;
        }
        for (String url : clickUrls) {
            if (!TextUtils.isEmpty(url)) {
                HttpManager.httpGet(url, "rtbClick", null);
            }
        }
    }

    /**
     * 触发指定类型的事件上报 — 对应 RtbAdInfo.getEventTrackers()
     *
     * @param eventType 事件类型，如 "INSTALL_COMPLETE"、"INSTALL_START"、"DOWNLOAD_START"、"DOWNLOAD_COMPLETE"
     */
    private void fireEventTracker(String eventType) {
        List<EventTracker> eventTrackers = mAdInfo.getEventTrackers();
        if (eventTrackers == null || eventTrackers.isEmpty()) {
            return;
        }
        for (EventTracker tracker : eventTrackers) {
            // eventType comes from the fixed strings passed by the callers, so it is never null
            // here. A tracker with a null type simply does not match.
            if (eventType.equals(tracker.getEventType())) {
                List<String> urls = tracker.getUrls();
                if (urls != null) {
                    for (String url : urls) {
                        if (!TextUtils.isEmpty(url)) {
                            // The request tag includes the event type, for example
                            // rtbEvent_DOWNLOAD_START, so each event's requests can be told apart.
                            HttpManager.httpGet(url, "rtbEvent_" + eventType, null);
                        }
                    }
                }
            }
        }
    }

    // =========================================================================
    // 展示/点击上报
    // =========================================================================

    /**
     * 上报 - 落地页点击
     * <p>
     * 上报内容：ext 中包含 reportUrl（clickUrls）、apiAdInteractionType、adPositionEcpm、packageName、packageSize、isInstall。
     */
    private void reportApiClick() {
        // 每个 clickUrl 单独上报一条
        reportAdClickReportArr();
        // 所有 clickUrls 合并到一个 ext.reportUrl 上报
        HttpManager.dotBisNew(this,
                buildReportExt(mAdInfo.getClickUrls(), mAdInfo.getInteractionType()),
                "apiAdClickReport", mTaskId, mTaskSubType, "",
                mOrderNo, AD_POSITION_TYPE, "adv", "all", "");
    }

    /**
     * 上报 - 落地页展示
     * <p>
     * 上报内容：ext 中 reportUrl 为 impressionUrls，含 apiAdInteractionType、adPositionEcpm、packageName、packageSize、isInstall。
     */
    private void reportApiImp() {
        // 每个 impressionUrl 单独上报一条（mAdList 中每个 RtbAdInfo）
        reportAdImpReportArr();
        // 每个 RtbAdInfo 的 impressionUrls 合并上报一条；无 mAdList 时使用 mAdInfo
        if (mAdList != null && !mAdList.isEmpty()) {
            // Sends one merged impression report per listed ad, using that ad's own impression
            // URLs and interaction type.
            for (RtbAdInfo ad : mAdList) {
                // Null entries in the list are skipped without stopping the remaining reports.
                if (ad == null) continue;
                // Only reportUrl and the interaction type come from this ad; the bid price,
                // package fields and isInstall inside buildReportExt always come from mAdInfo.
                HttpManager.dotBisNew(this,
                        buildReportExt(ad.getImpressionUrls(), ad.getInteractionType()),
                        "apiAdImpReport", mTaskId, mTaskSubType, "",
                        mOrderNo, AD_POSITION_TYPE, "adv", "all", "");
            }
        } else {
            // Single-ad case: the page's own ad is reported once, with all its impression URLs in
            // one array.
            HttpManager.dotBisNew(this,
                    buildReportExt(mAdInfo.getImpressionUrls(), mAdInfo.getInteractionType()),
                    "apiAdImpReport", mTaskId, mTaskSubType, "",
                    mOrderNo, AD_POSITION_TYPE, "adv", "all", "");
        }
    }

    /**
     * 上报 - 落地页点击（数组形式）：将 mAdInfo 的每个点击链接（clickUrls）分别上报，
     * ext.reportUrl 为该 clickUrl，ext 中增加 adIndex/urlIndex。
     */
    private void reportAdClickReportArr() {
        // With no click URLs, neither per-URL reports nor raw click requests are sent, but
        // reportApiClick still sends its merged report with an empty reportUrl array.
        List<String> clickUrls = mAdInfo.getClickUrls();
        if (clickUrls == null || clickUrls.isEmpty()) {
            return;
        }
        String interactionType = mAdInfo.getInteractionType() != null
                ? mAdInfo.getInteractionType() : "";
        // The loop index walks the click URL list, and it is what goes into urlIndex. Empty URLs
        // are skipped but keep their position, so ["a","","c"] gives reports with urlIndex 0 and
        // 2.
        for (int adIndex = 0; adIndex < clickUrls.size(); adIndex++) {
            String reportUrl = clickUrls.get(adIndex);
            if (TextUtils.isEmpty(reportUrl)) {
                continue;
            }
            try {
                org.json.JSONObject ext = new org.json.JSONObject();
                ext.put("reportUrl", reportUrl);
                ext.put("apiAdInteractionType", interactionType);
                // adIndex is always 0 here, since only the page's single ad is reported.
                ext.put("adIndex", 0);
                ext.put("urlIndex", adIndex);
                // The rest of the ext repeats the fields of buildReportExt, so the server receives
                // the same keys as in the merged report plus the two index fields.
                ext.put("adPositionEcpm", mAdInfo.getBidPrice());
                AppDownloadInfo downloadInfo = mAdInfo.getAppDownloadInfo();
                String packageName = "";
                long pkgSize = 0;
                if (downloadInfo != null) {
                    packageName = downloadInfo.getPackageName() != null ? downloadInfo.getPackageName() : "";
                    pkgSize = downloadInfo.getPackageSize();
                }
                ext.put("packageName", packageName);
                ext.put("packageSize", pkgSize);
                ext.put("isInstall", mIsInstallAtReturn);

                // One dotBisNew call per non-empty click URL, so N URLs give N separate requests.
                HttpManager.dotBisNew(this, ext.toString(),
                        "apiAdClickReportArr", mTaskId, mTaskSubType, "",
                        mOrderNo, AD_POSITION_TYPE, "adv", "all", "");
            } catch (org.json.JSONException e) {
                // A JSON error only skips this URL; the loop goes on with the next one.
                Log.e(TAG, "apiAdClickReportArr ext error: " + e.getMessage());
            }
        }
    }

    /**
     * 上报 - 落地页展示（数组形式）：将 mAdList 中每个广告的曝光链接（impressionUrls）分别上报，
     * ext.reportUrl 为该 impressionUrl，ext 中增加 adIndex/urlIndex。
     */
    private void reportAdImpReportArr() {
        // Per-URL impression reports are only sent when a list was passed; a single mAdInfo never
        // produces them.
        if (mAdList == null || mAdList.isEmpty()) {
            return;
        }
        // adIndex is the ad's position in mAdList, counting null entries, so the indices match the
        // caller's list.
        for (int adIndex = 0; adIndex < mAdList.size(); adIndex++) {
            RtbAdInfo ad = mAdList.get(adIndex);
            if (ad == null) {
                continue;
            }
            String interactionType = ad.getInteractionType() != null
                    ? ad.getInteractionType() : "";
            List<String> impressionUrls = ad.getImpressionUrls();
            // An ad with no impression URL list is skipped, and its position is still counted in
            // adIndex.
            if (impressionUrls == null) {
                continue;
            }
            // urlIndex counts every position in the ad's list, including skipped empty ones, the
            // same way the click version does.
            for (int urlIndex = 0; urlIndex < impressionUrls.size(); urlIndex++) {
                String reportUrl = impressionUrls.get(urlIndex);
                if (TextUtils.isEmpty(reportUrl)) {
                    continue;
                }
                try {
                    org.json.JSONObject ext = new org.json.JSONObject();
                    ext.put("reportUrl", reportUrl);
                    ext.put("apiAdInteractionType", interactionType);
                    ext.put("adIndex", adIndex);
                    ext.put("urlIndex", urlIndex);
                    // The bid price and package fields come from mAdInfo, not from the listed ad,
                    // so every impression carries the page ad's values.
                    ext.put("adPositionEcpm", mAdInfo.getBidPrice());
                    AppDownloadInfo downloadInfo = mAdInfo.getAppDownloadInfo();
                    String packageName = "";
                    long pkgSize = 0;
                    if (downloadInfo != null) {
                        packageName = downloadInfo.getPackageName() != null ? downloadInfo.getPackageName() : "";
                        pkgSize = downloadInfo.getPackageSize();
                    }
                    ext.put("packageName", packageName);
                    ext.put("packageSize", pkgSize);
                    ext.put("isInstall", mIsInstallAtReturn);

                    // Each report is a separate request. For example, two ads with three URLs each
                    // give six apiAdImpReportArr events.
                    HttpManager.dotBisNew(this, ext.toString(),
                            "apiAdImpReportArr", mTaskId, mTaskSubType, "",
                            mOrderNo, AD_POSITION_TYPE, "adv", "all", "");
                } catch (org.json.JSONException e) {
                    // A failed ext only drops this one URL's report; later URLs and ads are still
                    // reported.
                    Log.e(TAG, "apiAdImpReportArr ext error: " + e.getMessage());
                }
            }
        }
    }

    // ==================== APK 下载/安装管理 ====================

    /**
     * 初始化 APK 下载安装管理器
     * <p>
     * 设置下载安装状态回调，更新 UI 和触发事件上报。
     */
    private void initInstaller() {
        // A single installer is owned by the page and released in onDestroy. The listener below is
        // the only place where the download and install states change the button.
        mInstaller = new ApkDownloadInstaller(this);
        // Reports and tracker calls are made directly inside the callbacks, while view and state
        // changes go through runOnUiThread, so the views are only touched on the main thread
        // whichever thread the installer calls back on.
        mInstaller.setListener(new ApkDownloadInstaller.DownloadInstallListener() {
            @Override
            public void onDownloadStart() {
                Log.i(TAG, "下载开始");
                // 上报 - appDown（下载开始）
                HttpManager.dotBisNew(LandingActivity.this, buildDownloadExt(),
                        "appDown", mTaskId, mTaskSubType, "",
                        mOrderNo, AD_POSITION_TYPE, "adv", "all", "");
                // isDownloading is set on the main thread together with the button text, so a
                // click queued after this point is ignored.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        isDownloading = true;
                        btnDownload.setText("下载中 0%");
                        // Disabling the button is a second guard next to isDownloading, so no
                        // click can start a second download.
                        btnDownload.setEnabled(false);
                        mProgressBar.setVisibility(View.VISIBLE);
                        mProgressBar.setProgress(0);
                    }
                });
            }

            @Override
            public void onDownloadProgress(final int progress) {
                // progress is shown as given; no clamping is done here, so the installer is relied
                // on to send values from 0 to 100.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        btnDownload.setText("下载中 " + progress + "%");
                        mProgressBar.setProgress(progress);
                    }
                });
            }

            @Override
            public void onDownloadComplete(String apkPath) {
                // Marks mInstallTriggered, so onResume can later detect the install by checking
                // the package if no success callback arrives.
                Log.i(TAG, "下载完成: " + apkPath);
                // 上报 - appDownSuc（下载成功）
                HttpManager.dotBisNew(LandingActivity.this, buildDownloadExt(),
                        "appDownSuc", mTaskId, mTaskSubType, "",
                        mOrderNo, AD_POSITION_TYPE, "adv", "all", "");
                // 触发事件上报（DOWNLOAD_COMPLETE）
                fireEventTracker("DOWNLOAD_COMPLETE");
                // 标记已触发安装，用于回到 App 后 onResume 检测安装结果
                mInstallTriggered = true;
                // isDownloading stays true and the button stays disabled, so clicks keep being
                // ignored until an install callback or onResume changes the state.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        btnDownload.setText("安装中...");
                        mProgressBar.setVisibility(View.GONE);
                    }
                });
            }

            @Override
            public void onDownloadCancel() {
                // Restores the initial state so the next click repeats the full flow, click
                // reports included.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        isDownloading = false;
                        btnDownload.setText("立即下载");
                        btnDownload.setEnabled(true);
                        mProgressBar.setVisibility(View.GONE);
                    }
                });
            }

            @Override
            public void onDownloadFail(final String error) {
                // After a failure the button reads 重新下载; clicking it runs onDownloadClick from the
                // start, so the click and DOWNLOAD_START reports are sent again.
                Log.e(TAG, "下载失败: " + error);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        isDownloading = false;
                        btnDownload.setText("重新下载");
                        btnDownload.setEnabled(true);
                        mProgressBar.setVisibility(View.GONE);
                        Toast.makeText(LandingActivity.this, "下载失败: " + error, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onInstallStart() {
                // Reports the install start through both channels: the business event and the
                // INSTALL_START tracker URLs.
                Log.i(TAG, "安装开始");
                // 上报 - appInstall（安装开始）
                HttpManager.dotBisNew(LandingActivity.this, buildDownloadExt(),
                        "appInstall", mTaskId, mTaskSubType, "",
                        mOrderNo, AD_POSITION_TYPE, "adv", "all", "");
                // 触发事件上报（INSTALL_START）
                fireEventTracker("INSTALL_START");
            }

            @Override
            public void onInstallCancel() {
                // The button is reset, but mInstallTriggered stays true, so onResume still checks
                // the package on later returns.
                Log.i(TAG, "安装取消");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        isDownloading = false;
                        btnDownload.setText("立即下载");
                        btnDownload.setEnabled(true);
                    }
                });
            }

            @Override
            public void onInstallSuccess(final String packageName) {
                // May be called from a background thread; everything that touches views below goes
                // through runOnUiThread or showOpenAppDialog.
                Log.i(TAG, "安装成功: " + packageName);

                // 包名与目标包名不匹配时忽略
                if (!TextUtils.isEmpty(mTargetPackageName) && !mTargetPackageName.equals(packageName)) {
                    Log.w(TAG, "安装成功包名与目标包名不符，忽略: " + packageName);
                    return;
                }

                // 按钮切换为「打开应用」
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        isInstalled = true;
                        isDownloading = false;
                        btnDownload.setText("打开应用");
                        btnDownload.setEnabled(true);
                    }
                });

                // 触发事件上报（INSTALL_COMPLETE）
                fireEventTracker("INSTALL_COMPLETE");

                // 上报 - appInstallSuc（仅安装成功）
                reportInstallSuc();

                // showOpenAppDialog posts to the main thread itself and does nothing if a dialog
                // is already showing, so a later onResume detection will not stack a second
                // dialog.
                showOpenAppDialog();
            }

            @Override
            public void onInstallFail(final String error) {
                // Install failure resets to 重新下载 like a download failure, so retrying downloads
                // the APK again.
                Log.e(TAG, "安装失败: " + error);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        isDownloading = false;
                        btnDownload.setText("重新下载");
                        btnDownload.setEnabled(true);
                        Toast.makeText(LandingActivity.this, "安装失败", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    /**
     * 处理下载按钮点击
     * <p>
     * 状态逻辑：
     * <ul>
     *   <li>未下载（"立即下载"）→ 点击后开始下载 APK 并自动安装，按钮变为"下载中 N%" + 禁用</li>
     *   <li>下载中（"下载中 N%"）→ 按钮禁用，防重复点击</li>
     *   <li>下载完成（"安装中..."）→ 按钮禁用，防重复点击</li>
     *   <li>已安装（"打开应用"）→ 点击后启动目标应用</li>
     * </ul>
     */
    private void onDownloadClick() {
        // The installed state takes priority: while it is true, clicks never start a download,
        // even if isDownloading was left true.
        if (isInstalled) {
            // 已安装 → 打开应用
            if (mInstaller != null && !TextUtils.isEmpty(mTargetPackageName)) {
                // If openApp returns false, nothing is reported and no monitoring starts; the
                // click has no visible effect.
                boolean opened = mInstaller.openApp(mTargetPackageName);
                if (opened) {
                    // 上报 - appOpenAdApp（打开广告应用）
                    HttpManager.dotBisNew(LandingActivity.this, buildDownloadExt(),
                            "appOpenAdApp", mTaskId, mTaskSubType, "",
                            mOrderNo, AD_POSITION_TYPE, "adv", "all", "");
                    // 跳转目标发生后再开始监听停留时长
                    if (!mTaskReported) {
                        // Starts monitoring only after the app was actually launched, so the
                        // departure time matches leaving for the target app.
                        handleMonitorOrReport();
                    }
                }
            }
            // Returns in every installed case, including when the installer or package name is
            // missing.
            return;
        }
        // Covers both the download and the install phase, since isDownloading stays true from the
        // download start until an install result.
        if (isDownloading) {
            return; // 下载中/安装中，忽略点击
        }

        // The URL is checked before any report, so a bad ad sends no click or DOWNLOAD_START
        // events.
        AppDownloadInfo downloadInfo = mAdInfo.getAppDownloadInfo();
        if (downloadInfo == null || TextUtils.isEmpty(downloadInfo.getDownloadUrl())) {
            Log.e(TAG, "downloadUrl 为空");
            Toast.makeText(this, "下载地址异常", Toast.LENGTH_SHORT).show();
            return;
        }

        // 上报 - 落地页点击（clickUrls 请求 + 数组上报 + 标准点击上报）
        fireClickUrls();
        // The raw click requests above and these business click reports are sent on every click
        // that starts a download, including retries.
        reportApiClick();

        // 触发事件上报（DOWNLOAD_START）
        fireEventTracker("DOWNLOAD_START");

        // 下载并自动安装 APK
        String downloadUrl = downloadInfo.getDownloadUrl();
        // The package name is used as the file name, with "download" as a fallback when it is
        // empty.
        String fileName = !TextUtils.isEmpty(downloadInfo.getPackageName()) ? downloadInfo.getPackageName() : "download";
        // mTargetPackageName may be null here; the installer receives it as given.
        mInstaller.downloadAndInstall(downloadUrl, fileName, mTargetPackageName);
    }

    /**
     * 格式化文件大小
     *
     * @param bytes 字节数
     * @return 格式化后的大小字符串，如 "52.3 MB"
     */
    private String formatFileSize(long bytes) {
        // Sizes of 0 or less show as 0 B; bindData never calls this for such sizes, since it
        // checks for a positive value first.
        if (bytes <= 0) return "0 B";
        if (bytes < 1024) return bytes + " B";
        // For example, 1536 bytes gives 1.5 KB. String.format uses the default locale, so some
        // locales show a comma as the decimal mark.
        if (bytes < 1024 * 1024) return String.format("%.1f KB", bytes / 1024.0);
        // 1024 * 1024 * 1024 is 1,073,741,824, which still fits in an int, so this bound does not
        // overflow before it is compared with the long.
        if (bytes < 1024 * 1024 * 1024) return String.format("%.1f MB", bytes / (1024.0 * 1024));
        // Gigabytes are shown with two decimals; for example, 2,147,483,648 bytes gives 2.00 GB.
        return String.format("%.2f GB", bytes / (1024.0 * 1024 * 1024));
    }

    // ==================== 轻量级图片加载（无第三方库） ====================

    /**
     * 异步加载图片
     * <p>
     * 步骤：
     * <ol>
     *   <li>URL 为空时直接显示占位图</li>
     *   <li>否则启动 AsyncTask 后台线程加载远程图片（支持一次重定向）</li>
     *   <li>加载成功后在主线程显示图片；失败则显示占位图</li>
     * </ol>
     *
     * @param imageUrl    图片 URL
     * @param targetView  目标 ImageView
     * @param placeholderResId 占位图资源 ID（0 表示不设置占位图）
     */
    private void loadImageAsync(String imageUrl, final ImageView targetView, final int placeholderResId) {
        // A null view is ignored; both callers pass views found in initViews.
        if (targetView == null) {
            return;
        }

        // An empty URL never starts a task; the placeholder, if one is given, is set at once on
        // the calling thread.
        if (TextUtils.isEmpty(imageUrl)) {
            if (placeholderResId != 0) {
                targetView.setImageResource(placeholderResId);
            }
            return;
        }

        // 启动后台线程加载图片
        new AsyncTask<String, Void, Bitmap>() {

            @Override
            protected Bitmap doInBackground(String... params) {
                // The URL is passed through execute rather than captured, so each task works on
                // its own argument.
                String url = params[0];
                Bitmap bitmap = null;
                HttpURLConnection connection = null;
                InputStream is = null;
                try {
                    // Any failure from here on, whether a bad URL, a timeout or an I/O error, is
                    // caught below and ends as a null bitmap, which makes the placeholder show.
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    // 15 s limits on connecting and reading keep a slow image host from holding
                    // the background thread for longer.
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(15000);
                    connection.setRequestMethod("GET");
                    // connect must happen before getResponseCode so the redirect check sees the
                    // real status.
                    connection.connect();

                    int responseCode = connection.getResponseCode();
                    // Handles a single redirect manually, which covers redirects the connection
                    // did not follow by itself. A second redirect in a chain is not followed.
                    if (responseCode == HttpURLConnection.HTTP_MOVED_PERM
                            || responseCode == HttpURLConnection.HTTP_MOVED_TEMP
                            || responseCode == HttpURLConnection.HTTP_SEE_OTHER
                            || responseCode == 307 // 307 Temporary Redirect
                            || responseCode == 308) { // 308 Permanent Redirect
                        // A relative Location value makes new URL throw MalformedURLException,
                        // which the catch turns into a placeholder.
                        String newUrl = connection.getHeaderField("Location");
                        connection.disconnect();
                        if (!TextUtils.isEmpty(newUrl)) {
                            connection = (HttpURLConnection) new URL(newUrl).openConnection();
                            connection.setConnectTimeout(15000);
                            connection.setReadTimeout(15000);
                            connection.connect();
                        }
                    }

                    is = connection.getInputStream();
                    // decodeStream returns null for data that is not an image, and that null also
                    // leads to the placeholder.
                    bitmap = BitmapFactory.decodeStream(is);
                } catch (Exception e) {
                    // All exceptions are swallowed after logging; the caller only learns of a
                    // failure through the null result.
                    Log.e(TAG, "loadImage error: " + e.getMessage());
                } finally {
                    try {
                        if (is != null) is.close();
                    } catch (Exception ignored) {
                    }
                    // Runs on both success and failure, so the connection, either the first one or
                    // the redirected one, is closed every time.
                    if (connection != null) connection.disconnect();
                }
                return bitmap;
            }

            @Override
            protected void onPostExecute(Bitmap result) {
                if (targetView == null) {
                    return;
                }
                // Runs on the main thread, so the ImageView can be updated directly.
                if (result != null) {
                    targetView.setImageBitmap(result);
                } else if (placeholderResId != 0) {
                    // 加载失败显示占位图
                    targetView.setImageResource(placeholderResId);
                }
            }
        }.execute(imageUrl);


    }

    // ==================== 监控时长相关方法 ====================

    /**
     * 读取 SP 中的监控累计时长
     */
    private int loadMonitorAccumulated() {
        // Returns 0 when nothing was saved under the current key, which is also the case for a
        // task and package seen for the first time.
        return getMonitorSp().getInt(getMonitorCacheKey(), 0);
    }

    /**
     * 处理监控时长逻辑：若已达标立即触发任务完成上报，否则记录离开时刻等待回调
     */
    private void handleMonitorOrReport() {
        // A zero or negative duration means no stay is required, so completion is reported at
        // once.
        if (mMonitorDuration > 0) {
            // A total already saved on an earlier visit can satisfy the target; for example, a
            // saved 95 s against a 90 s target reports completion right when the app opens.
            if (mAccumulatedSeconds >= mMonitorDuration) {
                clearMonitorAccumulated();
                reportTaskFinish();
            } else {
                // Records when the user left. onResume turns the gap into seconds when the page
                // comes back to the front.
                mDepartureTimeMs = System.currentTimeMillis();
                mWaitingForReturn = true;
            }
        } else {
            reportTaskFinish();
        }
    }

    /**
     * 上报安装成功 — 只调用一次，防重复
     */
    private void reportInstallSuc() {
        // The flag is never reset, so appInstallSuc is sent at most once per page instance, even
        // when both the callback and onResume detect the install.
        if (mInstallSucReported) {
            return;
        }
        mInstallSucReported = true;
        HttpManager.dotBisNew(this, buildDownloadExt(),
                "appInstallSuc", mTaskId, mTaskSubType, "",
                mOrderNo, AD_POSITION_TYPE, "adv", "all", "");
    }

    /**
     * 上报任务完成 — 只调用一次，防重复
     */
    private void reportTaskFinish() {
        // A report that is already in flight or has succeeded stops any further attempt; only the
        // failure paths below clear the flag.
        if (mTaskReported) {
            return;
        }
        // With neither ID present, the flag is not set and nothing is sent, so a later call will
        // check again.
        if (TextUtils.isEmpty(mTaskId) && TextUtils.isEmpty(mTaskIdStr)) {
            Log.w(TAG, "reportTaskFinish: taskId 与 taskIdStr 均为空，跳过上报");
            return;
        }
        // Set before the asynchronous switch request, so a second trigger during the request is
        // ignored.
        mTaskReported = true;
        // The switch result decides between the new and old completion endpoints; a failed switch
        // request falls back to the old one.
        HttpManager.getSwitch(this, new CommonCallBack() {
            @Override
            public void onFailure(String errorMsg) {
                Log.e(TAG, "getSwitch onFailure:" + errorMsg + "，降级走旧接口");
                reportOldTaskFinish();
            }

            @Override
            public void onSuccess(String result) {
                try {
                    org.json.JSONObject obj = new org.json.JSONObject(result);
                    // optInt returns 0 when status is missing, which also leads to the old
                    // endpoint.
                    int status = obj.optInt("status");
                    boolean data = obj.optBoolean("data", false);
                    // The new endpoint is only used when the switch is on and mTaskIdStr is
                    // present; otherwise reportOldTaskFinish decides, and it still calls the new
                    // endpoint when mTaskId is empty.
                    if (status == 200 && data && !TextUtils.isEmpty(mTaskIdStr)) {
                        reportNewTaskFinish();
                    } else {
                        reportOldTaskFinish();
                    }
                } catch (Exception e) {
                    // A body that cannot be parsed is treated like a switch that is off.
                    reportOldTaskFinish();
                }
            }
        });
    }

    /**
     * 清除 SP 中的监控累计时长（任务完成时调用），同时重置内存值
     */
    private void clearMonitorAccumulated() {
        // Removes only the current task/package key; totals saved for other tasks stay in place.
        getMonitorSp().edit().remove(getMonitorCacheKey()).apply();
        // The in-memory total is reset too, so an onResume in the same session starts counting
        // from 0 again.
        mAccumulatedSeconds = 0;
    }

    @SuppressLint("SetTextI18n")
    /**
     * 显示打开应用确认弹窗
     * <p>
     * 可在安装回调或 onResume 中调用，已显示时不重复弹出。
     */
    private void showOpenAppDialog() {
        // 防止重复弹出，且确保在主线程显示（可能在 install 回调中调用）
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // No dialog is created for a page that is closing, since its window would be about
                // to go away.
                if (isFinishing()) {
                    return;
                }
                // A dialog that was created but dismissed is replaced by a new one each time; only
                // one that is showing blocks a new one.
                if (mOpenAppDialog != null && mOpenAppDialog.isShowing()) {
                    return;
                }
                // Inflated with no parent, so the dialog's window decides the final size, which is
                // set below.
                View mDialogView = getLayoutInflater()
                        .inflate(R.layout.dialog_open_app_confirm, null);
                mOpenAppDialog = new Dialog(LandingActivity.this,
                        R.style.transparentFrameWindowStyle);
                mOpenAppDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                mOpenAppDialog.setContentView(mDialogView);
                // The dialog can't be dismissed by tapping outside it or pressing back; only its
                // two buttons close it.
                mOpenAppDialog.setCanceledOnTouchOutside(false);
                mOpenAppDialog.setCancelable(false);

                // 初始化按钮
                TextView btnOpenApp = mDialogView.findViewById(R.id.btn_open_app);
                TextView btnCloseDialog = mDialogView.findViewById(R.id.btn_close_dialog);
                TextView tvDialogContent = mDialogView.findViewById(R.id.tv_dialog_content);

                // 使用下载信息中的 appName（否则用标题）拼接弹窗内容
                AppDownloadInfo dialogDownloadInfo = mAdInfo != null
                        ? mAdInfo.getAppDownloadInfo() : null;
                // The app name from the download info comes first, then the ad title; with
                // neither, the text leaves out the app name.
                String dialogAppName = dialogDownloadInfo != null
                        && !TextUtils.isEmpty(dialogDownloadInfo.getAppName())
                        ? dialogDownloadInfo.getAppName() : "";
                if (TextUtils.isEmpty(dialogAppName)) {
                    dialogAppName = (mAdInfo != null && !TextUtils.isEmpty(mAdInfo.getTitle()))
                            ? mAdInfo.getTitle() : "";
                }
                // The content view is checked for null, while the two buttons below are used
                // without a check, so the layout must contain them.
                if (tvDialogContent != null) {
                    if (TextUtils.isEmpty(dialogAppName)) {
                        tvDialogContent.setText("打开应用，并 注册登录");
                    } else {
                        tvDialogContent.setText("打开" + dialogAppName + "应用，并 注册登录");
                    }
                }
                // Does the same as the installed branch of onDownloadClick: launch, report
                // appOpenAdApp, then start monitoring if the task is not yet reported.
                btnOpenApp.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mInstaller != null && !TextUtils.isEmpty(mTargetPackageName)) {
                            boolean opened = mInstaller.openApp(mTargetPackageName);
                            if (opened) {
                                // 上报 - appOpenAdApp（打开广告应用）
                                HttpManager.dotBisNew(LandingActivity.this, buildDownloadExt(),
                                        "appOpenAdApp", mTaskId, mTaskSubType, "",
                                        mOrderNo, AD_POSITION_TYPE, "adv", "all", "");
                                // 跳转目标发生后再开始监听停留时长
                                if (!mTaskReported) {
                                    // Called before the dialog is dismissed, so the departure time
                                    // is taken right after the launch.
                                    handleMonitorOrReport();
                                }
                                // 成功打开应用后立即关闭弹窗
                                if (mOpenAppDialog != null) {
                                    // The dialog is only closed when the launch worked; on failure
                                    // it stays open so the user can try again.
                                    mOpenAppDialog.dismiss();
                                }
                            } else {
                                // Covers an installer that refused to launch the package.
                                Toast.makeText(LandingActivity.this, "无法打开应用",
                                        Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            // Covers a destroyed installer or an unknown target package.
                            Toast.makeText(LandingActivity.this, "无法打开应用",
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                // Closing only dismisses the dialog; no monitoring starts, and the page's download
                // button can still open the app later.
                btnCloseDialog.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mOpenAppDialog != null) {
                            mOpenAppDialog.dismiss();
                        }
                    }
                });

                // 自定义尺寸：宽度为屏幕减去两侧各 40dp 间距，高度自适应
                Window window = mOpenAppDialog.getWindow();
                if (window != null) {
                    WindowManager.LayoutParams lp = window.getAttributes();
                    // For example, on a 1080 px wide screen where 40 dp is 120 px, the dialog is
                    // 1080 − 240 = 840 px wide.
                    int screenWidth = DeviceUtil.getScreenIntWidth(LandingActivity.this);
                    int dp40 = DeviceUtil.dp2px(LandingActivity.this, 40);
                    lp.width = screenWidth - dp40 * 2;
                    lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                    window.setAttributes(lp);
                }

                // show is called after the window attributes are set, so the dialog appears at its
                // final width.
                mOpenAppDialog.show();
            }
        });
    }

    /**
     * 上报任务完成 - 新接口（getSwitch 返回 data 为 true 且有 taskIdStr，或只有 taskIdStr 时使用）
     */
    private void reportNewTaskFinish() {
        // The new endpoint identifies the task by mTaskIdStr and passes the entry and order number
        // as well.
        HttpManager.newTaskFinish(this, mEntry, mOrderNo, mTaskIdStr,
                new CommonCallBack() {
                    @Override
                    public void onFailure(String errorMsg) {
                        // Sends a tkResq event with the error text as the last argument, then
                        // clears mTaskReported so a later return or app open can try again.
                        Log.e(TAG, "newTaskFinish onFailure:" + errorMsg);
                        // 上报 - tkResq（任务完成接口异常）
                        HttpManager.dotBisNew(LandingActivity.this, "", "tkResq"
                                , mTaskId, mTaskSubType, "", mOrderNo, AD_POSITION_TYPE
                                , "adv", "all", errorMsg);
                        // Clearing the flag here is what makes retrying possible; without it, the
                        // task could never be reported again on this page.
                        mTaskReported = false;
                    }

                    @Override
                    public void onSuccess(String result) {
                        Log.e(TAG, "newTaskFinish onSuccess:" + result);
                        try {
                            org.json.JSONObject obj = new org.json.JSONObject(result);
                            int status = obj.optInt("status");
                            // Only a status of 200 counts as done; any other status, or a body
                            // that cannot be parsed, clears the flag for a retry.
                            if (status == 200) {
                                showToast("完成任务,可返回领奖，或关闭广告后继续做任务");
                                // 上报 - show（完成任务提示）
                                HttpManager.dotBisNew(LandingActivity.this, "", "show", mTaskId
                                        , mTaskSubType, "", mOrderNo, AD_POSITION_TYPE, "toast", "finish", "");
                                // 上报 - tkFinish（任务完成）
                                HttpManager.dotBisNew(LandingActivity.this, "", "tkFinish", mTaskId
                                        , mTaskSubType, "", mOrderNo, AD_POSITION_TYPE, "adv", "all", "");
                                // 任务成功，清除进度缓存
                                TaskProgressStore.remove(LandingActivity.this,
                                        TaskProgressStore.buildKeyFromContext(LandingActivity.this, mTaskIdStr, mOrderNo));
                                // The monitor total is cleared only on confirmed success, so a
                                // failed report keeps the counted seconds for the next try.
                                clearMonitorAccumulated();
                            } else {
                                // A non-200 reply shows a retry message and allows another report
                                // on a later return.
                                showToast("网络异常，请稍后重试");
                                mTaskReported = false;
                            }
                        } catch (Exception e) {
                            // A parse failure also allows a retry, but shows no message.
                            mTaskReported = false;
                        }
                    }
                });
    }

    /**
     * 上报任务完成 - 旧接口 taskFinish
     */
    private void reportOldTaskFinish() {
        // 只有 taskIdStr 时走新接口
        if (TextUtils.isEmpty(mTaskId)) {
            // reportTaskFinish has already made sure one of the IDs is present, so when mTaskId is
            // empty, mTaskIdStr is present for the new endpoint.
            reportNewTaskFinish();
            return;
        }
        // The old endpoint identifies the task by mTaskId; its success and failure handling mirror
        // reportNewTaskFinish.
        HttpManager.taskFinish(this, mEntry, mOrderNo, mTaskId, new CommonCallBack() {
            @Override
            public void onFailure(String errorMsg) {
                // Failure sends tkResq with the error text and clears the flag so the next trigger
                // retries.
                Log.e(TAG, "taskFinish onFailure:" + errorMsg);
                // 上报 - tkResq（任务完成接口异常）
                HttpManager.dotBisNew(LandingActivity.this, "", "tkResq", mTaskId, mTaskSubType, ""
                        , mOrderNo, AD_POSITION_TYPE, "adv", "all", errorMsg);
                mTaskReported = false;
            }

            @Override
            public void onSuccess(String result) {
                // Only a parsed status of 200 leads to the success events and cache cleanup.
                Log.e(TAG, "taskFinish onSuccess:" + result);
                try {
                    org.json.JSONObject obj = new org.json.JSONObject(result);
                    int status = obj.optInt("status");
                    // Success sends a show event for the toast and a tkFinish event, then clears
                    // the progress and monitor caches.
                    if (status == 200) {
                        showToast("完成任务,可返回领奖，或关闭广告后继续做任务");
                        // 上报 - show（完成任务提示）
                        HttpManager.dotBisNew(LandingActivity.this, "", "show", mTaskId, mTaskSubType, ""
                                , mOrderNo, AD_POSITION_TYPE, "toast", "finish", "");
                        // 上报 - tkFinish（任务完成）
                        HttpManager.dotBisNew(LandingActivity.this, "", "tkFinish", mTaskId, mTaskSubType, ""
                                , mOrderNo, AD_POSITION_TYPE, "adv", "all", "");
                        // 任务成功，清除进度缓存
                        TaskProgressStore.remove(LandingActivity.this,
                                TaskProgressStore.buildKeyFromContext(LandingActivity.this, mTaskId, mOrderNo));
                        // The progress key above uses mTaskId, matching this endpoint, while the
                        // monitor key always prefers mTaskIdStr when it is present.
                        clearMonitorAccumulated();
                    } else {
                        // A non-200 reply allows another report on a later return.
                        showToast("网络异常，请稍后重试");
                        mTaskReported = false;
                    }
                } catch (Exception e) {
                    // A body that cannot be parsed also clears the flag, so the report can be
                    // retried.
                    mTaskReported = false;
                }
            }
        });
    }

    /**
     * 保存累计停留时长到 SP
     */
    private void saveMonitorAccumulated(int totalSeconds) {
        // apply writes asynchronously, but the value can be read back at once through the same
        // preferences object.
        getMonitorSp().edit().putInt(getMonitorCacheKey(), totalSeconds).apply();
    }

    private android.content.SharedPreferences getMonitorSp() {
        // The application context is used so the preferences do not hold on to this activity; one
        // private file holds the totals for every task.
        return getApplicationContext().getSharedPreferences(SP_MONITOR, Context.MODE_PRIVATE);
    }

    private String getMonitorCacheKey() {
        // mTaskIdStr is preferred over mTaskId; for example, "T88" with package com.example.game
        // gives the key T88_com.example.game.
        String t = !TextUtils.isEmpty(mTaskIdStr) ? mTaskIdStr : mTaskId;
        // "_" stands in for a missing ID or package, so pages with neither ID nor package all
        // share the key "___".
        String ts = TextUtils.isEmpty(t) ? "_" : t;
        String packageName = !TextUtils.isEmpty(mTargetPackageName)
                ? mTargetPackageName : "_";
        return ts + "_" + packageName;
    }
}
