/*
 * A small in-app browser that loads a URL, or a search for a word, taken from the launching
 * intent. On each link navigation the WebViewClient cancels the previous pending history record
 * and schedules a new one a second later. The client, onBackPressed and the pending records share
 * skipHistoryRecord and the handler: a back press sets the flag, and a record still pending then
 * skips itself. A bottom menu, opened and closed from the toolbar, offers bookmarks in a second
 * preference list, the history screen, sharing the last URL and a screenshot saved off the main
 * thread.
 */
package com.pelnono.app.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;

import com.pelnono.app.R;
import com.pelnono.app.bean.NetBean;
import com.sytezo.core.activity.BaseActivity;
import com.sytezo.core.utils.AppUtil;
import com.sytezo.core.utils.MyLog;
import com.sytezo.core.utils.PreferencesUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class WebViewActivity extends BaseActivity {

    /**
     * pageTitle and pageUrl change only in shouldOverrideUrlLoading and feed the share chooser, so
     * both stay empty strings until the first link navigation; pageTitle keeps its old value when
     * the current title is empty.
     */
    private String pageTitle = "";

    private String pageUrl = "";

    private WebView webView;
    private Context appContext;
    /**
     * True from a back press until the next link navigation or until the pending history record
     * that consumes it.
     */
    private boolean skipHistoryRecord;
    /**
     * Created in initData on the main thread; it posts the delayed history records and is emptied
     * before each new one.
     */
    private Handler handler;
    private ProgressBar progressBar;
    private LinearLayout menuLayout;
    private View menuMask;

    /**
     * A null or empty word extra loads the url extra as is; otherwise the word goes into a fixed
     * search URL after Uri.encode, so a b becomes a%20b. The navigation button calls this again,
     * which reloads the starting page.
     */
    private void initData() {
        String text = getIntent().getStringExtra("word");
        if (TextUtils.isEmpty(text)) {
            webView.loadUrl(getIntent().getStringExtra("url"));
        } else {
            String https = "https://m.so.com/s?&srcg=cs_huawei_4&nav=1&src=home&q=" + Uri.encode(text) + "&hwscene=1";
            webView.loadUrl(https);
        }
        handler = new Handler();
    }

    @SuppressLint("JavascriptInterface")
    private void initViews() {
        progressBar = findViewById(R.id.pb_tool);
        webView = findViewById(R.id.wv_web);
        initWebSettingForX5(webView, progressBar);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.e("hyw", "shouldOverrideUrlLoading:" + url);
                Log.e("hyw", "shouldOverrideUrlLoading getTitle:" + view.getTitle());
                // Record the page in history after a short delay, unless it was reached by going back
                handler.removeCallbacksAndMessages(null);
                skipHistoryRecord = false;
                // The record reads the WebView's title and URL when it runs, not the url argument.
                // A redirect chain inside one second, say A then B 300 ms later, cancels A's
                // record and stores one entry for the page shown at that moment.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // onBackPressed sets this flag, so a record still pending then is skipped;
                        // the next navigation clears it.
                        if (skipHistoryRecord) {
                            skipHistoryRecord = false;
                            return;
                        }
                        // The whole list is read, appended and written back. A missing key gives
                        // null and starts an empty list, and repeated visits add duplicate
                        // entries.
                        ArrayList<NetBean> list = (ArrayList<NetBean>) PreferencesUtils.getInstance(appContext).getData("SP_HISTORY", ArrayList.class);

                        if (list == null) {
                            list = new ArrayList<NetBean>();
                        }
                        list.add(new NetBean(webView.getTitle(), webView.getUrl()));
                        Log.e("hyw", "mWebView.getUrl():" + webView.getUrl());
                        PreferencesUtils.getInstance(appContext).putData("SP_HISTORY", list);
                    }
                }, 1000L);

                pageUrl = url;
                if (!TextUtils.isEmpty(view.getTitle())) {
                    pageTitle = view.getTitle();
                }
                // startsWith matches both http and https; any other scheme, such as intent:, only
                // shows a toast. Every branch returns false, so the WebView itself loads every
                // URL.
                if (!url.startsWith("http")) {
                    try {
                        showToast("暂不支持跳转");

                        return false;
                    } catch (Exception e) {
                        e.printStackTrace();

                        webView.goBack();
                        showToast("应用未安装，打开失败");
                        return false;
                    }
                } else {
                    return false;
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                MyLog.e("hyw", "shouldOverrideUrlLoading view:" + request.getUrl());
                // Newer WebViews call this overload; it passes the URL string to the one above, so
                // both share one path.
                return shouldOverrideUrlLoading(view, request.getUrl().toString());
            }
        });
        findViewById(R.id.ib_back).setOnClickListener(this);
        findViewById(R.id.ib_forward).setOnClickListener(this);
        findViewById(R.id.ib_display).setOnClickListener(this);
        findViewById(R.id.ib_close).setOnClickListener(this);
        findViewById(R.id.ib_nav).setOnClickListener(this);
        findViewById(R.id.ib_bookmark).setOnClickListener(this);
        findViewById(R.id.ib_history).setOnClickListener(this);
        findViewById(R.id.ib_share).setOnClickListener(this);
        findViewById(R.id.ib_screenshot).setOnClickListener(this);
        menuLayout = findViewById(R.id.layout_menu);
        menuMask = findViewById(R.id.view_menu_mask);
        menuMask.setOnClickListener(this);
    }

    private void captureScreen() {
        // The decor view must be laid out, since Bitmap.createBitmap throws
        // IllegalArgumentException for a zero width or height. The file name is the current time
        // in milliseconds plus .jpg.
        View view = getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas();
        canvas.setBitmap(bitmap);
        view.draw(canvas);
        saveBitmap(System.currentTimeMillis() + ".jpg", bitmap, WebViewActivity.this);
    }

    /**
     * Writes on a background thread to the first external files dir under picture/<bitName> as
     * JPEG quality 80. A failure is printed and told in a toast.
     */
    void saveBitmap(final String bitName, final Bitmap bmp, final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Index 0 of getExternalFilesDirs is the primary external storage, and the app's
                // own files directory there needs no storage permission.
                String filepath = ContextCompat.getExternalFilesDirs(context, null)[0].getAbsolutePath() + File.separator + "picture";
                Log.d("Save Bitmap", "Save Path=" + filepath);
                File file = new File(filepath);
                if (!file.exists()) {
                    file.mkdirs(); // 创建文件夹
                }
                File fileName = new File(filepath, bitName);//图片名字
                try {
                    FileOutputStream fos = new FileOutputStream(fileName);
                    bmp.compress(Bitmap.CompressFormat.JPEG, 80, fos);
                    fos.flush();
                    fos.close();
                    showToast("图片已保存至：" + fileName.getPath());
                    Log.d("Save Bitmap", "The picture is save to your phone!");
                } catch (Exception e) {
                    e.printStackTrace();
                    showToast("图片保存失败");
                }
            }
        }).start();
        // Logged on the calling thread, usually before the background write finishes.
        Log.d("Save Bitmap", "Ready to save picture");
    }

    @Override
    public void initWebSettingForX5(WebView webView, final ProgressBar progressBar) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setBlockNetworkImage(false);
        settings.setDomStorageEnabled(true);
        // LOAD_NO_CACHE makes every load go to the network instead of the cache.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setAllowFileAccess(false);
        settings.setLoadsImagesAutomatically(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager cookieManager = CookieManager.getInstance();
            // Third-party cookies and the mixed content mode need API 21, hence the version check;
            // MIXED_CONTENT_NEVER_ALLOW blocks http resources inside https pages.
            cookieManager.setAcceptThirdPartyCookies(webView, true);
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        }
        // Removes any Java objects registered under these three names, so page scripts cannot
        // reach them.
        webView.removeJavascriptInterface("searchBoxJavaBridge_");
        webView.removeJavascriptInterface("accessibility");
        webView.removeJavascriptInterface("accessibilityTraversal");
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView webView, int newProgress) {
                if (progressBar != null) {
                    // Progress 100 hides the bar, and any other value shows it and sets that
                    // value, so a new load makes it reappear.
                    if (newProgress == 100) {
                        progressBar.setVisibility(View.GONE);
                    } else {
                        progressBar.setVisibility(View.VISIBLE);
                        progressBar.setProgress(newProgress);
                    }
                }
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> uriCallback, FileChooserParams fileParams) {
                // Returning true tells the WebView the chooser is handled here; the callback is
                // not called in this method.
                return true;
            }
        });
        this.webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // Downloads do not happen in the WebView; the URL is passed to
                // AppUtil.openAppUrlWithBrowser.
                AppUtil.openAppUrlWithBrowser(mActivity, url);
            }
        });
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
            // Set after goBack so the history record still pending from the page being left is
            // skipped.
            skipHistoryRecord = true;
        } else {
            // With no page history left, the default back behavior closes the activity.
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        // super.onClick runs first for every view, then the switch handles this screen's ids.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.ib_back:
                onBackPressed();
                break;
            case R.id.ib_forward:
                webView.goForward();
                break;
            case R.id.ib_close:
                finish();
                break;
            case R.id.ib_display:
                // The menu slides in from the bottom while the mask behind it becomes visible;
                // tapping the mask fades the menu out and hides both.
                Animation animation = AnimationUtils.makeInChildBottomAnimation(this);
                menuLayout.startAnimation(animation);
                menuMask.setVisibility(View.VISIBLE);
                menuLayout.setVisibility(View.VISIBLE);
                break;
            case R.id.ib_nav:
                initData();
                break;
            case R.id.ib_bookmark:
                // Same read-append-write pattern as the history list, under its own key, and with
                // no duplicate check, so bookmarking a page twice stores it twice.
                ArrayList<NetBean> list = (ArrayList<NetBean>) PreferencesUtils.getInstance(appContext).getData("SP_BOOKMARK", ArrayList.class);
                if (list == null) {
                    list = new ArrayList<NetBean>();
                }
                list.add(new NetBean(webView.getTitle(), webView.getUrl()));
                PreferencesUtils.getInstance(appContext).putData("SP_BOOKMARK", list);
                showToast("已保存至书签");
                break;
            case R.id.ib_history:
                Intent intent = new Intent(this, BookmarkActivity.class);
                // BookmarkActivity receives the preference key to list, here the history list.
                intent.putExtra("pageType", "SP_HISTORY");
                startActivity(intent);
                break;
            case R.id.view_menu_mask:
                animation = AnimationUtils.loadAnimation(this, R.anim.anim_alpha_exit);
                menuLayout.startAnimation(animation);
                menuLayout.setVisibility(View.GONE);
                menuMask.setVisibility(View.GONE);
                break;
            case R.id.ib_screenshot:
                captureScreen();
                break;
            case R.id.ib_share:
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                // Shares the last URL seen by shouldOverrideUrlLoading, not webView.getUrl(), and
                // pageTitle becomes the chooser title.
                shareIntent.putExtra(Intent.EXTRA_TEXT, pageUrl);
                startActivity(Intent.createChooser(shareIntent, pageTitle));
                break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        // initViews must run before initData, which calls loadUrl on the WebView it finds; the
        // application context is kept for preference access from the delayed runnable.
        appContext = getApplicationContext();
        initViews();
        initData();
    }
}
