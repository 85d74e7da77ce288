/*
 * Manages per-task entries in its own "sp_task_progress" file, separate from the PreferencesUtils
 * file.
 */
package com.sytezo.core.utils;

import android.content.Context;

/**
 * 任务进度缓存，按任务保存在 SP 中
 */
public class TaskProgressStore {

    private static final String SP_NAME = "sp_task_progress";

    /**
     * Example: package com.a, task 7 and order x1 give the key "com.a_7_x1".
     */
    public static String buildKeyFromContext(Context context, String taskId, String orderNo) {
        return context.getPackageName() + "_" + taskId + "_" + orderNo;
    }

    public static void remove(Context context, String key) {
        context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).edit().remove(key).apply();
    }
}
