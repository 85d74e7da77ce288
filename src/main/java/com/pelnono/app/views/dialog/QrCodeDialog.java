/*
 * Shows a QR code for the given string in a Dialog held in its own dialog field rather than the
 * inherited mDialog. For that reason this class overrides cancle and show to act on that field.
 * init builds the dialog and its bitmap once and skips when the Activity is missing or finishing.
 * show retries init, then shows the dialog and sets the window width.
 */
package com.pelnono.app.views.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.pelnono.app.R;
import com.pelnono.app.image.QrCodeGenerator;
import com.sytezo.core.utils.DeviceUtil;
import com.sytezo.core.views.dialog.BaseDialog;

public class QrCodeDialog extends BaseDialog {
    private Dialog dialog;
    private ImageView qrImageView;
    private View contentView;
    private String content;

    public QrCodeDialog(Activity activity, String content) {
        mActivity = activity;
        mContext = activity.getApplicationContext();
        this.content = content;
        init();
    }

    @Override
    public void cancle() {
        if (dialog != null) {
            dialog.cancel();
        }
    }

    @Override
    protected void init() {
        if (null == mActivity || mActivity.isFinishing()) return;
        // The null check makes repeat init calls keep the existing dialog and bitmap.
        if (dialog == null) {
            dialog = new Dialog(mActivity, R.style.dialog);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            contentView = mActivity.getLayoutInflater().inflate(R.layout.my_qr_code_dialog, null);
            dialog.setContentView(contentView);
            qrImageView = contentView.findViewById(R.id.iv_qr);

            // The code is generated once, at 400 by 400 pixels, when the dialog is first built.
            Bitmap bitmap = QrCodeGenerator.createQrCode(content, 400, 400);
            qrImageView.setImageBitmap(bitmap);
        }
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void show() {
        if (dialog == null) {
            init();
        }
        // While the dialog is already showing, a repeated show() does nothing.
        if (dialog != null && !dialog.isShowing()) {
            dialog.show();
            Window window = dialog.getWindow();
            WindowManager.LayoutParams lp = window.getAttributes();
            int padding = DeviceUtil.dp2px(mContext, 30);
            int maxWidth = DeviceUtil.getScreenIntWidth(mContext);
            // Width is the screen width less padding on both sides: if dp2px(30) gives 90 and the
            // screen width is 1080, lp.width is 1080 - 180 = 900. Height then follows the content.
            lp.width = maxWidth - 2 * padding;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(lp);
        }
    }
}
