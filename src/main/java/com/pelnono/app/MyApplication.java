/*
 * Sets up the app process. onCreate stores the instance in a static, starts the core module with
 * this app's config, ad, task and provider strategy objects, makes a random session id, and
 * registers an observer for every activity's lifecycle callbacks. The public statics are
 * process-wide shared state; code that runs before onCreate sees their initial null and empty
 * values.
 */
package com.pelnono.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.pelnono.app.config.AppAdStrategy;
import com.pelnono.app.config.AppConfig;
import com.pelnono.app.config.AppProvider;
import com.pelnono.app.config.AppTaskStrategy;
import com.sytezo.core.AppLifecycleObserver2;
import com.sytezo.core.CoreModule;
import com.sytezo.core.constant.UrlConstant;
import com.sytezo.core.utils.MyLog;
import com.sytezo.core.utils.ProcessUtil;

import java.util.ArrayList;
import java.util.List;

public class MyApplication extends Application {
    public static MyApplication instance = null;
    public static String processName = "";
    public static String sessionId = "";
    public static List<String> urlList = new ArrayList<>();
    public static Activity currentActivity = null;
    /**
     * Kept in a field so the same observer object stays registered for the life of the process.
     */
    private AppLifecycleObserver2 lifecycleObserver = null;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // attachBaseContext runs before onCreate, so this logs which process the Application is
        // starting in.
        Log.e("hyw4", "MainApplication attachBaseContext:" + ProcessUtil.getCurrentProcessName(this));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first so code called later in onCreate can already reach the instance.
        instance = this;
        CoreModule.init(new AppConfig(), new AppAdStrategy(), new AppTaskStrategy(), new AppProvider());
        // Android creates one Application per process, so each process gets its own session id and
        // its own copy of these statics.
        sessionId = UrlConstant.randomStringGenerator();
        this.lifecycleObserver = new AppLifecycleObserver2();
        registerActivityLifecycleCallbacks(this.lifecycleObserver);
        MyLog.i("hyw6", "MyApplication onCreate:" + ProcessUtil.getCurrentProcessName(this));
    }

    public void onBootFinished() {
    }
}
