package com.sytezo.core;

/**
 * 宿主应用的广告策略
 */
public interface AdStrategy {
}
