/*
 * HttpManager result callback; one method fires per request, on the worker thread.
 */
package com.sytezo.core.utils;

/**
 * 网络请求回调，在请求线程中回调
 */
public interface CommonCallBack {

    void onSuccess(String response);

    void onFailure(String errorMsg);
}
