/*
 * Shows a non-cancelable update prompt built from UpdateData. On confirm, it downloads and
 * installs the new APK while the confirm button shows the progress. The constructor fills the
 * fields that BaseDialog.init needs before calling init, which inflates the layout and wires both
 * buttons to onClick. The listener is told before the dialog acts, and cancel also dismisses the
 * dialog. During a download the button is disabled, and failure or cancellation re-enables it with
 * new text.
 */
package com.sytezo.core.views.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.sytezo.core.R;
import com.sytezo.core.bean.UpdateData;
import com.sytezo.core.utils.ApkDownloadInstaller;
import com.sytezo.core.utils.AppUtil;

/**
 * 版本更新弹窗，立即更新时下载并安装新版本
 */
public class AppUpdatDialog extends BaseDialog {

    private UpdateData mUpdateData;
    private TextView mUpdateView;
    private ApkDownloadInstaller mInstaller;

    public AppUpdatDialog(Activity activity, UpdateData updateData, CommonDialogListener listener) {
        this.mActivity = activity;
        this.mUpdateData = updateData;
        this.listener = listener;
        init();
    }

    @Override
    protected void init() {
        super.init();
        // With no live activity the dialog is never created, so mDialog stays null and show does
        // nothing.
        if (null == mActivity || mActivity.isFinishing()) {
            return;
        }
        mDialog = new Dialog(mActivity, R.style.dialog);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialogView = mActivity.getLayoutInflater().inflate(R.layout.dialog_app_update, null);
        mDialog.setContentView(mDialogView);
        // The back key and outside taps cannot close the dialog; only the cancel button does.
        mDialog.setCancelable(false);
        mDialog.setCanceledOnTouchOutside(false);
        ((TextView) mDialogView.findViewById(R.id.tv_version)).setText("新版本：" + mUpdateData.getVersionName());
        ((TextView) mDialogView.findViewById(R.id.tv_notes)).setText(mUpdateData.getNotes());
        mUpdateView = mDialogView.findViewById(R.id.tv_sure);
        mUpdateView.setOnClickListener(this);
        mDialogView.findViewById(R.id.tv_cancle).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Shares AppUtil's process-wide 500 ms window, so a quick second tap on either button is
        // dropped.
        if (AppUtil.isFastClick()) {
            return;
        }
        if (v.getId() == R.id.tv_cancle) {
            if (listener != null) {
                listener.onCancel();
            }
            cancle();
        } else if (v.getId() == R.id.tv_sure) {
            if (listener != null) {
                listener.onSure();
            }
            download();
        }
    }

    private void download() {
        // Disabled first so more taps cannot start a second download while this one runs; only the
        // fail and cancel callbacks enable it again.
        mUpdateView.setEnabled(false);
        // A new installer is created for each attempt and replaces any earlier one in mInstaller.
        mInstaller = new ApkDownloadInstaller(mActivity);
        mInstaller.setListener(new ApkDownloadInstaller.DownloadInstallListener() {
            @Override
            public void onDownloadStart() {
                mUpdateView.setText("下载中 0%");
            }

            @Override
            public void onDownloadProgress(int progress) {
                mUpdateView.setText("下载中 " + progress + "%");
            }

            @Override
            public void onDownloadComplete(String filePath) {
                mUpdateView.setText("安装中...");
            }

            @Override
            public void onDownloadFail(String error) {
                mUpdateView.setText("重新下载");
                mUpdateView.setEnabled(true);
            }

            @Override
            public void onDownloadCancel() {
                mUpdateView.setText("立即更新");
                mUpdateView.setEnabled(true);
            }

            @Override
            public void onInstallStart() {
            }

            @Override
            public void onInstallSuccess(String packageName) {
            }

            @Override
            public void onInstallFail(String error) {
                mUpdateView.setText("重新下载");
                mUpdateView.setEnabled(true);
            }

            @Override
            public void onInstallCancel() {
                mUpdateView.setText("立即更新");
                mUpdateView.setEnabled(true);
            }
        });
        // The file name comes from the version name, so version 1.2.0 gives "update_1.2.0"; the
        // app's own package name is passed with it.
        mInstaller.downloadAndInstall(mUpdateData.getDownloadUrl(), "update_" + mUpdateData.getVersionName(),
                mActivity.getPackageName());
    }
}
