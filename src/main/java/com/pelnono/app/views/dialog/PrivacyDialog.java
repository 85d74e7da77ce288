/*
 * Consent dialog that back presses and outside taps cannot dismiss, so the user has to press one
 * of its two buttons. Each button calls CommonDialogListener and then cancle(). The body is a
 * fixed two-point notice in which the two bracketed agreement titles are clickable, blue and bold.
 * Tapping a title opens MdWebViewActivity with that title and its URL from UrlConstant. init
 * builds the text with buildAgreementText and sets LinkMovementMethod, which ClickableSpans need
 * in order to receive taps.
 */
package com.pelnono.app.views.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.pelnono.app.R;
import com.pelnono.app.activity.MdWebViewActivity;
import com.sytezo.core.constant.UrlConstant;
import com.sytezo.core.utils.AppUtil;
import com.sytezo.core.views.dialog.BaseDialog;

public class PrivacyDialog extends BaseDialog {
    private TextView cancelView, sureView;
    private TextView contentView;
    private String content;
    private CommonDialogListener dialogListener;

    public PrivacyDialog(Activity mActivity, CommonDialogListener listener) {
        this.mActivity = mActivity;
        this.dialogListener = listener;
        init();
    }

    /**
     * Each title is found with indexOf and covered over [start, start + length) by three spans: a
     * LinkSpan, a blue ForegroundColorSpan and a bold StyleSpan. For example, "用户协议" has four
     * characters, so userEnd = userStart + 4.
     */
    private SpannableString buildAgreementText() {
        // Link taps go through the same fast-click guard as the buttons, and they launch from
        // mActivity.
        View.OnClickListener userAgreementListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppUtil.isFastClick()) {
                    return;
                }
                MdWebViewActivity.launch(mActivity, "用户协议", UrlConstant.getUserAgreementUrl());
            }
        };
        View.OnClickListener privacyListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppUtil.isFastClick()) {
                    return;
                }
                MdWebViewActivity.launch(mActivity, "隐私条款", UrlConstant.getPrivacyUrl());
            }
        };

        String fullText = "1. 我们会遵循隐私政策收集、使用您的信息，但不会仅因同意隐私政策而采用强制捆绑的方式收集信息；\n" +
                "2.您可阅读《用户协议》和《隐私协议》了解详细信息。如您同意，请点击‘同意’开始接受我们的服务";

        SpannableString spannableString = new SpannableString(fullText);

        // 设置协议部分为可点击样式
        String userAgreement = "用户协议";
        String privacyPolicy = "隐私协议";

        // indexOf returns the first match. Each title occurs only once in fullText, inside its 《》
        // brackets, so each span lands there. If fullText is edited so that a title is missing,
        // the start becomes -1 and setSpan throws IndexOutOfBoundsException.
        int userStart = fullText.indexOf(userAgreement);
        int userEnd = userStart + userAgreement.length();
        Log.e("dev", "用户协议:" + userStart);
        spannableString.setSpan(new LinkSpan(userAgreementListener), userStart, userEnd, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        int privacyStart = fullText.indexOf(privacyPolicy);
        int privacyEnd = privacyStart + privacyPolicy.length();
        spannableString.setSpan(new LinkSpan(privacyListener), privacyStart, privacyEnd,
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        // 设置协议文字的样式为蓝色、加粗
        spannableString.setSpan(new ForegroundColorSpan(Color.BLUE), userStart, userEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(Color.BLUE), privacyStart, privacyEnd, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        spannableString.setSpan(new StyleSpan(Typeface.BOLD), userStart, userEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new StyleSpan(Typeface.BOLD), privacyStart, privacyEnd, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    /**
     * Adapts a View.OnClickListener to a ClickableSpan, so the two listeners above run when their
     * span is tapped; the widget passed in is the TextView.
     */
    class LinkSpan extends ClickableSpan implements View.OnClickListener {

        private final View.OnClickListener clickListener;

        public LinkSpan(View.OnClickListener listener) {
            this.clickListener = listener;
        }

        @Override
        public void onClick(View widget) {
            clickListener.onClick(widget);
        }

    }

    @Override
    protected void init() {

        super.init();
        if (null == mActivity || mActivity.isFinishing()) {
            return;
        }
        mDialog = new Dialog(mActivity, R.style.dialog);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialogView = mActivity.getLayoutInflater().inflate(R.layout.my_privacy_dialog, null);
        mDialog.setContentView(mDialogView);
        contentView = mDialogView.findViewById(R.id.tv_confirm_avatar);
        contentView.setText(content);
        // The spanned text is what ends up displayed, and the next line routes touches on it to
        // the LinkSpans.
        contentView.setText(buildAgreementText());
        contentView.setMovementMethod(LinkMovementMethod.getInstance());

        cancelView = mDialogView.findViewById(R.id.tv_cancle);

        sureView = mDialogView.findViewById(R.id.tv_sure);
        cancelView.setOnClickListener(this);
        sureView.setOnClickListener(this);

        //设置背景不可点击，back不可取消弹窗
        mDialog.setCancelable(false);
        mDialog.setCanceledOnTouchOutside(false);
    }

    @Override
    public void onClick(View v) {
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
        cancle();
    }

    @Override
    public void show() {
        // Runs init again if the Activity was missing or finishing when the constructor called it.
        if (mDialog == null) {
            init();
        }
        super.show();
    }
}
