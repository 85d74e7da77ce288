/*
 * Shows the URL passed in the "landingUrl" intent extra in a WebView with a progress bar, and
 * closes at once when the extra is missing or empty. onCreate reads the extra, then initViews
 * wires up the back button, title, progress bar and WebView settings, and only then loads the URL.
 * The back key walks the WebView history before closing the activity. onPause and onResume are
 * forwarded to the WebView, and onDestroy tears it down and nulls the field, which is why each
 * lifecycle method checks mWebView for null.
 */
package com.sytezo.core.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sytezo.core.R;

/**
 * 广告落地页 WebView 页面
 *
 * 通过 Intent 传入 landingUrl 参数来指定要加载的 URL，为空时直接关闭页面。
 *
 * <p>启动方式：
 * <pre>
 * Intent intent = new Intent(context, LandingWebViewActivity.class);
 * intent.putExtra("landingUrl", "https://landing.example");
 * startActivity(intent);
 * </pre>
 */
public class LandingWebViewActivity extends BaseActivity {

    private static final String TAG = "LandingWebView";

    private WebView mWebView;
    private ProgressBar mProgressBar;
    /**
     * Set only from the intent extra in onCreate, and stays null when the intent does not carry
     * it.
     */
    private String mUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_landing_webview);

        // 获取 URL 参数
        Intent intent = getIntent();
        if (intent != null) {
            mUrl = intent.getStringExtra("landingUrl");
        }

        // 如果 landingUrl 为空，直接关闭 Activity
        if (TextUtils.isEmpty(mUrl)) {
            Log.e(TAG, "landingUrl 为空，关闭页面");
            finish();
            // finish() does not stop onCreate, so this return keeps initViews and loadUrl from
            // running. onDestroy then finds mWebView null and skips teardown.
            return;
        }

        Log.i(TAG, "onCreate landingUrl=" + mUrl);

        // 初始化视图
        initViews();

        // 加载 URL
        mWebView.loadUrl(mUrl);
    }

    /**
     * Must run before loadUrl because it assigns mWebView and mProgressBar. The layout has to
     * provide R.id.webview, since that view is used without a null check, while the back button
     * and title are optional.
     */
    private void initViews() {
        // 返回按钮
        View backBtn = findViewById(R.id.rl_back);
        if (backBtn != null) {
            backBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Closes the page at once and skips the WebView history, unlike the system
                    // back key handled in onBackPressed.
                    finish();
                }
            });
        }

        // 设置标题
        TextView titleTv = findViewById(R.id.tv_title);
        if (titleTv != null) {
            titleTv.setText("详情");
        }

        // 进度条
        mProgressBar = findViewById(R.id.progressBar);

        // WebView
        mWebView = findViewById(R.id.webview);
        initWebViewSettings(mWebView);

        // WebViewClient - 处理页面加载状态
        mWebView.setWebViewClient(new WebViewClient() {
            // These two callbacks only call super; the progress bar is driven by onProgressChanged
            // in the chrome client instead.
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning false lets the WebView follow every link and redirect itself. This
                // overload is used on API 24 and above, and the String overload below on older
                // devices.
                Log.i("url", "shouldOverrideUrlLoading: " + request.getUrl().toString());
                return false; // 不拦截，让 WebView 自己处理
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false; // 不拦截，让 WebView 自己处理
            }
        });

        // WebChromeClient - 处理进度条
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (mProgressBar != null) {
                    // Example: progress 40 shows the bar filled to 40, and 100 hides it. A later
                    // navigation that reports below 100 shows the bar again.
                    if (newProgress >= 100) {
                        mProgressBar.setVisibility(View.GONE);
                    } else {
                        mProgressBar.setVisibility(View.VISIBLE);
                        mProgressBar.setProgress(newProgress);
                    }
                }
            }
        });
    }

    /**
     * 初始化 WebView 配置
     */
    private void initWebViewSettings(WebView webView) {
        // Called from initViews before the first loadUrl, so these settings already apply to the
        // first page.
        WebSettings settings = webView.getSettings();

        // 开启 JavaScript
        settings.setJavaScriptEnabled(true);

        // 开启 DOM 存储（HTML5 本地存储）
        settings.setDomStorageEnabled(true);

        // 自适应屏幕
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);

        // 开启缩放
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);

        // 设置混合内容模式（兼容模式，HTTPS 页面中仅按浏览器规则加载 HTTP 资源）
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        // 设置缓存策略
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);

        // 禁止文件访问
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);

        // Android 5.0+ 允许第三方 Cookie
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Lets pages loaded here set and send cookies for other domains; this API exists only
            // from Android 5.0.
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        // Android 4.2+ 允许媒体无需用户手势自动播放
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Media on the page may start playing without a tap.
            settings.setMediaPlaybackRequiresUserGesture(false);
        }
    }

    @Override
    public void onBackPressed() {
        // 如果 WebView 可以返回上一页，优先返回上一页
        if (mWebView != null && mWebView.canGoBack()) {
            // History is used up first; only when there is no previous page does the activity
            // close.
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Null when onCreate ended early, and in that case there is nothing to tear down.
        if (mWebView != null) {
            try {
                mWebView.stopLoading();
                // The clients are detached before destroy so that no more callbacks reach this
                // finishing activity. Any exception during teardown is swallowed.
                mWebView.setWebChromeClient(null);
                mWebView.setWebViewClient(null);
                mWebView.destroy();
            } catch (Exception e) {
                // ignore
            }
            // Nulling the field makes the checks in onBackPressed, onPause and onResume skip the
            // destroyed WebView.
            mWebView = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mWebView != null) {
            // Passes the pause to the WebView so it can suspend page processing while hidden;
            // onResume below undoes this.
            mWebView.onPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mWebView != null) {
            mWebView.onResume();
        }
    }
}
