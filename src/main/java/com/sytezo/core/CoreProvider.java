package com.sytezo.core;

/**
 * 宿主应用向模块提供的能力
 */
public interface CoreProvider {
}
