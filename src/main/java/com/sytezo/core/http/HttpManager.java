/*
 * Sends backend and plain HTTP calls on a cached thread pool and reports through CommonCallBack on
 * that worker thread, not the main thread. Each public method only builds a URL or a JSON body and
 * hands it to request, which uses GET when the body is null and a JSON POST otherwise. request
 * sends any non-2xx status or exception to onFailure and the decoded body to onSuccess, and a null
 * callback drops both. Backend URLs come from UrlConstant, so CoreModule.init must have run.
 */
package com.sytezo.core.http;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.sytezo.core.constant.UrlConstant;
import com.sytezo.core.utils.CommonCallBack;
import com.sytezo.core.utils.PackageUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 后端接口，请求在后台线程执行，结果在该线程回调
 */
public class HttpManager {

    private static final String TAG = "HttpManager";
    /**
     * A cached pool reuses an idle thread or creates a new one for each call, so requests run
     * concurrently with no ordering between them.
     */
    private static final ExecutorService mExecutor = Executors.newCachedThreadPool();

    public static void checkAppUpdate(Context context, CommonCallBack callBack) {
        String url = Uri.parse(UrlConstant.getBaseUrl() + "/api/app/checkUpdate").buildUpon()
                .appendQueryParameter("packageName", context.getPackageName())
                .appendQueryParameter("versionCode", String.valueOf(PackageUtils.getVersionCode(context)))
                .build().toString();
        request(url, null, callBack);
    }

    public static void getSwitch(Context context, CommonCallBack callBack) {
        String url = Uri.parse(UrlConstant.getBaseUrl() + "/api/task/switch").buildUpon()
                .appendQueryParameter("packageName", context.getPackageName())
                .build().toString();
        request(url, null, callBack);
    }

    public static void taskFinish(Context context, String entry, String orderNo, String taskId, CommonCallBack callBack) {
        // Both finish calls share one body shape; only the path and the name of the id field
        // differ ("taskId" versus "taskIdStr").
        postTaskFinish(context, "/api/task/finish", entry, orderNo, "taskId", taskId, callBack);
    }

    public static void newTaskFinish(Context context, String entry, String orderNo, String taskIdStr, CommonCallBack callBack) {
        postTaskFinish(context, "/api/task/newFinish", entry, orderNo, "taskIdStr", taskIdStr, callBack);
    }

    private static void postTaskFinish(Context context, String path, String entry, String orderNo, String idName,
                                       String id, CommonCallBack callBack) {
        JSONObject body = new JSONObject();
        // JSONObject.put with a null value removes the key, so null arguments are left out of the
        // body rather than sent as JSON null.
        try {
            body.put("packageName", context.getPackageName());
            body.put("entry", entry);
            body.put("orderNo", orderNo);
            body.put(idName, id);
        } catch (JSONException ignored) {
        }
        request(UrlConstant.getBaseUrl() + path, body.toString(), callBack);
    }

    /**
     * 事件上报，不关心结果
     */
    public static void dotBisNew(Context context, String ext, String event, String taskId, String taskSubType,
                                 String adId, String orderNo, String adPositionType, String element,
                                 String elementValue, String errorMsg) {
        JSONObject body = new JSONObject();
        try {
            body.put("packageName", context.getPackageName());
            body.put("versionCode", PackageUtils.getVersionCode(context));
            body.put("ext", ext);
            body.put("event", event);
            body.put("taskId", taskId);
            body.put("taskSubType", taskSubType);
            body.put("adId", adId);
            body.put("orderNo", orderNo);
            body.put("adPositionType", adPositionType);
            body.put("element", element);
            body.put("elementValue", elementValue);
            body.put("errorMsg", errorMsg);
        } catch (JSONException ignored) {
        }
        // No callback is passed, so both the result and any failure are dropped.
        request(UrlConstant.getBaseUrl() + "/api/dot/bisNew", body.toString(), null);
    }

    /**
     * 普通 GET，如广告监测链接；callBack 可为 null
     */
    public static void httpGet(String url, String tag, CommonCallBack callBack) {
        Log.i(TAG, tag + " GET " + url);
        request(url, null, callBack);
    }

    /**
     * body 为 null 时 GET，否则以 JSON POST
     */
    private static void request(final String url, final String body, final CommonCallBack callBack) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                String response;
                try {
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    // Connecting and reading each time out after 15 seconds, which surfaces as an
                    // exception and thus as onFailure.
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(15000);
                    // Leaving the method unset keeps HttpURLConnection's default of GET.
                    if (body != null) {
                        connection.setRequestMethod("POST");
                        connection.setDoOutput(true);
                        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                        OutputStream os = connection.getOutputStream();
                        os.write(body.getBytes(StandardCharsets.UTF_8));
                        os.close();
                    }
                    int code = connection.getResponseCode();
                    // Any status outside 200 to 299, such as 404, reports "HTTP 404" without
                    // reading the body.
                    if (code < 200 || code >= 300) {
                        fail(callBack, "HTTP " + code);
                        return;
                    }
                    InputStream is = connection.getInputStream();
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    int len;
                    while ((len = is.read(buffer)) != -1) {
                        bos.write(buffer, 0, len);
                    }
                    is.close();
                    // The body is decoded as UTF-8 whatever charset the response declares.
                    response = bos.toString("UTF-8");
                } catch (Exception e) {
                    Log.e(TAG, "request " + url + " error:" + e.getMessage());
                    // String.valueOf turns a null exception message into the text "null" instead
                    // of passing null.
                    fail(callBack, String.valueOf(e.getMessage()));
                    return;
                } finally {
                    // Runs on every path, including the early returns above, and always before the
                    // success callback fires.
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                // onSuccess is called after the connection is released and outside the try block,
                // so an exception thrown by the callback is not reported to onFailure.
                if (callBack != null) {
                    callBack.onSuccess(response);
                }
            }
        });
    }

    private static void fail(CommonCallBack callBack, String msg) {
        if (callBack != null) {
            callBack.onFailure(msg);
        }
    }
}
