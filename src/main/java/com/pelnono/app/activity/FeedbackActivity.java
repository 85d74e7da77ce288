/*
 * Collects feedback text and a contact, capping the text at 300 characters with a live
 * remaining-count hint. The text watcher stores the previous text, recomputes the remaining count
 * and trims any overflow. Submit checks both fields and connectivity in that order, then shows a
 * success toast and clears the inputs.
 */
package com.pelnono.app.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.pelnono.app.views.MyTitleBar;
import com.sytezo.core.R;
import com.sytezo.core.activity.BaseActivity;
import com.sytezo.core.utils.AppUtil;
import com.sytezo.core.utils.DeviceUtil;

public class FeedbackActivity extends BaseActivity {

    private MyTitleBar titleBar;
    private EditText contentInput;
    private EditText contactInput;
    private TextView countHint;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        initViews();
    }

    private void initViews() {
        titleBar = findViewById(R.id.md_title_bar);
        titleBar.setTitleText("建议反馈");
        contentInput = findViewById(R.id.et_content);
        contactInput = findViewById(R.id.et_contact);
        contentInput.setOnClickListener(this);
        contactInput.setOnClickListener(this);
        findViewById(R.id.tv_submit).setOnClickListener(this);
        countHint = findViewById(R.id.tv_count_hint);

        contentInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                lastText = s;
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The remaining count is 300 minus the current length, so 297 characters gives 3;
                // the hint itself is updated in afterTextChanged.
                remainingCount = 300 - contentInput.getText().length();
            }

            @Override
            public void afterTextChanged(Editable s) {
                countHint.setText("还可以输入" + remainingCount + "个字");
                selectionStart = contentInput.getSelectionStart();
                selectionEnd = contentInput.getSelectionEnd();
                // Drop the character just typed once the 300-character limit is exceeded
                if (lastText.length() > 300) {
                    // With 301 characters and the cursor after the last one, this deletes the
                    // range 300 to 301, leaving 300; setText then fires this watcher again, so the
                    // counter is recomputed for the trimmed text.
                    s.delete(selectionStart - 1, selectionEnd);
                    int tempSelection = selectionStart;
                    contentInput.setText(s);
                    contentInput.setSelection(tempSelection);
                }
            }
        });
    }

    /**
     * Shared between the watcher callbacks: lastText is set before each change, the selection
     * bounds after it, and remainingCount starts at the full 300.
     */
    private CharSequence lastText;
    private int selectionStart, selectionEnd;
    int remainingCount = 300;
    @Override
    public void onClick(View view) {
        if (AppUtil.isFastClick()) {
            return;
        }
        if (view.getId() == R.id.tv_submit) {
            String content = contentInput.getText().toString();
            String contact = contactInput.getText().toString();
            if (TextUtils.isEmpty(content)) {
                showToast("不想说点什么吗");
                return;
            } else if (TextUtils.isEmpty(contact)) {
                showToast("请留下您的联系方式");
                return;
            }
            // Validation stops at the first failure, checking empty content, then empty contact,
            // then no network, each with its own toast.
            if (!DeviceUtil.isNetworkConnected(mContext)) {
                showToast("网络异常，请检查网络");
                return;
            }
            showToast("反馈成功，我们会留意您的反馈信息");
            contentInput.setText("");
            contactInput.setText("");
        }
    }
}
