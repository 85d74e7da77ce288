/*
 * Answers whether privacy consent was recorded by reading one stored boolean flag on each call.
 */
package com.sytezo.core.utils;

import android.content.Context;

/**
 * @Description: 隐私门控，读取本地 SP 中保存的隐私弹窗同意状态；读取失败时视为未同意。
 */
public class PrivacyGate {

    private PrivacyGate() {
    }

    public static boolean hasConsented(Context context) {
        // A null context returns false instead of throwing.
        if (context == null) {
            return false;
        }
        try {
            return PreferencesUtils.getInstance(context).getBoolean("sp_have_show_privacy_dialog");
        } catch (Throwable t) {
            return false;
        }
    }
}
