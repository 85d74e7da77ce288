/*
 * Shows a titled web page inside a WebView and exposes a JavaScript bridge named "fengzhuan" to
 * the page. launch passes the title and address as extras; initViews sets up the view, the client
 * and the bridge, and then initData loads the address. The client records the origin of each page
 * as it starts loading. getDeviceToken returns the stored token only when that origin matches the
 * origin of the launch address. The share methods turn a message into a QR code dialog or a saved
 * QR bitmap.
 */
package com.pelnono.app.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelnono.app.MyApplication;
import com.pelnono.app.image.BitmapSaver;
import com.pelnono.app.image.QrCodeGenerator;
import com.pelnono.app.views.dialog.QrCodeDialog;
import com.sytezo.core.R;
import com.sytezo.core.activity.BaseActivity;
import com.sytezo.core.utils.MyLog;
import com.sytezo.core.utils.PreferencesUtils;

import java.util.Locale;

public class MdWebViewActivity extends BaseActivity {

    private ProgressBar progressBar;
    private RelativeLayout backLayout;
    private TextView titleView;
    private WebView webView;
    private String url;
    private String title;
    /**
     * Written by the WebView client and read by the bridge methods, which are called on a
     * different thread, hence volatile.
     */
    private volatile String pageOrigin;

    public static void launch(Activity activity,String title, String url){
        Intent intent = new Intent(activity,MdWebViewActivity.class);
        intent.putExtra("md_activity_title", title);
        intent.putExtra("md_activity_url", url);
        activity.startActivity(intent);
    }

    private void initData() {
        Intent intent = getIntent();
        title = intent.getStringExtra("md_activity_title");
        url = intent.getStringExtra("md_activity_url");
        Log.e("hyw","mPageUrl:"+url);
        webView.loadUrl(url);
        titleView.setText(title);
    }

    @SuppressLint("JavascriptInterface")
    private void initViews() {
        backLayout = findViewById(R.id.ll_back);
        backLayout.setOnClickListener(this);
        titleView = findViewById(R.id.tv_title);
        progressBar = findViewById(R.id.pb_web_progress);
        webView = findViewById(R.id.wb_web_view);
        initWebSettingForWebkit(webView, progressBar);
        // Every public method of this activity marked @JavascriptInterface becomes callable from
        // page scripts under this name.
        webView.addJavascriptInterface(this,"fengzhuan");
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageStarted(WebView view, String pageUrl, Bitmap favicon) {
                // Recorded as each load starts, so getDeviceToken compares against the page most
                // recently started, including pages reached through links or redirects.
                pageOrigin = originOf(pageUrl);
                super.onPageStarted(view, pageUrl, favicon);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                MyLog.i(TAG,"shouldOverrideUrlLoading:"+url);
                // Non-http links are handed to other apps as deep links
                if (!url.startsWith("http")) {
                    try {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } catch (Exception ex) {
                        MyLog.e("hyw", "cpa deeplink startActivity Exception:" + ex.getMessage());
                        ex.printStackTrace();
                    }
                } else {
                    // Because the check is a plain prefix, both http and https addresses load in
                    // this same WebView; returning true tells the WebView that this method handled
                    // every address itself.
                    view.loadUrl(url);
                }
                return true;
            }
        });
    }

    @JavascriptInterface
    public String getDeviceToken(){
        MyLog.i(TAG,"getDeviceToken");
        String expectedOrigin = originOf(url);
        if (expectedOrigin == null || !expectedOrigin.equals(pageOrigin)) {
            return "";
        }
        return PreferencesUtils.getInstance(MyApplication.instance).getString("sp_app_token");
    }

    private static String originOf(String value) {
        if (value == null) {
            return null;
        }
        Uri uri = Uri.parse(value);
        if (uri.getScheme() == null || uri.getHost() == null) {
            return null;
        }
        return uri.getScheme().toLowerCase(Locale.ROOT) + "://"
                + uri.getHost().toLowerCase(Locale.ROOT) + ":" + uri.getPort();
    }

    @Override
    public void onBackPressed() {
        // Back first walks the WebView's own history and leaves the screen only when there is
        // none.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.ll_back) {
            onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_md_web_view);
        initViews();
        initData();
    }
    @JavascriptInterface
    public void shareQRcode(String msg){
        // Bridge calls arrive off the UI thread, so the dialog is created and shown on it; any
        // failure is caught and logged.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    QrCodeDialog qrCodeDialog = new QrCodeDialog(mActivity,msg);
                    qrCodeDialog.show();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Log.e("error_tag", TAG + " shareQRcode Exception:" + ex.getMessage());
                }

            }
        });
        MyLog.i(TAG,"shareQRcode:"+msg);
    }

    @JavascriptInterface
    public void shareWeChat(String msg){
        MyLog.i(TAG,"shareWeChat:"+msg);
        // QR creation and saving run on a fresh thread: a 400 by 400 bitmap is saved with mode 0,
        // and shareWeChatMoment differs only by passing 1.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Bitmap bitmap = QrCodeGenerator.createQrCode(msg, 400, 400);
                    BitmapSaver.saveBitmap(mContext, bitmap, 0);
                }catch (Exception ex){
                    ex.printStackTrace();
                    Log.e("error_tag", TAG + " shareWeChat Exception:" + ex.getMessage());
                }

            }
        }).start();
    }

    @JavascriptInterface
    public void shareWeChatMoment(String msg){
        MyLog.i(TAG,"shareWeChatMoment:"+msg);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Bitmap bitmap = QrCodeGenerator.createQrCode(msg, 400, 400);
                    BitmapSaver.saveBitmap(mContext, bitmap, 1);
                }catch (Exception ex){
                    ex.printStackTrace();
                    Log.e("error_tag", TAG + " shareWeChatMoment Exception:" + ex.getMessage());
                }
            }
        }).start();

    }

}
