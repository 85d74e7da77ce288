/*
 * Wraps the "sp_core" SharedPreferences file as a process-wide singleton and stores objects as
 * Gson JSON strings. Writes use apply, so they update the in-memory values at once and reach disk
 * asynchronously.
 */
package com.sytezo.core.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.lang.reflect.Type;

/**
 * SharedPreferences 封装，对象以 JSON 保存
 */
public class PreferencesUtils {

    private static final String SP_NAME = "sp_core";
    private static PreferencesUtils mInstance;

    private final Context mContext;
    private final SharedPreferences mSp;
    private final Gson mGson = new Gson();

    private PreferencesUtils(Context context) {
        mContext = context;
        mSp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized PreferencesUtils getInstance(Context context) {
        Context app = context.getApplicationContext();
        // Rebuilt whenever a different application context arrives, and always built from the
        // application context rather than the caller's.
        if (mInstance == null || mInstance.mContext != app) {
            mInstance = new PreferencesUtils(app);
        }
        return mInstance;
    }

    public boolean getBoolean(String key) {
        return mSp.getBoolean(key, false);
    }

    public void putBoolean(String key, boolean value) {
        mSp.edit().putBoolean(key, value).apply();
    }

    public String getString(String key) {
        // A missing key reads as an empty string here, unlike getData, which returns null.
        return mSp.getString(key, "");
    }

    public void putData(String key, Object data) {
        mSp.edit().putString(key, mGson.toJson(data)).apply();
    }

    /**
     * type 可为 Class 或 TypeToken 的 Type；未保存过时返回 null
     */
    public Object getData(String key, Type type) {
        // null marks a key that was never saved; for a generic list pass, for example, new
        // TypeToken<List<String>>(){}.getType().
        String json = mSp.getString(key, null);
        return json == null ? null : mGson.fromJson(json, type);
    }
}
