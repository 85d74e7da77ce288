/*
 * Shows an about screen with the app's name and version read from the package. Tapping the user
 * agreement or privacy rows opens that page in the in-app web view. onCreate runs initViews before
 * initData, because initData writes into the text views that initViews looks up.
 */
package com.pelnono.app.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.pelnono.app.views.MyTitleBar;
import com.sytezo.core.R;
import com.sytezo.core.activity.BaseActivity;
import com.sytezo.core.constant.UrlConstant;
import com.sytezo.core.utils.AppUtil;
import com.sytezo.core.utils.PackageUtils;

public class AboutUsActivity extends BaseActivity {

    private MyTitleBar titleBar;
    private TextView appNameView;
    private TextView appVersionView;

    private void initData() {
        appNameView.setText(PackageUtils.getAppName(mContext));
        appVersionView.setText(PackageUtils.getVersionName(mContext));
    }

    protected void initViews() {
        titleBar = findViewById(R.id.md_title_bar);
        titleBar.setTitleText("关于我们");
        appNameView = findViewById(R.id.tv_app_name);
        appVersionView = findViewById(R.id.tv_app_version);
        findViewById(R.id.ll_user_agreement).setOnClickListener(this);
        findViewById(R.id.ll_privacy).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Repeated taps inside the fast-click window are dropped, so a double tap does not open
        // two web pages.
        if (AppUtil.isFastClick()) {
            return;
        }
        int id = view.getId();
        if (id == R.id.ll_user_agreement) {
            MdWebViewActivity.launch(mActivity,"用户协议", UrlConstant.getUserAgreementUrl());
        } else if (id == R.id.ll_privacy) {
            MdWebViewActivity.launch(mActivity,"隐私条款", UrlConstant.getPrivacyUrl());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);
        initViews();
        initData();
    }
}
