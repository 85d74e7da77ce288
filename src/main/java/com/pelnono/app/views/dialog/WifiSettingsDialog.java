/*
 * Dialog with one sure button. When pressed, it calls onSure on the inherited listener, opens the
 * system Wi-Fi settings screen through Settings.ACTION_WIFI_SETTINGS, and then calls cancle(). As
 * in the other dialogs, init runs from the constructor and again from show if the Activity was
 * missing or finishing the first time.
 */
package com.pelnono.app.views.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.pelnono.app.R;
import com.sytezo.core.utils.AppUtil;
import com.sytezo.core.views.dialog.BaseDialog;

public class WifiSettingsDialog extends BaseDialog {
    private TextView sureView;

    public WifiSettingsDialog(Activity mActivity, CommonDialogListener listener) {
        this.mActivity = mActivity;
        // listener is the inherited field, whereas the other dialogs keep a listener field of
        // their own.
        this.listener = listener;
        init();
    }

    @Override
    protected void init() {

        super.init();
        if (null == mActivity || mActivity.isFinishing()) {
            return;
        }
        mDialog = new Dialog(mActivity, R.style.dialog);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialogView = mActivity.getLayoutInflater().inflate(R.layout.my_wifi_settings_dialog, null);
        mDialog.setContentView(mDialogView);
        sureView = mDialogView.findViewById(R.id.tv_sure);
        sureView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (AppUtil.isFastClick()) {
            return;
        }
        switch (v.getId()) {
            case R.id.tv_cancle:
                if (null != listener) {
                    listener.onCancel();
                }
                break;
            case R.id.tv_sure:
                if (null != listener) {
                    listener.onSure();
                }
                // The settings screen is started from mActivity after onSure has returned, so the
                // listener runs before the launch.
                Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                mActivity.startActivity(intent);
                break;
        }
        cancle();
    }

    @Override
    public void show() {
        if (mDialog == null) {
            init();
        }
        super.show();
    }
}
