/*
 * Tracks whether any activity of the app is started and, on return from the background, opens the
 * launcher activity with isReStart=true. Android starts the next activity before stopping the
 * previous one, so mStartedCount only falls to zero when the whole app leaves the screen.
 * onActivityStopped records that moment in mInBackground, and the next onActivityStarted that
 * brings the count back to one consumes the flag. The remaining callbacks do nothing.
 */
package com.sytezo.core;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

/**
 * 前后台监听：应用从后台回到前台时启动闪屏页（isReStart=true），闪屏页随即关闭，回到原页面
 */
public class AppLifecycleObserver2 implements Application.ActivityLifecycleCallbacks {

    private int mStartedCount = 0;
    private boolean mInBackground = false;

    @Override
    public void onActivityStarted(Activity activity) {
        mStartedCount++;
        // Example: the app is in the background and the user returns to activity X, so the count
        // goes from 0 to 1 with mInBackground true. The flag is cleared and, unless X is the
        // launcher activity, the launcher is started on top of X.
        if (mStartedCount == 1 && mInBackground) {
            mInBackground = false;
            Intent launch = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
            // Skipped when the returning activity is itself the launcher component, so it is not
            // opened a second time.
            if (launch != null && !activity.getClass().getName().equals(launch.getComponent().getClassName())) {
                Intent intent = new Intent().setComponent(launch.getComponent());
                intent.putExtra("isReStart", true);
                activity.startActivity(intent);
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        mStartedCount--;
        // A rotation also drops the count to zero, but isChangingConfigurations is true then, so
        // it is not treated as leaving the app.
        if (mStartedCount == 0 && !activity.isChangingConfigurations()) {
            mInBackground = true;
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
