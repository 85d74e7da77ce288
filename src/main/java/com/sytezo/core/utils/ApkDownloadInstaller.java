/*
 * Downloads an APK over HTTP into app storage, installs it, and reports each stage to a listener
 * on the main thread. downloadAndInstall either reuses a valid local file or starts a worker
 * thread running doDownload. doDownload follows redirects by hand, streams the body to disk, then
 * calls install on that same thread. install registers one receiver, then submits a
 * PackageInstaller session, or falls back to an ACTION_VIEW intent. The receiver turns session
 * status broadcasts and PACKAGE_ADDED into install callbacks. The download URL, cancel flag,
 * connection and thread fields are shared between the caller and the worker thread.
 */
package com.sytezo.core.utils;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * APK下载安装工具类
 *
 * 功能描述：
 * 1. 从URL下载APK文件到应用私有存储
 * 2. 安装下载的APK文件（支持7.0+和老版本）
 * 3. 通过PackageInstaller监听安装结果，仅安装成功时回调onInstallSuccess
 * 4. 支持取消下载、通过包名打开APP、判断APP是否已安装
 *
 * 安装流程：
 * downloadAndInstall(url, fileName, packageName) 开始安装
 *   -> 下载APK -> install(filePath, packageName) 调用安装(startActivity=安装确认界面)
 *     -> PACKAGE_ADDED广播 -> onInstallSuccess(packageName)
 *
 * 使用方式：
 * 1. downloadAndInstall(url, fileName, packageName) - 下载并安装(推荐，成功回调带包名)
 * 2. downloadAndInstall(url, fileName) - 下载并安装(不指定包名)
 * 3. install(apkPath, packageName) - 安装本地APK文件
 *
 * 回调说明：
 * - onInstallSuccess: 安装真正成功（通过PACKAGE_ADDED广播 + 包名匹配）
 * - onInstallFail: 安装失败（安装请求异常）
 * - onInstallCancel: 用户主动点击了"取消"按钮
 */
public class ApkDownloadInstaller {

    /**
     * Action of the broadcast that a committed session reports its status to. resultIntent is
     * limited to this app's package, and the receiver for it is registered as not exported.
     */
    public static final String ACTION_INSTALL_RESULT = "com.sytezo.core.ACTION_INSTALL_RESULT";
    private static final String TAG = "ApkDownloadInstaller";

    /**
     * 下载安装监听器
     */
    public interface DownloadInstallListener {
        /**
         * 下载开始
         */
        void onDownloadStart();

        /**
         * 下载进度更新
         *
         * @param progress 进度百分比 0-100
         */
        void onDownloadProgress(int progress);

        /**
         * 下载完成
         *
         * @param filePath APK文件路径
         */
        void onDownloadComplete(String filePath);

        /**
         * 下载失败
         *
         * @param error 错误信息
         */
        void onDownloadFail(String error);

        /**
         * 下载取消
         */
        void onDownloadCancel();

        /**
         * 安装开始
         */
        void onInstallStart();

        /**
         * 安装成功
         * 通过PACKAGE_ADDED广播 + 包名匹配确认安装成功时回调
         * 如果未指定packageName，此回调不会被触发
         *
         * @param packageName 安装的包名
         */
        void onInstallSuccess(String packageName);

        /**
         * 安装失败
         * 安装请求发送失败或安装失败时回调
         *
         * @param error 错误信息
         */
        void onInstallFail(String error);

        /**
         * 安装取消
         * 用户在安装确认界面点击"取消"时回调
         */
        void onInstallCancel();
    }

    private Context mContext;
    private DownloadInstallListener mListener;
    private Handler mMainHandler;
    /**
     * Acts as the busy flag: non-null while a download runs. It is cleared on completion, on an
     * HTTP error, on an exception or by cancelDownload.
     */
    private String mCurrentDownloadUrl;
    private volatile boolean mCancelled;
    /**
     * Set only by the worker thread once connected, so that cancelDownload can disconnect it and
     * end a blocked read.
     */
    private volatile HttpURLConnection mCurrentConnection;
    /**
     * Identity of the current worker thread, which isCancelled compares against so that a stale
     * thread stops on its own.
     */
    private volatile Thread mDownloadThread;
    /**
     * Created once and reused. registerInstallReceiver returns early while it is non-null.
     */
    private BroadcastReceiver mInstallSuccessReceiver;
    /**
     * Matched against PACKAGE_ADDED to decide on onInstallSuccess. Only non-empty names overwrite
     * it, so null arguments keep an earlier value.
     */
    private String mInstallingPackageName;  // 用于校验安装结果的包名

    /**
     * 构造函数
     *
     * @param context 上下文
     */
    public ApkDownloadInstaller(Context context) {
        this.mContext = context;
        // Bound to the main looper, so every listener callback runs on the main thread whatever
        // thread posts it.
        this.mMainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * 设置下载安装监听器
     *
     * @param listener 监听器
     */
    public void setListener(DownloadInstallListener listener) {
        this.mListener = listener;
    }

    /**
     * 从URL下载APK并安装
     *
     * @param downloadUrl APK下载地址
     * @param fileName    保存的文件名（不含扩展名）
     */
    public void downloadAndInstall(String downloadUrl, String fileName) {
        downloadAndInstall(downloadUrl, fileName, null);
    }

    /**
     * 从URL下载APK并安装，安装成功后校验并回调包名
     *
     * @param downloadUrl   APK下载地址
     * @param fileName      保存的文件名（不含扩展名）
     * @param packageName   安装成功后回调的包名（如 com.filemanager）
     */
    public void downloadAndInstall(String downloadUrl, String fileName, String packageName) {
        // Recorded before the URL check, so a later install triggered from here still uses this
        // name even though that path passes null.
        if (!TextUtils.isEmpty(packageName)) {
            mInstallingPackageName = packageName;
        }
        if (TextUtils.isEmpty(downloadUrl)) {
            callbackFail("\u4e0b\u8f7d\u5730\u5740\u4e3a\u7a7a");
            return;
        }

        // 如果已有下载任务正在进行，忽略
        if (!TextUtils.isEmpty(mCurrentDownloadUrl)) {
            Log.w(TAG, "\u5df2\u6709\u4e0b\u8f7d\u4efb\u52a1\u8fdb\u884c\u4e2d: " + mCurrentDownloadUrl);
            return;
        }

        // 检查本地是否已有该APK文件
        File apkFile = getApkFile(fileName);
        // Reuse path with no network. The three posts run in order on the same handler, showing
        // start, 100 and complete. install runs on its own thread because writing the session
        // reads the whole file.
        if (apkFile.exists() && AppUtil.isApkValid(apkFile.getAbsolutePath(), mContext)) {
            Log.i(TAG, "APK\u5df2\u5b58\u5728\uff0c\u76f4\u63a5\u5b89\u88c5: " + apkFile.getAbsolutePath());
            callbackMain(() -> notifyDownloadStart());
            callbackMain(() -> notifyDownloadProgress(100));
            callbackMain(() -> notifyDownloadComplete(apkFile.getAbsolutePath()));
            new Thread(() -> install(apkFile.getAbsolutePath(), null), "ApkInstallThread").start();
            return;
        }

        // 本地文件无效，如果存在则删除
        if (apkFile.exists()) {
            // An invalid leftover is removed before the download writes a new file at the same
            // path.
            apkFile.delete();
        }

        // 启动下载线程
        mCurrentDownloadUrl = downloadUrl;
        mCancelled = false;
        callbackMain(() -> notifyDownloadStart());
        // Assigned before start(), so that isCancelled in the new thread matches itself against
        // this field.
        mDownloadThread = new Thread(() -> {
            doDownload(downloadUrl, apkFile);
        }, "ApkDownloadThread");
        mDownloadThread.start();
    }

    /**
     * 安装本地APK文件
     * 通过PackageInstaller监听安装结果，仅安装成功时回调onInstallSuccess
     * Android 5.0以下或PackageInstaller失败时回退到Intent方式
     *
     * @param apkPath      APK文件路径
     * @param packageName  安装成功后校验的包名
     */
    public void install(String apkPath, String packageName) {
        if (!TextUtils.isEmpty(packageName)) {
            mInstallingPackageName = packageName;
        }
        // The receiver is registered before the request is sent, so no status or PACKAGE_ADDED
        // broadcast is missed.
        registerInstallReceiver();

        callbackMain(() -> notifyInstallStart());

        // Sessions need API 21 or higher. When the session path returns false, the intent path
        // runs, and a failure there is reported through onInstallFail.
        if (Build.VERSION.SDK_INT >= 21) {
            boolean installed = installViaPackageInstaller(apkPath, packageName);
            if (!installed) {
                Log.w(TAG, "PackageInstaller \u5931\u8d25\uff0c\u964d\u7ea7\u5230 Intent \u65b9\u5f0f");
                installViaIntent(apkPath);
            }
        } else {
            installViaIntent(apkPath);
        }
    }

    /**
     * 取消当前下载
     */
    public void cancelDownload() {
        // The flag is set first, so the worker thread returns without reporting. disconnect makes
        // a blocked read throw, and catch then stays silent because isCancelled is true.
        mCancelled = true;
        try {
            if (mCurrentConnection != null) {
                mCurrentConnection.disconnect();
            }
            if (mDownloadThread != null && mDownloadThread.isAlive()) {
                mDownloadThread.interrupt();
            }
        } catch (Exception e) {
            Log.e("error_tag", "ApkDownloadInstaller cancelDownload:" + e.getMessage());
        }
        // Clearing mDownloadThread keeps the old thread cancelled even if a new download later
        // resets mCancelled. onDownloadCancel is posted even when nothing was downloading.
        mCurrentDownloadUrl = null;
        mCurrentConnection = null;
        mDownloadThread = null;
        callbackMain(() -> notifyDownloadCancel());
    }

    /**
     * 判断APP是否已安装
     *
     * @param packageName 包名
     * @return true 已安装，false 未安装
     */
    public boolean isAppInstalled(String packageName) {
        return AppUtil.isAppInstalled(mContext, packageName);
    }

    /**
     * 通过包名打开APP
     *
     * @param packageName 包名
     * @return true 打开成功，false 打开失败
     */
    public boolean openApp(String packageName) {
        // Returns false for an empty name, for a package without a launcher activity, or when
        // startActivity throws.
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }
        try {
            Intent launchIntent = mContext.getPackageManager().getLaunchIntentForPackage(packageName);
            if (launchIntent != null) {
                // NEW_TASK lets startActivity work when mContext is not an Activity.
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(launchIntent);
                return true;
            }
        } catch (Exception e) {
            Log.e("error_tag", "ApkDownloadInstaller openApp:" + e.getMessage());
        }
        return false;
    }

    /**
     * 销毁资源，移除广播监听
     */
    public void destroy() {
        // One unregister call removes both filters, since they share one receiver object. With
        // mContext null, a still-running doDownload skips the User-Agent and the automatic
        // install.
        unregisterInstallReceiver();
        mListener = null;
        mContext = null;
    }

    // ===================== 内部方法 =====================

    /**
     * 执行下载（在子线程中运行，自行处理重定向）
     */
    private void doDownload(String downloadUrl, File apkFile) {
        HttpURLConnection connection = null;
        InputStream inputStream = null;
        FileOutputStream fos = null;

        try {
            boolean redirected;
            int redirectCount = 0;
            int responseCode = -1;

            // 手动处理重定向
            do {
                redirected = false;
                URL url = new URL(downloadUrl);
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                connection.setInstanceFollowRedirects(false);
                if (mContext != null) {
                    connection.setRequestProperty("User-Agent", DeviceUtil.getUserAgent(mContext));
                }
                connection.connect();
                // The connection is published only if this thread is still current, so a
                // connection from a cancelled run is not exposed.
                if (!isCancelled()) {
                    mCurrentConnection = connection;
                }

                responseCode = connection.getResponseCode();
                if (isRedirectCode(responseCode) && redirectCount < 5) {
                    String location = connection.getHeaderField("Location");
                    Log.i(TAG, "\u91cd\u5b9a\u5411 [" + responseCode + "] -> " + location);
                    connection.disconnect();
                    // An empty Location leaves responseCode at the redirect value, which is later
                    // reported as, for example, "HTTP 302".
                    if (location == null || location.isEmpty()) break;
                    downloadUrl = location;
                    redirectCount++;
                    redirected = true;
                }
            } while (redirected);

            // Returns quietly because cancelDownload has already posted onDownloadCancel.
            if (isCancelled()) {
                return;
            }

            if (responseCode != HttpURLConnection.HTTP_OK) {
                Log.e(TAG, "\u4e0b\u8f7d\u5931\u8d25 responseCode:" + responseCode);
                mCurrentDownloadUrl = null;
                final String httpError = "HTTP " + responseCode;
                callbackMain(() -> notifyDownloadError(httpError));
                return;
            }

            // 获取文件总大小
            long totalBytes = connection.getContentLengthLong();
            inputStream = connection.getInputStream();
            fos = new FileOutputStream(apkFile);

            byte[] buffer = new byte[8192];
            int bytesRead;
            long downloadedBytes = 0;
            int lastProgress = -1;

            while ((bytesRead = inputStream.read(buffer)) != -1) {
                // Checked before each write, so the partial file is closed and deleted as soon as
                // cancellation is seen.
                if (isCancelled()) {
                    fos.close();
                    apkFile.delete();
                    return;
                }

                fos.write(buffer, 0, bytesRead);
                downloadedBytes += bytesRead;

                // 计算进度
                if (totalBytes > 0) {
                    // The multiplication happens in long before the division, so large files do
                    // not overflow. For example, 8192 of 20000 bytes gives 40. Only changed values
                    // are posted, so there are at most 101 posts.
                    int progress = (int) ((downloadedBytes * 100) / totalBytes);
                    if (progress != lastProgress) {
                        lastProgress = progress;
                        final int finalProgress = progress;
                        callbackMain(() -> notifyDownloadProgress(finalProgress));
                    }
                }
            }

            fos.flush();

            // Catches a cancel that lands after the last read, before completion is reported.
            if (isCancelled()) {
                apkFile.delete();
                return;
            }

            Log.i(TAG, "\u4e0b\u8f7d\u5b8c\u6210: " + apkFile.getAbsolutePath());
            // Cleared before installing, so a new download may start while the install runs.
            mCurrentDownloadUrl = null;

            // 通知下载完成
            final String filePath = apkFile.getAbsolutePath();
            callbackMain(() -> notifyDownloadComplete(filePath));

            // 自动安装（不通知 onInstallStart，避免重复，安装逻辑在 install() 内部通知），在下载线程里写入安装会话
            if (mContext != null) {
                // Runs install on the worker thread. install itself posts onInstallStart, so
                // nothing is posted here.
                installDownloadedApk(filePath);
            }

        } catch (Exception e) {
            // A cancel makes disconnect throw inside the read. This check keeps that exception
            // from being reported as a failure.
            if (!isCancelled()) {
                Log.e("error_tag", "ApkDownloadInstaller doDownload Exception:" + e.getMessage());
                e.printStackTrace();
                mCurrentDownloadUrl = null;
                String errMsg = e.getMessage() != null ? e.getMessage() : "\u4e0b\u8f7d\u5f02\u5e38";
                callbackMain(() -> notifyDownloadException(errMsg));
            }
        } finally {
            try {
                if (fos != null) fos.close();
            } catch (Exception ignored) {}
            try {
                if (inputStream != null) inputStream.close();
            } catch (Exception ignored) {}
            if (connection != null) {
                connection.disconnect();
            }
            // The shared field is cleared only if it still holds this thread's connection, so a
            // newer download's connection stays reachable by cancelDownload.
            if (mCurrentConnection == connection) {
                mCurrentConnection = null;
            }
        }
    }

    /**
     * 本线程的下载是否已取消（取消后又开始了新下载也算）
     */
    private boolean isCancelled() {
        // Returns true after an explicit cancel, and also when another thread has since become the
        // current download thread.
        return mCancelled || mDownloadThread != Thread.currentThread();
    }

    /**
     * 安装下载完成的APK文件
     */
    private void installDownloadedApk(String filePath) {
        install(filePath, null);
    }

    /**
     * 获取APK文件路径
     */
    private File getApkFile(String fileName) {
        // Prefers the app's external Downloads folder and falls back to internal files when that
        // is unavailable. A fileName of "update" maps to update.apk in that folder.
        File downloadDir = mContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (downloadDir == null) {
            downloadDir = mContext.getFilesDir();
        }
        if (!downloadDir.exists()) {
            downloadDir.mkdirs();
        }
        return new File(downloadDir, fileName + ".apk");
    }

    /**
     * 注册安装结果广播接收器
     */
    private void registerInstallReceiver() {
        if (mContext == null || mInstallSuccessReceiver != null) {
            return;
        }
        mInstallSuccessReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // One receiver serves both filters. PACKAGE_ADDED decides success, while the
                // result action handles session status.
                if (intent == null) return;
                String action = intent.getAction();

                if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
                    // 系统包安装广播 - 物理安装完成
                    boolean isReplacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
                    // The intent data is a package: URI, whose scheme-specific part is the bare
                    // package name.
                    String pkgName = intent.getData() != null ? intent.getData().getSchemeSpecificPart() : "";
                    Log.i(TAG, "PACKAGE_ADDED: " + pkgName + ", replacing=" + isReplacing);

                    // 仅在已指定待校验包名时回调成功
                    if (!TextUtils.isEmpty(mInstallingPackageName)) {
                        if (mInstallingPackageName.equals(pkgName)) {
                            final String finalPkgName = pkgName;
                            callbackMain(() -> notifyInstallSuccess(finalPkgName));
                        }
                    }
                } else if (ACTION_INSTALL_RESULT.equals(action)) {
                    // PackageInstaller 安装结果回调
                    handlePackageInstallerResult(intent);
                }
            }
        };

        IntentFilter filter = new IntentFilter(ACTION_INSTALL_RESULT);
        // The result broadcast is sent by the system through the PendingIntent, so a non-exported
        // receiver still gets it.
        ContextCompat.registerReceiver(mContext, mInstallSuccessReceiver, filter,
            ContextCompat.RECEIVER_NOT_EXPORTED);

        // 注册 PACKAGE_ADDED 用于校验安装成功的包名
        IntentFilter pkgFilter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        // PACKAGE_ADDED carries a package: URI, and a filter without that scheme would not match
        // it.
        pkgFilter.addDataScheme("package");
        mContext.registerReceiver(mInstallSuccessReceiver, pkgFilter);
    }

    /**
     * 解注册广播接收器
     */
    private void unregisterInstallReceiver() {
        // Exceptions, such as unregistering a receiver that was never registered, are logged and
        // then the field is reset.
        try {
            if (mContext != null && mInstallSuccessReceiver != null) {
                mContext.unregisterReceiver(mInstallSuccessReceiver);
            }
        } catch (Exception e) {
            Log.e("error_tag", "ApkDownloadInstaller unregisterReceiver:" + e.getMessage());
        }
        mInstallSuccessReceiver = null;
    }

    // ===================== 通知分发 =====================

    private void notifyDownloadStart() {
        if (mListener != null) {
            mListener.onDownloadStart();
        }
    }

    private void notifyDownloadProgress(int progress) {
        if (mListener != null) {
            mListener.onDownloadProgress(progress);
        }
    }

    private void notifyDownloadComplete(String filePath) {
        if (mListener != null) {
            mListener.onDownloadComplete(filePath);
        }
    }

    private void notifyDownloadFail(String error) {
        if (mListener != null) {
            mListener.onDownloadFail(error);
        }
    }

    /**
     * notifyDownloadFail, notifyDownloadError and notifyDownloadException all end in
     * onDownloadFail. They differ only by caller: empty URL, non-200 code and exception.
     */
    private void notifyDownloadError(String error) {
        if (mListener != null) {
            mListener.onDownloadFail(error);
        }
    }

    private void notifyDownloadException(String error) {
        if (mListener != null) {
            mListener.onDownloadFail(error);
        }
    }

    private void notifyDownloadCancel() {
        if (mListener != null) {
            mListener.onDownloadCancel();
        }
    }

    private void notifyInstallStart() {
        if (mListener != null) {
            mListener.onInstallStart();
        }
    }

    /**
     * 安装真正成功后的通知（PACKAGE_ADDED广播校验包名后）
     */
    private void notifyInstallSuccess(String packageName) {
        if (mListener != null) {
            mListener.onInstallSuccess(packageName);
        }
    }

    private void notifyInstallFail(String error) {
        if (mListener != null) {
            mListener.onInstallFail(error);
        }
    }

    private void notifyInstallCancel() {
        if (mListener != null) {
            mListener.onInstallCancel();
        }
    }

    private void callbackFail(String error) {
        callbackMain(() -> notifyDownloadFail(error));
    }

    /**
     * 在主线程执行
     * Handler 为空时仅在主线程直接执行
     */
    private void callbackMain(Runnable runnable) {
        // The constructor always sets the handler, so runnables are posted and keep their order.
        // The direct-run branch drops work posted off the main thread.
        if (mMainHandler != null) {
            mMainHandler.post(runnable);
        } else {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                runnable.run();
            }
        }
    }

    /**
     * 判断HTTP响应码是否是重定向
     */
    private boolean isRedirectCode(int responseCode) {
        // Treats 301, 302, 303, 307 and 308 as redirects.
        return responseCode == HttpURLConnection.HTTP_MOVED_PERM
            || responseCode == HttpURLConnection.HTTP_MOVED_TEMP
            || responseCode == HttpURLConnection.HTTP_SEE_OTHER
            || responseCode == 307
            || responseCode == 308;
    }

    /**
     * PackageInstaller 方式安装 (Android 5.0+)
     * 通过 PendingIntent 获取安装结果，仅安装成功时回调
     *
     * @return true 安装请求发送成功，false 发送失败（应降级到 Intent 方式）
     */
    private boolean installViaPackageInstaller(String apkPath, String expectedPackageName) {
        // Returns true once the session is committed, which means the request was handed over, not
        // that the app is installed. Any exception returns false, which makes install fall back to
        // the intent path.
        try {
            File apkFile = new File(apkPath);
            if (!apkFile.exists() || apkFile.length() <= 0) {
                Log.e(TAG, "PackageInstaller: APK \u6587\u4ef6\u4e0d\u5b58\u5728\u6216\u4e3a\u7a7a");
                return false;
            }

            PackageInstaller packageInstaller = mContext.getPackageManager().getPackageInstaller();
            PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            params.setSize(apkFile.length());

            int sessionId = packageInstaller.createSession(params);
            PackageInstaller.Session session = packageInstaller.openSession(sessionId);

            // 将 APK 文件写入安装会话
            OutputStream outputStream = session.openWrite("app.apk", 0, apkFile.length());
            FileInputStream fis = new FileInputStream(apkFile);
            byte[] buffer = new byte[8192];
            int bytesRead;
            while ((bytesRead = fis.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }
            // fsync flushes the written bytes to storage before the session is committed.
            session.fsync(outputStream);
            outputStream.close();
            fis.close();

            // 创建 PendingIntent 接收安装结果
            Intent resultIntent = new Intent(ACTION_INSTALL_RESULT);
            resultIntent.setPackage(mContext.getPackageName());
            // From API 31 a mutability flag is required, and MUTABLE lets the system add the
            // status extras to the intent.
            int flags = (android.os.Build.VERSION.SDK_INT >= 31)
                ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE
                : PendingIntent.FLAG_UPDATE_CURRENT;
            // Using sessionId as the request code keeps PendingIntents for different sessions
            // apart under FLAG_UPDATE_CURRENT.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, sessionId,
                resultIntent, flags);

            // 记录待校验的包名
            if (!TextUtils.isEmpty(expectedPackageName)) {
                mInstallingPackageName = expectedPackageName;
            }

            // After commit, the outcome arrives later as an ACTION_INSTALL_RESULT broadcast.
            session.commit(pendingIntent.getIntentSender());
            session.close();
            Log.i(TAG, "PackageInstaller: \u5b89\u88c5\u8bf7\u6c42\u5df2\u63d0\u4ea4, sessionId=" + sessionId);
            return true;

        } catch (Exception e) {
            Log.e("error_tag", "ApkDownloadInstaller installViaPackageInstaller:" + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 通过 Intent 打开系统安装界面
     *
     * @return true 已启动安装界面，false 启动失败
     */
    private boolean installViaIntent(String apkPath) {
        // Returns false without a callback for a missing or empty file. A thrown exception posts
        // onInstallFail.
        try {
            File file = new File(apkPath);
            if (!file.exists() || file.length() <= 0) {
                Log.e(TAG, "installViaIntent: APK \u6587\u4ef6\u4e0d\u5b58\u5728\u6216\u4e3a\u7a7a");
                return false;
            }

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                String authority = mContext.getPackageName() + ".TTFileProvider";
                Uri uri = FileProvider.getUriForFile(mContext, authority, file);
                intent.setDataAndType(uri, "application/vnd.android.package-archive");
            } else {
                intent.setDataAndType(Uri.fromFile(file),
                    "application/vnd.android.package-archive");
            }

            mContext.startActivity(intent);
            Log.i(TAG, "installViaIntent: \u5df2\u542f\u52a8\u5b89\u88c5\u754c\u9762");
            // 安装结果通过 PACKAGE_ADDED 广播触发，此处不设校验包名
            return true;

        } catch (Exception e) {
            Log.e("error_tag", "ApkDownloadInstaller installViaIntent:" + e.getMessage());
            e.printStackTrace();
            String errMsg = e.getMessage() != null ? e.getMessage() : "\u542f\u52a8\u5b89\u88c5\u754c\u9762\u5931\u8d25";
            callbackMain(() -> notifyInstallIntentFail(errMsg));
            return false;
        }
    }

    /**
     * Intent方式启动安装界面失败回调
     */
    private void notifyInstallIntentFail(String error) {
        if (mListener != null) {
            mListener.onInstallFail(error);
        }
    }

    /**
     * 处理 PackageInstaller 安装结果
     */
    private void handlePackageInstallerResult(Intent intent) {
        // A missing status defaults to STATUS_FAILURE, which is reported as a failure.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
            PackageInstaller.STATUS_FAILURE);
        String statusMessage = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);

        switch (status) {
            case PackageInstaller.STATUS_SUCCESS:
                // 安装成功：由已注册的 PACKAGE_ADDED 广播完成包名校验并回调 onInstallSuccess
                Log.i(TAG, "PackageInstaller STATUS_SUCCESS");
                break;
            // The system needs the user to confirm. Its intent is launched, and the final status
            // comes later as another broadcast.
            case PackageInstaller.STATUS_PENDING_USER_ACTION:
                // 需要用户确认，启动确认界面
                Intent confirmIntent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                if (confirmIntent != null) {
                    confirmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(confirmIntent);
                }
                break;
            case PackageInstaller.STATUS_FAILURE:
            case PackageInstaller.STATUS_FAILURE_BLOCKED:
            case PackageInstaller.STATUS_FAILURE_CONFLICT:
            case PackageInstaller.STATUS_FAILURE_INCOMPATIBLE:
            case PackageInstaller.STATUS_FAILURE_INVALID:
            case PackageInstaller.STATUS_FAILURE_STORAGE:
                Log.e(TAG, "PackageInstaller \u5b89\u88c5\u5931\u8d25 status=" + status + " msg=" + statusMessage);
                String errDetail = "status=" + status + (statusMessage != null ? " " + statusMessage : "");
                callbackMain(() -> notifyInstallFail(errDetail));
                break;
            // An aborted session, such as the user declining, maps to onInstallCancel rather than
            // a failure.
            case PackageInstaller.STATUS_FAILURE_ABORTED:
                Log.i(TAG, "PackageInstaller \u7528\u6237\u53d6\u6d88\u5b89\u88c5");
                callbackMain(() -> notifyInstallCancel());
                break;
            // Other status codes are ignored and trigger no callback.
            default:
                break;
        }
    }
}
