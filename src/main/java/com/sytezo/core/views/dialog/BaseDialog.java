/*
 * Base for dialogs that own an Android Dialog and handle their own clicks. Subclasses set
 * mActivity, call super.init so that mContext defaults to it, and then build mDialog.
 */
package com.sytezo.core.views.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;

/**
 * 弹窗基类，子类在 init 中创建 mDialog
 */
public abstract class BaseDialog implements View.OnClickListener {

    protected Activity mActivity;
    protected Context mContext;
    protected Dialog mDialog;
    protected View mDialogView;
    protected CommonDialogListener listener;

    public interface CommonDialogListener {
        void onSure();

        void onCancel();
    }

    protected void init() {
        if (mContext == null) {
            mContext = mActivity;
        }
    }

    public void show() {
        // Does nothing when no dialog was built or the activity is finishing or destroyed, and
        // calling it while the dialog is already showing is a no-op.
        if (mDialog == null || mActivity == null || mActivity.isFinishing() || mActivity.isDestroyed()) {
            return;
        }
        if (!mDialog.isShowing()) {
            mDialog.show();
        }
    }

    public void cancle() {
        // Dismisses only when the dialog is showing, so repeated calls have no further effect.
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }
}
