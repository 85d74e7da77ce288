/*
 * Launches a WeChat mini program through the WeChat Open SDK.
 */
package com.sytezo.core.utils;

import android.content.Context;

import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WxUtils {

    private static final String TAG = "WxUtils";

    /**
     * 打开微信小程序，微信未安装时抛出异常
     */
    public static void gotoWxApp(Context context, String wxAppId, String userName, String path, String extData) {
        // The last argument turns off the SDK's signature check for this api instance.
        IWXAPI api = WXAPIFactory.createWXAPI(context, wxAppId, false);
        // Callers must catch this IllegalStateException, which is thrown before any request is
        // built when WeChat is absent.
        if (!api.isWXAppInstalled()) {
            throw new IllegalStateException("微信未安装");
        }
        WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
        req.userName = userName;
        req.path = path;
        req.extData = extData;
        // Always opens the release build of the mini program.
        req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;
        // The send result is only logged, so a failed send is not reported to the caller.
        boolean sent = api.sendReq(req);
        MyLog.i(TAG, "gotoWxApp sendReq:" + sent);
    }
}
