/*
 * Static helpers for tap throttling, package checks and opening a URL in another app. isFastClick
 * keeps one static timestamp, so every caller in the process shares a single 500 ms window.
 */
package com.sytezo.core.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;

public class AppUtil {

    private static final int MIN_CLICK_INTERVAL = 500;
    /**
     * Starting at -500 makes the first call pass, since now - (-500) is at least 500 for any
     * non-negative now.
     */
    private static long mLastClickTime = -MIN_CLICK_INTERVAL;

    /**
     * 距上次有效点击不足 500ms 时返回 true；时钟回拨（如重启后）视为新的点击
     */
    public static boolean isFastClick() {
        long now = SystemClock.elapsedRealtime();
        long interval = now - mLastClickTime;
        // Example: an accepted tap at 1000 followed by a tap at 1300 gives 300 and is rejected
        // without moving mLastClickTime, so a tap at 1500 passes.
        if (interval >= 0 && interval < MIN_CLICK_INTERVAL) {
            return true;
        }
        mLastClickTime = now;
        return false;
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * 文件能被解析为 APK 时有效
     */
    public static boolean isApkValid(String path, Context context) {
        try {
            // A file that cannot be parsed as an APK yields null and so false; a thrown exception
            // also yields false.
            return context.getPackageManager().getPackageArchiveInfo(path, 0) != null;
        } catch (Exception e) {
            Log.e("error_tag", "AppUtil isApkValid:" + e.getMessage());
            return false;
        }
    }

    public static void openAppUrlWithBrowser(Activity activity, String url) {
        // Exceptions, such as no app handling the intent, are logged and swallowed.
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            activity.startActivity(intent);
        } catch (Exception e) {
            Log.e("error_tag", "AppUtil openAppUrlWithBrowser:" + e.getMessage());
        }
    }
}
