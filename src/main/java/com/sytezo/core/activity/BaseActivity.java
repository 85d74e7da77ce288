/*
 * Base activity that fills shared fields in onCreate and offers helpers for toasts, full screen
 * and WebView setup. mContext and mActivity both point at this activity but stay null until
 * onCreate runs, while mHandler is bound to the main looper from construction. onClick is an empty
 * default for subclasses to override.
 */
package com.sytezo.core.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

/**
 * 所有页面的基类
 */
public class BaseActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Taken from the runtime class, so each subclass gets its own simple name.
     */
    protected String TAG = getClass().getSimpleName();
    protected Context mContext;
    protected Activity mActivity;
    protected Handler mHandler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        mActivity = this;
    }

    @Override
    public void onClick(View v) {
    }

    /**
     * 可在任意线程调用
     */
    public void showToast(final String msg) {
        // runOnUiThread runs the toast at once when already on the main thread and posts it
        // otherwise.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void fullScreen(Activity activity) {
        // Acts on the window of the activity passed in, which need not be this one.
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    public void initWebSettingForWebkit(WebView webView, final ProgressBar progressBar) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // A null progressBar is allowed; progress events are then ignored.
                if (progressBar == null) {
                    return;
                }
                // Hidden at 100 and shown with the value for anything below it, so a new page load
                // makes the bar reappear.
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(newProgress);
                }
            }
        });
    }

    public void initWebSettingForX5(WebView webView, ProgressBar progressBar) {
        // Applies the same standard WebView setup as initWebSettingForWebkit.
        initWebSettingForWebkit(webView, progressBar);
    }
}
