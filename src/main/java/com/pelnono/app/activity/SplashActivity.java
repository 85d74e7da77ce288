/*
 * Decides where the launch screen goes. On first run a privacy dialog must be accepted before
 * anything starts; a preference flag remembers the acceptance, and declining closes the screen.
 * The start flow reports an open event, calls MyApplication.instance.onBootFinished, checks at
 * once whether to go on, and posts a 5 second re-check. Relaunched with isReStart it just
 * finishes, with a network it opens MainActivity, and offline it shows a Wi-Fi settings dialog
 * once; three shared flags stop repeats.
 */
package com.pelnono.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.pelnono.app.MyApplication;
import com.pelnono.app.R;
import com.pelnono.app.views.dialog.PrivacyDialog;
import com.pelnono.app.views.dialog.WifiSettingsDialog;
import com.sytezo.core.activity.BaseActivity;
import com.sytezo.core.http.HttpManager;
import com.sytezo.core.utils.DeviceUtil;
import com.sytezo.core.utils.PreferencesUtils;
import com.sytezo.core.views.dialog.BaseDialog;

public class SplashActivity extends BaseActivity {

    /**
     * Set on the first offline check, so the timer's later check does not open a second Wi-Fi
     * dialog.
     */
    private boolean offlineDialogShown;
    /**
     * Set when the Wi-Fi dialog is confirmed and never cleared, so every later resume re-runs the
     * check.
     */
    private boolean resumePending;
    /**
     * Set once the screen leaves for good, which makes the pending 5 second check do nothing.
     */
    private boolean timeoutReached;

    private void enterMainOrShowOffline() {
        if (getIntent().getBooleanExtra("isReStart", false)) {
            timeoutReached = true;
            finish();
        } else if (DeviceUtil.isNetworkConnected(mContext)) {
            timeoutReached = true;
            startActivity(new Intent(mActivity, MainActivity.class));
            finish();
        } else {
            if (!offlineDialogShown) {
                // Coming back from the Wi-Fi settings runs the check again in onResume.
                new WifiSettingsDialog(mActivity, new BaseDialog.CommonDialogListener() {
                    @Override
                    public void onSure() {
                        resumePending = true;
                    }

                    @Override
                    public void onCancel() {
                    }
                }).show();
            }
            offlineDialogShown = true;
        }
    }

    private void navigateHome() {
        enterMainOrShowOffline();
    }

    private void reportFirstOpenApp() {
        HttpManager.dotBisNew(getApplicationContext(), "", "open", "", "", "", "", "", "all", "all", "");
    }

    private void startAppFlow() {
        reportFirstOpenApp();
        startSplash();
    }

    private void startSplash() {
        startSplashTimer();
    }

    private void startSplashTimer() {
        Log.e("hyw", "MyApplication.instance.initUserLogin");
        MyApplication.instance.onBootFinished();
        // This only matters when the immediate check below found no network: after 5 seconds it
        // checks again and can still open MainActivity.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (timeoutReached) {
                    return;
                }
                enterMainOrShowOffline();
            }
        }, 5000L);
        navigateHome();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        Log.i("SplashActivity", "onCreate: ");

            if (!PreferencesUtils.getInstance(mContext).getBoolean("sp_have_show_privacy_dialog")) {
                new PrivacyDialog(mActivity, new BaseDialog.CommonDialogListener() {

                    @Override
                    public void onCancel() {
                        finish();
                    }

                    @Override
                    public void onSure() {

                        PreferencesUtils.getInstance(mContext).putBoolean("sp_have_show_privacy_dialog", true);

                        startAppFlow();

                    }
                }).show();

            } else {
                startAppFlow();
            }

    }

    @Override
    protected void onResume() {
        if (resumePending) {
            // Drops the pending timer check so the fresh check here is the only one.
            mHandler.removeCallbacksAndMessages(null);
            enterMainOrShowOffline();
        }
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

}
