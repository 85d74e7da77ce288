/*
 * Two-button confirm dialog built on BaseDialog. init inflates my_base_dialog into a new Dialog
 * and sends both buttons to onClick, which calls the matching CommonDialogListener method and then
 * the inherited cancle(). show runs init again when an earlier call returned before creating the
 * dialog.
 */
package com.pelnono.app.views.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.pelnono.app.R;
import com.sytezo.core.utils.AppUtil;
import com.sytezo.core.views.dialog.BaseDialog;

public class ConfirmDialog extends BaseDialog {
    private TextView cancelView, sureView;
    private CommonDialogListener dialogListener;

    public ConfirmDialog(Activity mActivity, CommonDialogListener listener) {
        this.mActivity = mActivity;
        this.dialogListener = listener;
        init();
    }

    @Override
    protected void init() {

        super.init();
        // With no Activity, or one that is finishing, init returns before creating mDialog, and
        // show() retries later.
        if (null == mActivity || mActivity.isFinishing()) {
            return;
        }
        mDialog = new Dialog(mActivity, R.style.dialog);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialogView = mActivity.getLayoutInflater().inflate(R.layout.my_base_dialog, null);
        mDialog.setContentView(mDialogView);
        cancelView = mDialogView.findViewById(R.id.tv_cancle);

        sureView = mDialogView.findViewById(R.id.tv_sure);
        cancelView.setOnClickListener(this);
        sureView.setOnClickListener(this);


    }

    @Override
    public void onClick(View v) {
        // A tap is dropped here when AppUtil.isFastClick() is true, before any listener call or
        // cancle().
        if (AppUtil.isFastClick()) {
            return;
        }
        switch (v.getId()) {
            case R.id.tv_cancle:
                if (null != dialogListener) {
                    dialogListener.onCancel();
                }
                break;
            case R.id.tv_sure:
                if (null != dialogListener) {
                    dialogListener.onSure();
                }
                break;
        }
        // This is reached after either button, and also for any other id, once the listener call
        // is done.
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
