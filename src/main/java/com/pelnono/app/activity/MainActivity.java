/*
 * Main screen of tabbed pages, driven by a ViewPager and a TabLayout, with a bottom button that
 * jumps to the second tab. onCreate only starts an app-update check. The pages, exit dialog and
 * Wi-Fi step are built in setupMain, which runs when the check fails, when it finds no newer
 * version, or when the update dialog is cancelled. Until then the back key falls through to the
 * default behaviour because no exit dialog exists yet. A "TASK" extra in a new intent can switch
 * to the second tab once the views exist.
 */
package com.pelnono.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.pelnono.app.MyApplication;
import com.pelnono.app.adapter.MainPagerAdapter;
import com.pelnono.app.views.dialog.ConfirmDialog;
import com.sytezo.core.R;
import com.sytezo.core.activity.BaseActivity;
import com.sytezo.core.activity.MdEmptyActivity;
import com.sytezo.core.bean.UpdateData;
import com.sytezo.core.http.HttpManager;
import com.sytezo.core.utils.AppUtil;
import com.sytezo.core.utils.CommonCallBack;
import com.sytezo.core.utils.MyLog;
import com.sytezo.core.utils.PackageUtils;
import com.sytezo.core.views.dialog.AppUpdatDialog;
import com.sytezo.core.views.dialog.BaseDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity {

    /**
     * Set from the "TASK" extra of each new intent; being static, it is shared by every instance
     * of this screen.
     */
    public static boolean taskFlag = false;
    public static boolean taskPending = false;

    private TabLayout tabLayout;
    private ViewPager viewPager;
    private MainPagerAdapter pagerAdapter;
    private ConfirmDialog exitDialog;

    private int currentPage;
    private TextView bottomTab;
    private Activity activity;
    private int tabIndex = 0;
    private void initData() {
        // The exit confirmation quits through its cancel action, which reports a "quit" event
        // through HttpManager and finishes the activity; the sure action does nothing here.
        exitDialog = new ConfirmDialog(activity, new BaseDialog.CommonDialogListener() {
            @Override
            public void onSure() {
            }

            @Override
            public void onCancel() {
                HttpManager.dotBisNew(MainActivity.this,"","quit","","","","","","all","all","");
                finish();
            }
        });
    }

    private void initViews() {
        viewPager = findViewById(R.id.vp_content);
        tabLayout = findViewById(R.id.tab_layout);
        pagerAdapter = new MainPagerAdapter(getSupportFragmentManager(), mContext);
        viewPager.setAdapter(pagerAdapter);
        // Keeps up to four pages on each side of the current one alive, so switching tabs does not
        // recreate them.
        viewPager.setOffscreenPageLimit(4);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setTabRippleColor(ColorStateList.valueOf(mContext.getResources().getColor(R.color.color_f3f3f3)));
        // Each tab gets its custom view from the adapter by index, after setupWithViewPager has
        // created the tabs from the pager's pages.
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if (tab != null) {
                tab.setCustomView(pagerAdapter.getTabView(i));
            }
        }
        bottomTab = findViewById(R.id.tv_bottom_tab);
        bottomTab.setOnClickListener(this);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                currentPage = position;
                Log.e("hyw","onPageSelected:"+position);
                // Wraps tabIndex back to 0 once it reaches the size of MyApplication.urlList,
                // keeping it a valid index into that list.
                if(tabIndex >= MyApplication.urlList.size()){
                    tabIndex = 0;
                }
                // The star icon on the bottom button is lit only while page 1 is selected and
                // dimmed on every other page.
                if(position != 1){
                    Drawable off = MainActivity.this.getResources().getDrawable(R.drawable.btn_star_off);
                    bottomTab.setCompoundDrawablesWithIntrinsicBounds(null,off,null,null);
                }else {
                    Drawable on = MainActivity.this.getResources().getDrawable(R.drawable.btn_star_on);
                    bottomTab.setCompoundDrawablesWithIntrinsicBounds(null,on,null,null);
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

    }

    @Override
    public void onBackPressed() {
        // The exit dialog is built only once the update check has answered.
        if (exitDialog == null) {
            super.onBackPressed();
            return;
        }
        exitDialog.show();
    }

    @Override
    public void onClick(View view) {
        if (AppUtil.isFastClick()) {
            return;
        }
        if (view.getId() == R.id.tv_bottom_tab) {
            Drawable on = getResources().getDrawable(R.drawable.btn_star_on);
            bottomTab.setCompoundDrawablesWithIntrinsicBounds(null,on,null,null);
            // Assumes at least two tabs exist; selecting tab 1 also moves the pager there, which
            // runs onPageSelected and sets the same lit icon.
            tabLayout.getTabAt(1).select();
        }
    }

    /**
     * Order matters: initViews creates bottomTab and the pager before initData builds the exit
     * dialog, which needs the activity field set in onCreate; Wi-Fi is then switched on if it was
     * off.
     */
    private void setupMain(){
        initViews();
        initData();
        enableWifi();

        Log.e("hyw","MdEmptyActivity.orderNo:"+MdEmptyActivity.orderNo);
    }
    private void checkUpdate() {
        // Every outcome posts exactly one task through mHandler: setupMain on failure or when no
        // update applies, or the update dialog when one does.
        HttpManager.checkAppUpdate(mContext, new CommonCallBack() {
            @Override
            public void onFailure(String msg) {
                Log.e("MainActivity", "checkAppUpdate fail:" + msg);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        setupMain();
                    }
                });
            }

            @Override
            public void onSuccess(String response) {
                Log.e("MainActivity", "checkAppUpdate:" + response);
                if (!TextUtils.isEmpty(response)) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        if (jsonObject.optInt("status") == 200) {
                            JSONObject dataObject = jsonObject.optJSONObject("data");
                            if (dataObject != null) {
                                int updateType = dataObject.optInt("updateType");
                                Log.i("AppUpdatDialog", "checkAppUpdate updateType:" + updateType);
                                int versionCode = dataObject.optInt("versionCode");
                                int code = PackageUtils.getVersionCode(mContext);
                                // An update is offered only for updateType 2 or 3 with a server
                                // versionCode above the installed one. For example, server 12
                                // against installed 10 with type 2 shows the dialog, while type 1,
                                // or server 10 against installed 10, falls through to setupMain.
                                if ((updateType == 2 || updateType == 3) && versionCode > code) {
                                    final UpdateData updateData = new UpdateData();
                                    updateData.setNotes(dataObject.optString("changelog"));
                                    updateData.setDownloadUrl(dataObject.optString("downloadUrl"));
                                    updateData.setUpdateType(updateType);
                                    updateData.setVersionCode(dataObject.optInt("versionCode"));
                                    updateData.setVersionName(dataObject.optString("versionName"));
                                    mHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showUpdateDialog(updateData);
                                        }
                                    });
                                    // Returning here skips the setupMain post at the end, so the
                                    // main views wait for the update dialog.
                                    return;
                                }
                            }
                        }
                    } catch (JSONException e) {
                        // A malformed response is logged and then treated like no update, reaching
                        // the setupMain post below.
                        e.printStackTrace();
                    }
                }
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        setupMain();
                    }
                });
            }
        });
    }

    private void showUpdateDialog(UpdateData updateData) {
        // If the activity is gone or finishing, no dialog is shown and setupMain is not run
        // either.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        AppUpdatDialog updateDialog = new AppUpdatDialog(activity, updateData, new BaseDialog.CommonDialogListener() {
            @Override
            public void onSure() {

            }

            // Cancelling the update dialog is the path into the normal main screen; the sure
            // action does nothing here.
            @Override
            public void onCancel() {
                setupMain();
            }
        });
        updateDialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyLog.i("hyw6", "MainActivity onCreate:");
        setContentView(R.layout.activity_main);
        activity = this;
        fullScreen(this);
        checkUpdate();

    }

    public void enableWifi() {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        if (!wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MyLog.i("hyw6", "MainActivity onResume:");

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A missing "TASK" extra resets the flag to false.
        taskFlag = intent.getBooleanExtra("TASK",false);
        Log.e("hyw3","onNewIntent:"+taskFlag);
        // bottomTab is null until setupMain has run, so an intent that arrives during the update
        // check does not switch tabs; performClick goes through onClick and its fast-click guard.
        if(taskFlag && bottomTab != null){
            bottomTab.performClick();
        }
    }

}
