package com.sytezo.core;

/**
 * 宿主应用提供的配置
 */
public interface CoreConfig {

    /**
     * 后端接口地址，如 http://127.0.0.1:8765
     */
    String getBaseUrl();
}
