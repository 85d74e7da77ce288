/*
 * Holds the four host-supplied objects in static fields, all set by init. getConfig returns null
 * until init runs, and UrlConstant dereferences it, so init must come before any backend URL is
 * built.
 */
package com.sytezo.core;

/**
 * 模块入口，宿主 Application.onCreate 中调用 init
 */
public class CoreModule {

    private static CoreConfig mConfig;
    private static AdStrategy mAdStrategy;
    private static TaskStrategy mTaskStrategy;
    private static CoreProvider mProvider;

    private CoreModule() {
    }

    public static void init(CoreConfig config, AdStrategy adStrategy, TaskStrategy taskStrategy, CoreProvider provider) {
        mConfig = config;
        mAdStrategy = adStrategy;
        mTaskStrategy = taskStrategy;
        mProvider = provider;
    }

    public static CoreConfig getConfig() {
        return mConfig;
    }
}
