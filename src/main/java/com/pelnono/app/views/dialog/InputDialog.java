/*
 * Dialog with two text fields whose current values go to InputListener.onSubmit when the sure
 * button is pressed. The cancel button calls onCancel and then cancle(). The sure path does not
 * call cancle(), so closing the dialog after a submit is up to the listener. init runs from the
 * constructor and again from show if the Activity was missing or finishing the first time.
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

public class InputDialog extends BaseDialog {
    private TextView cancelView, sureView;
    private TextView firstInput, secondInput;
    private InputListener inputListener;

    public InputDialog(Activity mActivity, InputListener listener) {
        this.mActivity = mActivity;
        this.inputListener = listener;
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
        mDialogView = mActivity.getLayoutInflater().inflate(R.layout.my_input_dialog, null);
        mDialog.setContentView(mDialogView);
        cancelView = mDialogView.findViewById(R.id.tv_cancle);

        sureView = mDialogView.findViewById(R.id.tv_sure);
        cancelView.setOnClickListener(this);
        sureView.setOnClickListener(this);


        // The first field's text becomes onSubmit's nickname and the second field's text becomes
        // its verifyCode.
        firstInput = mDialogView.findViewById(R.id.et_connect_nickname);
        secondInput = mDialogView.findViewById(R.id.et_verify_code);


    }

    @Override
    public void onClick(View v) {
        if (AppUtil.isFastClick()) {
            return;
        }
        switch (v.getId()) {
            case R.id.tv_cancle:
                if (null != inputListener) {
                    inputListener.onCancel();
                }
                cancle();
                break;
            case R.id.tv_sure:
                if (null != inputListener) {
                    // Both texts are read at the moment of the tap, so an empty field arrives as
                    // "" rather than null.
                    inputListener.onSubmit(firstInput.getText().toString(), secondInput.getText().toString());
                }
                break;
        }
    }

    @Override
    public void show() {
        if (mDialog == null) {
            init();
        }
        super.show();
    }

    /**
     * onSubmit may be called several times while the dialog stays open; onCancel is followed by
     * cancle().
     */
    public interface InputListener {
        public void onSubmit(String nickname, String verifyCode);

        public void onCancel();
    }
}
